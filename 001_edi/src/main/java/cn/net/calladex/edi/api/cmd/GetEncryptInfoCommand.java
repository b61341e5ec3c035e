/*
 * Builds a GetEncryptInfo request for one user and application symbol, and names
 * GetEncryptInfoResponse as the type its reply maps to.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;
import cn.net.calladex.edi.util.ValueString;

public class GetEncryptInfoCommand implements Command {

	private static final String SERVICE = "GetEncryptInfo";

	private String appSymbol;

	private String userId;

	public GetEncryptInfoCommand(String appSymbol, String userId) {
		this.appSymbol = appSymbol;
		this.userId = userId;
	}

	@Override
	public RequestInfo getRequestInfo() {
		GetEncryptInfoRequest request = new GetEncryptInfoRequest();
		request.setService(SERVICE);
		// The user id goes into the shared user element, while the app symbol is wrapped as a
		// value element that only this request has.
		request.setUser(new RequestInfo.User(userId));
		request.setAppSymbol(new ValueString(appSymbol));
		return request;
	}

	@Override
	public Class<?> getResponseClass() {
		return GetEncryptInfoResponse.class;
	}

}
