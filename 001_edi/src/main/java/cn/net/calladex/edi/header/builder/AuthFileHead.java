/*
 * Builds the download-type header, whose 106-byte extension carries one authorization: a start
 * time, an end time, a permission word, a user id and two watermark flags. DrmFileHead.getHeader
 * calls getExtInfo while it assembles the data block, so these fields are read again each time a
 * header is made.
 */
package cn.net.calladex.edi.header.builder;

import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.RadixUtils;

import java.util.Date;

/**
 * 生成 可授权文件 DRM文件头
 *
 */
public class AuthFileHead extends DrmFileHead {

	/** 授权用户 */
	private String authUserId;
	/** 授权权限 */
	private int permission = 0;
	/** 授权开始时间 */
	private Date startTime;
	/** 授权结束时间 */
	private Date endTime;
	/** 支持屏幕水印 */
	private boolean supportScreenWaterMark = false;
	/** 支持打印水印**/
	private boolean supportPrintWaterMark = false;
	
	/**
	 * 可授权文件 DRM文件头构造方法
	 * 
	 * @param authorId 作者编号
	 * @param departmentId 部门编号
	 * @param secretLevelId 密级编号
	 * @param authUserId 默认授权用户
	 * @param permission 默认权限
	 * @param startTime 授权开始时间
	 * @param endTime 授权结束时间
	 * @param supportScreenWaterMark 支持屏幕水印
	 * @param supportPrintWaterMark 支持打印水印
	 */
	public AuthFileHead(String authorId, 
			int departmentId, 
			int secretLevelId, 
			String authUserId, 
			int permission, 
			Date startTime, 
			Date endTime, 
			boolean supportScreenWaterMark, 
			boolean supportPrintWaterMark) {
		super(authorId, departmentId, secretLevelId);
		this.authUserId = authUserId;
		this.permission = permission;
		this.startTime = startTime;
		this.endTime = endTime;
		this.supportScreenWaterMark = supportScreenWaterMark;
		this.supportPrintWaterMark = supportPrintWaterMark;
	}
	
	@Override
	public byte getFormatType() {
		return Frontier.FT_DOWNLOAD;
	}

	@Override
	public byte[] getExtInfo() {
		// Extension layout: 0-7 start time, 8-15 end time, 16-19 permission in reversed int2bytes
		// order, 20-83 user id, 84 screen flag and 85 print flag. Bytes 86-105 stay zero, and a
		// null date leaves its eight bytes zero.
		byte[] extInfo = new byte[Frontier.HEADER_DATA_EXT_SIZE];
		//授权开始时间
		if (startTime != null) {
			byte[] btStartTime = DateHelper.dateToFileTime(startTime);
			System.arraycopy(btStartTime, 0, extInfo, 0, 8);
		}
		//授权结束时间
		if (endTime != null) {
			byte[] btEndTime = DateHelper.dateToFileTime(endTime);
			System.arraycopy(btEndTime, 0, extInfo, 8, 8);
		}
		//授权权限
		byte[] btPermission = RadixUtils.int2bytes(permission);
		//反转
		RadixUtils.reverseByteArray(btPermission);
		System.arraycopy(btPermission, 0, extInfo, 16, 4);
		//授权用户
		authUserId = authUserId != null ? authUserId : "";
		// A null user is replaced in the field itself with an empty string, which leaves all 64
		// bytes zero. A longer id is cut after 64 bytes of its default-charset encoding, so a
		// 70-byte id keeps bytes 0-63.
		byte[] bAuthUserId = new byte[64];
		System.arraycopy(authUserId.getBytes(), 0, bAuthUserId, 0, authUserId.getBytes().length<64?authUserId.getBytes().length:64);
		System.arraycopy(bAuthUserId, 0, extInfo, 20, 64);
		
		// Only the value 1 is ever written, so a false flag leaves its byte 0.
		if(this.supportScreenWaterMark){
			byte[] btArr = new byte[]{(byte) 1};
			System.arraycopy(btArr, 0, extInfo, 84, 1);
		}
		if(this.supportPrintWaterMark){
			byte[] btArr2 = new byte[]{(byte) 1};
			System.arraycopy(btArr2, 0, extInfo, 85, 1);
		}
		return extInfo;
	}

}
