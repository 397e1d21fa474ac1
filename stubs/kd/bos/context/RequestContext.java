// Stand-in for the platform: the current user, organisation and account, read from the
// scenario's context.
package kd.bos.context;

import java.util.Map;

import host.Store;

public class RequestContext {

    private final Map<String, Object> context;

    private RequestContext(Map<String, Object> context) {
        this.context = context;
    }

    public static RequestContext get() {
        return new RequestContext(Store.context());
    }

    public long getCurrUserId() {
        return number("userId");
    }

    public long getOrgId() {
        return number("orgId");
    }

    public String getAccountId() {
        Object v = context.get("accountId");
        return v == null ? null : v.toString();
    }

    public String getTraceId() {
        return String.valueOf(context.getOrDefault("traceId", "trace"));
    }

    private long number(String key) {
        Object v = context.get(key);
        return v == null ? 0L : Long.parseLong(v.toString());
    }
}
