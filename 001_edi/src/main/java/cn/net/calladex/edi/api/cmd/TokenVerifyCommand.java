/*
 * Builds a TokenVerify request from a token string and maps the reply to TokenVerifyResponse.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;

public class TokenVerifyCommand implements Command {

	private static final String SERVICE = "TokenVerify";

	private String token;

	public TokenVerifyCommand(String token) {
		this.token = token;
	}

	@Override
	public RequestInfo getRequestInfo() {
		// The request's own constructor wraps the token, so only the service name is set
		// afterwards.
		TokenVerifyRequest request = new TokenVerifyRequest(token);
		request.setService(SERVICE);
		return request;
	}

	@Override
	public Class<?> getResponseClass() {
		return TokenVerifyResponse.class;
	}

}
