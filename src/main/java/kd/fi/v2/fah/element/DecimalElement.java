package kd.fi.v2.fah.element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.DecimalEdit;
import kd.bos.metadata.entity.commonfield.DecimalField;

/**
 * A decimal input field; IntegerElement builds on it with scale 0.
 */
public class DecimalElement extends FieldElement {

	/**
	 * Same serialVersionUID as the other element classes; changing it stops earlier serialized
	 * elements from being read.
	 */
	private static final long serialVersionUID = 22L;

	/** Digits after the decimal point. */
	int scale = 2;

	public DecimalElement(String name, String displayName, String parentName) {
		super(name, displayName, parentName);
	}

	@Override
	public Control getControl(IFormView view) {
		DecimalEdit edit = new DecimalEdit();

		edit.setKey(name);
		// Once the element is a column of an EntryElement, setItems has made parentName that
		// entry's name, which ties the edit to the entry.
		edit.setEntryKey(parentName);
		edit.setView(view);
		edit.setModel(view.getModel());

		return edit;
	}

	@Override
	public void registerEntryProp(EntryType entryType) {
		// Each call registers a fresh property built from the current name, scale and must-input
		// flag.
		entryType.registerSimpleProperty(_getProperty());
	}

	@Override
	protected DecimalField _getField() {
		DecimalField field = new DecimalField();
		_updateField(field);
		return field;
	}

	@Override
	protected DecimalProp _getProperty() {
		DecimalProp decimalProp = new DecimalProp();
		_updateProp(decimalProp);
		return decimalProp;
	}

	/** Fills the field design of this element. */
	protected void _updateField(DecimalField field) {
		field.setId(name);
		field.setKey(name);
		field.setMustInput(isMustInput);
		// Same scale as the property in _updateProp, so the design and the runtime value round
		// alike.
		field.setScale(scale);
	}

	/** Fills the property of this element; like the text element's, it lives only on the form. */
	protected void _updateProp(DecimalProp decimalProp) {
		decimalProp.setName(name);
		decimalProp.setDisplayName(new LocaleString(displayName));
		decimalProp.setDbIgnore(true);
		decimalProp.setAlias("");
		decimalProp.setMustInput(isMustInput);
		decimalProp.setScale(scale);
	}
}
