package cn.net.calladex.edi.fileHeader;

import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.DrmUUID;
import cn.net.calladex.edi.util.RadixUtils;
import java.util.UUID;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 *     绿色离线授权对象，该对象记录了离线授权所需的必须信息<br>
 *     其结构如下：<br>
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
 *             <td>文件使用的开始时间,时间格式为FILETIME</td>
 *         </tr>
 *         <tr>
 *             <td>结束时间</td>
 *             <td>8</td>
 *             <td>文件使用的结束时间,时间格式为FILETIME</td>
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
 *             <td>文件打开密码，该密码需要和解密密码匹配</td>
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
 *                 1:按照NB数<br>
 *                 2:按照用户名,计算机名<br>
 *                 3:按照硬件ID<br>
 *                 4:按照EMAIL地址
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
 *             <td>保留字节</td>
 *         </tr>
 *     </table>
 *     该类中一些后缀有<tt>str</tt>的属性的方法以字符串为参数，这些字符串通过
 *     {@code getBytes()}按系统默认编码转换为字节数组，在用于作为解密密
 *     码时这样的字符串应为<u>ascii</u>类型的字符串<br>
 */
public class GreenFileOffline 
{
	/**
	 * 权限位
	 */
	private int permission;
	/**
	 * 开始时间
	 */
	private Date beginTime;
	/**
	 * 结束时间
	 */
	private Date endTime;
	/**
	 * 企业ID，用于验证企业
	 */
	private byte[] enterpriseID = new byte[16];
	/**
	 * 可打开NB数
	 */
	private int openTimesLimited;
	/**
	 * 打开密码
	 */
	private byte[] password = new byte[16];
	/**
	 * 文件ID
	 */
	private byte[] offlineUuid = new byte[16];
	/**
	 * 绑定类型
	 */
	private byte bindType;
	/**
	 * 绑定类型值
	 */
	private byte[] hardWareUuid = new byte[16];
	/**
	 * 保留字节, 这些字节目前不用管, 取全0即可
	 */
	private byte[] reserved = new byte[17];
	
	/**
	 * 空构造函数
	 *
	 */
	public GreenFileOffline()
	{}
	
	/**
	 * 从字节数组构造绿色离线授权对象
	 * 
	 * @param greenFileOfflineInfo 字节数组
	 * @throws NullPointerException 如果{@code greenFileOfflineInfo}为{@code null}
	 */
	public GreenFileOffline(byte[] greenFileOfflineInfo)
	{
		// 权限位
		byte[] bPermission = new byte[4];
		// Layout: permission 0-3, begin 4-11, end 12-19, enterprise 20-35, open count 36-39,
		// password 40-55, file id 56-71, bind type 72, bind value 73-88, and reserved 89-105.
		// Input must hold at least 106 bytes, or an arraycopy throws IndexOutOfBoundsException.
		// Bytes from 106 on are ignored, and a null argument throws NullPointerException.
		System.arraycopy(greenFileOfflineInfo, 0, bPermission, 0, 4);
		// The int is stored in the opposite byte order to what bytes2int reads, so it is reversed
		// in place first. toBytes reverses it back.
		RadixUtils.reverseByteArray(bPermission);
		this.permission = RadixUtils.bytes2int(bPermission);
		// 开始时间
		byte[] bBeginTime = new byte[8];
		System.arraycopy(greenFileOfflineInfo, 4, bBeginTime, 0, 8);
		// The eight FILETIME bytes go to DateHelper unchanged, unlike the int fields, which are
		// reversed here.
		this.beginTime = DateHelper.fileTimeToDate(bBeginTime);
		// 结束时间
		byte[] bEndTime = new byte[8];
		System.arraycopy(greenFileOfflineInfo, 12, bEndTime, 0, 8);
		this.endTime = DateHelper.fileTimeToDate(bEndTime);
		// 企业ID
		if (this.enterpriseID != null)
			System.arraycopy(
				greenFileOfflineInfo, 20, this.enterpriseID, 0, 
				this.enterpriseID.length);
		// 可打开NB数
		byte[] bOpenTimesLimited = new byte[4];
		System.arraycopy(greenFileOfflineInfo, 36, bOpenTimesLimited, 0, 4);
		RadixUtils.reverseByteArray(bOpenTimesLimited);
		this.openTimesLimited = RadixUtils.bytes2int(bOpenTimesLimited);
		// 打开密码
		if (this.password != null)
			System.arraycopy(
				greenFileOfflineInfo, 40, this.password, 0, this.password.length);
		// 文件ID
		if (this.offlineUuid != null)
			System.arraycopy(
				greenFileOfflineInfo, 56, this.offlineUuid, 0, this.offlineUuid.length);
		// 绑定类型
		byte[] bBindType = new byte[] {this.bindType};
		System.arraycopy(greenFileOfflineInfo, 72, bBindType, 0, 1);
		this.bindType = bBindType[0];
		// 绑定类型值
		if (this.hardWareUuid != null)
			System.arraycopy(
				greenFileOfflineInfo, 73, this.hardWareUuid, 0,
				this.hardWareUuid.length);
		// 保留字节
		if (this.reserved != null)
			System.arraycopy(
				greenFileOfflineInfo, 89, this.reserved, 0, 
				this.reserved.length);
	}
	
	/**
	 * 把该绿色离线授权文件信息对象转换成字节
	 * 
	 * @return 该绿色离线授权文件信息对象的字节数组表示
	 */
	public byte[] toBytes()
	{
		// 绿色离线文件授权信息
		byte[] greenFileOfflineInfo = new byte[Frontier.HEADER_DATA_EXT_SIZE];
		// 权限位
		byte[] btPermission = RadixUtils.int2bytes(this.permission);
		RadixUtils.reverseByteArray(btPermission);
		System.arraycopy(btPermission, 0, greenFileOfflineInfo, 0, 4);
		// 开始时间
		if (this.beginTime != null)
		{
			// A null time leaves its eight bytes zero.
			byte[] btBeginTime = DateHelper.dateToFileTime(this.beginTime);
			System.arraycopy(btBeginTime, 0, greenFileOfflineInfo, 4, 8);
		}
		// 结束时间
		if (this.endTime != null)
		{
			byte[] btEndTime = DateHelper.dateToFileTime(this.endTime);
			System.arraycopy(btEndTime, 0, greenFileOfflineInfo, 12, 8);
		}
		// 企业ID
		if (this.enterpriseID != null)
			System.arraycopy(
				this.enterpriseID, 0, greenFileOfflineInfo, 20, 
				this.enterpriseID.length);
		// 可打开NB数
		byte[] btOpenTimesLimited = RadixUtils.int2bytes(this.openTimesLimited);
		// Reversed into the stored byte order, mirroring the constructor.
		RadixUtils.reverseByteArray(btOpenTimesLimited);
		System.arraycopy(btOpenTimesLimited, 0, greenFileOfflineInfo, 36, 4);
		// 打开密码
		if (this.password != null)
			System.arraycopy(
				this.password, 0, greenFileOfflineInfo, 40, this.password.length);
		// 文件ID
		if (this.offlineUuid != null)
			System.arraycopy(
				this.offlineUuid, 0, greenFileOfflineInfo, 56, 
				this.offlineUuid.length);
		// 绑定类型
		byte[] bBindType = new byte[] {this.bindType};
		System.arraycopy(bBindType, 0, greenFileOfflineInfo, 72, 1);
		// 绑定类型值
		if (this.hardWareUuid != null)
			System.arraycopy(
				this.hardWareUuid, 0, greenFileOfflineInfo, 73,
				this.hardWareUuid.length);
		// 保留字节
		if (this.reserved != null)
			System.arraycopy(
				this.reserved, 0, greenFileOfflineInfo, 89, 
				this.reserved.length);
		
		// Every array field was copied at its own length, so each array must match its slot. A
		// shorter one leaves zeros behind it. A longer one runs into the next slot and is partly
		// overwritten by later writes; for example, a 20-byte reserved array written from 89
		// reaches 108.
		return (greenFileOfflineInfo);
	}
	
	/**
	 *     获取字符串形式的企业ID, UUID长度为
	 *     16个字节
	 *     
	 *     @return 字符串形式的企业ID
	 */
	public String getStrEnterpriseID()
	{
		return (DrmUUID.bytes2UUID(this.enterpriseID));
	}
	
	/**
	 *     配置该授权对象的字符串形式的企业ID，长度为
	 *     16个字节
	 *     
	 *     @param strEnterpriseID 字符串形式的企业ID
	 */
	public void setStrEnterpriseID(String strEnterpriseID)
	{
		this.enterpriseID = DrmUUID.UUID2bytes(strEnterpriseID);
	}
	
	/**
	 *     获取字符串形式的打开密码<br>
	 *     该方法规定: 16个密码字节按系统默认编码转换成字符串，在
	 *     第一次遇到0之前的字符串会被返回。
	 *     
	 *     @return 字符串形式的打开密码
	 */
	public String getStrPassword()
	{
		// The bytes are decoded with the default charset and cut at the first NUL. For example, 8
		// password bytes followed by 8 zeros give back the 8 characters.
		String strPassword = new String(this.password);
		
		int index = strPassword.indexOf(0);
		// When all 16 bytes are used there is no NUL, and the whole string is returned.
		if (index == -1)
			return (strPassword);
		else
			return (strPassword.substring(0, index));
	}
	
	/**
	 *     配置绿色文件的打开密码<br>
	 *     密码字符串按系统默认编码转换为字节后，密码字节数组先清零，最多取前16个字节
	 *     复制到它的开头。
	 *
	 *     @param strPassword 采用<u>ascii</u>编码的密码
	 */
	public void setStrPassword(String strPassword)
	{
		if (strPassword == null)
			strPassword = "";
		// getBytes uses the platform default charset, and anything past 16 bytes is dropped.
		byte[] temp = strPassword.getBytes();
		// Clearing first removes the tail of a longer earlier password. The copy reuses the
		// current array and assumes it holds 16 bytes.
		Arrays.fill(this.password, (byte) 0);
		System.arraycopy(temp, 0, this.password, 0, 
				(temp.length < 16) ? temp.length : 16);
	}
	
	/**
	 *     获取字符串形式的离线UUID
	 *     
	 *     @return 字符串形式的离线UUID
	 */
	public String getStrOfflineUuid()
	{
		return (DrmUUID.bytes2UUID(this.offlineUuid));
	}

	/**
	 *     配置字符串形式的离线UUID
	 *     
	 *     @param strOfflineUuid 字符串形式的离线UUID
	 */
	public void setStrOfflineUuid(String strOfflineUuid)
	{
		this.offlineUuid = DrmUUID.UUID2bytes(strOfflineUuid);
	}
	
	/**
	 *     获取字符串形式的硬件UUID
	 *     
	 *     @return 字符串形式的硬件UUID
	 */
	public String getStrHardWareUuid()
	{
		return (DrmUUID.bytes2UUID(this.hardWareUuid));
	}
	
	/**
	 *     配置字符串形式的硬件UUID
	 *     
	 *     @param strHardWareUuid 字符串形式的硬件UUID
	 */
	public void setStrHardWareUuid(String strHardWareUuid)
	{
		this.hardWareUuid = DrmUUID.UUID2bytes(strHardWareUuid);
	}
	
	/**
	 * 获取权限位
	 * 
	 * @return 权限位
	 */
	public int getPermission()
	{
		return permission;
	}
	
	/**
	 * 设置权限位
	 * 
	 * @param permission 权限位
	 */
	public void setPermission(int permission)
	{
		this.permission = permission;
	}
	
	/**
	 * 获取授权开始时间
	 * 
	 * @return 授权开始时间
	 */
	public Date getBeginTime()
	{
		return beginTime;
	}
	
	/**
	 * 设置授权开始时间
	 * 
	 * @param beginTime 授权开始时间
	 */
	public void setBeginTime(Date beginTime)
	{
		this.beginTime = beginTime;
	}
	
	/**
	 * 获取授权结束时间
	 * 
	 * @return 授权结束时间
	 */
	public Date getEndTime()
	{
		return endTime;
	}
	
	/**
	 * 设置授权结束时间
	 * 
	 * @param endTime 授权结束时间
	 */
	public void setEndTime(Date endTime)
	{
		this.endTime = endTime;
	}
	
	/**
	 * 获取企业ID
	 * 
	 * @return 企业ID
	 */
	public byte[] getEnterpriseID()
	{
		return enterpriseID;
	}
	
	/**
	 * 设置企业ID
	 * 
	 * @param enterpriseID 企业ID
	 */
	public void setEnterpriseID(byte[] enterpriseID)
	{
		this.enterpriseID = enterpriseID;
	}
	
	/**
	 * 获取文件可打开次数限制
	 * 
	 * @return 文件可打开次数限制
	 */
	public int getOpenTimesLimited()
	{
		return openTimesLimited;
	}
	
	/**
	 * 设置文件可打开次数限制
	 * 
	 * @param openTimesLimited 文件可打开次数限制
	 */
	public void setOpenTimesLimited(int openTimesLimited)
	{
		this.openTimesLimited = openTimesLimited;
	}
	
	/**
	 * 获取文件打开密码
	 * 
	 * @return 文件打开密码
	 */
	public byte[] getPassword()
	{
		return password;
	}
	
	/**
	 * 设置文件打开密码
	 * 
	 * @param password 文件打开密码
	 */
	public void setPassword(byte[] password)
	{
		this.password = password;
	}
	
	/**
	 * 获取Offline UUID
	 * 
	 * @return offline id
	 */
	public byte[] getOfflineUuid()
	{
		return offlineUuid;
	}
	
	/**
	 * 设置offline id
	 * 
	 * @param offlineUuid offline id
	 */
	public void setOfflineUuid(byte[] offlineUuid)
	{
		this.offlineUuid = offlineUuid;		
	}
	
	/**
	 * 获取绑定类型<br>
	 * 绑定类型值可以为以下值
	 * <table border="1" borderColor=#000000 cellSpacing=0>
	 *     <tr>
	 *         <td>绑定类型值</td>
	 *         <td>绑定类型</td>
	 *     </tr>
	 *     <tr>
	 *         <td>1</td>
	 *         <td>按照数量绑定</td>
	 *     </tr>
	 *     <tr>
	 *         <td>2</td>
	 *         <td>按照全一致性ID绑定</td>
	 *     </tr>
	 *     <tr>
	 *         <td>3</td>
	 *         <td>按照全硬件ID绑定</td>
	 *     </tr>
	 *     <tr>
	 *         <td>4</td>
	 *         <td>按照EMAIL地址绑定</td>
	 *     </tr>
	 * </table>
	 * 
	 * @return 绑定类型
	 */
	public byte getBindType()
	{
		return bindType;
	}
	
	/**
	 * 设置绑定类型<br>
	 * 可取值参照{@link #getBindType()}方法中的说明。
	 * 
	 * @param bindType 绑定类型
	 */
	public void setBindType(byte bindType)
	{
		this.bindType = bindType;
	}
	
	/**
	 * 获取硬件UUID
	 * 
	 * @return 硬件UUID
	 */
	public byte[] getHardWareUuid()
	{
		return hardWareUuid;
	}
	
	/**
	 * 设置硬件UUID
	 * 
	 * @param hardWareUuid 硬件UUID
	 */
	public void setHardWareUuid(byte[] hardWareUuid)
	{
		this.hardWareUuid = hardWareUuid;
	}
	
	/**
	 * 获取保留字节
	 * 
	 * @return 保留字节
	 */
	public byte[] getReserved()
	{
		return reserved;
	}
	
	/**
	 * 设置保留字节<br>
	 * 该字节一般不用管，取全0即可
	 * 
	 * @param reserved 保留字节
	 */
	public void setReserved(byte[] reserved)
	{
		this.reserved = reserved;
	}
	
	/**
	 * 返回该绿色离线授权对象所包含的所有信息的字符串表示
	 * 
	 * @return 该绿色离线授权对象所包含的所有信息以字符串表示
	 */
	@Override
	public String toString()
	{
		// A new formatter is built on each call because SimpleDateFormat must not be shared across
		// threads. Times are shown in the default time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		String strEnterpriseID = this.getStrEnterpriseID();
		String strPassword = this.getStrPassword();
		String strOfflineUuid = this.getStrOfflineUuid();
		String strHardWareUuid = this.getStrHardWareUuid();
		
		// Empty strings are treated like null, so an all-zero password prints as "<null>".
		boolean isEnterpriseIDNull = 
			(strEnterpriseID == null || "".equals(strEnterpriseID));
		boolean isPasswordNull = 
			(strPassword == null || "".equals(strPassword));
		boolean isOfflineUuidNull =
			(strOfflineUuid == null || "".equals(strOfflineUuid));
		boolean isHardWareUuidNull =
			(strHardWareUuid == null || "".equals(strHardWareUuid));
		
		String str = "";
		
		str += getClass().getName() + "[\n";
		
		str += "    permission       = " + 
			this.permission + "\n";
		
		str += "    beginTime        = " +
			((this.beginTime != null) ? df.format(this.beginTime) : "<null>") + "\n";
		
		str += "    endTime          = " + 
			((this.endTime != null) ? df.format(this.endTime) : "<null>") + "\n";
		
		str += "    enterpriseID     = " +
			((!isEnterpriseIDNull) ? strEnterpriseID : "<null>") + "\n";
		
		str += "    openTimesLimited = " +
			this.openTimesLimited + "\n";
		
		str += "    password         = " + 
			((!isPasswordNull) ? strPassword : "<null>") + "\n";
		
		str += "    offlineUuid      = " +
			((!isOfflineUuidNull) ? strOfflineUuid : "<null>") + "\n";
		
		str += "    bindType         = " +
			this.bindType + "\n";
		
		str += "    hardWareUuid     = " +
			((!isHardWareUuidNull) ? strHardWareUuid : "<null>") + "\n";
		
		str += "    reserved         = " +
			toFormatHexString(this.reserved) + "\n";
		
		str += "  ]";
		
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
		if (array != null && array.length > 0)
		{
			for (int i=0; i<array.length; i++)
			{
				// Masking avoids sign extension, and one-digit values get a leading zero.
				String temp = Integer.toHexString(array[i] & 0xFF);
				temp = (temp.length() == 1) ? "0" + temp : temp;
				if (i == 0)
					str += "{0x" + temp + (array.length == 1 ? "}" : "");
				else if (i == array.length - 1)
					str += ", 0x" + temp + "}";
				else
					str += ", 0x" + temp;
			}
		}
		return (str);
	}
	
	public static void main(String[] args)
	{
		// One day is 86,400,000 ms, so the end time is 259,200,000 ms, three days, after the begin
		// time.
		long oneDay = 24 * 60 * 60 * 1000L;
		Date beginTime = new Date();
		Date endTime = new Date(beginTime.getTime() + 3 * oneDay);
		
		GreenFileOffline gfo = new GreenFileOffline();
		
		gfo.setPermission(3);
		gfo.setBeginTime(beginTime);
		gfo.setEndTime(endTime);
		gfo.setStrEnterpriseID(UUID.randomUUID().toString());
		gfo.setOpenTimesLimited(10);
		gfo.setStrPassword("samplepw");
		gfo.setStrOfflineUuid(UUID.randomUUID().toString());
		// These 9 bytes fill 89-97. After the round trip, the parsed object holds 17 reserved
		// bytes, with the last 8 zero.
		gfo.setReserved("123456789".getBytes());
		
		System.out.println(gfo.toString());
		
		byte[] bts = gfo.toBytes();
		
		// Parsing the written bytes should print the same fields. Bind type and bind value were
		// never set, so both stay zero.
		GreenFileOffline gfo2 = new GreenFileOffline(bts);
		System.out.println(gfo2.toString());
	}
}
