/*
 * Builds an entry grid at runtime from an ordered list of child elements. build(view) must be
 * called first with a view whose model holds this entry. It registers a new EntryType under the
 * entry's name, appends the children's runtime controls to the existing grid, and sends the column
 * layout to the client. Each call to getEntryAp assembles a fresh layout and can change the lock
 * on child FieldAps.
 */
package kd.fi.v2.fah.element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.v2.fah.constant.enums.FahValMapFieldGroupEnum;
import kd.fi.v2.fah.constant.enums.MappingValueType;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 分录字段
 *
 */
public class EntryElement extends Element {

	private static final long serialVersionUID = 22L;
	/**
	 * List order decides column order within each group.
	 */
	private List<Element> items = new ArrayList<>();// 分录的列信息
	boolean isShowSeq = false;
	boolean isSplitPage = false;

	/**
	 * Not serialized; it stays null until build sets it, and regPropAndEdit and regField depend on
	 * it.
	 */
	private transient IFormView view;

	public EntryElement(String name) {
		super(name);
	}

	/** 具体实体存在是否展示序列号的控制 */
	public EntryElement(String name, boolean isShowSeq) {
		super(name);
		this.isShowSeq = isShowSeq;
	}

	public EntryElement(String name, boolean isShowSeq, boolean isEnable) {
		super(name);
		this.isShowSeq = isShowSeq;
		this.isEnable = isEnable;
	}

	public boolean isSplitPage() {
		return isSplitPage;
	}

	public void setSplitPage(boolean splitPage) {
		isSplitPage = splitPage;
	}

	/**
	 * 获取分录展示控件的配置信息，并将bot编辑态的调整及内嵌字段的作用处理
	 * @return 字段分录字段展示配置对象
	 */
	private EntryAp getEntryAp() {
		EntryAp entryAp = new EntryAp();
		entryAp.setKey("entryap");
		List<Element> items = getItems();
		EntryFieldGroupAp sourceGroupAp = null;
		EntryFieldGroupAp targetGroupAp = null;
		for (Element item : items) {
			FieldAp entryFieldAp = item.getFieldAp();
			// A child whose lock is still empty takes the entry's state. With the entry disabled,
			// an enabled child, whose lock is "", becomes locked in all five states. A disabled
			// child keeps its own lock.
			if (StringUtils.isEmpty(entryFieldAp.getLock())) {
				entryFieldAp.setLock(this.isEnable ? "" : "new,edit,view,submit,audit");
			}
			// Each group is created only on its first matching child and takes that child's
			// position. For example, children [plain, INPUT a, OUTPUT b, INPUT c] give [plain,
			// source(a, c), target(b)].
			if (MappingValueType.INPUT.getValue().equals(item.getFlexFieldType())) {
				if (null == sourceGroupAp) {
					sourceGroupAp = createGroupAp(FahValMapFieldGroupEnum.MAPPING_SOURCE);
					entryAp.getItems().add(sourceGroupAp);
				}
				sourceGroupAp.getItems().add(entryFieldAp);

			} else if (MappingValueType.OUTPUT.getValue().equals(item.getFlexFieldType())) {
				if (null == targetGroupAp) {
					targetGroupAp = createGroupAp(FahValMapFieldGroupEnum.MAPPING_TARGET);
					entryAp.getItems().add(targetGroupAp);
				}
				targetGroupAp.getItems().add(entryFieldAp);
			} else {
				entryAp.getItems().add(entryFieldAp);
			}
		}

		entryAp.setShowSeq(isShowSeq);
		entryAp.setSplitPage(isSplitPage);
		return entryAp;
	}

	/**
	 * 创建分录内字段分组对象
	 * @param groupEnum
	 *            分录内字段的枚举类型
	 * @return 分录内字段分组对象
	 */
	private static EntryFieldGroupAp createGroupAp(FahValMapFieldGroupEnum groupEnum) {
		EntryFieldGroupAp groupAp = new EntryFieldGroupAp();
		groupAp.setId(groupEnum.getId());
		groupAp.setKey(groupEnum.getKey());
		groupAp.setName(new LocaleString(groupEnum.getName()));
		return groupAp;
	}

	/**
	 * This must run before a child's FieldAp is first built. FieldElement caches that FieldAp, and
	 * parentName decides its type.
	 */
	public void setItems(List<Element> items) {
		this.items = items;
		for (Element item : items) {
			item.parentName = this.name;
		}
	}

	public List<Element> getItems() {
		return items;
	}

	/**
	 * 构造单据结构化网格element
	 * @param view
	 *            单据布局控件详细信息
	 */
	public void build(IFormView view) {
		// regPropAndEdit needs the stored view. regField sends the column layout after the entity
		// and edits are registered.
		this.view = view;
		regPropAndEdit();
		regField();
	}

	/**
	 * 注册实体字段信息
	 * @param entryType
	 */
	@Override
	public void registerEntryProp(EntryType entryType) {
		List<Element> items = getItems();
		for (Element item : items) {
			item.registerEntryProp(entryType);
		}
	}

	/**
	 * 根据视图构建分录表格控件
	 * @param view
	 * @return
	 */
	@Override
	public EntryGrid getControl(IFormView view) {
		// Each child's getControl result is discarded. Only the grid built from the layout is
		// returned.
		EntryGrid gg = (EntryGrid)getEntryAp().buildRuntimeControl();
		gg.setKey(name);
		gg.setEntryKey(name);
		gg.setView(view);
		gg.setModel(view.getModel());
		gg.setSplitPage(this.isSplitPage);
		List<Control> items = gg.getItems();
		for (Element element : getItems()) {
			element.getControl(view);
		}

		// Group containers need the view set on their inner controls too. Any other item is cast
		// to FieldEdit, so a non-FieldEdit item throws ClassCastException.
		for (Control item : items) {
			item.setView(view);
			if (item instanceof Container) {
				List<Control> controls = ((Container)item).getItems();
				if (null == controls) {
					// 暂不处理
					continue;
				}
				for (Control control : controls) {
					control.setView(view);
				}
			} else {
				// double check下
				((FieldEdit)item).getProperty();
			}

		}
		return gg;
	}

	/**
	 * 注册单据实体分录的实体及其对应的字段信息
	 */
	private void regPropAndEdit() {
		// view.getControl(name) must return an EntryGrid. The new EntryType is stored under the
		// entry name among the main entity's entities.
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		EntryType entryType = new EntryType();
		registerEntryProp(entryType);
		mainEntityType.getAllEntities().put(name, entryType);
		registerEntryEdit((EntryGrid)view.getControl(name), view);
	}

	private void registerEntryEdit(EntryGrid entryGrid, IFormView view) {
		EntryAp entryAp = getEntryAp();
		// Only top-level items are added to the grid, so fields inside a source or target group
		// arrive inside their group container.
		List<Control> items = ((Container)entryAp.buildRuntimeControl()).getItems();
		for (Control item : items) {
			item.setView(view);
			entryGrid.getItems().add(item);
		}
	}

	/**
	 * 注册单据分录的字段信息
	 */
	private void regField() {
		EntryAp ap = getEntryAp();
		Map<String, Object> mapEntry = new HashMap<>();
		mapEntry.put("id", name);
		// Only the "columns" part of the layout's client config is sent, tagged with the entry
		// name as id. updateView then refreshes that control.
		mapEntry.put("columns", ap.createControl().get("columns"));
		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		clientViewProxy.preInvokeControlMethod(name, "createGridColumns", new Object[] {mapEntry});
		view.updateView(name);
	}
}
