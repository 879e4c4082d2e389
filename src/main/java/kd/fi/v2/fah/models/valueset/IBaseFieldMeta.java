/*
 * Describes one column: its id and number from IBasePropModel, plus sequence, DB column, data type
 * and referenced entity. By default the alias comes from the DB column, and read and write
 * positions come from the sequence. Two metas match on identity fields. compare and compareTo both
 * put a higher sequence first.
 */
package kd.fi.v2.fah.models.valueset;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.modeling.IBasePropModel;

import org.jetbrains.annotations.NotNull;

public interface IBaseFieldMeta extends IBasePropModel<Long, String, String>, Comparable<IBaseFieldMeta> {


	/**
	 * 控制信息bit Flag
	 */
	enum FieldControlFlagEnum {

		/**
		 * code is a bit position for a field control flag set; the defaults below do not read it.
		 */
		Visible(0),
		Required(1),
		IsNullable(2),
		IsFlexField(3);	// 是否为柔性字段
		int code;

		FieldControlFlagEnum(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	enum DataAccessIndexType {
		Read_Index(0),
		Write_Index(1);
		int code;

		DataAccessIndexType(int code) {
			this.code = code;
		}
		public int getCode() {
			return code;
		}
	}


	Integer getSeq();


	String getRefEntity();

	String getDbFieldNum();

	DataValueTypeEnum getDataType();


	@JSONField(serialize = false)
	@JsonIgnore
	default String getAlias() {
		return getDbFieldNum();
	}

	@JSONField(serialize = false)
	@JsonIgnore
	default int getReadPos() {
		// getSeq returns Integer, so a null sequence throws NullPointerException on unboxing here
		// and in getWritePos.
		return getSeq();
	}

	@JSONField(serialize = false)
	@JsonIgnore
	default int getWritePos() {
		return getSeq();
	}

	@JSONField(serialize = false)
	@JsonIgnore
	default boolean isVisible() {
		return true;
	}

	@JSONField(serialize = false)
	@JsonIgnore
	default boolean isRequired() {
		return true;
	}

	/**
	 * Number and DB column are compared ignoring case, while id, data type and referenced entity
	 * must match exactly.
	 */
	default <T extends IBaseFieldMeta> boolean isSameMeta(T cmpTarget) {
		if (cmpTarget == null) {
			return false;
		}

		return this.getId().equals(cmpTarget.getId())
				&& this.getNumber().equalsIgnoreCase(cmpTarget.getNumber())
				&& this.getDbFieldNum().equalsIgnoreCase(cmpTarget.getDbFieldNum())
				&& this.getDataType() == cmpTarget.getDataType()
				&& this.getRefEntity().equals(cmpTarget.getRefEntity());
	}

	default <T extends IBaseFieldMeta> int compare(T oldMeta, T newMeta) {
		if (oldMeta == null && newMeta == null) {
			return 0;
		}
		// A null meta sorts after a non-null one: a null oldMeta returns 1.
		if (oldMeta == null || newMeta == null) {
			return oldMeta == null ? 1 : -1;
		}
		if (Objects.equals(oldMeta.getSeq(), newMeta.getSeq())) {
			return 0;
		}
		// The higher sequence comes first; old seq 5 against new seq 3 gives -1, so the order is
		// descending.
		return oldMeta.getSeq() > newMeta.getSeq() ? -1 : 1;
	}

	@Override
	default int compareTo(@NotNull IBaseFieldMeta oldMeta) {
		if (oldMeta == null) {
			return 1;
		}
		Integer oldSeq = oldMeta.getSeq();
		Integer newSeq = getSeq();

		if (oldSeq == null && newSeq == null) {
			return 0;
		}
		if (oldSeq == null || newSeq == null) {
			return oldSeq == null ? -1 : 1;
		}
		if (oldSeq.equals(newSeq)) {
			return 0;
		}
		return oldSeq > newSeq ? 1 : -1;
	}
}
