/*
 * Reads the source rows for each selected entity of the task and groups them on that entity by
 * bill id. Entities of the task's own bill are read for the bills that getBillIds chooses, and
 * entities of related bills are read for the related bill ids held in the task result. When the
 * template has an event class, own-bill entities come from the event data source; every other
 * entity comes from one query. After each read, the row properties are mapped and the entity's
 * plug-in entities are refilled through the task's plug-in proxy. The selected entities, with
 * their select strings and aliases, must already be built.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.event.DataSourceFactory;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedCustEntity;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;

/**
 * 按选定的源单实体和字段读取源单数据行，按单据内码分组存入各实体；
 * 取自关联单据的实体按关联单据内码读取，插件实体的数据行由插件提供
 */
public class LoadSouceBillRowsAction extends AbstractSingleTaskAction {

    private static final Log log = LogFactory.getLog(LoadSouceBillRowsAction.class);

    public LoadSouceBillRowsAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始读取源单数据行", "LoadSouceBillRowsAction_0", "fi-ai-mservice"));
        MainEntityType mainType = taskContext.getSrcEntityType();
        Set<Object> billIds = getBillIds();
        Set<Object> relatedBillIds = new LinkedHashSet<>();
        // The second-bill map can list one related bill under several keys, and the linked set
        // keeps each id once in first-seen order. Null lists are skipped.
        for (List<Long> ids : taskResult.getSecondBillId().values()) {
            if (ids != null) {
                relatedBillIds.addAll(ids);
            }
        }

        int rowCount = 0;
        for (Map.Entry<String, SelectedSourceEntity> entry : taskResult.getSelectedEntities().entrySet()) {
            SelectedSourceEntity selectedEntity = entry.getValue();
            MainEntityType billType = getRoot(selectedEntity.getEntityType());
            // Entities are matched to the task's own bill by the name of their root bill type. Any
            // other root means a related bill, whose rows are read by related bill ids.
            boolean ownBill = billType.getName().equals(mainType.getName());
            Collection<Object> ids = ownBill ? billIds : relatedBillIds;
            // The old rows are cleared before the empty check, so an entity with no ids ends up
            // with no rows instead of rows left from an earlier read.
            selectedEntity.getSourceRows().clear();
            if (ids.isEmpty()) {
                continue;
            }
            // Only own-bill entities of a template with a non-zero event class go to the event
            // data source. Related-bill entities always use the plain query.
            DynamicObjectCollection rows = ownBill && taskContext.getTemplate().getEventClassId() != 0L
                    ? loadEventRows(selectedEntity, ids) : loadBillRows(billType, selectedEntity, ids);
            // The properties are mapped from the type of the returned rows before any row is used,
            // so value lookups read the columns this query actually produced.
            buildSourceRowProps(selectedEntity, rows.getDynamicObjectType());
            // Rows are grouped by the bill's primary key, which is selected under its own name.
            String pkName = billType.getPrimaryKey().getName();
            for (DynamicObject row : rows) {
                // For example, bill 1001 with three matching entry rows gives sourceRows the key
                // 1001 holding a list of those three rows, in query order.
                selectedEntity.getSourceRows().computeIfAbsent(row.get(pkName), k -> new ArrayList<>()).add(row);
            }
            // The count adds up rows over all entities, so a bill's header row and its entry rows
            // are each counted. The final log pairs this count with the number of own-bill ids
            // only.
            rowCount += rows.size();
            if (taskContext.getShowInfo()) {
                log.info("--DAP--LoadSouceBillRowsAction " + entry.getKey() + " rows:" + rows.size());
            }

            // Plug-in entities are refilled only for entities that had ids to read, because of the
            // continue above. Each one is cleared first, and the plug-in proxy then supplies its
            // rows.
            for (SelectedCustEntity custEntity : selectedEntity.getSelectedCustEntities().values()) {
                custEntity.getSourceRows().clear();
                taskContext.getPlugProxy().FireLoadCustEntityRows(taskContext, selectedEntity, custEntity);
            }
        }
        String message = ResManager.loadKDString("共读取{0}张源单的{1}行数据", "LoadSouceBillRowsAction_1", "fi-ai-mservice");
        WriteInfoLog(MessageFormat.format(message, billIds.size(), rowCount));
    }

    /**
     * The bills whose rows are read: the bills to build now, or, when only general-ledger vouchers
     * are built from business vouchers, all bills of the task.
     */
    private Set<Object> getBillIds() {
        // Here the task's whole id list is copied, in its own order.
        if (taskContext.getBookInfo().getBuildVoucherType() == BuildVoucherType.OnlyGLVoucher) {
            return new LinkedHashSet<>(taskContext.getSrcBillIds());
        }
        Set<Object> billIds = new LinkedHashSet<>();
        for (Object billId : taskContext.getSrcBillIds()) {
            // Task order is kept and bills that need no build are dropped. For example, task ids
            // [1, 2, 3] with {2, 3} needing a build give {2, 3}.
            if (taskResult.getSrcBillIdsNeedBuild().contains(billId)) {
                billIds.add(billId);
            }
        }
        return billIds;
    }

    /**
     * Reads the rows of a bill entity in one query, so that all rows share one row type. A task
     * split by entry rows reads only its own rows of that entry.
     */
    private DynamicObjectCollection loadBillRows(MainEntityType billType, SelectedSourceEntity selectedEntity,
            Collection<Object> ids) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter(billType.getPrimaryKey().getName(), "in", new ArrayList<>(ids)));
        String groupEntryName = taskContext.getGroupEntryName();
        // The entry-id filter applies only when this entity is the task's group entry and the task
        // carries entry ids. With no entry ids, the whole entry of each bill is read.
        if (groupEntryName != null && groupEntryName.equals(selectedEntity.getEntityType().getName())
                && !taskContext.getEntryIds().isEmpty()) {
            filters.add(new QFilter(selectedEntity.getEntryPKPropName(), "in", new HashSet<>(taskContext.getEntryIds())));
        }
        return QueryServiceHelper.query(billType.getName(), selectedEntity.getSelectString(),
                filters.toArray(new QFilter[filters.size()]));
    }

    /**
     * Reads the rows of accounting events of the template's event class through the event data
     * source.
     */
    private DynamicObjectCollection loadEventRows(SelectedSourceEntity selectedEntity, Collection<Object> ids) {
        // Each id is turned into a Long through its text, so 1001L and "1001" both become 1001 and
        // then count once. An id whose text is not a number makes Long.valueOf throw.
        Set<Long> eventIds = new LinkedHashSet<>(ids.size());
        for (Object id : ids) {
            eventIds.add(Long.valueOf(id.toString()));
        }
        return DataSourceFactory.getDataSource().getEventObjectCollection(taskContext.getTemplate().getEventClassId(),
                eventIds, selectedEntity.getSelectString());
    }

    /**
     * Maps each selected field to the property of the row type under its alias, and records the
     * property of the entity's own primary key.
     */
    private void buildSourceRowProps(SelectedSourceEntity selectedEntity, DynamicObjectType rowType) {
        // Cleared first, so properties from an earlier row type do not survive a null or different
        // type.
        selectedEntity.getFldProperties().clear();
        if (rowType == null) {
            return;
        }
        // A field whose alias is not a property of the returned row type is left out of
        // fldProperties, so value lookups find no property for it.
        for (Map.Entry<String, String> alias : selectedEntity.getFldAlias().entrySet()) {
            DynamicProperty property = rowType.getProperty(alias.getValue());
            if (property != null) {
                selectedEntity.getFldProperties().put(alias.getKey(), property);
            }
        }
        // The entry primary key property is set only when that key was selected under an alias.
        // Otherwise it is set to null.
        String entryPKAlias = selectedEntity.getFldAlias().get(selectedEntity.getEntryPKPropName());
        selectedEntity.setEntryPKProperty(entryPKAlias == null ? null : rowType.getProperty(entryPKAlias));
    }

    /**
     * Walks up the parent chain to the first MainEntityType. It returns null when the chain holds
     * none.
     */
    private static MainEntityType getRoot(EntityType entityType) {
        EntityType entity = entityType;
        while (entity != null && !(entity instanceof MainEntityType)) {
            entity = entity.getParent();
        }
        return (MainEntityType) entity;
    }
}
