package kd.fi.v2.fah.storage;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.IDataStorage;
import kd.bos.dataentity.metadata.IDataEntityProperty;

import org.jetbrains.annotations.NotNull;

/**
 * 对一组对象的抽象，类似于集合
 *
 * @param <V> 类型
 */
public interface IOpenDataStorage<V> extends IDataStorage, Serializable, Iterable<V> {

    V get(int index);

    V set(int index, V value);

    /**
     * 添加元素
     *
     * @param value
     * @return 添加位置的索引，添加失败返回 -1
     */
    int addEx(V value);

    /**
     * 添加元素
     * 和默认的Collections一致
     *
     * @param value
     * @return
     */
    default boolean add(V value) {
        // Any non-negative index counts as success, so an element stored at position 0 still
        // returns true.
        return addEx(value) >= 0;
    }

    /**
     * 批量添加
     *
     * @param newValues
     * @return 小于 0 为添加失败
     */
    int batchAdd(Collection<V> newValues);

    /**
     * 集合元素个数
     *
     * @return
     */
    int size();

    /**
     * 清空所有元素，恢复到初始化状态
     */
    void clear();

    boolean isEmpty();

    void reset(int initialCap, Class<V> clazzType);

    /**
     * 移除指定index的值
     *
     * @param index 索引
     * @return 被移除的值
     */
    default V removeByIndex(int index) {
        // Removing a single element is a range whose start and end are the same index, so the
        // range appears to include both ends; an empty result becomes null.
        List<V> resultList = batchRemoveByRange(index, index);
        return resultList.isEmpty() ? null : resultList.get(0);
    }

    /**
     * 批量移除指定范围的值
     *
     * @param start 开始index
     * @param end   结束index
     * @return 被移除的值
     */
    List<V> batchRemoveByRange(int start, int end);

    V[] getValues();

    boolean sort(int fromIndex, int toIndex, Comparator<V> comparator);

    default boolean sort(Comparator<V> comparator) {
        // Sorts from 0 to size(); toIndex is exclusive here, unlike the inclusive end passed to
        // batchRemoveByRange.
        return sort(0, size(), comparator);
    }

    default Object getLocalValue(IDataEntityProperty property) {
        // A property's ordinal is used directly as the storage index, so ordinals must fall within
        // the stored range.
        return property != null ? get(property.getOrdinal()) : null;
    }

    default void setLocalValue(IDataEntityProperty property, Object value) {
        if (property != null) {
            set(property.getOrdinal(), (V) value);
        }
    }

    @JSONField(serialize = false)
    @JsonIgnore
    @NotNull
    @Override
    default Iterator<V> iterator() {
        // Iterates over whatever getValues() returns, so any unused slots beyond the stored count
        // may be visited as well.
        return Arrays.asList(getValues()).iterator();
    }

    /**
     * 批量添加增强功能
     *
     * @param c
     * @return 是否批量添加成功
     */
    default boolean addAll(@NotNull Collection<? extends V> c) {
        // The argument is copied into a new ArrayList because batchAdd takes Collection<V> rather
        // than Collection<? extends V>.
        return batchAdd(new ArrayList<>(c)) >= 0;
    }

    default boolean contains(Object targetValue) {
        // A null target is never reported as contained, even if null slots exist.
        if (targetValue == null || isEmpty()) {
            return false;
        }
        for (Object v : getValues()) {
            if (targetValue.equals(v)) {
                return true;
            }
        }
        return false;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    @NotNull
    default Object[] toArray() {
        return getValues();
    }

    /**
     * 不支持
     *
     * @param a the array into which the elements of this collection are to be
     *          stored, if it is big enough; otherwise, a new array of the same
     *          runtime type is allocated for this purpose.
     * @param <T>
     * @return
     */
    @NotNull
    default <T> T[] toArray(@NotNull T[] a) {
        throw new UnsupportedOperationException();
    }

    default boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    /**
     * 判断集合内是否包含一组元素
     *
     * @param collection 待检查的元素
     * @return
     */
    default boolean containsAll(@NotNull Collection<?> collection) {
        // An empty argument returns false, not the vacuous true that java.util.Collection gives.
        if (collection.isEmpty()) {
            return false;
        }
        // The set is sized from the argument, not from the stored values; it only affects
        // rehashing, not the result.
        HashSet<V> set = new HashSet<>(collection.size());
        set.addAll(Arrays.asList(getValues()));
        for (Object e : collection) {
            if (!set.contains(e)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 不支持
     *
     * @param c collection containing elements to be removed from this collection
     * @return
     */
    default boolean removeAll(@NotNull Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    /**
     * 不支持
     *
     * @param c collection containing elements to be retained in this collection
     * @return
     */
    default boolean retainAll(@NotNull Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @JSONField(serialize = false)
    @JsonIgnore
    default IDataStorage memberClone() {
        throw new UnsupportedOperationException();
    }
}
