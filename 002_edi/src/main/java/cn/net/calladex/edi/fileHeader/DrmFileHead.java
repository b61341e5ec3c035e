package cn.net.calladex.edi.fileHeader;

import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.util.CodeDecoder;
import cn.net.calladex.edi.util.RadixUtils;
import java.util.UUID;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * The 256-byte header has three parts. Bytes 0..15 hold the key seed in the clear.
 * FileHeadContent, encrypted, starts at byte 16. Bytes 252..255 hold a checksum taken over the
 * plain header. The content key is never stored; generateHeaderKey rebuilds it from the seed, so
 * the seed must stay unencrypted.
 */
public class DrmFileHead {
	public static final int BYTE_SIZE = 256;
	
	/**
	 * This is the seed, not the derived key, and it must be at least 16 bytes long. toBytes
	 * derives the key from it again each time.
	 */
	private byte[] bHeaderSecretKey = new byte[16];
	private FileHeadContent fileHeadContent;
	//////////////////////////////// parser file head /////////////////////////////////
	/**
	 * 解析解密文件头
	 * 
	 * @param fileHeader
	 *            源机密数据
	 * @throws InvalidKeyException
	 */
	private void buildFileHead(byte[] fileHeader) throws InvalidKeyException {
		// The input must hold at least 16 + FileHeadContent.BYTE_SIZE bytes, or the copies below
		// throw. Decryption works on a copy, so the caller's array is left unchanged.
		byte[] bFileHead = new byte[fileHeader.length];
		System.arraycopy(fileHeader, 0, bFileHead, 0, fileHeader.length);
		byte[] tempHeadKey = new byte[16];
		byte[] headContent = new byte[FileHeadContent.BYTE_SIZE];
		System.arraycopy(bFileHead, 0, tempHeadKey, 0, 16);
		System.arraycopy(bFileHead, 16, headContent, 0, FileHeadContent.BYTE_SIZE);
		// The key is derived the same way toBytes derives it, so any header written by toBytes
		// decrypts here. No mark or checksum check is made, so run isEncryptedFileHead first to
		// reject other data.
		byte[] headKey = generateHeaderKey(tempHeadKey);
		// 解密文件头文件内容
		CodeDecoder.decryptByteArraySimple(headContent, headKey, (byte) 0);
		// 设置文件头密钥
		this.bHeaderSecretKey = tempHeadKey;
		this.fileHeadContent = new FileHeadContent(headContent);
	}

	////////////////////////////// 对外接口 /////////////////////////////
	public DrmFileHead() {
		this(new FileHeadContent());
	}

	public DrmFileHead(FileHeadContent fileHeadContent) {
		for (int i = 0; i < 16; i++) {
			// Each seed byte falls in -128..126. This constructor runs first in every chained
			// constructor, so each new header gets a new seed.
			this.bHeaderSecretKey[i] = (byte) (Math.random() * 255 - 128);
		}
		// A null argument gets fresh content. A given object is kept as is, not copied, so the
		// setters in the chained constructors change the caller's object.
		if (fileHeadContent == null) {
			this.fileHeadContent = new FileHeadContent();
		}
		else {
			this.fileHeadContent = fileHeadContent;
		}
	}

	/**
	 * 根据文件头字节数据构造文件头对象
	 * 
	 * @param fileHeader
	 *            文件头字节数据
	 * @throws InvalidKeyException 
	 */
	public DrmFileHead(byte[] fileHeader) throws InvalidKeyException  {
		this.buildFileHead(fileHeader);
	}

	/**
	 * 根据文件名(全路径)构造文件头对象
	 * 
	 * @param fileName
	 *            文件名
	 * @throws InvalidKeyException
	 * @throws IOException
	 */
	public DrmFileHead(String fileName) throws InvalidKeyException, IOException {
		byte[] fileHeader = new byte[BYTE_SIZE];
		File file = new File(fileName);
		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
		try {
			// One read can return fewer than 256 bytes. Any bytes not filled stay zero and are
			// decrypted as zero.
			randomAccessFile.read(fileHeader);
		}
		finally {
			randomAccessFile.close();
		}
		this.buildFileHead(fileHeader);
	}
	
	/**
	 * This returns the raw header, neither decrypted nor checked.
	 */
	public static byte[] readDrmFileHead(String fileName) throws InvalidKeyException, IOException {
		byte[] fileHeader = new byte[BYTE_SIZE];
		File file = new File(fileName);
		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
		try {
			randomAccessFile.read(fileHeader);
		}
		finally {
			randomAccessFile.close();
		}
		return fileHeader;
	}

	/**
	 * 根据文件对象构造文件头
	 * 
	 * @param file
	 *            文件对象
	 * @throws InvalidKeyException
	 * @throws IOException
	 */
	public DrmFileHead(File file) throws InvalidKeyException, IOException {
		byte[] fileHeader = new byte[BYTE_SIZE];
		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
		try {
			// One read can return fewer than 256 bytes. Any bytes not filled stay zero.
			randomAccessFile.read(fileHeader);
		}
		finally {
			randomAccessFile.close();
		}
		this.buildFileHead(fileHeader);
	}

	public static byte[] readDrmFileHead(File file) throws InvalidKeyException, IOException {
		byte[] fileHeader = new byte[BYTE_SIZE];
		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
		try {
			randomAccessFile.read(fileHeader);
		}
		finally {
			randomAccessFile.close();
		}
		return fileHeader;
	}
	
	/**
	 * 根据文件数据流构造文件头
	 * 
	 * @param is
	 *            文件数据流
	 * @throws InvalidKeyException
	 * @throws DrmException
	 * @throws IOException
	 */
	public DrmFileHead(InputStream is) throws DrmException, InvalidKeyException, IOException {
		byte[] fileHeader = new byte[BYTE_SIZE];
		// A mark limit of BYTE_SIZE covers the most that is read before reset.
		if (is.markSupported()) {
			is.mark(BYTE_SIZE);
		}
		// IOUtils.read keeps reading until the buffer is full or the stream ends, so len counts
		// the bytes actually taken.
		int len = IOUtils.read(is, fileHeader);
		if (is.markSupported()) {
			// The stream goes back to where it started, so the caller can still read the header as
			// part of the file.
			is.reset();
		}
		else if (len != -1) {
			// Rewinding relies on the stream accepting a negative skip. If it moves any other
			// distance, the stream is rejected.
			long temp = is.skip(-len);
			if (temp != -len) {
				// 如果不是跳过指定的字节数,说明此输入流不支持 skip 操作
				throw new DrmException("parameter is[" + is.getClass().getName()
				        + "] not support skip method");
			}
		}

		this.buildFileHead(fileHeader);
	}

	/**
	 * Same rewind rules as the InputStream constructor, but this returns raw, undecrypted bytes.
	 */
	public static byte[] readDrmFileHead(InputStream is) throws DrmException, InvalidKeyException, IOException {
		byte[] fileHeader = new byte[BYTE_SIZE];
		if (is.markSupported()) {
			is.mark(BYTE_SIZE);
		}
		int len = IOUtils.read(is, fileHeader);
		if (is.markSupported()) {
			is.reset();
		}
		else if (len != -1) {
			long temp = is.skip(-len);
			if (temp != -len) {
				// 如果不是跳过指定的字节数,说明此输入流不支持 skip 操作
				throw new DrmException("parameter is[" + is.getClass().getName()
				        + "] not support skip method");
			}
		}

		return fileHeader;
	}
	/**
	 * 
	 * @param userId
	 *            用户代码
	 * @param departmentId
	 *            部门代码
	 * @param secretLevelId
	 *            密级代码
	 * @param fileUuid
	 *            文件uuid，如果为NULL则动态生成
	 * @throws NoSuchAlgorithmException
	 */
	public DrmFileHead(String userId, int departmentId, int secretLevelId, String fileUuid) throws NoSuchAlgorithmException {
		this(null, userId, departmentId, secretLevelId, fileUuid);
	}
	/**
	 * 
	 * @param fileHeadContent
	 * @param userId
	 *            用户代码
	 * @param departmentId
	 *            部门代码
	 * @param secretLevelId
	 *            密级代码
	 * @param fileUuid
	 *            文件uuid，如果为NULL则动态生成
	 * @throws NoSuchAlgorithmException
	 */
	public DrmFileHead(FileHeadContent fileHeadContent, String userId, int departmentId, int secretLevelId, String fileUuid) throws NoSuchAlgorithmException {
		this(fileHeadContent);
		
		// 生成文件uuid
		if(fileUuid == null || fileUuid.equals("")) {
			fileUuid = UUID.randomUUID().toString();
		}
		this.fileHeadContent.setStrFileUuid(fileUuid);
		this.fileHeadContent.setStrComputerUuid(null);
		this.fileHeadContent.setStrAuthorId(userId);
		this.fileHeadContent.setDepartmentId(departmentId);
		this.fileHeadContent.setSecretLevelId(secretLevelId);
		// 普通文档（0x01）
		this.fileHeadContent.setFileFmt((byte) 1);
	}
	
	/**
	 *     对与有效期文档权限信息类型（0x04）设置方法
	 * @param userId  用户代码
	 * @param departmentId 部门代码
	 * @param secretLevelId 密级代码
	 * @param beginTime 有效期开始时间
	 * @param endTime 有效期结束时间
	 * @throws NoSuchAlgorithmException
	 */
	public DrmFileHead(String userId, int departmentId, int secretLevelId, Date beginTime, Date endTime) throws NoSuchAlgorithmException {
		this(null, userId, departmentId, secretLevelId, beginTime, endTime);
	}

	/**
	 *     对与有效期文档权限信息类型（0x04）设置方法
	 * @param fileHeadContent
	 * @param userId  用户代码
	 * @param departmentId 部门代码
	 * @param secretLevelId 密级代码
	 * @param beginTime 有效期开始时间
	 * @param endTime 有效期结束时间
	 * @throws NoSuchAlgorithmException
	 */
	public DrmFileHead(FileHeadContent fileHeadContent, String userId, int departmentId, int secretLevelId, Date beginTime, Date endTime) throws NoSuchAlgorithmException {
		this(fileHeadContent);

		// 生成文件uuid
		String strFileUuid = UUID.randomUUID().toString();
		
		this.fileHeadContent.setStrFileUuid(strFileUuid);
		this.fileHeadContent.setStrComputerUuid(null);
		this.fileHeadContent.setStrAuthorId(userId);
		this.fileHeadContent.setDepartmentId(departmentId);
		this.fileHeadContent.setSecretLevelId(secretLevelId);
		this.fileHeadContent.setFileFmt((byte) 4);
		
		CheckValidPeriodFileInfo checkValidPeriodFileInfo = new CheckValidPeriodFileInfo();
		checkValidPeriodFileInfo.setBeginTime(beginTime);
		checkValidPeriodFileInfo.setEndTime(endTime);
		
		this.fileHeadContent.setCheckValidPeriodFileInfo(checkValidPeriodFileInfo);
	}
	/**
	 *     对于下载文档权限信息（0x02）设置方法
	 * @param userId  用户代码
	 * @param departmentId 部门代码
	 * @param secretLevelId 密级代码
	 * @param permission 权限
	 * @param beginTime 有效期开始时间
	 * @param endTime 有效期结束时间
	 * @throws NoSuchAlgorithmException
	 */
	public DrmFileHead(String userId, int departmentId, int secretLevelId, int permission, Date beginTime, Date endTime) throws NoSuchAlgorithmException {
		this(null, userId, departmentId, secretLevelId, permission, beginTime, endTime);
		
	}

	/**
	 *     对于下载文档权限信息（0x02）设置方法
	 * @param fileHeadContent
	 * @param userId  用户代码
	 * @param departmentId 部门代码
	 * @param secretLevelId 密级代码
	 * @param permission 权限
	 * @param beginTime 有效期开始时间
	 * @param endTime 有效期结束时间
	 * @throws NoSuchAlgorithmException
	 */
	public DrmFileHead(FileHeadContent fileHeadContent, String userId, int departmentId, int secretLevelId, int permission, Date beginTime, Date endTime) throws NoSuchAlgorithmException {
		this(fileHeadContent);
		String strFileUuid = UUID.randomUUID().toString();
		this.fileHeadContent.setStrFileUuid(strFileUuid);
		this.fileHeadContent.setStrComputerUuid(null);
		this.fileHeadContent.setStrAuthorId(userId);
		this.fileHeadContent.setDepartmentId(departmentId);
		this.fileHeadContent.setSecretLevelId(secretLevelId);
		this.fileHeadContent.setFileFmt((byte) 2);
		
		DownloadFileInfo downloadFileInfo = new DownloadFileInfo();
		downloadFileInfo.setBeginTime(beginTime);
		downloadFileInfo.setEndTime(endTime);
		downloadFileInfo.setStrUserId(userId);
		downloadFileInfo.setPermission(permission);
		
		this.fileHeadContent.setDownloadFileInfo(downloadFileInfo);
	}

	/**
	 * 对于绿盾文档权限信息（0x09）设置方法
	 * @param userId  用户代码
	 * @param departmentId 部门代码
	 * @param secretLevelId 密级代码
	 * @param permission 权限
	 * @param beginTime 开始时间
	 * @param endTime 结束时间
	 * @param openTimesLimited 打开次数
	 * @param password 密码
	 * @param offlineUuid 离线用户uuid
	 * @param enterpriseID 企业id
	 * @throws NoSuchAlgorithmException 
	 */
	public DrmFileHead(String userId, int departmentId, int secretLevelId, 
			int permission, Date beginTime, Date endTime, int openTimesLimited, 
			String password, String offlineUuid, String enterpriseID) throws NoSuchAlgorithmException {
		this(null, userId, departmentId, secretLevelId, 
				permission, beginTime, endTime, openTimesLimited, 
				password, offlineUuid, enterpriseID);
		
	}
	/**
	 * 对于绿盾文档权限信息（0x09）设置方法
	 * @param fileHeadContent
	 * @param userId  用户代码
	 * @param departmentId 部门代码
	 * @param secretLevelId 密级代码
	 * @param permission 权限
	 * @param beginTime 开始时间
	 * @param endTime 结束时间
	 * @param openTimesLimited 打开次数
	 * @param password 密码
	 * @param offlineUuid 离线用户uuid
	 * @param enterpriseID 企业id
	 * @throws NoSuchAlgorithmException 
	 */
	public DrmFileHead(FileHeadContent fileHeadContent, 
			String userId, int departmentId, 
			int secretLevelId, int permission, Date beginTime, 
			Date endTime, int openTimesLimited, String password, 
			String offlineUuid, String enterpriseID) throws NoSuchAlgorithmException {
		this(fileHeadContent);
		String strFileUuid = UUID.randomUUID().toString();
		// getBytes uses the platform charset. UUID text is only hex digits and hyphens, so the
		// bytes match the characters in any ASCII-compatible charset.
		this.fileHeadContent.setFileUuid(strFileUuid.getBytes());
		this.fileHeadContent.setComputerUuid(null);
		this.fileHeadContent.setStrAuthorId(userId);
		this.fileHeadContent.setDepartmentId(departmentId);
		this.fileHeadContent.setSecretLevelId(secretLevelId);
		this.fileHeadContent.setFileFmt((byte) 9);
		
		GreenFileOffline greenFileOffline = new GreenFileOffline();
		
		greenFileOffline.setPermission(permission);
		greenFileOffline.setBeginTime(beginTime);
		greenFileOffline.setEndTime(endTime);
		
		greenFileOffline.setStrEnterpriseID(enterpriseID);
		greenFileOffline.setOpenTimesLimited(openTimesLimited);
		greenFileOffline.setStrPassword(password);
		greenFileOffline.setStrOfflineUuid(offlineUuid);
		
		this.fileHeadContent.setGreenFileOffline(greenFileOffline);
	}
	
	/**
	 * 对于绿盾文档权限信息(绑定类别)（0x0A）设置方法
	 * @param userId  用户代码
	 * @param departmentId 部门代码
	 * @param secretLevelId 密级代码
	 * @param permission 权限
	 * @param beginTime 开始时间
	 * @param endTime 结束时间
	 * @param openTimesLimited 打开次数
	 * @param password 密码
	 * @param offlineUuid 离线用户uuid
	 * @param enterpriseID 企业id
	 * @param bindType 绑定类别
	 * @param hardWareUuid 硬件uuid
	 * @throws NoSuchAlgorithmException 
	 */
	public DrmFileHead(String userId, int departmentId, int secretLevelId, 
			int permission, Date beginTime, Date endTime, int openTimesLimited, 
			String password, String offlineUuid, String enterpriseID, 
				byte bindType, String hardWareUuid) throws NoSuchAlgorithmException {
		this(null, userId, departmentId, secretLevelId, permission, beginTime, endTime, 
				openTimesLimited, password, offlineUuid, enterpriseID, bindType, hardWareUuid);
	}
	
	/**
	 * 对于绿盾文档权限信息(绑定类别)（0x0A）设置方法
	 * @param fileHeadContent
	 * @param userId  用户代码
	 * @param departmentId 部门代码
	 * @param secretLevelId 密级代码
	 * @param permission 权限
	 * @param beginTime 开始时间
	 * @param endTime 结束时间
	 * @param openTimesLimited 打开次数
	 * @param password 密码
	 * @param offlineUuid 离线用户uuid
	 * @param enterpriseID 企业id
	 * @param bindType 绑定类别
	 * @param hardWareUuid 硬件uuid
	 * @throws NoSuchAlgorithmException 
	 */
	public DrmFileHead(FileHeadContent fileHeadContent, String userId, int departmentId, int secretLevelId, int permission, Date beginTime, Date endTime, int openTimesLimited, 
			String password, String offlineUuid, String enterpriseID, 
			byte bindType, String hardWareUuid) throws NoSuchAlgorithmException {
		this(fileHeadContent);
		String strFileUuid = UUID.randomUUID().toString();
		this.fileHeadContent.setFileUuid(strFileUuid.getBytes());
		this.fileHeadContent.setComputerUuid(null);
		this.fileHeadContent.setStrAuthorId(userId);
		this.fileHeadContent.setDepartmentId(departmentId);
		this.fileHeadContent.setSecretLevelId(secretLevelId);
		this.fileHeadContent.setFileFmt((byte) 10);
		
		GreenFileOffline greenFileOffline = new GreenFileOffline();
		
		greenFileOffline.setPermission(permission);
		greenFileOffline.setBeginTime(beginTime);
		greenFileOffline.setEndTime(endTime);
		
		greenFileOffline.setStrEnterpriseID(enterpriseID);
		greenFileOffline.setOpenTimesLimited(openTimesLimited);
		greenFileOffline.setStrPassword(password);
		greenFileOffline.setStrOfflineUuid(offlineUuid);
		greenFileOffline.setBindType(bindType);
		greenFileOffline.setStrHardWareUuid(hardWareUuid);
		
		this.fileHeadContent.setGreenFileOffline(greenFileOffline);
	}
	
	/**
	 * 输出文件头字节数据
	 * 
	 * @return 文件头字节数据
	 * @throws InvalidKeyException 
	 */
	public byte[] toBytes() throws InvalidKeyException {
		// The order matters. First lay out the plain header, then compute the checksum over it,
		// then store the checksum inside the content, then encrypt the content.
		// isEncryptedFileHead verifies after decrypting, so the checksum must cover plaintext.
		byte[] header = new byte[BYTE_SIZE];
		byte[] headerContent = getFileHeadContent().toBytes();
		if (this.bHeaderSecretKey != null) {
			System.arraycopy(this.bHeaderSecretKey, 0, header, 0, 16);
		}
		System.arraycopy(headerContent, 0, header, 16, FileHeadContent.BYTE_SIZE);

		// The sum leaves out the last 4 bytes, so writing the checksum there does not change it.
		byte[] checkNum = RadixUtils.int2bytes(generatorCheckNum(header));
		// The reversed byte order pairs with the reverse in getCheckNum. Change both or neither.
		RadixUtils.reverseByteArray(checkNum);
		// Content offset 236 is header offset 252 (16 + 236), which is where getCheckNum reads.
		System.arraycopy(checkNum, 0, headerContent, 236, 4);

		// The seed must be non-null and at least 16 bytes here.
		byte[] btHeaderKey = generateHeaderKey(this.bHeaderSecretKey);
		// 加密文件头信息
		CodeDecoder.encryptByteArraySimple(headerContent, btHeaderKey, (byte) 0);
		System.arraycopy(headerContent, 0, header, 16, FileHeadContent.BYTE_SIZE);

		return header;
	}

	/**
	 * 输出文件头数据(不加密)
	 * 
	 * @return 文件头数据
	 */
	public byte[] toBytesNoEncrypt() {
		// The output has the same layout with the content left plain. The byte[] constructor
		// always decrypts, so it cannot parse this output.
		byte[] header = new byte[BYTE_SIZE];
		byte[] headerContent = getFileHeadContent().toBytes();
		if (this.bHeaderSecretKey != null) {
			System.arraycopy(this.bHeaderSecretKey, 0, header, 0, 16);
		}
		System.arraycopy(headerContent, 0, header, 16, FileHeadContent.BYTE_SIZE);

		byte[] checkNum = RadixUtils.int2bytes(generatorCheckNum(header));
		RadixUtils.reverseByteArray(checkNum);
		System.arraycopy(checkNum, 0, headerContent, 236, 4);
		// 写回带校验数的文件头内容
		System.arraycopy(headerContent, 0, header, 16, FileHeadContent.BYTE_SIZE);
		return header;
	}

	/**
	 * 校验数
	 * 
	 * @param fileHeader
	 *            文件头内容
	 * @return 文件头校验数
	 */
	public static int generatorCheckNum(byte[] fileHeader) {
		int dwIndex;
		int checkNum = 0;
		// This is a weighted byte sum. For example, bytes 0x01 at index 0 and 0x02 at index 1 with
		// the rest zero give 1*3 + 2*4 = 11. The range depends on the array length, so pass
		// exactly BYTE_SIZE bytes. With 256 bytes the largest sum is 255 * (3 + ... + 254) = 255 *
		// 32382 = 8,257,410, which fits in an int.
		for (dwIndex = 0; dwIndex < fileHeader.length - 4; dwIndex++) {
			checkNum += (dwIndex + 3) * (fileHeader[dwIndex] & 0xff);
		}
		return checkNum;
	}

	////////////////////////////////// util ////////////////////////
	/**
	 * 判断文件头是否为机密性文件头
	 * 
	 * @param fileHeader
	 *            文件头内容
	 * @return 是否为机密性文件头
	 */
	public static boolean isEncryptedFileHead(byte[] fileHeader) {
		// Decryption works on a copy, so the caller's array is left unchanged. The input must hold
		// at least 16 + FileHeadContent.BYTE_SIZE bytes.
		byte[] bFileHeader = new byte[fileHeader.length];
		System.arraycopy(fileHeader, 0, bFileHeader, 0, fileHeader.length);
		byte[] headerContent = new byte[FileHeadContent.BYTE_SIZE];
		byte[] btTempKey = new byte[16];

		System.arraycopy(bFileHeader, 0, btTempKey, 0, 16);
		System.arraycopy(bFileHeader, 16, headerContent, 0, FileHeadContent.BYTE_SIZE);

		byte[] bHeaderKey = generateHeaderKey(btTempKey);
		try {
			CodeDecoder.decryptByteArraySimple(headerContent, bHeaderKey, (byte) 0);// 解密文件信息内容
		} catch (InvalidKeyException e) {
			// A key failure means "not an encrypted header" here, not an error.
			return false;
		}
		System.arraycopy(headerContent, 0, bFileHeader, 16, FileHeadContent.BYTE_SIZE);

		int dwCheckNum = getCheckNum(bFileHeader);
		// Both checks must pass. The first 16 decrypted content bytes must equal the mark, and the
		// stored checksum must match the recomputed one.
		return equalsBytes(Frontier.FRONTIER_ENCRYPT_FILE_MARK, 0, bFileHeader, 16, 16)
		        && (dwCheckNum == generatorCheckNum(bFileHeader));
	}

	/**
	 * There is no bounds check. Both ranges must lie inside their arrays.
	 */
	private static boolean equalsBytes(byte[] src, int srcStart, byte[] dst, int dstStart,
	        int length) {
		int i, j;
		for (i = srcStart, j = dstStart; i < srcStart + length; i++, j++) {
			if (src[i] != dst[j]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 取得检验数
	 * 
	 * @param fileHeader
	 *            文件内容
	 * @return 检验数
	 */
	private static int getCheckNum(byte[] fileHeader) {
		byte[] checkNum = new byte[4];
		// Bytes 252..255 are the last 4 bytes of a 256-byte header, which generatorCheckNum leaves
		// out of the sum.
		System.arraycopy(fileHeader, 252, checkNum, 0, 4);
		RadixUtils.reverseByteArray(checkNum);
		return RadixUtils.bytes2int(checkNum);
	}

	/**
	 * 生成密钥
	 * 
	 * @param pbtRandom
	 *            随机因素
	 * @return 密钥
	 */
	public static byte[] generateHeaderKey(byte[] pbtRandom) {
		int index;
		int wKeySize = 16;
		byte[] btHeaderKey = new byte[16];
		for (index = 0; index < wKeySize; index++) {
			// pbtRandom must have at least 16 bytes. The same seed always gives the same key,
			// which is what lets a header be read back.
			btHeaderKey[index] = (byte) (pbtRandom[index] ^ Frontier.FRONTIER_ENCRYPTION_CONST[index]);
		}
		return btHeaderKey;
	}
	
	public void setFileHeadContent(FileHeadContent fileHeadContent) {
		this.fileHeadContent = fileHeadContent;
	}
	
	public FileHeadContent getFileHeadContent() {
		return this.fileHeadContent;
	}
	
	public byte[] getBHeaderSecretKey() {
		return bHeaderSecretKey;
	}

	public void setBHeaderSecretKey(byte[] headerSecretKey) {
		bHeaderSecretKey = headerSecretKey;
	}
	
	@Override
	public String toString() {
		String str = "";
		str += this.getClass().getName() + "[\n";
		str += "  bHeaderSecretKey = " + toFormatHexString(this.bHeaderSecretKey) + "\n";
		str += "  fileHeadContent  = " + (this.fileHeadContent!=null?this.fileHeadContent.toString():"<null>") + "\n";
		str += "]";
		return str;
	}
	
	/**
	 * Negative bytes print as "ffffffXX" and are cut to "XX", and single digits are padded. For
	 * example, -1 gives "0xff" and 10 gives "0x0a". An empty array gives "".
	 */
	private String toFormatHexString(byte[] array) {
		String str = "";
		for(int i = 0; i < array.length; i ++) {
			String temp = Integer.toHexString(array[i]);
			temp = temp.length()==1?("0"+temp):temp;
			temp = temp.startsWith("ffffff")?temp.substring(6):temp;
			
			if(i==0) {
				str += "{0x" + temp;
			}
			else if(i==array.length-1) {
				str += ", 0x" + temp + "}";
			}
			else {
				str += ", 0x" + temp;
			}
		}
		return str;
	}
	
	/**
	 * 测试程序
	 * @param args 参数
	 * @throws InvalidKeyException 
	 */
	public static void main(String[] args) throws InvalidKeyException {
		DrmFileHead drmFileHead = new DrmFileHead();
		FileHeadContent fileHeadContent = new FileHeadContent();
		
		fileHeadContent.setStrAuthorId("sample_user");
		fileHeadContent.setDepartmentId(1);
		fileHeadContent.setSecretLevelId(2);
		
		// 普通文件
		fileHeadContent.setFileFmt((byte) 1);
		drmFileHead.setFileHeadContent(fileHeadContent);
		byte[] headerBytes = drmFileHead.toBytes();
		
		boolean isEncrypted = DrmFileHead.isEncryptedFileHead(headerBytes);
		System.out.println(isEncrypted);
		
		DrmFileHead parsedHead = new DrmFileHead(headerBytes);
		System.out.println(parsedHead.getFileHeadContent().getStrAuthorId());
		System.out.println(parsedHead.getFileHeadContent().getDepartmentId());
		
		for(int i = 0; i < 1000; i ++) {
			System.out.println((byte)(Math.random()*255-128));
		}
	}
}
