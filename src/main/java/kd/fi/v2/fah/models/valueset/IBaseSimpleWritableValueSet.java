/*
 * A value set whose columns can be written, either replaced or added onto the existing value,
 * through one setColumnValue call. Storage can also be refreshed in bulk. The merge-collection
 * supplier is unsupported unless an implementation overrides it.
 */
package kd.fi.v2.fah.models.valueset;

import java.util.Collection;
import java.util.function.Supplier;

public interface IBaseSimpleWritableValueSet<V> extends IBaseSimpleValueSet<V> {


	/**
	 * 设置列值, isAdd 为 true 时加在已存在的列值上
	 *
	 * @return 标记
	 */
	int setColumnValue(int colIdx, V newValue, boolean isAdd);

	/**
	 * 更新列中内容
	 *
	 * @return 标记
	 */
	default int updateColumnValue(int colIdx, V newValue) {
		// Passing false makes the new value replace the cell's content.
		return setColumnValue(colIdx, newValue, false);
	}

	/**
	 * 加在已存在的列值上
	 *
	 * @return 标记
	 */
	default int addColumnValue(int colIdx, V newValue) {
		// Passing true asks setColumnValue to add onto the existing value instead of replacing it.
		return setColumnValue(colIdx, newValue, true);
	}

	void _updateStorageValues(V[] values, boolean isAppend);


	/**
	 * @return 合并生成列表内容的获取方式
	 */
	default Supplier<Collection<V>> getValueMergeCollectionSupplier() {
		// Both supplier accessors throw IllegalArgumentException by default, so callers must only
		// use them on implementations that override them.
		throw new IllegalArgumentException("Not Support!");
	}


	default void setValueMergeCollectionSupplier(Supplier<Collection<V>> valueMergeCollectionSupplier) {
		throw new IllegalArgumentException("Not Support!");
	}


}
