/*
 * Builds a GetUserOnlineStatus request from an integer type and a data string; the reply is a
 * boolean result in GetUserOnlineStatusResponse.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;
import cn.net.calladex.edi.util.ValueInt;
import cn.net.calladex.edi.util.ValueString;

public class GetUserOnlineStatusCommand implements Command {

	private static final String SERVICE = "GetUserOnlineStatus";

	private int type;
	private String data;

	public GetUserOnlineStatusCommand(int type, String data) {
		this.type = type;
		this.data = data;
	}

	@Override
	public RequestInfo getRequestInfo() {
		GetUserOnlineStatusRequest request = new GetUserOnlineStatusRequest();
		request.setService(SERVICE);
		// The int is wrapped as an integer value and the string as a string value, so a type of
		// zero is still sent as an element.
		request.setType(new ValueInt(type));
		request.setData(new ValueString(data));
		return request;
	}

	@Override
	public Class<?> getResponseClass() {
		return GetUserOnlineStatusResponse.class;
	}

}
