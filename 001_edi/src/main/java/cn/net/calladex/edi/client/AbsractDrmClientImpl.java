/*
 * Client for a document-protection server that logs in once, fetches a shared master key and then
 * encrypts, decrypts and inspects protected files and streams. SDKInit logs in, requests a key by
 * sending a random UUID, unwraps the reply with that UUID, and may switch the encryptor to SM4
 * before setting the shared enable flag. Almost every other public method checks that flag first
 * and then hands the static key to the FileEncryptor or header reader, or forwards a query to the
 * ApiService. Because enable, key and loginUser are static, one successful SDKInit serves every
 * instance in the JVM.
 */
package cn.net.calladex.edi.client;

import cn.net.calladex.edi.api.ApiService;
import cn.net.calladex.edi.api.ApiServiceImpl;
import cn.net.calladex.edi.api.DrmServer;
import cn.net.calladex.edi.api.LoginUser;
import cn.net.calladex.edi.api.cmd.GetEncryptInfoResponse;
import cn.net.calladex.edi.api.cmd.GetKeyResponse;
import cn.net.calladex.edi.api.cmd.UploadFileTraceLogRequest;
import cn.net.calladex.edi.crypto.FileEncryptor;
import cn.net.calladex.edi.crypto.FileEncryptorImpl;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.FileHeadBuilder;
import cn.net.calladex.edi.header.builder.AuthFileHead;
import cn.net.calladex.edi.header.builder.BasicFileHead;
import cn.net.calladex.edi.header.builder.WatermarkHead;
import cn.net.calladex.edi.header.reader.AuthFileInfo;
import cn.net.calladex.edi.header.reader.DrmExtInfo;
import cn.net.calladex.edi.header.reader.DrmFileHeadReader;
import cn.net.calladex.edi.header.reader.DrmFileInfo;
import cn.net.calladex.edi.util.Base64;
import cn.net.calladex.edi.util.CodeDecoder;
import cn.net.calladex.edi.util.DrmFileUtils;
import cn.net.calladex.edi.util.DrmUUID;
import cn.net.calladex.edi.util.RadixUtils;
import cn.net.calladex.edi.util.UUID;
import cn.net.calladex.edi.util.ValueString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.util.Date;

import sun.misc.BASE64Decoder;

public abstract class AbsractDrmClientImpl implements DrmClient {
    /**
     * Compared case-insensitively with the algorithm name the server returns during SDKInit.
     */
    private static final String SM4 ="SM4";
    /**
     * serverIp, port and secure are only read in the constructor to build the DrmServer.
     */
    private String serverIp;
    private int port;
    private boolean secure;
    /**
     * Carries login, key, online-status, permission and trace-log calls to the server.
     */
    private ApiService apiService;
    /**
     * Holds the cipher mode (SM4 or its default) chosen during SDKInit; digestHeader reads that
     * mode back.
     */
    private FileEncryptor fileEncryptor;

    /**
     * Static, so once any instance finishes SDKInit every instance counts as initialized and later
     * SDKInit calls do nothing.
     */
    private static boolean enable = false;
    protected static LoginUser loginUser;
    /**
     * Static master key unwrapped in SDKInit; each encrypt, decrypt and header-digest call passes
     * it to the encryptor or header builder.
     */
    private static byte[] key;

    /**
     * Only builds the server descriptor, service and encryptor; nothing is usable until SDKInit
     * succeeds.
     */
    public AbsractDrmClientImpl(String serverIp, int port,boolean secure) {
        this.serverIp = serverIp;
        this.port = port;
        this.secure = secure;
        DrmServer drmServer = new DrmServer(this.serverIp, this.port,secure);
        this.apiService = new ApiServiceImpl(drmServer);
        this.fileEncryptor = new FileEncryptorImpl();
    }

    @Override
    public void SDKInit(String userId, String password) throws DrmException {
        // Skips all work when already enabled, so new credentials passed to a second call are
        // ignored.
        if (!enable) { //防止重复初始化
            try {
                //登陆
                loginUser = this.apiService.login(userId,password);
                // A null login result leads to the "login failed" exception, which the outer catch
                // rewraps with the init-failure prefix.
                if (loginUser!=null) {
                    //获取互动密钥
                    byte[] rndKey = DrmUUID.UUID2bytes(UUID.randomUUID().toString());
                    GetKeyResponse resp = this.apiService.getKey(rndKey);
                    try {
                        GetKeyResponse.BasicEnterpriseKey basicKey =  resp.getKey();
                        BASE64Decoder decoder = new BASE64Decoder();
                        // The key value is unwrapped in layers: Base64 text is decoded to a string
                        // of hex digits, which is then turned into raw bytes.
                        String encryptKey = new String(decoder.decodeBuffer(basicKey.getValue()));
                        byte[] decryptKey = RadixUtils.hexStringToBytes(encryptKey);
                        // The array is stored right after this call, so whatever the call does to
                        // it in place becomes the master key.
                        CodeDecoder.decryptByteArraySimple(decryptKey, rndKey, false);
                        this.key = decryptKey;

                        //替换算法 通知替换算法
                        ValueString algorithmValue = resp.getAlgorithm();
                        // With no algorithm in the reply, or any name other than SM4, the
                        // encryptor keeps the mode it already had.
                        if (algorithmValue != null) {
                            if (algorithmValue.getValue().equalsIgnoreCase(SM4)) {
                                this.fileEncryptor.setSM4EncryptorMode();
                            }
                        }
                    }catch (Exception e) {
                       throw new DrmException(e.getMessage(), e);
                    }
                    // Set only after the key is stored, so a failure anywhere above leaves the
                    // client uninitialized and SDKInit may be retried.
                    this.enable = true;
                } else {
                    throw new DrmException("用户登录失败!");
                }
            } catch (Exception e) {
                // Every failure, including the inner DrmException, is rewrapped here with the
                // init-failure prefix and the original message.
                throw new DrmException("SDK 初始化失败:"+e.getMessage());
            }
        }
    }

    @Override
    public boolean isEnable() {
        return this.enable;
    }

    //common func
    @Override
    public long encryptBasicFile(File srcFile,String authorId,int departmentId, int secretLevelId) throws DrmException {
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        // A basic header records only the author, department and secret level, with no authorized
        // user or time window.
        BasicFileHead basicFileHead = new BasicFileHead(authorId,departmentId,secretLevelId);
        return this.fileEncryptor.encrytFile(srcFile,basicFileHead,key);
    }
    @Override
    public long encryptBasicFile(InputStream is, OutputStream os,String authorId,int departmentId, int secretLevelId) throws DrmException{
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        BasicFileHead basicFileHead = new BasicFileHead(authorId,departmentId,secretLevelId);
        return this.fileEncryptor.encrypt(is,os,basicFileHead,key);
    }

    @Override
    public long encryptAuthFile(File srcFile, String authorId,int departmentId, int secretLevelId, String authUserId, int permission,
                                Date startTime,Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark) throws DrmException {
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        // Besides the basic fields, the auth header names one authorized user, a permission value,
        // a start–end validity window and two watermark switches.
        AuthFileHead authFileHead = new AuthFileHead(authorId,departmentId,secretLevelId,authUserId,permission,startTime,endTime,
                supportScreenWaterMark,supportPrintWaterMark);
        return this.fileEncryptor.encrytFile(srcFile,authFileHead,key);
    }
    @Override
    public long encryptAuthFile(InputStream is, OutputStream os,String authorId,int departmentId, int secretLevelId, String authUserId, int permission,
                                Date startTime,Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark) throws DrmException{
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        AuthFileHead authFileHead = new AuthFileHead(authorId,departmentId,secretLevelId,authUserId,permission,startTime,endTime,
                supportScreenWaterMark,supportPrintWaterMark);
        return this.fileEncryptor.encrypt(is,os,authFileHead,key);
    }

    @Override
    public boolean isEncrypted(File file) throws DrmException  {
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        // Anything under 256 bytes is reported as plain without being read, since it cannot hold a
        // full header.
        if (file.length()<256l) return false;
        // Read and parse errors also mean "not encrypted" here, whereas the stream overload turns
        // read errors into a DrmException.
        try {
            byte[] fileHeader = DrmFileUtils.readHeadData(file);
            DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
            return header.isEncryptFile();
        }catch (IOException e) {
            return false;
        } catch (DrmException e) {
            return false;
        }
    }

    @Override
    public boolean isEncrypted(InputStream inputStream) throws DrmException {
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        try {
            byte[] fileHeader = DrmFileUtils.readHeadData(inputStream);
            // A short read (stream ended before 256 bytes) is taken as plain data rather than an
            // error.
            if (fileHeader.length!=256) {
                return false;
            } else {
                DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
                return header.isEncryptFile();
            }
        } catch (IOException e) {
           throw new DrmException(e.getMessage(),e);
        }
    }

    @Override
    public long decrypt(InputStream is, OutputStream os) throws DrmException{
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        return this.fileEncryptor.decrypt(is, os, key);
    }

    @Override
    public long decrypt(File srcFile) throws DrmException {
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        return this.fileEncryptor.decrypt(srcFile,key);
    }

    @Override
    public DrmFileInfo getDrmFileInfo(InputStream inputStream) throws DrmException {
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        try {
            byte[] fileHeader = DrmFileUtils.readHeadData(inputStream);
            DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
            // Unlike isEncrypted, a valid but unencrypted header is an error here, not a false
            // result.
            if (!header.isEncryptFile()) throw new DrmException("输入流不是密文!");
            DrmFileInfo fileInfo = header.readFileInfo();
            return fileInfo;
        }catch (IOException e) {
            throw new DrmException(e.getMessage(), e);
        }
    }

    @Override
    public DrmFileInfo getDrmFileInfo(File srcFile) throws DrmException {
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        // Same 256-byte minimum as isEncrypted(File), but a short file is an error here.
        if (srcFile.length() < 256l) {
            throw new DrmException(srcFile.getAbsolutePath() +" 不是密文!");
        } else {
            try {
                byte[] fileHeader = DrmFileUtils.readHeadData(srcFile);
                DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
                if (!header.isEncryptFile()) throw new DrmException(srcFile.getAbsolutePath() +" 不是密文!");
                DrmFileInfo fileInfo = header.readFileInfo();
                return fileInfo;
            } catch (IOException e) {
                // Both exceptions are wrapped again, so a "not encrypted" DrmException arrives as
                // the cause of a new one.
                throw new DrmException(e);
            } catch (DrmException e) {
                throw new DrmException(e);
            }
        }
    }

    @Override
    public boolean isUserOnline(String userId) throws DrmException {
        if(!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        // Query type 1 looks up by user id; isIpOnline uses type 2 for an IP address.
        return apiService.getClientOnlineStatus(1,userId);
    }

    @Override
    public boolean isIpOnline(String ipAddr) throws DrmException {
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        return apiService.getClientOnlineStatus(2,ipAddr);
    }

    @Override
    public String getOnlineUserByIpAddr(String ipAddr) throws DrmException{
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        return this.apiService.getOnlineUserByIpAddr(ipAddr);
    }

    @Override
    public GetEncryptInfoResponse.EncryptInfo getEncryptInfo(String appSymbol, String userId) throws DrmException {
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        return this.apiService.getEncryptInfo(appSymbol,userId);
    }

    @Override
    public void uploadFileTraceLog(UploadFileTraceLogRequest.FileTraceLog log) throws DrmException {
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        this.apiService.uploadFileTraceLog(log);
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] fileKey) throws DrmException, InvalidKeyException, IOException {
        if(!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        // Encrypts a buffer with a caller-supplied file key instead of the master key, for example
        // one from generatorFileKey.
        return this.fileEncryptor.encrypt(data,fileKey);
    }

    @Override
    public byte[] generatorFileKey(FileHeadBuilder header) throws DrmException,InvalidKeyException {
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        // The body key is derived from the header's own key together with the master key, so it
        // matches the header this builder produces.
        return this.fileEncryptor.generateBodyKey(header.getHeaderKey(),key);
    }

    @Override
    public boolean isEncrypted(byte[] fileHeader) throws DrmException {
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        // Only an array of exactly 256 bytes is parsed; any other length, such as 255 or 512,
        // gives false.
        if (fileHeader.length!=256) {
            return false;
        } else {
            DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
            return header.isEncryptFile();
        }
    }

    @Override
    public byte[] digestHeader(FileHeadBuilder header) throws DrmException,InvalidKeyException {
        if(!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        // Serializes the header with the master key and the encryptor's current SM4 flag, so it
        // follows the cipher mode chosen during SDKInit.
        return header.getHeader(key,this.fileEncryptor.isSM4EncryptorMode());
    }

    @Override
    public long encryptWatermarkAuthFileImpl(File srcFile, String authorId, int departmentId, int secretLevelId, String authUserId, int permission,
                                            Date downloadTime, String ipAddr, String macAddr, String extInfo) throws DrmException {
        if(!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        // A watermark header stores a download time, IP and MAC address and free-form extra text
        // in place of the auth header's validity window and watermark switches.
        WatermarkHead authFileHead = new WatermarkHead(authorId,departmentId,secretLevelId,authUserId,permission,downloadTime,ipAddr,macAddr,extInfo);
        return this.fileEncryptor.encrytFile(srcFile,authFileHead,key);
    }

    @Override
    public long encryptWatermarkAuthFileImpl(InputStream is, OutputStream os, String authorId, int departmentId, int secretLevelId, String authUserId, int permission,
                                            Date downloadTime, String ipAddr, String macAddr, String extInfo) throws DrmException {
        if(!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        WatermarkHead authFileHead = new WatermarkHead(authorId,departmentId,secretLevelId,authUserId,permission,
                downloadTime,ipAddr,macAddr,extInfo);
        return this.fileEncryptor.encrypt(is,os,authFileHead,key);
    }

    //extended
    @Override
    public long encryptBasicFile(File srcFile, String fileUuid,String authorId,int departmentId, int secretLevelId) throws DrmException {
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        BasicFileHead basicFileHead = new BasicFileHead(authorId,departmentId,secretLevelId);
        // The UUID string is converted before any file is touched, so its conversion rules apply
        // first.
        byte[] _fileUuid = DrmUUID.UUID2bytes(fileUuid);
        return this.fileEncryptor.encrytFile(srcFile,basicFileHead,_fileUuid,key);
    }

    @Override
    public long encryptBasicFile(InputStream is, OutputStream os,String fileUuid,String authorId,int departmentId, int secretLevelId) throws DrmException {
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        BasicFileHead basicFileHead = new BasicFileHead(authorId,departmentId,secretLevelId);
        byte[] _fileUuid = DrmUUID.UUID2bytes(fileUuid);
        return this.fileEncryptor.encrypt(is,os,basicFileHead,_fileUuid,key);
    }

    @Override
    public long encryptAuthFile(File srcFile, String fileUuid,String authorId,int departmentId, int secretLevelId, String authUserId, int permission,
                                Date startTime, Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark) throws DrmException {
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        AuthFileHead authFileHead = new AuthFileHead(authorId,departmentId,secretLevelId,authUserId,permission,startTime,endTime,
                supportScreenWaterMark,supportPrintWaterMark);
        byte[] _fileUuid = DrmUUID.UUID2bytes(fileUuid);
        return this.fileEncryptor.encrytFile(srcFile,authFileHead,_fileUuid,key);
    }

    @Override
    public long encryptAuthFile(InputStream is, OutputStream os,String fileUuid,String authorId,int departmentId, int secretLevelId, String authUserId, int permission,
                                Date startTime, Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark) throws DrmException{
        if (!this.enable) {
            throw new DrmException("SDK未初始化!");
        }
        AuthFileHead authFileHead = new AuthFileHead(authorId,departmentId,secretLevelId,authUserId,permission,
                startTime,endTime,supportScreenWaterMark,supportPrintWaterMark);
        byte[] _fileUuid = DrmUUID.UUID2bytes(fileUuid);
        return this.fileEncryptor.encrypt(is,os,authFileHead,_fileUuid,key);
    }

    /**
     * Has no initialization check; an auth-type header is decided locally, while any other header
     * is sent to the server.
     */
    public int getFilePermission(byte[] headerData,String loginName) throws DrmException {
        DrmFileHeadReader header = new DrmFileHeadReader(headerData);
        DrmFileInfo drmFileInfo = header.readFileInfo();
        DrmExtInfo drmExtInfo = drmFileInfo.getDrmExtInfo();
        // The null check is redundant with instanceof, which is false for null; a basic or
        // watermark header takes the server path.
        if (drmExtInfo != null && drmExtInfo instanceof AuthFileInfo) {
            AuthFileInfo authFileInfo = (AuthFileInfo)drmExtInfo;
            //检查当前用户必须是授权对象
            if (!authFileInfo.getAuthUserId().equalsIgnoreCase(loginName)) {
                return 0;
            } else {
                return authFileInfo.getPermission();
            }
        } else {
            // The server receives the whole header as Base64 text along with the login name and
            // makes the decision itself.
            String base64Header = Base64.encode(headerData);
            return this.apiService.getFilePermission(base64Header, loginName);
        }
    }

}
