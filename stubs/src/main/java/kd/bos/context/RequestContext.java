// Stand-in for the host platform: the current request's user and organization, set by the
// program that runs the plug-ins (the example, a test).
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext();

    private long currUserId;
    private long orgId;
    private String tenantId = "tenant";
    private String accountId = "account";

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
