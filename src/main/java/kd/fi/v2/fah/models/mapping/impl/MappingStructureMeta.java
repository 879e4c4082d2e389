/*
 * Describes a mapping's input and output fields. This object is itself the input field group, and
 * a separate FlexFieldGrpCfg holds the output fields. A transient index maps a lookup key (lookup
 * type index, referenced entity, reference type ID) to an output column's sequence number. The
 * index is built when the output meta is set, or lazily on the first search. clear() drops the
 * index, so it is rebuilt on the next search. Flex group codes and MappingParamMetaType select the
 * input group, the output group, or input followed by output.
 */
package kd.fi.v2.fah.models.mapping.impl;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.models.common.ThreeValueTuple;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.mapping.IMappingStructureMeta;

/**
 * 映射的输入和输出对象
 *
 */
public class MappingStructureMeta extends FlexFieldGrpCfg implements IMappingStructureMeta<FlexFieldCfg, FlexFieldGrpCfg> {

    protected Long orgId;//映射所在的组织ID
    protected List<Long> enabledOrgIdList;// 被启用的组织id

    protected FlexFieldGrpCfg outputParamMeta; // 映射结果
    /**
     * Transient, so Java serialization leaves it null; searchOutputColumn then rebuilds it on
     * first use.
     */
    protected transient Map<ThreeValueTuple<Byte, String, Long>, Integer> outPutColumnLookupIndex;

    public MappingStructureMeta() {
    }

    public MappingStructureMeta(Long id, String number, String name) {
        super(id, number, name);
        // The output group starts empty and shares the mapping's id, number and name.
        this.outputParamMeta = new FlexFieldGrpCfg(id, number, name);//需要注意的是，这里的id和number和name是一样的
    }

    public void setOutputParamMeta(FlexFieldGrpCfg outputParamMeta) {
        this.outputParamMeta = outputParamMeta;
        if (outputParamMeta != null) {
            buildOutPutColumnLookupIndex(outputParamMeta);
        } else {
            this.outPutColumnLookupIndex = null;
        }
    }

    /**
     * Reuses an existing map by clearing it, so stale keys from an earlier output meta do not
     * survive. Capacity is twice the column count.
     */
    protected void buildOutPutColumnLookupIndex(FlexFieldGrpCfg outputParamMeta) {
        if (outPutColumnLookupIndex == null) {
            outPutColumnLookupIndex = new HashMap<>(outputParamMeta.columnCnt() * 2);
        } else {
            outPutColumnLookupIndex.clear();
        }


        FlexFieldCfg outFieldCfg;
        // Keys are not checked for duplicates. If two columns produce the same key, the later
        // sequence overwrites the earlier one. Example: BaseProp columns at seq 1 and 4 with the
        // same refEntity both map to (RefEntity, refEntity, null), and the key ends up pointing to
        // 4.
        for (int i = 0; i < outputParamMeta.columnCnt(); i++) {//将输出列的信息记录下来，这样可以快速找到这些列放在什么位置了
            outFieldCfg = outputParamMeta.getColumnBySeq(i);
            switch (outFieldCfg.getDataType()) {
                // For these types the key leaves out the reference type ID (null). A search must
                // therefore pass the RefEntity lookup type and a null refTypeId to find them.
                case BaseProp:
                case Kingdee_CashFlow:
                    outPutColumnLookupIndex.put(new ThreeValueTuple<>(IMappingStructureMeta.ColumnLookupType.RefEntity
                            .getIndex(), outFieldCfg.getRefEntity(), null), i);
                    break;
                case FahValueSet:
                case AssistProp:
                case Kingdee_AccountTable:
                case Kingdee_AcctAssistDim:
                    outPutColumnLookupIndex.put(new ThreeValueTuple<>(IMappingStructureMeta.ColumnLookupType.RefType
                            .getIndex(), outFieldCfg.getRefEntity(), outFieldCfg.getRefTypeId()), i);
                    break;
                // Any type not listed above is keyed the same way as the RefType group.
                default:
                    outPutColumnLookupIndex.put(new ThreeValueTuple<>(IMappingStructureMeta.ColumnLookupType.RefType
                            .getIndex(), outFieldCfg.getRefEntity(), outFieldCfg.getRefTypeId()), i);
            }
        }
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getEnabledOrgIdList() {
        return enabledOrgIdList;
    }

    public void setEnabledOrgIdList(List<Long> enabledOrgIdList) {
        this.enabledOrgIdList = enabledOrgIdList;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public FlexFieldGrpCfg getInputParamMeta() {
        // Returns this object itself, since the input fields live here. The serialization
        // annotations keep this self-reference out of JSON output.
        return this;
    }

    @Override
    public FlexFieldGrpCfg getOutputParamMeta() {
        return outputParamMeta;
    }

    @Override
    public FlexFieldCfg searchOutputColumn(IMappingStructureMeta.ColumnLookupType lookupType, String refEntity,
                                           Long refTypeId) {
        // With no lookup type or no output meta there is nothing to search, and null is returned.
        if (lookupType == null || outputParamMeta == null) {
            return null;
        }
        if (outPutColumnLookupIndex == null) {//延迟构建
            buildOutPutColumnLookupIndex(outputParamMeta);
        }

        Integer idx = outPutColumnLookupIndex.get(new ThreeValueTuple<>(lookupType.getIndex(), refEntity, refTypeId));

        return idx != null ? this.outputParamMeta.getColumnBySeq(idx) : null;
    }

    /**
     * Copies the given group's header fields and field collection into this object.
     * outputParamMeta and its lookup index are left unchanged.
     */
    public void setInputParamMeta(FlexFieldGrpCfg inputParamMeta) {
        this.id = inputParamMeta.getId();
        this.name = inputParamMeta.getName();
        this.number = inputParamMeta.getNumber();
        this.description = inputParamMeta.getDescription();
        this.enabled = inputParamMeta.isEnabled();
        this.ownerEntityNum = inputParamMeta.getOwnerEntityNum();
        this.ownerTableName = inputParamMeta.getOwnerTableName();
        this.typeId = inputParamMeta.getTypeId();
        this.collections = inputParamMeta.getCollections();
    }

    public void forEach(MappingParamMetaType paramMetaType, BiConsumer<MappingParamMetaType,
            FlexFieldCfg> consumer) {
        List<PairTuple<MappingParamMetaType, FlexFieldGrpCfg>> loopParam = new ArrayList<>(2);
        // All_Params has no break, so it falls into Output_Params. The consumer then sees every
        // input field first and every output field after, each tagged with its own group type.
        switch (paramMetaType) {
            case Input_Params:
                loopParam.add(new PairTuple<>(MappingParamMetaType.Input_Params, this));
                break;
            case All_Params:
                loopParam.add(new PairTuple<>(MappingParamMetaType.Input_Params, this));
            case Output_Params:
                loopParam.add(new PairTuple<>(MappingParamMetaType.Output_Params, this.outputParamMeta));
                break;
            // Any type other than the three handled cases is rejected.
            default:
                throw new IllegalArgumentException("Unknown Param Meta Type:" + paramMetaType);
        }

        for (PairTuple<MappingParamMetaType, FlexFieldGrpCfg> entry : loopParam) {
            MappingParamMetaType param = entry.getKey();
            entry.getValue().forEach(f -> consumer.accept(param, f));
        }

    }


    @Override
    public FlexFieldCfg getFlexFieldCfgByTableFieldNum(String tableFieldNum, int flexGrpCode) {
        FlexFieldGrpCfg lookup = _getFlexGrp(flexGrpCode);
        return lookup != null ? lookup.getFlexFieldCfgByTableFieldNum(tableFieldNum) : null;
    }

    /**
     * Resolves a flex group code. An unparseable code gives null, which callers turn into null or
     * an empty list. A parsed type other than Input_Params or Output_Params, such as All_Params,
     * throws.
     */
    protected FlexFieldGrpCfg _getFlexGrp(int flexGrpCode) {
        MappingParamMetaType type = MappingParamMetaType.parseType(flexGrpCode);
        if (type == null) {
            return null;
        }
        switch (type) {
            case Input_Params:
                return this;
            case Output_Params:
                return this.outputParamMeta;
            default:
                throw new IllegalArgumentException("Unkown FlexGroupCode=" + flexGrpCode);
        }
    }

    @Override
    public List<FlexFieldCfg> getSortedFlexFieldCfgs(int flexGrpCode) {
        FlexFieldGrpCfg lookup = _getFlexGrp(flexGrpCode);
        return lookup != null ? lookup.getAllSortedFlexFieldCfgs() : Collections.emptyList();
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public List<FlexFieldCfg> getAllSortedFlexFieldCfgs() {
        // Sized by totalFieldCnt so the list of input and output fields fits without growing.
        List<FlexFieldCfg> result = new ArrayList<>(totalFieldCnt());
        result.addAll(Arrays.asList(this.getCollections().getValues()));//get input params
        // Output fields are added only when the output meta exists and has fields. The merged list
        // is then sorted by FlexFieldCfg's natural order, so input and output fields can
        // interleave.
        if (this.outputParamMeta != null && !this.outputParamMeta.getCollections().isEmpty()) {
            result.addAll(Arrays.asList(this.outputParamMeta.getCollections().getValues()));//get output params
        }

        Collections.sort(result);

        return result;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public int totalFieldCnt() {
        // Input field count from size() plus the output collection's size. The output part counts
        // as 0 when the output meta or its collection is null.
        return this.size() + (outputParamMeta != null && outputParamMeta.getCollections() != null ?
                outputParamMeta.getCollections().size() : 0);
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public void clear() {
        // Clears the input fields and then the output fields, but keeps the output meta object; its
        // lookup index is dropped and rebuilt lazily on the next search.
        super.clear();
        if (outputParamMeta != null) {
            outputParamMeta.clear();
        }
        this.outPutColumnLookupIndex = null;
    }
}
