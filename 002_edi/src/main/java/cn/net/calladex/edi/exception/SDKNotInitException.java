/*
 * Signals use before SDK initialisation, with a fixed message pointing to SDKInit().
 */
package cn.net.calladex.edi.exception;

public class SDKNotInitException extends DrmException{
	public SDKNotInitException(){
		super("SDK not initialized, you can use SDKInit() to init this sdk。");
	}
}
