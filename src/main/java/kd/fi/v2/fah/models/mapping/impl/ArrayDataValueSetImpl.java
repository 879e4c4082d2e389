/*
 * Holds one value set row: its identity (ID, condition hash, accounting group and organisation),
 * its validity window and flags, and its column values in a CacheableMutableArrayStorage. Indexed
 * reads and writes go straight to that storage. The caching calls (cache, cachedSize, flush,
 * clearCache) are passed to the same storage, so staged values and stored values share one owner.
 * The ID is also returned as the item key.
 */
package kd.fi.v2.fah.models.mapping.impl;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.function.Function;

import kd.fi.v2.fah.models.valueset.IDataValueSet;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;
import kd.fi.v2.fah.storage.ICacheableOpenDataStorage;
import kd.fi.v2.fah.storage.impl.CacheableMutableArrayStorage;

/**
 * 基于值集的数组对象，最终存储的就是值
 *
 * @Title: ArrayDataValueSetImpl
 * @Description: 基于值集的数组对象，最终存储的就是值
 */
public class ArrayDataValueSetImpl<V> implements IDataValueSet<Long>, ICacheableOpenDataStorage<V>, Serializable {

    private Integer serialNumber; // 顺序号
    private String pageId; // 页面标识
    private String changeType; // 【标识】 新增，删除等
    protected Long id; // 值集ID
    protected Long hashCode; // 取数条件hash
    protected Long orgGroupId; //核算组(账簿)ID
    protected Long ownOrgId; //组织ID
    /**
     * Created with the object, so get, addValue and cache can use it without a null check;
     * cachedSize, flush and clearCache still guard against null.
     */
    protected CacheableMutableArrayStorage<V> values = new CacheableMutableArrayStorage<>();
    protected IValueSetMeta meta; // 扩展的值集的元数据信息，在不便于扩展元数据结构时使用
    protected Date effectDate;
    protected Date expireDate;
    protected boolean enabled; //是否启用
    protected boolean hasMulValue;//是否含有多个值

    @Override
    public Integer getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(Integer serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }


    @Override
    public V get(int index) {
        return values.get(index);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setHashCode(Long hashCode) {
        this.hashCode = hashCode;
    }

    public Long getOrgGroupId() {
        return orgGroupId;
    }

    public void setOrgGroupId(Long orgGroupId) {
        this.orgGroupId = orgGroupId;
    }

    public Long getOwnOrgId() {
        return ownOrgId;
    }

    public void setOwnOrgId(Long ownOrgId) {
        this.ownOrgId = ownOrgId;
    }

    @Override
    public Object[] getValues() {
        return values.getValues();
    }


    @Override
    public Date getEffectDate() {
        return effectDate;
    }

    @Override
    public Date getExpireDate() {
        return expireDate;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setHasMulValue(boolean hasMulValue) {
        this.hasMulValue = hasMulValue;
    }

    @Override
    public boolean hasHasMulValue() {
        return this.hasMulValue;
    }

    public void setValues(V[] values) {
        this.values.setValues(values);
    }

    /**
     * 扩展的值集的元数据信息，在不便于扩展元数据结构时使用
     */
    @Override
    public IValueSetMeta getMeta() {
        return meta;
    }

    public void setMeta(IValueSetMeta meta) {
        this.meta = meta;
    }

    /**
     * The key used to identify this value set is its ID, so two instances with the same ID share a
     * key.
     */
    @Override
    public Long getItemKey() {
        return this.id;
    }

    @Override
    public int cache(V value) {
        return values.cache(value);
    }

    @Override
    public int cachedSize() {
        // Reports 0 instead of failing when no storage is present.
        return values == null ? 0 : values.cachedSize();
    }

    @Override
    public boolean flush() {
        if (this.values != null) {
            return this.values.flush();
        }
        // Returns false when there is no storage, so callers cannot tell this apart from a flush
        // that reported false.
        return false;
    }

    @Override
    public boolean clearCache() {
        if (this.values != null) {
            return this.values.clearCache();
        }
        return false;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * Writes through set, so a value already at colIndex is replaced.
     */
    public void addValue(int colIndex, V value) {
        values.set(colIndex, value);
    }


    /**
     * colIndex is unboxed for get and set, so it must not be null. The mapping function runs only
     * when the slot holds null, and its result is stored only if it is non-null. Example: slot 3
     * is empty and the function returns "A", so "A" is stored at 3 and returned; a second call
     * returns "A" without calling the function. If the function returns null, nothing is stored
     * and null is returned.
     */
    public V computeIfAbsent(Integer colIndex, Function<Integer, ? extends V> mappingFunction) {
        Objects.requireNonNull(mappingFunction);
        V v;
        V newValue;
        if ((v = this.get(colIndex)) == null
                && (newValue = mappingFunction.apply(colIndex)) != null) {
            this.addValue(colIndex, newValue);
            return newValue;
        }
        return v;
    }
}
