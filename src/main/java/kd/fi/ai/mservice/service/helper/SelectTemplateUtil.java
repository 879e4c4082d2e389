/*
 * Picks the voucher templates (ai_vchtemplate) that apply to a set of source bill or event ids.
 * getTemplates loads enabled templates for the bill type, and getVchTemplateBillFilter narrows
 * them to templates assigned to the account-book orgs reached from the bills' business orgs. Each
 * template's filter expression is compiled into a ConditionGetHandle, and the variables of all
 * handles become one aliased select string. The bill rows are then read in pages of 2000, or
 * through the event data source for ai_event, and evaluated against every handle. Within each
 * page, matchFunction must run on all rows before batchCallFunction, and GetVchFldValue runs only
 * after that, while the ThreadCache key batchFunctionAvailable is set. getBillValidTemplates keeps
 * the templates matched by at least one row; matchTemplate instead records, per template, which
 * bill ids passed.
 */
package kd.fi.ai.mservice.service.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.function.BatchFuncParser;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.event.DataSourceFactory;
import kd.fi.ai.event.PkEntryPkPair;
import kd.fi.ai.function.Function;
import kd.fi.ai.function.IBatchFunctionHandler;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.ConditionGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.FieldReplaceUtil;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.dao.biz.ExtDataModelHelper;
import kd.fi.v2.fah.utils.StringUtils;

/**
 *
 * 匹配凭证目标对象
 */
public class SelectTemplateUtil {

    public static final String USE_TEMP = "useTemp";
    public static final String SELECT_IDS = "selectId";
    /**
     * System parameter key whose value, parsed as an int, sets how many ids getNewTemplateToList
     * still evaluates row by row. When the parameter is absent, the limit is 1000.
     */
    public static final String SELECT_VALID_TEMPLATE="select_valid_template";

    private static Log logger = LogFactory.getLog(SelectTemplateUtil.class);


    /**
     * 获取单据满足条件的凭证模板
     * @param entityname
     * @param ids
     * @param select
     * @return
     */
    public static DynamicObject[] getTemplateToList(String entityname, Collection<? extends Object> ids, String select) {
        // Passes a null filter, so getTemplates builds its own enable, bill-type and org filters
        // instead of loading with caller filters.
        return getTemplateToList(entityname, ids, select, null);
    }
    public static DynamicObject[] getNewTemplateToList(String entityname, Collection<? extends Object> ids, String select,Boolean isValidBills) {
        // A non-numeric parameter value makes Integer.parseInt throw NumberFormatException here.
        String value = SysParamConfig.get(SELECT_VALID_TEMPLATE);
        int defaltValue = (null == value) ? 1000 : Integer.parseInt(value);
        // The flag is recomputed from the id count, so only ids.size() against the threshold
        // decides the path. For example, with no parameter and 1500 ids, 1500 > 1000 selects
        // getTemplates alone, and no template filter is evaluated.
        isValidBills= ids.size()<=defaltValue;
        // On the large path, getTemplates can return null when no DAP config exists; that null
        // reaches the caller unchanged.
        return isValidBills?getTemplateToList(entityname, ids, select, null) : getTemplates(entityname, ids, select, null);
    }

    /**
     * 获取单据满足条件的凭证模板
     *
     * @param entityname
     * @param ids
     * @param select
     * @param qf
     * @return
     */
    public static DynamicObject[] getTemplateToList(String entityname, Collection<? extends Object> ids, String select, QFilter[] qf) {
        // Loads the candidate templates first; evaluating their filters against the bill rows then
        // selects among them.
        DynamicObject[] vchtemplate = getTemplates(entityname, ids, select, qf);
        DynamicObject[] tps = getBillValidTemplates(entityname, ids, vchtemplate);
        // getBillValidTemplates returns null when it evaluated filters and no template remained.
        // In that case the full loaded array is returned instead.
        if (tps == null) {
            return vchtemplate;
        } else {
            return tps;
        }
    }

    /**
     * Returns the subset of vchtemplate whose filter matched at least one row of the given ids,
     * plus every template that has no filter. It returns vchtemplate itself when no filter
     * variables were found, and an empty array when vchtemplate is null or any template's fxml
     * fails to load.
     */
    public static DynamicObject[] getBillValidTemplates(String entityname, Collection<? extends Object> ids, DynamicObject[] vchtemplate) {

        ORM.create();
        if (vchtemplate == null) {
            return new DynamicObject[0];
        }
        List<DynamicObject> list = new ArrayList<>(vchtemplate.length);
        Collections.addAll(list, vchtemplate);
        // A fresh task context with its own reporter and empty source bill. It collects batch
        // function calls during compilation and matching, so state never leaks between
        // invocations.
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setBuildVchContext(new BuildVchContext());
        taskContext.getBuildVchContext().setReporter(new BuildVchReporter());
        taskContext.setSourceBill(new SourceBillInfo());

        MainEntityType dataEntityType = null;
        Map<String, IVariableMode> sourceFields = new HashMap<>(8);
        Map<Long, ConditionGetHandle> vtpFilter = new HashMap<>(8);
        Object eventClassId = 0L;
        String extDataModelEntityName = null;
        for (DynamicObject load : list) {
            String toJson = load.getString("fxml");
            VCHTemplate vchTemplate = null;
            try {
                // DapCache.getTemplate is keyed by template id and given the stored XML. A single
                // failing template aborts the whole selection with an empty result.
                vchTemplate = DapCache.getTemplate(load.getLong("id"), toJson);
            } catch (Exception e) {
                return new DynamicObject[0];
            }
            String templateEntityNumber = vchTemplate.getSourceBill();
            // When the template was defined on another bill type, the context receives a mapping
            // of fields the two bill types share. FieldReplaceUtil.replaceFilterSet uses it below
            // to rewrite the filter for this bill type.
            if (!templateEntityNumber.equals(entityname)) {
                //目前单据间默认同字段指定凭证模板
                taskContext.setTemplateEntityName(templateEntityNumber);
                Map<String, String> commonAndSourceFieldcol = FieldReplaceUtil.getCommonAndSourceFieldcol(templateEntityNumber, entityname);
                taskContext.setCommonAndSourceFieldcol(commonAndSourceFieldcol);
            }

            // The entity type is resolved once, from the first template only, and reused for every
            // later template.
            if (dataEntityType == null) {
                // A non-zero event class id selects the event's entity type. Otherwise, a source
                // bill starting with fah_e_ is treated as an extended data model entity, whose
                // name replaces entityname for metadata and for the row query.
                if (vchTemplate.getEventClassId() != 0L) {
                    dataEntityType = AiEventMetaUtil.getEntityType(vchTemplate.getEventClassId());
                    eventClassId = vchTemplate.getEventClassId();
                }else {
                    extDataModelEntityName = vchTemplate.getSourceBill().startsWith("fah_e_") ? vchTemplate.getSourceBill() : null;
                    String realEntityName = StringUtils.isNotEmpty(extDataModelEntityName) ? extDataModelEntityName : entityname;
                    dataEntityType = MetadataServiceHelper.getDataEntityType(realEntityName);}
            }

            taskContext.setSrcEntityType(dataEntityType);
            if (vchTemplate.getFilterSet() != null) {
                // The filter must be rewritten before buildFullFormula, so that field names
                // resolve against dataEntityType.
                VchTplExpression filterSet = FieldReplaceUtil.replaceFilterSet(vchTemplate.getFilterSet(), taskContext.getCommonAndSourceFieldcol());
                vchTemplate.setFilterSet(filterSet);
                String expression = null;
                String oriExp = vchTemplate.getFilterSet().getExpression();
                expression = vchTemplate.getFilterSet().buildFullFormula(dataEntityType);

                // The structured condition is cleared and replaced by the built formula. The
                // handle is then constructed from that formula together with the original
                // expression.
                vchTemplate.getFilterSet().setFilterCondition(null);
                vchTemplate.getFilterSet().setExpression(expression);
                ConditionGetHandle billFilterHandle = new ConditionGetHandle(taskContext, expression, oriExp, Boolean.TRUE);
                // Registers the handle under the template id. The id set of vtpFilter is later
                // used to decide which templates were matched, because matched entries are removed
                // from it.
                vtpFilter.put(load.getLong("id"), billFilterHandle);
                billFilterHandle.Compile();
                // Merges the compiled handle's variables into sourceFields. This single field map
                // drives the select string for all templates.
                BuildHelper.AddVarsToFldList(sourceFields, billFilterHandle.getVars());
            }
        }
        // With no filter variables, or no entity type, there is nothing to evaluate, so every
        // loaded template is treated as valid.
        if (sourceFields.size() == 0 || dataEntityType == null) {
            return vchtemplate;
        }

        EntityType sourceEntityType = null;
        // Folds the owning entity of each source-bill field through BuildHelper.ComparerEntity
        // into one entity type for the query. Variables of other modes contribute null.
        for (Map.Entry<String, IVariableMode> varItem : sourceFields.entrySet()) {
            IVariableMode variable = varItem.getValue();
            EntityType fieldEntityType = null;
            if (variable instanceof SourceBillFieldMode) {
                fieldEntityType = (EntityType) ((SourceBillFieldMode) variable).getSourceField().getParent();
            }
            sourceEntityType = BuildHelper.ComparerEntity(sourceEntityType, fieldEntityType);
        }

        SelectedSourceEntity selectedSourceEntity = new SelectedSourceEntity();
        selectedSourceEntity.setEntityType(sourceEntityType);
        // Only SourceBillFieldMode variables become selected fields; other variable modes are not
        // queried.
        sourceFields.entrySet().stream()
                .filter(entry -> entry.getValue() instanceof SourceBillFieldMode)
                .forEach(entry -> {
                    SourceBillFieldMode mode = selectedSourceEntity.getSelectedFields().put(entry.getKey(), (SourceBillFieldMode) entry.getValue());
                });

        // Fills the alias map and select string on selectedSourceEntity. filterRows later resolves
        // row properties through those aliases.
        buildSelectString(selectedSourceEntity, dataEntityType);
        DynamicObjectCollection rows=null;
        IDataEntityProperty pkProperty = dataEntityType.getPrimaryKey();
        String pkPropName = pkProperty.getName();
        // Ids are parsed to Long and split into batches below the ORM in-list threshold, so each
        // QFilter in stays within it.
        List<List<Long>> splitbatch = idCollectionSplitBatch(ids);
        for (List<Long> newIds : splitbatch) {
            QFilter billIdsFilter = new QFilter(pkPropName, "in", newIds);
            // The event data source path is taken for ai_event bills unless an extended data model
            // entity was resolved above. In that case the ordinary query path is used with that
            // entity name.
            if("ai_event".equals(entityname)&&!StringUtils.isNotEmpty(extDataModelEntityName)){

                List<Object> batchEvtEntry = DataSourceFactory.getDataSource().batchEvtEntry(eventClassId, new HashSet<Long>((Collection<? extends Long>) ids));
                for (Object eventInfo : batchEvtEntry) {
                    // A map entry becomes a PkEntryPkPair. pk defaults to an empty string and
                    // entryPk to null when their keys are missing; a collection entry is copied
                    // into a HashSet before the lookup.
                    if (eventInfo instanceof Map) {
                        Map<Object,Object> event = (Map) eventInfo;
                        Object pk ="";
                        Object entryPk=null;
                        if (event.containsKey("pk")) {
                            pk = event.get("pk");
                        }
                        if (event.containsKey("entryPk")) {
                            entryPk = event.get("entryPk");
                        }
                        eventInfo = new PkEntryPkPair(pk, entryPk);
                    } else if(eventInfo instanceof Collection){
                        Collection<Object> eic=(Collection<Object>)eventInfo;
                        eventInfo = new HashSet<Object>(eic);
                    }
                    DynamicObjectCollection rowss = DataSourceFactory.getDataSource().getEventObjectCollection(eventClassId, eventInfo, selectedSourceEntity.getSelectString());
                    if(!rowss.isEmpty()){
                        rows=filterRows(taskContext, vtpFilter, selectedSourceEntity, rowss);
                    }

                }
            }else{
                String realEntityName = StringUtils.isNotEmpty(extDataModelEntityName) ? extDataModelEntityName : entityname;
                // The try-with-resources closes the DataSet even when a filter evaluation throws.
                try (DataSet dsn = QueryServiceHelper.queryDataSet(SelectTemplateUtil.class.getName(), realEntityName, selectedSourceEntity.getSelectString(), new QFilter[]{billIdsFilter}, null);) {
                    List<Row> pageRows = new ArrayList<>(2000);
                    int index = 0;
                    RowMeta rowMeta = dsn.getRowMeta();
                    int cols = rowMeta.getFieldCount();
                    // Reading and evaluation run inside a TX.notSupported scope, which is closed
                    // when the loop ends.
                    try (TXHandle txHandle = TX.notSupported();) {
                        while (dsn.hasNext()) {
                            Row row = dsn.next();
                            // Each row's values are copied into a new PersistedArrayRow, so the
                            // page list keeps its own value arrays while the DataSet keeps
                            // advancing.
                            Object[] values = new Object[cols];
                            for (int i = 0; i < cols; i++) {
                                values[i] = row.get(i);
                            }
                            PersistedArrayRow prow = new PersistedArrayRow(rowMeta, values, false);
                            pageRows.add(prow);
                            index++;
                            // Evaluates every full page of 2000 rows. For example, 4500 rows are
                            // evaluated at row 2000 and row 4000, and the last 500 rows by the
                            // tail call after the loop. Templates matched in an earlier page are
                            // already gone from vtpFilter and are not tested again.
                            if (index % 2000 == 0) {
                                rows=filterRows(taskContext, vtpFilter, selectedSourceEntity, dsn, pageRows);
                                pageRows.clear();
                                rows.clear();
                            }
                        }
                        if (!pageRows.isEmpty()) {
                            rows=filterRows(taskContext, vtpFilter, selectedSourceEntity, dsn, pageRows);
                        }
                    }
                }
            }
        }

        if (vtpFilter.size() > 0) {

            // Keeps the templates absent from vtpFilter, that is, those without a filter and those
            // a row matched. Templates whose filter no row satisfied are dropped.
            DynamicObject[] tps = list.stream()
                    .filter(entry -> !vtpFilter.containsKey(entry.getLong("id")))
                    .toArray(DynamicObject[]::new);
            // A null return tells getTemplateToList that no template survived.
            if (tps == null ||tps.length == 0){
                return null;
            }else {
                return tps;
            }
        } else {
            return vchtemplate;
        }
    }

    /**
     * 控制查询分段<br/>
     *
     * @param ids
     * @return
     */
    public static List<List<Long>> idCollectionSplitBatch(Collection<? extends Object> ids) {
        // A List is used as it is and a Set is copied into a list. Any other collection type
        // leaves the list empty, which yields no batches.
        List<Object> sids = new ArrayList<>(8);
        if (ids instanceof List) {
            sids = (List<Object>) ids;
        } else if (ids instanceof Set) {
            sids = new ArrayList<>((Set<Object>) ids);
        }
        // Each id is parsed from its string form, so a value that is not a whole number throws
        // NumberFormatException.
        List<Long> collect = sids.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList());
        Integer value = ConfigurationUtil.getInteger("orm.opt.in.threshold", 2000);
        // The batch size is one below the configured threshold. With the default of 2000, 4500 ids
        // become batches of 1999, 1999 and 502.
        List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(collect, value - 1);
        return splitbatch;
    }


    /**
     * 过滤查询单据满足条件的凭证模板<br/>
     *
     * @param taskContext
     * @param vtpFilter
     * @param dsn
     * @param pageRows
     */
    private static DynamicObjectCollection filterRows(ISingleTaskContext taskContext, Map<Long, ConditionGetHandle> vtpFilter, SelectedSourceEntity selectedSourceEntity, DataSet dsn, List<Row> pageRows) {
        // Converts one page of copied rows into PlainObject DynamicObjects, using the DataSet's
        // row metadata, and evaluates them.
        ThreadCache.remove("batchFunctionAvailable");
        DynamicObjectCollection rows = ORMUtil.toDynamicObjectCollection(pageRows.iterator(), dsn.getRowMeta(), "PlainObject");
        return filterRows( taskContext, vtpFilter, selectedSourceEntity, rows);
    }

    /**
     * Evaluates one set of rows against the templates still in vtpFilter and removes each matched
     * template from the shared map. The rows are returned unchanged.
     */
    private static DynamicObjectCollection filterRows(ISingleTaskContext taskContext, Map<Long, ConditionGetHandle> vtpFilter, SelectedSourceEntity selectedSourceEntity, DynamicObjectCollection rows) {
        // Clears the flag first, so matchFunction runs while batch function results are marked
        // unavailable.
        ThreadCache.remove("batchFunctionAvailable");
        DynamicObjectType dType = rows.getDynamicObjectType();
        // Property lookups depend on this collection's dynamic type, so they are rebuilt for every
        // page.
        buildSourceRowPropsDictory(selectedSourceEntity, dType);
        for (DynamicObject r : rows) {
            // The first pass over all rows lets each handle register the function calls it needs
            // in the task context. batchCallFunction then resolves all of them together.
            vtpFilter.entrySet().forEach(entry -> {
                entry.getValue().matchFunction(selectedSourceEntity.getFldProperties(), r);
            });
        }
        batchCallFunction(taskContext);
        try {
            // The flag is set only for the evaluation pass, and the finally block removes it even
            // when evaluation throws.
            ThreadCache.put("batchFunctionAvailable", "batchFunctionAvailable");
            for (DynamicObject r : rows) {
                // 已匹配的模板移出待校验集合，全部匹配后提前结束
                Set<Long> validTps=new HashSet<>(2);
                vtpFilter.entrySet().forEach(entry->{
                    if (entry.getValue().GetVchFldValue(selectedSourceEntity.getFldProperties(), r, null)) {
                        validTps.add(entry.getKey());
                    }
                });
                validTps.forEach(key->{
                    ConditionGetHandle handle = vtpFilter.remove(key);
                });
                if (vtpFilter.size() == 0) {
                    break;
                }
            }
        } finally {
            ThreadCache.remove("batchFunctionAvailable");
        }
        return rows;
    }

    /**
     * Resolves the function calls registered in the task context. Calls are grouped by function
     * name, each group is passed to the batch handler registered for that name, and the returned
     * values are written back into the same map, so evaluation can read them.
     */
    private static void batchCallFunction(ISingleTaskContext taskContext) {
        Map<Function, Object> batchFunValues = taskContext.getBatchFunValues();
        Map<String, Set<kd.fi.ai.function.Function>> batchFunMap = new HashMap<>();
        for (kd.fi.ai.function.Function fc : batchFunValues.keySet()) {
            Set<kd.fi.ai.function.Function> fcSet = batchFunMap.computeIfAbsent(fc.getName(), key -> new HashSet<>());
            fcSet.add(fc);
        }

        for (Map.Entry<String, Set<kd.fi.ai.function.Function>> entry : batchFunMap.entrySet()) {
            IBatchFunctionHandler handler = kd.fi.ai.function.Function.getBatchFunctionHandler(entry.getKey());
            Map<Function, Object> vals = handler.execute(entry.getValue());
            if (vals != null) {
                batchFunValues.putAll(vals);
            }
        }

        //批量调用BOS决策引擎函数
        Map<BatchFuncRunParam, Object> bosBatchFunValues = taskContext.getBosBatchFunValues();
        BatchFuncParser batchFuncParser = new BatchFuncParser();
        // BOS decision-engine functions are run in a single batch call with an empty expression
        // context and the task's function library. The results overwrite the placeholder values
        // stored under the same keys.
        Map<BatchFuncRunParam, Object> batchRunResult = batchFuncParser.batchCall(bosBatchFunValues.keySet(), new CRExpressionContext(null, null, null), taskContext.getFuncLib());
        bosBatchFunValues.putAll(batchRunResult);
    }

    /**
     * Maps each selected field name to the row property found under its alias in this row type,
     * and records the entry primary key property the same way. buildSelectString must have filled
     * the aliases first.
     */
    private static void buildSourceRowPropsDictory(SelectedSourceEntity sourceEntity, DynamicObjectType dType) {
        for (Map.Entry<String, String> fldAliasItem : sourceEntity.getFldAlias().entrySet()) {
            String fieldName = fldAliasItem.getKey();
            String alias = fldAliasItem.getValue();
            DynamicProperty property = dType.getProperty(alias);
            sourceEntity.getFldProperties().put(fieldName, property);
        }
        String entryPKPropName = sourceEntity.getEntryPKPropName();
        String entryPKPropAlias = sourceEntity.getFldAlias().get(entryPKPropName);
        DynamicProperty entryPKProp = dType.getProperty(entryPKPropAlias);
        sourceEntity.setEntryPKProperty(entryPKProp);
    }

    /**
     * 构建当前过滤条件的字段列表
     *
     * @param selectedSourceEntity
     * @param mainEntityType
     */
    public static void buildSelectString(SelectedSourceEntity selectedSourceEntity, MainEntityType mainEntityType) {
        // Aliases accumulate in selectedSourceEntity and names already present are skipped, so
        // each field appears once. fldIndex advances only for columns actually added.
        List<String> selectFldStrings = new ArrayList<>(selectedSourceEntity.getSelectedFields().size());
        int fldIndex = 0;
        IDataEntityProperty pkProperty = mainEntityType.getPrimaryKey();
        String pkPropName = pkProperty.getName();
        // The primary key is selected under its own name. The matchTemplate filterRows depends on
        // this when it reads the bill id from the row's id property.
        if (!selectedSourceEntity.getFldAlias().containsKey(pkPropName)) {
            selectedSourceEntity.getFldAlias().put(pkPropName, pkPropName);
            selectFldStrings.add(pkPropName);
            fldIndex++;
        }
        String entryPKPropName = selectedSourceEntity.getEntryPKPropName();
        if (!selectedSourceEntity.getFldAlias().containsKey(entryPKPropName)) {
            // Example: with primary key id added first, fldIndex is 1, so the entry key is
            // selected as "entryid f1". Two filter fields then follow as "... f2" and "... f3",
            // giving "id,entryid f1,<field> f2,<field> f3".
            String alias = "f" + Integer.toString(fldIndex);
            selectedSourceEntity.getFldAlias().put(entryPKPropName, alias);
            // On a subentry, the entry key is qualified with the parent entity's name, so the
            // query reaches it through the parent entry.
            if (selectedSourceEntity.getEntityType() instanceof SubEntryType) {
                selectFldStrings.add(selectedSourceEntity.getEntityType().getParent().getName() + "." + entryPKPropName + " " + alias);
            } else {
                selectFldStrings.add(entryPKPropName + " " + alias);
            }
            fldIndex++;
        }
        for (Map.Entry<String, SourceBillFieldMode> fldItem : selectedSourceEntity.getSelectedFields().entrySet()) {
            SourceBillFieldMode fldMode = fldItem.getValue();
            String fieldVar = fldMode.getVar();
            if (selectedSourceEntity.getFldAlias().containsKey(fieldVar)) {
                continue;
            }
            String fldAlias = "f" + Integer.toString(fldIndex);
            // The full property path is selected under a short alias. Using aliases avoids clashes
            // between dotted names in the result row.
            String selectFldString = fldMode.getFullPropName() + " " + fldAlias;
            selectFldStrings.add(selectFldString);
            selectedSourceEntity.getFldAlias().put(fieldVar, fldAlias);
            fldIndex++;
        }
        String selectString = kd.bos.dataentity.utils.StringUtils.join(selectFldStrings.toArray(new Object[selectFldStrings.size()]), ",");
        selectedSourceEntity.setSelectString(selectString);
    }

    /**
     * 获取凭证模板根据凭证模板业务组织字段获取对应的凭证模板
     *
     * @param cg  加载DAP配置相关数据
     * @param ids 查询条件,数据库条件查询
     * @return
     */
    public static QFilter getVchTemplateBillFilter(DapConfig cg, Collection<? extends Object> ids) {
        // Collects the business org ids held in the configured org fields of the given bills. It
        // maps them through accounting systems to account-book orgs and returns an id-in filter on
        // the templates assigned to those orgs. It returns null when no template id is found.
        List<String> bizOrgFields = new ArrayList<>(cg.getBizOrgFields());
        logger.info("######getVchTemplateBillFilter----cg.getBizOrgFields:" + bizOrgFields + ";size:" + bizOrgFields.size());
        StringBuilder selector = new StringBuilder();
        selector.append("id");
        boolean eventEntryOrg = false;
        Set<String> dupilyProCol = new HashSet<>(8);
        // 组织一个from，检查字段是否有重复
        for (String orgPropName : bizOrgFields) {
            selector.append(",");
            selector.append(orgPropName);
            // For a dotted field such as a.b.c, the id columns of its parent paths are also
            // selected: a.id and a.b.id. dupilyProCol makes sure each parent path is added only
            // once across all org fields.
            String[] pops = orgPropName.split("\\.");
            if (pops.length > 1) {
                for (int i = 0; i < pops.length - 1; ++i) {
                    StringBuilder currprop = new StringBuilder();
                    if (i > 0) {
                        for (int j = 0; j < i; ++j) {
                            currprop.append(pops[j]);
                            currprop.append('.');
                        }
                    }
                    currprop.append(pops[i]);
                    currprop.append(".id");
                    String curop = currprop.toString();
                    if (dupilyProCol.add(curop)) {
                        selector.append(",");
                        selector.append(curop);
                    }
                }
                // For event bills, an org reached through a path, or a plain field that the bill
                // entity does not declare, is read from event entries through the event data
                // source.
                if (cg.getEventClassID() != 0) {
                    eventEntryOrg = true;
                }

            } else {
                if (cg.getEventClassID() != 0) {
                    MainEntityType eventMeta= EntityMetadataCache.getDataEntityType(cg.getBillentity());
                    if(eventMeta.getProperty(orgPropName)==null){
                        eventEntryOrg = true;
                    }
                }
            }
        }


        String entityName = cg.getBillentity();
        // The DAP config for events names the event class entity, but the rows live in ai_event.
        if ("ai_eventclass".equals(entityName)) {
            entityName = "ai_event";
        }
        Set<Long> bizOrg = new HashSet<>(2);
        List<List<Long>> splitbatch = idCollectionSplitBatch(ids);
        for (List<Long> newIds : splitbatch) {

            if (eventEntryOrg) {
                List<Object> batchEvtEntry = DataSourceFactory.getDataSource().batchEvtEntry(cg.getEventClassID(), new HashSet<Object>((Collection<?>) ids));
                for (Object eventInfo : batchEvtEntry) {
                    if (eventInfo instanceof Map) {
                        Map<Object, Object> event = (Map) eventInfo;
                        Object pk ="";
                        Object entryPk=null;
                        if (event.containsKey("pk")) {
                            pk = event.get("pk");
                        }
                        if (event.containsKey("entryPk")) {
                            entryPk = event.get("entryPk");
                        }
                        eventInfo = new PkEntryPkPair(pk, entryPk);
                    } else if (eventInfo instanceof Collection) {
                        Collection<Object> eic = (Collection<Object>) eventInfo;
                        eventInfo = new HashSet<Object>(eic);
                    }
                    DynamicObjectCollection rows = DataSourceFactory.getDataSource().getEventObjectCollection(cg.getEventClassID(), eventInfo, selector.toString());
                    if (!rows.isEmpty()) {
                        // Every org field of every returned row is added to bizOrg, so a bill with
                        // several entries can contribute several orgs.
                        rows.stream().forEach(info -> cg.getBizOrgFields().forEach(field -> bizOrg.add(info.getLong(field))));
                    }
                }
            } else {
                List<String> bizOrgList = cg.getBizOrgFields();
                try (DataSet ds = QueryServiceHelper.queryDataSet(SelectTemplateUtil.class.getName(), entityName, selector.toString(), new QFilter("id", "in", newIds).toArray(), null);) {
                    for (Row row : ds) {
                        for (String orgField : bizOrgList) {
                            bizOrg.add(row.getLong(orgField));
                        }
                    }
                }
            }
        }

        String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
        QFilter orgqf = new QFilter("bizorgentry.bizorg", "in", bizOrg);
        // Accounting systems whose business-org entry contains one of the bill orgs supply their
        // accounting orgs. Those are unioned with the business orgs themselves.
        DynamicObjectCollection bizColl = QueryServiceHelper.query("bd_accountingsys", selectFields, new QFilter[]{orgqf});
        Set<Long> accOrg = bizColl.stream().map(entry -> entry.getLong("bizacctorg")).collect(Collectors.toSet());
        accOrg.addAll(bizOrg);

        QFilter isBizQf = new QFilter("isbizunit", "=", "1");
        QFilter orgQf = new QFilter("org", "in", accOrg);
        // Only orgs that own an account book marked as a business unit go on to the template
        // assignment lookup.
        DynamicObjectCollection query = QueryServiceHelper.query("gl_accountbook", "org", new QFilter[]{isBizQf, orgQf});
        Set<Long> bookOrg = new HashSet<>();
        query.stream().forEach(q -> bookOrg.add(q.getLong("org")));
        QFilter idQF = null;
        Set<Long> templateid = new HashSet<>(16);
        for (Long org : bookOrg) {
            // Each book org adds the ai_vchtemplate ids its base-data assignment filter allows. A
            // null filter value adds nothing.
            Object value = BaseDataServiceHelper.getBaseDataIdInFilter("ai_vchtemplate", org).getValue();
            if (value != null) {
                Collection<Long> cc = (Collection<Long>) value;
                templateid.addAll(cc);
            }
        }
        if (!templateid.isEmpty()) {
            idQF = new QFilter("id", "in", templateid);
        }
        return idQF;
    }

    /**
     * Loads the candidate templates. When qf is given, it is the only filter used. Otherwise,
     * enabled templates are selected whose source bill is the bill type or its configured parent,
     * narrowed by the org-based id filter.
     */
    private static DynamicObject[] getTemplates(String entityname, Collection<? extends Object> ids, String select, QFilter[] qf) {
        if ("ai_event".equals(entityname)) {
            entityname = "ai_eventclass";
        }
        if(qf != null) {
            return BusinessDataServiceHelper.load("ai_vchtemplate", select, qf);
        }
        QFilter enableFilter = new QFilter("enable", "!=", "0");
        long eventClassID = 0L;
        if ("ai_eventclass".equals(entityname)) {
            // The model and bill type are taken from the first id only, so ids must not be empty
            // here. All ids are assumed to share that model.
            ExtDataModelHelper.ModelIdAndBillType modelIdAndBillType = ExtDataModelHelper.queryModelIdAndBillType(ids.iterator().next());
            // For event bills, templates are restricted to that event class. Any other bill type
            // found this way replaces entityname for the remaining lookups.
            if("ai_event".equals(modelIdAndBillType.getBillType())){
                eventClassID = modelIdAndBillType.getModelId();
                enableFilter.and(new QFilter("eventclass.id", "=", eventClassID));
            }else{
                entityname=modelIdAndBillType.getBillType();
            }
        }
        QFilter billTypeFilter = new QFilter("fsourcebill", "=", entityname);
        //凭证模板单据类型字段可能为父单据类型，再次筛选的时候需要将父单据类型通过查询ai_dapconfig获取并进行筛选
        DynamicObject dapConfigDynamicObject = BusinessDataServiceHelper.loadSingleFromCache("ai_dapconfig", "parentbill.id", new QFilter("billentity.id", "=", entityname).toArray());
        if (dapConfigDynamicObject != null&& kd.bos.dataentity.utils.StringUtils.isNotEmpty(dapConfigDynamicObject.getString("parentbill.id"))) {
            //将父单据类型的ID作为筛选条件
            billTypeFilter.or(new QFilter("fsourcebill", "=", dapConfigDynamicObject.getString("parentbill.id")));
        }

        //获取dap配置相关数据
        DapConfig dapConfig = DapCache.getDapConfigCache(entityname, eventClassID);
        // Without a DAP config for the bill type and event class, there is no template list. null
        // is returned rather than an empty array.
        if (null == dapConfig) {
            return null;
        }
        // The event class id is stored on the cached config before getVchTemplateBillFilter reads
        // it, to choose the event entry path.
        dapConfig.setEventClassID(eventClassID);

        QFilter vchIdQF=getVchTemplateBillFilter(dapConfig,ids);
        if(vchIdQF!=null){
            enableFilter.and(vchIdQF);
        }
        return BusinessDataServiceHelper.load("ai_vchtemplate", select, new QFilter[]{enableFilter, billTypeFilter});
    }

    /**
     * Evaluates each template's filter against the given bills. For each template with a filter,
     * it stores in matchSourcebillid the ids of bills whose rows all passed. The same list is
     * returned and changed in place. Templates without a filter, or a call in which no filter
     * variable is found, leave the list untouched.
     */
    public static List<VchTemplateMainData> matchTemplate(List<VchTemplateMainData> vchTempDataCol, String entityname, Set<Long> ids) {
        if (vchTempDataCol.isEmpty()) {
            return vchTempDataCol;
        }
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setBuildVchContext(new BuildVchContext());
        taskContext.getBuildVchContext().setReporter(new BuildVchReporter());
        taskContext.setSourceBill(new SourceBillInfo());

        MainEntityType dataEntityType = null;
        Map<String, IVariableMode> sourceFields = new HashMap<>(8);
        Map<Long, ConditionGetHandle> vtpFilter = new HashMap<>(8);
        Object eventClassId = 0L;
        for (VchTemplateMainData vchTem : vchTempDataCol) {
            // As in getBillValidTemplates, the entity type is taken from the first template only.
            // Here, though, there is no cross-bill field mapping and no extended data model
            // lookup.
            if (dataEntityType == null) {
                if (vchTem.getEventClassId() != 0L) {
                    eventClassId = vchTem.getEventClassId();
                    dataEntityType = AiEventMetaUtil.getEntityType(vchTem.getEventClassId());
                } else {
                    dataEntityType = MetadataServiceHelper.getDataEntityType(entityname);
                }
            }

            taskContext.setSrcEntityType(dataEntityType);
            if (vchTem.getFilterExpress() != null) {
                String expression = null;
                expression = vchTem.getFilterExpress().buildFullFormula(dataEntityType);
                vchTem.getFilterExpress().setFilterCondition(null);
                vchTem.getFilterExpress().setExpression(expression);
                ConditionGetHandle billFilterHandle = new ConditionGetHandle(taskContext, expression, Boolean.TRUE);
                vtpFilter.put(vchTem.getTemId(), billFilterHandle);
                billFilterHandle.Compile();
                BuildHelper.AddVarsToFldList(sourceFields, billFilterHandle.getVars());
            }
        }
        if (sourceFields.size() == 0 || dataEntityType == null) {
            return vchTempDataCol;
        }
        // Only templates with a compiled filter get a fresh, empty match set. The later addAll and
        // removeAll calls rely on it existing.
        Set<Long> vtids = vtpFilter.keySet();
        for (VchTemplateMainData vtdc : vchTempDataCol) {
            if (vtids.contains(vtdc.getTemId())) {
                vtdc.setMatchSourcebillid(new HashSet<Long>(8));
            }
        }

        EntityType sourceEntityType = null;
        for (Map.Entry<String, IVariableMode> varItem : sourceFields.entrySet()) {
            IVariableMode variable = varItem.getValue();
            EntityType fieldEntityType = null;
            if (variable instanceof SourceBillFieldMode) {
                fieldEntityType = (EntityType) ((SourceBillFieldMode) variable).getSourceField().getParent();
            }
            sourceEntityType = BuildHelper.ComparerEntity(sourceEntityType, fieldEntityType);
        }

        SelectedSourceEntity selectedSourceEntity = new SelectedSourceEntity();
        selectedSourceEntity.setEntityType(sourceEntityType);
        sourceFields.entrySet().stream()
                .filter(entry -> entry.getValue() instanceof SourceBillFieldMode)
                .forEach(entry -> {
                    SourceBillFieldMode mode = selectedSourceEntity.getSelectedFields().put(entry.getKey(), (SourceBillFieldMode) entry.getValue());
                });

        buildSelectString(selectedSourceEntity, dataEntityType);
        IDataEntityProperty pkProperty = dataEntityType.getPrimaryKey();
        String pkPropName = pkProperty.getName();
        // Unlike getBillValidTemplates, all ids go into one in-filter without splitting into
        // batches.
        QFilter billIdsFilter = new QFilter(pkPropName, "in", ids);
        // Bills that failed a template in any page or call, per template.
        Map<Long, Set<Long>> failedBills = new HashMap<>(8);
        if (!"ai_event".equals(entityname)) {
            // Same paging scheme as getBillValidTemplates, but every template stays in vtpFilter,
            // because each bill must be judged against every template.
            try (DataSet dsn = QueryServiceHelper.queryDataSet(SelectTemplateUtil.class.getName(), entityname, selectedSourceEntity.getSelectString(), new QFilter[]{billIdsFilter}, null);) {
                List<Row> pageRows = new ArrayList<>(2000);
                int index = 0;
                RowMeta rowMeta = dsn.getRowMeta();
                int cols = rowMeta.getFieldCount();
                try (TXHandle txHandle = TX.notSupported();) {
                    while (dsn.hasNext()) {
                        Row row = dsn.next();
                        Object[] values = new Object[cols];
                        for (int i = 0; i < cols; i++) {
                            values[i] = row.get(i);
                        }
                        PersistedArrayRow prow = new PersistedArrayRow(rowMeta, values, false);
                        pageRows.add(prow);
                        index++;
                        if (index % 2000 == 0) {
                            filterRows(taskContext, vtpFilter, selectedSourceEntity, dsn, pageRows, vchTempDataCol, failedBills);
                            pageRows.clear();
                        }
                    }
                    if (!pageRows.isEmpty()) {
                        filterRows(taskContext, vtpFilter, selectedSourceEntity, dsn, pageRows, vchTempDataCol, failedBills);
                    }
                }
            }
        }else{
            List<Object> batchEvtEntry = DataSourceFactory.getDataSource().batchEvtEntry(eventClassId, new HashSet<Long>((Collection<? extends Long>) ids));
            for (Object eventInfo : batchEvtEntry) {
                if (eventInfo instanceof Map) {
                    Map<Object,Object> event = (Map) eventInfo;
                    Object pk ="";
                    Object entryPk=null;
                    if (event.containsKey("pk")) {
                        pk = event.get("pk");
                    }
                    if (event.containsKey("entryPk")) {
                        entryPk = event.get("entryPk");
                    }
                    eventInfo = new PkEntryPkPair(pk, entryPk);
                } else if(eventInfo instanceof Collection){
                    Collection<Object> eic=(Collection<Object>)eventInfo;
                    eventInfo = new HashSet<Object>(eic);
                }
                // Each event entry is fetched and evaluated as its own small row set, and
                // failedBills carries failures across these calls.
                DynamicObjectCollection rows = DataSourceFactory.getDataSource().getEventObjectCollection(eventClassId, eventInfo, selectedSourceEntity.getSelectString());
                if(!rows.isEmpty()){
                    filterRows(taskContext, vtpFilter, selectedSourceEntity, rows,vchTempDataCol, failedBills);
                }
            }
        }
        return vchTempDataCol;
    }

    /**
     * 过滤查询单据满足条件的凭证模板
     *
     * @param taskContext
     * @param vtpFilter
     * @param selectedSourceEntity
     * @param pageRows
     * @param vchTempDataCol
     */
    private static void filterRows(ISingleTaskContext taskContext, Map<Long, ConditionGetHandle> vtpFilter, SelectedSourceEntity selectedSourceEntity, DataSet dsn, List<Row> pageRows, List<VchTemplateMainData> vchTempDataCol, Map<Long, Set<Long>> failedBills) {
        // Converts one page of copied rows to PlainObject DynamicObjects before evaluating them.
        DynamicObjectCollection rows = ORMUtil.toDynamicObjectCollection(pageRows.iterator(), dsn.getRowMeta(), "PlainObject");
        filterRows(taskContext,vtpFilter,selectedSourceEntity,rows,vchTempDataCol,failedBills);
    }
    /**
     * Evaluates the rows against every template and sorts each row's bill id into a pass set or a
     * fail set per template. Passes are added to the template's match set; then the accumulated
     * failures are removed from it.
     */
    private static void filterRows(ISingleTaskContext taskContext, Map<Long, ConditionGetHandle> vtpFilter, SelectedSourceEntity selectedSourceEntity, DynamicObjectCollection rows,List<VchTemplateMainData> vchTempDataCol, Map<Long, Set<Long>> failedBills) {
        // The flag is cleared before matchFunction and set only while GetVchFldValue runs. This is
        // the same order as in the other filterRows.
        ThreadCache.remove("batchFunctionAvailable");
        DynamicObjectType dType = rows.getDynamicObjectType();
        buildSourceRowPropsDictory(selectedSourceEntity, dType);
        for (DynamicObject r : rows) {
            vtpFilter.entrySet().forEach(entry -> {
                entry.getValue().matchFunction(selectedSourceEntity.getFldProperties(), r);
            });
        }
        Map<Long, Set<Long>> templateAndBillCache = new HashMap<>(8);
        Map<Long, Set<Long>> templateAndBillErrorCache = new HashMap<>(8);
        batchCallFunction(taskContext);
        try {
            ThreadCache.put("batchFunctionAvailable", "batchFunctionAvailable");
            for (DynamicObject r : rows) {
                for (Map.Entry<Long, ConditionGetHandle> entry : vtpFilter.entrySet()) {
                    if (entry.getValue().GetVchFldValue(selectedSourceEntity.getFldProperties(), r, null)) {
                        // The bill id comes from the row's id property. Several entry rows of one
                        // bill add the same id, and the sets collapse the duplicates.
                        templateAndBillCache.computeIfAbsent(entry.getKey(), v -> new HashSet<Long>()).add(Long.parseLong(r.getString("id")));
                    }else {
                        templateAndBillErrorCache.computeIfAbsent(entry.getKey(), v -> new HashSet<Long>()).add(Long.parseLong(r.getString("id")));
                    }
                }
            }
            for (Map.Entry<Long, Set<Long>> tb : templateAndBillCache.entrySet()) {
                // Every list item with this template id receives the passing bills; duplicates of
                // the same id in the list are all updated.
                for (VchTemplateMainData vtm : vchTempDataCol) {
                    if (tb.getKey().equals(vtm.getTemId())) {
                        vtm.getMatchSourcebillid().addAll(tb.getValue());
                    }
                }
            }
            // A bill with any failing row in any page or call, such as one entry out of
            // several, is dropped from that template's matches even if other rows passed.
            for (Map.Entry<Long, Set<Long>> te : templateAndBillErrorCache.entrySet()) {
                failedBills.computeIfAbsent(te.getKey(), v -> new HashSet<Long>()).addAll(te.getValue());
            }
            // Removal runs after the additions and uses failures from all pages so far. A bill
            // that failed in an earlier page is removed again even if it passes later.
            for (VchTemplateMainData vtm : vchTempDataCol) {
                Set<Long> error = failedBills.get(vtm.getTemId());
                if (error != null && !error.isEmpty() && vtm.getMatchSourcebillid() != null) {
                    vtm.getMatchSourcebillid().removeAll(error);
                }
            }

        } finally {
            ThreadCache.remove("batchFunctionAvailable");
        }
    }

}
