package cn.net.calladex.edi.util;

/**
 * The mapping of a op of web interface service  
 */
public interface Action
{
    /**
     * the service for normal operation
     */
    public static final String Service = "service.do";
    
    /**
     * the service for the idrm gateway of iDRM
     */
    public static final String IDrm = "idrm.do";
}
