/*
 * Builds the header for the FT_MB format, with the department fixed at 0. Its extension holds a
 * rule UUID and the time of the call, plus the user id, end time and one permission byte when a
 * user is set. The short constructor leaves the user unset, so only the rule id and time are
 * written.
 */
package cn.net.calladex.edi.header.builder;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.DrmUUID;
import org.apache.commons.lang3.StringUtils;

import java.util.Date;

public class MbFileHead extends DrmFileHead {

	private String ruleId;
	/** 授权用户 **/
	private String authUserId;
	/** 授权权限 **/
	private int permission = 0;
	/** 准许授权持续时间 **/
	private Date endTime;
	/**
	 * MB文件DRM头构造方法
	 * 
	 * @param authorId
	 *            作者编号
	 * @param secretLevelId
	 *            密级编号
	 * @param ruleId
	 *            规则编号
	 */
	public MbFileHead(String authorId, int secretLevelId, String ruleId) {
		super(authorId, 0, secretLevelId);
		this.ruleId = ruleId;
	}

	public MbFileHead(
			String authorId,
			int secretLevelId,
			String ruleId,
			String authUserId,
			int permission,
			Date endTime){
		super(authorId, 0, secretLevelId);
		this.ruleId = ruleId;
		this.authUserId = authUserId;
		this.permission = permission;
		this.endTime = endTime;
	}
	
	
	/**
	 * 获取文件格式
	 */
	@Override
	public byte getFormatType() {
		return Frontier.FT_MB;
	}

	/**
	 * 附加信息，一共106字节
	 */
	@Override
	public byte[] getExtInfo() throws DrmException {
		// Layout: 0-15 rule id, 17-24 time of this call, 25-88 user, 89-96 end time and 97
		// permission. Byte 16 and bytes 98-105 stay zero.
		byte[] extInfo = new byte[Frontier.HEADER_DATA_EXT_SIZE];
//		ruleId 16字节 0-15
		byte[] bruleId = DrmUUID.UUID2bytes(ruleId);
		// A ruleId that DrmUUID.UUID2bytes turns into null stops the header with a DrmException.
		if(bruleId == null){
			throw new DrmException("invalid ruleId");
		}
		System.arraycopy(bruleId, 0, extInfo, 0, 16);
		
//		启动保密时间，文件时间8字节, 17-24
		byte[] startKeepSecret = DateHelper.dateToFileTime(new Date());
		// The time is taken fresh on each call, so two headers from one instance carry different
		// start times.
		System.arraycopy(startKeepSecret, 0, extInfo, 17, 8);
		
		// A null, empty or whitespace-only user skips the user, end time and permission together,
		// even when permission and endTime were given.
		if(StringUtils.isNotBlank(authUserId)){
			//授权用户，64字节，25-88
			byte[] bAuthUserId = new byte[64];
			System.arraycopy(authUserId.getBytes(), 0, bAuthUserId, 0, Math.min(authUserId.getBytes().length, 64));
			System.arraycopy(bAuthUserId, 0, extInfo, 25, 64);
			
			//准许授权持续时间，8字节,89-96
			if(endTime!=null){
				byte[] btEndTime = DateHelper.dateToFileTime(endTime);
				System.arraycopy(btEndTime, 0, extInfo, 89, 8);
			}
			
			//	        授权权限，1字节,97
			byte[] btPermission = new byte[]{(byte)permission};
			// Only the low eight bits of permission are kept, so 257 becomes 1.
			System.arraycopy(btPermission, 0, extInfo, 97, 1);
		}
		
		return extInfo;
	}

}
