/*
 * Request body under the request root element that adds a header value element to the shared
 * request fields; JAXB instantiates it through the no-argument constructor.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;
import cn.net.calladex.edi.util.ValueString;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "request")
public class GetFilePermissionRequest extends RequestInfo {
	private ValueString header;
	
	public GetFilePermissionRequest() {
		super();
	}

	public ValueString getHeader() {
		return header;
	}

	public void setHeader(ValueString header) {
		this.header = header;
	}
}
