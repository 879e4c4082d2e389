// Stand-in for the host platform: the accounts of an account-table versioning, old account id to
// new account id.
package kd.bos.ext.fi.accountref;

import java.util.LinkedHashMap;
import java.util.Map;

public class AccountRef {
    private Map<Long, Long> oldAndNewAccountRef = new LinkedHashMap<>();

    public Map<Long, Long> getOldAndNewAccountRef() {
        return oldAndNewAccountRef;
    }

    public void setOldAndNewAccountRef(Map<Long, Long> oldAndNewAccountRef) {
        this.oldAndNewAccountRef = oldAndNewAccountRef;
    }
}
