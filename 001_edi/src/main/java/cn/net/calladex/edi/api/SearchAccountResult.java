/*
 * Holds one supplier account entry from the JSON list that listAllSuppliers parses, adding login
 * name, ukey count and mdm id to the fields kept by SearchResult. Jackson builds it through the
 * empty constructor and setters, and the annotation makes unknown JSON properties be skipped
 * instead of failing the parse. Both constructors that take arguments pass the same fixed first
 * value 3 to SearchResult along with id, name and path.
 */
package cn.net.calladex.edi.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchAccountResult extends SearchResult {

    private String loginName;
    private long ukeyCount;
    private String mdmId;

    public SearchAccountResult() {
    }

    /**
     * With this constructor ukeyCount stays 0 and mdmId stays null.
     */
    public SearchAccountResult(Long id, String name, String path, String loginName) {
        super(3, id, name, path);
        this.loginName = loginName;
    }

    public SearchAccountResult(Long id, String name, String path, String loginName, long ukeyCount, String mdmId) {
        super(3, id, name, path);
        this.loginName = loginName;
        this.ukeyCount = ukeyCount;
        this.mdmId = mdmId;
    }

    public String getLoginName() {
        return loginName;
    }

    public long getUkeyCount() {
        return ukeyCount;
    }

    public void setUkeyCount(long ukeyCount) {
        this.ukeyCount = ukeyCount;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getMdmId() {
        return mdmId;
    }

    public void setMdmId(String mdmId) {
        this.mdmId = mdmId;
    }

    @Override
    public String toString() {
        // The inherited fields come last, from SearchResult's toString after the closing brace.
        return "SearchAccountResult{" +
                "loginName='" + loginName + '\'' +
                ", ukeyCount=" + ukeyCount +
                ", mdmId='" + mdmId + '\'' +
                "} " + super.toString();
    }
}
