package cn.net.calladex.edi.header.reader;

import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.RadixUtils;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 可授权文件的扩展信息，与 AuthFileHead 的布局一致
 *
 */
public class AuthFileInfo extends DrmExtInfo {
	private Date startTime;
	private Date endTime;
	private int permission;
	private String authUserId;
	private int supportScreenWaterMark;
	private int supportPrintWaterMark;

	public AuthFileInfo() {
	}

	public AuthFileInfo(byte[] extInfo) {
		byte[] bStartTime = new byte[8];
		System.arraycopy(extInfo, 0, bStartTime, 0, 8);
		startTime = DateHelper.fileTimeToDate(bStartTime);

		byte[] bEndTime = new byte[8];
		System.arraycopy(extInfo, 8, bEndTime, 0, 8);
		endTime = DateHelper.fileTimeToDate(bEndTime);

		byte[] bPermission = new byte[4];
		System.arraycopy(extInfo, 16, bPermission, 0, 4);
		RadixUtils.reverseByteArray(bPermission);
		permission = RadixUtils.bytes2int(bPermission);

		authUserId = DrmFileInfo.readString(extInfo, 20, 64, null);

		supportScreenWaterMark = extInfo[84];
		supportPrintWaterMark = extInfo[85];
	}

	@XmlAttribute
	public Date getStartTime() {
		return startTime;
	}

	@XmlAttribute
	public Date getEndTime() {
		return endTime;
	}

	@XmlAttribute
	public int getPermission() {
		return permission;
	}

	@XmlAttribute
	public String getAuthUserId() {
		return authUserId;
	}

	@XmlAttribute
	public int getSupportScreenWaterMark() {
		return supportScreenWaterMark;
	}

	@XmlAttribute
	public int getSupportPrintWaterMark() {
		return supportPrintWaterMark;
	}

	@Override
	public String toString() {
		return "AuthFileInfo [startTime=" + startTime + ", endTime=" + endTime + ", permission=" + permission + ", authUserId=" + authUserId + ", supportScreenWaterMark=" + supportScreenWaterMark + ", supportPrintWaterMark=" + supportPrintWaterMark + "]";
	}
}
