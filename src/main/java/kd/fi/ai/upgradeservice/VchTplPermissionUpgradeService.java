/*
 * Copies a batch of eleven permission items onto the "ai_vchtemplate" entity in one call, using
 * "ai_accountmaptype" as the source entity. It runs as a pre-SQL upgrade step inside a new
 * transaction. Any exception rolls back the transaction and is reported in the returned result.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class VchTplPermissionUpgradeService implements IUpgradeService{
    /**
     * This is passed as the first argument of the single grant call, and the same id also appears
     * first in the item list.
     */
    private static final String viewPer = "47150e89000000ac";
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
                upgradeResult.setErrorInfo("AcctMapTypeMultiAcctTabUpdateFailed" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
		return upgradeResult;
	}

    private void addVchTempPer(PermissionUpgradeServiceImpl perService) {
        // The list order follows the insertion order below, and the whole list goes to one call.
        List<String> newPers = new ArrayList<>() ;
        newPers.add("47150e89000000ac");
        newPers.add("47156aff000000ac");
        newPers.add("4715a0df000000ac");
        newPers.add("4715e1f1000000ac");
        newPers.add("4730fc9f000003ae");
        newPers.add("4730fc9f000004ae");
        newPers.add("4730fc9f000020ae");
        newPers.add("80513208000000ac");
        newPers.add("80513209000000ac");
        newPers.add("47160c2b000000ac");
        newPers.add("4730fc5d000000ac");
        String newEntity = "ai_vchtemplate" ;
        // Unlike the other services, the source entity differs from the target entity, and
        // iepAppId fills both app positions.
        perService.addPermItemsByExistPermItem(viewPer, "ai_accountmaptype", iepAppId,
                newEntity, iepAppId, newPers);
    }
}
