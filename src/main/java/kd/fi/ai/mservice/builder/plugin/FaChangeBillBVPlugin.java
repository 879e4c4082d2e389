/*
 * Fixed-asset change-bill voucher plugin; it only supplies the localized message shown when the
 * change voucher nets to zero per account and group.
 */
package kd.fi.ai.mservice.builder.plugin;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description: 生成固定资产变更凭证插件
 */
public class FaChangeBillBVPlugin extends AbstractFaBillBVPlugin {

    @Override
    String getErrorMsg() {
        return ResManager.loadKDString("变更前后科目相同、借贷相反、金额相同，无需生成凭证", "FaChangeBillBVPlugin_0", "fi-ai-mservice", new Object[0]);
    }
}
