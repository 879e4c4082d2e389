/*
 * A row of values addressed by column index, where every default method works from the array
 * returned by getValues. Hashing, iteration, index-wise traversal and column-by-column comparison
 * are built on that one accessor.
 */
package kd.fi.v2.fah.models.valueset;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.BiFunction;

import kd.fi.v2.fah.utils.FastHashHelper;

public interface IBaseSimpleValueRow<V> {

	V get(int colIdx);

	@JSONField(serialize = false)
	@JsonIgnore
	V[] getValues();


	@JSONField(serialize = false)
	@JsonIgnore
	default long getHashCode() {
		Object[] row = getValues();
		// -1 stands for a row with no value array.
		return row != null ? FastHashHelper.getHashCode(row) : -1L;
	}

	@JSONField(serialize = false)
	@JsonIgnore
	default Iterator<V> getValueIterator() {
		V[] rowData = getValues();
		if (rowData == null) {
			return null;
		}
		// The iterator walks a fixed-size list view of the array, so removing elements through it
		// is unsupported.
		return Arrays.asList(getValues()).listIterator();
	}

	default void forEach(BiFunction<Integer, V, Boolean> valueConsumer) {
		if (valueConsumer == null) {
			return;
		}
		int colIdx = 0;
		// getValues must not return null here, unlike in getHashCode. The consumer's Boolean
		// result is ignored, so every column is visited.
		for (V v : getValues()) {
			/*
			允许处理null值
			 */
			valueConsumer.apply(colIdx++, v);
		}
	}


	/**
	 * 逐列比较当前值与目标数组是否一致
	 */
	default boolean isSameData(Object[] compTarget) {

		Object[] _selfValues = getValues();

		if (compTarget == null && _selfValues == null) {
			return true;
		}
		if (compTarget == null || _selfValues == null || compTarget.length != _selfValues.length) {
			return false;
		}
		for (int i = 0; i < _selfValues.length; i++) {
			Object selfBuf,targetBuf;
			targetBuf = compTarget[i];
			// Two null cells count as equal; otherwise the row's own cell decides through equals,
			// so arrays nested in cells compare by identity.
			if ((selfBuf = _selfValues[i]) == null && targetBuf == null) {
				continue;
			}
			if (selfBuf == null || !selfBuf.equals(targetBuf)) {
				return false;
			}
		}
		return true;
	}

	default boolean isSameData(IBaseValueSet compTarget) {
		if (compTarget == null) {
			return false;
		}
		// Compares against the other set's current value array with the same column-by-column
		// rules.
		return isSameData(compTarget.getValues());
	}


}
