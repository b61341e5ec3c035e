/*
 * Parses a fixed-layout byte block of at least 102 bytes into authorization and supplier settings,
 * and exposes them through getters, most of them marked as XML attributes. The byte constructor
 * reads each field at a fixed offset. The no-argument constructor leaves all fields at their
 * defaults, so supplierId, the dates and hashAuthUser stay null. Multi-byte integers are stored in
 * the reverse of the byte order RadixUtils.bytes2int reads, so each one is reversed before
 * conversion. toString appends the parent's text after these fields.
 */
package cn.net.calladex.edi.header.reader;

import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.RadixUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

public class SupplierFileInfo extends DrmExtInfo {

	// auth
	private boolean authFileType;
	/**
	 * Set only when authFileType is true; otherwise this and the other auth fields keep their
	 * defaults.
	 */
	private Date authStartTime;
	private Date authEndTime;
	private int authPerimssion;
	private boolean authSupportScreenWaterMark;
	private boolean authSupportPrintWaterMark;
	private byte[] hashAuthUser;

	// supplier
	private String[] supplierId;
	private int supplierPermission = 0;
	private Date supplierStartTime;
	private Date supplierEndTime;
	private boolean supplierSupportScreenWaterMark = false;
	private boolean supplierSupportPrintWaterMark = false;
	
	private int openLimit; //打开(预览,访问,打印)文件次数限制

	public SupplierFileInfo() {
	}

	/**
	 * Layout by offset: 0 is the auth flag, 1-22 hold the auth times, permission and watermark
	 * flags, and 23-38 hold the hash. 39-60 hold the same supplier fields, 61-100 hold ten
	 * supplier ids, and 101 holds the open limit. A shorter array makes System.arraycopy throw
	 * IndexOutOfBoundsException.
	 */
	public SupplierFileInfo(byte[] extInfo) {
		byte[] bAuthFileType = new byte[1];
		System.arraycopy(extInfo, 0, bAuthFileType, 0, 1);
		// Only the exact value 1 counts as true, so any other byte, such as 2, reads as false; the
		// watermark flags below follow the same rule.
		authFileType = bAuthFileType[0] == 1;
		// When the flag is not 1, auth bytes 1-38 are skipped but still occupy their place, so the
		// supplier offsets below stay fixed.
		if (authFileType) {
			// auth
			byte[] bBeginTime = new byte[8];
			System.arraycopy(extInfo, 1, bBeginTime, 0, 8);
			authStartTime = DateHelper.fileTimeToDate(bBeginTime);

			byte[] bEndTime = new byte[8];
			System.arraycopy(extInfo, 9, bEndTime, 0, 8);
			authEndTime = DateHelper.fileTimeToDate(bEndTime);

			byte[] bPermission = new byte[4];
			System.arraycopy(extInfo, 17, bPermission, 0, 4);
			RadixUtils.reverseByteArray(bPermission);
			authPerimssion = RadixUtils.bytes2int(bPermission);

			byte[] bSupportScreenWaterMark = new byte[1];
			System.arraycopy(extInfo, 21, bSupportScreenWaterMark, 0, 1);
			authSupportScreenWaterMark = (bSupportScreenWaterMark[0] == 1);

			byte[] bSupportPrintWaterMark = new byte[1];
			System.arraycopy(extInfo, 22, bSupportPrintWaterMark, 0, 1);
			authSupportPrintWaterMark = (bSupportPrintWaterMark[0] == 1);
			
			hashAuthUser = new byte[16];
			System.arraycopy(extInfo, 23, hashAuthUser, 0, 16);
		}

		// supplier
		byte[] bBeginTime = new byte[8];
		System.arraycopy(extInfo, 39, bBeginTime, 0, 8);
		supplierStartTime = DateHelper.fileTimeToDate(bBeginTime);

		byte[] bEndTime = new byte[8];
		System.arraycopy(extInfo, 47, bEndTime, 0, 8);
		supplierEndTime = DateHelper.fileTimeToDate(bEndTime);

		byte[] bPermission = new byte[4];
		System.arraycopy(extInfo, 55, bPermission, 0, 4);
		RadixUtils.reverseByteArray(bPermission);
		supplierPermission = RadixUtils.bytes2int(bPermission);

		byte[] bSupportScreenWaterMark = new byte[1];
		System.arraycopy(extInfo, 59, bSupportScreenWaterMark, 0, 1);
		supplierSupportScreenWaterMark = (bSupportScreenWaterMark[0] == 1);

		byte[] bSupportPrintWaterMark = new byte[1];
		System.arraycopy(extInfo, 60, bSupportPrintWaterMark, 0, 1);
		supplierSupportPrintWaterMark = (bSupportPrintWaterMark[0] == 1);

		byte[] bSupplierId = new byte[4];
		List<String> supplierIdList = new ArrayList<String>();
		// The 4-byte buffer is fully refilled on each pass, so reversing it in place does not
		// carry over into the next slot.
		for (int i = 0; i < 10; i++) {
			System.arraycopy(extInfo, 61 +4*i, bSupplierId, 0, 4);
			RadixUtils.reverseByteArray(bSupplierId);
			int supplierId = RadixUtils.bytes2int(bSupplierId);
			// Zero marks an empty slot. For slots holding 7, 0 and 12 followed by seven zeros, the
			// result is ["7", "12"], and slot order is kept.
			if (supplierId != 0) {
				supplierIdList.add(String.valueOf(supplierId));
			}
		}
		this.supplierId = supplierIdList.toArray(new String[supplierIdList.size()]);
		
		byte[] bOpenLimit = new byte[1];
		System.arraycopy(extInfo, 101, bOpenLimit, 0, 1);
		// Masking turns the signed byte into the range 0-255, so a stored 0xFF gives 255 rather
		// than -1.
		openLimit = bOpenLimit[0] & 0xFF;
	}

	/**
	 * Returns the parsed array itself, not a copy; it is null after the no-argument constructor.
	 */
	public String[] getSupplierId() {
		return supplierId;
	}

	@XmlAttribute
	public boolean isAuthFileType() {
		return authFileType;
	}

	@XmlAttribute
	public Date getAuthStartTime() {
		return authStartTime;
	}

	@XmlAttribute
	public Date getAuthEndTime() {
		return authEndTime;
	}

	@XmlAttribute
	public int getAuthPerimssion() {
		return authPerimssion;
	}

	@XmlAttribute
	public boolean isAuthSupportScreenWaterMark() {
		return authSupportScreenWaterMark;
	}

	@XmlAttribute
	public boolean isAuthSupportPrintWaterMark() {
		return authSupportPrintWaterMark;
	}
	
	public byte[] getHashAuthUser() {
		return hashAuthUser;
	}

	@XmlAttribute
	public int getSupplierPermission() {
		return supplierPermission;
	}

	@XmlAttribute
	public Date getSupplierStartTime() {
		return supplierStartTime;
	}

	@XmlAttribute
	public Date getSupplierEndTime() {
		return supplierEndTime;
	}

	@XmlAttribute
	public boolean isSupplierSupportScreenWaterMark() {
		return supplierSupportScreenWaterMark;
	}

	@XmlAttribute
	public boolean isSupplierSupportPrintWaterMark() {
		return supplierSupportPrintWaterMark;
	}

	@XmlAttribute
	public int getOpenLimit() {
		return openLimit;
	}

	@Override
	public String toString() {
		return "SupplierFileInfo{" +
				"authFileType=" + authFileType +
				", authStartTime=" + authStartTime +
				", authEndTime=" + authEndTime +
				", authPerimssion=" + authPerimssion +
				", authSupportScreenWaterMark=" + authSupportScreenWaterMark +
				", authSupportPrintWaterMark=" + authSupportPrintWaterMark +
				", hashAuthUser=" + Arrays.toString(hashAuthUser) +
				", supplierId=" + Arrays.toString(supplierId) +
				", supplierPermission=" + supplierPermission +
				", supplierStartTime=" + supplierStartTime +
				", supplierEndTime=" + supplierEndTime +
				", supplierSupportScreenWaterMark=" + supplierSupportScreenWaterMark +
				", supplierSupportPrintWaterMark=" + supplierSupportPrintWaterMark +
				", openLimit=" + openLimit +
				"} " + super.toString();
	}
}
