package cn.net.calladex.edi.util;

/**
 * The predefine secret level in DRM
 * 
 *
 */
public interface SecretLevel {

	/** TOP SECRET **/
	public static final int 绝密				=	1;
	
	/** CONFIDENTIAL **/
	public static final int 机密				=	2;
	
	/** SECRET **/
	public static final int 秘密				=	3;
	
	/** INTERNAL **/
	public static final int 内部				=	4;
	
	/** PUBLIC **/
	public static final int 公开				=	5;
}
