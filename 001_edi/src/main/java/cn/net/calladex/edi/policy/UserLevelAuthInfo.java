/*
 * Serializable, Jackson-bound rule set for one user level. It holds the level id and number, a
 * default auto-encrypt level, an owner permission, a combine flag and a list of per-secret-level
 * entries. Each nested SecretLevelAuth pairs a level with a permission int and two owner-only
 * flags. Unknown JSON properties are skipped in both classes.
 */
package cn.net.calladex.edi.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLevelAuthInfo implements Serializable {
	/**
	 * A fixed serialVersionUID keeps Java-serialized forms readable after recompiling, as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 4652352054349452807L;

	/**
	 * Boxed Long, null with the no-arg constructor; the int fields start at 0 and combineCaculate
	 * at false.
	 */
	private Long userLevelId;
	private int userLevel;
	private int defaultAutoEncryptLevel;
	private int ownerPermission;
	private boolean combineCaculate;
	private List<SecretLevelAuth> secretLevelAuth;

	public UserLevelAuthInfo() {
	}

	/**
	 * Assigns all six fields, storing the list reference as given rather than a copy.
	 */
	public UserLevelAuthInfo(Long userLevelId, int userLevel, int defaultAutoEncryptLevel, int ownerPermission, boolean combineCaculate, List<SecretLevelAuth> secretLevelAuth) {
		this.userLevelId = userLevelId;
		this.userLevel = userLevel;
		this.defaultAutoEncryptLevel = defaultAutoEncryptLevel;
		this.combineCaculate = combineCaculate;
		this.ownerPermission = ownerPermission;
		this.secretLevelAuth = secretLevelAuth;
	}

	/**
	 * Sets only the id; the other fields keep their defaults of 0, false and null.
	 */
	public UserLevelAuthInfo(Long userLevelId) {
		this.userLevelId = userLevelId;
	}

	public Long getUserLevelId() {
		return userLevelId;
	}

	public void setUserLevelId(Long userLevelId) {
		this.userLevelId = userLevelId;
	}

	public int getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(int userLevel) {
		this.userLevel = userLevel;
	}

	public int getDefaultAutoEncryptLevel() {
		return defaultAutoEncryptLevel;
	}

	public void setDefaultAutoEncryptLevel(int defaultAutoEncryptLevel) {
		this.defaultAutoEncryptLevel = defaultAutoEncryptLevel;
	}

	public List<SecretLevelAuth> getSecretLevelAuth() {
		return secretLevelAuth;
	}

	public void setSecretLevelAuth(List<SecretLevelAuth> secretLevelAuth) {
		this.secretLevelAuth = secretLevelAuth;
	}

	public int getOwnerPermission() {
		return ownerPermission;
	}

	public void setOwnerPermission(int ownerPermission) {
		this.ownerPermission = ownerPermission;
	}

	public boolean isCombineCaculate() {
		return combineCaculate;
	}

	public void setCombineCaculate(boolean combineCaculate) {
		this.combineCaculate = combineCaculate;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SecretLevelAuth {
		private int level;
		private int permission;
		private boolean onlyDocOwnerDecrypt;
		private boolean onlyDocOwnerChange;

		public SecretLevelAuth() {
		}

		/**
		 * Both owner-only flags start false with this constructor.
		 */
		public SecretLevelAuth(int level, int permission) {
			this.level = level;
			this.permission = permission;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public int getPermission() {
			return permission;
		}

		public void setPermission(int permission) {
			this.permission = permission;
		}

		public boolean isOnlyDocOwnerDecrypt() {
			return onlyDocOwnerDecrypt;
		}

		public void setOnlyDocOwnerDecrypt(boolean onlyDocOwnerDecrypt) {
			this.onlyDocOwnerDecrypt = onlyDocOwnerDecrypt;
		}

		public boolean isOnlyDocOwnerChange() {
			return onlyDocOwnerChange;
		}

		public void setOnlyDocOwnerChange(boolean onlyDocOwnerChange) {
			this.onlyDocOwnerChange = onlyDocOwnerChange;
		}

		@Override
		public String toString() {
			// Prints only level and permission; the two owner-only flags are left out.
			return "SecretLevelAuth [level=" + level + ", permission=" + permission + "]";
		}
	}

	@Override
	public String toString() {
		// Omits userLevelId and combineCaculate; the list is printed through its own toString,
		// which calls each SecretLevelAuth.toString.
		return "UserLevelAuthInfo [userLevel=" + userLevel + ", defaultAutoEncryptLevel=" + defaultAutoEncryptLevel + ", ownerPermission=" + ownerPermission + ", secretLevelAuth=" + secretLevelAuth + "]";
	}
}
