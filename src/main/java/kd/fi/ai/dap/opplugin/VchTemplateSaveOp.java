/*
 * Refreshes DAP caches after voucher templates are saved. For each template it clears the template
 * cache, rebuilds the template from its fxml, loads its business fields into the DAP config for
 * its source bill and event class, and writes that config back. The order matters: clearing first
 * makes getTemplate build the template from the saved fxml.
 */
package kd.fi.ai.dap.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;

public class VchTemplateSaveOp extends AbstractOperationServicePlugIn {
    public VchTemplateSaveOp() {

    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> keys = e.getFieldKeys();
        // The reference and its id are loaded so the source bill key is available in
        // endOperationTransaction.
        keys.add("fsourcebill");
        keys.add("fsourcebill.id");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] tps = e.getDataEntities();
        for (DynamicObject tp : tps) {
            DapCache.clearTemplateCache(tp.getLong("id"));
            //更新凭证日志系统字段缓存
            VCHTemplate template = DapCache.getTemplate(tp.getLong("id"), tp.getString("fxml"));
            String entityKey = tp.getString("fsourcebill.id");
            // The config is found by the source bill and the event class taken from the rebuilt
            // template, not from a field on the saved record.
            DapConfig cfg = DapCache.getDapConfigCache(entityKey, template.getEventClassId());
            DapCache.loadingBizField(template, cfg);
            DapCache.updateDapConfigCache(entityKey, template.getEventClassId(), cfg);
        }
    }

}
