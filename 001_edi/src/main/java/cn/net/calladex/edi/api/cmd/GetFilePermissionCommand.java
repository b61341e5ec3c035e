/*
 * Builds a GetFilePermission request that carries a header string on behalf of a login name, and
 * reads the reply as GetFilePermissionResponse.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;
import cn.net.calladex.edi.util.ValueString;

public class GetFilePermissionCommand implements Command {

	private static final String SERVICE = "GetFilePermission";
	
	private String header;
	
	private String loginName;

	public GetFilePermissionCommand(String header, String loginName) {
		this.header = header;
		this.loginName = loginName;
	}

	@Override
	public RequestInfo getRequestInfo() {
		GetFilePermissionRequest request =  new GetFilePermissionRequest();
		request.setService(SERVICE);
		// Only the login name is set on the user element, so no password is sent with this
		// request.
		request.setUser(new RequestInfo.User(loginName));
		request.setHeader(new ValueString(header));
		return request;
	}

	@Override
	public Class<?> getResponseClass() {
		return GetFilePermissionResponse.class;
	}

}
