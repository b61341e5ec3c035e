/*
 * Carries the account, base64 file header and optional file MD5 that ApiServiceImpl serializes
 * with JsonHelper as the body of its permission queries. The two-argument constructor, used for
 * the read-permission check, leaves fileMd5 null, while the three-argument one fills all fields
 * for the all-permission query. The empty constructor and setters let a JSON mapper create and
 * fill it.
 */
package cn.net.calladex.edi.api;

/**
 * rest request object
 *
 */
public class FileHeaderPermQuery {
    private String account;
    private String fileHeader;
    private String fileMd5;

    public FileHeaderPermQuery() {

    }


    public FileHeaderPermQuery(String account, String fileHeader) {
        super();
        this.account = account;
        this.fileHeader = fileHeader;
    }

    public FileHeaderPermQuery(String account, String fileHeader, String fileMd5) {
        super();
        this.account = account;
        this.fileHeader = fileHeader;
        this.fileMd5 = fileMd5;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getAccount() {
        return account;
    }

    public String getFileHeader() {
        return fileHeader;
    }

    public void setFileHeader(String fileHeader) {
        this.fileHeader = fileHeader;
    }

    public String getFileMd5() {
        return fileMd5;
    }


    @Override
    public String toString() {
        // The trailing super.toString() is Object's, so it adds the class name and identity hash.
        return "FilePermissionRequest{" +
                "account='" + account + '\'' +
                ", fileHeader='" + fileHeader + '\'' +
                ", fileMd5='" + fileMd5 + '\'' +
                "} " + super.toString();
    }
}
