// Stand-in for the host platform's licence service. It always refuses: no module is licensed
// and no user is in a licence group.
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Set;

import kd.bos.license.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkUserInGroup(long userId, Long groupId) {
        return new LicenseCheckResult(false);
    }

    public static Set<String> getLicenseModules() {
        return Collections.emptySet();
    }
}
