/*
 * Builds a PermissionLogin request from a user id and password, always with the same fixed
 * permission code, and reads the reply as PermissionLoginResponse.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;
import cn.net.calladex.edi.util.ValueString;

public class LoginCommand implements Command {

	/**
	 * Sent as the permission value on every login request built here.
	 */
	private static final String SDK_PERMISSION = "1805";
	private static final String PERMISSIONLOGIN_SERVICE = "PermissionLogin";
	
	private String userId;
	
	private String password;

	public LoginCommand(String userId, String password) {
		this.userId = userId;
		this.password = password;
	}

	@Override
	public RequestInfo getRequestInfo() {
		PermissionLoginRequest request = new PermissionLoginRequest();
		request.setService(PERMISSIONLOGIN_SERVICE);
		// Unlike the other commands, this one also puts the password in the user element.
		request.setUser(new RequestInfo.User(userId, password));
		request.setPermission(new ValueString(SDK_PERMISSION));
		return request;
	}

	@Override
	public Class<?> getResponseClass() {
		return PermissionLoginResponse.class;
	}

}
