/*
 * Request body marshalled under the request root element that adds a type integer value and a data
 * string value to the common request fields.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;
import cn.net.calladex.edi.util.ValueInt;
import cn.net.calladex.edi.util.ValueString;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "request")
public class GetUserOnlineStatusRequest extends RequestInfo {

	private ValueInt type;
	private ValueString data;

	public GetUserOnlineStatusRequest() {
		super();
	}

	public ValueInt getType() {
		return type;
	}

	public void setType(ValueInt type) {
		this.type = type;
	}

	public ValueString getData() {
		return data;
	}

	public void setData(ValueString data) {
		this.data = data;
	}

}
