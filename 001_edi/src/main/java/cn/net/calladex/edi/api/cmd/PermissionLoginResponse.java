/*
 * Maps a login response whose access element gives, as XML attributes, whether access is allowed,
 * the login name, the display name and the department id.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.ResponseInfo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
public class PermissionLoginResponse extends ResponseInfo {

	/**
	 * Created eagerly, so getAccess returns an object whose allow is false and whose other values
	 * are null before any reply fills it, unless setAccess is given null.
	 */
	private AssessInfo access = new AssessInfo();

	public AssessInfo getAccess() {
		return access;
	}

	public void setAccess(AssessInfo access) {
		this.access = access;
	}

	/**
	 * departmentId is a Long, so a missing attribute leaves it null, while a missing allow
	 * attribute leaves it false.
	 */
	public static class AssessInfo implements Serializable {
		
		private static final long serialVersionUID = 682040744117965808L;
		
		private boolean allow;
		private String loginName;
		private String displayName;
		private Long departmentId;

		@XmlAttribute
		public boolean isAllow() {
			return allow;
		}

		public void setAllow(boolean allow) {
			this.allow = allow;
		}

		@XmlAttribute
		public String getLoginName() {
			return loginName;
		}

		public void setLoginName(String loginName) {
			this.loginName = loginName;
		}

		@XmlAttribute
		public Long getDepartmentId() {
			return departmentId;
		}

		public void setDepartmentId(Long departmentId) {
			this.departmentId = departmentId;
		}

		@XmlAttribute
		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

	}

}
