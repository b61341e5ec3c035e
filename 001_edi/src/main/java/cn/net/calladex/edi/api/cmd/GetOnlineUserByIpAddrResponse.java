/*
 * Response root element that returns a user id for the queried IP address as a string value
 * wrapper, which is null when the element is absent.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.ResponseInfo;
import cn.net.calladex.edi.util.ValueString;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
public class GetOnlineUserByIpAddrResponse extends ResponseInfo {
	private ValueString userId;

	public GetOnlineUserByIpAddrResponse() {
		super();
	}

	public ValueString getUserId() {
		return userId;
	}

	public void setUserId(ValueString userId) {
		this.userId = userId;
	}
}
