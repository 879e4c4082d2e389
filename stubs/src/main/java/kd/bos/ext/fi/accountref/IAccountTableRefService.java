// Stand-in for the host platform: a service the account-table versioning calls when a new
// version of an account table is enabled or disabled for an organization.
package kd.bos.ext.fi.accountref;

import java.util.Date;

public interface IAccountTableRefService {

    CheckResult enableCheck(long orgId, Date enableDate, AccountTableRef accountIdRef);

    void enable(long orgId, Date enableDate, AccountTableRef accountIdRef);

    CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef);

    void disable(long orgId, Date disableDate, AccountTableRef accountIdRef);
}
