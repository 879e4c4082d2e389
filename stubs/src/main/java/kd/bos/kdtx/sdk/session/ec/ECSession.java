// Stand-in for the host platform: an eventually-consistent distributed-transaction session. The
// stand-in runs in one process with no coordinator: it keeps what is registered and drops it on
// rollback; nothing is sent to other services.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;

public class ECSession {
    private final String name;
    private DBRoute dbRoute;
    private String businessType;
    private List<String> businessInfo;
    private final List<Object[]> registered = new ArrayList<>();

    public ECSession(String name) {
        this.name = name;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public void setBusinessInfo(List<String> businessInfo) {
        this.businessInfo = businessInfo;
    }

    public void begin(boolean async) {
    }

    public void register(String cloudId, String appId, String serviceName, Object param, Object callback, String key) {
        registered.add(new Object[] { cloudId, appId, serviceName, param, callback, key });
    }

    public void rollback() {
        registered.clear();
    }
}
