/*
 * Exposes the SDK's public operations: encrypting files or streams under a header built from
 * caller data, rewriting the header of an already encrypted file or stream, decrypting, reading
 * and updating per-user authorizations on a policy server, and stamping PDF watermarks. Most
 * operations first test configuration.isSdkEnable, inherited from BaseClient, so SDKInit has to
 * succeed before they run. The inherited configuration, fileEncryptor, httpClient and watermark
 * objects are shared by all methods. Header edits either change the parsed DrmFileHead and
 * overwrite the start of the file, or write a new head and then copy the source stream without its
 * old header. Server calls build an XML body, send it through httpClient.request and check a
 * return element for a numeric code.
 */
package cn.net.calladex.edi;

import cn.net.calladex.edi.exception.ConfigFileException;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.exception.NotSupporterFileFormatException;
import cn.net.calladex.edi.exception.SDKNotInitException;
import cn.net.calladex.edi.exception.SecretLevelNameNotExistException;
import cn.net.calladex.edi.exception.ServerRetsMsgInvalidException;
import cn.net.calladex.edi.fileHeader.CheckValidPeriodFileInfo;
import cn.net.calladex.edi.fileHeader.DownloadFileInfo;
import cn.net.calladex.edi.fileHeader.DrmFileHead;
import cn.net.calladex.edi.fileHeader.FileHeadContent;
import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.util.Action;
import cn.net.calladex.edi.util.DrmUUID;
import cn.net.calladex.edi.util.Permission;
import cn.net.calladex.edi.util.SecretLevel;
import cn.net.calladex.edi.util.XmlFileUtil;

import com.itextpdf.text.DocumentException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DRM系统客户端接口
 * <p>
 * 
 */

public class Client extends BaseClient implements SecretLevel, Permission,
		Action {

	/**
	 * Setup is left to BaseClient's no-argument constructor; the test helpers below call
	 * setDrmPolicyServer and then SDKInit before any encrypt or decrypt call, because those calls
	 * are guarded by the isSdkEnable flag.
	 */
	public Client() {
		super();
	}
	
	/**
	 * The watermark configuration file is handed to BaseClient; parser, I/O and configuration
	 * errors from reading it reach the caller as the declared exceptions.
	 */
	public Client(File watermarkConfigFile) 
			throws ParserConfigurationException, SAXException, IOException, ConfigFileException {
		super(watermarkConfigFile);
	}

	/**
	 * Returns the same flag that every encrypt, decrypt and header-editing method tests before
	 * doing any work.
	 */
	public boolean isEnable() {
		return configuration.isSdkEnable;
	}
	
	/**
	 * The three static checks need no initialization and only delegate to FileEncryptor, for a
	 * path, an open stream or bytes the caller already read from the file's start.
	 */
	public static boolean isEncryptedFile(String fileName){
		return FileEncryptor.isEncryptedFile(fileName);
	}
	
	public static boolean isEncryptedFile(InputStream is) throws DrmException {
		return FileEncryptor.isEncryptedFile(is);
	}
	
	public static boolean isEncryptedFile(byte[] fileHeader){
		return FileEncryptor.isEncryptedFile(fileHeader);
	}

	/**
	 * @param fileName
	 * @param userId
	 * @param secretLevelId
	 * @param appSystemFileId
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public long encrypt(String fileName, String userId, int secretLevelId,
			String appSystemFileId) throws DrmException, InvalidKeyException,
			NoSuchAlgorithmException, IOException {
		// This guard comes first, so with the SDK disabled nothing is read or written.
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		// The department comes from the configuration loaded at initialization, not from the
		// caller, so every file encrypted through this client carries that department.
		int departmentId = configuration.getUserDepartmentId().intValue();
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId, appSystemFileId);
		// Source and destination are the same path, so the file is encrypted in place; the long
		// result is returned unchanged from encryptFile.
		return fileEncryptor.encryptFile(fileName, fileName, configuration
				.getFileInfo(), drmFileHead);
	}

	/**
	 * @param fileName
	 * @param userId
	 * @param secretLevelName
	 * @param appSystemFileId
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public long encrypt(String fileName, String userId, String secretLevelName,
			String appSystemFileId) throws DrmException, InvalidKeyException,
			NoSuchAlgorithmException, IOException {
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		int departmentId = configuration.getUserDepartmentId().intValue();
		// The name is mapped to an id through the configuration; a null result means the name is
		// unknown, and the exception is thrown before the file is touched.
		Integer secretLevelId = configuration.getSecretLevelId(secretLevelName);
		if (secretLevelId == null)
			throw new SecretLevelNameNotExistException(secretLevelName);
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId.intValue(), appSystemFileId);
		return fileEncryptor.encryptFile(fileName, fileName, configuration
				.getFileInfo(), drmFileHead);
	}

	/**
	 * @param is
	 * @param os
	 * @param userId
	 * @param secretLevelId
	 * @param appSystemFileId
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public long encrypt(InputStream is, OutputStream os, String userId,
			int secretLevelId, String appSystemFileId) throws DrmException,
			InvalidKeyException, NoSuchAlgorithmException, IOException {
		// Same checks as the path form, but the encrypted bytes go to the caller's output stream
		// and neither stream is closed here.
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		int departmentId = configuration.getUserDepartmentId().intValue();
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId, appSystemFileId);
		return fileEncryptor.encryptFile(is, os, configuration.getFileInfo(),
				drmFileHead);
	}

	/**
	 * @param is
	 * @param os
	 * @param userId
	 * @param secretLevelName
	 * @param appSystemFileId
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public long encrypt(InputStream is, OutputStream os, String userId,
			String secretLevelName, String appSystemFileId)
			throws DrmException, InvalidKeyException, NoSuchAlgorithmException,
			IOException {
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		int departmentId = configuration.getUserDepartmentId().intValue();
		// Same lookup as the path form: an unknown secret level name fails before any byte is read
		// from the input stream.
		Integer secretLevelId = configuration.getSecretLevelId(secretLevelName);
		if (secretLevelId == null)
			throw new SecretLevelNameNotExistException(secretLevelName);
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId.intValue(), appSystemFileId);
		return fileEncryptor.encryptFile(is, os, configuration.getFileInfo(),
				drmFileHead);
	}

	/**
	 * @param fileName
	 * @param userId
	 * @param beginTime
	 * @param endTime
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public long encryptCheckTime(String fileName, String userId,
			Date beginTime, Date endTime) throws DrmException,
			InvalidKeyException, NoSuchAlgorithmException, IOException {
		// The time-limited variants ignore the configured department and use department 0 and
		// secret level 1, unlike encrypt, which takes the department from configuration.
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		int departmentId = 0;
		int secretLevelId = 1;
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId, beginTime, endTime);
		return fileEncryptor.encryptFile(fileName, fileName, configuration
				.getFileInfo(), drmFileHead);
	}

	/**
	 * @param is
	 * @param os
	 * @param userId
	 * @param beginTime
	 * @param endTime
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public long encryptCheckTime(InputStream is, OutputStream os,
			String userId, Date beginTime, Date endTime)
			throws DrmException, InvalidKeyException, NoSuchAlgorithmException,
			IOException {
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		int departmentId = 0;
		int secretLevelId = 1;
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId, beginTime, endTime);
		// The begin and end times travel inside the head; the content is encrypted as in the other
		// stream variants.
		return fileEncryptor.encryptFile(is, os, configuration.getFileInfo(),
				drmFileHead);
	}

	/**
	 * @param fileName
	 * @param userid
	 * @param permission
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public long encryptDownload(String fileName, String userid, int permission)
			throws DrmException, InvalidKeyException, NoSuchAlgorithmException,
			IOException {
		// Passing null times makes this the download-permission variant with no time window; the
		// five-argument overload does the work.
		return encryptDownload(fileName, userid, permission, null, null);
	}

	/**
	 * @param fileName
	 * @param userId
	 * @param permission
	 * @param beginTime
	 * @param endTime
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public long encryptDownload(String fileName, String userId, int permission,
			Date beginTime, Date endTime) throws DrmException,
			InvalidKeyException, NoSuchAlgorithmException, IOException {
		// Builds the head with the same fixed department 0 and secret level 1 as the time-limited
		// variants, adding the permission value.
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		int departmentId = 0;
		int secretLevelId = 1;
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId, permission, beginTime, endTime);
		return fileEncryptor.encryptFile(fileName, fileName, configuration
				.getFileInfo(), drmFileHead);
	}

	/**
	 * @param is
	 * @param os
	 * @param userId
	 * @param permission
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public long encryptDownload(InputStream is, OutputStream os, String userId,
			int permission) throws DrmException, InvalidKeyException,
			NoSuchAlgorithmException, IOException {
		// Stream form of the no-time-window delegation: null begin and end times go to the
		// six-argument overload.
		return encryptDownload(is, os, userId, permission, null, null);
	}

	/**
	 * @param is
	 * @param os
	 * @param userId
	 * @param permission
	 * @param beginTime
	 * @param endTime
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public long encryptDownload(InputStream is, OutputStream os, String userId,
			int permission, Date beginTime, Date endTime)
			throws DrmException, InvalidKeyException, NoSuchAlgorithmException,
			IOException {
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		int departmentId = 0;
		int secretLevelId = 1;
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId, permission, beginTime, endTime);
		return fileEncryptor.encryptFile(is, os, configuration.getFileInfo(),
				drmFileHead);
	}

	/**
	 * @param fileName
	 * @param userId
	 * @param permission
	 * @param beginTime
	 * @param endTime
	 * @param openTimesLimited
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public long encryptFileOffline(String fileName, String userId,
			int permission, Date beginTime, Date endTime, int openTimesLimited)
			throws DrmException, InvalidKeyException, NoSuchAlgorithmException,
			IOException {
		// Delegates with a null offlineUuid, which the longer overload passes straight into the
		// head.
		return encryptFileOffline(fileName, userId, permission, beginTime,
				endTime, openTimesLimited, null);
	}

	/**
	 * @param fileName
	 * @param userId
	 * @param permission
	 * @param beginTime
	 * @param endTime
	 * @param openTimesLimited
	 * @param offlineUuid
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public long encryptFileOffline(String fileName, String userId,
			int permission, Date beginTime, Date endTime, int openTimesLimited,
			String offlineUuid) throws DrmException, InvalidKeyException,
			NoSuchAlgorithmException, IOException {
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		int departmentId = 0;
		int secretLevelId = 1;
		// The offline head has a password and enterprise slot; both are passed as null here, and
		// offlineUuid may also be null when called from the shorter overload.
		String password = null;
		String enterpriseID = null;
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId, permission, beginTime, endTime, openTimesLimited,
				password, offlineUuid, enterpriseID);
		return fileEncryptor.encryptFile(fileName, fileName, configuration
				.getFileInfo(), drmFileHead);
	}

	/**
	 * @param is
	 * @param os
	 * @param userId
	 * @param permission
	 * @param beginTime
	 * @param endTime
	 * @param openTimesLimited
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public long encryptFileOffline(InputStream is, OutputStream os,
			String userId, int permission, Date beginTime, Date endTime,
			int openTimesLimited) throws DrmException, InvalidKeyException,
			NoSuchAlgorithmException, IOException {
		// Stream form of the delegation with a null offlineUuid.
		return encryptFileOffline(is, os, userId, permission, beginTime,
				endTime, openTimesLimited, null);
	}

	/**
	 * @param is
	 * @param os
	 * @param userId
	 * @param permission
	 * @param beginTime
	 * @param endTime
	 * @param openTimesLimited
	 * @param offlineUuid
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public long encryptFileOffline(InputStream is, OutputStream os,
			String userId, int permission, Date beginTime, Date endTime,
			int openTimesLimited, String offlineUuid) throws DrmException,
			InvalidKeyException, NoSuchAlgorithmException, IOException {
		// Same head layout as the path form of encryptFileOffline; the result goes to the caller's
		// stream.
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		int departmentId = 0;
		int secretLevelId = 1;
		String password = null;
		String enterpriseID = null;
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId, permission, beginTime, endTime, openTimesLimited,
				password, offlineUuid, enterpriseID);
		return fileEncryptor.encryptFile(is, os, configuration.getFileInfo(),
				drmFileHead);
	}

	/**
	 * Binds an offline file to one device: the caller supplies the hardware id, while the offline
	 * UUID is generated here.
	 */
	public long encryptFileOfflineBindUsb(String fileName, String userId,
			int permission, Date beginTime, Date endTime, int openTimesLimited,
			String hardWareUuid) throws DrmException, InvalidKeyException,
			NoSuchAlgorithmException, IOException {
		// The device id is checked before the SDK flag, so a null or empty id fails with
		// DrmException even when the SDK is not initialized.
		if (hardWareUuid == null || "".equals(hardWareUuid))
			throw new DrmException("无效的USB设备!");
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		int departmentId = 0;
		int secretLevelId = 1;
		String password = null;
		String enterpriseID = null;
		// Each call gets a fresh random offline UUID, so two encryptions of the same file never
		// share one and callers cannot choose it.
		String offlineUuid = DrmUUID.randomUUID();
		// Hardware type 0 is passed alongside the hardware id in the twelve-argument head
		// constructor.
		byte hardType = 0;
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId, permission, beginTime, endTime, openTimesLimited,
				password, offlineUuid, enterpriseID, hardType, hardWareUuid);
		return fileEncryptor.encryptFile(fileName, fileName, configuration
				.getFileInfo(), drmFileHead);
	}

	public long encryptFileOfflineBindUsb(InputStream is, OutputStream os,
			String userId, int permission, Date beginTime, Date endTime,
			int openTimesLimited, String hardWareUuid) throws DrmException,
			InvalidKeyException, NoSuchAlgorithmException, IOException {
		// Same order of checks as the path form: device id first, then the SDK flag.
		if (hardWareUuid == null || "".equals(hardWareUuid))
			throw new DrmException("无效的USB设备!");
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		int departmentId = 0;
		int secretLevelId = 1;
		String password = null;
		String enterpriseID = null;
		String offlineUuid = DrmUUID.randomUUID();
		byte hardType = 0;
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId, permission, beginTime, endTime, openTimesLimited,
				password, offlineUuid, enterpriseID, hardType, hardWareUuid);
		return fileEncryptor.encryptFile(is, os, configuration.getFileInfo(),
				drmFileHead);
	}

	/**
	 * @param is
	 * @param os
	 * @param bDrmFileHead
	 * @return
	 * @throws InvalidKeyException
	 * @throws DrmException
	 * @throws IOException
	 */
	public long encrypt(InputStream is, OutputStream os, byte[] bDrmFileHead)
			throws InvalidKeyException, DrmException, IOException {
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		// The head is rebuilt from raw header bytes the caller provides, for example bytes taken
		// from another encrypted file, and is then used as in the other encrypt methods.
		DrmFileHead drmFileHead = new DrmFileHead(bDrmFileHead);
		return fileEncryptor.encryptFile(is, os, configuration.getFileInfo(),
				drmFileHead);
	}

	/**
	 * @param fileName
	 * @param beginTime
	 * @param endTime
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws IOException
	 */
	public void setCheckTime(String fileName, Date beginTime, Date endTime)
			throws DrmException, InvalidKeyException, IOException {
		
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		// Only a file already carrying the encrypted header can have its period changed; plain
		// files are refused before any write.
		if(!FileEncryptor.isEncryptedFile(fileName)){
			throw new DrmException("文件["+fileName+"]不是DSM加密的，不能修改授权.");
		}

		// The existing head is parsed and changed in place, so fields not touched below, such as
		// the user and key, are kept.
		DrmFileHead drmFileHead = new DrmFileHead(fileName);
		FileHeadContent fileHeadContent = drmFileHead.getFileHeadContent();
		CheckValidPeriodFileInfo checkValidPeriodFileInfo = new CheckValidPeriodFileInfo();
		checkValidPeriodFileInfo.setBeginTime(beginTime);
		checkValidPeriodFileInfo.setEndTime(endTime);
		fileHeadContent.setCheckValidPeriodFileInfo(checkValidPeriodFileInfo);
		// Format code 4 is stored together with the period info; getPermission reads download info
		// only for code 2, so after this call it returns 0 for this file.
		fileHeadContent.setFileFmt((byte) 4);
		
		RandomAccessFile randomAccessFile = null;
		try {
			// Mode "rw" opens the file without truncating it, and the write starts at offset 0, so
			// only the header bytes are replaced and the encrypted body after them stays as it
			// was.
			randomAccessFile = new RandomAccessFile(fileName, "rw");
			randomAccessFile.write(drmFileHead.toBytes());
		}finally{
			// Closing in finally releases the file handle even when toBytes or the write throws.
			if(randomAccessFile != null){
				randomAccessFile.close();
			}
		}
	}

	/**
	 * @param is
	 * @param os
	 * @param beginTime
	 * @param endTime
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public void setCheckTime(InputStream is, OutputStream os, Date beginTime,
			Date endTime) throws DrmException, InvalidKeyException, IOException,
			NoSuchAlgorithmException {
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		// The stream is checked first, then parsed into a head; the copy below assumes the source
		// starts with a head of DrmFileHead.BYTE_SIZE bytes.
		if (!FileEncryptor.isEncryptedFile(is)) {
			throw new DrmException("传入的流不是被DSM系统加密的");
		}

		DrmFileHead drmFileHead = new DrmFileHead(is);
		FileHeadContent fileHeadContent = drmFileHead.getFileHeadContent();
		CheckValidPeriodFileInfo checkValidPeriodFileInfo = new CheckValidPeriodFileInfo();
		checkValidPeriodFileInfo.setBeginTime(beginTime);
		checkValidPeriodFileInfo.setEndTime(endTime);
		fileHeadContent.setCheckValidPeriodFileInfo(checkValidPeriodFileInfo);
		fileHeadContent.setFileFmt((byte) 4);

		// 写文件头
		try {
			// The new head is written before any body bytes, and a key failure while serializing
			// it is rethrown as DrmException.
			os.write(drmFileHead.toBytes());
		} catch (InvalidKeyException ex) {
			throw new DrmException(ex);
		}

		// 略过源文件的头
		if (is.markSupported()) {
			// Both branches advance the source by exactly DrmFileHead.BYTE_SIZE bytes, one by
			// skipping and one by reading into a buffer that is then dropped, so the old head is
			// not copied after the new one.
			IOUtils.skipFully(is, DrmFileHead.BYTE_SIZE);
		} else {
			byte[] bFileHead = new byte[DrmFileHead.BYTE_SIZE];
			IOUtils.readFully(is, bFileHead);
		}
		
		//拷贝数据（除源文件头）
		byte[] buffer = new byte[4096];
		int len = 0; //读取的字节长度
		while((len = is.read(buffer)) != -1){
			os.write(buffer, 0, len);
		}
		// Flushing pushes any buffered bytes of the rewritten stream out before returning to the
		// caller.
		os.flush();
	}

	/**
	 * @param fileName
	 * @param userId
	 * @param permission
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public void setDownloadPermission(String fileName, String userId,
			Integer permission) throws DrmException, InvalidKeyException,
			IOException, NoSuchAlgorithmException {
		// Null times give a download permission with no time window.
		setDownloadPermission(fileName, userId, permission, null, null);
	}

	public void setDownloadPermission(String fileName, String userId,
			Integer permission, Date beginTime, Date endTime)
			throws DrmException, InvalidKeyException, IOException,
			NoSuchAlgorithmException {

		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		if(!FileEncryptor.isEncryptedFile(fileName)){
			throw new DrmException("文件["+fileName+"]不是DSM加密的，不能修改授权.");
		}
		
		// As with setCheckTime, the parsed head is edited in place and then written back over the
		// start of the same file.
		DrmFileHead drmFileHead = new DrmFileHead(fileName);
		FileHeadContent fileHeadContent = drmFileHead.getFileHeadContent();
		DownloadFileInfo downloadFileInfo = new DownloadFileInfo();
		downloadFileInfo.setStrUserId(userId);
		downloadFileInfo.setPermission(permission);
		downloadFileInfo.setBeginTime(beginTime);
		downloadFileInfo.setEndTime(endTime);
		fileHeadContent.setDownloadFileInfo(downloadFileInfo);
		// Format code 2 marks download info; getPermission returns the stored permission only for
		// this code and a matching user id.
		fileHeadContent.setFileFmt((byte) 2);

		RandomAccessFile randomAccessFile = null;
		try {
			// The file is opened without truncation, so only the header bytes at the start are
			// replaced.
			randomAccessFile = new RandomAccessFile(fileName, "rw");
			randomAccessFile.write(drmFileHead.toBytes());
		}finally{
			if(randomAccessFile != null){
				randomAccessFile.close();
			}
		}
	}

	/**
	 * @param is
	 * @param os
	 * @param userId
	 * @param permission
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public void setDownloadPermission(InputStream is, OutputStream os,
			String userId, Integer permission) throws DrmException,
			InvalidKeyException, IOException, NoSuchAlgorithmException {
		// Stream form of the no-time-window delegation.
		setDownloadPermission(is, os, userId, permission, null, null);
	}

	public void setDownloadPermission(InputStream is, OutputStream os,
			String userId, Integer permission, Date beginTime, Date endTime)
			throws DrmException, InvalidKeyException, IOException,
			NoSuchAlgorithmException {
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		if (!FileEncryptor.isEncryptedFile(is)) {
			throw new DrmException("传入的流不是被DSM系统加密的");
		}

		int departmentId = 0;
		int secretLevelId = 1;
		// Unlike the path form, this builds a completely new head from the arguments, with
		// department 0 and secret level 1; permission must not be null, since intValue is called
		// on it.
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId, permission.intValue(), beginTime, endTime);
		// The source head is parsed here only for its header secret key. The body bytes are copied
		// unchanged after the new head, so the new head takes over the source's key.
		drmFileHead.setBHeaderSecretKey(new DrmFileHead(is).getBHeaderSecretKey());

		// 写文件头
		try {
			os.write(drmFileHead.toBytes());
		} catch (InvalidKeyException ex) {
			throw new DrmException(ex);
		}

		// 略过源文件的头
		if (is.markSupported()) {
			// Advances the source past its old head, BYTE_SIZE bytes, by skipping or by reading
			// into a throwaway buffer.
			IOUtils.skipFully(is, DrmFileHead.BYTE_SIZE);
		} else {
			byte[] bFileHead = new byte[DrmFileHead.BYTE_SIZE];
			IOUtils.readFully(is, bFileHead);
		}
		
		//拷贝数据（除源文件头）
		byte[] buffer = new byte[4096];
		int len = 0; //读取的字节长度
		while((len = is.read(buffer)) != -1){
			os.write(buffer, 0, len);
		}
		os.flush();
	}

	/**
	 * @param fileName
	 * @param userId
	 * @param permission
	 * @param beginTime
	 * @param endTime
	 * @param openTimesLimited
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public void setFileOffline(String fileName, String userId, int permission,
			Date beginTime, Date endTime, int openTimesLimited)
			throws DrmException, InvalidKeyException, NoSuchAlgorithmException,
			IOException {
		// Delegates with a null offlineUuid.
		setFileOffline(fileName, userId, permission, beginTime, endTime,
				openTimesLimited, null);
	}

	/**
	 * @param fileName
	 * @param userId
	 * @param permission
	 * @param beginTime
	 * @param endTime
	 * @param openTimesLimited
	 * @param offlineUuid
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public void setFileOffline(String fileName, String userId, int permission,
			Date beginTime, Date endTime, int openTimesLimited,
			String offlineUuid) throws DrmException, InvalidKeyException,
			NoSuchAlgorithmException, IOException {
		// Both checks come before any head is built, so a disabled SDK or a plain file leaves the
		// file unchanged.
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		if(!FileEncryptor.isEncryptedFile(fileName)){
			throw new DrmException("文件["+fileName+"]不是DSM加密的，不能修改授权.");
		}

		int departmentId = 0;
		int secretLevelId = 1;
		String password = null;
		String enterpriseID = null;
		// A new offline head is built from the arguments rather than edited, so earlier content
		// such as a check period or download info is not carried over.
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId, permission, beginTime, endTime, openTimesLimited,
				password, offlineUuid, enterpriseID);
		// Only the header secret key is taken from the current head on disk, matching the body
		// that stays in place after the header.
		drmFileHead.setBHeaderSecretKey(new DrmFileHead(fileName).getBHeaderSecretKey());
		
		RandomAccessFile randomAccessFile = null;
		try {
			// The new head bytes are written over the start of the file without truncating, and
			// the body is kept.
			randomAccessFile = new RandomAccessFile(fileName, "rw");
			randomAccessFile.write(drmFileHead.toBytes());
		}finally{
			if(randomAccessFile != null){
				randomAccessFile.close();
			}
		}
	}

	/**
	 * @param is
	 * @param os
	 * @param userId
	 * @param permission
	 * @param beginTime
	 * @param endTime
	 * @param openTimesLimited
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public void setFileOffline(InputStream is, OutputStream os, String userId,
			int permission, Date beginTime, Date endTime, int openTimesLimited)
			throws DrmException, InvalidKeyException, NoSuchAlgorithmException,
			IOException {
		// Stream form with a null offlineUuid.
		setFileOffline(is, os, userId, permission, beginTime, endTime,
				openTimesLimited, null);
	}

	
	/**
	 * @param is
	 * @param os
	 * @param userId
	 * @param permission
	 * @param beginTime
	 * @param endTime
	 * @param openTimesLimited
	 * @param offlineUuid
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public void setFileOffline(InputStream is, OutputStream os, String userId,
			int permission, Date beginTime, Date endTime,
			int openTimesLimited, String offlineUuid) throws DrmException,
			InvalidKeyException, NoSuchAlgorithmException, IOException {
		// The stream must start with an encrypted header; otherwise nothing is written to the
		// output.
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		if (!FileEncryptor.isEncryptedFile(is)) {
			throw new DrmException("传入的流不是被DSM系统加密的");
		}

		int departmentId = 0;
		int secretLevelId = 1;
		String password = null;
		String enterpriseID = null;
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId, permission, beginTime, endTime,
				openTimesLimited, password, offlineUuid, enterpriseID);
		// The source head is read only to copy its key into the new offline head.
		drmFileHead.setBHeaderSecretKey(new DrmFileHead(is).getBHeaderSecretKey());

		// 写文件头
		try {
			os.write(drmFileHead.toBytes());
		} catch (InvalidKeyException ex) {
			throw new DrmException(ex);
		}

		// 略过源文件的头
		if (is.markSupported()) {
			IOUtils.skipFully(is, DrmFileHead.BYTE_SIZE);
		} else {
			byte[] bFileHead = new byte[DrmFileHead.BYTE_SIZE];
			IOUtils.readFully(is, bFileHead);
		}
		
		//拷贝数据（除源文件头）
		byte[] buffer = new byte[4096];
		int len = 0; //读取的字节长度
		while((len = is.read(buffer)) != -1){
			os.write(buffer, 0, len);
		}
		os.flush();
	}

	public void setFileOfflineBindUsb(String fileName, String userId,
			int permission, Date beginTime, Date endTime, int openTimesLimited,
			String hardWareUuid) throws DrmException, InvalidKeyException,
			NoSuchAlgorithmException, IOException {
		// The device id is checked before the SDK flag and before the file is opened.
		if (hardWareUuid == null || "".equals(hardWareUuid))
			throw new DrmException("无效的USB设备!");
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		if (!FileEncryptor.isEncryptedFile(fileName)) {
			throw new DrmException("文件["+fileName+"]不是DSM加密的，不能修改授权.");
		}

		int departmentId = 0;
		int secretLevelId = 1;
		String password = null;
		String enterpriseID = null;
		// A new random offline UUID replaces whatever the file had; the caller's hardware id goes
		// into the head with hardware type 0.
		String offlineUuid = DrmUUID.randomUUID();
		byte hardType = 0;
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId, permission, beginTime, endTime, openTimesLimited,
				password, offlineUuid, enterpriseID, hardType, hardWareUuid);
		// The existing key is carried over from the file's current head before it is overwritten.
		drmFileHead.setBHeaderSecretKey(new DrmFileHead(fileName).getBHeaderSecretKey());

		RandomAccessFile randomAccessFile = null;
		try {
			// Only the leading header bytes are replaced, as in the other path-based setters.
			randomAccessFile = new RandomAccessFile(fileName, "rw");
			randomAccessFile.write(drmFileHead.toBytes());
		}finally{
			if(randomAccessFile != null){
				randomAccessFile.close();
			}
		}
	}

	public void setFileOfflineBindUsb(InputStream is, OutputStream os,
			String userId, int permission, Date beginTime, Date endTime,
			int openTimesLimited, String hardWareUuid) throws DrmException,
			InvalidKeyException, NoSuchAlgorithmException, IOException {
		// The device id is validated first, then the SDK flag and the stream's header.
		if (hardWareUuid == null || "".equals(hardWareUuid))
			throw new DrmException("无效的USB设备!");
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		if (!FileEncryptor.isEncryptedFile(is)) {
			throw new DrmException("传入的流不是被DSM系统加密的");
		}

		int departmentId = 0;
		int secretLevelId = 1;
		String password = null;
		String enterpriseID = null;
		String offlineUuid = DrmUUID.randomUUID();
		byte hardType = 0;
		DrmFileHead drmFileHead = new DrmFileHead(userId, departmentId,
				secretLevelId, permission, beginTime, endTime, openTimesLimited,
				password, offlineUuid, enterpriseID, hardType, hardWareUuid);
		// The key comes from the head at the start of the source stream.
		drmFileHead.setBHeaderSecretKey(new DrmFileHead(is).getBHeaderSecretKey());

		// 写文件头
		try {
			os.write(drmFileHead.toBytes());
		} catch (InvalidKeyException ex) {
			throw new DrmException(ex);
		}

		// 略过源文件的头
		if (is.markSupported()) {
			IOUtils.skipFully(is, DrmFileHead.BYTE_SIZE);
		} else {
			byte[] bFileHead = new byte[DrmFileHead.BYTE_SIZE];
			IOUtils.readFully(is, bFileHead);
		}
		
		//拷贝数据（除源文件头）
		byte[] buffer = new byte[4096];
		int len = 0; //读取的字节长度
		while((len = is.read(buffer)) != -1){
			os.write(buffer, 0, len);
		}
		os.flush();
	}

	/**
	 * @param fileName
	 * @param userId
	 * @param permission
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws IOException
	 */
	public void setUserAuthorizationToServer(String fileName, String userId,
			int permission) throws DrmException, InvalidKeyException,
			IOException {
		// A null or empty id raises the unchecked InvalidParameterException before any other
		// check.
		if(userId == null || "".equals(userId)){
			throw new InvalidParameterException("userId is null");
		}
		// Wraps the single pair into a one-entry map so the map overload builds and sends the
		// request.
		Map map = new HashMap();
		map.put(userId, new Integer(permission));
		setUserAuthorizationToServer(fileName, map);
	}

	public void setUserAuthorizationToServer(String fileName, Map permissions)
			throws DrmException, InvalidKeyException, IOException {
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		// An empty or null map returns quietly, and it does so before the file is checked, so a
		// plain file is not rejected in that case.
		if (permissions == null || permissions.size() <= 0) {
			return;
		}

		if(!FileEncryptor.isEncryptedFile(fileName)){
			throw new DrmException("文件["+fileName+"]不是DSM加密的，不能修改授权.");
		}
		// The file UUID and department sent to the server are read from the local header, not
		// passed in by the caller.
		DrmFileHead drmFileHead = new DrmFileHead(fileName);
		FileHeadContent fileHeadContent = drmFileHead.getFileHeadContent();

		// The service name is passed to httpClient.request together with the XML body.
		String bootUrl = "AddOrUpdateFileUserAuthorization";
		StringBuffer xml = new StringBuffer();
		// Every string attribute goes through escapeXmlAttribute, so quotes or ampersands in a
		// path or id cannot break the XML.
		xml
				.append("<file GUID='" + escapeXmlAttribute(fileHeadContent.getStrFileUuid())
						+ "' path='" + escapeXmlAttribute(fileName) + "' departmentId='"
						+ fileHeadContent.getDepartmentId() + "'>" + LINE_SEP);
		// Keys are cast to String and values to Integer, so the map must hold those types. Null or
		// empty user ids are skipped. For example, a map holding u1 with permission 7 adds one
		// fileUserAuthorization element with userId 'u1' and permission '7'.
		Iterator it = permissions.keySet().iterator();
		while (it.hasNext()) {
			String userId = (String) it.next();
			if (userId == null || userId.length() <= 0) {
				continue;
			}
			Integer permission = (Integer) permissions.get(userId);
			xml
					.append("<fileUserAuthorization userId='"
							+ escapeXmlAttribute(userId)
							+ "' fileGUID='"
							+ escapeXmlAttribute(fileHeadContent.getStrFileUuid())
							+ "' permission='" + permission
							+ "'/>" + LINE_SEP);
		}
		xml.append("</file>");
		// The whole batch goes in one request; the reply string is parsed as XML below.
		String receiveXml = httpClient.request(bootUrl, xml.toString());

		long errorCode = 0;
		Element receiveRootElement = XmlFileUtil.stringToElement(receiveXml);
		Element returnElement = XmlFileUtil.getChildElement(receiveRootElement,
				"return");
		// A reply without a return element is taken as success and the method returns normally.
		if (returnElement != null) {
			String code = returnElement.getAttribute("code");
			String message = returnElement.getAttribute("message");
			try {
				errorCode = Long.parseLong(code);
			} catch (NumberFormatException ex) {
				// A code that is not a decimal number makes the whole reply invalid, and the raw
				// reply is kept in the exception.
				throw new ServerRetsMsgInvalidException(receiveXml, ex);
			}
			// The comparison value is parsed from hexadecimal text; that one code raises
			// DrmException carrying the server's message, and any other nonzero code raises
			// ServerRetsMsgInvalidException with the raw reply.
			if (errorCode == Long.parseLong("80000010", 16)) {
				throw new DrmException(message);
			} else if (errorCode != 0) {
				throw new ServerRetsMsgInvalidException(receiveXml, null);
			}
		}
	}

	/**
	 * @param fileName
	 * @param userId
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws IOException
	 */
	public int getUserAuthorization(String fileName, String userId)
			throws DrmException, InvalidKeyException, IOException {
		// Only the file's UUID is taken from the header; the permission itself is worked out by
		// the server.
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		if(!FileEncryptor.isEncryptedFile(fileName)){
			throw new DrmException("文件["+fileName+"]不是DSM加密的，不能修改授权.");
		}
		
		DrmFileHead drmFileHead = new DrmFileHead(fileName);
		FileHeadContent fileHeadContent = drmFileHead.getFileHeadContent();
		String bootUrl = "CalculateFileAuthorization";
		StringBuffer xml = new StringBuffer();
		// The request carries the file UUID and the user id, both escaped.
		xml.append("<file GUID='" + escapeXmlAttribute(fileHeadContent.getStrFileUuid())
				+ "' userId='" + escapeXmlAttribute(userId) + "'/>");
		String receiveXml = httpClient.request(bootUrl, xml.toString());

		Element receiveRootElement = XmlFileUtil.stringToElement(receiveXml);
		Element returnElement = XmlFileUtil.getChildElement(receiveRootElement,
				"return");
		// A missing return element is not an error; a present one must hold code 0, or the call
		// fails with the raw reply.
		if (returnElement != null) {
			String code = returnElement.getAttribute("code");
			long errorCode = 0;
			try {
				errorCode = Long.parseLong(code);
			} catch (NumberFormatException ex) {
				throw new ServerRetsMsgInvalidException(receiveXml, ex);
			}
			if (errorCode != 0) {
				throw new ServerRetsMsgInvalidException(receiveXml, null);
			}
		}

		// The result is read from the value attribute of the permission child of the reply root.
		Element permissionElement = XmlFileUtil.getChildElement(
				receiveRootElement, "permission");
		String permission = permissionElement.getAttribute("value");
		try {
			// A non-numeric value is reported as an invalid server reply rather than a
			// NumberFormatException.
			return Integer.parseInt(permission);
		} catch (NumberFormatException ex) {
			throw new ServerRetsMsgInvalidException(receiveXml, ex);
		}
	}

	/**
	 * @param fileName
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws IOException
	 */
	public Map getFileUserAuthorizations(String fileName) throws DrmException,
			InvalidKeyException, IOException {
		// Asks the server for every user authorization on this file, identified by the UUID in its
		// header.
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		if(!FileEncryptor.isEncryptedFile(fileName)){
			throw new DrmException("文件["+fileName+"]不是DSM加密的，不能修改授权.");
		}
		
		DrmFileHead drmFileHead = new DrmFileHead(fileName);
		FileHeadContent fileHeadContent = drmFileHead.getFileHeadContent();
		String bootUrl = "QueryFileAuthorization";

		String xml = "<file GUID='" + escapeXmlAttribute(fileHeadContent.getStrFileUuid()) + "'/>";
		String receiveXml = httpClient.request(bootUrl, xml);

		Element receiveRootElement = XmlFileUtil.stringToElement(receiveXml);
		Element returnElement = XmlFileUtil.getChildElement(receiveRootElement,
				"return");
		// The code check is the same as in getUserAuthorization: absent means success, a nonzero
		// or non-numeric code fails.
		if (returnElement != null) {
			String code = returnElement.getAttribute("code");
			long errorCode = 0;
			try {
				errorCode = Long.parseLong(code);
			} catch (NumberFormatException ex) {
				throw new ServerRetsMsgInvalidException(receiveXml, ex);
			}
			if (errorCode != 0) {
				throw new ServerRetsMsgInvalidException(receiveXml, null);
			}
		}

		// Each fileUserAuthorization child of the root gives one map entry.
		NodeList fileUserAuthorizations = XmlFileUtil.getChildElements(
				receiveRootElement, "fileUserAuthorization");
		// When the reply lists no authorizations the method returns null, not an empty map, so
		// callers have to test for null.
		if (fileUserAuthorizations != null
				&& fileUserAuthorizations.getLength() > 0) {
			Map fileUserPermissin = new HashMap();

			for (int i = 0; i < fileUserAuthorizations.getLength(); i++) {

				Element fileUserAuthorizationElement = (Element) fileUserAuthorizations
						.item(i);

				String userId = fileUserAuthorizationElement
						.getAttribute("userId");

				String permission = fileUserAuthorizationElement
						.getAttribute("permission");
				try {
					// A repeated userId overwrites the earlier entry. Per DOM, a missing
					// permission attribute reads as an empty string, which fails to parse and
					// becomes ServerRetsMsgInvalidException.
					fileUserPermissin.put(userId, Integer.valueOf(permission));
				} catch (NumberFormatException ex) {
					throw new ServerRetsMsgInvalidException(receiveXml, ex);
				}

			}
			return fileUserPermissin;
		}
		return null;
	}

	/**
	 * @param fileName
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws IOException
	 */
	public long decrypt(String fileName) throws DrmException,
			InvalidKeyException, IOException {
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		// Decrypts in place: the same path is both source and destination.
		return fileEncryptor.decryptFile(fileName, fileName, configuration
				.getFileInfo());
	}

	/**
	 * @param is
	 * @param os
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws IOException
	 */
	public long decrypt(InputStream is, OutputStream os) throws DrmException,
			InvalidKeyException, IOException {
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		// Decrypts from the caller's stream to the caller's stream; closing them is left to the
		// caller.
		return fileEncryptor.decryptFile(is, os, configuration.getFileInfo());
	}

	/**
	 * @param fileName
	 * @param authorId
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws IOException
	 */
	public long decrypt(String fileName, String authorId) throws DrmException,
			InvalidKeyException, IOException {
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		// The authorId is passed through to the file encryptor, which uses it while decrypting the
		// file in place.
		return fileEncryptor.decryptFile(fileName, fileName, authorId,
				configuration.getFileInfo());
	}

	/**
	 * @param is
	 * @param os
	 * @param authorId
	 * @return
	 * @throws DrmException
	 * @throws InvalidKeyException
	 * @throws IOException
	 */
	public long decrypt(InputStream is, OutputStream os, String authorId)
			throws DrmException, InvalidKeyException, IOException {
		if(!configuration.isSdkEnable) throw new SDKNotInitException();
		// Stream form of the authorId decryption.
		return fileEncryptor.decryptFile(is, os, authorId, configuration
				.getFileInfo());
	}

	/**
	 * Works only from the local header, with no SDK flag check and no server call.
	 */
	public int getPermission(String userId, String fileName)
			throws DrmException, InvalidKeyException, IOException {
		if(!FileEncryptor.isEncryptedFile(fileName)){
			throw new DrmException("文件["+fileName+"]不是DSM加密的，不能获取权限.");
		}
		
		// Zero is returned unless the head has format code 2 and its stored user id equals the
		// argument. For example, a head storing user a with permission 5 gives 5 for a and 0 for
		// b.
		int permission = 0;
		DrmFileHead drmFileHead = new DrmFileHead(fileName);
		FileHeadContent fileHeadContent = drmFileHead.getFileHeadContent();
		byte fileFmt = fileHeadContent.getFileFmt();
		switch (fileFmt) {
		case 2:
			DownloadFileInfo downloadFileInfo = fileHeadContent
					.getDownloadFileInfo();
			String strUserId = downloadFileInfo.getStrUserId();
			// The stored id's equals is called, so a null argument simply does not match.
			if (strUserId.equals(userId)) {
				return downloadFileInfo.getPermission();
			}
			break;
		default:
			break;
		}
		return permission;
	}

	public int getPermission(String userId, InputStream is)
			throws DrmException, InvalidKeyException, IOException {
		// Stream form: the header is read from the stream, and the same rule applies, with 0 for
		// other formats or other users.
		if(!FileEncryptor.isEncryptedFile(is)){
			throw new DrmException("流不是DSM加密的，不能获取权限.");
		}
		
		int permission = 0;
		DrmFileHead drmFileHead = new DrmFileHead(is);
		FileHeadContent fileHeadContent = drmFileHead.getFileHeadContent();
		byte fileFmt = fileHeadContent.getFileFmt();
		switch (fileFmt) {
		case 2:
			DownloadFileInfo downloadFileInfo = fileHeadContent
					.getDownloadFileInfo();
			String strUserId = downloadFileInfo.getStrUserId();
			if (strUserId.equals(userId)) {
				return downloadFileInfo.getPermission();
			}
			break;
		default:
			break;
		}
		return permission;
	}

	/**
	 * Sends the QueryAgentAlive service name and the ip as form parameters to idrm.do and reads
	 * the reply as an XML document.
	 */
	public boolean isAlive(String ip) throws IOException, DrmException {
		final String COMPUTER = "computer";
		NameValuePair[] params = new NameValuePair[] {
				new NameValuePair("serviceName", "QueryAgentAlive"),
				new NameValuePair("param", ip), };
		String receiveXml = httpClient.request("idrm.do", params);
		Document receiveDocument = XmlFileUtil.stringToDocument(receiveXml);
		Element receiveRootElement = receiveDocument.getDocumentElement();
		
		// Answers true only if a computer child exists and its isAlive attribute equals true,
		// ignoring case; a missing element or any other value gives false.
		Element e = XmlFileUtil.getChildElement(receiveRootElement, COMPUTER);
		if(e != null){
			String isAlive = e.getAttribute("isAlive");		
			if ("true".equalsIgnoreCase(isAlive)) {
				return true;
			}
		}
		return false;	
	}
	
	/**
	 * 给PDF文件添加水印
	 * @param fileName
	 * @throws IOException
	 * @throws DocumentException
	 * @throws NotSupporterFileFormatException 不是PDF文件
	 */
	public void addWatermark(String fileName) throws IOException, DocumentException, NotSupporterFileFormatException {
		// Delegates with no owner password.
		addWatermark(fileName, null);
	}
	public void addWatermark(String fileName, String ownerPassword) throws IOException, DocumentException, NotSupporterFileFormatException {
		File srcFile = new File(fileName);
		// The watermarked copy is first written beside the original, named with the current
		// milliseconds appended, so the original is replaced only after the watermark succeeds.
		File destFile = new File(fileName + "." + System.currentTimeMillis());
		String name = srcFile.getName();
		// The extension is checked by the last dot. report.PDF passes, while notes.txt throws.
		// README, with no dot, gives n = -1, so the whole name is compared and it throws. A name
		// whose only dot is its first character gives n = 0, and the check is skipped.
		int n = name.lastIndexOf('.');
		if(n != 0 && !"pdf".equalsIgnoreCase(name.substring(n+1))){
			throw new NotSupporterFileFormatException();
		}
		try{
			watermark.addPdfWatermark(srcFile, destFile, ownerPassword);
			// The move replaces the original with the watermarked copy only after addPdfWatermark
			// returned normally.
			Files.move(destFile.toPath(), srcFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}catch(IOException e){
			// On an I/O or PDF failure the temporary copy is deleted and the original stays
			// untouched before the exception is rethrown.
			if(destFile.exists()) destFile.delete();
			throw e;
		}catch(DocumentException e){
			if(destFile.exists()) destFile.delete();
			throw e;
		}
	}
	/**
	 * 给PDF文件流添加水印
	 * @param is
	 * @param os
	 * @throws IOException
	 * @throws DocumentException
	 */
	public void addWatermark(InputStream is, OutputStream os) throws IOException, DocumentException {
		addWatermark(is, os, null);
	}
	public void addWatermark(InputStream is, OutputStream os, String ownerPassword) throws IOException, DocumentException {
		// The stream form does no extension check and writes the watermarked PDF straight to the
		// caller's stream.
		watermark.addPdfWatermark(is, os, ownerPassword);
	}

	/**
	 * String.valueOf turns null into the text "null". The five XML special characters become
	 * entities, and all other characters are copied, so a'b&c becomes a&apos;b&amp;c.
	 */
	private static String escapeXmlAttribute(String value) {
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '\'': sb.append("&apos;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	//---------------------------------------------------------------------------------------
	
	private static void testCheckingFile(String filePath) throws InvalidKeyException, IOException{
		// Prints whether the path carries the encrypted header and then prints the parsed head.
		boolean isEncrypted = Client.isEncryptedFile(filePath);
		System.out.println("IsEncrypted: " + isEncrypted);
		System.out.println("DrmFileHead: \n" + new DrmFileHead(filePath).toString());
	}
	
	/**
	 * Shows the required order: create the client, set the policy server, call SDKInit, and only
	 * then encrypt.
	 */
	private static void testEncrypt(String filePath) throws DrmException, NoSuchAlgorithmException, IOException, InvalidKeyException{
		String userId = "systemadmin";
		String password = ".";
		Client client = new Client();
		// 设置策略服务器  本地服务端
		client.setDrmPolicyServer("127.0.0.1",8080);
		
		// 系统初始化
		boolean isinitialize=false;
		try {
			// Exceptions from SDKInit are printed and treated as a failed init, which ends the
			// helper early below.
			isinitialize = client.SDKInit(userId,password);
		} catch (DrmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		if(!isinitialize){
			System.out.println("SDKInit初始化失败!");
			return;
		}
		
		// 开始使用和截止使用时间
		Date beginTime = new Date();
		// Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000, which fits in an int
		// before the addition to the long time.
		Date endTime = new Date(beginTime.getTime()+ 3 * 24 * 60 * 60 * 1000);
		// Encrypts bound to a device, then rewrites the header with the same device id but
		// permission 15 and open limit 18 instead of 7 and 12; the key is carried over from the
		// first head.
		client.encryptFileOfflineBindUsb(filePath, userId, 7, beginTime, endTime, 12, "5cabc1cc-c1cc-5cab-ccc1-ab5cccc1ab5c");
		client.setFileOfflineBindUsb(filePath, userId, 15, beginTime, endTime, 18, "5cabc1cc-c1cc-5cab-ccc1-ab5cccc1ab5c");
	}

	
	private static void testDecrypt(String filePath) throws DrmException, NoSuchAlgorithmException, IOException, InvalidKeyException{
		String userId = "systemadmin";
		String password = ".";
		Client client = new Client();
		// 设置策略服务器  本地服务端
		client.setDrmPolicyServer("127.0.0.1",8080);
		
		// 系统初始化
		boolean isinitialize=false;
		try {
			isinitialize = client.SDKInit(userId,password);
		} catch (DrmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		if(!isinitialize){
			System.out.println("SDKInit初始化失败!");
			return;
		}
		// Decrypts in place after a successful init.
		client.decrypt(filePath);
	}
	
	private static void testAddWatermark(String fileName) throws NotSupporterFileFormatException, IOException, DocumentException{
		Client client = new Client();
		// Runs without SDKInit, since addWatermark does not check the SDK flag.
		client.addWatermark(fileName);		
	}
	
	/**
	 * @param args
	 * @throws DocumentException 
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws DrmException 
	 * @throws InvalidKeyException 
	 * @throws InterruptedException 
	 */
	public static void main(String[] args) throws DrmException, NoSuchAlgorithmException, IOException, InvalidKeyException, DocumentException, InterruptedException {
		
		String filePath = "C:\\Documents and Settings\\Administrator\\桌面\\Local Share\\loadrunner.doc";
		
		// Runs encrypt, header inspection and decryption in sequence on one file, with one-second
		// pauses between the steps.
		testEncrypt(filePath);
		
		Thread.sleep(1000);
		testCheckingFile(filePath);
		
		Thread.sleep(1000);
		testDecrypt(filePath);
		
		// Prints the marker bytes from Frontier converted to UUID text by DrmUUID.
		System.out.println(DrmUUID.bytes2UUID(Frontier.FRONTIER_ENCRYPT_FILE_MARK));
	}
}
