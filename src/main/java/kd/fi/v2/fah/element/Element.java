/*
 * Base type for runtime-built form fields and entries. It holds the key name, the owning entry's
 * name, the display name and the enable, visible and must-input flags. It also keeps Field,
 * FieldAp and DynamicProperty slots, which subclasses may fill lazily. Subclasses supply the
 * runtime control and the registration of entry properties. A custom writeObject adjusts field
 * elements before default serialization.
 */
package kd.fi.v2.fah.element;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 表单上字段元素（含实体）的基类
 */
public abstract class Element implements Serializable {

	private static final long serialVersionUID = 22L;

	protected String name;

	/**
	 * Non-null means the element is a column of an entry. EntryElement.setItems assigns it, and
	 * FieldElement uses it to choose EntryFieldAp over FieldAp.
	 */
	protected String parentName;

	protected String displayName; // 显示名，也可以配置成多语，此种场景不需要传如requestContext，因为setLocaleString可以传如值也可传id

	/**
	 * EntryElement compares this with the MappingValueType INPUT and OUTPUT values to place the
	 * column in the source or target group.
	 */
	protected String flexFieldType; // 用于区分映射来源和映射目标

	protected boolean isEnable = true;

	protected boolean isMustInput = false;

	protected boolean isVisible = true;

	protected Field field; // 字段基础信息

	protected FieldAp fieldAp; // 字段展示涉及属性信息，存在延迟加载问题

	protected DynamicProperty property;

	public Element(String name) {
		this.name = name;
	}

	public Element(String name, String displayName, String parentName) {
		this.name = name;
		this.displayName = displayName;
		this.parentName = parentName;
	}

	/**
	 * The argument order puts isMustInput before isEnable, the reverse of the field order.
	 */
	public Element(String name, String displayName, String parentName, boolean isMustInput, boolean isEnable) {
		this(name, displayName, parentName);
		this.isEnable = isEnable;
		this.isMustInput = isMustInput;
	}

	public boolean isEnable() {
		return isEnable;
	}

	public void setEnable(boolean enable) {
		isEnable = enable;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean visible) {
		isVisible = visible;
	}

	public Field getField() {
		return field;
	}

	public DynamicProperty getProperty() {
		return property;
	}

	public FieldAp getFieldAp() {
		return fieldAp;
	}

	// 根据不同配置返回对应的控件
	public abstract Control getControl(IFormView view);

	// 注册实体字段信息
	public abstract void registerEntryProp(EntryType entryType);

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public void setFieldAp(FieldAp fieldAp) {
		this.fieldAp = fieldAp;
	}

	public void setProperty(DynamicProperty property) {
		this.property = property;
	}

	public String getFlexFieldType() {
		return flexFieldType;
	}

	public void setFlexFieldType(String flexFieldType) {
		this.flexFieldType = flexFieldType;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * 序列化实现的接口
	 * 
	 * @param oos
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// For a FieldElement, getField() may build the field on first use. Its features are then
		// replaced with a SerFeature unless they already are one. This changes the live object
		// before default serialization writes it.
		if (this instanceof FieldElement) {
			if (!(getField().getFeatures() instanceof SerFeature)) {
				getField().setFeatures(new SerFeature());
			}
		}
		oos.defaultWriteObject();
	}
}
