/*
 * Request body that adds a single data value element to the common request fields; KeyCommand
 * fills it with its random key string.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;
import cn.net.calladex.edi.util.ValueString;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "request")
public class GetKeyRequest extends RequestInfo {

	private ValueString data;
	
	public GetKeyRequest() {
		super();
	}

	public ValueString getData() {
		return data;
	}

	public void setData(ValueString data) {
		this.data = data;
	}
	
}
