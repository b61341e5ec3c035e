/*
 * Request body written under the request root element that adds an app symbol value to the common
 * request fields.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;
import cn.net.calladex.edi.util.ValueString;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "request")
public class GetEncryptInfoRequest extends RequestInfo {
	private ValueString appSymbol;

	public ValueString getAppSymbol() {
		return appSymbol;
	}

	public void setAppSymbol(ValueString appSymbol) {
		this.appSymbol = appSymbol;
	}
}
