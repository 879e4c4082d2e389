/*
 * Holds the flex fields of one group in a string-keyed BaseMutableArrayMapStorage, together with
 * the group's enabled flag, owning entity, owning table and type ID. batchAdd fills the storage
 * and also builds a second index from table column name to field, which
 * getFlexFieldCfgByTableFieldNum reads. clear and reset empty that index along with the storage.
 * When the storage has no values array yet, flush links the cached fields back to this group
 * before flushing. The column views (names, data type by position, sorted list, indexed iteration)
 * all read the same storage.
 */
package kd.fi.v2.fah.models.flex;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.modeling.base.BaseModelCollection;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;
import kd.fi.v2.fah.serializer.LongJsonDeserializer;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 注意，这个实现类是非线程安全的。
 */
public class FlexFieldGrpCfg extends BaseModelCollection<String, FlexFieldCfg> implements IFlexGrpMeta<FlexFieldCfg> {

    // 启用Flex
    @JSONField(ordinal = 111)
    protected boolean enabled;

    // 所属单据
    @JSONField(ordinal = 112)
    protected String ownerEntityNum;

    // 所属单据表名
    @JSONField(ordinal = 113)
    protected String ownerTableName;

    // typeId
    @JSONField(ordinal = 114, deserializeUsing = LongJsonDeserializer.class)
    protected Long typeId;

    // 内部字段: 数据库字段==>>Flex实例字段
    protected transient Map<String, FlexFieldCfg> dbFieldNumLookupIndex;

    public FlexFieldGrpCfg() {
    }

    public FlexFieldGrpCfg(Long id, String number, String name) {
        super(id, number, name);
    }


    public String toString() {
        StringBuilder tempSb = new StringBuilder(512);
        tempSb.append("FlexFieldGrpCfg{");
        tempSb.append("description='").append(this.description).append('\'');
        tempSb.append(", id=").append(this.id);
        tempSb.append(", typeId=").append(this.typeId);
        tempSb.append(", number='").append(this.number).append('\'');
        tempSb.append(", name='").append(this.name).append('\'');
        tempSb.append(", description='").append(this.description).append('\'');
        tempSb.append(", enabled=").append(this.enabled);
        tempSb.append(", ownerEntityNum='").append(this.ownerEntityNum).append('\'');
        tempSb.append('}');
        return tempSb.toString();
    }

    /**
     * Returns one entry per stored field, in the storage's iteration order, picking the attribute
     * that nameType names. A field whose attribute is null contributes a null entry. A
     * ColumnNameType outside the five handled cases throws IllegalArgumentException.
     */
    public List<String> getColumnNames(IValueSetMeta.ColumnNameType nameType) {
        List<String> result = new LinkedList<>();
        String buf;
        for (FlexFieldCfg field : (Iterable<FlexFieldCfg>) (BaseMutableArrayMapStorage) this.collections) {
            switch (nameType) {
                case Defined_Number:
                    buf = field.getNumber();
                    break;
                case Alias_Name:
                    buf = field.getAlias();
                    break;
                case Display_Name:
                    buf = field.getName();
                    break;
                case DB_Column_Number:
                    buf = field.getDbFieldNum();
                    break;
                case Description:
                    buf = field.getDescription();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown Column Name Type:" + nameType);
            }
            result.add(buf);
        }
        return result;
    }


    /**
     * Any key type is accepted and converted with toString, so Long 12 and "12" look up the same
     * key.
     */
    public FlexFieldCfg getFlexFieldCfgByFlexFieldNum(Object flexFieldNumber) {
        if (flexFieldNumber == null) {
            return null;
        }
        return (FlexFieldCfg) ((BaseMutableArrayMapStorage) this.collections).get(flexFieldNumber.toString());
    }

    @Override
    public FlexFieldCfg getFlexFieldCfgByTableFieldNum(String tableFieldNum, int flexGrpCode) {
        // A null or empty column name returns null without touching the index. The index itself
        // stays null until the first successful batchAdd.
        if (StringUtils.isNotEmpty(tableFieldNum)) {
            return dbFieldNumLookupIndex != null ? dbFieldNumLookupIndex.get(tableFieldNum) : null;
        }
        return null;
    }


    /**
     * Points every non-null field at this group. Returns false only for a null or empty
     * collection.
     */
    protected boolean updateFlexFieldParent(Collection<FlexFieldCfg> newValues) {
        if (newValues != null && !newValues.isEmpty()) {
            for (FlexFieldCfg cfg : newValues) {
                if (cfg != null) {
                    cfg.set__parent(this);
                }
            }
            return true;
        }
        return false;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public void clear() {
        // The column-name index is cleared too, so lookups by table column cannot return fields
        // that are no longer in the storage.
        super.clear();
        if (dbFieldNumLookupIndex != null) {
            dbFieldNumLookupIndex.clear();
        }
    }

    public void reset(int newSize, Class<FlexFieldCfg> clazzType) {
        if (dbFieldNumLookupIndex != null) {
            dbFieldNumLookupIndex.clear();
        }
        // The storage is created on first use; after that it is reset in place to the new size.
        if (this.collections == null) {
            this.collections = __createStorage(newSize, clazzType);
        } else {
            ((BaseMutableArrayMapStorage) this.collections).reset(newSize, clazzType);
        }
    }

    /**
     * Hook run before each batchAdd; returning false makes batchAdd return -1 without adding
     * anything. This version always allows the add.
     */
    protected boolean updateFlexFieldSeqNo(Collection<FlexFieldCfg> newValues) {
        return true;
    }

    public int batchAdd(Collection<FlexFieldCfg> newValues) {
        if (updateFlexFieldSeqNo(newValues)) {
            int result = super.batchAdd(newValues);
            // The index is updated only when the superclass add reports a non-negative result.
            // Entries are keyed by table column name, so a later field with the same column name
            // replaces an earlier one.
            if (result >= 0) {
                if (dbFieldNumLookupIndex == null) {
                    dbFieldNumLookupIndex = new HashMap<>(newValues.size());
                }
                // 内部建立索引
                for (FlexFieldCfg fieldCfg : newValues) {
                    dbFieldNumLookupIndex.put(fieldCfg.getDbFieldNum(), fieldCfg);
                }
            }
            return result;
        }
        return -1;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public boolean flush() {
        if (this.collections != null) {
            // With no values array yet, the storage's cache list holds the pending fields, so
            // their parent links are set from that list before the storage is flushed.
            if (((BaseMutableArrayMapStorage) this.collections).getValues() == null) {
                // 使用缓存进行同步
                updateFlexFieldParent(((BaseMutableArrayMapStorage) this.collections).getCacheList());
            }
            return this.collections.flush();
        }
        // Returns false when no storage has been created.
        return false;
    }

    @Override
    public List<FlexFieldCfg> getAllSortedFlexFieldCfgs() {
        return getSortedFlexFieldCfgs(-1);
    }

    /**
     * 重排顺序，这样就可以外部循序迭代
     */
    public List<FlexFieldCfg> getSortedFlexFieldCfgs(int flexGrpCode) {
        // Sorts the storage's values by FlexFieldCfg.compare, using a throwaway instance only to
        // reach that comparator. The list is a fixed-size view of the returned array, so adding or
        // removing elements throws UnsupportedOperationException.
        List<FlexFieldCfg> result = Arrays.asList(this.collections.getValues());
        final FlexFieldCfg cfg = new FlexFieldCfg();
        result.sort((o, n) -> cfg.compare(o, n));
        return result;
    }

    /**
     * 遍历 FlexField实例
     */
    public void forEach(BiConsumer<Integer, FlexFieldCfg> consumer) {
        // Does nothing for a null consumer or a missing or empty storage. Otherwise each field is
        // passed with a zero-based position, so three fields get positions 0, 1 and 2.
        if (consumer == null
                || this.collections == null
                || this.collections.isEmpty()) {
            return;
        }
        int i = 0;
        for (FlexFieldCfg fieldCfg : (Iterable<FlexFieldCfg>) (BaseMutableArrayMapStorage) this.collections) {
            consumer.accept(i++, fieldCfg);
        }
    }

    @Override
    public int totalFieldCnt() {
        return this.size();
    }

    @Override
    public String getFlexStructNumber() {
        // The flex structure is identified by the owning entity's number.
        return this.ownerEntityNum;
    }

    @Override
    public DataValueTypeEnum getColumnDataType(int index) {
        // index is a position in the storage, the same one getColumnBySeq takes.
        return collections.get(index).getDataType();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getOwnerEntityNum() {
        return ownerEntityNum;
    }

    public void setOwnerEntityNum(String ownerEntityNum) {
        this.ownerEntityNum = ownerEntityNum;
    }

    public String getOwnerTableName() {
        return ownerTableName;
    }

    public void setOwnerTableName(String ownerTableName) {
        this.ownerTableName = ownerTableName;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public int columnCnt() {
        return this.size();
    }

    public FlexFieldCfg getColumnBySeq(int index) {
        // Returns null when the storage has not been created.
        return this.collections != null ? this.collections.get(index) : null;
    }

    @Override
    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }
}
