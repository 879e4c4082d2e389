// Stand-in for the host platform: the organization service.
package kd.bos.org.api;

import java.util.List;
import java.util.Map;

public interface IOrgService {
    List<Long> getAllSuperiorOrgs(String viewNumber, long orgId);

    Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds);
}
