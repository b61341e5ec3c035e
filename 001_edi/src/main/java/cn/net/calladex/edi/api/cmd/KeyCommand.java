/*
 * Builds a GetKey request that sends a caller-supplied random key string as its data and maps the
 * reply to GetKeyResponse.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;
import cn.net.calladex.edi.util.ValueString;

public class KeyCommand implements Command {

	private static final String GETKEYSERVICE = "GetKey";
	
	private String rndKey;

	public KeyCommand(String rndKey) {
		this.rndKey = rndKey;
	}

	@Override
	public RequestInfo getRequestInfo() {
		GetKeyRequest request =  new GetKeyRequest();
		request.setService(GETKEYSERVICE);
		// No user element is attached, so only the data value goes with the service name.
		request.setData(new ValueString(rndKey));
		return request;
	}

	@Override
	public Class<?> getResponseClass() {
		return GetKeyResponse.class;
	}

}
