// Stand-in for the platform's RequestContext: the caller's account, tenant, user, session, client and language, one per thread.
package kd.bos.context;

public class RequestContext implements Cloneable {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId;
    private String tenantId;
    private String userId;
    private String uid;
    private String globalSessionId;
    private String traceId;
    private String client = "web";
    private String lang = "zh_CN";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    /** Puts a copy of the given context on this thread and answers the copy. */
    public static RequestContext copyAndSet(RequestContext rc) {
        try {
            RequestContext copy = (RequestContext) rc.clone();
            CURRENT.set(copy);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public long getCurrUserId() { return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId); }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getGlobalSessionId() { return globalSessionId; }
    public void setGlobalSessionId(String globalSessionId) { this.globalSessionId = globalSessionId; }
    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }
    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
}
