/*
 * Response root element whose permission is read into an integer value wrapper, which stays null
 * if the reply has no permission element.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.ResponseInfo;
import cn.net.calladex.edi.util.ValueInt;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
public class GetFilePermissionResponse extends ResponseInfo {
	private ValueInt permission;

	public GetFilePermissionResponse() {
		super();
	}

	public ValueInt getPermission() {
		return permission;
	}

	public void setPermission(ValueInt permission) {
		this.permission = permission;
	}
	
}
