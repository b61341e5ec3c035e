/*
 * Client is a single shared object that gives callers shorter ways to reach the DRM operations it
 * inherits. The plain encryption overloads fill in defaults: null start and end times, two false
 * flags, and in some cases the logged-in user's name and department. They then forward to the
 * full-argument methods. The file-info methods read a DrmFileInfo and return it as XML text,
 * wrapping JAXB and I/O errors in DrmException. The permission lookup reads only the file head and
 * asks the base class only when that head marks the file as encrypted.
 */
package cn.net.calladex.edi.client;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.reader.DrmFileHeadReader;
import cn.net.calladex.edi.header.reader.DrmFileInfo;
import cn.net.calladex.edi.util.DrmFileUtils;
import cn.net.calladex.edi.util.XMLSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.xml.bind.JAXBException;

public class Client extends AbsractDrmClientImpl {

    /**
     * Holds the one shared client, created lazily by getInstance under the class lock.
     */
    private static Client instance = null;

    private Client (String serverIp, int port, boolean secure) {
        super(serverIp,port,secure);
    }

    public static synchronized Client getInstance(String serverIp, int port) {
        // Passes secure as false; because both factory methods lock on the class, this nested call
        // re-enters the same lock.
        return getInstance(serverIp,port,false);
    }

    public static synchronized Client getInstance(String serverIp, int port, boolean secure) {
        // Only the first call builds the client, so later calls get that same object and their
        // serverIp, port and secure values are ignored.
        if (instance == null) {
            instance = new Client(serverIp, port, secure);
        }
        return instance;
    }

    @Override
    public long encryptAuthFile(File srcFile,String authorId,int departmentId, int secretLevelId,String authUserId, int permission) throws DrmException {
        // Sends null start and end times and both trailing flags as false, the same defaults the
        // other plain overloads use.
        return this.encryptAuthFile(srcFile,authorId,departmentId,secretLevelId,authUserId,permission,null,null,false,false);
    }
    //为当前登陆用户部门创建文件
    @Override
    public long encryptAuthFile(File srcFile, int secretLevelId,String authUserId, int permission) throws DrmException {
        // Author and department come from the inherited loginUser, so its login name and
        // department id decide who the file belongs to.
        return this.encryptAuthFile(srcFile,loginUser.getLoginName(),loginUser.getDepartmentId(),secretLevelId,authUserId,permission,null,null,false,false);
    }
    //不支持水印
    public long encryptAuthFile(File srcFile, int secretLevelId, String authUserId, int permission, Date startTime, Date endTime) throws DrmException {
        // Only the start and end times are passed through here; both flags stay false.
        return this.encryptAuthFile(srcFile,loginUser.getLoginName(),loginUser.getDepartmentId(),secretLevelId,authUserId,permission,startTime,endTime,false,false);
    }

    @Override
    public long encryptAuthFile(InputStream is, OutputStream os,String authorId,int departmentId, int secretLevelId,String authUserId, int permission) throws DrmException {
        // Stream form with the same defaults as the File overload that takes author and
        // department.
        return this.encryptAuthFile(is,os,authorId,departmentId,secretLevelId,authUserId,permission,null,null,false,false);
    }
    //为当前登陆用户部门创建文件
    @Override
    public long encryptAuthFile(InputStream is, OutputStream os, int secretLevelId, String authUserId, int permission) throws DrmException {
        return this.encryptAuthFile(is,os,loginUser.getLoginName(),loginUser.getDepartmentId(),secretLevelId,authUserId,permission,null,null,false,false);
    }

    public long encryptAuthFile(InputStream is, OutputStream os,int secretLevelId, String authUserId, int permission, Date startTime, Date endTime) throws DrmException {
        return this.encryptAuthFile(is,os,loginUser.getLoginName(),loginUser.getDepartmentId(),secretLevelId,authUserId,permission,startTime,endTime,false,false);
    }

    @Override
    public String getEncryptFileInfo(File srcFile) throws DrmException {
        DrmFileInfo fileInfo = this.getDrmFileInfo(srcFile);
        try {
            // Converts the header info to an XML string; both JAXB and I/O failures become
            // DrmException with the original cause kept.
            return XMLSerializer.marshal(fileInfo);
        }catch (JAXBException e) {
            throw new DrmException(e);
        }catch (IOException e) {
            throw new DrmException(e);
        }
    }

    public String getEncryptFileInfo(InputStream inputStream) throws DrmException {
        // Same as the File form, but the header info is read from the given stream.
        DrmFileInfo fileInfo = this.getDrmFileInfo(inputStream);
        try {
            return XMLSerializer.marshal(fileInfo);
        }catch (JAXBException e) {
            throw new DrmException(e);
        }catch (IOException e) {
            throw new DrmException(e);
        }
    }

    @Override
    public long encryptWatermarkAuthFile(File srcFile, String authorId, int departmentId, int secretLevelId, String authUserId, int permission,
                                         Date downloadTime, String ipAddr, String macAddr, String extInfo) throws DrmException {
        return super.encryptWatermarkAuthFileImpl(srcFile,authorId,departmentId,secretLevelId,
                authUserId,permission,downloadTime,ipAddr,macAddr,extInfo);
    }

    @Override
    public long encryptWatermarkAuthFile(InputStream is, OutputStream os, String authorId, int departmentId, int secretLevelId, String authUserId, int permission,
                                         Date downloadTime, String ipAddr, String macAddr, String extInfo) throws DrmException {
        return this.encryptWatermarkAuthFileImpl(is,os,authorId,departmentId,secretLevelId,authUserId,permission,downloadTime,ipAddr,macAddr,extInfo);
    }

    //为当前登陆用户部门创建文件
    public long encryptWatermarkAuthFile(File srcFile, int secretLevelId, String authUserId, int permission,
                                         Date downloadTime, String ipAddr, String macAddr, String extInfo) throws DrmException {
        // The watermark values (download time, IP, MAC, extra info) pass through unchanged; only
        // author and department are taken from loginUser.
        return this.encryptWatermarkAuthFileImpl(srcFile,loginUser.getLoginName(),loginUser.getDepartmentId(),
                secretLevelId,authUserId,permission,downloadTime,ipAddr,macAddr,extInfo);
    }

    //为当前登陆用户部门创建文件
    public long encryptWatermarkAuthFile(InputStream is, OutputStream os,int secretLevelId, String authUserId, int permission,
                                         Date downloadTime, String ipAddr, String macAddr, String extInfo) throws DrmException {
        return this.encryptWatermarkAuthFileImpl(is,os,loginUser.getLoginName(),loginUser.getDepartmentId(),secretLevelId,authUserId,permission,
                downloadTime,ipAddr,macAddr,extInfo);
    }

    public int getFilePermission(File file, String loginName) throws DrmException {
        // Stays 0 when no head data is read or the head is not marked as encrypted, so such files
        // report permission 0.
        int permission = 0;
        byte[] fileHeader;
        try {
            fileHeader = DrmFileUtils.readHeadData(file);
            if (fileHeader != null) {
                // The head is parsed only to test the encryption mark; the raw head bytes, not
                // this reader, go to the base permission check.
                DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
                boolean isEncryptFile = header.isEncryptFile();
                if (isEncryptFile) {
                    permission = super.getFilePermission(fileHeader,loginName);
                }
            }
            return permission;
        } catch (IOException e) {
            // A failure to read the head surfaces as DrmException, not as a permission of 0.
            throw new DrmException(e);
        }

    }
}
