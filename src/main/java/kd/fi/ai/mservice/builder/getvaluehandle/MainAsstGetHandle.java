/*
 * Builds the main accounting-dimension value of a voucher entry as flex data, with at most one
 * entry per dimension item class. At construction each item map of the template gets a
 * CashFlowItemCompiler, fed only the assist factors whose keys appear in that item's dimension
 * mapping, and the compilers' selected fields are gathered as variables. For each source row,
 * every compiler's handle yields an item value. That value is converted to the base-data master id
 * when the dimension's value source has a masterid property; values that cannot be resolved are
 * reported as warnings and dropped. setBookDate supplies the date passed to flex-mapping handles;
 * until it is called they receive null.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AsstDimMapType;
import kd.fi.ai.AsstactType;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.compiler.CashFlowItemCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 取值器 - 获取主核算维度
 */
public class MainAsstGetHandle extends AbstractGetValueHandle<FlexEntireData> {
	private List<IVariableMode> vars = new ArrayList<IVariableMode>();
	/**
	 * Keyed by item class, so when two item maps share a class only the last compiler is kept.
	 */
	private Map<String, CashFlowItemCompiler> acctItemCompilers = new HashMap<>();
	private VchTplMainAsst vchTplMainAsst;
	/**
	 * Read only when an item's handle is a VchFlexMappingGetHandle.
	 */
	private Date bookDate;

	public MainAsstGetHandle(ISingleTaskContext taskContext, VchTplMainAsst vchTplMainAsst) {
		super(taskContext);
		this.vchTplMainAsst = vchTplMainAsst;
		preCompile();
	}

	@Override
	public void Compile() {
		List<AbstractVchTplItemMap> itemList = vchTplMainAsst.getItemClassMaps();
		for (AbstractVchTplItemMap itemMap : itemList) {
			long assDimMapID = itemMap.getAsstDimMapID();
			List<VchTplAsstDimFactorSource> assSourceList = new ArrayList<VchTplAsstDimFactorSource>();
			// An ID of 0 means there is no dimension mapping, and the compiler gets an empty
			// factor list.
			if (0 != assDimMapID) {
				// The master id is first resolved to the mapping record that belongs to the book's
				// accounting org, and that record is then loaded.
				Long qFilterId = BaseDataLoader.getBaseDataByMasterId("ai_asstdimmaptype", assDimMapID,
						taskContext.getBookInfo().getAcctOrgId());
				AsstDimMapType asstDimMap = BaseDataLoader.loadAsstdimmaptype(taskContext.getBuildVchContext(),qFilterId);
				List<AccountMapTypeFieldMapEntry> mapentry = asstDimMap.fieldMapEntrys;
				Set<String> asstKeySet = new HashSet<String>(mapentry.size());

				for (AccountMapTypeFieldMapEntry assMap : mapentry) {
					asstKeySet.add(assMap.getEntityid());
				}

				// Only factors whose key matches an entity id in the mapping entries are passed
				// on; mapping entities {A, B} and factors A, C give [A].
				for (VchTplAsstDimFactorSource source : vchTplMainAsst.getAsstFactors()) {
					if (asstKeySet.contains(source.getFactorKey())) {
						assSourceList.add(source);
					}
				}
			}
			CashFlowItemCompiler itemComplier = new CashFlowItemCompiler(taskContext, itemMap, assSourceList,
					vchTplMainAsst.getFlexMappingItem());
			acctItemCompilers.put(itemMap.getItemClass(), itemComplier);
			// Compilation must come before getSelectedFields, whose values become this handle's
			// variables.
			itemComplier.Compolier();
			vars.addAll(itemComplier.getSelectedFields().values());
		}
	}

	/**
	 * @return the acctItemCompilers
	 */
	public Map<String, CashFlowItemCompiler> getAcctItemCompilers() {
		return acctItemCompilers;
	}

	@Override
	public List<IVariableMode> getVars() {
		return vars;
	}

	@Override
	public FlexEntireData GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
		List<FlexEntireData.FlexData> flexDatas = new ArrayList<FlexEntireData.FlexData>();
		FlexEntireData flexEntireData = new FlexEntireData();
		for (Map.Entry<String, CashFlowItemCompiler> itemEntrySet : acctItemCompilers.entrySet()) {
			String itemKey = itemEntrySet.getKey();
			CashFlowItemCompiler itemComp = itemEntrySet.getValue();
			// The item key names an assist-type record whose value source gives the base entity;
			// the entity's metadata is cached on the task context.
			AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(),itemKey);
			String baseEntityKey = asstacttype.getValuesourceID();
			kd.bos.dataentity.metadata.dynamicobject.DynamicProperty masteridProp = null;
			if (baseEntityKey != null) {
				MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().get(baseEntityKey);
				if (entityType == null) {
					entityType = EntityMetadataCache.getDataEntityType(baseEntityKey);
					taskContext.getBaseDateEntityTypeCache().put(baseEntityKey, entityType);
				}
				masteridProp = entityType.getProperty("masterid");
			}

			Object acctItem = null;
			// Flex-mapping handles need the book date, so they are called through their
			// four-argument overload.
			if (itemComp.getGetItemHandle() instanceof VchFlexMappingGetHandle) {
				VchFlexMappingGetHandle handle = (VchFlexMappingGetHandle) itemComp.getGetItemHandle();
				acctItem = handle.GetVchFldValue(fldProperties, sourceRow, extRow,bookDate);
				
			} else {
				acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
			}
			String valueType = itemComp.getValueType();
			if ("1".equals(valueType)) {
			}
			// Without a masterid property the raw item value is kept unchanged.
			if (masteridProp != null) {
				try {
					Object masterid = BaseDataLoader.loadAcctItemMasterID(taskContext.getBuildVchContext(), acctItem,
							baseEntityKey, taskContext.getBookInfo().getAcctOrgId(),asstacttype.getAssistanttypeID());
					// A non-zero Long or non-empty String master id replaces the raw value; for
					// example, a loaded master id of 1001L becomes the item value.
					if (((masterid instanceof Long) && ((Long) masterid).longValue() != 0L)
							|| ((masterid instanceof String) && StringUtils.isNotEmpty((String) masterid))) {
						acctItem = masterid;
					}
					// A null, empty String or zero Long master id is treated as unresolved.
					if ((masterid == null) || ((masterid instanceof String) ? StringUtils.isEmpty((String) masterid)
							: ((Long) masterid).longValue() == 0L)) {
						// The warning carries the raw item value, and the item is then left out of
						// the flex data.
						writeReport(sourceRow, itemKey, acctItem);
						acctItem = null;
					}

				} catch (Exception e) {
					// Any exception during the lookup is handled like an unresolved id: a warning
					// is written and the item is dropped.
					writeReport(sourceRow, itemKey, acctItem);
					acctItem = null;
				}
			}

			String flexField = itemComp.getFlexName();

			kd.bos.entity.flex.FlexProperty fp;
			// Flex properties are cached on the task context by field name, so each field's
			// metadata is looked up once.
			if (taskContext.getFlexProps().containsKey(flexField)) {
				fp = taskContext.getFlexProps().get(flexField);
			} else {
				fp = FlexEntityMetaUtils.getFlexProperty(flexField);
				taskContext.getFlexProps().put(flexField, fp);
			}
			FlexEntireData.FlexData flexData = flexEntireData.new FlexData(fp, acctItem);
			// Values other than Long or String keep the FlexData's default data type.
			if (acctItem instanceof Long) {
				flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
			} else if (acctItem instanceof String) {
				flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
			}
			// A null item, whether returned by the handle or left after a failed resolution, adds
			// no entry, so the result can hold fewer entries than there are compilers.
			if (acctItem != null) {
				flexDatas.add(flexData);
			}
		}
		flexEntireData.setFlexDatas(flexDatas);
		return flexEntireData;
	}

	private void writeReport(DynamicObject sourceRow, String itemKey, Object acctItem) {
		// Loads the assist type by itemKey parsed as a Long, so a non-numeric key throws here; its
		// name goes into the warning message.
		DynamicObject asstactType = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(itemKey),
				"bd_asstacttype", "id,name");
		taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(),
				taskContext.getSourceBill(), sourceRow.getLong("id"), "",
				taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(),
				VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
				String.format(
						ResManager.loadKDString("获取核算维度[%1$s],ID:[%2$s] 出错，请检查凭证模板配置","MainAsstGetHandle_0",
								"fi-ai-mservice",new Object[0]), asstactType.getString("name"), acctItem),
				taskContext.getBuildType(), String.valueOf(taskContext.getBookInfo().getBuildVoucherType().getValue()));
	}

	private void preCompile() {
		Compile();
	}

	public void setBookDate(Date bookDate) {
		this.bookDate = bookDate;
	}

}
