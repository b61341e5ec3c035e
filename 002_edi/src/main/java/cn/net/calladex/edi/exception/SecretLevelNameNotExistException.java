/*
 * Signals a secret level name unknown to the DRM server, quoting the name.
 */
package cn.net.calladex.edi.exception;

/**
 * DRM服务器中，不存在指定的密级
 */
public class SecretLevelNameNotExistException extends DrmException{
	public SecretLevelNameNotExistException(String secretLevelName){
		super("secretLevelName[" + secretLevelName + "] not exist in DRM server！");
	}
}
