/*
 * Supplies, through getErrorMsg, the localized message that asset-merge transfer-in and
 * transfer-out lines share an account, have opposite debit and credit and equal amounts, so no
 * voucher is needed.
 */
package kd.fi.ai.mservice.builder.plugin;

import kd.bos.dataentity.resource.ResManager;

public class FaMergeBillBVPlugin  extends AbstractFaBillBVPlugin {
	@Override
	String getErrorMsg() {

		return ResManager.loadKDString("资产合并转入转出科目相同、借贷相反、金额相同，无需生成凭证", "FaMergeBillBVPlugin_0", "fi-ai-mservice",
				new Object[0]);
	}

}
