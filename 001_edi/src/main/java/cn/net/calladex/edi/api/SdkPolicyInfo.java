package cn.net.calladex.edi.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * remote sdk policy: file hash and download url
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SdkPolicyInfo {
    private String hash;
    private String downloadUrl;

    public SdkPolicyInfo() {
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
