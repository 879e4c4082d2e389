/*
 * Collects, for each source-bill row that a voucher template entry applies to, the ids of the
 * assistant, cash-flow, common-assist and business-assist items that the row refers to. It stores
 * them as keys with null values in maps held by the task context. DoAction walks the template
 * group's entry compilers and calls DoOneVchEntry for each one. That method resolves the rows (by
 * bill id, through linked second-bill ids, or expanded into custom detail rows) and passes each
 * row to CreateEntryRow. CreateEntryRow applies the entry filter and evaluates every value handle
 * on the row. The maps it fills are shared by every entry of the task, so values gathered for
 * earlier entries stay in place.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.AccountMapType;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AsstactType;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.AcctItemCompiler;
import kd.fi.ai.mservice.builder.compiler.CashFlowItemCompiler;
import kd.fi.ai.mservice.builder.compiler.ComAssistCompiler;
import kd.fi.ai.mservice.builder.compiler.SelectedCustEntity;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountGetFromMapHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.BizAssistGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.ComAssistHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.MainAsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * A single-bill build step whose output is the side effect on taskContext's item maps, not a
 * returned value.
 */
public class LoadAssItems extends AbstractSingleBillAction {

    @Override
    protected void DoAction() {

        // The base action runs first, so its preparation of billResult and taskResult is in place
        // before the entries are read.
        super.DoAction();//执行基类的DoAction方法

        TplGroupCompiler tplGroupCompiler = this.billResult.getTplGroupCompiler();
        for (TplEntryCompiler tplEntryCompiler : tplGroupCompiler.getTplEntryCompilers()) {

            // Entries whose template failed to compile have no usable handles, so they are
            // skipped; the remaining entries still run.
            if (tplEntryCompiler.isCompileError()){
                continue;
            }

            boolean continueGenerate = true;

            continueGenerate = this.DoOneVchEntry(tplEntryCompiler);

            //如果返回false，则中断生成
            if (!continueGenerate) {
                // Only a missing selected source entity produces false, so that case stops every
                // entry after this one, not just this entry.
                break;
            }

        }
    }

    /**
     * 处理模板分录，收集源单行对应的辅助核算项
     *
     */
    private boolean DoOneVchEntry(TplEntryCompiler tplEntryCompiler) {

        // A disabled template entry counts as handled and lets the loop continue.
        if (!tplEntryCompiler.getVchTempEntry().getIsuse())
            return true;
        if (tplEntryCompiler.getSelectedSourceEntity() == null) {
            return false;
        }

        // The source entity key chosen for this entry indexes the entities that the task
        // pre-selected; an entity that was not selected means no data, not an error.
        String entityName = tplEntryCompiler.getSourceEntityKey(tplEntryCompiler, this.taskResult.getTplCompiler().getVchTemplate());
        SelectedSourceEntity selectedEntity = this.billResult.getTaskResult().getSelectedEntities().get(entityName);

        if (selectedEntity== null) {
            return true;
        }
        SelectedCustEntity custEntity = null;
        if (tplEntryCompiler.getSelectedCustEntity() != null) {
            // The custom entity is looked up under the selected source entity by the key that the
            // template entry names; if it is absent, custEntity stays null and rows are processed
            // without detail rows.
            custEntity = selectedEntity.getSelectedCustEntities().get(tplEntryCompiler.getSelectedCustEntity().getEntityKey());
        }
        List<DynamicObject> sourceRows = new ArrayList(16);
        // 模板分录指定了与源单不同的单据时，按关联单据ID取源单行
        if (!"null".equals(tplEntryCompiler.getBillName()) && StringUtils.isNotEmpty(tplEntryCompiler.getBillName()) && !Objects.equals(taskContext.getSrcEntityType().getName(), tplEntryCompiler.getBillName())) {
            // Linked bill ids are grouped under the current source bill id, and the rows of every
            // linked id that has rows are concatenated in list order.
            List<Long> list = this.taskResult.getSecondBillId().get(this.billContext.getSrcBillId());
            if (list != null && !list.isEmpty()) {
                for (Long id : list) {
                    if (selectedEntity.getSourceRows().get(id) != null) {
                        sourceRows.addAll(selectedEntity.getSourceRows().get(id));
                    }
                }
            } else {
                // With no linked ids for this bill, a warning is written and sourceRows stays
                // empty, so the empty-row check below ends the entry with true.
                String warMessage = ResManager.loadKDString("关联单据已经生成凭证，不支持重复生成。", "LoadAssItems_0", "fi-ai-mservice");
                WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, warMessage);
                WriteWarnLog(warMessage);
            }
        } else {
            // This can return null when the bill has no rows in the selected entity; the null
            // check below handles that.
            sourceRows = selectedEntity.getSourceRows().get(this.billContext.getSrcBillId());
        }

        if (sourceRows == null || sourceRows.size() == 0) {
            String logMessage = ResManager.loadKDString("当前凭证模板分录，无相关源单数据行，略过", "LoadAssItems_4", "fi-ai-mservice");
            WriteInfoLog(logMessage);
            return true;
        }

        Map<String, DynamicProperty> fldProperties = new HashMap<>();
        // The map is a copy, so adding the custom entity's properties below does not alter the
        // selected entity's own property map.
        fldProperties.putAll(selectedEntity.getFldProperties());

        String mainEntityName = taskContext.getSrcEntityType().getExtendName();
        boolean isEvent = taskContext.getTemplate().isEvent();
        String entityname = selectedEntity.getEntityType().getName();
        // Holds the unique keys of rows already turned into entries, so a source row that appears
        // twice is processed once in the non-event case.
        Set<String> set = new HashSet<>();
        if (custEntity == null){
            // seq numbers only the rows that pass the filter: for rows A, B, C where B fails, A
            // gets 0 and C gets 1.
            int seq = 0;
            for (DynamicObject sourceRow : sourceRows) {
                if (!isEvent){
                    String entryId = "";
                    // When the selected entity is a sub-entry rather than the main bill, the
                    // entry's primary-key property gives the id; on the main entity the row's own
                    // "id" field is used.
                    if (!mainEntityName.equals(entityname)){
                        entryId =  selectedEntity.getEntryPKProperty().getValueFast(sourceRow) + "";
                    }else {
                        entryId = sourceRow.getString("id");
                    }
                    // Only rows that passed the filter are added to the set, so a row id that was
                    // rejected once is tried again if it appears later.
                    if (set.contains(entryId)){
                        continue;
                    }
                    BizVoucherEntry entryRow = CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, null, seq,entryId);
                    if (entryRow != null) {
                        seq++;
                        set.add(entryRow.getUniqueKey());
                    }
                } else {
                    // Event templates do not de-duplicate, and the running seq itself serves as
                    // the unique key.
                    BizVoucherEntry entryRow = CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, null, seq,seq+"");
                    if (entryRow != null) {
                        seq++;
                    }
                }
            }
        } else {
            // Custom-entity properties are merged over the source properties, so handles can read
            // fields from both the source row and the detail row.
            fldProperties.putAll(custEntity.getFldProperties());
            int seq = 0;
            for (DynamicObject sourceRow : sourceRows) {
                // Custom detail rows are looked up by the entry key as a String; an entry with
                // no custom detail rows is skipped.
                String entryId = selectedEntity.getEntryPKProperty().getValueFast(sourceRow) + "";
                List<DynamicObject> extRows = (List) custEntity.getSourceRows().get(entryId);
                if (extRows == null) {
                    continue;
                }
                for (DynamicObject extRow : extRows) {
                    // Each detail row produces its own entry together with its parent source row,
                    // and every entry from one source row shares that row's entryId as its unique
                    // key.
                    BizVoucherEntry entryRow = CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, extRow, seq,entryId);
                    if (entryRow != null) {
                        seq++;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns null when the row fails the entry filter; otherwise returns a new entry carrying the
     * key, seq and template ids, with maincfitemID set when a cash-flow item applies. Each handle
     * group below adds the values it reads into assItemMaps, one map per base-data entity key.
     */
    private BizVoucherEntry CreateEntryRow(TplEntryCompiler tplEntryCompiler, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow, int seq,String entryId) {

        // The filter handle evaluates the entry's condition against the source row and the
        // optional extension row; a false result writes a warning that cites the template entry
        // seq.
        if (!tplEntryCompiler.getCheckFilterHandle().GetVchFldValue(fldProperties, sourceRow, extRow)) {
            String message = String.format(ResManager.loadKDString("第[%s]行分录不符合分录筛选条件", "LoadAssItems_5", "fi-ai-mservice"), tplEntryCompiler.getVchTempEntry().getSeq());
            WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message);
            return null;
        }

        BizVoucherEntry voucherEntryRow = new BizVoucherEntry();
        voucherEntryRow.setUniqueKey(entryId);
        voucherEntryRow.setSeq(seq);
        voucherEntryRow.setTplEntryId(tplEntryCompiler.getVchTempEntry().getId());
        voucherEntryRow.setTplEntrySeq(tplEntryCompiler.getVchTempEntry().getSeq());
        voucherEntryRow.setAutomatic(true);

        AcctGetHandle acctGetHandle = tplEntryCompiler.getAcctGetHandle();
        AbstractGetValueHandle<Object> acctGetValueHandle = acctGetHandle.getHandler();

        Map<String, Map<Object, Object>> assItemMaps = taskContext.getAssItemMasterIDs();
        Map<String, String> longNumberCache = taskContext.getMappingTreeFactorLongNumber();
        long acctOrgId = taskContext.getBookInfo().getAcctOrgId();


        String sourceType = acctGetHandle.getVchTempAccts().getSourcetype();
        // Only the account-mapping source with a map handle contributes mapping factors; other
        // account sources skip to the assistant items.
        if ("mapping".equalsIgnoreCase(sourceType) && acctGetValueHandle instanceof AccountGetFromMapHandle) {

            AccountGetFromMapHandle acctMapHandle = (AccountGetFromMapHandle) acctGetValueHandle;
            VchTplAccts vchTempAccts = acctMapHandle.getVchTempAccts();
            // 获取科目对存单据
            Long qFilterId = BaseDataLoader.getBaseDataByMasterId("ai_accountmaptype", vchTempAccts.getMappingid(),taskContext.getBookInfo().getAcctOrgId());
            AccountMapType asstDimMap = BaseDataLoader.loadAccountmaptype(taskContext.getBuildVchContext(), qFilterId);
            List<AccountMapTypeFieldMapEntry> fieldmapentry = asstDimMap.getFieldMapEntrys();
            // 因子id对应科目对应单据的字段key
            Map<String, String> fieldKeyMap = new HashMap<>(16);

            Map<String,String> entityFieldMap = new HashMap<>(16);
            // 匹配科目对应单据字段与凭证因子
            for (AccountMapTypeFieldMapEntry fieldMap : fieldmapentry) {
                String entityid = fieldMap.getEntityid();
                for (VchTplAcctFactorMap source : vchTempAccts.getFactorMaps()) {
                    if (entityid.equals(source.getFactor())) {
                        fieldKeyMap.put(entityid, fieldMap.getFieldkey());
                        // Data type "0" keeps the field's own entity id as its base entity; any
                        // other type is treated as assistant data and mapped to
                        // "bos_assistantdata_detail".
                        if ("0".equals(fieldMap.getDataType())){
                            entityFieldMap.put(fieldMap.getFieldkey(), entityid);
                            break;
                        }
                        entityFieldMap.put(fieldMap.getFieldkey(),"bos_assistantdata_detail");
                        break;
                    }
                }
            }

            Map<String, AbstractGetValueHandle<?>> asstFactorHandles = acctMapHandle.getAsstFactorHandles();

            for (Map.Entry<String, AbstractGetValueHandle<?>> factorEntrySet : asstFactorHandles.entrySet()) {
                String factorKey = factorEntrySet.getKey();
                // 科目对应单据字段key
                String fieldKey = fieldKeyMap.get(factorKey);

                AbstractGetValueHandle<?> handle = factorEntrySet.getValue();
                Object factorValue = handle.GetVchFldValue(fldProperties, sourceRow, extRow);

                String entityID = entityFieldMap.get(fieldKey);
                boolean containLongNumber = BaseDataLoader.entityHasLongNumber(taskContext,entityID);
                boolean isAsstData = "bos_assistantdata_detail".equals(entityID);
                // 缓存辅助项
                assItemMaps.computeIfAbsent(entityID, k -> new HashMap<>(8));
                Map<Object, Object> itemSet = assItemMaps.get(entityID);
                if (factorValue instanceof String) {
                    // 赋值字符串时，要判为空字符串
                    if (StringUtils.isNotEmpty((String) factorValue)) {
                        itemSet.put(factorValue, null);
                        if (containLongNumber){
                            // The long-number key joins entity id, org id, the factor key
                            // (assistant data only) and the value with no separator; for entity
                            // "E", org 7 and value 42 it is "E742".
                            StringBuilder cacheKey = new StringBuilder();
                            cacheKey.append(entityID).append(acctOrgId);
                            if (isAsstData){
                                cacheKey.append(factorKey);
                            }
                            cacheKey.append(factorValue);
                            longNumberCache.put(cacheKey.toString(), null);
                        }
                    }
                } else {
                    itemSet.put(factorValue, null);
                    if (containLongNumber){
                        StringBuilder cacheKey = new StringBuilder();
                        cacheKey.append(entityID).append(acctOrgId);
                        if (isAsstData){
                            cacheKey.append(factorKey);
                        }
                        cacheKey.append(factorValue);
                        longNumberCache.put(cacheKey.toString(), null);
                    }
                }
            }
        }

        AsstGetHandle asstHandle = tplEntryCompiler.getAsstGetHandle();
        Map<String, AcctItemCompiler> acctItemCompilers = asstHandle.getAcctItemCompilers();
        for (Map.Entry<String, AcctItemCompiler> itemEntrySet : acctItemCompilers.entrySet()) {
            String itemKey = itemEntrySet.getKey();
            AcctItemCompiler itemComp = itemEntrySet.getValue();
            AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), itemKey);
            // Items whose type has no value source, or whose entity lacks a "masterid" property,
            // are evaluated but not recorded.
            String baseEntityKey = asstacttype.getValuesourceID();
            DynamicProperty masteridProp = null;
            if (baseEntityKey != null) {
                // Entity metadata is cached on the task context and the masterid property in the
                // thread cache under entity key plus "masteridProperty", so repeated rows avoid
                // repeated lookups.
                MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey, key -> EntityMetadataCache.getDataEntityType(key));
                masteridProp = ThreadCache.get(baseEntityKey + "masteridProperty", () -> entityType.getProperty("masterid"));
            }

            Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
            if (masteridProp != null) {
                assItemMaps.computeIfAbsent(baseEntityKey, k -> new HashMap<>(8));
                Map<Object, Object> itemSet = assItemMaps.get(baseEntityKey);
                if (acctItem instanceof String) {
                    // 赋值字符串时，要判为空字符串
                    if (StringUtils.isNotEmpty((String) acctItem)) {
                        itemSet.put(acctItem, null);
                    }
                } else {
                    itemSet.put(acctItem, null);
                }
            }
        }


        long maincfitemid = tplEntryCompiler.getCashflowGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
        // A cash-flow id of 0 means no cash-flow item; the book flag that drops cash-flow items
        // also suppresses the main assist collection below.
        if (maincfitemid != 0 && !taskContext.getBookInfo().isNeed_del_cashFlowItem()) {
            voucherEntryRow.setMaincfitemID(maincfitemid);

            MainAsstGetHandle mainAsstGetHandle = tplEntryCompiler.getMainAsstGetHandle();
            Map<String, CashFlowItemCompiler> acctItemCompilersM = mainAsstGetHandle.getAcctItemCompilers();
            for (Map.Entry<String, CashFlowItemCompiler> itemEntrySet : acctItemCompilersM.entrySet()) {
                String itemKey = itemEntrySet.getKey();
                CashFlowItemCompiler itemComp = itemEntrySet.getValue();
                // Cash-flow assist item keys are parsed as Long, so a non-numeric key raises
                // NumberFormatException.
                AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), Long.valueOf(itemKey));
                String baseEntityKey = asstacttype.getValuesourceID();
                DynamicProperty masteridProp = null;
                if (baseEntityKey != null) {
                    // The same entity-type cache as the assistant items is filled by hand here,
                    // and the masterid property is read directly instead of through the thread
                    // cache.
                    MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().get(baseEntityKey);
                    if (entityType == null) {
                        entityType = EntityMetadataCache.getDataEntityType(baseEntityKey);
                        taskContext.getBaseDateEntityTypeCache().put(baseEntityKey, entityType);
                    }
                    masteridProp = entityType.getProperty("masterid");
                }
                Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
                if (masteridProp != null) {
                    assItemMaps.computeIfAbsent(baseEntityKey, k -> new HashMap<>(8));
                    Map<Object, Object> itemSet = assItemMaps.get(baseEntityKey);
                    if (acctItem instanceof String) {
                        // 赋值字符串时，要判为空字符串
                        if (StringUtils.isNotEmpty((String) acctItem)) {
                            itemSet.put(acctItem, null);
                        }
                    } else {
                        itemSet.put(acctItem, null);
                    }
                }
            }
        }

        ComAssistHandle comAssHandle = tplEntryCompiler.getComAssistHandle();
        Map<CommonAssistItem, ComAssistCompiler> comAssistCompilers = comAssHandle.getComAssistCompilers();
        for (Map.Entry<CommonAssistItem, ComAssistCompiler> entrySet : comAssistCompilers.entrySet()) {
            CommonAssistItem assistItem = entrySet.getKey();
            ComAssistCompiler compiler = entrySet.getValue();
            Object result = compiler.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
            // Blank results are skipped before any entity lookup, so empty common-assist values
            // add nothing.
            if (StringUtils.isNotBlank(result)) {
                String baseEntityKey = assistItem.getValuesource().toString();
                DynamicProperty masteridProp = null;
                // Value source type "2" means the item draws from assistant data, which replaces
                // the configured value source with "bos_assistantdata_detail".
                if (assistItem.getValuesourcetype().equals("2")){
                    baseEntityKey = "bos_assistantdata_detail";
                }
                if (baseEntityKey != null) {
                    MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey, key -> EntityMetadataCache.getDataEntityType(key));
                    masteridProp = ThreadCache.get(baseEntityKey + "masteridProperty", () -> entityType.getProperty("masterid"));
                }
                if (result instanceof DynamicObject) {
                    // Base data objects and numeric strings are converted to their long id so that
                    // recorded keys are Long values; a non-numeric string throws
                    // NumberFormatException here.
                    result = Long.parseLong(((DynamicObject) result).getPkValue().toString());
                } else if (result instanceof String) {
                    result = Long.parseLong(result.toString());
                }
                if (masteridProp != null) {
                    assItemMaps.computeIfAbsent(baseEntityKey, k -> new HashMap<>(8));
                    Map<Object, Object> itemSet = assItemMaps.get(baseEntityKey);
                    if (result instanceof String) {
                        if (StringUtils.isNotEmpty((String) result)) {
                            itemSet.put(result, null);
                        }
                    } else {
                        itemSet.put(result, null);
                    }
                }
            }
        }

        DapConfig dapConfig =DapCache.getDapConfigCache(taskContext.getSourceBill().getEntityNumber(),taskContext.getSourceBill().getEventClassID());
        // A missing DAP configuration for this bill and event class is treated as no delayed
        // build.
        boolean delaybuildevent = dapConfig != null ? dapConfig.isDelaybuildevent() : false ;

        // Business-assist items are collected only when the template builds business vouchers and
        // the org enables them, and not when building is delayed unless this run builds from the
        // middle stage; with delay set and not from the middle, the block is skipped.
        if (taskContext.getTemplate().isBuildbizvoucher() && taskContext.isEnableBizVoucherByOrg() && !(delaybuildevent && !taskContext.isBuildBizvoucherFromMidle())) {
            BizAssistGetHandle bizAssGetHandle = tplEntryCompiler.getBizAssistGetHandle();
            Map<String, AcctItemCompiler> asstItemCompilers = bizAssGetHandle.getAcctItemCompilers();
            for (Map.Entry<String, AcctItemCompiler> itemEntrySet : asstItemCompilers.entrySet()) {
                String itemKey = itemEntrySet.getKey();
                AcctItemCompiler itemComp = itemEntrySet.getValue();
                // 获取的选择字段
                Collection<IVariableMode> vars = itemComp.getSelectedFields().values();
                // 初始值是真，表示取值项采用常量、
                boolean isNeedGetValue = this.getIsNeedGetValue(vars, tplEntryCompiler.getSelectedSourceEntity().getName());
                if (!isNeedGetValue){
                    continue;
                }
                // Business assist types are loaded through their own loader, keyed by the item key
                // parsed as Long.
                AsstactType asstacttype = BaseDataLoader.loadBizAsstactType(taskContext.getBuildVchContext(), Long.valueOf(itemKey));
                String baseEntityKey = asstacttype.getValuesourceID();
                DynamicProperty masteridProp = null;
                if (baseEntityKey != null) {
                    MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey, key -> EntityMetadataCache.getDataEntityType(key));
                    masteridProp = ThreadCache.get(baseEntityKey + "masteridProperty", () -> entityType.getProperty("masterid"));
                }

                Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
                String valueType = itemComp.getValueType();
                if ("1".equals(valueType)){
                }
                if (masteridProp != null) {
                    assItemMaps.computeIfAbsent(baseEntityKey, k -> new HashMap<>(8));
                    Map<Object, Object> itemSet = assItemMaps.get(baseEntityKey);
                    if (acctItem instanceof String) {
                        // 赋值字符串时，要判为空字符串
                        if (StringUtils.isNotEmpty((String) acctItem)) {
                            itemSet.put(acctItem, null);
                        }
                    } else {
                        itemSet.put(acctItem, null);
                    }
                }
            }
        }

        return voucherEntryRow;
    }

    /**
     * Returns true unless some source-bill field maps to false in the task's per-field table;
     * constant or other non-field modes never change the result, and an empty collection gives
     * true.
     */
    private boolean getIsNeedGetValue(Collection<IVariableMode> vars, String amountEntity) {
        boolean result = true;
        Map<String, Boolean> isNeedGetValueByBizasst = taskContext.getIsNeedGetValueByBizasst();
        for (IVariableMode mode : vars) {
            if (mode instanceof SourceBillFieldMode) {
                // The lookup key is the amount entity name, the extend name of the field's parent
                // entity and the full property name, joined by "-", for example "A-B-f.name".
                String key =  amountEntity +"-"+ ((EntityType) ((SourceBillFieldMode) mode).getSourceField().getParent()).getExtendName() +"-" + ((SourceBillFieldMode) mode).getFullPropName();

                result  = isNeedGetValueByBizasst.get(key);
                // The first field marked false ends the scan, since one such field is enough to
                // skip the item.
                if (!result){
                    return result;
                }

            }
        }
        return result;
    }


    /**
     * Both arguments go straight to the base action, which supplies taskContext, taskResult and
     * billResult used above.
     */
    public LoadAssItems(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext,taskResult);
    }
}
