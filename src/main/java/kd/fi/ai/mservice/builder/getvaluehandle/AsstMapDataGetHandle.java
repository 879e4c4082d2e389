/*
 * Resolves an accounting-dimension value through a mapping table. Each factor of the dimension is
 * read from the row by its own handle, and the factor values are matched against the mapping's
 * entries. Compile builds one handle per factor source, keyed by factor key. GetVchFldValue loads
 * the mapping for the book's accounting organisation and links factor keys to the mapping's field
 * keys. It then evaluates every factor and tries a match on raw values before a match on converted
 * values. With isautocheck on, a trace of these steps is kept in info.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AsstDimMapType;
import kd.fi.ai.AsstDimMapTypeEntry;
import kd.fi.ai.AsstactType;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 一个标准的 核算维度 所有因子 ， 目前都通过映射完成 取值 如果多个因子中 含有 单据字段取值的因子 ， 则这个单据字段的因子 将作为参考。
 * 当因子 较多时，因数不同时 ， 往往需要当前单据更换不同的条件进行 取值
 */
public class AsstMapDataGetHandle<T> extends AbstractGetValueHandle<T> {

	// 核算模板
	protected long asstDimMapID;
	protected List<VchTplAsstDimFactorSource> assSourceList;

	// 各个因子的取值模式
	private Map<String, AbstractGetValueHandle<?>> asstFactorHandles = new HashMap<>();

	private String info;

	/**
	 * When true, GetVchFldValue and Compile feed a step-by-step trace into info.
	 */
	private boolean isautocheck = false;


	public boolean isIsautocheck() {
		return isautocheck;
	}

	public void setIsautocheck(boolean isautocheck) {
		this.isautocheck = isautocheck;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public AsstMapDataGetHandle(ISingleTaskContext taskContext,
								long asstDimMapID,
								List<VchTplAsstDimFactorSource> assSourceList) {
		super(taskContext);
		this.asstDimMapID = asstDimMapID;
		this.assSourceList = assSourceList;
		preCompile();
	}

	@Override
	public void Compile() {
		StringBuilder desc = new StringBuilder(ResManager.loadKDString("取核算维度映射：", "AsstMapDataGetHandle_0", "fi-ai-mservice"));
		for (VchTplAsstDimFactorSource source : assSourceList) {
			// A non-blank source field key means the factor is read straight from that field;
			// otherwise it comes from the mapping expression. A repeated factor key keeps only the
			// later handle.
			if (StringUtils.isNotBlank(source.getSourceFieldKey())) {
				AsstFactorHandle<Long> factorHandle = new AsstFactorHandle(taskContext, source.getSourceFieldKey(),
						null);
				asstFactorHandles.put(source.getFactorKey(), factorHandle);
				desc.append(source.getFactorName()).append("+");
			} else {
				AsstGetFromMappingExpHandel factorHandle = new AsstGetFromMappingExpHandel(taskContext, source);
				asstFactorHandles.put(source.getFactorKey(), factorHandle);
				desc.append(source.getFactorName()).append("+");
			}
		}
		// Drops the "+" left after the last factor name, so factors A and B give "...A+B".
		description = desc.substring(0, desc.length() - 1);
		info = "	 | 		" + description + "\n";
	}

	// 核算维度映射 有两套 ，一套通过多个因子值 匹配到 master_id 能拿到一个结果, 通过这个能拿到 辅助核算值的 asstid
	// 另一套 通过转换master_id->物理表主键的映射表，转换后，去匹配 几个因子值，同时拿到核算值的id ， 最后这个是拿到の id ， 而不是执行时の id
	@Override
	public List<IVariableMode> getVars() {
		// A new list is built on each call from the variables of every factor handle.
		List<IVariableMode> vars = new ArrayList<IVariableMode>();
		for (AbstractGetValueHandle<?> factorHandle : asstFactorHandles.values()) {
			vars.addAll(factorHandle.getVars());
		}
		return vars;
	}

	/*
	 * 执行取指过程
	 */
	@Override
	public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
							DynamicObject extRow) {
		StringBuilder infoJilu = new StringBuilder();
		if (isautocheck) {
			infoJilu.append(info);
		}
		Long qFilterId = BaseDataLoader.getBaseDataByMasterId("ai_asstdimmaptype", asstDimMapID,
				this.taskContext.getBookInfo().getAcctOrgId());
		AsstDimMapType asstDimMap = BaseDataLoader.loadAsstdimmaptype(taskContext.getBuildVchContext(), qFilterId);// 核算维度

		// 相关数据池中的映射关系
		List<AccountMapTypeFieldMapEntry> fieldmapentry = asstDimMap.fieldMapEntrys;
		Map<String, String> fieldKeyMap = new HashMap<>(fieldmapentry.size());
		Map<String, String> entityFieldMap = new HashMap<>(fieldmapentry.size());
		Map<String, Long> assistIdMap = new HashMap<>(5);
		// Each mapping field entry is tied to the first factor source whose factor key equals its
		// entity id; entries with no such source stay out of all three maps.
		for (AccountMapTypeFieldMapEntry fieldMap : fieldmapentry) {
			String entityid = fieldMap.getEntityid();
			for (VchTplAsstDimFactorSource source : assSourceList) {
				if (entityid.equals(source.getFactorKey())) {
					fieldKeyMap.put(entityid, fieldMap.getFieldkey());// 属性关系
					// Data type "0" marks a base-data factor whose entity id names its table; any
					// other type uses the assistant-data detail table, and its entity id is parsed
					// as a long for loadAcctItemMasterID, throwing if not numeric.
					if ("0".equals(source.getDataType())) {
						entityFieldMap.put(fieldMap.getFieldkey(), entityid);// 基础资料表
					} else {
						entityFieldMap.put(fieldMap.getFieldkey(), "bos_assistantdata_detail");
						assistIdMap.put(fieldMap.getFieldkey(), Long.parseLong(entityid));
					}
					break;
				}
			}
		}

		if (isautocheck) {
			infoJilu.append("	 | 		");
			infoJilu.append("prepare mappingid：");
			infoJilu.append(asstDimMapID);
			infoJilu.append("\n");
			infoJilu.append("	 | 		");
			infoJilu.append("query permission mappingid：");
			infoJilu.append(asstDimMap.getId());
			infoJilu.append("\n");
			infoJilu.append("	 | 		");
			infoJilu.append(ResManager.loadKDString("核算维度映射关系：", "AsstMapDataGetHandle_1", "fi-ai-mservice")).append("fieldKey：").append(fieldKeyMap)
					.append(" ;---entityFieldMap").append(entityFieldMap).append("\n");
		}
		// Two maps keyed by mapping field key: raw factor values and values converted by
		// loadAcctItemMasterID. A factor key absent from fieldKeyMap files its values under a null
		// key.
		Map<String, Object> fieldKeyValue = new HashMap<>(asstFactorHandles.size());// master_id
		Map<String, Object> fieldKeyIdValue = new HashMap<>(asstFactorHandles.size());// id
		for (Map.Entry<String, AbstractGetValueHandle<?>> factorEntrySet : asstFactorHandles.entrySet()) {
			String factorKey = factorEntrySet.getKey(); // 因子id
			AbstractGetValueHandle<?> handle = factorEntrySet.getValue(); // 不同类型的执行方式
			Object factorValue = handle.GetVchFldValue(fldProperties, sourceRow, extRow); // 实际执行
			String fieldKey = fieldKeyMap.get(factorKey); // AsstDimMapTypeEntry的fieldkey

			// 通过核算维度数据池中映射表 entityFieldMap 能查出 因子值 在基础数据表的主键值
			fieldKeyIdValue.put(fieldKey, factorValue); // 先存放取核算维度映射的值,这个是主键id，之后二次加工后赋予fieldKeyValue
			factorValue = BaseDataLoader.loadAcctItemMasterID(taskContext.getBuildVchContext(), factorValue,
					entityFieldMap.get(fieldKey),taskContext.getBookInfo().getAcctOrgId(), assistIdMap.get(fieldKey)); // 在核算维度那里的值变为基础数据的pk或者text
			// An unconverted value becomes 0L, so the converted map never holds null while the raw
			// map can.
			if (null == factorValue) {
				factorValue = 0L;
			}
			fieldKeyValue.put(fieldKey, factorValue);
		}

		if (isautocheck) {
			infoJilu.append("	 | 		");
			infoJilu.append("toGet-assist-Prop:-----fieldKeyMap:");
			infoJilu.append(fieldKeyMap);
			infoJilu.append(";   fieldKeyValue:");
			infoJilu.append(fieldKeyValue);
			infoJilu.append("\n");
			infoJilu.append("	 | 		");
			infoJilu.append(";   fieldKeyIdValue:");
			infoJilu.append(fieldKeyIdValue);
			infoJilu.append("\n");
			infoJilu.append("	 | 		");
			infoJilu.append("start to matching data !").append("\n");
			// The trace began with the previous info, so each traced call makes info longer.
			info = infoJilu.toString();
		}

		List<AsstDimMapTypeEntry> entryentity = asstDimMap.entrys;
		// Only when no entry matches the raw values is the converted-value match tried; its
		// result, null included, is returned.
		T assData = matchAsstData(entryentity, fieldKeyIdValue, asstDimMap.getAsstactType(), true); // 优先匹配id
		if (assData != null) {
			return assData;
		}
		assData = matchAsstData(entryentity, fieldKeyValue, asstDimMap.getAsstactType(), false); // 匹配核算值
		return assData;
	}

	/**
	 * 获取核算数据
	 * @param entryentity  核算维度明细
	 * @param fieldKeyValue  字段值
	 * @param asstacttype  核算类型
	 * @param flag  是根据核算类型id匹配还是根据核算类型匹配
	 * @return 核算值
	 */
	private T matchAsstData(List<AsstDimMapTypeEntry> entryentity, Map<String, Object> fieldKeyValue,
							AsstactType asstacttype, boolean flag) {
		// 匹配成功数据
		for (AsstDimMapTypeEntry entry : entryentity) { // 前面方法缓存过核算维度id对应的核算维度实体数据AsstDimMapType
			// An entry matches when at least one field has non-null values on both sides and every
			// such pair is equal; pairs with a null side are skipped. For example, row {a=1,
			// b=null} against entry {a=1, b=7} matches on a alone.
			boolean match = false; // 标记匹配是否天上
			// flag picks which stored map of the entry is compared: the id map for raw values, the
			// other for converted values.
			Map<String, Object> mapData = flag ? entry.getMapIdData() : entry.getMapData();

			for (Map.Entry<String, Object> fieldEntrySet : fieldKeyValue.entrySet()) {
				String fieldKey = fieldEntrySet.getKey();
				Object factorDataPk = mapData.get(fieldKey);
				Object fieldValue = fieldEntrySet.getValue();
				if (factorDataPk == null || fieldValue == null) {
					continue;
				}

				match = fieldValue.equals(factorDataPk);
				if (!match) {
					break;
				}
			}

			// 所有因子值都匹配的时候，才能找到一条核算维度的数据
			if (match) {
				// Value type "1" returns asstid, "2" asstdataid, "3" text. Any other type returns
				// null at the first matching entry without trying the rest.
				String valuetype = asstacttype.getValueType();
				T assData = null;
				if ("1".equals(valuetype)) {
					assData = (T) entry.getAsstid();
				} else if ("2".equals(valuetype)) {
					assData = (T) entry.getAsstdataid();
				} else if ("3".equals(valuetype)) {
					assData = (T) entry.getText();
				}

				if (isautocheck) {
					StringBuilder infoJilu = new StringBuilder();
					infoJilu.append(info);
					infoJilu.append("\n");
					infoJilu.append("	 | 		");
					infoJilu.append("the result is: ");
					infoJilu.append(valuetype);
					infoJilu.append("\n");
					infoJilu.append("	 | 		");
					infoJilu.append(assData);
				}
				return assData;
			}
		}
		return null;
	}

	private void preCompile() {
		Compile();
	}

	/**
	 * Forwards to each factor handle that is a FormulaGetHandle; other handles are skipped.
	 */
	public void matchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		for (AbstractGetValueHandle<?> factorHandle : asstFactorHandles.values()) {
			if (factorHandle instanceof FormulaGetHandle) {
				((FormulaGetHandle) factorHandle).matchFunction(fldProperties, sourceRow);
			}
		}
	}

	public String getInfo() {
		return info;
	}
}
