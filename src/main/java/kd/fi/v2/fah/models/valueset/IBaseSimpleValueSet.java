/*
 * Extends a value row with multi-value cells, where a cell holding a collection stands for several
 * alternative values, and with reserve data that can be merged in front of or after the values.
 * The defaults describe a set with neither feature: no multi values, a no-op column visitor, and
 * no reserve supplier.
 */
package kd.fi.v2.fah.models.valueset;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.utils.ICommonDataValueUtil;

/**
 * BaseValueSet 扩展接口,支持需处理 LIST 类型值的SET对象
 */
public interface IBaseSimpleValueSet<V> extends IBaseSimpleValueRow<V> {


	@JSONField(serialize = false)
	@JsonIgnore
	default boolean isHasMulValue() {
		return false;
	}

	@JSONField(serialize = false)
	@JsonIgnore
	default int getMultiValueComboRowCnt() {
		// The default isHasMulValue is false, so 0 is returned unless an implementation overrides
		// it.
		if (!isHasMulValue()) {
			return 0;
		}
		int[] totalRowCnt = new int[]{1};
		forEach((colIdx, cellValue) -> {
			if (cellValue instanceof Collection && !((Collection) cellValue).isEmpty()) {
				// The result is the product of the sizes of all non-empty collection cells; cells
				// a, {x,y} and {1,2,3} give 1·2·3 = 6, and a set with no collection cells gives 1.
				totalRowCnt[0] *= ((Collection) cellValue).size();
			}
			return true;
		});
		return totalRowCnt[0];
	}

	default void forEachMulValueColumn(BiConsumer<Integer, V> valueConsumer) {

	}


	@JSONField(serialize = false)
	@JsonIgnore
	default V[] getCombineValues() {
		/*
		使用预留数据并合并返回
		 */
		Supplier<PairTuple<Boolean, V[]>> func;
		if ((func = getReserveDataSupplier()) != null) {
			PairTuple<Boolean, V[]> reserve;
			V[] reserveData;
			// The supplier is called once. Null or empty reserve data falls back to the plain
			// values; otherwise the pair's Boolean key is passed to combineArray as its third
			// argument.
			if (!((reserve = func.get()).getValue() != null && (reserveData = reserve.getValue()) != null && reserveData.length > 0)) {
				return getValues();
			}
			return ICommonDataValueUtil.combineArray(reserveData, getValues(), reserve.getKey());
		} else {
			return getValues();
		}
	}


	default void setReserveDataSupplier(Supplier<PairTuple<Boolean, V[]>> reserveDataSupplier) {
	}

	@JSONField(serialize = false)
	@JsonIgnore
	default Supplier<PairTuple<Boolean, V[]>> getReserveDataSupplier() {
		// With no supplier, getCombineValues returns getValues unchanged.
		return null;
	}



}
