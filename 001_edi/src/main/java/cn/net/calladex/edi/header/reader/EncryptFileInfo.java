package cn.net.calladex.edi.header.reader;

/**
 * 文件的加密信息：DrmAgentImpl.readFileInfo(File) 的结果
 * <p>
 * status：0 出错，1 明文文件，2 加密文件，3 带MB信息的已解密文件
 *
 */
public class EncryptFileInfo {

	private int status;
	private int errorCode;
	private String message;

	private String fileUuid;
	private String ownerId;
	private int secretLevelId;
	private AuthFileInfo authFileInfo;
	private MbFileInfo mbFileInfo;

	private EncryptFileInfo(int status) {
		this.status = status;
	}

	public static EncryptFileInfo plain() {
		return new EncryptFileInfo(1);
	}

	public static EncryptFileInfo basic(String fileUuid, String ownerId, int secretLevelId, AuthFileInfo authFileInfo) {
		EncryptFileInfo info = file(2, fileUuid, ownerId, secretLevelId);
		info.authFileInfo = authFileInfo;
		return info;
	}

	public static EncryptFileInfo mb(int status, String fileUuid, String ownerId, int secretLevelId, MbFileInfo mbFileInfo) {
		EncryptFileInfo info = file(status, fileUuid, ownerId, secretLevelId);
		info.mbFileInfo = mbFileInfo;
		return info;
	}

	public static EncryptFileInfo error(int code) {
		return error(code, null);
	}

	public static EncryptFileInfo error(int code, String message) {
		EncryptFileInfo info = new EncryptFileInfo(0);
		info.errorCode = code;
		info.message = message;
		return info;
	}

	private static EncryptFileInfo file(int status, String fileUuid, String ownerId, int secretLevelId) {
		EncryptFileInfo info = new EncryptFileInfo(status);
		info.fileUuid = fileUuid;
		info.ownerId = ownerId;
		info.secretLevelId = secretLevelId;
		return info;
	}

	public int getStatus() {
		return status;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public String getFileUuid() {
		return fileUuid;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public int getSecretLevelId() {
		return secretLevelId;
	}

	public AuthFileInfo getAuthFileInfo() {
		return authFileInfo;
	}

	public MbFileInfo getMbFileInfo() {
		return mbFileInfo;
	}

	@Override
	public String toString() {
		return "EncryptFileInfo [status=" + status + ", errorCode=" + errorCode + ", message=" + message + ", fileUuid=" + fileUuid + ", ownerId=" + ownerId + ", secretLevelId=" + secretLevelId + ", authFileInfo=" + authFileInfo + ", mbFileInfo=" + mbFileInfo + "]";
	}
}
