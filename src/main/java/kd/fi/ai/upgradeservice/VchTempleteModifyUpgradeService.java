/*
 * Adds one permission item to the "ai_vchtemplate" entity, based on the existing item AddPer, as
 * an upgrade step before SQL runs. It uses the same transaction-and-result pattern as the other
 * upgrade services. A failure rolls back all three grants and returns an unsuccessful result with
 * the stack trace.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class VchTempleteModifyUpgradeService implements IUpgradeService{
    private static final String AddPer = "47156aff000000ac";
    private static final String iepAppId = "3815fd11000209ac" ;
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String curVersion, String upgradeVersion, String tempTableSuffix,
		String classFullName) {
        UpgradeResult upgradeResult = new UpgradeResult();
		try(TXHandle h = TX.requiresNew()) {
            try {
                PermissionUpgradeServiceImpl perService = new PermissionUpgradeServiceImpl();
                addVchTempPer(perService);
            }catch (Exception e){
                h.markRollback();
                upgradeResult.setSuccess(false);
                // The fixed prefix lets this service's failure be told apart in upgrade logs.
                upgradeResult.setErrorInfo("VchTempleteUpdateFailed" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
		return upgradeResult;
	}

    private void addVchTempPer(PermissionUpgradeServiceImpl perService) {
        List<String> newPers = new ArrayList<>() ;
        newPers.add("4715a0df000000ac");
        String newEntity = "ai_vchtemplate" ;
        // Called three times with the same entity and item list, varying only the two app
        // arguments: iepAppId twice, "ai" then iepAppId, then "ai" twice.
        perService.addPermItemsByExistPermItem(AddPer, newEntity, iepAppId,
                newEntity, iepAppId, newPers);

        perService.addPermItemsByExistPermItem(AddPer, newEntity, "ai", newEntity, iepAppId, newPers);

        perService.addPermItemsByExistPermItem(AddPer, newEntity, "ai", newEntity, "ai", newPers);

    }
}
