package kd.fi.ai.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * General ledger parameters and account kinds.
 */
public final class GLUtil {

    /**
     * Passed as the app id when loading, so only general ledger parameters are read.
     */
    private static final String APP_GL = "gl";

    /**
     * View type of the accounting orgs.
     */
    private static final String VIEW_ACCOUNTING = "10";

    private GLUtil() {
    }

    /**
     * A yes/no parameter of the general ledger for the org; the default when it is not set.
     */
    public static boolean getBooleanParam(String key, Long orgId, boolean defaultValue) {
        // Without an org no parameter is loaded and the default is returned.
        if (orgId == null) {
            return defaultValue;
        }
        AppParam param = new AppParam();
        param.setAppId(APP_GL);
        param.setViewType(VIEW_ACCOUNTING);
        param.setOrgId(orgId);
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(param, key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A text value is true only for "true" in any case or "1" after trimming; "yes" or "0"
        // give false, not the default.
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * Whether the account (bd_accountview record) is a cash, bank or cash equivalent account.
     */
    public static boolean isCashAcct(DynamicObject account) {
        return flag(account, "iscash") || flag(account, "isbank") || flag(account, "iscashequivalent");
    }

    /**
     * Whether the account is a profit and loss account (its profit and loss type is set).
     */
    public static boolean isPLAcct(DynamicObject account) {
        // An account type without the pltype property never counts as profit and loss.
        if (account == null || !account.containsProperty("pltype")) {
            return false;
        }
        String plType = account.getString("pltype");
        // Blank or "0" means no profit and loss type; " 0 " is trimmed first and gives false.
        return plType != null && !plType.trim().isEmpty() && !"0".equals(plType.trim());
    }

    private static boolean flag(DynamicObject account, String name) {
        // A missing property reads as false instead of being passed to getBoolean.
        return account != null && account.containsProperty(name) && account.getBoolean(name);
    }
}
