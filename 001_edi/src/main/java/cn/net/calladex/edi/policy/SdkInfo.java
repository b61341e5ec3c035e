package cn.net.calladex.edi.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SdkInfo {

	private String loginName;
	private String password;
	private int permission;
	private Map<String, String> extendsLoginInfo;

	public SdkInfo() {

	}

	public SdkInfo(String loginName, int permission) {
		this.loginName = loginName;
		this.permission = permission;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}

	public Map<String, String> getExtendsLoginInfo() {
		return extendsLoginInfo;
	}

	public void setExtendsLoginInfo(Map<String, String> extendsLoginInfo) {
		this.extendsLoginInfo = extendsLoginInfo;
	}

	@Override
	public String toString() {
		return "SdkInfo [loginName=" + loginName + ", permission=" + permission + "]";
	}
}
