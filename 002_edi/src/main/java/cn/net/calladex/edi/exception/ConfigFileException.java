/*
 * Signals a bad configuration file; the message starts with the file name.
 */
package cn.net.calladex.edi.exception;

public class ConfigFileException extends DrmException{
	public ConfigFileException(String fileName) {
		super(fileName + " (配置文件错误!");
	}
}
