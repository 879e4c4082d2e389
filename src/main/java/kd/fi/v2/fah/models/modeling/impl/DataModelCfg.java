package kd.fi.v2.fah.models.modeling.impl;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.modeling.base.BaseModelCollection;
import kd.fi.v2.fah.serializer.LongJsonDeserializer;

/**
 * External data model: the model header with its field groups, keyed by the group long number
 * (group numbers joined by '|' from the top group down).
 */
public class DataModelCfg extends BaseModelCollection<String, DataModelFieldCollection> {

    /**
     * Id of the model group (category) the model is filed under; null for none.
     */
    @JSONField(ordinal = 10, deserializeUsing = LongJsonDeserializer.class)
    protected Long group;

    /**
     * Number of the model group, used to find the group again after a migration.
     */
    @JSONField(ordinal = 11)
    protected String groupNumber;

    @JSONField(ordinal = 12)
    protected String templateno;

    /**
     * Id shared by all versions of the model.
     */
    @JSONField(ordinal = 13, deserializeUsing = LongJsonDeserializer.class)
    protected Long masterId;

    @JSONField(ordinal = 14, deserializeUsing = LongJsonDeserializer.class)
    protected Long creatorId;

    @JSONField(ordinal = 15)
    protected Integer version;

    public DataModelCfg() {
        super();
    }

    public DataModelCfg(Long id, String number, String name) {
        super(id, number, name);
    }

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getTemplateno() {
        return templateno;
    }

    public void setTemplateno(String templateno) {
        this.templateno = templateno;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Table, and entity, of the model header: derived from the model number.
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public String getMainTableName() {
        return DataModelDaoImpl.getTableName(number);
    }

    /**
     * All fields of all groups, keyed by field number, in group order. A number used in two groups
     * keeps the field of the later group.
     */
    public Map<String, DataModelFieldCfg> allFieldCfgMap() {
        // LinkedHashMap keeps first-insertion order. A later field with the same number replaces
        // the value but keeps the position of the first one.
        Map<String, DataModelFieldCfg> fieldCfgMap = new LinkedHashMap<>();
        // A model without groups gives an empty modifiable map, never null.
        if (collections == null) {
            return fieldCfgMap;
        }
        for (DataModelFieldCollection group : collections) {
            if (group == null || group.isEmpty()) {
                continue;
            }
            for (DataModelFieldCfg fieldCfg : group) {
                // Null fields are skipped. A field with a null number is stored under the null
                // key.
                if (fieldCfg != null) {
                    fieldCfgMap.put(fieldCfg.getNumber(), fieldCfg);
                }
            }
        }
        return fieldCfgMap;
    }

    /**
     * Whether other groups lie under the group with this long number, i.e. the group is not a
     * leaf.
     */
    public boolean isEntryGroupEntry(String groupLongNumber) {
        // A null long number or a model without groups is never a parent.
        if (groupLongNumber == null || collections == null) {
            return false;
        }
        for (DataModelFieldCollection group : collections) {
            // Stops at the first group whose parsed parent number equals the argument exactly.
            // Groups with a null number are skipped.
            if (group != null && group.getNumber() != null
                    && groupLongNumber.equals(parseEntryParentNumber(group.getNumber(), FAHCommonConstant.Path_Splitter))) {
                return true;
            }
        }
        return false;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public String toString() {
        return "DataModelCfg{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", group=" + group +
                ", groupNumber='" + groupNumber + '\'' +
                ", templateno='" + templateno + '\'' +
                ", masterId=" + masterId +
                ", creatorId=" + creatorId +
                ", version=" + version +
                ", description='" + description + '\'' +
                ", collections=" + collections +
                '}';
    }
}
