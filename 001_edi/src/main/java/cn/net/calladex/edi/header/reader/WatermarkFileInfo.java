/*
 * Parses a fixed-layout byte record into six fields and exposes them read-only as XML attributes
 * through JAXB-annotated getters. The byte constructor slices the buffer at fixed offsets: 64
 * bytes of user id, 4 of permission, 8 of time, 4 of IPv4 address, 6 of MAC address and 20 of
 * text. It therefore reads bytes 0 to 105, and a shorter array makes System.arraycopy throw. The
 * no-arg constructor leaves every field at its default.
 */
package cn.net.calladex.edi.header.reader;

import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.NetUtils;
import cn.net.calladex.edi.util.RadixUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

public class WatermarkFileInfo extends DrmExtInfo {
	private String authUserId;
	private int permission = 0;
	private Date downloadTime;
	private String ipAddr;
	private String macAddr;
	private String extText;

	public WatermarkFileInfo() {
	}

	public WatermarkFileInfo(byte[] extInfo) {
		byte[] bAuthUserId = new byte[64];
		System.arraycopy(extInfo, 0, bAuthUserId, 0, 64);
		// The bytes are decoded with the platform default charset, and the trailing zero padding
		// is kept until the cut below.
		authUserId = new String(bAuthUserId);

		// Cuts at the first NUL char, so "abc" followed by 61 zero bytes yields "abc"; a full
		// 64-byte id with no zero is kept whole.
		int index = authUserId.indexOf(0);
		if (index != -1) {
			authUserId = authUserId.substring(0, index);
		}

		byte[] bPermission = new byte[4];
		System.arraycopy(extInfo, 64, bPermission, 0, 4);
		// The four bytes are flipped before bytes2int reads them, so stored 01 00 00 00 is handed
		// over as 00 00 00 01.
		RadixUtils.reverseByteArray(bPermission);
		permission = RadixUtils.bytes2int(bPermission);

		byte[] bDownloadTime = new byte[8];
		System.arraycopy(extInfo, 68, bDownloadTime, 0, 8);
		downloadTime = DateHelper.fileTimeToDate(bDownloadTime);

		byte[] bIpAddr = new byte[4];
		System.arraycopy(extInfo, 76, bIpAddr, 0, 4);
		ipAddr = NetUtils.getIpString(bIpAddr);

		byte[] bMacAddr = new byte[6];
		System.arraycopy(extInfo, 80, bMacAddr, 0, 6);
		macAddr = NetUtils.getMacString(bMacAddr);

		byte[] bExtText = new byte[20];
		System.arraycopy(extInfo, 86, bExtText, 0, 20);

		// Counts bytes up to the first zero so only the text before its terminator is decoded;
		// with no zero in the 20 bytes, all of them are kept.
		int indexId = 0;
		for (byte b : bExtText) {
			if (b == 0)
				break;
			indexId++;
		}
		byte[] txt = new byte[indexId];
		System.arraycopy(bExtText, 0, txt, 0, indexId);
		try {
			// If the GB2312 charset were reported unsupported, the empty catch leaves extText
			// null.
			extText = new String(txt, "GB2312");
		} catch (UnsupportedEncodingException e) {
		}
	}

	@XmlAttribute
	public String getAuthUserId() {
		return authUserId;
	}

	@XmlAttribute
	public int getPermission() {
		return permission;
	}

	@XmlAttribute
	public Date getDownloadTime() {
		return downloadTime;
	}

	@XmlAttribute
	public String getIpAddr() {
		return ipAddr;
	}

	@XmlAttribute
	public String getMacAddr() {
		return macAddr;
	}

	@XmlAttribute
	public String getExtText() {
		return extText;
	}

	@Override
	public String toString() {
		return "WatermarkFileInfo [authUserId=" + authUserId + ", permission=" + permission + ", downloadTime=" + downloadTime + ", ipAddr=" + ipAddr + ", macAddr=" + macAddr + ", extText=" + extText + "]";
	}

}
