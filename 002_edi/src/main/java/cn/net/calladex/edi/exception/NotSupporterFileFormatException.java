/*
 * Signals an unsupported file format, always with the same fixed message.
 */
package cn.net.calladex.edi.exception;

public class NotSupporterFileFormatException extends DrmException{
	public NotSupporterFileFormatException(){
		super("Not supporter file format !");
	}
}
