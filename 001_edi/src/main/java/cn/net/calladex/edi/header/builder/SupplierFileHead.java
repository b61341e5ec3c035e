/*
 * Builds the supplier-format header, whose extension holds an optional main-device authorization
 * and a supplier-device authorization. The constructor keeps the main-device values only when
 * authFileType is true, hashing the user with RadixUtils.MD5Encode, and it rejects an open limit
 * above 255. getExtInfo writes the main block at offsets 0-38, the supplier block at 39-100 and
 * the open limit at 101, and leaves 102-105 zero.
 */
package cn.net.calladex.edi.header.builder;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.RadixUtils;

import java.util.Date;

/**
 * 
 * 为 供应商创建 文件头
 *
 */
public class SupplierFileHead extends DrmFileHead {

	/**
	 * Selects whether the main-device block is written.
	 */
	private boolean authFileType;
//	主设备授权参数
	/** 开始时间 */
	private Date authStartTime;
	/** 结束时间 */
	private Date authEndTime;
	/** 权限列表 */
	private int authPerimssion;
	/** 屏幕水印 **/
	private boolean authSupportScreenWaterMark;
	/** 打印水印 **/
	private boolean authSupportPrintWaterMark;
	/** 授权用户 MD5 */
	private byte[] hashAuthUser;
//	供应商设备授权参数
	/** 供应商设备id */
	private String[] supplierId;
	/** 权限 */
	private int supplierPermission = 0;
	/** 开始时间 */
	private Date supplierStartTime;
	/** 结束时间 */
	private Date supplierEndTime;
	/** 屏幕水印 */
	private boolean supplierSupportScreenWaterMark = false;
	/** 打印水印 */
	private boolean supplierSupportPrintWaterMark = false;
	/** 准许打开次数 */
	private int openLimit;
	
	/**
	 * 供应商文件DRM头构造方法
	 * 
	 * @param authorId
	 *            作者编号
	 * @param departmentId
	 *            部门编号
	 * @param secretLevelId
	 *            密级编号
	 */
	public SupplierFileHead(String authorId, 
			int departmentId, 
			int secretLevelId, 
			boolean authFileType, 
			String authUser, 
			int authPerimssion, 
			Date authStartTime, 
			Date authEndTime, 
			boolean authSupportScreenWaterMark, 
			boolean authSupportPrintWaterMark, 
			String[] supplierId, 
			int supplierPermission, 
			Date supplierStartTime, 
			Date supplierEndTime, 
			boolean supplierSupportScreenWaterMark, 
			boolean supplierSupportPrintWaterMark, 
			int openLimit) {
		super(authorId, departmentId, secretLevelId);
		this.authFileType = authFileType;
		// When this is false, the main-device arguments are dropped and the fields keep their
		// defaults, so getExtInfo writes nothing in 0-38.
		if(authFileType){
			this.authStartTime = authStartTime;
			this.authEndTime = authEndTime;
			this.authPerimssion = authPerimssion;
			this.authSupportScreenWaterMark = authSupportScreenWaterMark;
			this.authSupportPrintWaterMark = authSupportPrintWaterMark;
			// A null user leaves hashAuthUser null, and offsets 23-38 stay zero.
			if(authUser != null){
				this.hashAuthUser = RadixUtils.MD5Encode(authUser);
			}
		}
		
		this.supplierId = supplierId;
		this.supplierPermission = supplierPermission;
		this.supplierStartTime = supplierStartTime;
		this.supplierEndTime = supplierEndTime;
		this.supplierSupportScreenWaterMark = supplierSupportScreenWaterMark;
		this.supplierSupportPrintWaterMark = supplierSupportPrintWaterMark;
		// Only the upper bound is checked. A value up to 255 fits the single byte at offset 101,
		// where the cast keeps the low eight bits, so 200 is stored as 0xC8.
		if(openLimit > 255){
			throw new RuntimeException("open limit is too large(<=255).");
		}
		this.openLimit = openLimit;
	}
	
	@Override
	public byte getFormatType() {
		return Frontier.FT_SUPPLIER;
	}

	@Override
	public byte[] getExtInfo() throws DrmException {
		byte[] extInfo = new byte[Frontier.HEADER_DATA_EXT_SIZE];
		
		// Main block: 0 holds flag 1, 1-8 start, 9-16 end, 17-20 permission in reversed int2bytes
		// order, 21 screen flag, 22 print flag and 23-38 the first 16 bytes of the user hash. A
		// null time leaves its bytes zero.
		if(authFileType){
//			标记为主设备授权文件
			System.arraycopy(new byte[]{1}, 0, extInfo, 0, 1);
//			主设备授权开始时间
			if(authStartTime != null){
				byte[] btStartTime = DateHelper.dateToFileTime(authStartTime);
				System.arraycopy(btStartTime, 0, extInfo, 1, 8);
			}
			
//			主设备授权结束时间
			if(authEndTime != null){
				byte[] btEndTime = DateHelper.dateToFileTime(authEndTime);
				System.arraycopy(btEndTime, 0, extInfo, 9, 8);
			}
			
//			授权权限
			byte[] btPermission = RadixUtils.int2bytes(authPerimssion);
//			反转
			RadixUtils.reverseByteArray(btPermission);
			System.arraycopy(btPermission, 0, extInfo, 17, 4);
			
//			支持屏幕水印
			if(this.authSupportScreenWaterMark){
				byte[] btArr = new byte[]{(byte) 1};
				System.arraycopy(btArr, 0, extInfo, 21, 1);
			}
			
//			支持打印水印
			if(authSupportPrintWaterMark){
				byte[] btArr2 = new byte[]{(byte) 1};
				System.arraycopy(btArr2, 0, extInfo, 22, 1);
			}
			
//	        授权用户MD5，16个字节
			if(this.hashAuthUser!=null){
				System.arraycopy(this.hashAuthUser, 0, extInfo, 23, 16);
			}
		}
		
//		供应商设备授权参数
//		供应商设备授权开始时间
		if(supplierStartTime != null){
			byte[] btStartTime = DateHelper.dateToFileTime(supplierStartTime);
			System.arraycopy(btStartTime, 0, extInfo, 39, 8);
		}
		
//		供应商设备授权结束时间
		if(supplierEndTime != null){
			byte[] btEndTime = DateHelper.dateToFileTime(supplierEndTime);
			System.arraycopy(btEndTime, 0, extInfo, 47, 8);
		}
		
//		供应商设备授权权限
		byte[] btPermission = RadixUtils.int2bytes(supplierPermission);
//		反转
		RadixUtils.reverseByteArray(btPermission);
		// Offsets 55-58. The supplier block goes on with the screen flag at 59, the print flag at
		// 60 and ids at 61-100.
		System.arraycopy(btPermission, 0, extInfo, 55, 4);
		
//		支持屏幕水印
		if(supplierSupportScreenWaterMark){
			byte[] btArr = new byte[]{(byte) 1};
			System.arraycopy(btArr, 0, extInfo, 59, 1);
		}
		
//		支持打印水印
		if(supplierSupportPrintWaterMark){
			byte[] btArr2 = new byte[]{(byte) 1};
			System.arraycopy(btArr2, 0, extInfo, 60, 1);
		}
		
//		设备授权，共40个字节，最多10个
		if(this.supplierId != null){
			// Each id is parsed as a decimal int and stored as four bytes in reversed int2bytes
			// order, in list order, and unused slots stay zero. A null or non-numeric id, or an
			// eleventh id whose copy at offset 40 overruns the 40-byte buffer, is reported as a
			// DrmException naming that id.
			byte[] bSupplierId = new byte[40];
			int seq = 0;
			for(String supplier : supplierId){
				try{
					int intSupplier = Integer.parseInt(supplier);
					byte[] bSupplier = RadixUtils.reverseByteArray(RadixUtils.int2bytes(intSupplier));
					System.arraycopy(bSupplier, 0, bSupplierId, 0 + 4*seq, 4);
					seq++;
				}catch(Exception e){
					throw new DrmException("invalid supplierId:"+supplier);
				}
			}
			System.arraycopy(bSupplierId, 0, extInfo, 61, 40);
		}
		//打开次数限制
		//openLimit
		System.arraycopy(new byte[]{(byte)openLimit}, 0, extInfo, 101, 1);
		return extInfo;
	}

}
