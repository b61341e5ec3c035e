/*
 * Request body that adds a token value element. JAXB uses the no-argument constructor, and the
 * string constructor wraps the token for TokenVerifyCommand.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;
import cn.net.calladex.edi.util.ValueString;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "request")
public class TokenVerifyRequest extends RequestInfo {
	private ValueString token;

	public TokenVerifyRequest() {
		super();
	}

	public TokenVerifyRequest(String token) {
		super();
		this.token = new ValueString(token);
	}

	public ValueString getToken() {
		return token;
	}

	public void setToken(ValueString token) {
		this.token = token;
	}

}
