/*
 * Builds a GetOnlineUserByIpAddr request from an IP address and names
 * GetOnlineUserByIpAddrResponse as the reply type.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;
import cn.net.calladex.edi.util.ValueString;

public class GetOnlineUserByIpAddrCommand implements Command {

	private static final String SERVICE = "GetOnlineUserByIpAddr";
	
	private String ipAddr;

	public GetOnlineUserByIpAddrCommand(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	@Override
	public RequestInfo getRequestInfo() {
		GetOnlineUserByIpAddrRequest request =  new GetOnlineUserByIpAddrRequest();
		// No user element is set, so the IP address alone goes with the service name.
		request.setService(SERVICE);
		request.setIpAddr(new ValueString(ipAddr));
		return request;
	}

	@Override
	public Class<?> getResponseClass() {
		return GetOnlineUserByIpAddrResponse.class;
	}

}
