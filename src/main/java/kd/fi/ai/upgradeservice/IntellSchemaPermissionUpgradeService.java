/*
 * Adds two permission items to the gl_intellexecschema entity under the iepAppId application,
 * keyed on the view permission id, through PermissionUpgradeServiceImpl. The work runs in a new
 * transaction that is marked for rollback if the call throws, and the failure with its stack trace
 * is returned in the UpgradeResult.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class IntellSchemaPermissionUpgradeService implements IUpgradeService {
    /**
     * 查看权限
     */
    private static final String viewPer = "47150e89000000ac";

    /**
     * 智能引擎
     */
    private static final String iepAppId = "3815fd11000209ac";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle han = TX.requiresNew()) {
            try {
                PermissionUpgradeServiceImpl perService = new PermissionUpgradeServiceImpl();
                addIntellexecSchemaPer(perService);

            } catch (Exception exc) {
                han.markRollback();
                result.setSuccess(false);
                result.setErrorInfo("AcctMapTypeMultiAcctTabUpdateFailed" + ExceptionUtils.getExceptionStackTraceMessage(exc));
            }
        }
        return result;
    }

    /**
     * 增加智能引擎权限
     */
    private void addIntellexecSchemaPer(PermissionUpgradeServiceImpl perService) {

        String entityId = "gl_intellexecschema";

        List<String> newPer = new ArrayList<>();
        newPer.add("4715e1f1000000ac");
        newPer.add("KT5ME2G3V98");

        // iepAppId is passed as both the third and the fifth argument, whereas
        // AiPermissionUpgradeService passes "ai" as the third.
        perService.addPermItemsByExistPermItem(viewPer, entityId, iepAppId, entityId, iepAppId, newPer);
    }
}
