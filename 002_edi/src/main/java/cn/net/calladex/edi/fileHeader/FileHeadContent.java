package cn.net.calladex.edi.fileHeader;

import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.util.DrmUUID;
import cn.net.calladex.edi.util.RadixUtils;

import java.util.Arrays;

/**
 *     文件头有效内容<br>
 *     该对象封装了{@code fmt}文件头有效内容，相关属性的取值范围都应符合文档中的
 *     说明。<br>
 *     <p>
 *         该类支持导出为{@code String}，导出格式为：
 *         字段名 = 取值<br>
 *     </p>
 *     <p>
 *         另外，该类提供从字节数组构建实例的能力。
 *     </p>
 */
public class FileHeadContent 
{
	/**
	 *     {@code fmt}文件头结构中固定内容的字节个数，该常量的值及所在行一般不要改动
	 *     <!-- TO_STRING=FALSE -->
	 */
	public static final int BYTE_SIZE = 240;
	
	/**
	 *     加密文件标识，长度为16个字节
	 */
	private byte[] encryptFileMark = Frontier.FRONTIER_ENCRYPT_FILE_MARK.clone();
	/**
	 *     文件全一致性ID<br>
	 *     文件全一致性id唯一地标识与文件关联的授权策略，如果两个文件的全一致性ID
	 *     相同那么对这两个文件的操作的权限肯定相同。全一致性ID长度为
	 *     16个字节，即采用UUID来唯一标识。
	 */
	private byte[] fileUuid = new byte[16];
	/**
	 *     计算机ID<br>
	 *     计算机id主要用于离线模式解密，联机模式下该字段取值为0；如果是离线模式，
	 *     该字段采用生成离线授权时的32位计算机id。计算机id长度为
	 *     16个字节，即采用UUID来唯一标识。
	 */
	private byte[] computerUuid = new byte[16];
	/**
	 *     部门编号<br>
	 *     用于出血检测，如果为0,，那么忽略该字段的检查。
	 */
	private int departmentId;
	/**
	 *     密级编号<br>
	 *     取值范围为[0x00, 0x64]，用于文件的自动密级识别。
	 */
	private byte secretLevelId;
	/**
	 *     文件中的一些消息标识，比如可以用来保存作者名等，取值范围为最多拥有64个ascii码字符
	 */
	private byte[] authorId = new byte[64];
	/**
	 *     加密文件格式，不同的加密格式对应不同的授权方式或策略。<br>
	 *     <table border="1" cellSpace=0 borderColor=#000000>
	 *         <tr>
	 *             <td>0</td>
	 *             <td>正常联网授权类型</td>
	 *         </tr>
	 *         <tr>
	 *             <td>1</td>
	 *             <td>正常离线授权类型</td>
	 *         </tr>
	 *         <tr>
	 *             <td>2</td>
	 *             <td>下载类型文件授权类型</td>
	 *         </tr>
	 *         <tr>
	 *             <td>3</td>
	 *             <td>下载类型文件离线授权</td>
	 *         </tr>
	 *         <tr>
	 *             <td>4</td>
	 *             <td>指定使用时间授权类型</td>
	 *         </tr>
	 *         <tr>
	 *             <td>9</td>
	 *             <td>绿色版本联机文件</td>
	 *         </tr>
	 *         <tr>
	 *             <td>10</td>
	 *             <td>绿色版本离线文件</td>
	 *         </tr>
	 *     </table>
	 */
	private byte fileFmt=1;
	/**
	 *     下载文件授权信息，如果该属性不为{@code null}，那么就表示该文件为下载文件。<br>
	 *     {@link DownloadFileInfo}的结构如下：<br>
	 *     <table border="1" cellSpacing=0 borderColor=#000000>
	 *         <tr>
	 *             <td>元素</td>
	 *             <td>长度(字节)</td>
	 *             <td>描述</td>
	 *         </tr>
	 *         <tr>
	 *             <td>服务器地址</td>
	 *             <td>32</td>
	 *             <td>服务器地址</td>
	 *         </tr>
	 *         <tr>
	 *             <td>服务器端口</td>
	 *             <td>4</td>
	 *             <td>服务器端口</td>
	 *         </tr>
	 *         <tr>
	 *             <td>文件名</td>
	 *             <td>64</td>
	 *             <td>需要下载的文件名</td>
	 *         </tr>
	 *         <tr>
	 *             <td>SID</td>
	 *             <td>16</td>
	 *             <td>下载文件id</td>
	 *         </tr>
	 *         <tr>
	 *             <td>保留字节</td>
	 *             <td>2</td>
	 *             <td>保留字节</td>
	 *         </tr>
	 *     </table>
	 *     可以通过{@link DownloadFileInfo#toBytes()}方法获取该信息
	 *     字节数组。另外，{@code DownloadFileInfo}提供了获取这些信息的方法。
	 */
	private DownloadFileInfo downloadFileInfo;
	/**
	 *     指定使用时间授权对象，如果该属性不为{@code null}，那么就表示该文件为指定
	 *     使用时间授权文件。<br>
	 *     对于{@link CheckValidPeriodFileInfo}的结构如下：<br>
	 *     <table border="1" cellSpacing=0 borderColor=#000000>
	 *         <tr>
	 *             <td>元素</td>
	 *             <td>长度(字节)</td>
	 *             <td>描述</td>
	 *         </tr>
	 *         <tr>
	 *             <td>授权失效时间</td>
	 *             <td>8</td>
	 *             <td>授权失效时间，时间格式为FILETIME，
	 *                    可以通过{@link cn.net.calladex.edi.util.DateHelper#dateToFileTime(java.util.Date)}方法
	 *                    进行转换。
	 *             </td>
	 *         </tr>
	 *         <tr>
	 *             <td>授权失效最大过期天数</td>
	 *             <td>4</td>
	 *             <td>最大过期天数，默认值为5</td>
	 *         </tr>
	 *         <tr>
	 *             <td>是否显示授权失效时间</td>
	 *             <td>4</td>
	 *             <td>取值范围:0:不显示;1:显示</td>
	 *         </tr>
	 *         <tr>
	 *             <td>授权失效公告信息</td>
	 *             <td>32</td>
	 *             <td>授权失效公告信息最多包含4个汉字</td>
	 *         </tr>
	 *         <tr>
	 *             <td>授权失效公告链接地址</td>
	 *             <td>64</td>
	 *             <td>以http开头的链接</td>
	 *         </tr>
	 *         <tr>
	 *             <td>保留字节</td>
	 *             <td>30</td>
	 *             <td>用于以后的拓展</td>
	 *         </tr>
	 *     </table>
	 *     可以使用{@link CheckValidPeriodFileInfo#toBytes()}方法
	 *     获取该对象的字节数组表示。
	 */
	private CheckValidPeriodFileInfo checkValidPeriodFileInfo;
	/**
	 *     绿色版离线授权对象，如果该属性不为null，那么就表示该文件为绿色离线授权文件。<br>
	 *     对于{@link GreenFileOffline}的结构如下：<br>
	 *     <table border="1" cellSpacing=0 borderColor=#000000>
	 *         <tr>
	 *             <td>元素</td>
	 *             <td>长度(字节)</td>
	 *             <td>描述</td>
	 *         </tr>
	 *         <tr>
	 *             <td>权限位</td>
	 *             <td>4</td>
	 *             <td>创建文件的权限</td>
	 *         </tr>
	 *         <tr>
	 *             <td>开始时间</td>
	 *             <td>8</td>
	 *             <td>文件使用的开始时间,时间格式为{@code FILETIME}</td>
	 *         </tr>
	 *         <tr>
	 *             <td>结束时间</td>
	 *             <td>8</td>
	 *             <td>文件使用的结束时间,时间格式为{@code FILETIME}</td>
	 *         </tr>
	 *         <tr>
	 *             <td>企业ID</td>
	 *             <td>16</td>
	 *             <td>用于验证企业</td>
	 *         </tr>
	 *         <tr>
	 *             <td>打开NB数</td>
	 *             <td>4</td>
	 *             <td>可打开NB数</td>
	 *         </tr>
	 *         <tr>
	 *             <td>打开密码</td>
	 *             <td>16</td>
	 *             <td>文件打开密码</td>
	 *         </tr>
	 *         <tr>
	 *             <td>文件ID</td>
	 *             <td>16</td>
	 *             <td>文件ID,用于验证是否为同一个文件</td>
	 *         </tr>
	 *         <tr>
	 *             <td>绑定类型</td>
	 *             <td>1</td>
	 *             <td>文件绑定类型:<br>
	 *                   1:按照NB数<br>
	 *                   2:按照用户名,计算机名<br>
	 *                   3:按照硬件ID<br>
	 *                   4:按照EMAIL地址
	 *             </td>
	 *         </tr>
	 *         <tr>
	 *             <td>绑定信息</td>
	 *             <td>16</td>
	 *             <td>绑定类型值,多字节绑定信息</td>
	 *         </tr>
	 *         <tr>
	 *             <td>保留字节</td>
	 *             <td>17</td>
	 *             <td>用于以后的拓展</td>
	 *         </tr>
	 *     </table>
	 */
	private GreenFileOffline greenFileOffline;
	/**
	 *     保留字节<br>
	 *     这些字节目前取全0即可。
	 */
	private byte[] reserve = new byte[Frontier.HEADER_DATA_EXT_SIZE];
	/**
	 *     校验和
	 */
	private int checkNum;
	
	/**
	 * 空构造函数
	 *
	 */
	public FileHeadContent()
	{
	}
	
	/**
	 *     从编码后的文件头信息构造实例<br>
	 *     该方法不会改变原字节数组所包含的字节。
	 *     
	 *     @param headContent 编码后的文件头信息
	 *     
	 *     @throws NullPointerException 如果{@code headContent}为{@code null}
	 */
	public FileHeadContent(byte[] headContent)
	{
		// Parsing works on a private copy, so the caller's array is left unchanged as documented.
		byte[] bHeadContent = new byte[headContent.length];
		// Offsets follow the fixed 240-byte layout: mark 0-15, file id 16-31, computer id 32-47,
		// department 48-51, secret level 52, author 53-116, format 117, extension block from 118,
		// and checksum 236-239, since 236 + 4 = 240 = BYTE_SIZE. A null argument throws
		// NullPointerException on the line above. Input shorter than these offsets makes an
		// arraycopy throw IndexOutOfBoundsException, and bytes past them are ignored.
		System.arraycopy(headContent, 0, bHeadContent, 0, headContent.length);
		
		// 加密文件标识
		System.arraycopy(bHeadContent, 0, encryptFileMark, 0, 16);
		// 文件文件一致性ID
		System.arraycopy(bHeadContent, 16, fileUuid, 0, 16);
		// 计算机id
		System.arraycopy(bHeadContent, 32, computerUuid, 0, 16);
		// 部门编号
		byte[] bDepartmentId = new byte[4];
		System.arraycopy(bHeadContent, 48, bDepartmentId, 0, 4);
		// The stored int is in the opposite byte order to what bytes2int reads, so the four bytes
		// are reversed in place first. toBytes reverses again when writing, which keeps parsing
		// and writing symmetric.
		RadixUtils.reverseByteArray(bDepartmentId);
		this.departmentId = RadixUtils.bytes2int(bDepartmentId);
		// 密级编号
		byte[] bSecretLevelId = new byte[1];
		System.arraycopy(bHeadContent, 52, bSecretLevelId, 0, 1);
		// Kept as a signed byte: 0x64 reads back as 100, while a stored 0xC8 would read as -56.
		this.secretLevelId = bSecretLevelId[0];
		// 作者ID
		byte[] bAuthorId = new byte[64];
		System.arraycopy(bHeadContent, 53, bAuthorId, 0, 64);
		// The 64-byte copy replaces the field, so setAuthorId can later clear and refill it in
		// place.
		this.authorId = bAuthorId;
		// 文件格式
		byte[] bFileFmt = new byte[1];
		System.arraycopy(bHeadContent, 117, bFileFmt, 0, 1);
		this.fileFmt = bFileFmt[0];
		// 保留字节
		System.arraycopy(bHeadContent, 118, this.reserve, 0, Frontier.HEADER_DATA_EXT_SIZE);
		
		// 尝试构造"下载文件信息对象"、"有效期检查文件信息对象"、
		// "绿色离线文件对象"
		switch (fileFmt)
		{
			// Only one extension object is built, chosen by the format byte. Formats 0, 1, 3 and
			// any other value leave all three null. Each is parsed from this.reserve, the bytes
			// from offset 118, so reserve must already be filled at this point.
			case 2:
					this.downloadFileInfo = new DownloadFileInfo(this.reserve);
					break;
			case 4:
					this.checkValidPeriodFileInfo =
						new CheckValidPeriodFileInfo(this.reserve);
					break;
			case 9:
					this.greenFileOffline =
						new GreenFileOffline(this.reserve);
					break;
			// Formats 9 and 10 share the GreenFileOffline layout.
			case 10:
					this.greenFileOffline =
						new GreenFileOffline(this.reserve);
					break;
			default:
					break;
		}
		// 校验和
		byte[] bCheckNum = new byte[4];
		// The checksum is carried as stored; nothing in this class computes or checks it.
		System.arraycopy(bHeadContent, 236, bCheckNum, 0, 4);
		RadixUtils.reverseByteArray(bCheckNum);
		this.checkNum = RadixUtils.bytes2int(bCheckNum);
	}
	
	/**
	 * 返回字符串形式的文件ID
	 * 
	 * @return 文件ID
	 */
	public String getStrFileUuid()
	{
		return (DrmUUID.bytes2UUID(this.fileUuid));
	}
	
	/**
	 * 设置字符串形式的文件ID
	 * @param fileUuid 文件ID
	 */
	public void setStrFileUuid(String fileUuid)
	{
		this.fileUuid = DrmUUID.UUID2bytes(fileUuid);
	}
	
	/**
	 * 计算机ID
	 * 
	 * @return 字符串格式的计算机ID
	 */
	public String getStrComputerUuid()
	{
		return (DrmUUID.bytes2UUID(this.computerUuid));
	}

	/**
	 * 设置计算机ID
	 * 
	 * @param computerUuid 字符串格式的计算机ID
	 */
	public void setStrComputerUuid(String computerUuid)
	{
		this.computerUuid = DrmUUID.UUID2bytes(computerUuid);
	}

	/**
	 * 密级编号
	 * 
	 * @return 密级编号
	 */
	public int getIntSecretLevelId()
	{
		// Widening keeps the sign, so only 0-127 come back unchanged.
		return (this.secretLevelId) ;		
	}
	
	/**
	 * 用于设置密级编号
	 * 
	 * @param secretLevelId 密级编号
	 */
	public void setSecretLevelId(int secretLevelId)
	{
		// 采用Java语言存储的无符号数字转换为有符号整数
		this.secretLevelId = (byte) (secretLevelId % Integer.MAX_VALUE);
	}

	/**
	 *     获取字符串编码的用户id<br>
	 *     该方法规定: 前64个字节用于转换成字符串，在
	 *     第一次遇到0之前的字符串会被返回。
	 *     
	 *     @return 字符串编码的用户id
	 */
	public String getStrAuthorId()
	{
		// Bytes are decoded with the platform default charset, and the text ends at the first NUL.
		// An all-NUL field gives "", and 64 bytes with no NUL come back whole.
		String strAuthorId = new String(this.authorId);
		
		int index = strAuthorId.indexOf(0);
		if (index != -1)
		{
			strAuthorId = strAuthorId.substring(0, index);			
		}
		return (strAuthorId);
	}

	/**
	 *     配置用户id<br>
	 *     该方法规定:用户id最多只能占用64个字节，所以使用该字符串的前64个字节
	 *     写入存储用户id的字节数组。
	 *     
	 *     @param authorId 字符串编码的用户id
	 */
	public void setStrAuthorId(String authorId)
	{
		// A null id is stored as empty, leaving all 64 bytes zero.
		authorId = (authorId != null) ? authorId : "";
		// getBytes uses the platform default charset. Output past 64 bytes is dropped, which can
		// split a multi-byte character.
		this.setAuthorId(authorId.getBytes());
	}

	
	/**
	 *     该方法能够把该{@code FileHeadContent}实例转换成对应的字节数组<br>
	 *     
	 *     @return {@code FileHeadContent}的字节数组形式
	 */
	public byte[] toBytes()
	{
		// Bytes that are not written stay zero. A null mark or UUID leaves its 16 bytes zero. The
		// reserve field itself is never copied, so for formats without an extension object bytes
		// 118-235 are all zero.
		byte[] bFileHeader = new byte[BYTE_SIZE];
		
		// 加密标识
		if (this.encryptFileMark != null)
		{
			// Only the first 16 bytes are written, so each id array must hold at least 16.
			System.arraycopy(this.encryptFileMark, 0, bFileHeader, 0, 16);
		}
		// 文件uuid
		if (this.fileUuid != null)
		{
			System.arraycopy(this.fileUuid, 0, bFileHeader, 16, 16);
		}
		
		// 计算机uuid
		if (this.computerUuid != null)
		{
			System.arraycopy(this.computerUuid, 0, bFileHeader, 32, 16);
		}
		
		// 部门编号
		byte[] bDepartmentId = RadixUtils.int2bytes(this.departmentId);
		// Reversed into the stored byte order, mirroring the constructor.
		RadixUtils.reverseByteArray(bDepartmentId);
		System.arraycopy(bDepartmentId, 0, bFileHeader, 48, 4);
		
		// 密级编号
		byte[] bSecretLevelId = new byte[1];
		bSecretLevelId[0] = this.secretLevelId;
		System.arraycopy(bSecretLevelId, 0, bFileHeader, 52, 1);
		
		// 作者id
		System.arraycopy(this.authorId, 0, bFileHeader, 53, 64);
				
		// 文件格式
		byte[] bFileFmt = new byte[1];
		bFileFmt[0] = this.fileFmt;
		System.arraycopy(bFileFmt, 0, bFileHeader, 117, 1);
		
		// 选择bFileFmt
		switch(this.fileFmt)
		{
			case  2: 	// 下载文件授权
				// The extension object matching fileFmt must be set, or this throws
				// NullPointerException. For example, format 2 with no DownloadFileInfo fails here,
				// so setFileFmt and the matching setter have to be kept in step.
				byte[] bDownloadFileInfo = this.downloadFileInfo.toBytes();
				// The block is written from 118 at its full length and fits ahead of the checksum
				// only up to 118 bytes. The checksum is written afterwards, so it overwrites
				// anything that reached 236-239.
				System.arraycopy(
					bDownloadFileInfo, 0, bFileHeader, 118, 
					bDownloadFileInfo.length);
						break;
			
			case 4:		// 有效期文件授权
				byte[] bCheckValidPeriodFileInfo =
					this.checkValidPeriodFileInfo.toBytes();
				System.arraycopy(
					bCheckValidPeriodFileInfo, 0, bFileHeader, 118, 
					bCheckValidPeriodFileInfo.length);
						break;
			case 9:		// 绿色联网文件授权
				byte[] bGreenFileOffline = this.greenFileOffline.toBytes();
				System.arraycopy(bGreenFileOffline, 0, bFileHeader, 118,
					bGreenFileOffline.length);
						break;
			case 10:	// 绿色离线文件授权
				byte[] bGreenFileOffline2 = this.greenFileOffline.toBytes();
				System.arraycopy(bGreenFileOffline2, 0, bFileHeader, 118,
					bGreenFileOffline2.length);
						break;
			default:
					break;
		}
		// 校验和
		byte[] bCheckNum = RadixUtils.int2bytes(this.checkNum);
		RadixUtils.reverseByteArray(bCheckNum);
		System.arraycopy(bCheckNum, 0, bFileHeader, 236, 4);
		
		return (bFileHeader);
	}
	
	/**
	 * 获取加密文件标识
	 * 
	 * @return 加密文件标识，默认值为{@link Frontier#FRONTIER_ENCRYPT_FILE_MARK}
	 */
	public byte[] getEncryptFileMark() {
		// This getter returns the live array, not a copy, so edits through it change what toBytes
		// writes. The same holds for the other array getters and setters.
		return encryptFileMark;
	}
	
	public void setEncryptFileMark(byte[] encryptFileMark) {
		// The reference is stored as given. toBytes copies 16 bytes from it, so a shorter array
		// fails there.
		this.encryptFileMark = encryptFileMark;
	}
	
	/**
	 * 获取文件id, 该字段长度为16个字节
	 * 
	 * @return 文件id
	 */
	public byte[] getFileUuid()
	{
		return (fileUuid);
	}
	
	/**
	 * 设置文件id，该参数应是长度为16的
	 * 字节数组。
	 * 
	 * @param fileUuid 文件id
	 */
	public void setFileUuid(byte[] fileUuid)
	{
		this.fileUuid = fileUuid;
	}
	
	/**
	 *     获取计算机id<br>
	 *     计算机id只在离线模式下使用。另外，该参数的
	 *     长度应为16个字节。
	 *     
	 *     @return 计算机id
	 */
	public byte[] getComputerUuid()
	{
		return (computerUuid);
	}

	/**
	 *     设置计算机id，该参数的长度应为
	 *     16个字节。
	 *     
	 *     @param computerUuid 计算机id
	 */
	public void setComputerUuid(byte[] computerUuid)
	{
		this.computerUuid = computerUuid;
	}
	
	/**
	 * 返回部门编号
	 * 
	 * @return 部门编号
	 */
	public int getDepartmentId()
	{
		return (departmentId);
	}
	
	/**
	 * 设置部门编号
	 * 
	 * @param departmentId 部门编号
	 */
	public void setDepartmentId(int departmentId)
	{
		this.departmentId = departmentId;
	}
	
	/**
	 *     返回密级编号<br>
	 *     密级编号可选值为0-100。
	 *     
	 *     @return 密级编号
	 */
	public byte getSecretLevelId()
	{
		return (secretLevelId);
	}
	
	/**
	 * 设置密级编号
	 * 
	 * @param secretLevelId 密级编号，可选值为0-100
	 */
	public void setSecretLevelId(byte secretLevelId)
	{
		this.secretLevelId = secretLevelId;
	}
	
	/**
	 *     获取用户id,长度为64个字节<br>
	 *     用户id被用于记录用户的一些标识信息。
	 *     
	 *     @return 用户id
	 */
	public byte[] getAuthorId()
	{
		return (authorId);
	}
	
	/**
	 *     设置用户id,建议长度为64个字节<br>
	 *     如果传入的字节的个数为多于64个，那么只采用前64个字节，其它字节
	 *     被舍弃；现有用户id字节数组先清零，传入的字节被复制到它的开头。
	 *     
	 *     @param authorId 用户id，建议长度为64个字节
	 */
	public void setAuthorId(byte[] authorId)
	{
		// Clearing first removes the tail of a longer earlier id. The existing array is reused, so
		// it stays at the size toBytes copies from. Passing the array returned by getAuthorId
		// clears the id, because the source is zeroed before the copy. A null argument throws
		// NullPointerException after the clear.
		Arrays.fill(this.authorId, (byte) 0);
		System.arraycopy(
			authorId, 0, this.authorId, 0, 
			(authorId.length < 64) ? authorId.length : 64);
	}
	
	/**
	 * @return 授权文件类型<br>
	 *     <table border="1" cellSpacing=0 borderColor=#000000>
	 *         <tr>
	 *             <td>fileFmt</td>
	 *             <td>对应的授权文件类型</td>
	 *         </tr>
	 *         <tr>
	 *             <td>0</td>
	 *             <td>正常联网授权类型</td>
	 *         </tr>
	 *         <tr>
	 *             <td>1</td>
	 *             <td>正常离线授权类型</td>
	 *         </tr>
	 *         <tr>
	 *             <td>2</td>
	 *             <td>下载类型文件授权类型</td>
	 *         </tr>
	 *         <tr>
	 *             <td>3</td>
	 *             <td>下载类型文件离线授权</td>
	 *         </tr>
	 *         <tr>
	 *             <td>4</td>
	 *             <td>指定使用时间授权类型</td>
	 *         </tr>
	 *         <tr>
	 *             <td>9</td>
	 *             <td>绿色版本联机文件类型</td>
	 *         </tr>
	 *         <tr>
	 *             <td>10</td>
	 *             <td>绿色版本离线文件类型</td>
	 *         </tr>
	 *     </table>
	 */
	public byte getFileFmt()
	{
		return (fileFmt);
	}
	
	/**
	 *     设置授权文件类型
	 *     
	 *     @param fileFmt 授权文件类型
	 *     @see #getFileFmt()
	 */
	public void setFileFmt(byte fileFmt)
	{
		this.fileFmt = fileFmt;
	}
	
	/**
	 *     获取下载文件信息
	 *     
	 *     @return 下载文件信息
	 */
	public DownloadFileInfo getDownloadFileInfo()
	{
		return (downloadFileInfo);
	}
	
	/**
	 *     设置下载文件信息
	 *     
	 *     @param downloadFileInfo 下载文件信息
	 */
	public void setDownloadFileInfo(DownloadFileInfo downloadFileInfo)
	{
		this.downloadFileInfo = downloadFileInfo;
	}
	
	/**
	 *     获取有效期检查文件信息
	 *     
	 *     @return 有效期检查文件信息
	 */
	public CheckValidPeriodFileInfo getCheckValidPeriodFileInfo()
	{
		return (checkValidPeriodFileInfo);
	}
	
	/**
	 *     设置有效期检查文件信息
	 *     
	 *     @param checkValidPeriodFileInfo 有效期检查文件信息
	 */
	public void setCheckValidPeriodFileInfo(
			CheckValidPeriodFileInfo checkValidPeriodFileInfo)
	{
		this.checkValidPeriodFileInfo = checkValidPeriodFileInfo;
	}
	
	/**
	 * 返回绿色离线文件信息
	 * 
	 * @return 绿色离线文件信息
	 */
	public GreenFileOffline getGreenFileOffline() {
		return greenFileOffline;
	}
	
	/**
	 * 设置绿色离线文件信息
	 * 
	 * @param greenFileOffline 绿色离线文件信息
	 */
	public void setGreenFileOffline(GreenFileOffline greenFileOffline) {
		this.greenFileOffline = greenFileOffline;
	}
	
	/**
	 *     返回保留字节<br>
	 *     该属性目前应设置成全0。
	 *     
	 *     @return 保留字节
	 */
	public byte[] getReserve()
	{
		return (reserve);
	}
	
	/**
	 *     设置保留字节<br>
	 *     该属性目前应设置成全0。
	 *     
	 *     @param reserve 保留字节
	 */
	public void setReserve(byte[] reserve)
	{
		this.reserve = reserve;
	}
	
	/**
	 * 返回校验和
	 * 
	 * @return 校验和
	 */
	public int getCheckNum()
	{
		return (checkNum);
	}
	
	/**
	 *     设置校验和
	 *     
	 *     @param checkNum 校验和
	 */
	public void setCheckNum(int checkNum)
	{
		this.checkNum = checkNum;
	}

	/**
	 * 将受保护文件对象的所有信息以格式化的形式以字符串的形式导出
	 * 
	 * @return 受保护文件对象所有信息导出成的字符串
	 */
	@Override
	public String toString()
	{	
		String strFileUuid = this.getStrFileUuid();
		String strComputerUuid = this.getStrComputerUuid();
		String strAuthorId = this.getStrAuthorId();
		
		// Empty strings are treated like null, so an all-NUL author id prints as "<null>".
		boolean isFileUuidNull = 
			(strFileUuid == null || "".equals(strFileUuid));
		boolean isComputerUuidNull =
			(strComputerUuid == null || "".equals(strComputerUuid));
		boolean isAuthorIdNull = 
			(strAuthorId == null || "".equals(strAuthorId));
		
		String str = "";
		
		str += getClass().getName() + "[\n";
		
		str += "  encryptFileMark          = " + 
			toFormatHexString(encryptFileMark) + "\n";
		
		str += "  fileUuid                 = " + 
			((!isFileUuidNull) ? strFileUuid : "<null>") + "\n";
		
		str += "  computerUuid             = " + 
			((!isComputerUuidNull) ? strComputerUuid : "<null>") + "\n";
		
		str += "  departmentId             = " + 
			departmentId + "\n";
		
		str += "  secretLevelId            = " + 
			secretLevelId + "\n";
		
		str += "  authorId                 = " +
			((!isAuthorIdNull) ? strAuthorId : "<null>") + "\n";
		
		str += "  fileFmt                  = " + 
			fileFmt + "\n";
		
		str += "  downloadFileInfo         = " + 
			((downloadFileInfo != null) ? downloadFileInfo.toString() : "<null>") + "\n";
		
		str += "  checkValidPeriodFileInfo = " + 
			((checkValidPeriodFileInfo != null) ? checkValidPeriodFileInfo.toString() : "<null>") + "\n";
		
		str += "  greenFileOffline         = " + 
			((greenFileOffline != null) ? greenFileOffline.toString() : "<null>") + "\n";
		
		str += "  reserve                  = " +
			toFormatHexString(reserve) + "\n";
		
		str += "  checkNum                 = " + 
			checkNum + "\n";
		
		str += "]";
		
		return (str);
	}
	
	/**
	 *     把给定的字节数组以0xXX的形式列出，比如<tt>{50, 58}</tt>会转成
	 *     <tt>{0x32, 0x3a}</tt>
	 *     
	 *     @param array 要打印的原字节数组
	 *     @return 0xxx格式的字符串，转换失败返回空字符串
	 */
	private String toFormatHexString(byte[] array)
	{
		String str = "";
		// A null or empty array yields "".
		if (array != null && array.length > 0)
		{
			for (int i=0; i<array.length; i++)
			{
				// Masking with 0xFF avoids sign extension, so (byte) -1 prints as ff rather than
				// ffffffff. Single digits are padded, so 10 becomes 0a.
				String temp = Integer.toHexString(array[i] & 0xFF);
				temp = (temp.length() == 1) ? "0" + temp : temp;
				if (i == 0)
					str += "{0x" + temp;
				else if (i == array.length - 1)
					str += ", 0x" + temp + "}";
				else
					str += ", 0x" + temp;
			}
		}
		return (str);
	}
}
