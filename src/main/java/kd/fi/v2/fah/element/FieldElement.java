/*
 * Adds lazy, cached creation of a field's Field and FieldAp on top of Element. Subclasses supply
 * them through _getField and _getProperty. The FieldAp built here links the cached Field and turns
 * the enable and visible flags into state strings.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public abstract class FieldElement extends Element {

	/**
	 * 核算项字段的基础类
	 */
	private static final long serialVersionUID = 22L;

	public FieldElement(String name, String displayName, String parentName) {
		super(name, displayName, parentName);
	}

	public FieldElement(String name, String displayName, String parentName, boolean isMustInput, boolean isEnable) {
		super(name, displayName, parentName, isMustInput, isEnable);
	}

	@Override
	public FieldAp getFieldAp() {
		if (fieldAp == null) {
			fieldAp = _getFieldAp();
		}
		return fieldAp;
	}

	/**
	 * A column inside an entry gets an EntryFieldAp. A field on the form header gets a plain
	 * FieldAp.
	 */
	protected FieldAp _getFieldAp() {
		FieldAp fieldAp;
		if (parentName != null) {
			fieldAp = new EntryFieldAp();
		} else {
			fieldAp = new FieldAp();
		}

		fieldAp.setQuickAddNew(false);
		fieldAp.setId(name);
		fieldAp.setKey(name);
		fieldAp.setName(new LocaleString(displayName));
		fieldAp.setFireUpdEvt(true);

		Field field = getField();
		fieldAp.setField(field);

		// Disabled locks the field in the new, edit, view, submit and audit states. Visible shows
		// it in all five states, and invisible gives an empty string.
		fieldAp.setLock(isEnable ? "" : "new,edit,view,submit,audit");
		fieldAp.setVisible(isVisible ? "new,edit,view,submit,audit" : "");
		return fieldAp;
	}

	@Override
	public Field getField() {
		if (field == null) {
			field = _getField();
		}
		return field;
	}

	@Override
	public DynamicProperty getProperty() {
		// The property is cached only when setProperty was called. Otherwise each call builds a
		// new one and does not keep it.
		if (property != null) {
			return property;
		}
		// 所有字段类型英文名，这一块来源需要维护n个地方，看看能否一块统一维护
		return _getProperty();
	}

	protected abstract Field _getField();

	protected abstract DynamicProperty _getProperty();
}
