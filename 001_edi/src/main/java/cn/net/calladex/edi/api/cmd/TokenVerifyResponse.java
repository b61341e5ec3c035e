/*
 * Response root element that reports whether a token is valid, along with a user id and a
 * department id, each held as a value wrapper.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.ResponseInfo;
import cn.net.calladex.edi.util.ValueBool;
import cn.net.calladex.edi.util.ValueLong;
import cn.net.calladex.edi.util.ValueString;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
public class TokenVerifyResponse extends ResponseInfo {

	/**
	 * Each wrapper is null when the reply leaves out its element, so callers need a null check
	 * before reading the value inside.
	 */
	private ValueBool valid;

	private ValueString userId;

	private ValueLong departmentId;

	public TokenVerifyResponse() {
		super();
	}

	public ValueBool getValid() {
		return valid;
	}

	public void setValid(ValueBool valid) {
		this.valid = valid;
	}

	public ValueString getUserId() {
		return userId;
	}

	public void setUserId(ValueString userId) {
		this.userId = userId;
	}

	public ValueLong getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(ValueLong departmentId) {
		this.departmentId = departmentId;
	}

}
