/*
 * Response root element whose result is a boolean value wrapper; the field stays null when the
 * reply carries no result element.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.ResponseInfo;
import cn.net.calladex.edi.util.ValueBool;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
public class GetUserOnlineStatusResponse extends ResponseInfo {

	private ValueBool result;

	public GetUserOnlineStatusResponse() {
		super();
	}

	public ValueBool getResult() {
		return result;
	}

	public void setResult(ValueBool result) {
		this.result = result;
	}
}
