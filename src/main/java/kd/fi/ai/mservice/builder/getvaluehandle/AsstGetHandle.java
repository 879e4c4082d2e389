/*
 * Builds the assistant-dimension (flex) value of one voucher entry from a source row. Compile
 * creates one AcctItemCompiler per dimension item of the template. Before that, it narrows the
 * template's factor sources to those a configured dimension mapping refers to, and it gathers
 * every compiler's selected fields as the variables. GetVchFldValue runs each compiler's value
 * handle and, when the dimension's base entity has a masterid property, swaps the value for the
 * master id valid for the book's accounting organization. It packs each non-null result with its
 * flex property into a FlexEntireData; a failed swap is reported as a warning and drops that
 * dimension. With aiAutoCheck on, diagnostic text is collected in info.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AsstDimMapType;
import kd.fi.ai.AsstactType;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.compiler.AcctItemCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class AsstGetHandle extends AbstractGetValueHandle<FlexEntireData> {
    private List<IVariableMode> vars = new ArrayList<>();

    /**
     * Keyed by item class; a later item with the same class replaces the earlier compiler, so only
     * one value per class is produced.
     */
    private Map<String, AcctItemCompiler> acctItemCompilers = new HashMap<>();

    public Map<String, AcctItemCompiler> getAcctItemCompilers() {
        return acctItemCompilers;
    }

    /**
     * 开启后在编译和取数过程中收集诊断信息到 info
     */
    private boolean aiAutoCheck = false;

    private VchTplAsst vchTplAsst;

    private String info;
    /**
     * Booking date passed only to flex-mapping handles in GetVchFldValue; it stays null until
     * SetFlexMappingData is called.
     */
    private Date bookDate;

    public AsstGetHandle(ISingleTaskContext taskContext, VchTplAsst vchTplAsst) {
        super(taskContext);

        this.vchTplAsst = vchTplAsst;
        // Compile runs here while aiAutoCheck is still false, so compile diagnostics reach info
        // only if Compile is run again after setAiAutoCheck(true).
        this.preCompile();
    }

    public void SetFlexMappingData(Date bookDate) {
        this.bookDate = bookDate;
    }

    @Override
    public void Compile() {
        StringBuilder infoJilu =new StringBuilder();

        List<AbstractVchTplItemMap> itemList = vchTplAsst.getItemClassMaps();
        for (AbstractVchTplItemMap itemMap : itemList
        ) {
            long assDimMapID = itemMap.getAsstDimMapID();
            if(aiAutoCheck) {
                infoJilu.append("\t | \t\t");
                infoJilu.append("---------------------------------------------------------------------------------------------------------------\n");
                infoJilu.append("\t | \t\t");
                infoJilu.append(ResManager.loadKDString("开始进行核算维度字段属性的编译，编译属性为：", "AsstGetHandle_3",
                        "fi-ai-mservice", new Object[0])).append(itemMap.getItemName())
                        .append('-').append(itemMap.getItemNumber());
            }

            List<VchTplAsstDimFactorSource> assSourceList = new ArrayList<>();

            // A mapping id of 0 means the item has no dimension mapping, and its compiler gets an
            // empty factor-source list.
            if (0L !=assDimMapID){
                // Resolves the mapping's master id to the record that applies to the book's
                // accounting organization before loading its field entries.
                Long qFilterId = BaseDataLoader.getBaseDataByMasterId("ai_asstdimmaptype", assDimMapID,
                        taskContext.getBookInfo().getAcctOrgId());
                AsstDimMapType asstDimMap =BaseDataLoader.loadAsstdimmaptype(taskContext.getBuildVchContext(), qFilterId);
                List<AccountMapTypeFieldMapEntry> mapentry = asstDimMap.fieldMapEntrys;
                // Entity ids named by the mapping's field entries; only template factor sources
                // whose key is in this set are passed on, e.g. entries {a, b} with factors {a, c}
                // keep only a.
                Set<String>  asstKeySet = new HashSet<>(mapentry.size());
                for (AccountMapTypeFieldMapEntry assMap:mapentry) {
                    asstKeySet.add(assMap.getEntityid());
                }
                for (VchTplAsstDimFactorSource source : vchTplAsst.getAsstFactors()) {
                    if (asstKeySet.contains(source.getFactorKey())) {
                        assSourceList.add(source);
                    }
                }
                if(aiAutoCheck){
                infoJilu.append("\n\t | \t\t");
                infoJilu.append(ResManager.loadKDString("此核算维度配置了核算维度映射关系，需要根据映射关系重新获取数据，配置的映射关系ID为：", "AsstGetHandle_8", "fi-ai-mservice",
                        new Object[0])).append(assDimMapID).append(ResManager.loadKDString("; 对应的影响因素的属性为：", "AsstGetHandle_5", "fi-ai-mservice",
                        new Object[0])).append(asstKeySet);
                }
            }

            if(aiAutoCheck){infoJilu.append("\n");}
            AcctItemCompiler itemComplier = new AcctItemCompiler(this.taskContext, itemMap, assSourceList, vchTplAsst.getFlexMappingItem());

            this.acctItemCompilers.put(itemMap.getItemClass(), itemComplier);

            // Compilation must happen before getSelectedFields is read, because its values become
            // this handle's variables.
            itemComplier.Compolier();
            this.vars.addAll(itemComplier.getSelectedFields().values());
        }
        if(aiAutoCheck) {info = infoJilu.toString();}
    }

    @Override
    public List<IVariableMode> getVars() {
        return this.vars;
    }

    @Override
    public FlexEntireData GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        FlexEntireData flexEntireData = new FlexEntireData();
        // Bill id used only to identify the bill in warning reports.
        long billid = sourceRow.getLong("id");
        StringBuilder infoJilu = new StringBuilder();
        if(aiAutoCheck) {
            infoJilu.append(info);
            infoJilu.append("\t | ");
            infoJilu.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        }
        // HashMap iteration, so the order of dimensions in the result is not fixed.
        for (Map.Entry<String, AcctItemCompiler> itemEntrySet : this.acctItemCompilers.entrySet()) {
            String itemKey = itemEntrySet.getKey();
            AcctItemCompiler itemComp = itemEntrySet.getValue();
            // The item class key also serves as the id for loading the assistant type, whose value
            // source names the base-data entity.
            AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), itemKey);
            String baseEntityKey = asstacttype.getValuesourceID();
            DynamicProperty masteridProp = null;
            if (baseEntityKey != null) {
                // Entity types are cached on the task context and the masterid property per
                // thread, so repeated rows skip metadata lookups; masteridProp stays null when
                // there is no value source.
                MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey, key -> {
                    return EntityMetadataCache.getDataEntityType(key);
                });
                masteridProp = ThreadCache.get(baseEntityKey + "masteridProperty", () -> entityType.getProperty("masterid"));
            }
            if(aiAutoCheck){
                infoJilu.append("\t | \t\t\n");
                infoJilu.append("\t | \t\t");
                infoJilu.append("-------------begin to execution getData -- this Prop :");
                infoJilu.append(baseEntityKey);
                infoJilu.append("--------------------------------------------------------------------------\n");
            }
            // With diagnostics on, sub-handles are switched into their own check mode before
            // reading; a mapped item's handle is cast to AsstMapDataGetHandle.
            if(aiAutoCheck){
                if(itemComp.getAcctItemMap().getAsstDimMapID() !=0){
                    AsstMapDataGetHandle<?> getItemHandle =(AsstMapDataGetHandle<?>)itemComp.getGetItemHandle();
                  getItemHandle.setIsautocheck(true);
                }
                if (itemComp.getGetItemHandle() instanceof VchFlexMappingGetHandle){
                    VchFlexMappingGetHandle handle=(VchFlexMappingGetHandle)itemComp.getGetItemHandle();
                    handle.setAutoCheck(true);
                }
            }
            Object acctItem = null;
            // Flex-mapping handles take the booking date as an extra argument; all other handles
            // use the plain three-argument call.
            if (itemComp.getGetItemHandle() instanceof VchFlexMappingGetHandle) {
                VchFlexMappingGetHandle handle = (VchFlexMappingGetHandle) itemComp.getGetItemHandle();
                acctItem = handle.GetVchFldValue(fldProperties, sourceRow, extRow, this.bookDate);
            } else {
                acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
            }
            if(aiAutoCheck){
                if(itemComp.getAcctItemMap().getAsstDimMapID() !=0){
                    AsstMapDataGetHandle<?> getItemHandle =(AsstMapDataGetHandle<?>)itemComp.getGetItemHandle();
                    if(getItemHandle.getInfo() !=null){
                    infoJilu.append(getItemHandle.getInfo());
                    }
                }else if(StringUtils.isNotEmpty(itemComp.getAcctItemMap().getVchTplAgrssName())){
                    AsstLongDirectoryGetHandle  getItemHandle =(AsstLongDirectoryGetHandle)itemComp.getGetItemHandle();
                    if(getItemHandle.getInfo() !=null){
                    infoJilu.append(getItemHandle.getInfo());
                    }
                }
                infoJilu.append("\t | \t\t");
                infoJilu.append(ResManager.loadKDString("根据核算维度取数器获取到的数据结果为：", "AsstGetHandle_6", "fi-ai-mservice",
                        new Object[0])).append(baseEntityKey).append(":").append(acctItem).append("\n");
            }
            String valueType = itemComp.getValueType();
            if ("1".equals(valueType)){
            }
            // Second lookup: the raw value is replaced by the master id of the base data available
            // to the accounting organization for this assistant type.
            if (masteridProp != null) {
                try {
                    Object masterid = BaseDataLoader.loadAcctItemMasterID(taskContext.getBuildVchContext(), acctItem, baseEntityKey, taskContext.getBookInfo().getAcctOrgId(), asstacttype.getAssistanttypeID());
                    if(aiAutoCheck){
                        infoJilu.append("\t | \t\t");
                        infoJilu.append("\"··········");
                        infoJilu.append(baseEntityKey);
                        infoJilu.append(ResManager.loadKDString("进行二次取数，取出当前组织下有权限的数据的masterid，二次取数的结果为：", "AsstGetHandle_7", "fi-ai-mservice",
                                new Object[0])).append(masterid).append(" ;---orgId:").append(taskContext.getBookInfo().getAcctOrgId()).append( "\"\n");
                    }
                    // Accepted only as a nonzero Long or a non-empty String; e.g. 0L, "" or null
                    // writes a warning and sets the value to null, and any exception from the
                    // lookup does the same.
                    if (masterid instanceof Long && ((Long) masterid).longValue() != 0
                            || masterid instanceof String && StringUtils.isNotEmpty((String) masterid)) {
                        acctItem = masterid;
                    } else {
                        writeReport(billid, itemKey, acctItem);
                        acctItem = null;
                    }
                } catch (Exception e) {
                    writeReport(billid, itemKey, acctItem);
                    acctItem = null;
                }
            }

            String flexField = itemComp.getFlexName();
            FlexProperty fp;
            // Flex properties are cached on the task context by flex field name after the first
            // metadata lookup.
            if (taskContext.getFlexProps().containsKey(flexField)) {
                fp = taskContext.getFlexProps().get(flexField);
            } else {
                fp = FlexEntityMetaUtils.getFlexProperty(flexField);
                taskContext.getFlexProps().put(flexField, fp);
            }

            FlexEntireData.FlexData flexData = flexEntireData.new FlexData(fp, acctItem);
            // The column type follows the value's Java type; values of any other type keep the
            // FlexData default.
            if (acctItem instanceof Long) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
            } else if (acctItem instanceof String) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
            }

            // A null value, including one cleared above, leaves that dimension out of the result
            // entirely instead of storing an empty entry.
            if (acctItem != null) {
                flexDatas.add(flexData);
            }
        }
        // info is overwritten with this row's text, which starts with the previous info, so the
        // diagnostics grow with every call.
        if(aiAutoCheck) {info = infoJilu.toString();}

        flexEntireData.setFlexDatas(flexDatas);
        return flexEntireData;
    }

    /**
     * Adds a warning for the current bill. The message supplier runs later and resolves the
     * dimension name through a per-thread cache keyed by item key, parsing that key with
     * Long.valueOf to load bd_asstacttype.
     */
    private void writeReport(long billid, String itemKey, Object acctItem) {
        this.taskContext.getBuildVchContext().getReporter().AddErrorReport(this.taskContext.getBookInfo(), this.taskContext.getSourceBill(), billid, "", this.taskContext.getTemplate() == null ? null : this.taskContext.getTemplate().getId(), VoucherCheckItem.AcctItem, VoucherErrLevel.Warning, () -> {
            Map<String, String> assTypeNames = (Map<String, String>) ThreadCache.get("asstacttype_name", () -> {
                return new HashMap(4);
            });
            String value = assTypeNames.computeIfAbsent(itemKey, (k) -> {
                DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(k), "bd_asstacttype", "id,name");
                return dyo.getString("name");
            });
            return String.format(ResManager.loadKDString("获取核算维度[%1$s],ID:[%2$s] 出错，请检查凭证模板配置", "AsstGetHandle_9", "fi-ai-mservice",
                    new Object[0]), value, acctItem);
        }, this.taskContext.getBuildType(), this.taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
    }

    private void preCompile() {
        this.Compile();
    }

    public String getInfo() {
        return info;
    }

    public boolean isAiAutoCheck() {
        return aiAutoCheck;
    }

    public void setAiAutoCheck(boolean aiAutoCheck) {
        this.aiAutoCheck = aiAutoCheck;
    }
}
