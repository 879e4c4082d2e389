/*
 * Reads, validates, saves, versions, publishes and deletes external data models, which are stored
 * as a model head record plus field-group rows and field rows, and it also manages the dynamic
 * forms and business tables built from them. Saving and publishing both take a distributed lock
 * keyed by the model number and work in a new transaction, so concurrent edits of one model number
 * exclude each other. loadFromDB turns stored rows into a DataModelCfg, and comparison, change
 * checks and diff building all work on that form. Publishing compares the new version with the
 * latest published one and rejects forbidden changes, then builds a DataModelDiff for the form
 * builder and retires the older versions. The static cache service holds published configs by
 * model number: save-time checks read it, and publish and delete evict or reload it.
 */
package kd.fi.v2.fah.dao.datamodel;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.QFBuilder;
import kd.fi.v2.fah.cache.cacheservice.DataModelCfgCacheService;
import kd.fi.v2.fah.cache.cacheservice.FAHDataCacheMgr;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.FormBuilderConstant;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.constant.enums.CreateTypeEnum;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.constant.enums.ExtDataModelSystemFieldEnum;
import kd.fi.v2.fah.constant.enums.FieldPropEnum;
import kd.fi.v2.fah.constant.enums.StatusEnum;
import kd.fi.v2.fah.context.ConditionContext;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.formbuilder.DynamicFormConfig;
import kd.fi.v2.fah.formbuilder.builder.DynamicFormConfigBuilder;
import kd.fi.v2.fah.formbuilder.builder.DynamicFormModelBuilder;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelDiff;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.ICommonDataValueUtil;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.validator.vchTemplate.VchTemplateRefValidator;

/**
 * Every member is static; besides the logger, the only shared state is the cache service reference
 * below.
 */
public class DataModelDaoImpl {

	private final static Log log = LogFactory.getLog(DataModelDaoImpl.class);
	/**
	 * Published model configs cached by model number. fieldChangeCheckForUsedModelPerSave and
	 * saveNewDataModelForImport read it as their baseline; publish and deleteModel evict or reload
	 * entries after they write.
	 */
	private final static DataModelCfgCacheService cacheService = FAHDataCacheMgr.instance.getDataModelCfgCacheService();

	public static DynamicObjectCollection queryEnableModels(String selectFields, AppVersionEnum appVersion) {
		// Status "C" is combined with an app-version split: the NEW_APP branch matches its code
		// exactly, and the other branch keeps every record whose appversion differs from that
		// code. The code is compared as a string because appversion is stored as text.
		QFilter qfilter = new QFilter("status", "=", "C");
		if(AppVersionEnum.NEW_APP == appVersion) {
			qfilter.and(new QFilter("appversion", "=", String.valueOf(AppVersionEnum.NEW_APP.getCode())));
		} else {
			qfilter.and(new QFilter("appversion", "<>", String.valueOf(AppVersionEnum.NEW_APP.getCode())));
		}
		return QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL, selectFields, qfilter.toArray());
	}

	public static boolean isNewModel(Object pk){
		DynamicObject dataModel = QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, "appversion", new QFilter[]{new QFilter("id", "=", pk)});
        // appversion is read as a string, converted to a Byte and compared with the NEW_APP code
        // by equals, so the types on both sides must match.
        return ObjectConverterFactory.getByte(dataModel.getString("appversion")).equals(AppVersionEnum.NEW_APP.getCode());
	}

	public static DynamicObject queryUserInfo(Object id){
		// The dotted path pulls department names through the user's entry rows, so a user in
		// several departments can produce several joined rows, and queryOne keeps one of them.
		return QueryServiceHelper.queryOne("bos_user", "name,phone,entryentity.dpt.name", new QFilter[]{new QFilter("id","=",id)});
	}

	public static DynamicObject queryUserName(Object id){
		return QueryServiceHelper.queryOne("bos_user", "name", new QFilter[]{new QFilter("id","=",id)});
	}

	public static DynamicObject queryDataModelById(Long id){
		 // The selected columns are exactly the ones loadFromDB reads, so anything added to
		 // loadFromDB has to be added here as well.
		 return QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, "id,masterid,number,name,creator.id,appversion,versionnum,group.id,group.number,templateno,description", new QFilter("id", "=", id).toArray());
	}

	public static Long queryMasterIdById(Long id){
		DynamicObject model = QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, "masterid", new QFilter("id", "=", id).toArray());
		// A missing record gives null instead of an exception.
		if (null != model) {
			return model.getLong("masterid");
		}
		return null;
	}

	public static DynamicObject queryDataModelByNumber(String number){
		QFBuilder qfBuilder = new QFBuilder();
		// All three filters are combined, so only the published record that is also flagged as
		// latest version "1" can match; loadModelFromDBByNumber depends on this to get the current
		// published shape.
		qfBuilder.add(new QFilter("number", "=", number));
		qfBuilder.add(new QFilter("status", "=", StatusEnum.PUBLISHED.getCode()));
		qfBuilder.add(new QFilter("latestversion", "=", "1"));
		return QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, "id,masterid,number,name,creator.id,appversion,versionnum,group.id,group.number,templateno,description", qfBuilder.toArray());
	}

	public static DynamicObject queryDataModelByNumberCommon(String number){
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("number", "=", number));
		// Old-app rows match by number regardless of status or version, while new-app rows must be
		// both latest and published. Because the selection includes entry columns, the rows are
		// flattened per field entry and queryOne returns just the first row.
		qfBuilder.add(new QFilter("appversion","=", String.valueOf(AppVersionEnum.OLD_APP.getCode())).or(new QFilter("appversion","=",String.valueOf(AppVersionEnum.NEW_APP.getCode())).and("latestversion","=","1").and("status","=",StatusEnum.PUBLISHED.getCode())));
		String select = "id,masterid,number,appversion,fieldentryentity.fieldname fieldname,fieldentryentity.fieldtype fieldtype,versionnum,enable";
		return QueryServiceHelper.queryOne("ai_eventclass", select, qfBuilder.toArray());
	}

	public static Collection<Object> queryDataModelNumberCommon(Collection ids){
			// Numbers are collected into a set, so ids that share a number give one entry; the
			// DataSet is closed by try-with-resources.
			Set<Object> numberSet = new HashSet(8);
			try(DataSet dataSet = QueryServiceHelper.queryDataSet("DataModelDaoImpl.queryDataModelNumberCommon", "ai_eventclass", "id,number", new QFilter[]{new QFilter("id", "in", ids)}, null)){
				while(dataSet.hasNext()){
					Row row = dataSet.next();
					numberSet.add(row.get("number"));
				}
			}
			return numberSet;
	}

	public static DataSet queryLastDataModelGroupNumberByNumber(String number, int version){
		// The inner select finds the event class ids with this number and version minus one, so
		// for version 3 it returns the group numbers of version 2. The caller owns the returned
		// DataSet and must close it.
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT fgroupnumber FROM t_fah_ext_modfldgrp WHERE fmodelid in ( ");
		sql.append("SELECT fid FROM t_ai_eventclass ");
		sql.append("where fnumber = ?", number).append(" and fVersionNum = ? ", version - 1).append(")");
		final String algoKey = "kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl.queryLastDataModelGroupNumberByNumber";
		return DB.queryDataSet(algoKey, FAHCommonConstant.AI, sql);
	}

	public static DynamicObjectCollection queryDataGroupsByModelId(Long id){
		// Rows are ordered by table name, then level, then sequence. copyModelDyn resolves parent
		// ids in this order, so a parent that sorts after its child is not yet known when the
		// child is copied.
		return QueryServiceHelper.query(FormConstant.FAH_EXT_MODEL_FIELDGROUP, "longnumber,groupname,groupnumber,id,dseq,isleaf,level,tablename,grouptype,parent.id,parent.longnumber", new QFilter("model", "=", id).toArray(),"tablename,level,dseq");
	}

	public static DynamicObjectCollection queryDataEntrysByModelId(Long id){
		// Field rows come with their group's columns joined in. The group ordering only clusters
		// fields by group; loadFromDB sorts fields by their own sequence afterwards.
		return QueryServiceHelper.query(FormConstant.FAH_EXT_DATAENTRY, "id,number,name,datatype,baseprop,assistprop,property,visible,required,requiredcondition,dseq,group.longnumber,group.groupname,group.groupnumber,group.id,group.dseq,group.isleaf,group.level,group.tablename,group.parent,group.grouptype",
				new QFilter("model", "=", id).toArray(),"group.tablename,group.level,group.dseq");
	}

	public static List<String> validateCanSave(DataModelCfg extDataModel){

		// Returns messages only and writes nothing. An empty list means the model may be saved.
		// Structural errors are reported first, and the database-level checks in the final else
		// branch run only when no structural error was found.
		List<String> errorMsgList = new LinkedList<>();
		// Maps group name to pairs of (1-based row, message). Because it is a HashMap, the order
		// of groups in the output is not fixed, and two groups with the same name share one slot:
		// put replaces the earlier list, and computeIfAbsent appends to it.
		Map<String, List<PairTuple<Integer, String>>> errorMsg = new HashMap<>();
		// 模型编码验证
		if(!DataModelUtils.isNumberMatch(extDataModel.getNumber())){
			errorMsgList.add(ResManager.loadKDString("模型编码只能由字母开头，且由字母、数字和下划线组成。\r\n", "DataModelDaoImpl_39", "fi-ai-common"));
		}

		// 模型名称为空验证
		if(StringUtils.isEmpty(extDataModel.getName())) {
			errorMsgList.add(ResManager.loadKDString("请按要求填写“名称”。\r\n", "DataModelDaoImpl_40", "fi-ai-common"));
		}

		// 模型编码长度限制
		if(extDataModel.getNumber().length() > 20) {
			errorMsgList.add(ResManager.loadKDString("模型编码长度超过20个字段，请修改。\r\n", "DataModelDaoImpl_41", "fi-ai-common"));
		}

		// Holds the model number, every group short number and every field number for the
		// duplicate scan further down. Model and field numbers are lowercased so that "Amt" and
		// "amt" collide; group numbers are added exactly as DataModelUtils.getNumber returns them.
		List<String> numbers = new LinkedList<>();
		numbers.add(extDataModel.getNumber().toLowerCase());
		List<String> groupNames = new LinkedList<>();
		List<String> tableNames = new LinkedList<>();
		// <基础资料编码, <DataModelFieldCollection, DataModelFieldCfg>>
		Map<String, List<PairTuple<DataModelFieldCollection, DataModelFieldCfg>>> baseNumberMap = new LinkedHashMap<>(4);
		// 分组字段为空时，返回分组名
		for(DataModelFieldCollection group : extDataModel){

			numbers.add(DataModelUtils.getNumber(group.getNumber()));

			List<PairTuple<Integer, String>> errorList = new LinkedList<>();

			// 5、分组内一个字段没有
			if(group.getCollections() == null || group.getCollections().isEmpty()){
				// An empty group is reported only when it has a parent id and a level other than
				// 0, so top-level groups may be saved with no fields.
				if(group.getParentId() != 0L && group.getGroupLevel() != 0){
					groupNames.add(group.getName());
				}
			}
			else{
				for(DataModelFieldCfg field : group.getCollections()){
					// check field
					// 存在字段编码（名称和类型中任意一个）为空的字段时，生成提示信息:在第X行，缺少必要字段
					if(StringUtils.isEmpty(field.getNumber()) ||
							StringUtils.isEmpty(field.getName()) ||
							field.getDataType() == null){
						// seq is 0-based and messages are 1-based, so the field at seq 0 is
						// reported as row 1.
						errorList.add(new PairTuple<>(field.getSeq() + 1, ResManager.loadKDString("存在必填字段未填。", "DataModelDaoImpl_20", "fi-ai-common")));
						if(field.getNumber() == null){
							continue;
						}
					} else if(DataValueTypeEnum.BaseProp == field.getDataType()){
						// 数据类型为基础资料时，基础资料字段验证
						if(StringUtils.isEmpty(field.getRefBaseProp())){
							errorList.add(new PairTuple<>(field.getSeq() + 1, ResManager.loadKDString("数据类型为基础资料时，基础资料字段必填。", "DataModelDaoImpl_21", "fi-ai-common")));
						}
						else{
							// 记录初始分组和字段集合位置
							// 判断基础资料是否存在，不存在的才提示
							baseNumberMap.computeIfAbsent(field.getRefBaseProp(), v-> new LinkedList<>()).add(new PairTuple<>(group, field));
						}
					}
					else if(DataValueTypeEnum.AssistProp == field.getDataType()){
						// 数据类型为辅助资料时，辅助资料字段验证
						// 如果存在辅助资料绑定，需要判断该辅助资料是否已经被删除
						if(field.getRefAssistProp() == null || field.getRefAssistProp() == 0L){
							errorList.add(new PairTuple<>(field.getSeq() + 1, ResManager.loadKDString("数据类型为辅助资料时，辅助资料字段必填。", "DataModelDaoImpl_22", "fi-ai-common")));
						}else if(field.getRefAssistProp() == -1L){
							errorList.add(new PairTuple<>(field.getSeq() + 1, String.format(ResManager.loadKDString("【%s】绑定的辅助资料不存在。", "DataModelDaoImpl_38", "fi-ai-common"), field.getName())));
						}
					}
					// 字段编码不能为billStatus
					if(field.getNumber().equalsIgnoreCase("billstatus")){
						errorList.add(new PairTuple<>(field.getSeq() + 1, ResManager.loadKDString("billStatus编码为系统预置字段，无法添加。", "DataModelDaoImpl_23", "fi-ai-common")));
					}

					// 模型字段名验证
					if(!DataModelUtils.isNumberMatch(field.getNumber())){
						errorList.add(new PairTuple<>(field.getSeq() + 1, ResManager.loadKDString("字段编码只能由小写字母开头，且由字母、下划线和数字组成。", "DataModelDaoImpl_24", "fi-ai-common")));
					}
					// Every type except Bool needs at least one field property.
					if (DataValueTypeEnum.Bool != field.getDataType() && (field.getProps() == null || field.getProps().isEmpty())) {
						errorList.add(new PairTuple<>(field.getSeq() + 1, ResManager.loadKDString("字段属性不能为空，请填写字段属性字段。", "DataModelDaoImpl_25", "fi-ai-common")));
					}
					// Decimal fields must be marked required and must have an empty required
					// condition; breaking either rule gives the same single message.
					if (DataValueTypeEnum.Decimal == field.getDataType() && (!StringUtils.isEmpty(field.getRequiredCondition()) || !field.isRequired())) {
						errorList.add(new PairTuple<>(field.getSeq() + 1, ResManager.loadKDString("数据类型为数值时，必须选择必录且必录条件需要设置为空。", "DataModelDaoImpl_26", "fi-ai-common")));
					}

					// Only fields that passed the null-number guard are added, so no null reaches
					// the duplicate scan.
					numbers.add(field.getNumber().toLowerCase());
				}
			}
			// 检查自定义分录的分录表名是否重复，重复时该分组不再记录其他错误
			if(DefaultDataFieldGroupEnum.ENTRY == group.getGroupType() && group.getGroupLevel() >= 1){
				String checkNumber;
				if(group.getGroupLevel() == 1){
					checkNumber = extDataModel.getNumber() + "_" + group.getGroupSeq();
				}
				else{
					String longNumber = group.getNumber();
					checkNumber = extDataModel.getNumber() + "_" +
							extDataModel.get(longNumber.substring(0, longNumber.lastIndexOf('|'))).getGroupSeq() +
							"_" + group.getGroupSeq();
				}
				QFilter filter = new QFilter("number", "=", checkNumber);
				filter.and(new QFilter("number", "!=", extDataModel.getNumber()));
				if(QueryServiceHelper.exists(FormConstant.FAH_EXT_DATAMODEL, new QFilter[]{filter})){
					tableNames.add(group.getName());
					// When the table name clashes, the group is listed under tableNames and the
					// continue drops its other field errors.
					continue;
				}
			}

			// 存在错误时, 写入错误表
			if(!errorList.isEmpty()){
				errorMsg.put(group.getName(), errorList);
			}
		}

		// One query returns the base-form entities that do exist. Each one found is removed from
		// the map, so the numbers left over are missing references. Every field that points to a
		// leftover gets an error under its group, and computeIfAbsent creates the entry for groups
		// that had no other errors.
		DynamicObjectCollection baseDatas = QueryServiceHelper.query("bos_entityobject", "number", new QFilter[]{new QFilter("modeltype", "=", "BaseFormModel").and(new QFilter("number", "in", baseNumberMap.keySet()))});
		baseDatas.stream().forEach(o -> baseNumberMap.remove(o.getString("number")));
		// 统一进行基础资料存在校验
		String errorMsgDetial = ResManager.loadKDString("【%s】绑定的基础资料不存在。", "DataModelDaoImpl_37", "fi-ai-common");
		if(!baseNumberMap.values().isEmpty()){
			baseNumberMap.values()
					.forEach(entry -> entry.forEach(pairTuple ->
							errorMsg.computeIfAbsent(pairTuple.getKey().getName(), v -> new LinkedList<>())
									.add(new PairTuple<>(pairTuple.getValue().getSeq() + 1, String.format(errorMsgDetial, pairTuple.getValue().getName()))))
					);
		}


		// 主表重复check
		String modelTableName = getTableName(extDataModel.getNumber());
		String tableNameMessge = null;
		// The model's own main table, "fah_e_" plus its number, must not already appear as the
		// table of a group that belongs to a model with a different number.
		QFilter filter = new QFilter("tablename", "=", modelTableName);
		filter.and(new QFilter("model.number", "!=", extDataModel.getNumber()));
		if(QueryServiceHelper.exists(FormConstant.FAH_EXT_MODEL_FIELDGROUP, new QFilter[]{filter})){
			tableNameMessge = ResManager.loadKDString("当前模型主表重复，请修改模型编码。", "DataModelDaoImpl_27", "fi-ai-common");
		}

		// 编码重复CHECK数据
		Set<String> showedNumbers = new HashSet<>(16);
		Set<String> multiNumbers = new HashSet<>(1);
		// The first time a number is seen it goes into showedNumbers, and any later occurrence
		// goes into multiNumbers. For example, ["m1","head","amt","amt"] gives multiNumbers
		// {"amt"}, and each duplicate is reported once however often it repeats.
		for(String number : numbers){
			if(showedNumbers.contains(number)){
				multiNumbers.add(number);
			}
			else{
				showedNumbers.add(number);
			}
		}

		// 输出错误信息
		StringBuilder errorText = new StringBuilder();
		// Any structural problem returns right after formatting, so the cache- and database-based
		// checks in the else branch are skipped until the structure is valid.
		if(!errorMsg.isEmpty() || !multiNumbers.isEmpty() || !groupNames.isEmpty() || !tableNames.isEmpty() || !StringUtils.isEmpty(tableNameMessge)){
			// 1、分组信息设置的字段字段验证错误信息
			for(Map.Entry<String, List<PairTuple<Integer, String>>> entry : errorMsg.entrySet()){
				// Each group becomes one message: a header line followed by one line per (row,
				// text) pair, and the builder is reset after each group.
				errorText.append(String.format(ResManager.loadKDString("分组【%s】下：", "DataModelDaoImpl_28", "fi-ai-common"), entry.getKey())).append("\r\n");
				for(PairTuple<Integer, String> pair : entry.getValue()){
					errorText.append(String.format(ResManager.loadKDString("第%1$d行，%2$s", "DataModelDaoImpl_29", "fi-ai-common"), pair.getKey(), pair.getValue())).append("\r\n");
				}
				errorMsgList.add(errorText.toString());
				errorText = new StringBuilder();
			}

			// 2、编码重复信息
			if(!multiNumbers.isEmpty()){
				errorText.append(ResManager.loadKDString("当前模型编码、分组编码及字段编码中存在重复编码：", "DataModelDaoImpl_30", "fi-ai-common"));
				for(String multiNumber : multiNumbers){
					errorText.append(multiNumber).append("、");
				}
				// The guard above guarantees at least one entry, so a trailing "、" separator
				// always exists to be removed.
				errorText.deleteCharAt(errorText.lastIndexOf("、"));
				errorMsgList.add(errorText.toString());
				errorText = new StringBuilder();
			}

			// 3、字段为空的分组信息
			if(groupNames.size() > 0){
				errorText.append(ResManager.loadKDString("以下分组分录为空：", "DataModelDaoImpl_31", "fi-ai-common"));
				for(String groupName : groupNames){
					errorText.append(groupName).append("、");
				}
				errorText.deleteCharAt(errorText.lastIndexOf("、"));
				errorMsgList.add(errorText.toString());
				errorText = new StringBuilder();
			}

			// 4、自定义分录名称错误信息
			if(tableNames.size() > 0){
				errorText.append(ResManager.loadKDString("以下分组分录表名重复，需要修改模型编码：", "DataModelDaoImpl_32", "fi-ai-common"));
				for(String tableName : tableNames){
					errorText.append(tableName).append("、");
				}
				errorText.deleteCharAt(errorText.lastIndexOf("、"));
				errorMsgList.add(errorText.toString());
				errorText = new StringBuilder();
			}

			// 5、主表信息错误信息
			if(!StringUtils.isEmpty(tableNameMessge)){
				errorText.append(tableNameMessge);
				errorMsgList.add(errorText.toString());
			}
		}
		else{

			// The remaining checks read stored records and the published-config cache, so they run
			// only when the structure is valid.
			if(!numberCheck(extDataModel)){
				errorMsgList.add(ResManager.loadKDString("已发布过的模型无法修改编码。\r\n", "DataModelDaoImpl_42", "fi-ai-common"));
			}

			if(!uniqueNumberCheck(extDataModel.getMasterId(), extDataModel.getNumber())){
				errorMsgList.add(ResManager.loadKDString("已存在相同编码的数据模型。\r\n", "DataModelDaoImpl_43", "fi-ai-common"));
			}

			// uniqueNameCheck returns true when a name clash exists, which is the opposite sense
			// of uniqueNumberCheck, so it is not negated here.
			if(uniqueNameCheck(extDataModel.getMasterId(), extDataModel.getName())){
				errorMsgList.add(ResManager.loadKDString("已存在相同名称的数据模型。\r\n", "DataModelDaoImpl_44", "fi-ai-common"));
			}
			if(isPublished(extDataModel.getId())){
				errorMsgList.add(ResManager.loadKDString("模型为发布状态无法保存。\r\n","DataModelDaoImpl_45",  "fi-ai-common"));
			}
			fieldChangeCheckForUsedModelPerSave(extDataModel, errorMsgList);
		}

		return errorMsgList;
	}
	/**
	 * 对于已经使用的模型，保存时进行字段变化检测
	 * 1、对于目前已有外部数据的模型，不允许删除分组、删除字段、变更字段类型
	 * 2、对于目前未有外部数据的模型，只检查上一发布版本中存在的分组和字段
	 *
	 * @param saveCfg 保存使用的字段集合
	 */
	private static void fieldChangeCheckForUsedModelPerSave(DataModelCfg saveCfg, List<String> errorMsgList){
		// 校验字段变更
		DataModelCfg backUpCfg = cacheService.loadFromCache(saveCfg.getNumber());
		// With no cached published config for this number there is no baseline, and the check
		// passes without comparing anything.
		if (backUpCfg == null) {
			return;
		}
		// With external event data, every non-default group and field of the baseline is
		// protected. Without it, only the groups and fields of the version before the cached one
		// are protected. For example, cached version 3 protects what version 2 had, and cached
		// version 1 asks for version 0, gets null, and protects nothing.
		boolean havingExtData = isHavingExtData(backUpCfg.getId());
		Set<String> groupNums = new HashSet<>(8);
		Set<String> fieldNums = new HashSet<>(8);
		if(!havingExtData){
			PairTuple<Set<String>, Set<String>> result = getGroupAndFieldNumberSet(backUpCfg.getNumber(), ObjectConverterFactory.getInteger(backUpCfg.getVersion()) - 1);
			if(result != null){
				groupNums = result.getKey();
				fieldNums = result.getValue();
			}
		}
		for(DataModelFieldCollection backUpGroup : backUpCfg.getCollections()){
			// The system, head and entry default groups are never compared.
			if(DefaultDataFieldGroupEnum.SYSTEM.getKey().equals(backUpGroup.getNumber()) ||
					DefaultDataFieldGroupEnum.HEAD.getKey().equals(backUpGroup.getNumber()) ||
					DefaultDataFieldGroupEnum.ENTRY.getKey().equals(backUpGroup.getNumber())){
				continue;
			}
			DataModelFieldCollection saveGroup = saveCfg.get(backUpGroup.getNumber());
			// 删除了分组
			if(saveGroup == null){
				// 有外部数据/分录组存在时
				if(havingExtData || groupNums.contains(DataModelUtils.getNumber(backUpGroup.getNumber()))){
					errorMsgList.add(String.format(ResManager.loadKDString("模型已接入外部数据，无法删除历史分组：%s。", "DataModelDaoImpl_9", "fi-ai-common"), DataModelUtils.getNumber(backUpGroup.getNumber())) + "\r\n");
				}
				// A removed group has no fields left to compare, whether or not it was reported.
				continue;
			}
			// 判断字段是否有被删除
			for(DataModelFieldCfg backUpField : backUpGroup.getCollections()){
				DataModelFieldCfg saveField = saveGroup.get(backUpField.getNumber());
				if(saveField == null){
					// 有外部数据且是历史字段时
					if(havingExtData || fieldNums.contains(backUpField.getNumber())){
						errorMsgList.add(String.format(ResManager.loadKDString("模型已接入外部数据，无法删除历史字段：%s。", "DataModelDaoImpl_10", "fi-ai-common"), backUpField.getNumber()) + "\r\n");
					}
				}
				else{
					// 有外部数据或有历史字段时，不允许修改字段类型
					if(!havingExtData && !fieldNums.contains(saveField.getNumber())){
						continue;
					}
					if(backUpField.getDataType() != saveField.getDataType()){
						errorMsgList.add(String.format(ResManager.loadKDString("模型已接入外部数据，无法改变字段：%s 的字段类型。", "DataModelDaoImpl_11", "fi-ai-common"), backUpField.getNumber()) + "\r\n");
						continue;
					}

					// The else-if means at most one reference-change message is produced per
					// field, and the base-data reference is checked first.
					if(!Objects.equals(backUpField.getRefBaseProp(), saveField.getRefBaseProp())){
						errorMsgList.add(String.format(ResManager.loadKDString("模型已接入外部数据，无法改变字段：%s 的基础资料类型。", "DataModelDaoImpl_35", "fi-ai-common"), backUpField.getNumber()) + "\r\n");
					}
					else if(!Objects.equals(backUpField.getRefAssistProp(), saveField.getRefAssistProp())){
						errorMsgList.add(String.format(ResManager.loadKDString("模型已接入外部数据，无法改变字段：%s 的辅助资料类型。", "DataModelDaoImpl_36", "fi-ai-common"), backUpField.getNumber()) + "\r\n");
					}

					// 判断字段属性是否有变化
					String backUpFieldPropJson = backUpField.getProps() == null ? "" : JSON.toJSONString(backUpField.getProps().getValues());
					String saveFieldPropJson = saveField.getProps() == null ? "" : JSON.toJSONString(saveField.getProps().getValues());
					// 有变化再Check
					if(!backUpFieldPropJson.equals(saveFieldPropJson)){
						for(DataModelFieldPropCfg fieldCfg : backUpField.getProps()){
							String number = fieldCfg.getName();
							// 默认值、显示控件、小数位数允许修改
							if(number.equals(FieldPropEnum.DEFVALUE.getNumber()) ||
									number.equals(FieldPropEnum.DEFVALUEDESIGN.getNumber()) ||
									number.equals(FieldPropEnum.DISPLAY.getNumber()) ||
									number.equals(FieldPropEnum.SCALE.getNumber())){
								continue;
							}
							// maxLength may only grow. Baseline 50 changed to 30 adds an error,
							// while 50 changed to 80 passes; here it is only compared, not
							// recorded.
							if(number.equals(FieldPropEnum.MAXLENGTH.getNumber())){
								int length = Integer.parseInt(String.valueOf(saveField.getProps().get(fieldCfg.getItemKey()).getPropValue()));
								if(length < Integer.parseInt(String.valueOf(fieldCfg.getPropValue()))){
									errorMsgList.add(String.format(ResManager.loadKDString("该模型已有外部数据，【%1$s】字段长度不允许改小。","DataModelDaoImpl_50",  "fi-ai-common"), backUpField.getNumber()) + "\r\n");
								}
							}
							else if(!StringUtils.isEquals(String.valueOf(fieldCfg.getPropValue()), String.valueOf(saveField.getProps().get(fieldCfg.getItemKey()).getPropValue()))){
								errorMsgList.add(String.format(ResManager.loadKDString("模型已接入外部数据，无法改变字段：%1$s 的字段属性: %2$s。", "DataModelDaoImpl_12", "fi-ai-common"), backUpField.getNumber(), FieldPropEnum.getEnumByNumber(fieldCfg.getItemKey()).getName()) + "\r\n");
							}
						}
					}
				}
			}
		}
	}

	public static long save(DataModelCfg dataModel){
		// The same lock key is used by publish and deleteModel, so saving, publishing and deleting
		// one model number are serialized, and a busy lock fails at once instead of waiting.
		String lockKey = getLockKey(dataModel.getNumber());
		try(DLock lock = DLock.create(lockKey).fastMode()) {
			if (!lock.tryLock()) {
				throw new KDBizException(
					ResManager.loadKDString("分布式事务锁加锁失败。", "DataModelDaoImpl_3", "fi-ai-common"));
			}
			// 1 新模型或模型有变化时保存
			// 2 模型未变化时直接返回模型ID
			if (dataModel.getId() == null || isModelChanged(dataModel)){
				// requiresNew commits or rolls back the head, group and field writes together,
				// independently of any transaction the caller holds.
				try (TXHandle handle = TX.requiresNew("DataModelDaoImpl.save")) {
					try {
						return saveNewDataModel(dataModel);
					} catch (Exception e){
						handle.markRollback();
						throw e;
					}
				}
			}
			return dataModel.getId();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 对于已经使用的模型，发布时修改字段Check判断
	 * 1、修改字段属性时需要符合Check:只允许修改字段属性中的默认值、显示控件、小数位数，和字段长度（最大长度，只能改大）
	 * 2、对于目前已有外部数据的模型，不允许删除分组、删除字段、变更字段类型、修改字段属性（仅限已有字段）
	 * 3、对于目前未有外部数据的模型，只检查上一发布版本中存在的分组和字段
	 */
	public static void fieldChangeCheckForUsedModel(Set<String> maxLengthUpdateNumber, DataModelCfg saveCfg, DataModelCfg backUpCfg){
		// Works like the save-time check, but the first violation throws a KDBizException, and
		// String fields whose maxLength grew are added to maxLengthUpdateNumber, which publish
		// passes on in its DataModelDiff.
		boolean havingExtData = isHavingExtData(backUpCfg.getId());
		Set<String> groupNums = new HashSet<>(8);
		Set<String> fieldNums = new HashSet<>(8);

		if(!havingExtData){
			// 获取上一版本中的全部分组和字段编码
			PairTuple<Set<String>, Set<String>> result = getGroupAndFieldNumberSet(backUpCfg.getNumber(), ObjectConverterFactory.getInteger(backUpCfg.getVersion()) - 1);
			if(result != null){
				groupNums = result.getKey();
				fieldNums = result.getValue();
			}
		}

		for(DataModelFieldCollection backUpGroup : backUpCfg.getCollections()){
			if(DefaultDataFieldGroupEnum.SYSTEM.getKey().equals(backUpGroup.getNumber()) ||
					DefaultDataFieldGroupEnum.HEAD.getKey().equals(backUpGroup.getNumber()) ||
					DefaultDataFieldGroupEnum.ENTRY.getKey().equals(backUpGroup.getNumber())){
				continue;
			}

			// 1、判断是否删除了分组
			DataModelFieldCollection saveGroup = saveCfg.get(backUpGroup.getNumber());
			if(saveGroup == null){
				// Removing an unprotected group passes without any message.
				if(havingExtData || groupNums.contains(DataModelUtils.getNumber(backUpGroup.getNumber()))){
					throw new KDBizException(String.format(ResManager.loadKDString("模型已接入外部数据，无法删除历史分组：%s。", "DataModelDaoImpl_9", "fi-ai-common"), DataModelUtils.getNumber(backUpGroup.getNumber())));
				}
				// 2、分组没有变化，进行字段相关check
			}
			else{
				// 2-1、判断字段是否有被删除
				for(DataModelFieldCfg backUpField : backUpGroup.getCollections()){
					DataModelFieldCfg saveField = saveGroup.get(backUpField.getNumber());
					// 2-1、判断是否已经被删除了
					if(saveField == null){
						if(havingExtData || fieldNums.contains(backUpField.getNumber())){
							throw new KDBizException(String.format(ResManager.loadKDString("模型已接入外部数据，无法删除历史字段：%s。", "DataModelDaoImpl_10", "fi-ai-common"), backUpField.getNumber()));
						}
						// 2-2、字段没有被删除的情况下，进行字段类型和字段属性比较『基础项的check放在前面』
					}
					else{
						if(!havingExtData && !fieldNums.contains(saveField.getNumber())){
							continue;
						}
						// 2-2-1、判断字段类型有变化
						if(backUpField.getDataType() != saveField.getDataType()){
							throw new KDBizException(String.format(ResManager.loadKDString("模型已接入外部数据，无法改变字段：%s 的字段类型。", "DataModelDaoImpl_11", "fi-ai-common"), backUpField.getNumber()));
						}
						// 2-2-2、判断字段数据类型有变化
						if(!Objects.equals(backUpField.getRefBaseProp(), saveField.getRefBaseProp())){
							throw new KDBizException(String.format(ResManager.loadKDString("模型已接入外部数据，无法改变字段：%s 的基础资料类型。", "DataModelDaoImpl_35", "fi-ai-common"), backUpField.getNumber()) + "\r\n");
						}
						if(!Objects.equals(backUpField.getRefAssistProp(), saveField.getRefAssistProp())){
							throw new KDBizException(String.format(ResManager.loadKDString("模型已接入外部数据，无法改变字段：%s 的辅助资料类型。", "DataModelDaoImpl_36", "fi-ai-common"), backUpField.getNumber()) + "\r\n");
						}

						// 2-2-3、判断字段属性是否有变化
						String backUpFieldPropJson = backUpField.getProps() == null ? "" : JSON.toJSONString(backUpField.getProps().getValues());
						String saveFieldPropJson = saveField.getProps() == null ? "" : JSON.toJSONString(saveField.getProps().getValues());
						// 只有变化时再check
						if(!backUpFieldPropJson.equals(saveFieldPropJson)){
							for(DataModelFieldPropCfg fieldCfg : backUpField.getProps()){
								String number = fieldCfg.getName();
								// 默认值、显示控件、小数位数允许修改
								if(number.equals(FieldPropEnum.DEFVALUE.getNumber()) ||
										number.equals(FieldPropEnum.DEFVALUEDESIGN.getNumber()) ||
										number.equals(FieldPropEnum.DISPLAY.getNumber()) ||
										number.equals(FieldPropEnum.SCALE.getNumber())){
									continue;
								}
								// 字符类型最大长度不允许修改变短
								if(number.equals(FieldPropEnum.MAXLENGTH.getNumber())){
									int length = Integer.parseInt(String.valueOf(saveField.getProps().get(fieldCfg.getItemKey()).getPropValue()));
									// 控制长度不支持改小
									if(length < Integer.parseInt(String.valueOf(fieldCfg.getPropValue()))){
										throw new KDBizException(String.format(ResManager.loadKDString("该模型已有外部数据，【%1$s】字段长度不允许改小。","DataModelDaoImpl_50",  "fi-ai-common"), backUpField.getNumber()));
									}
									// 字符字段长度变长时记录字段编码，由调用方更新数据库字段长度
									if(length > Integer.parseInt(String.valueOf(fieldCfg.getPropValue())) && saveField.getDataType() == DataValueTypeEnum.String){
										maxLengthUpdateNumber.add(backUpField.getNumber());
									}
								}
								// 2-2-4、其他字段属性不允许修改
								else if(!StringUtils.isEquals(String.valueOf(fieldCfg.getPropValue()), String.valueOf(saveField.getProps().get(fieldCfg.getItemKey()).getPropValue()))){
									throw new KDBizException(String.format(ResManager.loadKDString("模型已接入外部数据，无法改变字段：%1$s 的字段属性: %2$s。", "DataModelDaoImpl_12", "fi-ai-common"), backUpField.getNumber(), FieldPropEnum.getEnumByNumber(fieldCfg.getItemKey()).getName()));
								}
							}
						}
					}
				}
			}
		}
	}

	public static PairTuple<Set<String>, Set<String>> getGroupAndFieldNumberSet(String modelNum, int version){
		// Versions below 1 return null, which callers treat as empty protected sets.
		if(version < 1){
			return null;
		}
		// The record is found by number and version alone, and its group short numbers and field
		// numbers become the two sets.
		DynamicObject model = queryPublishedModelByVersion(modelNum, version);
		DynamicObjectCollection groups = queryDataGroupsByModelId(model.getLong("id"));
		DynamicObjectCollection fields = queryDataEntrysByModelId(model.getLong("id"));
		Set<String> groupNums = groups.stream().map(o -> o.getString("groupnumber")).collect(Collectors.toSet());
		Set<String> fieldNums = fields.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
		return new PairTuple<>(groupNums, fieldNums);
	}

	public static DynamicObject queryPublishedModelByVersion(String modelNum, int version){
		// Only number and versionnum are filtered, so a record of that version matches whatever
		// its status.
		return QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, "id,number,name,versionnum,status,refdatacnt,enabledtime,disabledtime,enabledby,disabledby,latestversion",
				new QFilter[]{
						new QFilter("number", "=", modelNum),
						new QFilter("versionnum", "=", version)
				});
	}

	public static boolean uniqueNumberCheck(Long masterID, String number){
		// Numbers are compared in lower case on both sides, so "AbC" clashes with a stored "abc".
		String sql = "select count(1) as counts from t_ai_eventclass where lower(fnumber) = ?";
		// 编码不区分大小写比较
		String lowerNumber = number == null ? null : number.toLowerCase();
		DataSet dataSet;
		// With a master id, rows of that master are left out, so the model's own other versions do
		// not count as duplicates; without one, every row with the number counts.
		if (masterID != null) {
			sql += "and fmasterid != ?";
			dataSet = DB.queryDataSet("kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl.uniqueNumberCheck", FAHCommonConstant.AI, sql, new Object[]{lowerNumber, masterID});
		} else {
			dataSet = DB.queryDataSet("kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl.uniqueNumberCheck", FAHCommonConstant.AI, sql, new Object[]{lowerNumber});
		}
		int counts = 0;
		if (dataSet.hasNext()) {
			Row next = dataSet.next();
			counts = next.getInteger("counts");
		}
		// The number is unique only when no other row matched.
		return counts == 0;
	}

	public static boolean uniqueNameCheck(Long masterID, String name){
		// Name matching is exact. Rows of the same master are excluded, as in uniqueNumberCheck,
		// and the result is true when at least one other row has this name.
		String sql = "select fid from t_ai_eventclass where fname = ?";
		DataSet dataSet;
		if (masterID != null) {
			sql += "and fmasterid != ?";
			dataSet = DB.queryDataSet("kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl.uniqueNumberCheck", FAHCommonConstant.AI, sql, new Object[]{name, masterID});
		} else {
			dataSet = DB.queryDataSet("kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl.uniqueNumberCheck", FAHCommonConstant.AI, sql, new Object[]{name});
		}
		return dataSet.hasNext();
	}

	/**
	 * Writes the head, then the groups, then the fields. At each level it reuses rows that already
	 * exist and deletes the ones that no longer appear in the config. It is only called inside
	 * save's lock and new transaction.
	 */
	private static long saveNewDataModel(DataModelCfg dataModel){

		// model
		DynamicObject head = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_EXT_DATAMODEL);
		// 保存新建时
		if(dataModel.getId() == null) {
			// The first id comes from the model sequence on the "ai" route and is also used as
			// masterid, so version 1 is its own master. It starts as latest, unpublished and
			// disabled.
			SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
			Long[] sequences = sReader.getSequences(new Long[1], FormConstant.FAH_EXT_DATAMODEL, 1);
			head.set("id", sequences[0]);
			head.set("masterid", sequences[0]);
			// 初始化之后需要将该模型设置成最新版本，未发布状态，无启停状态信息
			head.set("versionnum", 1);
			head.set("latestversion", "1");
			head.set("status", StatusEnum.UNPUBLISHED.getCode());
			head.set("enable", "0");
		}
		// 已有模型时加载原数据
		else{
			// An existing model is loaded from the database, so its id, masterid, version and
			// status are kept while the fields below are overwritten.
			head = BusinessDataServiceHelper.loadSingle(dataModel.getId(), FormConstant.FAH_EXT_DATAMODEL);
		}
		head.set("name", dataModel.getName());
		head.set("number", dataModel.getNumber());
		head.set("group", dataModel.getGroup());
		head.set("templateno", dataModel.getTemplateno());
		head.set("description", dataModel.getDescription());
		Date now = new Date();

		// creator and createtime are set to the current user and time on every save, not only on
		// the first one.
		head.set("creator", UserServiceHelper.getCurrentUserId());
		head.set("createtime", now);
		head.set("modifier", UserServiceHelper.getCurrentUserId());
		head.set("modifytime", now);
		head.set("appversion", ObjectConverterFactory.getCharacter(AppVersionEnum.NEW_APP.getCode()));
		SaveServiceHelper.save(new DynamicObject[]{head});

		// group
		Map<String, Long> groupMap = new HashMap<>();
		// needDelIdSet starts with every stored group id of this model. Each group in the config
		// either loads its existing row or creates a new row with the config's id, and is then
		// removed from the set; whatever remains afterwards was dropped from the config and is
		// deleted.
		DynamicObjectCollection groupCoolection = QueryServiceHelper.query(FormConstant.FAH_EXT_MODEL_FIELDGROUP, "id",
			new QFilter("model", "=", head.getLong("id")).toArray());
		Set<Long> needDelIdSet = new HashSet<>();
		groupCoolection.stream().forEach(o -> {
			needDelIdSet.add(o.getLong("id"));
		});
		List<DynamicObject> groupSaveList = new LinkedList<>();
		DynamicObject groupDynamicObject;
		for(DataModelFieldCollection group : dataModel.getCollections()){
			Long groupId = group.getId();
			if(needDelIdSet.contains(groupId)){
				groupDynamicObject = BusinessDataServiceHelper.loadSingle(groupId, FormConstant.FAH_EXT_MODEL_FIELDGROUP);
			}else{
				groupDynamicObject = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_EXT_MODEL_FIELDGROUP);
			}

			String longNumber = group.getNumber();
			// Maps the long number to the group id so that the field pass can attach each field to
			// its group.
			groupMap.put(longNumber, groupId);
			int seq = group.getGroupSeq();
			int level = group.getGroupLevel();

			groupDynamicObject.set("id", groupId);
			groupDynamicObject.set("Model", head.getLong("id"));
			groupDynamicObject.set("dseq", seq);
			groupDynamicObject.set("grouptype", group.getGroupType().getCode());
			groupDynamicObject.set("groupname", group.getName());
			groupDynamicObject.set("groupnumber", DataModelUtils.getNumber(longNumber));
			groupDynamicObject.set("parent", group.getParentId());
			groupDynamicObject.set("longnumber", longNumber);
			groupDynamicObject.set("level", level);
			groupDynamicObject.set("isleaf", dataModel.isEntryGroupEntry(longNumber) ? '0' : '1');
			String tableName = null;
			// Table names follow the same rule as the clash check in validateCanSave; groups that
			// are not entry groups get a null table name.
			if(DefaultDataFieldGroupEnum.ENTRY == group.getGroupType() && level >= 1){
				if(level == 1){
					tableName = getTableName(dataModel.getNumber() + "_" + seq);
				}
				else{
					tableName = getTableName(dataModel.getNumber() + "_" +
							dataModel.get(longNumber.substring(0, longNumber.lastIndexOf('|'))).getGroupSeq() +
							"_" + seq);
				}
			}
			groupDynamicObject.set("tablename", tableName);
			groupSaveList.add(groupDynamicObject);
			needDelIdSet.remove(group.getId());
		}
		// Groups are saved before stale groups are deleted and before fields are written, so the
		// field rows can point to group ids that exist.
		SaveServiceHelper.save(groupSaveList.toArray(new DynamicObject[0]));

		if(needDelIdSet.size() > 0){
			deleteGroupData(needDelIdSet, head);
		}

		// field
		List<DynamicObject> saveList = new LinkedList<>();
		// 初始化字段
		DynamicObjectCollection dataFields = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAENTRY, "id,number",
			new QFilter("model", "=", head.getLong("id")).toArray());
		// Maps field number to stored id. A config field whose number matches reuses that row, and
		// the number is then removed; the numbers left over are deleted. Renaming field "a" to "b"
		// therefore inserts a new row "b" and deletes row "a".
		Map<String, Long> fieldMap = new HashMap<>();
		dataFields.stream().forEach(o -> {
			fieldMap.put(o.getString("number"), o.getLong("id"));
		});
		for(DataModelFieldCollection group : dataModel.getCollections()){
			Long groupId = groupMap.get(group.getNumber());
			if(group.getCollections() != null){
				for(DataModelFieldCfg field : group.getCollections()){
					DynamicObject fieldDyn = generateFieldDyn(field, fieldMap.get(field.getNumber()), head.getLong("id"), groupId);
					saveList.add(fieldDyn);
					fieldMap.remove(field.getNumber());
				}
			}
		}
		SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));

		// Runs even when no stale field numbers remain, so the delete is then issued with an empty
		// number set.
		deleteDataFields(fieldMap.keySet(), head);

		return head.getLong("id");
	}


	/**
	 * 导入时保存方法（与普通保存的区别：忽略数据检查，模型、分组和字段均按新增保存）
	 *
	 * @param dataModel 导入模型
	 * @return 新增模型id
	 */
	public static long saveNewDataModelForImport(DataModelCfg dataModel){
		// The cached published config sets the new version number: none gives 1, and a cached
		// version 2 gives 3. The masterid is taken from the imported config, not from the new id.
		DataModelCfg publishedModel = cacheService.loadFromCache(dataModel.getNumber());
		// model
		DynamicObject head = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_EXT_DATAMODEL);
		SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
		Long[] sequences = sReader.getSequences(new Long[1], FormConstant.FAH_EXT_DATAMODEL, 1);

		head.set("id", sequences[0]);
		head.set("masterid", dataModel.getMasterId());
		head.set("versionnum", publishedModel == null ? 1 : ObjectConverterFactory.getInteger(publishedModel.getVersion()) + 1);
		head.set("latestversion", "1");
		head.set("status", StatusEnum.UNPUBLISHED.getCode());
		head.set("enable", "0");

		head.set("name", dataModel.getName());
		head.set("number", dataModel.getNumber());
		head.set("group", dataModel.getGroup());
		head.set("templateno", dataModel.getTemplateno());
		head.set("description", dataModel.getDescription());
		Date now = new Date();

		head.set("creator", UserServiceHelper.getCurrentUserId());
		head.set("createtime", now);
		head.set("modifier", UserServiceHelper.getCurrentUserId());
		head.set("modifytime", now);
		head.set("appversion", ObjectConverterFactory.getCharacter(AppVersionEnum.NEW_APP.getCode()));

		SaveServiceHelper.save(new DynamicObject[]{head});

		// group
		// 批量生成分组ID
		long[] groupIds = DBServiceHelper.genLongIds(FormConstant.FAH_EXT_MODEL_FIELDGROUP, dataModel.getCollections().size());
		Map<String, Long> groupMap = new HashMap<>();
		List<DynamicObject> groupSaveList = new LinkedList<>();
		int index = 0;
		for(DataModelFieldCollection group : dataModel.getCollections()){
			DynamicObject groupDynamicObject = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_EXT_MODEL_FIELDGROUP);

			long groupId =  groupIds[index];
			++index;

			String longNumber = group.getNumber();
			groupMap.put(longNumber, groupId);
			int seq = group.getGroupSeq();
			int level = group.getGroupLevel();

			groupDynamicObject.set("id", groupId);
			group.setId(groupId);
			groupDynamicObject.set("Model", head.getLong("id"));
			groupDynamicObject.set("dseq", seq);
			groupDynamicObject.set("grouptype", group.getGroupType().getCode());
			groupDynamicObject.set("groupname", group.getName());
			groupDynamicObject.set("groupnumber", DataModelUtils.getNumber(longNumber));

			// 需要更新parent属性（原始parent是上一个模型的父分组id）
			if (group.getGroupLevel() > 0) {
				final String parentLongNumber = DataModelUtils.getParentLongNumber(group.getNumber());
				final DataModelFieldCollection parent = dataModel.get(parentLongNumber);
				if (null != parent) {
					group.setParentId(parent.getId());
				}
			}

			groupDynamicObject.set("parent", group.getParentId());
			groupDynamicObject.set("longnumber", longNumber);
			groupDynamicObject.set("level", level);
			groupDynamicObject.set("isleaf", dataModel.isEntryGroupEntry(longNumber) ? '0' : '1');
			String tableName = null;
			if(DefaultDataFieldGroupEnum.ENTRY == group.getGroupType() && level >= 1){
				if(level == 1){
					tableName = getTableName(dataModel.getNumber() + "_" + seq);
				}
				else{
					tableName = getTableName(dataModel.getNumber() + "_" +
							dataModel.get(longNumber.substring(0, longNumber.lastIndexOf('|'))).getGroupSeq() +
							"_" + seq);
				}
			}
			groupDynamicObject.set("tablename", tableName);
			groupSaveList.add(groupDynamicObject);
		}
		SaveServiceHelper.save(groupSaveList.toArray(new DynamicObject[0]));

		// field
		List<DynamicObject> saveList = new LinkedList<>();
		// 初始化字段
		for(DataModelFieldCollection group : dataModel.getCollections()){
			Long groupId = groupMap.get(group.getNumber());
			if(group.getCollections() != null){
				for(DataModelFieldCfg field : group.getCollections()){
					// Passing a null id makes every imported field a new row.
					DynamicObject fieldDyn = generateFieldDyn(field, null, head.getLong("id"), groupId);
					saveList.add(fieldDyn);
				}
			}
		}
		SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));

		return head.getLong("id");
	}

	public static Integer getEventRecordCounts(Long id){
		// Counts the event rows that reference this model id; if no row comes back the result is
		// 0.
		String sql = "select count(1) as counts from t_ai_event where feventclass = " + id;
		DataSet count = DB.queryDataSet("DataModelDaoImpl.getEventRecordCounts", FAHCommonConstant.AI, sql);
		if(count.hasNext()){
			Row row = count.next();
			Integer counts = row.getInteger("counts");
			return counts;
		}
		return 0;
	}

	public static DynamicObjectCollection queryDataModelColById(Long[] id){
		// Ids are first turned into model numbers, and then every version of those numbers is
		// returned, newest first.
		DynamicObjectCollection dataModels = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL, "number", new QFilter[]{new QFilter("id", "in", id)});
		Set<String> numberSet = new HashSet<>(4);
		for(DynamicObject dataModel : dataModels){
			numberSet.add(dataModel.getString("number"));
		}
		QFilter filter = new QFilter("number", "in", numberSet);
		return QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL, "id,number,name,versionnum,status,refdatacnt,enabledtime,disabledtime,enabledby,disabledby,latestversion", new QFilter[]{filter}, "versionnum desc");
	}

	private static boolean numberCheck(DataModelCfg dataModel){

		// 新增模型时无需要判断编码能否修改
		if(dataModel.getId() == null){
			return true;
		}

		// 编码被修改时，原编码已发布过则不允许修改
		DynamicObject model = QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, "number",
			new QFilter("id", "=", dataModel.getId()).toArray());
		// A case-only change such as "ABC" to "abc" counts as no change. A real change is refused
		// only when some record with the old number is published.
		if(null != model && !dataModel.getNumber().equalsIgnoreCase(model.getString("number"))){
			QFBuilder qb = new QFBuilder();
			qb.add("number", "=", model.getString("number"));
			qb.add("status", "=", StatusEnum.PUBLISHED.getCode());
			return !QueryServiceHelper.exists(FormConstant.FAH_EXT_DATAMODEL, qb.toArray());
		}
		// 编码未修改
		return true;
	}

	public static boolean tableExistData(String tableName, DBRoute dbRoute){
		// Returns true only when the table exists and has at least one row; a missing table counts
		// as having no data.
		if (DB.exitsTable(dbRoute, tableName)){
			String sql = "select 1 from " + tableName;
			try(DataSet data = DB.queryDataSet("DataModelDaoImpl.checkTableIsEmpty", dbRoute, sql)) {
				if (!data.isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	// 模型编码对应表名
	public static String getTableName(String number){
		// For example, "m1" maps to "fah_e_m1"; the entry-group tables and validateCanSave's clash
		// check rely on this same prefix.
		return "fah_e_" + number;
	}

	// 模型编码对应实体编码
	public static String getMetaEntityNumber(String number){
		// Uses the same prefix as getTableName, so a model's entity number and main table name are
		// the same string.
		return "fah_e_" + number;
	}

	public static String getTableNameByIdCached(Long id){
		// A thread-cache miss returns null, so a lookup that found no table is stored as an empty
		// string, and isEmpty turns it back into null. Repeated calls in one thread therefore hit
		// the database only once per id.
		Object tableName = ThreadCache.get("DataModelDaoImpl.getTableNameById:" + id);
		if(null != tableName){
			return StringUtils.isEmpty(tableName) ? null : (String)tableName;
		}
		String tableNameById = getTableNameById(id);
		ThreadCache.put("DataModelDaoImpl.getTableNameById:" + id, null == tableNameById ? "" : tableNameById);
		return tableNameById;
	}

	// 模型ID对应表名
	public static String getTableNameById(Long id){
		// Only new-app models resolve to a table; other ids and unknown ids give null.
		DynamicObject numberObj = QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, "number", new QFilter[]{
				new QFilter("id", "=", id),
				new QFilter("appversion", "=", String.valueOf(AppVersionEnum.NEW_APP.getCode())),
		});
		if(numberObj == null) return null;
		return "fah_e_" + numberObj.getString("number");
	}

	/**
	 * 判断模型是否改变
	 *
	 * @param dataModel 保存的模型
	 * @return boolean
	 */
	public static boolean isModelChanged(DataModelCfg dataModel) {
		// Needs a non-null id; save calls it only in that case. The stored version is loaded
		// straight from the database, not from the cache.
		DataModelCfg originModel = loadFromDBById(dataModel.getId()).getKey();
		return isModelChanged(originModel ,dataModel) ;
	}

    /**
     * 判断模型是否改变
     *
     * @param originModel 原模型
     * @param newModel 新模型
     * @return boolean
     */
    public static boolean isModelChanged(DataModelCfg originModel ,DataModelCfg newModel) {
        // 判断模型信息、表头分组信息
        return isHeadMessageChanged( newModel , originModel) || isEntryMessageChanged(newModel , originModel);
    }

	private static boolean isHeadMessageChanged( DataModelCfg o1 , DataModelCfg o2){
		// Only number, name, group, template number and description are compared; version, creator
		// and status differences are ignored.
		if(StringUtils.isEquals(o1.getNumber(), o2.getNumber()) &&
				           StringUtils.isEquals(o1.getName(), o2.getName()) &&
				           ICommonDataValueUtil.isEquals(o1.getGroup(), o2.getGroup()) &&
				           StringUtils.isEquals(o1.getTemplateno(), o2.getTemplateno()) &&
				           StringUtils.isEquals(o1.getDescription(), o2.getDescription())){
			return false;
		}
		return true;
	}

	private static boolean isEntryMessageChanged( DataModelCfg o1 , DataModelCfg o2){
		// Group long-number sets must match in both directions, so any group added or removed
		// counts as a change before any group is compared.
		Set<String> keySet1 = o1.getCollections().getIndexMap().keySet() ;
		Set<String> keySet2 = o2.getCollections().getIndexMap().keySet() ;
		if(!keySet1.containsAll(keySet2) || !keySet2.containsAll(keySet1)){
			return true ;
		}

		for(DataModelFieldCollection group1 : o1.getCollections()){
			DataModelFieldCollection group2 = o2.get(group1.getNumber()) ;
			// The key sets matched above, so group2 exists. A changed sequence or name counts as a
			// change.
			if(group1.getGroupSeq() != group2.getGroupSeq() || !group1.getName().equals(group2.getName())){
				return true ;
			}
			// When exactly one side is empty the model has changed; when both are empty there is
			// nothing more to compare for that group.
			if(group1.isEmpty() || group2.isEmpty()){
				if(group1.isEmpty() && !group2.isEmpty() || !group1.isEmpty() && group2.isEmpty()){
					return true ;
				}
				continue ;
			}
			Set<String> fieldKeySet1 = group1.getCollections().getIndexMap().keySet() ;
			Set<String> fieldKeySet2 = group2.getCollections().getIndexMap().keySet() ;

			// Fields added or removed are caught by this set comparison, and only after it passes
			// is each field compared through isSameModel.
			if(!fieldKeySet1.containsAll(fieldKeySet2) || !fieldKeySet2.containsAll(fieldKeySet1)){
				return true ;
			}

			for(DataModelFieldCfg field1 : group1.getCollections()){
				DataModelFieldCfg field2 = group2.get(field1.getNumber()) ;
				if(!field1.isSameModel(field2)){
					return true ;
				}
			}
		}
		return  false ;
	}


	// 仅面向DB的查询方式
	public static PairTuple<DataModelCfg, Set<String>> loadFromDBById(Long id){
		// When no record has this id, null is passed on and loadFromDB returns a fresh default
		// model, not null.
		final DynamicObject model = queryDataModelById(id);
		return loadFromDB(model);
	}

	public static DataModelCfg loadModelFromDBByNumber(String number){
		final DynamicObject model = queryDataModelByNumber(number);
		// Returns null when the number has no published latest version.
		if(model == null){
			return null;
		}
		return loadFromDB(model).getKey();
	}

	public static PairTuple<DataModelCfg, Set<String>> loadFromDB(DynamicObject model){
		// Returns the config together with the lowercased short numbers of its groups. With a
		// record, the config is rebuilt from group rows and then field rows; with null, a default
		// model is built with the system, head and entry groups.
		Set<String> groupNumber = new HashSet<>();
		DataModelCfg extDataModel;
		if (model != null) {
			long id = model.getLong("id");
			extDataModel = new DataModelCfg(id, model.getString("number"), model.getString("name"));
			Long group = model.getLong("group.id");
			// A group id of 0 is stored as null, so "no group" compares equal across loads.
			extDataModel.setGroup(group == null || 0L == group ? null : group);
			extDataModel.setGroupNumber(model.getString("group.number"));
			String templateno = model.getString("templateno");
			extDataModel.setTemplateno(StringUtils.isEmpty(templateno) ? null : templateno);
			String description = model.getString("description");
			extDataModel.setDescription(StringUtils.isEmpty(description) ? null : description);

			extDataModel.setMasterId(model.getLong("masterid"));
			extDataModel.setCreatorId(model.getLong("creator.id"));
			extDataModel.setVersion(model.getInt("versionnum"));

			DynamicObjectCollection groupEntrys = queryDataGroupsByModelId(id);

			// Groups are built from group rows first, so groups without fields still appear; the
			// lookup by long number prevents building a group twice.
			for(DynamicObject groupEntry : groupEntrys){
				String groupLongNum  = groupEntry.getString("longnumber");

				DataModelFieldCollection dataModelFieldCollection = extDataModel.get(groupLongNum);
				if(dataModelFieldCollection == null){
					dataModelFieldCollection = new DataModelFieldCollection(Long.valueOf(groupEntry.getLong("id")), groupLongNum, groupEntry.getString("groupname"));
					dataModelFieldCollection.setGroupLevel(groupEntry.getInt("level"));
					dataModelFieldCollection.setGroupSeq(groupEntry.getInt("dseq"));
					dataModelFieldCollection.setParentId(groupEntry.getLong("parent.id"));
					dataModelFieldCollection.setGroupType(DefaultDataFieldGroupEnum.getEnumByCode(ObjectConverterFactory.getCharacter((groupEntry.get("grouptype")))));
					// The head group's table is derived from the model number instead of the
					// stored column, so it always matches getTableName.
					if(DefaultDataFieldGroupEnum.HEAD == dataModelFieldCollection.getGroupType()){
						dataModelFieldCollection.setTableName(getTableName(extDataModel.getNumber()));
					}
					else{
						dataModelFieldCollection.setTableName(groupEntry.getString("tablename"));
					}
					groupNumber.add(groupEntry.getString("groupnumber").toLowerCase());
					extDataModel.addEx(dataModelFieldCollection);
				}
			}

			DynamicObjectCollection dataEntrys = queryDataEntrysByModelId(id);

			// Each field row either joins a group built earlier or, when its group had no group
			// row, builds that group from the joined group columns.
			for(DynamicObject dataEntry : dataEntrys){

				String groupLongNum  = dataEntry.getString("group.longnumber");
				String groupName  = dataEntry.getString("group.groupname");

				Long groupid  = dataEntry.getLong("group.id");

				DataModelFieldCollection dataModelFieldCollection = extDataModel.get(groupLongNum);
				if(dataModelFieldCollection == null){
					dataModelFieldCollection = new DataModelFieldCollection(groupid, groupLongNum, groupName);
					dataModelFieldCollection.setGroupLevel(dataEntry.getInt("group.level"));
					dataModelFieldCollection.setGroupSeq(dataEntry.getInt("group.dseq"));
					dataModelFieldCollection.setParentId(dataEntry.getLong("group.parent"));
					dataModelFieldCollection.setGroupType(DefaultDataFieldGroupEnum.getEnumByCode(ObjectConverterFactory.getCharacter(dataEntry.get("group.grouptype"))));
					if(DefaultDataFieldGroupEnum.HEAD == dataModelFieldCollection.getGroupType()){
						dataModelFieldCollection.setTableName(getTableName(extDataModel.getNumber()));
					}
					else{
						dataModelFieldCollection.setTableName(dataEntry.getString("group.tablename"));
					}
					groupNumber.add(dataEntry.getString("group.groupnumber").toLowerCase());
				}

				DataModelFieldCfg dataModelFieldCfg = new DataModelFieldCfg(Long.valueOf(dataEntry.getLong("id")), dataEntry.getString("number"), dataEntry.getString("name"));
				if(DefaultDataFieldGroupEnum.SYSTEM.getKey().equalsIgnoreCase(groupLongNum)){
					dataModelFieldCfg.setCreateType(CreateTypeEnum.SYSTEM.getName());
				}
				else{
					dataModelFieldCfg.setCreateType(CreateTypeEnum.CUSTOM.getName());
				}
				// Only base-data fields keep a base reference and only assist-data fields keep an
				// assist reference, so stale values in the other column are never loaded.
				DataValueTypeEnum datatype = DataValueTypeEnum.getEnum(dataEntry.getString("datatype"));
				dataModelFieldCfg.setDataType(datatype);
				if(DataValueTypeEnum.BaseProp == datatype){
					dataModelFieldCfg.setRefBaseProp(dataEntry.getString("baseprop"));
				}
				else if(DataValueTypeEnum.AssistProp == datatype){
					dataModelFieldCfg.setRefAssistProp(dataEntry.getLong("assistprop"));
				}
				dataModelFieldCfg.setProps(DataModelUtils.fromJsonToDataModelField(dataEntry.getString("property")));
				dataModelFieldCfg.setSeq(dataEntry.getInt("dseq"));
				dataModelFieldCfg.setVisible(dataEntry.getBoolean("visible"));
				dataModelFieldCfg.setRequired(dataEntry.getBoolean("required"));
				dataModelFieldCfg.setRequiredCondition(dataEntry.getString("requiredcondition"));
				if(DefaultDataFieldGroupEnum.SYSTEM.getKey().equalsIgnoreCase(groupLongNum)){
					dataModelFieldCfg.setCreateType(CreateTypeEnum.SYSTEM.getName());
				}
				dataModelFieldCollection.addEx(dataModelFieldCfg);
				extDataModel.addEx(dataModelFieldCollection);
			}
		}
		else{
			extDataModel = new DataModelCfg();
			// 为系统、表头、分录三个默认分组生成ID
			SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
			// Three group ids are drawn at once: the first for the system group, the second for
			// head and the third for entry. Their group sequences are 48, 49 and 50.
			Long[] sequences = sReader.getSequences(new Long[1], FormConstant.FAH_EXT_MODEL_FIELDGROUP, 3);

			DataModelFieldCollection systemFields = new DataModelFieldCollection(sequences[0], DefaultDataFieldGroupEnum.SYSTEM.getKey(), new LocaleString(DefaultDataFieldGroupEnum.SYSTEM.getValue()).getLocaleValue());
			systemFields.setGroupType(DefaultDataFieldGroupEnum.SYSTEM);
			systemFields.setGroupSeq(48);
			int seq = 0;
			// System fields follow the enum order with seq 0, 1, 2 and so on. SAVE_DEFAULT gets a
			// defValue of "false". String gets maxLength 50 and BillNo gets 80. BaseProp gets
			// maxLength 50 and displayProp "name". Other types get no properties.
			for(ExtDataModelSystemFieldEnum value : ExtDataModelSystemFieldEnum.values()){
				DataModelFieldCfg dataModelFieldCfg = new DataModelFieldCfg(null, value.getNumber(), value.getName());
				dataModelFieldCfg.setCreateType(CreateTypeEnum.SYSTEM.getName());
				dataModelFieldCfg.setDataType(value.getType());
				if(value.getType() == DataValueTypeEnum.BaseProp){
					dataModelFieldCfg.setRefBaseProp(value.getDynumber());
				}
				dataModelFieldCfg.setVisible(value.isShow());
				dataModelFieldCfg.setRequired(value.isMustinput());
				dataModelFieldCfg.setSeq(seq++);
				BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> props = new BaseMutableArrayMapStorage<>();
				if(value == ExtDataModelSystemFieldEnum.SAVE_DEFAULT){
					props.addEx(new DataModelFieldPropCfg("defValue", Boolean.class, "false", ResManager.loadKDString("默认值", "DataModelDaoImpl_13", "fi-ai-common")));
				}
				else{
					switch(value.getType()){
						case String:
							props.addEx(new DataModelFieldPropCfg("maxLength", Integer.class, "50", ResManager.loadKDString("字段长度", "DataModelDaoImpl_14", "fi-ai-common")));
							break;
						case BillNo:
							props.addEx(new DataModelFieldPropCfg("maxLength", Integer.class, "80", ResManager.loadKDString("字段长度", "DataModelDaoImpl_14", "fi-ai-common")));
							break;
						case BaseProp:
							props.addEx(new DataModelFieldPropCfg("maxLength", Integer.class, "50", ResManager.loadKDString("字段长度", "DataModelDaoImpl_14", "fi-ai-common")));
							props.addEx(new DataModelFieldPropCfg("displayProp", String.class, "name", ResManager.loadKDString("显示属性", "DataModelDaoImpl_15", "fi-ai-common")));
							break;
						default:
					}
				}
				dataModelFieldCfg.setProps(props);
				// 缓存但不刷新
				systemFields.cache(dataModelFieldCfg);
			}
			systemFields.flush();
			extDataModel.cache(systemFields);

			DataModelFieldCollection headFields = new DataModelFieldCollection(sequences[1], DefaultDataFieldGroupEnum.HEAD.getKey(), new LocaleString(DefaultDataFieldGroupEnum.HEAD.getValue()).getLocaleValue());
			DataModelFieldCollection entryFields = new DataModelFieldCollection(sequences[2], DefaultDataFieldGroupEnum.ENTRY.getKey(), new LocaleString(DefaultDataFieldGroupEnum.ENTRY.getValue()).getLocaleValue());
			headFields.setGroupType(DefaultDataFieldGroupEnum.HEAD);
			headFields.setGroupSeq(49);
			entryFields.setGroupType(DefaultDataFieldGroupEnum.ENTRY);
			entryFields.setGroupSeq(50);

			extDataModel.cache(headFields);
			extDataModel.cache(entryFields);
			// 缓存刷新
			extDataModel.flush();
		}

		for(DataModelFieldCollection collection : extDataModel){
			collection.sort(new Comparator<DataModelFieldCfg>() {
				@Override
				public int compare(DataModelFieldCfg o1, DataModelFieldCfg o2) {
					// Null entries sort first, and the rest sort by ascending seq. For example,
					// seqs 3 and 1 give 3 - 1 = 2, so the seq-1 field comes first.
					if (o1 == null && o2 != null) {
						return -1;
					} else if (o1 != null && o2 == null) {
						return 1;
					} else if (o1 == null && o2 == null) {
						return 0;
					}
					return o1.getSeq() - o2.getSeq();
				}
			});
		}
		return new PairTuple<>(extDataModel, groupNumber);
	}

	private static String getLockKey(String number){
		// For example, "m1" gives "lockKey$datamodel$m1". Different model numbers never block each
		// other, and a save that renames a model locks the new number.
		return "lockKey$datamodel$" + number;
	}

	private static DynamicObject generateFieldDyn(DataModelFieldCfg field, Long id, Long modelId, Long groupId){
		DynamicObject fieldDyn;
		// A known id reloads the existing row so that its id is kept; otherwise a new row is
		// created and gets its id when saved.
		if(id != null){
			fieldDyn = BusinessDataServiceHelper.loadSingle(id, FormConstant.FAH_EXT_DATAENTRY);
		}
		else{
			fieldDyn = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_EXT_DATAENTRY);
		}
		fieldDyn.set("number", field.getNumber());
		fieldDyn.set("name", field.getName());
		fieldDyn.set("datatype", field.getDataType().getCode());
		fieldDyn.set("baseprop", field.getRefBaseProp());
		fieldDyn.set("assistprop", field.getRefAssistProp());
		// property is written only when props exist, so a reloaded row with no props keeps its
		// previous property JSON.
		if(field.getProps() != null && field.getProps().getValues() != null){
			fieldDyn.set("property", JSON.toJSONString(field.getProps().getValues()));
		}
		fieldDyn.set("visible", field.isVisible());
		fieldDyn.set("required", field.isRequired());
		fieldDyn.set("requiredcondition", field.getRequiredCondition());
		fieldDyn.set("model", modelId);
		fieldDyn.set("group", groupId);
		fieldDyn.set("dseq", field.getSeq());
		return fieldDyn;
	}

	private static void deleteDataFields(Set<String> delSet, DynamicObject model){
		// The model filter limits the delete to this model's fields, because field numbers repeat
		// across models and versions.
		DeleteServiceHelper.delete(FormConstant.FAH_EXT_DATAENTRY, new QFilter[]{
				new QFilter("number", "in", delSet),
				new QFilter("model", "=", model.getLong("id"))
		});
	}

	private static void deleteGroupData(Set<Long> delSet, DynamicObject model){
		DeleteServiceHelper.delete(FormConstant.FAH_EXT_MODEL_FIELDGROUP, new QFilter[]{
				new QFilter("id", "in", delSet),
				new QFilter("model", "=", model.getLong("id"))
		});
	}

	public static boolean isPublished(Long id){
		// A model without an id cannot be published.
		if(id == null) return false;
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("id", "=", id));
		qfBuilder.add(new QFilter("status", "=", StatusEnum.PUBLISHED.getCode()));

		return QueryServiceHelper.exists(FormConstant.FAH_EXT_DATAMODEL, qfBuilder.toArray());
	}

	public static DynamicObject loadSingleDataModelById(Long id){
		return BusinessDataServiceHelper.loadSingle(id, FormConstant.FAH_EXT_DATAMODEL);
	}

	public static DynamicObject getLatestPublishedVersion(String number){
		// The latest published record is the one that is both published and flagged as latest
		// version "1".
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("number", "=", number));
		qfBuilder.add(new QFilter("latestversion", "=", "1"));
		qfBuilder.add(new QFilter("status", "=", StatusEnum.PUBLISHED.getCode()));

		return QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, "id,masterid", qfBuilder.toArray());
	}

	public static void delDynamicForm(String number){
		DynamicObject object = getLatestPublishedVersion(number);
		if(null != object){
			// The form config is built from the latest published record's id, and the form model
			// is deleted only when a config could be built; with no published version nothing
			// happens.
			DynamicFormConfig config = DynamicFormConfigBuilder.createDynamicFormConfig(object.getLong("id"), FormBuilderConstant.BIZ_APP_ID, true, false);
			if(null != config){
				DynamicFormModelBuilder.deleteBillFormModel(config, true);
			}
		}
	}

	public static DynamicObjectCollection queryPastPublishedRecords(String number){
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("number", "=", number));
		qfBuilder.add(new QFilter("status", "=", StatusEnum.PUBLISHED.getCode()));

		return QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL, "id", qfBuilder.toArray());
	}

	public static void deleteModelAndGroupEntryInfo(Long id){
		// 先删模型
		QFilter modelQF = new QFilter("id", "=", id);
		// Deletes the head by id, then the group and field rows that reference that id.
		DeleteServiceHelper.delete(FormConstant.FAH_EXT_DATAMODEL, new QFilter[]{modelQF});
		// 再删分组和字段信息
		QFilter qFilter = new QFilter("model","=", id);
		DeleteServiceHelper.delete(FormConstant.FAH_EXT_MODEL_FIELDGROUP, new QFilter[]{qFilter});
		DeleteServiceHelper.delete(FormConstant.FAH_EXT_DATAENTRY, new QFilter[]{qFilter});
	}

    /**
     * 获取模型指定分组下的全部字段
     *
     * @param modelId 模型Id
     * @param groupLongnum 组编码
     * @return 分组下的全部字段编码
     */
     public static Set<String> getDeletedGroupFields(Long modelId, String groupLongnum){
         // Matches fields by model id and the exact long number of the group, so fields of child
         // groups are not included.
         QFBuilder qfBuilder = new QFBuilder();
	    qfBuilder.add(new QFilter("model", "=", modelId));
	    qfBuilder.add(new QFilter("group.longnumber","=",groupLongnum));
	    DynamicObjectCollection fields = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAENTRY, "number",
	            qfBuilder.toArray());
	    return fields.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
     }

	/**
	 * delete table
	 * @param dbRoute DB ROUTE
	 * @param tableNames table names
	 */
	public static void dropTable(DBRoute dbRoute, Set<String> tableNames){
		// Only tables that exist and are empty are dropped; tables that still hold rows are logged
		// and kept.
		List<String> needDropTables = new ArrayList<>(tableNames.size());
		final String queSql = "select 1 from %s";
		for(String tableName : tableNames){
			checkTableBeforeDrop(dbRoute, needDropTables, queSql, tableName);
		}
		excuteDropTable(dbRoute, needDropTables);
	}

	private static void checkTableBeforeDrop(DBRoute dbRoute, List<String> needDropTables, String queSql, String tableName) {
		if (DB.exitsTable(dbRoute, tableName)) {
			// The table name is formatted into the statement text, and any row found marks the
			// table as in use.
			try (DataSet ds = DB.queryDataSet(DataModelDaoImpl.class.getName(), dbRoute, String.format(queSql, tableName))) {
				if (ds.isEmpty()) {
					needDropTables.add(tableName);
				}else{
					log.warn("表存在数据，不允许删除：" + "needDropTable = " + tableName);
				}
			}
		}
	}

	public static boolean existTable(DBRoute dbRoute, String tableName){
		return DB.exitsTable(dbRoute, tableName);
	}

	public static boolean existsBizData(Set<String> tables, DBRoute dbRoute){
		// Unlike dropTable, this returns true at the first table that has data and drops nothing.
		// Only when every existing table is empty are they all dropped. Missing tables are
		// ignored.
		final String algoKey = DataModelDaoImpl.class.getName() + ".existBillBizData()";
		final String queSql = "select 1 from %s";
		// 遍历所有表，存在数据时直接返回，全部为空时删除这些表
		List<String> needDropTables = new ArrayList<>(tables.size());
		for(String tableName : tables){
			if(DB.exitsTable(dbRoute, tableName)){
				try(DataSet ds = DB.queryDataSet(algoKey, dbRoute, String.format(queSql, tableName))){
					if(!ds.isEmpty()){
						return true;
					}
				}
				needDropTables.add(tableName);
			}
		}
		excuteDropTable(dbRoute, needDropTables);
		return false;
	}

	private static void excuteDropTable(DBRoute dbRoute, List<String> needDropTables) {
		// Each table is dropped with a separate statement and logged afterwards; this method adds
		// no transaction handling of its own.
		for(String delTableName : needDropTables){
			DB.execute(dbRoute, String.format("drop table %s;", delTableName));
			log.info(String.format("删除表成功：table【%s】", delTableName));
		}
	}

	public static List<String> getColumn(DBRoute dbRoute, String table){
		return DB.getColumnNames(dbRoute, table);
	}

	/**
	 * 修改数据库字段长度
	 */
	public static void updateFieldLength(DBRoute dbRoute, String tableName, String field, Integer length){
		// Runs in a new transaction that is rolled back and rethrown on failure. The p_AlterColumn
		// procedure is called with the new NVARCHAR length and NOT NULL.
		try(TXHandle tx = TX.requiresNew()){
			try {
				DB.execute(dbRoute, String.format("EXEC p_AlterColumn '%s', '%s', 'NVARCHAR(%s)', 'NOT NULL', '0100', ''' ''';", tableName, field, length));
				log.info(String.format("更新字段长度成功：table【%s】,field【%s】", tableName, field));
			} catch (Exception e){
				log.error(String.format("更新字段长度出错：table【%s】,field【%s】", tableName, field), e);
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * delete data filed
	 * @param dbRoute DB ROUTE
	 * @param tableName table name
	 * @param field table fields
	 */
	public static void dropFields(DBRoute dbRoute, String tableName, String field){
		// A new transaction isolates the column drop; failures are logged, rolled back and
		// rethrown.
		try(TXHandle tx = TX.requiresNew()){
			try {
				DB.execute(dbRoute, String.format("alter table %s drop column %s", tableName, field));
				log.info(String.format("删除字段成功：table【%s】,field【%s】", tableName, field));
			} catch (Exception e){
				log.error(String.format("删除字段出错：table【%s】,field【%s】", tableName, field), e);
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * model is published or not
	 * @param modelId published model id
	 */
	public static boolean isPublishedStatus(Long modelId){
		// A null or 0 id counts as not published without a query.
		if(modelId == null || modelId == 0L){
			return false;
		}
		DynamicObject model = QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, "status", new QFilter[]{new QFilter("id", "=", modelId)});
		return StatusEnum.PUBLISHED.getCode().equalsIgnoreCase(model.getString("status"));
	}

	/**
	 * generate deleted data model
	 * @param savedModel saved data model
	 * @param deletedModel deleted data model
	 * @param checkFields fields need check 记录要用来判断Model被引用的字段
	 */
	public static DataModelCfg generateDeleteDataModel(DynamicObject savedModel, DynamicObject deletedModel, List<String> checkFields){
		// delete the group
		DataModelCfg dataModelCfg = new DataModelCfg(null, savedModel.getString("number"), null);
		// Lists what existed in deletedModel but not in savedModel: whole groups first, then
		// single fields in groups that still exist. Every affected field number is appended to
		// checkFields. publish passes the new version as savedModel and the latest published
		// version as deletedModel, so the result describes what the new version removed.
		DynamicObjectCollection rollBackGroups = QueryServiceHelper.query(FormConstant.FAH_EXT_MODEL_FIELDGROUP,
				"groupname,longnumber,grouptype,tablename,level,dseq",
				new QFilter("model", "=", deletedModel.getLong("id")).toArray());
		DynamicObjectCollection saveGroups = QueryServiceHelper.query(FormConstant.FAH_EXT_MODEL_FIELDGROUP,
				"longnumber",
				new QFilter("model", "=", savedModel.getLong("id")).toArray());
		Set<String> rollBackGroupNums = rollBackGroups.stream().map(o -> o.getString("longnumber")).collect(Collectors.toSet());
		Set<String> saveGroupNums = saveGroups.stream().map(o -> o.getString("longnumber")).collect(Collectors.toSet());

		// 准备组查询MAP
		Map<String, DynamicObject> groupMap = new HashMap<>(rollBackGroups.size());
		rollBackGroups.stream().forEach(o -> groupMap.put(o.getString("longnumber"), o));

		// The full set of baseline group numbers is copied before removeAll reduces
		// rollBackGroupNums to the removed groups, because the field pass below still needs every
		// baseline group.
		Set<String> set = new HashSet<>(rollBackGroupNums);
		rollBackGroupNums.removeAll(saveGroupNums);
		// 此时rollBackGroupNums里是被删除的groupNum
		if (!rollBackGroupNums.isEmpty()) {
			// set checkFields
			DynamicObjectCollection fields = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAENTRY, "number",
					new QFilter[]{new QFilter("model", "=", deletedModel.getLong("id")), new QFilter("group.longnumber", "in", rollBackGroupNums)});
			fields.stream().forEach(o -> checkFields.add(o.getString("number")));
			for(String rollBackGroupNum : rollBackGroupNums){
				DynamicObject group = groupMap.get(rollBackGroupNum);
				DataModelFieldCollection dataModelFieldCollection = new DataModelFieldCollection(null, rollBackGroupNum, null);
					dataModelFieldCollection.setGroupType(DefaultDataFieldGroupEnum.getEnumByCode(ObjectConverterFactory.getCharacter(group.getString("grouptype"))));
					dataModelFieldCollection.setTableName(group.getString("tablename"));
					dataModelFieldCollection.setGroupLevel(group.getInt("level"));
					dataModelFieldCollection.setGroupSeq(group.getInt("dseq"));
					dataModelFieldCollection.setName(group.getString("groupname"));
					dataModelCfg.cache(dataModelFieldCollection);
				}

				dataModelCfg.flush();
			}


		// delete the field
		for(String groupnum : set){
			// Groups already recorded as removed are skipped, so their fields are not reported a
			// second time.
			DataModelFieldCollection dataModelFieldCollection = dataModelCfg.get(groupnum);
			if(dataModelFieldCollection != null){
				// 分组已经被删除时该组下的字段相关信息也会全部被删
				continue;
			}
			// Each surviving group needs two queries, and the field numbers present only in the
			// baseline are the removed ones.
			DynamicObjectCollection rollBackFields = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAENTRY, "number",
					new QFilter[]{new QFilter("model", "=", deletedModel.getLong("id")), new QFilter("group.longnumber", "=", groupnum)});
			DynamicObjectCollection saveFields = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAENTRY, "number",
					new QFilter[]{new QFilter("model", "=", savedModel.getLong("id")), new QFilter("group.longnumber", "=", groupnum)});
			Set<String> rollBackFieldNums = rollBackFields.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
			Set<String> saveFieldNums = saveFields.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
			rollBackFieldNums.removeAll(saveFieldNums);
			if(!rollBackFieldNums.isEmpty()){
				// Group attributes come from the baseline rows, because the removed fields lived
				// in the baseline's table.
				DynamicObject group = groupMap.get(groupnum);
				DataModelFieldCollection dataModelFieldCollection2 = new DataModelFieldCollection(null, groupnum, null);
				dataModelFieldCollection2.setGroupType(DefaultDataFieldGroupEnum.getEnumByCode(ObjectConverterFactory.getCharacter(group.getString("grouptype"))));
				dataModelFieldCollection2.setTableName(group.getString("tablename"));
				dataModelFieldCollection2.setGroupLevel(group.getInt("level"));
				dataModelFieldCollection2.setGroupSeq(group.getInt("dseq"));
				dataModelFieldCollection2.setName(group.getString("groupname"));
				for(String rollBackFieldNum : rollBackFieldNums){
					DataModelFieldCfg dataModelFieldCfg = new DataModelFieldCfg(null, rollBackFieldNum, null);
					dataModelFieldCollection2.cache(dataModelFieldCfg);
				// 加入该分组下被删除的字段
					checkFields.add(rollBackFieldNum);
				}
				dataModelFieldCollection2.flush();
				dataModelCfg.addEx(dataModelFieldCollection2);
			}
		}
		return dataModelCfg;
	}

	/**
	 * generate modified data model
	 * @param saveModel saved data model
	 * @param backupModel back up data model
	 * @param checkFields need to check fields
	 */
	public static DataModelCfg generateModifiedDataModel(DynamicObject saveModel, DynamicObject backupModel, List<String> checkFields){
		// Both versions are loaded from the database. Only fields present in both are compared,
		// since fields that exist on one side only are handled by generateDeleteDataModel.
		DataModelCfg saveModelCfg = loadFromDBById(saveModel.getLong("id")).getKey();
		DataModelCfg backupModelCfg = loadFromDBById(backupModel.getLong("id")).getKey();
		DataModelCfg result = new DataModelCfg(null, saveModelCfg.getNumber(), null);
		for(DataModelFieldCollection group : saveModelCfg){
			DataModelFieldCollection backUpGroup = backupModelCfg.get(group.getNumber());
			if (group.getCollections() != null && backUpGroup != null) {
				DataModelFieldCollection resultGroup = new DataModelFieldCollection(null, group.getNumber(), null);
				for(DataModelFieldCfg fieldCfg : group.getCollections()){
					DataModelFieldCfg backUpFieldCfg = backUpGroup.get(fieldCfg.getNumber());
					// A difference anywhere in the two serialized field configs selects the field.
					// The result field holds only the differing attributes, plus the new data
					// type, which is always set.
					if (backUpFieldCfg != null && !JSON.toJSONString(fieldCfg).equals(JSON.toJSONString(backUpFieldCfg))) {
						fieldCfg.setId(null);
						backUpFieldCfg.setId(null);
						// 字段属性比较
						DataModelFieldCfg resultField = new DataModelFieldCfg(null, fieldCfg.getNumber(), null);
						resultField.setProps(new DataModelFieldCfg.FieldPropCollectionImpl());
						setChangedInfo(fieldCfg, backUpFieldCfg, resultField, checkFields);
						resultField.setDataType(fieldCfg.getDataType());
						resultGroup.cache(resultField);
					}
				}
				resultGroup.setGroupType(group.getGroupType());
				resultGroup.setTableName(group.getTableName());
				resultGroup.flush();
				// Groups with no changed field are dropped, and a model with no changed group
				// gives null instead of an empty config.
				if (!resultGroup.isEmpty()) {
					result.cache(resultGroup);
				}
			}
		}
		result.flush();

		if(result.isEmpty()){
			return null;
		}
		return result;
	}

	/**
	 * 比较字段的变化，将变化的内容写入result；
	 * 数据类型或最大长度发生变化的字段编码记录到checkFields，用于校验引用
	 */
	private static void setChangedInfo(DataModelFieldCfg model, DataModelFieldCfg backupModel, DataModelFieldCfg result, List<String> checkFields){
		// 名称变化
		if(!StringUtils.isEquals(model.getName(), backupModel.getName())){
			result.setName(model.getName());
		}
		// 校验数据类型是否有变化
		if(model.getDataType() != backupModel.getDataType()){
			result.setDataType(model.getDataType());
			checkFields.add(model.getNumber());
		}
		// 校验基础资料属性是否有变化
		if(!StringUtils.isEquals(model.getRefBaseProp(), backupModel.getRefBaseProp())){
			result.setRefBaseProp(model.getRefBaseProp());
		}
		// 校验辅助资料属性是否有变化
		if(!ICommonDataValueUtil.isEquals(model.getRefAssistProp(), backupModel.getRefAssistProp())){
			result.setRefAssistProp(model.getRefAssistProp());
		}

		// 变更是否显示
		if(model.isVisible() != backupModel.isVisible()){
			result.setVisible(model.isVisible());
		}

		// 变更是否必填
		if(model.isRequired() != backupModel.isRequired()){
			result.setRequired(model.isRequired());
		}

		// 变更必填条件
		if(!StringUtils.isEquals(model.getRequiredCondition(), backupModel.getRequiredCondition())){
			result.setRequiredCondition(model.getRequiredCondition());
		}

		// 变更字段序列变化
		if(!Objects.equals(model.getSeq(), backupModel.getSeq())){
			result.setSeq(model.getSeq());
		}

		// 先检测是否有变化
		if(!JSON.toJSONString(model.getProps()).equals(JSON.toJSONString(backupModel.getProps()))){
			// 任一方字段属性为空时不处理
			if(backupModel.getProps() == null || model.getProps() == null){
				return;
			}
			for(DataModelFieldPropCfg prop : model.getProps()){
				// Properties are matched by name, and a property that is new in this version has
				// no baseline, so it is skipped.
				DataModelFieldPropCfg backUpProp = backupModel.getProps().get(prop.getName());
				if(backUpProp == null){
					continue;
				}
				// Each matched property yields a result entry carrying its name, with data type,
				// value and description filled in only where they differ.
				DataModelFieldPropCfg resultProp = new DataModelFieldPropCfg(prop.getName(), null, null);
				if(prop.getPropDataType() != backUpProp.getPropDataType()){
					resultProp.setPropDataType(prop.getPropDataType());
				}
				if(prop.getPropValue() != backUpProp.getPropValue()){
					resultProp.setPropValue(prop.getPropValue());
				}
				if(!StringUtils.isEquals(prop.getDescription(), backUpProp.getDescription())){
					resultProp.setDescription(prop.getDescription());
				}
				result.getProps().cache(resultProp);

				// 最大长度有变化时需要校验引用
				if(FieldPropEnum.MAXLENGTH.getNumber().equals(prop.getName()) && !JSON.toJSONString(prop).equals(JSON.toJSONString(backUpProp))){
					checkFields.add(model.getNumber());
				}
			}
			result.getProps().flush();
		}
	}

	/**
	 *  判断模型是否已有外部数据
	 *
	 * @param modelId 模型id
	 * @return boolean
	 */
	public static boolean isHavingExtData(Long modelId) {
		// A null id means no external data; otherwise it checks whether any event row references
		// this model id.
		if (modelId == null)
            return false ;

        QFilter qFilter = new QFilter("eventclass", "=", modelId);
        return QueryServiceHelper.exists(FormConstant.AI_EVENT, qFilter.toArray());
    }

	/**
	 * 判断模型或者它的历史版本是否被前事件引用
	 * 入参为最新版本模型的masterid
	 * @param  masterId 模型id
	 * @return boolean
	 */
	public static boolean isModelReferred(long masterId) {
		// The master id is bound to both placeholders, so the model counts as referenced when it
		// appears either as the event class or as the upstream class.
		String sql = "select count(1) as counts from t_ai_preevent where fid = ? or fpreeventclass = ?";
		DataSet dataSet = DB.queryDataSet("kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl.isModelReferred", FAHCommonConstant.AI, sql, new Object[]{masterId, masterId});
		int counts = 0;
		if (dataSet.hasNext()) {
			Row next = dataSet.next();
			counts = next.getInteger("counts");
		}
		return counts > 0;
	}

    /**
     * 查询模型未发布的版本
     *
     * @param masterId 模型id
     * @return DynamicObject 未发布版本
     */
    public static DynamicObject queryUnpublishedRecord(Long masterId){
		// The lookup uses only the id, and the full record is then loaded, or null is returned
		// when there is no unpublished version.
		QFilter qf1 = new QFilter("masterid", "=", masterId);
		QFilter qf2 = new QFilter("status", "=", StatusEnum.UNPUBLISHED.getCode());
		DynamicObject model = QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL,"id", new QFilter[]{qf1, qf2});
        return model == null ? null : loadSingleDataModelById(model.getLong("id"));
	}

	public static DynamicObject queryUnpublishedRecordByNumber(String number){
		// Same as queryUnpublishedRecord, but looked up by number instead of master id.
		QFilter qf1 = new QFilter("number", "=", number);
		QFilter qf2 = new QFilter("status", "=", StatusEnum.UNPUBLISHED.getCode());
		DynamicObject model = QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL,"id", new QFilter[]{qf1, qf2});
		return model == null ? null : loadSingleDataModelById(model.getLong("id"));
	}

	public static Long copyModelDyn(DynamicObject model, boolean isUpdateVersionNum){
		// 生成新模型ID
		SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
		// The copy gets a new id but keeps the master id, so it remains a version of the same
		// model.
		Long[] modelId = sReader.getSequences(new Long[1], FormConstant.FAH_EXT_DATAMODEL, 1);
		// create FDataModel
		DynamicObject tempModel = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_EXT_DATAMODEL);
		tempModel.set("id", modelId[0]);
		tempModel.set("masterid", model.getLong("masterid"));
		if (isUpdateVersionNum) {
			tempModel.set("versionnum", model.getInt("versionnum") + 1);
		} else {
			tempModel.set("versionnum", model.getInt("versionnum"));
		}

		// 新增外部模型时状态：未发布，最新版本停用
		tempModel.set("latestversion", "1");
		tempModel.set("enable", "0");
		tempModel.set("status", StatusEnum.UNPUBLISHED.getCode());

		tempModel.set("number", model.getString("number"));
		tempModel.set("name", model.getString("name"));
		tempModel.set("group", model.getLong("group.id"));
		tempModel.set("templateno", model.getString("templateno.number"));
		tempModel.set("description", model.getString("description"));
		tempModel.set("creator", model.getLong("creator.id"));
		tempModel.set("createtime", model.getDate("createtime"));
		tempModel.set("modifier", model.getLong("modifier.id"));
		tempModel.set("modifytime", model.getDate("modifytime"));
		tempModel.set("appversion", model.getString("appversion"));
		SaveServiceHelper.save(new DynamicObject[]{tempModel});
		// 复制分组信息
		DynamicObjectCollection groupEntrys = queryDataGroupsByModelId(model.getLong("id"));

		List<DynamicObject> groupSaveList = new LinkedList<>();
		Long[] groupIds = sReader.getSequences(new Long[1], FormConstant.FAH_EXT_MODEL_FIELDGROUP, groupEntrys.size());
		// 分组长编码与新分组ID的对应关系，用于字段关联分组id
		Map<String, Long> groupIdMap = new HashMap<>(groupEntrys.size());
		int index = 0;
		for (DynamicObject group : groupEntrys) {
			DynamicObject tempGroup = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_EXT_MODEL_FIELDGROUP);
			tempGroup.set("id", groupIds[index]);
			tempGroup.set("model", modelId[0]);
			tempGroup.set("dseq", group.getInt("dseq"));
			tempGroup.set("grouptype", group.getString("grouptype"));
			tempGroup.set("groupname", group.getString("groupname"));
			tempGroup.set("groupnumber", group.getString("groupnumber"));
			tempGroup.set("tablename", group.getString("tablename"));
			tempGroup.set("longnumber", group.getString("longnumber"));
			tempGroup.set("level", group.getInt("level"));
			tempGroup.set("isleaf", group.get("isleaf"));

			if (!StringUtils.isEmpty(group.getString("parent.longnumber"))) {
				tempGroup.set("parent", groupIdMap.get(group.getString("parent.longnumber")));
			}
			groupSaveList.add(tempGroup);
			groupIdMap.put(group.getString("longnumber"), groupIds[index]);
			index++;
		}
		SaveServiceHelper.save(groupSaveList.toArray(new DynamicObject[0]));
		// 复制分组下字段 ---- 分录信息
		DynamicObjectCollection dataEntrys = queryDataEntrysByModelId(model.getLong("id"));
		List<DynamicObject> fieldSaveList = new LinkedList<>();
		Long[] fieldIds = sReader.getSequences(new Long[1], FormConstant.FAH_EXT_DATAENTRY, dataEntrys.size());
		index = 0;
		for (DynamicObject field : dataEntrys) {
			DynamicObject tempField = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_EXT_DATAENTRY);
			tempField.set("id", fieldIds[index++]);
			tempField.set("model", modelId[0]);
			tempField.set("number", field.getString("number"));
			tempField.set("name", field.getString("name"));
			tempField.set("datatype", field.getString("datatype"));
			tempField.set("baseprop", field.getString("baseprop"));
			tempField.set("assistprop", field.getLong("assistprop"));
			tempField.set("property", field.getString("property"));
			tempField.set("visible", field.get("visible"));
			tempField.set("required", field.get("required"));
			tempField.set("requiredcondition", field.getString("requiredcondition"));
			// 分组id需要改变
			tempField.set("group", groupIdMap.get(field.getString("group.longnumber")));
			tempField.set("dseq", field.getInt("dseq"));
			fieldSaveList.add(tempField);
		}
		SaveServiceHelper.save(fieldSaveList.toArray(new DynamicObject[0]));
		return modelId[0];
	}

	public static void switchEnable(String enable, Long modelId){
		DynamicObject model = DataModelDaoImpl.loadSingleDataModelById(modelId);
		model.set("enable", enable);
		// "0" records who disabled the model and when, and clears the enable stamps; "1" does the
		// reverse. Any other value sets only the enable flag.
		if ("0".equals(enable)) {
			model.set("disabledtime", new Date());
			model.set("disabledby", UserServiceHelper.getCurrentUserId());
			model.set("enabledtime", null);
			model.set("enabledby", null);
		} else if ("1".equals(enable)) {
			model.set("enabledtime", new Date());
			model.set("enabledby", UserServiceHelper.getCurrentUserId());
			model.set("disabledtime", null);
			model.set("disabledby", null);
		}
		SaveServiceHelper.save(new DynamicObject[]{model});
	}

	/**
	 * 校验：1、模型编码不允许重复 2、字段属性变更Check
	 */
	public static Object publish(DynamicObject model){

		// A null model gets the "no change, no need to publish" message. Otherwise the result is a
		// message string on refusal, a map of referencing voucher templates, or null on success.
		if (model == null) {
			return ResManager.loadKDString("已发布模型未发生修改，无需再次发布。", "DataModelDaoImpl_46",  "fi-ai-common");
		}

		Map<String, Set<String>> checkVchTemplateRefessrence = null;
		String lockKey = getLockKey(model.getString("number"));
		try (DLock lock = DLock.create(lockKey).fastMode()) {
			if (!lock.tryLock()) {
				throw new KDBizException(
					ResManager.loadKDString("分布式事务锁加锁失败。", "DataModelDaoImpl_3", "fi-ai-common"));
			}

			// 模型发布时编码重复验证
			if (!DataModelDaoImpl.uniqueNumberCheck(model.getLong("masterid"), model.getString("number"))) {
				return ResManager.loadKDString("编码重复", "DataModelDaoImpl_47", "fi-ai-common");
			}

			// 字段属性check
			Long modelID = model.getLong("id");
			if(!fieldPropertyCheck(modelID)){
				return ResManager.loadKDString("字段属性校验不通过", "DataModelDaoImpl_48", "fi-ai-common");
			}

			// 新建的不判断是否修改，直接入库
			// 此处修改时需要判断必填和类型是否修改
			DataModelDiff dataModelDiff = null;
			String tableName = getTableName(model.getString("number"));
			// 是否已存在元数据和业务表
			boolean isModelHasMetaData = MetadataDao.checkNumber(tableName) && DataModelDaoImpl.existTable(DBRoute.of("fi"), tableName);
			// 是否修改了模型
			boolean isModelChanged = false;
			int eventCounts = 0;
			boolean isModelReferred = false;
			DynamicObject latestModel = DataModelDaoImpl.getLatestPublishedVersion(model.getString("number"));
			Long latestModelId = latestModel == null ? null : latestModel.getLong("id");
			// fieldChangeCheckForUsedModel throws on forbidden edits before anything is written.
			// Identical versions then stop with the "no change" message.
			if(isModelHasMetaData && null != latestModel){
				// 与最新发布版本比较字段属性修改
				DataModelCfg newModelCfg = DataModelDaoImpl.loadFromDBById(modelID).getKey();
				DataModelCfg latestModelCfg = DataModelDaoImpl.loadFromDBById(latestModelId).getKey();
				// 记录最大长度变大的字段
				Set<String> maxLengthUpdateNumber = new LinkedHashSet<>(5);
				DataModelDaoImpl.fieldChangeCheckForUsedModel(maxLengthUpdateNumber, newModelCfg, latestModelCfg);
				isModelChanged = DataModelDaoImpl.isModelChanged(latestModelCfg, newModelCfg);
				if(!isModelChanged){
					return ResManager.loadKDString("已发布模型未发生修改，无需再次发布。", "DataModelDaoImpl_46",  "fi-ai-common");
				}
				else {
					// 返回的fields里面可能会存在两个相同的字段（一次修改类型，一次删除）
					List<String> checkFields = new LinkedList<>();
					// Removed and modified fields both add to checkFields, and the diff carries
					// the deletions, modifications and widened String lengths for the form update.
					DataModelCfg deleteDataModel =  generateDeleteDataModel(model, latestModel, checkFields);
					DataModelCfg modifiedDataModel = generateModifiedDataModel(model, latestModel, checkFields);
					dataModelDiff = new DataModelDiff();
					dataModelDiff.setModelId(latestModelId);
					dataModelDiff.setDeletedCfgs(deleteDataModel);
					dataModelDiff.setModifiedCfgs(modifiedDataModel);
					dataModelDiff.setMaxLengthUpdateNumber(maxLengthUpdateNumber);

					// 2、Check是否有外部凭证模板引用
					if(!checkFields.isEmpty()){
						// Any voucher template that references a removed or changed field stops
						// the publish, and the reference map is returned to the caller.
						checkVchTemplateRefessrence = VchTemplateRefValidator.checkVchTemplateRefessrence(newModelCfg.getMainTableName(), checkFields);
						if(!checkVchTemplateRefessrence.isEmpty()){
							return checkVchTemplateRefessrence;
						}
					}

					// The event count of the latest version and whether its master is referenced
					// feed ConditionContext, which decides below whether the latest published
					// record is replaced.
					eventCounts = getEventRecordCounts(latestModelCfg.getId());
					// 用master id
					isModelReferred = isModelReferred(latestModelCfg.getMasterId());
				}
			}

			ConditionContext context = new ConditionContext(isModelHasMetaData, isModelChanged, eventCounts, isModelReferred);
			// 获取最新发布版本对应动态表单的配置信息
			DynamicFormConfig latestConfig = null;
			if(null != latestModel){
				// The previous form's config is captured before anything changes, so
				// createBillFormModel can still delete the old form.
				latestConfig = DynamicFormConfigBuilder.createDynamicFormConfig(latestModelId, FormBuilderConstant.BIZ_APP_ID, true, false);
			}

			List<DynamicObject> saveList = new LinkedList<>();
			model.set("status", StatusEnum.PUBLISHED.getCode());
			model.set("latestversion", "1");
			model.set("enable", "1");
			// 直接发布的应该记录入更改信息中
			model.set("modifier", RequestContext.get().getCurrUserId());
			model.set("modifytime", new Date());
			model.set("enabledtime", new Date());
			model.set("enabledby", RequestContext.get().getCurrUserId());
			// 历史数据更新最新版本，非本次发布版本都停用
			DynamicObjectCollection records = DataModelDaoImpl.queryPastPublishedRecords(model.getString("number"));
			for(DynamicObject record : records){
				DynamicObject model2 = DataModelDaoImpl.loadSingleDataModelById(record.getLong("id"));
				// 原最新版本记录引用数据数
				if(model2.getString("latestversion").equals("1")){
					model2.set("refdatacnt", eventCounts);
				}
				model2.set("latestversion", "0");
				model2.set("enable", "0");
				// 未停用过的版本记录停用时间
				if(null == model2.get("disabledtime")){
					model2.set("disabledtime", new Date());
					model2.set("disabledby", RequestContext.get().getCurrUserId());
				}
				saveList.add(model2);
			}

			// Deletion, saving, form creation and id rewriting commit or roll back together.
			try (TXHandle handle = TX.requiresNew("FahExtDataModelTreeList.enable")) {
				// 删除原有的发布信息
				try {
					// When the latest published record is replaced, its rows are deleted and the
					// new version takes its number. For example, the new version 3 becomes 2 after
					// version 2 is removed.
					if(context.isDeleteLatestPublishedRecord()){
						deleteModelAndGroupEntryInfo(latestModelId);
						// 旧版本删除了，原版本记录号减一
						model.set("versionnum", model.getInt("versionnum") - 1);
					}
					saveList.add(model);
					SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));

					// 创建或更新动态表单
					createBillFormModel(modelID, dataModelDiff, latestConfig);

					// Rewriting the new rows to the removed record's id keeps existing event data
					// pointing at the current version.
					if(context.isDeleteLatestPublishedRecord()){
						// 相关的业务外部数据全部更新成本次的版本
						updateDataModelId(modelID, latestModelId);
					}
				} catch (Exception e){
					handle.markRollback();
					throw e;
				}
			}
			// 发布成功后清除缓存
			DataModelDaoImpl.cacheService.removeFromCache(DataModelDaoImpl.cacheService.buildCacheTypeKey(model.getString("number")));
		} catch (Exception e) {
			throw e;
		}
		return null;
	}

	/**
	 * 辅助方法--合并Result中的字段
	 */
	public static String getMsgOfResult(Map<String, Set<String>> result){
		// Field numbers from all templates are merged into one set, so each one is listed once,
		// joined with "、".
		Set<String> fields = new HashSet<>(16);
		result.values().stream().forEach(o -> fields.addAll(o));
		StringBuilder sb = new StringBuilder();
		fields.stream().forEach(o -> sb.append(o).append("、"));
		sb.deleteCharAt(sb.lastIndexOf("、"));
		return String.format(ResManager.loadKDString("存在引用字段%s的凭证模板，请先删除凭证模板中的引用。", "DataModelDaoImpl_49",  "fi-ai-common"), sb.toString());
	}

	/**
	 * 将本次发布模型的ID更新为已发布最新版本的ID
	 *
	 * @param modelID 未发布版本models
	 * @param latestModelId 已经发布过的最新版本models
	 */
	private static void updateDataModelId(long modelID, long latestModelId){
		// The same pair, latest id then new id, is applied to the model table, its multilingual
		// table, the group table and the field table, so every row of the new version takes over
		// the old id.
		final String sql1 = "update t_ai_eventclass set fid = ? where fid = ?";
		final String sql2 = "update t_ai_eventclass_l set fid = ? where fid = ?";
		final String sql3 = "update t_fah_ext_modfldgrp set fmodelid = ? where fmodelid = ?";
		final String sql4 = "update t_fah_ext_modflds set fmodelid = ? where fmodelid = ?";
		Object[] params = new Object[]{latestModelId, modelID};
		DB.execute(FAHCommonConstant.AI, sql1, params);
		DB.execute(FAHCommonConstant.AI, sql2, params);
		DB.execute(FAHCommonConstant.AI, sql3, params);
		DB.execute(FAHCommonConstant.AI, sql4, params);
	}

	/**
	 * 字段属性校验，目前全部通过
	 *
	 * @return boolean
	 */
	private static boolean fieldPropertyCheck(long modelId){
		return true;
	}

	public static void clearErrorMeta(String formNumber){
		// Only form numbers with the data-model prefix are cleared. TX.notSupported runs the
		// deletes outside the caller's transaction, and all rows in the form and entity design
		// tables with this number are removed.
		if(null != formNumber && formNumber.startsWith("fah_e_")){
			try(TXHandle h = TX.notSupported()){
				Object[] param = new Object[]{formNumber};
				DBRoute dbRoute = DBRoute.meta;
				DB.execute(dbRoute, "DELETE FROM T_META_FORMDESIGN WHERE FNUMBER = ?;", param);
				DB.execute(dbRoute, "DELETE FROM T_META_FORMDESIGN_L WHERE FNUMBER = ?;", param);
				DB.execute(dbRoute, "DELETE FROM T_META_ENTITYDESIGN WHERE FNUMBER = ?;", param);
				DB.execute(dbRoute, "DELETE FROM T_META_ENTITYDESIGN_L WHERE FNUMBER = ?;", param);
				DB.execute(dbRoute, "DELETE FROM T_META_FORM WHERE FNUMBER = ?;", param);
				DB.execute(dbRoute, "DELETE FROM T_META_ENTITY WHERE FNUMBER = ?;", param);
				DB.execute(dbRoute, "DELETE FROM T_META_ENTITYINFO WHERE FID = ?;", param);
				DB.execute(dbRoute, "DELETE FROM T_META_MAINENTITYINFO WHERE FID = ?;", param);
				DB.execute(dbRoute, "DELETE FROM T_META_MAINENTITYINFO_L WHERE FID = ?;", param);
			}
		}
	}

	/**
	 * 根据模型创建或更新动态表单
	 */
	private static void createBillFormModel(Long modelId, DataModelDiff dataModelDiff, DynamicFormConfig latestConfig){
		// When the business table is missing, leftover metadata is cleared first. Existing
		// metadata with data in the table is updated using the diff; existing metadata with an
		// empty table is deleted through the previous config and then recreated; with no metadata
		// at all, the form is created.
		DynamicFormConfig config = DynamicFormConfigBuilder.createDynamicFormConfig(modelId, FormBuilderConstant.BIZ_APP_ID,true, true);
		if(null != config){
			Map<String, Object> result = null;
			try {
				if(!DataModelDaoImpl.existTable(DBRoute.of("fi"), config.getFormNumber())){
					// 没有业务表时清理残留的元数据
					DataModelDaoImpl.clearErrorMeta(config.getFormNumber());
				}
				// 元数据已存在时
				if(MetadataDao.checkNumber(config.getFormNumber())){
					boolean existData;
					// The data check runs outside the current transaction.
					try(TXHandle h = TX.notSupported()){
						existData = DataModelDaoImpl.tableExistData(config.getFormNumber(), DBRoute.of("fi"));
					}
					// 表中存在业务数据时更新表单，否则删除旧表单后重建
					if(existData){
						config.setFormId(MetadataDao.getIdByNumber(config.getFormNumber(), MetaCategory.Form));
						result = DynamicFormModelBuilder.updateDynamicForm(config, dataModelDiff);
					}
					else{
						if(null != latestConfig){
							try(TXHandle h = TX.notSupported()){
								DynamicFormModelBuilder.deleteBillFormModel(latestConfig, true);
							}
						}
						// The form is recreated only when deleting the previous config really
						// removed the metadata.
						if(!MetadataDao.checkNumber(config.getFormNumber())){
							result = DynamicFormModelBuilder.createDynamicForm(config);
						}
					}
				}
				else{
					result = DynamicFormModelBuilder.createDynamicForm(config);
				}
			} catch (InvocationTargetException | IllegalAccessException e) {
				log.error(e);
				throw new KDBizException(String.format(ResManager.loadKDString("创建动态单据失败：%s", "DataModelDaoImpl_34", "fi-ai-common"), e.getMessage()));
			}
			// A missing result counts as failure, which throws with an empty message.
			boolean success = null != result && (boolean)result.get("success");
			String formId = null != result ? (String)result.get("formid") : null;

			if(Boolean.FALSE.equals(success)){
				String errorMsg = null != result ? (String)result.get("message") : "";
				throw new KDBizException(String.format(ResManager.loadKDString("创建动态单据失败：%s", "DataModelDaoImpl_34", "fi-ai-common"), errorMsg));
			}
			else{
				// 新建表单后将FORMID同步至配置
				DynamicFormConfig createConfig = DynamicFormConfigBuilder.createDynamicFormConfig(modelId, FormBuilderConstant.BIZ_APP_ID, true, false);
				if(null != createConfig){
					if(MetadataDao.checkNumber(createConfig.getFormNumber()) && null != formId){
						createConfig.setFormId(formId);
						try {
							DynamicFormModelBuilder.updateDynamicForm(createConfig, null);
						} catch (Exception e) {
							throw new KDBizException(String.format(ResManager.loadKDString("创建动态单据失败：%s", "DataModelDaoImpl_34", "fi-ai-common"), e.getMessage()));
						}
					}
				}
			}
		}
	}

	/**
	 * 不直接入库，用GRID实现动态展示
	 */
	public static List<Map<String, String>> generateDisplayData(Map<String, Map<String, Set<String>>> map) {
		// The input maps model number to template number to referenced field numbers. Each
		// template becomes one row holding its number, name and a message listing fields as
		// 【number】<name>. For example, {"m1": {"T1": {"amt"}}} gives one row for T1 with message
		// prefix【amt】<the field's name>.
		String TEMPLATE_NUMBER = "templatenumber";
		String TEMPLATE_NAME = "templatename";
		String MESSAGE = "message";
		List<Map<String, String>> result = new LinkedList<>();
		// key models
		for(Map.Entry<String, Map<String, Set<String>>> entry1 : map.entrySet()){
			String modelNum = entry1.getKey();
			String tablename = "fah_e_" + modelNum;
			// Templates are matched by source bill "fah_e_" plus the model number, so names of
			// templates with other sources are not looked up.
			QFilter qf1 = new QFilter("fsourcebill", "=", tablename);
			QFilter qf2 = new QFilter("number", "in", entry1.getValue().keySet());
			DynamicObjectCollection vchtemplate = QueryServiceHelper.query("ai_vchtemplate",
				"number,name", new QFilter[]{qf1, qf2});
			Map<String, String> vchmap = new HashMap<>(vchtemplate.size());
			vchtemplate.stream().forEach(o1 -> vchmap.put(o1.getString("number"), o1.getString("name")));

			// key fields
			Set<String> fieldNums = new HashSet<>(16);
			entry1.getValue().values().stream().forEach(o1 -> fieldNums.addAll(o1));
			// Field names come only from the published latest version; a field missing there
			// appears with a null name.
			QFBuilder qb1 = new QFBuilder("model.number", "=", modelNum);
			qb1.add("model.status", "=", StatusEnum.PUBLISHED.getCode());
			qb1.add("model.latestversion", "=", "1");
			qb1.add("number", "in", fieldNums);
			DynamicObjectCollection fields = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAENTRY,
				"number,name", qb1.toArray());
			Map<String, String> fieldmap = new HashMap<>(vchtemplate.size());
			fields.stream().forEach(o1 -> fieldmap.put(o1.getString("number"), o1.getString("name")));

			// records
			for(Map.Entry<String, Set<String>> entry2 : entry1.getValue().entrySet()){
				StringBuilder message = new StringBuilder(ResManager.loadKDString("引用模型字段", "DataModelDaoImpl_33", "fi-ai-common"));
				entry2.getValue().forEach(o1 -> message.append("【").append(o1).append("】").append("<").append(fieldmap.get(o1)).append(">").append(","));
				// The last "," is removed; each template's field set is expected to be non-empty.
				message.deleteCharAt(message.lastIndexOf(","));
				Map<String, String> entry = new HashMap<>(5);
				entry.put(TEMPLATE_NUMBER, entry2.getKey());
				entry.put(TEMPLATE_NAME, vchmap.get(entry2.getKey()));
				entry.put(MESSAGE, message.toString());
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * 当删除子事件类和阻断条件表达式关系时，需要清空属于线路删除部分的阻断结果。
	 * 该接口为删除该部分数据
	 * @param preEventClassMasterId 上游事件类masterId
	 * @param eventClassMasterId 下游事件类masterId
	 * @param status 清除数据状态
	 */
	public static void deleteEventBlock(Long preEventClassMasterId, Long eventClassMasterId, String status){
		// Any null master id or empty status deletes nothing.
		if(preEventClassMasterId == null || eventClassMasterId == null || StringUtils.isEmpty(status)){
			return;
		}

		SqlBuilder querySql = new SqlBuilder();
		// Selects block ids whose own event class is the upstream master, whose event belongs to
		// an event class with the downstream master, and whose text field equals the status. The
		// inner query's parameters travel with it into the delete statement.
		querySql.append("SELECT DISTINCT eventblock.fid  FROM t_ai_eventblock eventblock ");
		querySql.append("INNER JOIN t_ai_eventclass pre ON pre.fmasterid  =eventblock.feventclass ");
		querySql.append("INNER JOIN t_ai_event aievent ON aievent.fid =eventblock.feventid ");
		querySql.append("INNER JOIN t_ai_eventclass eventclass ON eventclass.fid = aievent.feventclass ");
		querySql.append("WHERE eventblock.ftextfield =? ", status);
		querySql.append("AND pre.fmasterid=? ", preEventClassMasterId).append("AND eventclass.fmasterid =?" , eventClassMasterId);

		SqlBuilder deleteSql = new SqlBuilder();
		deleteSql.append("delete from t_ai_eventblock where fid in (");
		deleteSql.appendSqlBuilder(querySql).append(")");
		DB.execute(FAHCommonConstant.AI, deleteSql);
	}

	/**
	 * 检查模型数据是否有引用
	 */
	public static Set<Long> checkDataModelQuote(Object[] ids){
		// For each id, collects the preevent entry ids that reference the model. A version above 1
		// counts only fields added since the previous version; version 1 counts any reference to
		// the model id.
		Set<Long> entryIds = new HashSet<>(4);
		for(Object id : ids){
			DynamicObject dataModel = BusinessDataServiceHelper.loadSingle(FormConstant.FAH_EXT_DATAMODEL,
			"id,number,versionnum,status,refdatacnt,enable", new QFilter[]{new QFilter("id", "=", id)});
			if(dataModel.getInt("versionnum") > 1){
				QFilter filter = new QFilter("number", "=", dataModel.getString("number"));
				filter.and(new QFilter("versionnum", "=", dataModel.getInt("versionnum") -1));
				DynamicObject lastDataModel = BusinessDataServiceHelper.loadSingle(FormConstant.FAH_EXT_DATAMODEL,
						"id", new QFilter[]{filter});
				SqlBuilder sql = new SqlBuilder();
				sql.append("select fnumber from t_fah_ext_modflds where fmodelid = ?", dataModel.getLong("id"));
				// Field numbers of this version and the previous one are read, and only those
				// absent from the previous version are checked. For example, previous {a,b} and
				// current {a,b,c} checks only c.
				DataSet selectData = executeBatch("checkSelectDataModelQuote", FAHCommonConstant.AI, sql);
				sql = new SqlBuilder();
				sql.append("select fnumber from t_fah_ext_modflds where fmodelid = ?", lastDataModel.getLong("id"));
				DataSet lastData = executeBatch("checklastDataModelQuote", FAHCommonConstant.AI, sql);
				// 上一个版本的字段集合，以及当前版本新增的字段集合
				HashSet<String> lastFieldNumber = new HashSet<>(10);
				while(lastData.hasNext()){
					lastFieldNumber.add(lastData.next().getString("fnumber"));
				}
				HashSet<String> selectFieldNumber = new HashSet<>(10);
				while(selectData.hasNext()){
					Row row = selectData.next();
					if(!lastFieldNumber.contains(row.getString("fnumber"))){
						selectFieldNumber.add(row.getString("fnumber"));
					}
				}
				if(selectFieldNumber.size() > 0){
					SqlBuilder sqlBuilder = new SqlBuilder();
					Long pk = dataModel.getLong("id");
					// AND binds tighter than OR, so a row matches either as downstream with an
					// event field in the set or as upstream with a preevent field in the set.
					sqlBuilder.append("select fentryid from t_ai_preevent where fid = ?", pk).appendIn(" and fevtfield ", selectFieldNumber.toArray());
					sqlBuilder.append(" or fpreeventclass = ?", pk).appendIn(" and fpreevtfield ", selectFieldNumber.toArray());
					DataSet data = executeBatch("checkDataModelQuote", FAHCommonConstant.AI, sqlBuilder);
					while(data.hasNext()){
						Row row = data.next();
						entryIds.add(row.getLong("fentryid"));
					}
				}
			}
			else {
				SqlBuilder sqlBuilder = new SqlBuilder();
				Long pk = dataModel.getLong("id");
				sqlBuilder.append("select fentryid from t_ai_preevent where fid = ?", pk).append(" or fpreeventclass = ?", pk);
				DataSet data = executeBatch("checkDataModelQuote", FAHCommonConstant.AI, sqlBuilder);
				while(data.hasNext()){
					Row row = data.next();
					entryIds.add(row.getLong("fentryid"));
				}
			}
		}
		return entryIds ;
	}

	private static DataSet executeBatch(String algoKey,DBRoute dbRoute ,SqlBuilder sb){
		// The caller reads the returned DataSet and is responsible for closing it.
		return DB.queryDataSet(algoKey, dbRoute, sb);
	}

	/**
	 * 删除模型行
	 * @param ids 模型Id
	 */
	public static Object[] deleteModel(Object[] ids){
		// Each id is handled under the model-number lock in its own new transaction. Enabled
		// models and models with events are refused through errorMap. Returns the successful
		// numbers and then errorMap, which maps number to reason; ids with no record are skipped
		// silently.
		Map<String, String> errorMap = new HashMap<>();
		Set<String> successSet = new HashSet<>();
		for(Object id : ids){
			DynamicObject dataModel = BusinessDataServiceHelper.loadSingle(FormConstant.FAH_EXT_DATAMODEL,
				"id,number,versionnum,status,refdatacnt,enable", new QFilter[]{new QFilter("id", "=", id)});
			if(dataModel != null){
				String lockKey = getLockKey(dataModel.getString("number"));
				try (DLock lock = DLock.create(lockKey).fastMode()) {
					if (!lock.tryLock()) {
						throw new KDBizException(ResManager.loadKDString("分布式事务锁加锁失败。", "DataModelDaoImpl_3", "fi-ai-common"));
					}
					try (TXHandle handle = TX.requiresNew("DataModelDaoImpl.delete")) {
						try{
							// Enabled models are never deleted.
							if(dataModel.getString("enable").equals("1")){
								errorMap.put(dataModel.getString("number"), ResManager.loadKDString("模型启用中，无法删除。", "DataModelDaoImpl_4", "fi-ai-common"));
							}else{
								// Only models with no event rows can be deleted.
								long recordCounts = getEventRecordCounts(Long.parseLong(id.toString()));
								if(recordCounts == 0){
									String number = dataModel.getString("number");
									// 版本大于1时需要将上一个版本的动态表单更新一下
									if(dataModel.getInt("versionnum") > 1){
										// Version above 1: the previous form is updated to drop
										// what this version added, the current latest rows are
										// removed, and the previous published record becomes
										// latest and enabled again.
										DynamicObject updateModel = getLastPublishModel(number, dataModel.getInt("versionnum"));
										if(null != updateModel){
											List<String> checkFields = new LinkedList<>();
											// The previous version is the saved side and this
											// version is the baseline, so the diff lists what this
											// version has that the previous one lacks.
											DataModelCfg needDeleteDataModel = generateDeleteDataModel(updateModel, dataModel, checkFields);
											DataModelDiff dataModelDiff = new DataModelDiff();
											dataModelDiff.setModelId(dataModel.getLong("id"));
											dataModelDiff.setDeletedCfgs(needDeleteDataModel);
											DynamicFormConfig latestConfig = DynamicFormConfigBuilder.createDynamicFormConfig(dataModel.getLong("id"), FormBuilderConstant.BIZ_APP_ID, true, false);
											createBillFormModel(updateModel.getLong("id"), dataModelDiff, latestConfig);
										}
										// Removes every record of this number flagged as latest
										// version "1", which includes the record being deleted.
										QFilter filter = new QFilter("number", "=", number);
										filter.and(new QFilter("latestversion", "=", "1"));
										DynamicObjectCollection deleteDataModel = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL, "id",
												new QFilter[]{filter}, "versionnum desc");
										if(deleteDataModel != null && deleteDataModel.isEmpty() == false){
											for(int i = 0; i < deleteDataModel.size(); i++){
												DeleteServiceHelper.delete(FormConstant.FAH_EXT_MODEL_FIELDGROUP, new QFilter("model.id", "=",deleteDataModel.get(i).get("id")).toArray());
												DeleteServiceHelper.delete(FormConstant.FAH_EXT_DATAENTRY, new QFilter("model.id", "=",deleteDataModel.get(i).get("id")).toArray());
												DeleteServiceHelper.delete(FormConstant.FAH_EXT_DATAMODEL, new QFilter("id", "=", deleteDataModel.get(i).get("id")).toArray());
											}
										}
										if(updateModel != null){
											updateModel.set("latestversion", "1");
											updateModel.set("enable", "1");
											SaveServiceHelper.save(new DynamicObject[]{updateModel});
										}
										// The cache is refreshed so it holds the restored previous
										// version.
										cacheService.reloadCache(number);
									}else{
										// Version 1: the cache entry, the form and every record of
										// this number are removed.
										cacheService.removeFromCache(cacheService.buildCacheTypeKey(number));
										DataModelDaoImpl.delDynamicForm(number);
										DeleteServiceHelper.delete(FormConstant.FAH_EXT_MODEL_FIELDGROUP, new QFilter("model.number", "=",number).toArray());
										DeleteServiceHelper.delete(FormConstant.FAH_EXT_DATAENTRY, new QFilter("model.number", "=",number).toArray());
										DeleteServiceHelper.delete(FormConstant.FAH_EXT_DATAMODEL, new QFilter("number", "=", number).toArray());
									}
									successSet.add(dataModel.getString("number"));
								}else{
									errorMap.put(dataModel.getString("number"), ResManager.loadKDString("该外部数据模型存在引用的外部数据，不允许删除。", "DataModelDaoImpl_5", "fi-ai-common"));
								}
							}
						}catch (Exception e) {
							handle.markRollback();
							throw e;
						}
					}
				} catch (Exception e) {
					throw e;
				}
			}
		}
		return new Object[]{successSet, errorMap};
	}

	/**
	 * 获取上一个已发布版本
	 */
	public static DynamicObject getLastPublishModel(String number, int versionnum){
		// Version 1 has no predecessor. Otherwise the full record of version minus one with status
		// "C" is loaded, or null when there is none.
		if(versionnum == 1){
			return null;
		}
		else{
			QFilter qfilter = new QFilter("number", "=", number);
			qfilter.and("versionnum", "=", versionnum - 1);
			qfilter.and("status", "=", "C");
			return BusinessDataServiceHelper.loadSingle(FormConstant.FAH_EXT_DATAMODEL,
					new QFilter[]{qfilter});
		}
	}

	/**
	 * 校验模型字段是否被凭证模板引用
	 */
	public static Map<String, Set<String>> getCheckVchTemplateRefessrence(Object id){
		List<String> checkFields = new LinkedList<>();
		// The id must be a Long because of the cast.
		DynamicObject needDeleteModel = DataModelDaoImpl.loadSingleDataModelById((Long) id);
		String modelNumber = needDeleteModel.getString("number");
		DynamicObject latestModel = DataModelDaoImpl.getLastPublishModel(modelNumber, needDeleteModel.getInt("versionnum"));
		// 1、没有上一个发布版本时，检查模型的全部字段
		if(latestModel == null){
			DynamicObjectCollection fields = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAENTRY, "model.number modelumber,number", new QFilter[]{new QFilter("model.id", "=", id )});
			if(fields == null || fields.isEmpty()){
				return null;
			}
			for(DynamicObject field : fields){
				checkFields.add(field.getString("number"));
			}
		}else{
			// With a previous version, only removed or modified fields are checked.
			DataModelDaoImpl.generateDeleteDataModel(needDeleteModel, latestModel, checkFields);
			DataModelDaoImpl.generateModifiedDataModel(needDeleteModel, latestModel, checkFields);
		}
		// 检测是否有凭证模版在使用相应字段，有直接提示修改凭证模版，不允许删除模型 check
		if(!checkFields.isEmpty()){
			// The entity number equals the table name, "fah_e_" plus the model number, and null is
			// returned when no template references the checked fields.
			Map<String, Set<String>> checkVchTemplateRefessrence = VchTemplateRefValidator.checkVchTemplateRefessrence(getMetaEntityNumber(modelNumber), checkFields);
			if(!checkVchTemplateRefessrence.isEmpty()){
				return checkVchTemplateRefessrence;
			}
		}
		return null;
	}

	/**
	 * Model Relations Query
	 */
	public static DynamicObject[] getModelRelations(Long modelMasterId){
		// Selects relation rows where this master is the downstream model.
		return BusinessDataServiceHelper.load(FormConstant.FAH_EXT_DATAMODEL_RAT, "predatamodel,predatafield,prestatus,datafield", new QFilter[]{new QFilter("datamodel", "=", modelMasterId)});
	}

	public static DynamicObject[] getModelRelationsAsPreModel(Long modelMasterId){
		// Same query, but with this master as the upstream model.
		return BusinessDataServiceHelper.load(FormConstant.FAH_EXT_DATAMODEL_RAT, "predatamodel,predatafield,prestatus,datafield", new QFilter[]{new QFilter("predatamodel", "=", modelMasterId)});
	}

	/**
	 * 通过sql检查Relation
	 */
	public static DataSet checkRelation(String algoKey, SqlBuilder checkSql) {
		// The statement runs on the AI route, and the caller closes the DataSet.
		return DB.queryDataSet(algoKey, FAHCommonConstant.AI, checkSql);
	}
}
