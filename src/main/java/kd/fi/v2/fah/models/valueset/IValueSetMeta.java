/*
 * Describes a value set's columns, reached by sequence index, together with a type id. It derives
 * a column's data type from the column's field meta. Two metas are compared field by field.
 */
package kd.fi.v2.fah.models.valueset;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.modeling.IBasePropModel;

public interface IValueSetMeta<FIELD extends IBaseFieldMeta> extends IBasePropModel<Long, String, String> {


	enum ColumnNameType {
		Defined_Number, Alias_Name, Display_Name, DB_Column_Number, Description
	}


	int columnCnt();

	Long getTypeId();


	FIELD getColumnBySeq(int seq);

	default DataValueTypeEnum getColumnDataType(int index) {
		FIELD fieldMeta = getColumnBySeq(index);
		// An index with no column gives null rather than throwing.
		return fieldMeta == null ? null : fieldMeta.getDataType();
	}


	default boolean isSameMeta(IValueSetMeta<FIELD> cmpTarget) {
		if (cmpTarget == null) {
			return false;
		}
		FIELD targetField;
		FIELD selfField;
		// Only the target's column count is walked, so columns this meta has beyond that count are
		// not checked.
		for (int i = 0; i < cmpTarget.columnCnt(); i++) {
			targetField = cmpTarget.getColumnBySeq(i);
			selfField = getColumnBySeq(i);
			// A non-null target field must match the own field through IBaseFieldMeta.isSameMeta.
			// A null target field matches only when the own field is null too.
			if (targetField != null && !targetField.isSameMeta(selfField)) {
				return false;
			} else {
				if (selfField != null && targetField == null) {
					return false;
				}
			}
		}
		return true;
	}

}
