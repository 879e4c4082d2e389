/*
 * Text input element. It builds a TextField with an empty default value, a TextProp limited to 0
 * to maxLenth characters, and a TextEdit control bound by key name to the view's model.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;

public class TextElement extends FieldElement {

	/** 实现默认序列号 */
	private static final long serialVersionUID = 1L;

	/**
	 * Maximum text length, defaulting to 50. Only the five-argument constructor changes it, and
	 * _getProperty applies it.
	 */
	int maxLenth = 50;

	/**
	 * 文本输入框
	 *
	 * @param name
	 * @param displayName
	 * @param parentName
	 */
	public TextElement(String name, String displayName, String parentName) {
		super(name, displayName, parentName);
	}

	public TextElement(String name, String displayName, String parentName, boolean isEnable) {
		super(name, displayName, parentName);
		this.isEnable = isEnable;
	}

	/**
	 * isMustInput goes to both the TextField and the TextProp.
	 */
	public TextElement(String name, String displayName, String parentName, boolean isMustInput, int maxLenth) {
		super(name, displayName, parentName);
		this.isMustInput = isMustInput;
		this.maxLenth = maxLenth;
	}

	@Override
	public Control getControl(IFormView view) {
		TextEdit edit = new TextEdit();

		edit.setKey(name);
		edit.setEntryKey(parentName);
		edit.setView(view);
		edit.setModel(view.getModel());

		return edit;
	}

	@Override
	public void registerEntryProp(EntryType entryType) {
		// This calls _getProperty directly, so a property set through setProperty is ignored and a
		// new TextProp is built on every call.
		TextProp textProp = (TextProp)_getProperty();
		entryType.registerSimpleProperty(textProp);
	}

	@Override
	protected TextField _getField() {
		TextField field = new TextField();

		/* 如后续定义多语，需传requestContext */
		field.setId(name);
		field.setKey(name);
		field.setMustInput(isMustInput);
		// 默认空，兼容部分元素前端值为空，根据元数据创建实例后，属性值为null情况
		field.setDefValue("");
		return field;
	}

	@Override
	protected DynamicProperty _getProperty() {
		TextProp textProp = new TextProp();

		textProp.setName(name);
		textProp.setDisplayName(new LocaleString(displayName));
		// The property is excluded from database storage. It is used while the form is edited and
		// is not stored by the backend.
		textProp.setDbIgnore(true); // property类型一般在前端维护过程，后台不需要存储
		textProp.setAlias("");
		textProp.setMustInput(isMustInput);

		textProp.setMaxLenth(maxLenth);
		textProp.setMinLenth(0);

		return textProp;
	}

}
