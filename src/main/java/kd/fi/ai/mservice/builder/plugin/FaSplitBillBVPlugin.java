/*
 * Supplies, through getErrorMsg, the localized message that asset-split source-card and
 * non-source-card lines share an account, have opposite debit and credit and equal amounts, so no
 * voucher is needed.
 */
package kd.fi.ai.mservice.builder.plugin;

import kd.bos.dataentity.resource.ResManager;

public class FaSplitBillBVPlugin extends AbstractFaBillBVPlugin{

	@Override
	String getErrorMsg() {
		return ResManager.loadKDString("资产拆分源卡片和非源卡片科目相同，借贷相反，金额相同，无需生成凭证。",
				"FaSplitBillBVPlugin_0", "fi-ai-mservice",
				new Object[0]);
	}

}
