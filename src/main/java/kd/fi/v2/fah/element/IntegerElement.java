/*
 * Integer variant of DecimalElement. It builds an IntegerField, an IntegerProp and an IntegerEdit
 * control.
 */
package kd.fi.v2.fah.element;

import kd.bos.entity.property.IntegerProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.IntegerEdit;
import kd.bos.metadata.entity.commonfield.IntegerField;

public class IntegerElement extends DecimalElement {

	/** 实现默认序列号 */
	private static final long serialVersionUID = 22L;

	/**
	 * 整数基础类型
	 *
	 * @param name
	 * @param displayName
	 * @param parentName
	 */
	public IntegerElement(String name, String displayName, String parentName) {
		super(name, displayName, parentName);
	}

	@Override
	protected IntegerField _getField() {
		IntegerField integerField = new IntegerField();
		// Scale 0 is set after the inherited setup, so it overrides any scale that setup applied.
		_updateField(integerField);
		integerField.setScale(0);
		return integerField;
	}

	@Override
	protected IntegerProp _getProperty() {
		IntegerProp integerProp = new IntegerProp();
		_updateProp(integerProp);
		integerProp.setScale(0);
		return integerProp;
	}

	@Override
	public Control getControl(IFormView view) {
		IntegerEdit edit = new IntegerEdit();

		edit.setKey(name);
		// parentName is null for a header field, so the edit then has no entry key.
		edit.setEntryKey(parentName);
		edit.setView(view);
		edit.setModel(view.getModel());

		return edit;
	}
}
