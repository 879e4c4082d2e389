/*
 * Checks account mapping types before they are saved, then stores a text summary of each data
 * row's factor values. The validator builds a key for each row from its nonzero factor primary
 * keys. With at most one account table, a repeated key is an error; with several, rows that share
 * a key share one rowindex. Every rowindex group must then contain at least one target account,
 * and rows without one are removed from the entry. In beginOperationTransaction, the fieldmapentry
 * definitions become entity:number pairs, which are written into each row's bdinfoimport.
 */
package kd.fi.ai.accountmaptype.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

public class AccountMapTypeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Adds both entry collections to the loaded fields because the validator and
     * beginOperationTransaction read them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("fieldmapentry");
        keys.add("entryentity");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // This label lets the nested loops abandon the current mapping after an error and
                // move on to the next data entity.
                entities:
                for (ExtendedDataEntity entity : getDataEntities()) {
                    DynamicObject dyo = entity.getDataEntity();
                    DynamicObjectCollection entry = dyo.getDynamicObjectCollection("entryentity");
                    // 根据影响因素组合记录行号 rowindex
                    Map<String, Integer> factors = new HashMap<>(entry.size());
                    Set<String> factorSet = new HashSet<>();
                    boolean isMulTable = false;
                    // More than one account table row switches to multi-table mode, where one
                    // factor combination may appear once per table instead of once in total.
                    DynamicObjectCollection mulaccttable = (DynamicObjectCollection) entity.getValue("mulaccttable");
                    if (null != mulaccttable && mulaccttable.size() > 1) {
                        isMulTable = true;
                    }
                    // rowIndexTip is the row number used in messages. It starts at 5 for Excel
                    // imports and at 1 otherwise, and it advances once per scanned row.
                    boolean isExcelImport = Objects.nonNull(getOption().getVariables().get("importtype"));
                    int rowIndexTip = isExcelImport ? 5 : 1;
                    int index = 1;
                    StringBuilder sbLineFactorPk = null;
                    for (DynamicObject row : entry) {
                        sbLineFactorPk = new StringBuilder();
                        // Scans ten basefactor/asstfactor pairs in interleaved order and skips a
                        // null or "0" primary key. For example, basefactor0 = 101 and asstfactor0
                        // = 7 give the key "101+7+", and a row with no factors gives "".
                        for (int i = 0; i < 10; i++) {
                            DynamicObject factorDyo = row.getDynamicObject("basefactor" + i);
                            if (factorDyo != null && null != factorDyo.getPkValue()
                                    && !"0".equals(String.valueOf(factorDyo.getPkValue())))
                                sbLineFactorPk.append(factorDyo.getPkValue()).append('+');
                            DynamicObject asstfactorDyo = row.getDynamicObject("asstfactor" + i);
                            if (asstfactorDyo != null && null != asstfactorDyo.getPkValue()
                                    && !"0".equals(String.valueOf(asstfactorDyo.getPkValue())))
                                sbLineFactorPk.append(asstfactorDyo.getPkValue()).append('+');
                        }
                        String lineFactorPk = sbLineFactorPk.toString();
                        // In single-table mode the first repeated key reports the current row
                        // number and stops scanning this mapping's remaining rows.
                        if ((!isMulTable) && factorSet.contains(lineFactorPk)) {
                            addMessage(entity,
                                    String.format(ResManager.loadKDString("第“%s”行已存在相同的一组影响因素，请删除重复的数据。",
                                            "AccountMapTypeSaveOp_2", "fi-ai-opplugin"), rowIndexTip),
                                    ErrorLevel.Error);
                            break;
                        } else if (isMulTable) {
                            if (factors.containsKey(lineFactorPk)) {
                                row.set("rowindex", factors.get(lineFactorPk));
                            } else {
                                row.set("rowindex", index);
                                factors.put(lineFactorPk, index);
                                index++;
                            }
                            rowIndexTip++;
                            continue;
                        } else {
                            factorSet.add(lineFactorPk);
                            // Turns the displayed number back into a 1-based position, so an
                            // imported row with rowIndexTip 5 gets rowindex 1, the same as in
                            // manual entry.
                            int seq = rowIndexTip;
                            if (isExcelImport) {
                                seq = seq - 4;
                            }
                            row.set("rowindex", seq);
                            rowIndexTip++;
                        }

                    }
                    // Groups rows by rowindex, so each group holds the rows for one factor
                    // combination.
                    Map<String, List<DynamicObject>> map =
                            entry.stream().collect(Collectors.groupingBy(s -> s.getString("rowindex")));
                    for (Map.Entry<String, List<DynamicObject>> sub : map.entrySet()) {
                        List<DynamicObject> list = sub.getValue();
                        // A group larger than the number of account tables means a combination is
                        // repeated too often. For example, with 2 tables, 3 rows sharing rowindex
                        // 4 report row 4.
                        if (list.size() > mulaccttable.size()) {
                            addMessage(entity,
                                    String.format(ResManager.loadKDString("第“%s”行已存在相同的一组影响因素，请删除重复的数据。",
                                            "AccountMapTypeSaveOp_2", "fi-ai-opplugin"), sub.getKey()),
                                    ErrorLevel.Error);
                            continue entities;
                        }
                    }

                    // Gathers rows whose target account is empty across all groups. They are
                    // removed only after every group has passed.
                    List<DynamicObject> revomeObject = new ArrayList<>(8);
                    for (Map.Entry<String, List<DynamicObject>> sub : map.entrySet()) {
                        List<DynamicObject> list = sub.getValue();
                        boolean isEmpty = true;
                        for (DynamicObject object : list) {
                            DynamicObject dyDestAccount = object.getDynamicObject("accfield");
                            if (dyDestAccount != null) {
                                isEmpty = false;
                            } else {
                                revomeObject.add(object);
                            }
                        }
                        // Each group needs at least one row with a target account. Going on to the
                        // next mapping leaves this entry unchanged, because nothing has been removed yet.
                        if (isEmpty) {
                            addMessage(entity, String.format(ResManager.loadKDString("第“%s”行目标会计科目不允许全部为空，请检查。",
                                    "AccountMapTypeSaveOp_0", "fi-ai-opplugin"), sub.getKey()), ErrorLevel.Error);
                            continue entities;
                        }
                    }

                    // remove执行
                    if (!revomeObject.isEmpty()) {
                        for (DynamicObject object : revomeObject) {
                            entry.remove(object);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // These lookup maps are shared across data entities and cleared for each one, so factor
        // definitions from one mapping never carry into the next.
        Map<String, String> fieldEntryNameMap = new HashMap<String, String>();
        Map<String, Long> fieldAssisIDNumberMap = new HashMap<String, Long>();
        String selectFields = "id,number,name";
        for (DynamicObject dyDataEntity : e.getDataEntities()) {
            fieldEntryNameMap.clear();
            fieldAssisIDNumberMap.clear();
            // 按影响因素页签上的字段，为每行数据拼接基础资料编码
            DynamicObjectCollection dyFieldMapEntries = dyDataEntity.getDynamicObjectCollection("fieldmapentry");
            // A mapping with no factor definitions or no data rows gets no bdinfoimport values.
            if (null == dyFieldMapEntries || dyFieldMapEntries.isEmpty()) {
                continue;
            }

            DynamicObjectCollection dyDataMapEntries = dyDataEntity.getDynamicObjectCollection("entryentity");
            if (null == dyDataMapEntries || dyDataMapEntries.isEmpty()) {
                continue;
            }

            String entityId = "";
            String fieldTypeKey = "";
            // Maps each defined fieldkey to its entityid. For asstfactor keys, entityid is also
            // parsed as an assistant data group id, so it must be numeric there.
            for (DynamicObject dyFieldEntry : dyFieldMapEntries) {
                entityId = dyFieldEntry.getString("entityid");
                fieldTypeKey = dyFieldEntry.getString("fieldkey");
                if (StringUtils.isEmpty(fieldTypeKey)) {
                    continue;
                }
                fieldEntryNameMap.put(fieldTypeKey, entityId);
                if (fieldTypeKey.startsWith("asstfactor")) {
                    fieldAssisIDNumberMap.put(fieldTypeKey, Long.valueOf(entityId));
                }
            }

            // 组装辅助账类性字段 id 为了加载number
            if (!fieldAssisIDNumberMap.isEmpty()) {
                // Loads the referenced assistant data groups with one cached query filtered on all
                // collected ids.
                Map<Object, DynamicObject> dyAssisGroupMap = BusinessDataServiceHelper.loadFromCache(
                    "bos_assistantdatagroup",
                    selectFields,
                    new QFilter[] {new QFilter("id", "in", fieldAssisIDNumberMap.values())});
                for (Map.Entry<String, String> ety : fieldEntryNameMap.entrySet()) {
                    if (ety.getKey().startsWith("asstfactor")) {
                        // id 替换成 number
                        dyAssisGroupMap.values().forEach(p -> {
                            if (p.getString("id").equals(ety.getValue())) {
                                ety.setValue("[2]" + p.getString("number"));
                            }
                        });
                    }
                }
            }
            // 格式：实体标识:编码,实体标识:编码
            StringBuilder sbBdInfoImport = null;
            DynamicObject dybdData = null;

            for (DynamicObject dyDataEntry : dyDataMapEntries) {
                sbBdInfoImport = new StringBuilder();
                for (Map.Entry<String, String> ety : fieldEntryNameMap.entrySet()) {
                    // For base data factors, DapBuildVoucherCommonUtil supplies the property map
                    // for the entity. Assistant factors keep an empty map and therefore read the
                    // "number" property.
                    Map<String, String> dataProp = new HashMap<>();
                    if (!ety.getKey().startsWith("asstfactor")) {
                        dataProp = DapBuildVoucherCommonUtil.getBaseDataProp(ety.getValue());
                    }
                    String assNumber = "";
                    // The row property name is the fieldkey with "show" removed.
                    dybdData = dyDataEntry.getDynamicObject(ety.getKey().replace("show", ""));
                    if (null != dybdData) {
                        // Uses the configured number property if there is one, otherwise "number".
                        // A missing referenced object or a blank number becomes an empty string.
                        String number = StringUtils.isBlank(dataProp.get("number")) ? "number" : dataProp.get("number");
                        assNumber = StringUtils.isBlank(dybdData.getString(number)) ? "" : dybdData.getString(number);
                    }

                    // 拼接
                    sbBdInfoImport.append(ety.getValue()).append(':').append(assNumber).append(',');
                }

                // The length check covers a mapping whose definitions all had empty fieldkeys,
                // which leaves the builder empty.
                if (sbBdInfoImport.length() > 0) {
                    sbBdInfoImport.deleteCharAt(sbBdInfoImport.length() - 1);// 去掉末尾的','
                }
                dyDataEntry.set("bdinfoimport", sbBdInfoImport.toString());
            }
        }
    }

    /**
     * Only the base behaviour runs after the transaction; this plug-in adds nothing here.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

}
