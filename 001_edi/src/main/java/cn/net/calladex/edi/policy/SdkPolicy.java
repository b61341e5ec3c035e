/*
 * Serves as the Jackson-bound root of a policy document. It holds a KeyInfo, an SdkInfo, a dynamic
 * key string, and lists of accounts, departments, per-level auth info, secret levels, user levels
 * and SDK accounts. It has only field accessors, and nothing here cross-checks the lists against
 * each other. Unknown JSON properties are skipped. With only the implicit no-arg constructor,
 * every field starts null until Jackson or a setter fills it.
 */
package cn.net.calladex.edi.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SdkPolicy {
	private KeyInfo keyInfo;
	private SdkInfo sdkInfo;

	private String dynamicKey;

	/**
	 * Setters store the given list reference and getters return it, so later changes to a list are
	 * seen through this object.
	 */
	private List<Account> accounts;
	private List<Department> departments;
	private List<UserLevelAuthInfo> authInfos;
	private List<SecretLevelInfo> secretLevelInfos;
	private List<UserLevelInfo> userLevelInfos;
	private List<SdkAccount> sdkAccounts;

	public KeyInfo getKeyInfo() {
		return keyInfo;
	}

	public void setKeyInfo(KeyInfo keyInfo) {
		this.keyInfo = keyInfo;
	}

	public SdkInfo getSdkInfo() {
		return sdkInfo;
	}

	public void setSdkInfo(SdkInfo sdkInfo) {
		this.sdkInfo = sdkInfo;
	}

	public List<Account> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<Account> accounts) {
		this.accounts = accounts;
	}

	public List<UserLevelAuthInfo> getAuthInfos() {
		return authInfos;
	}

	public void setAuthInfos(List<UserLevelAuthInfo> authInfos) {
		this.authInfos = authInfos;
	}

	public List<SecretLevelInfo> getSecretLevelInfos() {
		return secretLevelInfos;
	}

	public void setSecretLevelInfos(List<SecretLevelInfo> secretLevelInfos) {
		this.secretLevelInfos = secretLevelInfos;
	}

	public List<UserLevelInfo> getUserLevelInfos() {
		return userLevelInfos;
	}

	public void setUserLevelInfos(List<UserLevelInfo> userLevelInfos) {
		this.userLevelInfos = userLevelInfos;
	}

	public List<Department> getDepartments() {
		return departments;
	}

	public void setDepartments(List<Department> departments) {
		this.departments = departments;
	}

	public String getDynamicKey() {
		return dynamicKey;
	}

	public void setDynamicKey(String dynamicKey) {
		this.dynamicKey = dynamicKey;
	}

	public List<SdkAccount> getSdkAccounts() {
		return sdkAccounts;
	}

	public void setSdkAccounts(List<SdkAccount> sdkAccounts) {
		this.sdkAccounts = sdkAccounts;
	}
}
