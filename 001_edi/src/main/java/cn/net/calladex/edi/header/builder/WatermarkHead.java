/*
 * Builds the screen-watermark header, whose extension records who received the file and from
 * where. It holds the user id, permission, download time, IP address, MAC address and up to 20
 * bytes of extra text. A null optional field leaves its bytes zero, and DrmFileHead.getHeader
 * reads these fields through getExtInfo.
 */
package cn.net.calladex.edi.header.builder;

import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.NetUtils;
import cn.net.calladex.edi.util.RadixUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * 屏幕水印文件专用Drm文件头，包括授权信息
 *
 */
public class WatermarkHead extends DrmFileHead{
	/** 授权用户 **/
	private String authUserId;
	/** 授权权限 **/
	private int permission = 0;
	/** 下载时间 **/
	private Date downloadTime;
	/** 下载者ip地址 **/
	private String ipAddr;
	/**下载者mac地址 **/
	private String macAddr;
	/**水印附加信息 **/
	private String extText;
	/**
	 * 屏幕水印文件 DRM文件头构造方法
	 * 
	 * @param authorId 作者编号
	 * @param departmentId 部门编号
	 * @param secretLevelId 密级编号
	 * @param authUserId 授权用户
	 * @param permission 授权权限
	 * @param downloadTime 下载时间
	 * @param ipAddr 下载者ip地址
	 * @param macAddr 下载者mac地址
	 * @param extText 水印附加信息
	 */
	public WatermarkHead(String authorId, 
			int departmentId, 
			int secretLevelId, 
			String authUserId, 
			int permission, 
			Date downloadTime, 
			String ipAddr, 
			String macAddr, 
			String extText) {
		super(authorId, departmentId, secretLevelId);
		this.authUserId = authUserId;
		this.permission = permission;
		this.downloadTime = downloadTime;
		this.ipAddr = ipAddr;
		this.macAddr = macAddr;
		this.extText = extText;
	}
	
	@Override
	public byte getFormatType() {
		return Frontier.FT_WATERMARK;
	}

	@Override
	public byte[] getExtInfo() {
		// Layout: 0-63 user, 64-67 permission in reversed int2bytes order, 68-75 download time,
		// 76-79 IP, 80-85 MAC and 86-105 extra text.
		byte[] extInfo = new byte[Frontier.HEADER_DATA_EXT_SIZE];
		//授权用户
		authUserId = authUserId != null ? authUserId : "";
		// As in AuthFileHead, a null user becomes an empty string in the field, and a long id is
		// cut to 64 bytes of its default-charset encoding.
		byte[] bAuthUserId = new byte[64];
		System.arraycopy(authUserId.getBytes(), 0, bAuthUserId, 0, authUserId.getBytes().length<64?authUserId.getBytes().length:64);
		System.arraycopy(bAuthUserId, 0, extInfo, 0, 64);
		//授权权限
		byte[] btPermission = RadixUtils.int2bytes(permission);
		//反转
		RadixUtils.reverseByteArray(btPermission);
		System.arraycopy(btPermission, 0, extInfo, 64, 4);
		
		//下载时间
		if(downloadTime != null){
			byte[] btDownloadTime = DateHelper.dateToFileTime(downloadTime);
			System.arraycopy(btDownloadTime, 0, extInfo, 68, 8);
		}
		
		//下载者ip地址
		if(ipAddr != null){
			// Copies the first four bytes that NetUtils returns; a shorter array makes arraycopy
			// throw.
			byte[] bIpAddr = NetUtils.getIpBytes(ipAddr);
			System.arraycopy(bIpAddr, 0, extInfo, 76, 4);
		}
		
		//下载者mac地址
		if(macAddr != null){
			byte[] bMacAddr = NetUtils.getMacBytes(macAddr);
			// Likewise copies the first six bytes.
			System.arraycopy(bMacAddr, 0, extInfo, 80, 6);
		}
		
		//水印附加信息
		if(extText != null){
			try {
				// The GB2312 text is cut to 20 bytes, which exactly fills offsets 86-105. An
				// unsupported charset leaves the slot zero.
				byte[] gbText = extText.getBytes("GB2312");
				System.arraycopy(gbText, 0, extInfo, 86, gbText.length>=20?20:gbText.length);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return extInfo;
	}

}
