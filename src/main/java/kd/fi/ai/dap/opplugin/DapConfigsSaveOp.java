/*
 * Clears cached DAP configuration after saved configs are committed. For each saved record it
 * clears the cache entry keyed by bill entity and event class, then drops the whole
 * writeback-plugin entry from the "ai" application cache.
 */
package kd.fi.ai.dap.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.ai.dap.DapCache;

public class DapConfigsSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both reference ids are loaded so endOperationTransaction can read them without another
        // query.
        List<String> keys = e.getFieldKeys();
        keys.add("billentity.id");
        keys.add("eventclass.id");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] tps = e.getDataEntities();
        for (DynamicObject tp : tps) {
            String entityKey = tp.getString("billentity.id");
            long eventclass = tp.getLong("eventclass.id");
            //动态处理配置信息缓存
            DapCache.clearDapConfigCacheByEntity(entityKey, eventclass);
        }

        // The writeback-plugin entry is removed once after the loop, not per record, since it does
        // not depend on any single config.
        IAppCache cache = AppCache.get("ai");
        cache.remove("ai-dap-writebackplugin");
    }
}
