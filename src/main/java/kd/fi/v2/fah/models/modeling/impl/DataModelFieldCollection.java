/*
 * Holds one group of field configurations inside a data model, together with the group's metadata:
 * sequence, group type, table name, parent group id and level. buildJson turns the group's fields
 * into a JSON object keyed by field number, and forEachField walks the fields with the option of
 * stopping early. getParentGroup finds this group's parent by id among the owning model's groups,
 * so setParent must be called before it. Equality is based on the group metadata alone.
 */
package kd.fi.v2.fah.models.modeling.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.function.BiFunction;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.models.modeling.IHasParentHierarchy;
import kd.fi.v2.fah.models.modeling.base.BaseModelCollection;
import kd.fi.v2.fah.serializer.LongJsonDeserializer;

public class DataModelFieldCollection extends BaseModelCollection<String, DataModelFieldCfg> implements
    IHasParentHierarchy<DataModelCfg> {

    /**
     * Owning model. It is transient, so Java serialization skips it, and getParent is also kept
     * out of JSON output.
     */
    protected transient DataModelCfg __parent;
    protected int groupSeq;
    @JSONField(name = "groupType")
    protected DefaultDataFieldGroupEnum groupType;
    protected String tableName;
    /**
     * Compared with each sibling group's id in getParentGroup. Being a primitive, it is 0 when
     * never set.
     */
    @JSONField(deserializeUsing = LongJsonDeserializer.class)
    private long parentId;
    protected int groupLevel;



    public DataModelFieldCollection() {
    }

    public DataModelFieldCollection(Long id, String number, String name) {
        super(id, number, name);
    }

    public int getGroupSeq() {
        return groupSeq;
    }

    public void setGroupSeq(int groupSeq) {
        this.groupSeq = groupSeq;
    }

    public DefaultDataFieldGroupEnum getGroupType() {
        return groupType;
    }

    public void setGroupType(DefaultDataFieldGroupEnum groupType) {
        this.groupType = groupType;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getGroupLevel() {
        return groupLevel;
    }

    public void setGroupLevel(int groupLevel) {
        this.groupLevel = groupLevel;
    }

    /**
     * When the collection is empty this returns a new empty object, not outputTargetJson.
     * Otherwise each value comes from dataGenFunc if one is given, or else from the field's
     * formatted default. String, BaseProp and AssistProp values are wrapped with the field name,
     * so field name Org with value 100 becomes "【Org】--100", and a null value that is not skipped
     * becomes "【Org】--null". If two fields share a number, the later one overwrites the earlier
     * key.
     */
    protected JSONObject buildJson(JSONObject outputTargetJson, int seq, boolean skipNullValue, BiFunction<Integer, DataModelFieldCfg, Object> dataGenFunc) {
        if(isEmpty()) {
            return new JSONObject();
        }
        boolean useDataGenFunc = dataGenFunc != null;
        if(collections != null && !collections.isEmpty()) {
            for (DataModelFieldCfg fieldCfg : collections) {
                Object fieldValue =  useDataGenFunc ? dataGenFunc.apply(seq, fieldCfg) : fieldCfg.getFormattedDefaultValue();
                if (fieldValue == null && skipNullValue) {
                    continue;
                }
                if(fieldCfg.getDataType() == DataValueTypeEnum.String || fieldCfg.getDataType() == DataValueTypeEnum.BaseProp
                        || fieldCfg.getDataType() == DataValueTypeEnum.AssistProp) {
                    outputTargetJson.put(fieldCfg.getNumber(), String.format("【%s】--%s", fieldCfg.getName(), fieldValue));
                }else {
                    outputTargetJson.put(fieldCfg.getNumber(), fieldValue);
                }
            }
        }

        return outputTargetJson;
    }


    /**
     * The LinkedHashMap keeps keys in field order and is presized to the field count. The lambda
     * yields the same values as the null-function fallback.
     */
    public JSONObject buildJson(int seq, boolean skipNullValue) {
        return buildJson(new JSONObject(new LinkedHashMap<>(size())), seq, skipNullValue, (idx, field) -> field.getFormattedDefaultValue());
    }

    /**
     * 遍历字段，处理函数返回false时停止遍历
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public void forEachField(BiFunction<Integer, DataModelFieldCfg, Boolean> fieldProcessFunc) {
        // Because of short-circuiting, a null entry is skipped without advancing index, so the
        // indexes passed to the function count only non-null fields.
        if (collections != null && !collections.isEmpty() && fieldProcessFunc != null) {
            int index = 0;
            for (DataModelFieldCfg fieldCfg : collections) {
                if(fieldCfg != null && !fieldProcessFunc.apply(index++, fieldCfg)) {
                    break;
                }
            }
        }
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public DataModelCfg getParent() {
        return __parent;
    }

    @Override
    public void setParent(DataModelCfg parent) {
        this.__parent = parent;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public DataModelFieldCollection getParentGroup() {
        // Throws if no parent has been set. It returns the first sibling whose id equals parentId,
        // or null when none matches.
        for (DataModelFieldCollection group : getParent().getCollections()) {
            if (getParentId() == group.getId()) {
                return group;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DataModelFieldCollection that = (DataModelFieldCollection) o;
        // The fields in the collection and the inherited id, number and name are not compared. Two
        // groups with the same metadata but different fields are therefore equal, and hashCode
        // uses the same five values.
        return groupSeq == that.groupSeq && parentId == that.parentId && groupLevel == that.groupLevel
            && groupType == that.groupType && Objects.equals(tableName, that.tableName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupSeq, groupType, tableName, parentId, groupLevel);
    }
}
