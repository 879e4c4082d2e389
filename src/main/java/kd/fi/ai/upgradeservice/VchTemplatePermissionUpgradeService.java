/*
 * Grants one further permission item on the "ai_vchtemplate" entity before upgrade SQL runs. All
 * work happens in a new transaction. Any exception marks it for rollback and is reported through
 * the returned result rather than thrown.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class VchTemplatePermissionUpgradeService implements IUpgradeService{
    private static final String iepAppId = "3815fd11000209ac" ;
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String curVersion, String upgradeVersion, String tempTableSuffix,
		String classFullName) {
        UpgradeResult upgradeResult = new UpgradeResult();
		try(TXHandle h = TX.requiresNew()) {
            try {
                PermissionUpgradeServiceImpl perService = new PermissionUpgradeServiceImpl();
                addVchTemplatePermission(perService);
            }catch (Exception e){
                // Marking rollback before the handle closes means no grant is kept when a later
                // call fails.
                h.markRollback();
                upgradeResult.setSuccess(false);
                upgradeResult.setErrorInfo("VchTemplatePermissionUpgradeService" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
		return upgradeResult;
	}

    private void addVchTemplatePermission(PermissionUpgradeServiceImpl perService) {
        String newEntity = "ai_vchtemplate" ;

        List<String> newPers = new ArrayList<>() ;
        newPers.add("2NJ5XVVCMBCL");

        // Repeated for three app pairings: this literal equals iepAppId, so it fills both app
        // slots here, then "ai" with iepAppId, then "ai" twice.
        perService.addPermItemsByExistPermItem("4730fc9f000004ae", newEntity,
                "3815fd11000209ac", newEntity, iepAppId, newPers);

        perService.addPermItemsByExistPermItem("4730fc9f000004ae", newEntity,
                "ai", newEntity, iepAppId, newPers);

        perService.addPermItemsByExistPermItem("4730fc9f000004ae", newEntity,
                "ai", newEntity, "ai", newPers);

    }
}
