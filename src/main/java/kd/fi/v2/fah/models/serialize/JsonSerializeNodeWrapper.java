/*
 * Wraps an object for fastjson output, writing metadata keys "_class", "_ver", "_flags" and
 * "_customClass" ahead of the payload under "datas", in the order set by each field's ordinal. The
 * constructor always stores the data. It fills the class, version and custom class only when the
 * data implements ICustomJsonSerialize and reports that it needs serializing. The control flags
 * form one int bit set, written through setFlag and read through getFlag.
 * isJsonSerializeNodeWrapper recognises such output by its metadata keys.
 */
package kd.fi.v2.fah.models.serialize;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.fi.v2.fah.serializer.ICustomJsonSerialize;

public class JsonSerializeNodeWrapper {

	@JSONField(ordinal = 0, name = "_class")
	protected Class sourceClass;
	@JSONField(ordinal = 1, name = "_ver")
	protected int version;
	/**
	 * bit位控制flag,从小到大定义名称顺序为：
	 * useCustomSerializeClass = 0;
	 * requiredRebuild = 1;
	 * caseSensitive = 2;
	 */
	@JSONField(ordinal = 2, name = "_flags")
	protected int controlFlag = 0;

	@JSONField(ordinal = 3, name = "_customClass")
	protected Class customSerializeClass;

	@JSONField(ordinal = 4, name = "datas")
	protected Object data;

	/**
	 * bitPos is the shift amount for the flag's mask, so CaseSensitive (2) maps to mask 4.
	 */
	public enum JsonSerializeControlFlagEnum {
		Use_Custom_Serialize_Class(0),
		Rebuild_After_DeSerialize(1),
		CaseSensitive(2);

		int bitPos;

		JsonSerializeControlFlagEnum(int bitPos) {
			this.bitPos = bitPos;
		}

		public int getBitPos() {
			return this.bitPos;
		}
	}


	protected JsonSerializeNodeWrapper() {
		this.version = 0;
	}


	/**
	 * Only these four metadata keys are tested; "datas" is not part of the check.
	 */
	private final static String[] Check_JSON_FieldName = new String[] {"_class", "_ver", "_flags", "_customClass"};

	/**
	 * Returns false for null or when any metadata key is absent; only key presence is checked, not
	 * the values.
	 */
	public static boolean isJsonSerializeNodeWrapper(JSONObject source) {
		if (source == null) {
			return false;
		}
		for (String checkStr : Check_JSON_FieldName) {
			if (!source.containsKey(checkStr)) {
				return false;
			}
		}
		return true;
	}
	
	
	protected JsonSerializeNodeWrapper(Object data, boolean requiredRebuild) {
		this();
		// The rebuild bit from the argument is set before the null check, so it is already set
		// even when the constructor then throws for null data.
		if(requiredRebuild) {
			this.controlFlag |= 1 << JsonSerializeControlFlagEnum.Rebuild_After_DeSerialize.bitPos;
		}
		this.data = data;
		if(this.data == null) {
			throw new IllegalArgumentException("Source Object is null!");
		}
		// For plain data the wrapper keeps sourceClass and customSerializeClass null and version
		// 0.
		if (!(data instanceof ICustomJsonSerialize)) {
			return;
		}

		ICustomJsonSerialize customJson = (ICustomJsonSerialize) data;
		if(!customJson.needToSerialize()) {
			return;
		}
		// The custom class is assigned and tested in one step; a null result aborts construction
		// with IllegalArgumentException.
		if ((this.customSerializeClass = customJson.getCustomSerializeClass()) == null) {
			throw new IllegalArgumentException("Custom Serialize Class is null!");
		}
		
		this.sourceClass = this.data.getClass();
		this.version = customJson.getVersion();
		setFlag(JsonSerializeControlFlagEnum.Use_Custom_Serialize_Class.bitPos);
		if(customJson.isCaseSensitive()) {
			setFlag(JsonSerializeControlFlagEnum.CaseSensitive.bitPos);
		}
		// This can set the rebuild bit a second time after the constructor argument did; OR-ing an
		// already set bit leaves it unchanged.
		if(customJson.isNeedRebuildAfterDeSerialize()) {
			setFlag(JsonSerializeControlFlagEnum.Rebuild_After_DeSerialize.bitPos);			
		}
		
	}

	public JsonSerializeNodeWrapper(Object data) {
		this(data, false);
	}

	//##### Getter/Setter ########

	public Class getSourceClass() {
		return sourceClass;
	}

	public void setSourceClass(Class sourceClass) {
		this.sourceClass = sourceClass;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	protected boolean getFlag(int bitPos) {
		// Shifts the wanted bit to position 0 and masks it; with controlFlag 5 and bitPos 2, 5 >>
		// 2 = 1, so the result is true.
		return ((this.controlFlag >> bitPos) & 1) > 0;
	}

	private void setFlag(int bitPos) {
		this.controlFlag |= 1 << (bitPos);
	}

	/**
	 * These derived booleans are excluded from both fastjson and Jackson output, so only "_flags"
	 * carries them.
	 */
	@JSONField(serialize = false)
	@JsonIgnore
	public boolean isRequiredRebuild() {
		return getFlag(JsonSerializeControlFlagEnum.Rebuild_After_DeSerialize.bitPos);
	}

	@JSONField(serialize = false)
	@JsonIgnore
	public boolean isUseCustomSerializeClass() {
		return getFlag(JsonSerializeControlFlagEnum.Use_Custom_Serialize_Class.bitPos);
	}

	@JSONField(serialize = false)
	@JsonIgnore
	public boolean isCaseSensitive() {
		return getFlag(JsonSerializeControlFlagEnum.CaseSensitive.bitPos);
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public int getControlFlag() {
		return controlFlag;
	}

	/**
	 * Replaces the whole bit set, which is how a deserialized "_flags" value restores every flag
	 * at once.
	 */
	public void setControlFlag(int controlFlag) {
		this.controlFlag = controlFlag;
	}

	public Class getCustomSerializeClass() {
		return customSerializeClass;
	}

	public void setCustomSerializeClass(Class customSerializeClass) {
		this.customSerializeClass = customSerializeClass;
	}


}
