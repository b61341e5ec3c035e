package cn.net.calladex.edi.header.reader;

import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.DrmUUID;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * MB文件的扩展信息，与 MbFileHead 的布局一致
 *
 */
public class MbFileInfo extends DrmExtInfo {
	private String ruleId;
	private String authUserId;
	private Date endTime;
	private int permission;

	public MbFileInfo() {
	}

	public MbFileInfo(byte[] extInfo) {
		byte[] bRuleId = new byte[16];
		System.arraycopy(extInfo, 0, bRuleId, 0, 16);
		ruleId = DrmUUID.bytes2UUID(bRuleId);

		authUserId = DrmFileInfo.readString(extInfo, 25, 64, null);

		byte[] bEndTime = new byte[8];
		System.arraycopy(extInfo, 89, bEndTime, 0, 8);
		endTime = DateHelper.fileTimeToDate(bEndTime);

		permission = extInfo[97] & 0xFF;
	}

	@XmlAttribute
	public String getRuleId() {
		return ruleId;
	}

	@XmlAttribute
	public String getAuthUserId() {
		return authUserId;
	}

	@XmlAttribute
	public Date getEndTime() {
		return endTime;
	}

	@XmlAttribute
	public int getPermission() {
		return permission;
	}

	@Override
	public String toString() {
		return "MbFileInfo [ruleId=" + ruleId + ", authUserId=" + authUserId + ", endTime=" + endTime + ", permission=" + permission + "]";
	}
}
