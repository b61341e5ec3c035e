/*
 * Request body under the request root element that adds a permission string value, set by
 * LoginCommand, to the common request fields.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;
import cn.net.calladex.edi.util.ValueString;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "request")
public class PermissionLoginRequest extends RequestInfo {

	private ValueString permission;
	
	public PermissionLoginRequest() {
		super();
	}

	public ValueString getPermission() {
		return permission;
	}

	public void setPermission(ValueString permission) {
		this.permission = permission;
	}
	
}
