package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 确定参与取数的凭证扩展字段：凭证模板为凭证头、分录的扩展字段设置了取值公式，
 * 只有业务凭证上存在的扩展字段才会编译公式并读取源单字段；凭证上不存在的扩展字段设置在本任务中忽略
 */
public class AddExpandFieldAction extends AbstractSingleTaskAction {

    private static final Log log = LogFactory.getLog(AddExpandFieldAction.class);

    /**
     * 业务凭证的分录实体
     */
    private static final String VOUCHER_ENTRY = "entryentity";

    public AddExpandFieldAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始确定凭证扩展字段", "AddExpandFieldAction_0", "fi-ai-mservice"));
        // A template with no extension settings skips the metadata lookup. hasExpandFields reads
        // the header map without a null check, so that map must not be null here.
        if (!hasExpandFields()) {
            return;
        }
        MainEntityType voucherType = EntityMetadataCache.getDataEntityType(BizVoucher.ENTITY_NAME);
        // If the voucher has no entity under this key, entryType is null and every entry setting
        // is ignored.
        EntityType entryType = voucherType.getAllEntities().get(VOUCHER_ENTRY);

        // The template object is shared by the tasks of the run, which may compile it at the same
        // time; so a setting is never removed from a map in use: the template gets a new map
        // without it. Every task leaves out the same settings.
        List<String> ignored = new ArrayList<>();
        VCHTemplate template = taskContext.getTemplate();
        // One list gathers the ignored keys of the header and of all entries, so the same key can
        // appear more than once.
        Map<String, String> headerFields = existingFields(template.getExpandFieldSet(), voucherType, ignored);
        if (headerFields != null) {
            template.setExpandFieldSet(headerFields);
        }
        for (VchTplBizGroup bizGroup : template.getBizGroups()) {
            for (VchTplEntry entry : bizGroup.getVchEntrys()) {
                Map<String, String> entryFields = existingFields(entry.getExpandFieldSet(), entryType, ignored);
                if (entryFields != null) {
                    entry.setExpandFieldSet(entryFields);
                }
            }
        }
        if (!ignored.isEmpty()) {
            log.warn("--DAP--extension fields not on the business voucher are ignored, template "
                    + taskContext.getTemplate().getId() + ": " + ignored);
        }
    }

    private boolean hasExpandFields() {
        if (!taskContext.getTemplate().getExpandFieldSet().isEmpty()) {
            return true;
        }
        for (VchTplBizGroup bizGroup : taskContext.getTemplate().getBizGroups()) {
            for (VchTplEntry entry : bizGroup.getVchEntrys()) {
                if (!entry.getExpandFieldSet().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The settings of the fields the entity has, or null when it has all of them; a field of the
     * header must be a header field, a field of the entry an entry field.
     */
    private static Map<String, String> existingFields(Map<String, String> expandFieldSet, EntityType entityType,
            List<String> ignored) {
        if (expandFieldSet == null || expandFieldSet.isEmpty()) {
            return null;
        }
        // LinkedHashMap keeps the settings in the template's order.
        Map<String, String> existing = new LinkedHashMap<>(expandFieldSet.size());
        for (Map.Entry<String, String> field : expandFieldSet.entrySet()) {
            if (entityType != null && entityType.getProperties().containsKey(field.getKey())) {
                existing.put(field.getKey(), field.getValue());
            } else {
                ignored.add(field.getKey());
            }
        }
        // Example: three settings of which two exist give a new map holding those two. Three of
        // three give null, so the template keeps its own map.
        return existing.size() == expandFieldSet.size() ? null : existing;
    }
}
