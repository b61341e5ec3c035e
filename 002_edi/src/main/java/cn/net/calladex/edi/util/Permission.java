package cn.net.calladex.edi.util;

/**
 * The predefine permission type in DRM
 * 
 *
 */
public interface Permission {

	/** read permission **/
	public static final int Read		=	0x0001;
    
	/** eidt permission **/
    public static final int Eidt		=	0x0002;
    
    /** print permission **/
    public static final int Print		=	0x0004;
    
    /** copy permission **/
    public static final int Copy		=	0x0008;
}
