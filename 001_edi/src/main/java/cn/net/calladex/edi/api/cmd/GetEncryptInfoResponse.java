/*
 * Maps a response root element whose nested encryptInfo carries an author id, a department id and
 * a secret level id.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.ResponseInfo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
public class GetEncryptInfoResponse extends ResponseInfo {

	private EncryptInfo encryptInfo;

	public EncryptInfo getEncryptInfo() {
		return encryptInfo;
	}

	public void setEncryptInfo(EncryptInfo encryptInfo) {
		this.encryptInfo = encryptInfo;
	}

	/**
	 * Holds its three values as XML attributes of the encryptInfo element; the no-argument
	 * constructor lets JAXB create it before filling it through the setters.
	 */
	@XmlRootElement(name = "encryptInfo")
	public static class EncryptInfo implements Serializable {
		private static final long serialVersionUID = 6319029950901874847L;

		private String authorId;
		private int departmentId;
		private int secretLevelId;

		public EncryptInfo() {
		}

		public EncryptInfo(String authorId, int departmentId, int secretLevelId) {
			this.authorId = authorId;
			this.departmentId = departmentId;
			this.secretLevelId = secretLevelId;
		}

		/**
		 * Attributes are bound through the getters, so a missing departmentId or secretLevelId
		 * attribute leaves that int at zero and a missing authorId leaves null.
		 */
		@XmlAttribute
		public String getAuthorId() {
			return authorId;
		}

		public void setAuthorId(String authorId) {
			this.authorId = authorId;
		}

		@XmlAttribute
		public int getDepartmentId() {
			return departmentId;
		}

		public void setDepartmentId(int departmentId) {
			this.departmentId = departmentId;
		}

		@XmlAttribute
		public int getSecretLevelId() {
			return secretLevelId;
		}

		public void setSecretLevelId(int secretLevelId) {
			this.secretLevelId = secretLevelId;
		}

		/**
		 * Prints all three fields in one bracketed line.
		 */
		@Override
		public String toString() {
			return "EncryptInfo [authorId=" + authorId + ", departmentId="
					+ departmentId + ", secretLevelId=" + secretLevelId + "]";
		}

	}

}
