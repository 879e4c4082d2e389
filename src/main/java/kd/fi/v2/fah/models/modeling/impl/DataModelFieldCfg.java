package kd.fi.v2.fah.models.modeling.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.metadata.entity.fielddefvalue.DefValueDesign;
import kd.fi.v2.fah.constant.MasterDataGroupTypeEnum;
import kd.fi.v2.fah.constant.enums.FieldPropEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.models.modeling.IHasParentHierarchy;
import kd.fi.v2.fah.models.modeling.base.BaseModelFieldCfg;
import kd.fi.v2.fah.serializer.CustomCollectionModelSerializer;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.ICommonDataValueUtil;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.validator.IUpdatableRef;
import kd.fi.v2.fah.validator.context.BasePropReferenceInfo;

/**
 * Field definition in a data model, owned by a DataModelFieldCollection. Extra settings live in
 * props, which is keyed by FieldPropEnum numbers and serialized under "datas". The filter
 * condition and parent link are transient and never serialized.
 */
public class DataModelFieldCfg extends BaseModelFieldCfg implements IHasParentHierarchy<DataModelFieldCollection>, IUpdatableRef<Object> {

    /**
     * Property map for one field. The copy constructor re-adds the source values into a new
     * storage, so later edits to the source map do not change this one.
     */
    public static class FieldPropCollectionImpl extends BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> {
        public FieldPropCollectionImpl() {
            super(0, DataModelFieldPropCfg.class, true);
        }
        public FieldPropCollectionImpl(BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> props) {
            // props.isCaseSensitive() runs before the null check below, so a null argument throws
            // here. setProps only passes non-null maps.
            super(0, DataModelFieldPropCfg.class, props.isCaseSensitive());
            if(props != null && props.size() > 0) {
                batchAdd(Arrays.asList(props.getValues()));
            }
        }
        public FieldPropCollectionImpl(int initialSize, Class<DataModelFieldPropCfg> clazzType, boolean caseInsensitive) {
            super(initialSize, clazzType, caseInsensitive);
        }
    }
    /**
     * 单元测试判断：使用直接的字符串生成默认值（不用KDString）
     */
    protected static boolean _LocalTest_UseLocalString = false;
    /**
     * Back-reference set by the owning collection. It is transient so that the field-to-collection
     * cycle is not serialized.
     */
    protected transient DataModelFieldCollection __parent;
    @JSONField(ordinal = 110)
    protected String createType;
    @JSONField(ordinal = 111)
    protected String requiredCondition;
    @JSONField(name = "datas", serializeUsing = CustomCollectionModelSerializer.class, deserializeUsing = CustomCollectionModelSerializer.class)
    protected FieldPropCollectionImpl props;

    @JSONField(serialize = false)
    @JsonIgnore
    protected transient FilterCondition _filterCondition;
    // 控制开关的索引编号
    private final static int FLG_IDX_HasRequiredCondition = 2;
    private final static int FLG_IDX_FormulaCondition = 3;


    public DataModelFieldCfg() {
    }

    public DataModelFieldCfg(Long id, String number, String name) {
        super(id, number, name);
    }

    @Override
    public String toString() {
        return "DataModelFieldCfg{" +
            super.toString() +
            ", createType='" + createType + '\'' +
            ", dataType='" + dataType + '\'' +
            ", refBaseProp=" + refBaseProp +
            ", refAssistProp=" + refAssistProp +
            ", hasRequiredCondition=" + hasRequiredCondition() +
            ", _formulaCondition=" + isFormulaCondition() +
            ", requiredCondition='" + requiredCondition + '\'' +
            ", _filterCondition=" + _filterCondition +
            ", props=" + props +
            ", description=" + description +
            '}';
    }

    public String getCreateType() {
        return createType;
    }

    public void setCreateType(String createType) {
        this.createType = createType;
    }

    public String getRequiredCondition() {
        return requiredCondition;
    }

    public void setRequiredCondition(String requiredCondition) {
        this.requiredCondition = requiredCondition;
    }


    @JSONField(serialize = false)
    @JsonIgnore
    private String getMsgBaseProp() {
        return ResManager.loadKDString("基础资料编码，最大限长=", "DataModelFieldCfg_0", "fi-ai-common");
    }

    @JSONField(serialize = false)
    @JsonIgnore
    private String getMsgAssistProp() {
        return ResManager.loadKDString("辅助资料编码，最大限长=", "DataModelFieldCfg_1", "fi-ai-common");
    }
    @JSONField(serialize = false)
    @JsonIgnore
    private String getMsgString() {
        return ResManager.loadKDString("文本内容，最大限长=", "DataModelFieldCfg_2", "fi-ai-common");
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public Object getFormattedDefaultValue() {
        String strMsg;
        switch(dataType) {
            case Date:
                return ICommonDataValueUtil.dateToString(new Date(), getPropValue(FieldPropEnum.DATEFORMAT, "yyyy-MM-dd"));
            case BaseProp:
                strMsg = getMsgBaseProp();
                break;
            case AssistProp:
                strMsg = getMsgAssistProp();
                break;
            case String:
                strMsg = getMsgString();
                break;
            case Bool:
                return true;
            case Int:
                return 32;
            case Decimal:
                return BigDecimal.ONE.setScale(ObjectConverterFactory.convert(getPropValue(FieldPropEnum.SCALE, 2), Integer.class), BigDecimal.ROUND_HALF_UP);
            default:
                return "";
        }
        // The test switch skips ResManager and appends MAXLENGTH straight to the local message.
        if(_LocalTest_UseLocalString) {
            return  strMsg + getPropValue(FieldPropEnum.MAXLENGTH, 1);
        }
        return ResManager.loadKDString(strMsg, "DataModelFieldCfg", "DataModelFieldCfg_5") + getPropValue(FieldPropEnum.MAXLENGTH, 1);
    }

    /**
     * The caller chooses T, and the cast is unchecked. A stored value of another type fails only
     * where the result is used. An uninitialised props map is created through getProps.
     */
    public <T> T getPropValue(FieldPropEnum fieldProp, T defaultValue) {
        return getProps().containsKey(fieldProp.getNumber()) ? (T)props.get(fieldProp.getNumber()).getPropValue() : defaultValue;
    }

    /**
     * A null argument clears the existing map instead of dropping it. Holders of the old reference
     * therefore see it emptied.
     */
    @JSONField(name = "datas")
    public void setProps(BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> props) {
        if(props != null) {
            this.props = new FieldPropCollectionImpl(props);
        }else if(this.props != null) {
            this.props.clear();
        }
     }

    @JSONField(name = "datas")
    public BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> getProps() {
        if(props == null) {
            props = new FieldPropCollectionImpl();
        }
        if(props != null && props.getCustomSerializeClass() == null) {
            props.setCustomSerializeClass(DataModelFieldPropCfg.class);
        }
        return props;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public FilterCondition getFilterCondition() {
        return _filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this._filterCondition = filterCondition;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public DataModelFieldCollection getParent() {
        return __parent;
    }

    @Override
    public void setParent(DataModelFieldCollection parent) {
        this.__parent = parent;
    }

    /**
     * 是否为公式条件
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public Boolean isFormulaCondition() {
        return controlFlags.isSwitchOn(FLG_IDX_FormulaCondition);
    }

    /**
     * 判断该字段是否有必填条件
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean hasRequiredCondition() {
        return controlFlags.isSwitchOn(FLG_IDX_HasRequiredCondition);
    }

    /**
     * 判断两个字段定义是否相同
     */
    public boolean isSameModel(DataModelFieldCfg o) {
        return StringUtils.isEquals(this.number, o.getNumber()) && StringUtils.isEquals(this.name, o.getName())
            && StringUtils.isEquals(this.createType, o.getCreateType()) && this.dataType == o.getDataType()
            && StringUtils.isEquals(this.refBaseProp, o.getRefBaseProp())
            && ICommonDataValueUtil.isEquals(this.refAssistProp, o.getRefAssistProp())
            & this.controlFlags.equals(o.controlFlags)
            && StringUtils.isEquals(this.requiredCondition, o.getRequiredCondition())
            && this._filterCondition == o.getFilterCondition()
            && StringUtils.isEquals(this.description, o.getDescription()) && isPropEqual(this.props, o.getProps());
    }

    /**
     * Props are compared by their serialized JSON, so both equality and value order matter.
     */
    private boolean isPropEqual(BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> left, BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> right) {
        if(left == null && right == null) {
            return true;
        }
        if(left == null || right == null) {
            return false;
        }
        return StringUtils.isEquals(JSON.toJSONString(left.getValues()), JSON.toJSONString(right.getValues()));
    }

    @Override
    public boolean updateReference(Object oldValue, Object newValue) {
        if(null == newValue) {
            return false;
        }
        if(newValue.equals(oldValue)) {
            return true;
        }
        MasterDataGroupTypeEnum dataGroupType = MasterDataGroupTypeEnum.convert(getDataType());
        if (null != dataGroupType) {
            Object defaultValue = getPropValue(FieldPropEnum.DEFVALUEDESIGN, null);
            if(defaultValue == null){
                return false;
            }
            // The stored default-value design is a JSON string. Its function parameter is parsed
            // into jsonObj, and for base and assist props the new id is written into it and the
            // design stored again.
            DefValueDesign defValueDesign = JSON.parseObject((String) defaultValue, DefValueDesign.class);
            JSONObject jsonObj = JSON.parseObject(defValueDesign.getFuncParameter());

            switch (dataGroupType) {
                case Base_Prop:
                case Assist_Prop:
                    jsonObj.put("id", newValue);
                    defValueDesign.setFuncParameter(jsonObj.toJSONString());
                    getProps().get(FieldPropEnum.DEFVALUEDESIGN.getNumber()).setPropValue(JSON.toJSONString(defValueDesign));
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public String getUpdateErrorMsg(MasterDataGroupTypeEnum masterDataGrpType, Object dateTypeKey, BasePropReferenceInfo referenceInfo) {
        // 更新数为1表示更新成功，其余情况移除默认值并返回提示
        if(referenceInfo.getUpdatedCnt() != 1) {
            DataModelFieldCollection fieldCollection = getParent();
            if(null != fieldCollection) {
                if(null != getProps()) {
                    getProps().removeEx(FieldPropEnum.DEFVALUEDESIGN.getNumber());
                }
                DataModelCfg modelCfg = fieldCollection.getParent();
                if (null != modelCfg) {
                    String fieldName = getName() + "(" + getNumber() + ")";
                    String fieldFullName = DataModelUtils.getFieldFullName(fieldName, modelCfg, fieldCollection);

                    // 0表示没更新成功
                    if(referenceInfo.getUpdatedCnt() <= 0) {
                        return String.format(ResManager.loadKDString("字段【%s】默认值未匹配到数据，请重新设置。",
                            "DataModelFieldCfg_6", "fi-ai-common"), fieldFullName);
                    } else if (referenceInfo.getUpdatedCnt() > 1) {
                        return String.format(ResManager.loadKDString("字段【%s】默认值匹配到多条数据，请重新设置。",
                            "DataModelFieldCfg_4", "fi-ai-common"), fieldFullName) ;
                    }

                }
            }

        }
        return null;
    }
}
