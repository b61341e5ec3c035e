/*
 * Request body marshalled under the request root element that adds an ipAddr value element to the
 * common request fields; JAXB uses the no-argument constructor.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;
import cn.net.calladex.edi.util.ValueString;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "request")
public class GetOnlineUserByIpAddrRequest extends RequestInfo {
	
	private ValueString ipAddr;

	public GetOnlineUserByIpAddrRequest() {
		super();
	}

	public ValueString getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(ValueString ipAddr) {
		this.ipAddr = ipAddr;
	}

}
