/*
 * Finds a mapped account, cash flow item or assist dimension value for a voucher field. It builds
 * one value handle for each input dimension of a mapping and passes their results to the mapping
 * service. The constructor compiles at once. Compile reads the mapping's input dimensions and
 * keeps a source-field or formula handle per matching column, keyed by dimension id. Formula
 * handles also go into modes, so matchFunction can reach them. GetVchFldValue evaluates every
 * handle, places the results by dimension sequence into the search parameters, and calls the
 * search that mappingType selects.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.VchFlexMappingItem;
import kd.fi.ai.VchSingleFlexMapping;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.mapping.MappingMetaCache;
import kd.fi.v2.fah.models.mapping.MappingSearchParam;
import kd.fi.v2.fah.services.SingleValueDataMappingServiceImpl;

/**
 * 核算维度映射取值
 *
 */
public class VchFlexMappingGetHandle extends AbstractGetValueHandle<Object> {
    private VchFlexMappingItem flexMappingItem;
    private Long flexMappingId;
    private static final Log logger = LogFactory.getLog(VchFlexMappingGetHandle.class);

    private FlexMappingType mappingType;
    /**
     * Keyed by input dimension id. If two columns share a dimension id, the later column's handle
     * replaces the earlier one.
     */
    private Map<Long, AbstractGetValueHandle<?>> flexMappingHandles = new HashMap<>();
    /**
     * Holds only the formula handles, a subset of the values in flexMappingHandles.
     */
    private List<FormulaGetHandle<?>> modes = new ArrayList<>(2);
    /**
     * Stays 0 unless the five-argument constructor receives a non-blank id. Only the ASSIST and
     * MAINASSIST searches use it.
     */
    private Long asstTypeId = 0L;
    /**
     * Set by the four-argument GetVchFldValue and kept for later three-argument calls. When null,
     * the book's selection start date is used instead.
     */
    private Date bookDate;
    private boolean isAutoCheck = false;
    /**
     * Trace text that begins with the class name and is exposed through getInfo.
     */
    private StringBuilder info = new StringBuilder(VchFlexMappingGetHandle.class.getName());


    public VchFlexMappingGetHandle(ISingleTaskContext taskContext, VchFlexMappingItem flexMappingItem, Long flexMappingId, FlexMappingType mappingType) {
        super(taskContext);
        this.flexMappingItem = flexMappingItem;
        this.flexMappingId = flexMappingId;
        this.mappingType = mappingType;

        // Handles are built before the constructor returns. The five-argument constructor sets
        // asstTypeId only afterwards, which is harmless because Compile does not read it.
        preCompile();
    }

    /**
     * 指定辅助核算类型 ID
     */
    public VchFlexMappingGetHandle(ISingleTaskContext taskContext, VchFlexMappingItem flexMappingItem, Long flexMappingId, FlexMappingType mappingType, Object asstTypeId) {
        this(taskContext, flexMappingItem, flexMappingId, mappingType);
        // A non-blank value that is not a number makes Long.parseLong throw NumberFormatException.
        if (StringUtils.isNotBlank(asstTypeId)) {
            this.asstTypeId = Long.parseLong(asstTypeId.toString());
        }
    }

    /**
     * 汇总各维度取值用到的变量
     *
     * @return list
     */
    @Override
    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<>();
        for (AbstractGetValueHandle<?> factorHandle : flexMappingHandles.values()) {
            vars.addAll(factorHandle.getVars());
        }
        return vars;
    }

    /**
     * Forwards only to the formula handles; source-field handles are not visited.
     */
    public void matchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        if (!modes.isEmpty()) {
            for (FormulaGetHandle<?> mode : modes) {
                mode.matchFunction(fldProperties, sourceRow);
            }
        }
    }

    @Override
    public void Compile() {
        // With no mapping id, only a log line is written, so flexMappingHandles stays empty.
        if (flexMappingId == null || flexMappingId == 0) {
            logger.info("--DAP--VchFlexMappingGetHandle.error:" + this.flexMappingItem.getDesc());
        } else {
            StringBuilder infoJilu = new StringBuilder();
            infoJilu.append("---start To Compiler FlexMappingType: --flexMappingId:");
            infoJilu.append(this.flexMappingId);

            //获取映射的输入维度
            Map<Long, FlexFieldCfg> inputFlexProp = BuildVoucherUtils.getInputFlexProp(this.flexMappingId);

            for (VchSingleFlexMapping sf : this.flexMappingItem.getDataCol()) {
                // Columns whose mapping type is not one of the mapping's input dimensions get no
                // handle.
                if (inputFlexProp.containsKey(sf.getMappingType())) {
                    // A configured source field takes precedence; the mapping expression is used
                    // only when the field is blank.
                    if (StringUtils.isNotBlank(sf.getSourceField())) {
                        SourceFieldGetHandle<Object> sourceFieldGetHandle = new SourceFieldGetHandle<>(taskContext, sf.getSourceField(), null);
                        flexMappingHandles.put(sf.getMappingType(), sourceFieldGetHandle);

                        infoJilu.append("---Compiler FlexMappingType:--getMappingType:");
                        infoJilu.append(sf.getMappingType());
                        infoJilu.append(";--getMappingName:");
                        infoJilu.append(sf.getMappingName());
                        infoJilu.append(";--getSourceField:");
                        infoJilu.append(sf.getSourceField());
                    } else {
                        // The formula handle is created with 0L as its third argument.
                        FormulaGetHandle<Long> formulaGetHandle = new FormulaGetHandle<>(taskContext, sf.getMappingexp(), 0L);
                        flexMappingHandles.put(sf.getMappingType(), formulaGetHandle);
                        modes.add(formulaGetHandle);

                        infoJilu.append("---Compiler FlexMappingType:--getMappingType:");
                        infoJilu.append(sf.getMappingType());
                        infoJilu.append(";--getMappingName:");
                        infoJilu.append(sf.getMappingName());
                        infoJilu.append(";--getMappingexp:");
                        infoJilu.append(sf.getMappingexp());
                    }
                }
            }

            // Compile runs from the constructor, while isAutoCheck still has its initial false
            // value. The compile trace therefore reaches info only if Compile is called again
            // after setAutoCheck(true).
            if (isAutoCheck) {
                this.info.append(infoJilu);
            }
            if (taskContext.getShowInfo()) {
                logger.info(infoJilu.toString());
            }
        }
    }


    /**
     * 核算维度结果值相关
     */
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow, Date bookDate) {
        // The date is stored in the field, so it also applies to later calls that do not pass a
        // date.
        this.bookDate = bookDate;
        return GetVchFldValue(fldProperties, sourceRow, extRow);
    }

    // 核算维度结果值相关
    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        StringBuilder infoJilu = new StringBuilder();

        // Each handle is evaluated against the same source and extension rows; the results are
        // keyed by dimension id.
        Map<Long, Object> resultMap = new HashMap<>(this.flexMappingHandles.size());
        for (Map.Entry<Long, AbstractGetValueHandle<?>> row : this.flexMappingHandles.entrySet()) {
            Long key = row.getKey();
            Object result = row.getValue().GetVchFldValue(fldProperties, sourceRow, extRow);
            resultMap.put(key, result);
        }

        infoJilu.append("---start To GetVchFldValue:--resultMap:");
        infoJilu.append(resultMap);

        Map<Long, FlexFieldCfg> inputFlexProp = BuildVoucherUtils.getInputFlexProp(this.flexMappingId);

        // Each result goes into the slot given by its dimension's seq. For example, dimensions
        // with seq 0 and 1 fill params[0] and params[1]. A dimension with no handle leaves null in
        // its slot, and a seq outside 0 to size minus 1 throws ArrayIndexOutOfBoundsException.
        Object[] params = new Object[inputFlexProp.size()];
        for (FlexFieldCfg sflex : inputFlexProp.values()) {
            int index = sflex.getSeq();
            Object result = resultMap.get(sflex.getId());
            params[index] = result;
        }
        MappingSearchParam msp = new MappingSearchParam(MappingMetaCache.getMappingMetaCached(flexMappingId));
        msp.setOrgId(taskContext.getBookInfo().getAcctOrgId());
        msp.setValues(params);
        // The query date is the stored book date when present, otherwise the book's selection
        // start date.
        if (bookDate != null) {
            msp.setQueryDate(bookDate);
        } else {
            msp.setQueryDate(taskContext.getBookInfo().getSelectDateStart());
        }
        infoJilu.append(";--msp:");
        infoJilu.append(msp.toString());
        infoJilu.append(";--getAcctOrgId:");
        infoJilu.append(this.taskContext.getBookInfo().getAcctOrgId());
        infoJilu.append(";--bookDate:");
        infoJilu.append(bookDate);

        SingleValueDataMappingServiceImpl service = new SingleValueDataMappingServiceImpl();
        Object result = null;
        // A null mappingType makes the switch throw NullPointerException.
        switch (this.mappingType) {
            case ACCOUNT:
                // The account search always passes the selection start date, even when a book date
                // was supplied, together with the book's account table id.
                result = service.searchAcctMapping(taskContext.getBookInfo().getSelectDateStart(), flexMappingId,
                        this.taskContext.getBookInfo().getAccountTableId(), msp);
                infoJilu.append(";--getAccountTableId:");
                infoJilu.append(this.taskContext.getBookInfo().getAccountTableId());
                break;
            case SUPCASHFLOW:
            case MAINITEMCASHFLOW:
                // Both cash flow kinds share one search, dated by the book date when set.
                result = service.searchCashFlowItemMapping(bookDate != null ? bookDate : this.taskContext.getBookInfo().getSelectDateStart(), flexMappingId, msp);
                break;
            case ASSIST:
            case MAINASSIST:

                // Both assist kinds pass the assist type id, which is 0 unless it was given to the
                // constructor.
                result = service.searchAsstDimMapping(bookDate != null ? bookDate : this.taskContext.getBookInfo().getSelectDateStart(), flexMappingId, this.asstTypeId, msp);
                infoJilu.append(";--asstTypeId:");
                infoJilu.append(asstTypeId);
                break;
        }

        infoJilu.append(";--result:");
        infoJilu.append(result);

        if (isAutoCheck) {
            this.info.append(infoJilu);
        }
        if (taskContext.getShowInfo()) {
            logger.info(infoJilu.toString());
        }

        // Null when the service finds no match or when no switch case ran.
        return result;
    }

    private void preCompile() {
        Compile();
    }

    public VchFlexMappingItem getFlexMappingItem() {
        return flexMappingItem;
    }

    public Long getFlexMappingId() {
        return flexMappingId;
    }

    public Map<Long, AbstractGetValueHandle<?>> getFlexMappingHandles() {
        return flexMappingHandles;
    }

    public List<FormulaGetHandle<?>> getModes() {
        return modes;
    }

    public enum FlexMappingType {
        ACCOUNT, ASSIST, MAINITEMCASHFLOW, SUPCASHFLOW, MAINASSIST
    }

    public String getInfo() {
        return this.info.toString();
    }

    public void setAutoCheck(boolean isAutoCheck) {
        this.isAutoCheck = isAutoCheck;
    }


}
