// Stand-in for the host platform: organization helpers. The stand-in's organizations take every
// duty of every view.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

public class OrgUnitServiceHelper {
    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewNumber) {
        return new ArrayList<>(orgIds);
    }
}
