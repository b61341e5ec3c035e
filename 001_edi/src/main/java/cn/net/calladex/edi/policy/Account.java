/*
 * Holds one user account as bound by Jackson: login name, auth name, user name, user level id,
 * department id and department path, each with a getter and setter. Unknown JSON properties are
 * ignored when reading. The constructors set either the login name alone or the first four fields.
 * Department id and path are filled only through setters or JSON.
 */
package cn.net.calladex.edi.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Account {

	private String loginName;
	private String authName;
	/**
	 * Boxed Long, so it stays null when absent rather than defaulting to 0.
	 */
	private Long userLevelId;
	private String userName;
	private Long departmentId;
	private String departmentPath;

	public Account() {

	}

	public Account(String loginName) {
		this.loginName = loginName;
	}

	public Account(String loginName, String authName, String userName, Long userLevelId) {
		this.loginName = loginName;
		this.authName = authName;
		this.userName = userName;
		this.userLevelId = userLevelId;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getAuthName() {
		return authName;
	}

	public void setAuthName(String authName) {
		this.authName = authName;
	}

	public Long getUserLevelId() {
		return userLevelId;
	}

	public void setUserLevelId(Long userLevelId) {
		this.userLevelId = userLevelId;
	}

	public Long getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(Long departmentId) {
		this.departmentId = departmentId;
	}

	public String getDepartmentPath() {
		return departmentPath;
	}

	public void setDepartmentPath(String departmentPath) {
		this.departmentPath = departmentPath;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String toString() {
		// Prints all six fields, showing unset ones as null.
		return "Account [loginName=" + loginName + ", authName=" + authName + ", userLevelId=" + userLevelId + ", userName=" + userName + ", departmentId=" + departmentId + ", departmentPath=" + departmentPath + "]";
	}
}
