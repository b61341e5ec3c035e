/*
 * Wraps an invalid DRM server reply, keeping its raw text and the underlying cause.
 */
package cn.net.calladex.edi.exception;

/**
 * 服务器端返回一个无效的消息
 */
public class ServerRetsMsgInvalidException extends DrmException{
	public ServerRetsMsgInvalidException(String invalidMsg,Throwable ex){
		super("DRM Server return a invalid msg:" + invalidMsg,ex);
	}
}
