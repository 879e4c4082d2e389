/*
 * Reads and writes value-set and mapping data with the platform ORM and plain SQL.
 * queryMappingData loads a mapping type and its structure's field entries, splits the flex columns
 * into ordered input and output lists, and reads the mapping value rows the current user may
 * export into a MappingDataCollection. insertTempMappingData stages edited lines in
 * t_fah_flex_mapval_tmp under a page id. insertMappingData later reads those staged rows by change
 * type (A, U, D), copies or marks old rows in t_fah_flex_mapval_his, copies staged rows into
 * t_fah_flex_mapval, and clears the page's staged rows only on success. Every write goes through
 * ValueSetDao as maps from SQL text to parameter arrays.
 */
package kd.fi.v2.fah.services;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.MappingValueType;
import kd.fi.v2.fah.dao.ValueSetDao;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.mapping.MappingDataCollection;
import kd.fi.v2.fah.models.mapping.SingleLineMappingData;
import kd.fi.v2.fah.models.valueset.SingleValueSetData;
import kd.fi.v2.fah.models.valueset.ValueSetDataCollection;
import kd.fi.v2.fah.models.valueset.ValueSetTypeCollectionMeta;
import kd.fi.v2.fah.util.ValueSetAndMappingutil;
import kd.fi.v2.fah.utils.ValueSetUtil;

/**
 * @ClassName: DBValueSetAndMappingServiceImpl
 * @Description: 取值集和映射数据的服务
 * 
 */
public class DBValueSetAndMappingServiceImpl implements IDBValueSetAndMappingService {

	private static final Log logger = LogFactory.getLog(DBValueSetAndMappingServiceImpl.class);

	/**
	 * 查询取值集的类型
	 */
	@Override
	public ValueSetTypeCollectionMeta queryValueSetType(Long id) {
		ValueSetTypeCollectionMeta result = null;
		if (id == 0L) {
			return result;
		}

		return result;
	}

	/**
	 * 查询取值集的所有的数据
	 */
	@Override
	public ValueSetDataCollection queryValueSetData(Long id) {
		ValueSetDataCollection result = null;
		// The comparison unboxes id, so id must not be null; an id of 0 returns null without
		// touching the database.
		if (id == 0L) {
			return result;
		}
		// The id is the only key passed to the DAO; a null result leaves the method returning
		// null, anything else is cast to ValueSetDataCollection.
		Object queryOneData = ValueSetDao.queryOneData(new Object[] { id }, ValueSetDao.queryType.valueset);
		if (queryOneData != null) {
			result = (ValueSetDataCollection) queryOneData;
		}
		return result;
	}

	/**
	 * 插入取值集的字段类型定义
	 */
	@Override
	public boolean insertValueSetType(ValueSetTypeCollectionMeta valueSetType) {
		if (valueSetType == null) {
			return false;
		}

		return false;
	}

	/**
	 * 插入取值集的数据
	 */
	@Override
	public boolean insertValueSetData(ValueSetDataCollection valueSetDate) {
		if (valueSetDate == null) {
			return false;
		}
		// The header insert SQL is generated from the collection itself; the parameters below are
		// bound to it positionally.
		String buildValueSetTypeHeadSql = ValueSetAndMappingutil.buildValueSetAndMappingSql(valueSetDate,
				ValueSetAndMappingutil.buildSqlType.insert, ValueSetAndMappingutil.buildSqlSource.ValueSetDataCollection);
		// Each props entry holds an Object[] whose index 1 is the value to bind; values are taken
		// in the props map's iteration order, one per entry, so the array length equals the number
		// of props.
		Object[] param_head = new Object[valueSetDate.getProps().size()];
		Iterator<Map.Entry<String, Object[]>> iterator_head = valueSetDate.getProps().entrySet().iterator();
		int index_head = 0;
		while (iterator_head.hasNext()) {
			Map.Entry<java.lang.String, java.lang.Object[]> row = iterator_head.next();
			param_head[index_head] = row.getValue()[1];
			index_head++;
		}

		String buildValueSetDataLineSql = null;
		ArrayList<SingleValueSetData> dataCol = valueSetDate.getDataCol();
		List<Object[]> params = new ArrayList<>(dataCol.size());
		// The line SQL is generated from the first line only, so all lines are bound to one column
		// layout; with no lines the line SQL stays null and the parameter list stays empty.
		if (dataCol.size() > 0) {
			buildValueSetDataLineSql = ValueSetAndMappingutil.buildValueSetAndMappingSql(dataCol.get(0),
					ValueSetAndMappingutil.buildSqlType.insert, ValueSetAndMappingutil.buildSqlSource.SingleValueSetData);
			for (SingleValueSetData svd : dataCol) {
				Object[] buildValueSetDataLineParams = svd.buildValueSetDataLineParams();
				// Slot 0 of every line's parameters is replaced by the header id, so each stored
				// line points at this value set whatever id the line carried.
				buildValueSetDataLineParams[0] = valueSetDate.getId();
				params.add(buildValueSetDataLineParams);
			}
		}
		// Header and lines go to the DAO in one call, and its boolean is returned as is.
		return ValueSetDao.insertValueSetData(buildValueSetTypeHeadSql, param_head, buildValueSetDataLineSql, params,
				ValueSetDao.queryType.valueset);
	}

	/**
	 * 查询映射的类型和映射数据
	 */
	@SuppressWarnings("unchecked")
	@Override
	public MappingDataCollection queryMappingData(Long id) {
		// 查询映射的类型

		DynamicObject valMapType = BusinessDataServiceHelper.loadSingle("fah_valmap_typenew",
				"struc,name,number,enable,description,createtime,creator.id,checkstatus,modifier.id,modifytime",
				new QFilter[] { new QFilter("id", "=", id) });
		// An unknown mapping type id yields null instead of an empty collection.
		if (null == valMapType) {
			return null;
		}
		DynamicObject strucData = valMapType.getDynamicObject("struc");
		// 获取映射结构信息
		Long strucid = (Long) strucData.getPkValue();

		// 获取输入字段、输出字段
		DynamicObjectCollection fields = QueryServiceHelper.query(FormConstant.FAH_FLEX_STRUC,
				"dseq,fieldusagetype,flexfieldnum", new QFilter[] { new QFilter("parentid", "=", strucid) },
				"fieldusagetype desc,dseq asc");
		// flexfieldnums feeds the SELECT list, while the two ordered lists decide the position of
		// each value in a line; names are lowercased so they match the column names read from the
		// result rows.
		Set<String> flexfieldnums = new HashSet<>();
		LinkedList<String> inPutFields = new LinkedList<>();
		LinkedList<String> outPutFields = new LinkedList<>();
		// Entries arrive sorted by fieldusagetype descending, then dseq ascending, so each list
		// keeps dseq order; a fieldusagetype of 1 marks an input column and any other value an
		// output column.
		for (DynamicObject field : fields) {
			String flexfieldnum = field.getString("flexfieldnum");
			flexfieldnums.add(flexfieldnum.toLowerCase());
			if (field.getInt("fieldusagetype") == 1) {
				inPutFields.add(flexfieldnum.toLowerCase());
			} else {
				outPutFields.add(flexfieldnum.toLowerCase());
			}
		}

        SqlBuilder sql = new SqlBuilder();
        // The fixed columns are followed by the structure's flex columns joined with commas, for
        // example ftxtattr1,fidattr2.
        sql.append("SELECT fid,feffectdate,fexpiredate,fenable,fserialnumber,fMapValueType,fstatus,fownorgid,fgroupid,"+String.join(",", flexfieldnums))
                    .append("FROM t_fah_flex_mapval ")
                    .append("WHERE fmaptypeid = ? ", id);
        // Fetches the organizations where the current user holds export permission on the mapping
        // type entity.
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),"2FMS=8GUFGGN","fah_valmap_typenew", PermissonType.EXPORT.getPermId()); //业务组织导出权限
        // Without all-organization permission the rows are limited to owner organizations the user
        // may export; with none at all, 1!=1 makes the query return no rows while the header is
        // still built and returned.
        if(!permOrgRs.hasAllOrgPerm()){
            List<Long> hasPermOrgs = permOrgRs.getHasPermOrgs();
            if (null != hasPermOrgs && !hasPermOrgs.isEmpty()) {
                sql.appendIn(" and fownorgid", hasPermOrgs.toArray());
            } else {
                sql.append(" and 1!=1");
            }
        }
        // Sorting by group and serial number keeps the lines of one group together and in serial
        // order.
        sql.append(" order by fgroupid,fserialnumber");
        
        // The DataSet is closed by try-with-resources after every row has been turned into a line
        // object.
        try (DataSet mapVals = DB.queryDataSet("FahValMapEdit", DBRoute.of("ai"), sql)) {
        
		MappingDataCollection mappingData = new MappingDataCollection(id, valMapType.getString("number"),
				valMapType.getString("name"), valMapType.getBoolean("enable"), valMapType.getDate("createtime"),
				valMapType.getDate("modifytime"), valMapType.getLong("creator.id"), valMapType.getLong("modifier.id"),
				valMapType.getString("checkstatus"), valMapType.getString("description"));

		// The structure's field configuration is built once and shared by the collection and every
		// line below.
		FlexFieldGrpCfg flexFieldCfg = getFlexFieldGrpCfgFromStruc(strucData);
		mappingData.setMeta(flexFieldCfg);
        
		ArrayList<SingleLineMappingData> lineMappingDataList = new ArrayList<>();
		for (Row mapVal : mapVals) {
			SingleLineMappingData lineData = new SingleLineMappingData();
			int serialnumber = mapVal.getInteger("fserialnumber").intValue();
			// Only rows whose fMapValueType equals the INPUT value are input lines; every other
			// value is treated as an output line.
			if (MappingValueType.INPUT.getValue().equals(mapVal.getString("fMapValueType"))) {
				lineData.setMapValueType(MappingValueType.INPUT.getCode());
				/*********************** 输入字段 *************************************************************/
				int size = inPutFields.size();
				Object[] inPutValues = new Object[inPutFields.size()];
				for (int i = 0; i < size; i++) {
					String flexfieldnum = inPutFields.get(i);
					// Columns whose name starts with ftxtattr are read as strings and all others
					// as Long; for inputs [ftxtattr1, fidattr2] a row yields {"abc", 123L}.
					if (flexfieldnum.startsWith("ftxtattr")) {
						inPutValues[i] = mapVal.getString(flexfieldnum);
					} else {
						inPutValues[i] = mapVal.getLong(flexfieldnum);
					}
				}
				lineData.setValues(inPutValues);
			} else {
				lineData.setMapValueType(MappingValueType.OUTPUT.getCode());
				/*********************** 输出字段 *************************************************************/
				int size = outPutFields.size();
				Object[] outPutValues = new Object[size];
				for (int i = 0; i < size; i++) {
					String flexfieldnum = outPutFields.get(i);
					if (flexfieldnum.startsWith("ftxtattr")) {
						outPutValues[i] = mapVal.getString(flexfieldnum);
					} else {
						outPutValues[i] = mapVal.getLong(flexfieldnum);
					}
				}
				lineData.setValues(outPutValues);
			}
			lineData.setId(mapVal.getLong("fid"));
			lineData.setEffectDate(mapVal.getDate("feffectdate"));
			lineData.setExpireDate(mapVal.getDate("fexpiredate"));
			// fenable and fserialnumber are unboxed, so these columns must be non-null in every
			// returned row.
			lineData.setEnabled(mapVal.getBoolean("fenable").booleanValue());
			lineData.setSerialNumber(serialnumber);
			lineData.setMeta(flexFieldCfg);
			lineData.setStatus(mapVal.getString("fstatus"));
			lineData.setOwnOrgId(mapVal.getLong("fownorgid"));
			lineData.setOrgGroupId(mapVal.getLong("fgroupid"));
			lineMappingDataList.add(lineData);
		}
		mappingData.setDataCol(lineMappingDataList);

		return mappingData;
        }
	}

	/**
	 * 从相应的固定的结构定义对象中获取结构
	 * 
	 * @param mapStruc 映射结构定义对象
	 * @return 核算项目的結構
	 */
	private FlexFieldGrpCfg getFlexFieldGrpCfgFromStruc(DynamicObject mapStruc) {
		// A null structure yields an empty configuration instead of failing.
		if (mapStruc == null) {
			return new FlexFieldGrpCfg();
		}
		FlexFieldGrpCfg flexFieldCfg = new FlexFieldGrpCfg((Long) mapStruc.getPkValue(), mapStruc.getString("number"),
				mapStruc.getString("name"));
		// The owning entity and table are fixed to the mapping structure, whatever structure is
		// passed in.
		flexFieldCfg.setOwnerEntityNum(FormConstant.FAH_VALMAP_STRUC);
		flexFieldCfg.setOwnerTableName("t_fah_valmap_struc");

		// 查询映射结构的字段分录
		DynamicObjectCollection mapStrucEntrys = QueryServiceHelper.query(FormConstant.FAH_FLEX_STRUC,
				"dseq,attnum,attname,attdatatype,refentity,reftypeid,reffieldnum,flexfieldnum,fieldusagetype,description  ",
				new QFilter[] { new QFilter("parentid", "=", mapStruc.getPkValue()) },
				"fieldusagetype desc,dseq asc");

		Iterator<DynamicObject> iterator = mapStrucEntrys.iterator();

		while (iterator.hasNext()) {
			DynamicObject mapStrucEntry = iterator.next();
			FlexFieldCfg fieldCfg = new FlexFieldCfg((Long) mapStrucEntry.getPkValue(),
					mapStrucEntry.getString("attnum"), mapStrucEntry.getString("attname"), mapStrucEntry.getInt("dseq"),
					mapStrucEntry.getString("description"), mapStrucEntry.getString("flexfieldnum"));
			// The stored data type code is turned into its enum value; the other setters copy
			// usage type and reference details unchanged.
			fieldCfg.setDataType(DataValueTypeEnum.getEnum(mapStrucEntry.getString("attdatatype")));
			fieldCfg.setFieldUsageType(mapStrucEntry.getInt("fieldusagetype"));
			fieldCfg.setRefEntity(mapStrucEntry.getString("refentity"));
			fieldCfg.setRefTypeId(mapStrucEntry.getLong("reftypeid"));
			fieldCfg.setRefFieldNum(mapStrucEntry.getString("reffieldnum"));
			// Each field is added with cache, and the group is finalized with a single flush after
			// the loop.
			flexFieldCfg.cache(fieldCfg);
		}
		flexFieldCfg.flush();
		return flexFieldCfg;
	}

	/**
	 * 查询映射的类型定义
	 */
	@Override
	public FlexFieldGrpCfg queryMappingType(Long id) {
		return null;
	}

	/**
	 * 插入映射数据
	 * 
	 * 
	 */
	@Override
	public Long insertMappingData(MappingDataCollection mappingData) {
		// A null collection returns null; on success the method returns the mapping type id.
		if (mappingData == null) {
			return null;
		}

		// 主表的删除：
		// 辅助表的删除 等于 DB.update(sql_del,params_del);
		Map<String, Object[]> del_params_head = new HashMap<String, Object[]>(2);
		Map<String, List<Object[]>> del_params_line = new HashMap<String, List<Object[]>>(2);

		// 主表的插入：
		// 插入：
		Map<String, Object[]> insert_params_head = new HashMap<String, Object[]>(2);
		// 1.更新附表中数据标识 + 1.先插入原数据到历史表再插入正式表
		Map<String, List<Object[]>> insert_params_line = new HashMap<String, List<Object[]>>(3);

		// 前置处理 用于当出现需要删除的时候，需要将删除先做成修改
		Map<String, List<Object[]>> pre_insert_params_line = new HashMap<String, List<Object[]>>(1);

		// An edit deletes the existing header and its multi-language row, then reinserts both
		// below under the same id.
		if (mappingData.isEdit()) {
			// 先删除数据
			String del_head = ValueSetAndMappingutil.buildValueSetAndMappingSql(mappingData,
					ValueSetAndMappingutil.buildSqlType.delete, ValueSetAndMappingutil.buildSqlSource.MappingDataCollection);
			String del_multiLang = "delete from t_fah_valmap_type_l where fid = ?"; // 多语言
			Object[] param_del = { mappingData.getId() };
			del_params_head.put(del_head, param_del);
			del_params_head.put(del_multiLang, param_del);
		}

		String buildValueSetAndMappingSql = ValueSetAndMappingutil.buildValueSetAndMappingSql(mappingData,
				ValueSetAndMappingutil.buildSqlType.insert, ValueSetAndMappingutil.buildSqlSource.MappingDataCollection);
		// Header parameters are taken as in insertValueSetData, index 1 of each property entry in
		// map order.
		Iterator<Map.Entry<String, Object[]>> iterator_head = mappingData.queryProps().entrySet().iterator();
		Object[] param_head = new Object[mappingData.queryProps().size()];
		int index_head = 0;
		while (iterator_head.hasNext()) {
			Map.Entry<java.lang.String, java.lang.Object[]> row = iterator_head.next();
			param_head[index_head] = row.getValue()[1];
			index_head++;
		}

		// Only one multi-language row is written, for locale zh_CN, with a freshly generated key
		// and the collection's name.
		String sql_multiLang = "insert into t_fah_valmap_type_l(fpkid,fid,flocaleid,fname) values (?,?,?,?)";
		long genLongId = DB.genLongId("t_fah_valmap_type_l");
		Object[] param_multiLang = { genLongId, mappingData.getId(), "zh_CN", mappingData.getName() };

		insert_params_head.put(buildValueSetAndMappingSql, param_head);
		insert_params_head.put(sql_multiLang, param_multiLang);

		// 本次插入的数据中是否有老数据出现
		List<Object[]> params_del = new ArrayList<Object[]>(16);
		List<Object[]> params_insert = new ArrayList<Object[]>(16);
		List<Object[]> params_his = new ArrayList<Object[]>(16);
		List<Object[]> params_main = new ArrayList<Object[]>(16);
		List<Object[]> params_modify = new ArrayList<Object[]>(16);

		/***** 查询 *******/
		String sql_query_del = "select fid,fmaptypeid,fgroupid,fserialNumber,fchangetype,fpageid from t_fah_flex_mapval_tmp where fmaptypeid = ? and fpageid = ?";
		try (DataSet queryDataSet = DB.queryDataSet(DBValueSetAndMappingServiceImpl.class.getName(), DBRoute.of("fi"),
				sql_query_del, new Object[] { mappingData.getId(), mappingData.getPageId() })) {
			Iterator<Row> iterator = queryDataSet.iterator();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				Object changetype = row.get("fchangetype");
				// A and U rows are copied into the formal table; U also deletes the current formal
				// rows and copies the staged row into history; D rows copy the current formal row
				// into history, mark that copy as D with the current time, and delete the formal
				// row.
				if ("U".equals(changetype)) { // U的删除原有数据，插入新数据。D的是做好了逻辑删除的。
					// Deletion parameters are (type, serial, group), matching the three
					// placeholders of del_line.
					params_del.add(new Object[] { row.getLong("fmaptypeid"), row.getInteger("fserialNumber"), row.getLong("fgroupid") });
					params_his.add(new Object[] { row.getLong("fid"), row.getString("fpageid") });
					params_insert.add(new Object[] { row.getLong("fid"), row.getString("fpageid") });
				}
				if ("A".equals(changetype)) {
					params_insert.add(new Object[] { row.getLong("fid"), row.getString("fpageid") });
				}
				if ("D".equals(changetype)) {
					// 更新修改标识
					// 更新修改时间
					// 删除
					// 插入历史表
					// 前置需要先更新
					params_del.add(new Object[] { row.getLong("fmaptypeid"), row.getInteger("fserialNumber"), row.getLong("fgroupid") });
					params_main.add(new Object[] { row.getLong("fid"), row.getLong("fmaptypeid"), row.getInteger("fserialNumber"),
							row.getLong("fgroupid") });
					// The order time, fid, type, serial, group matches the placeholders of
					// change_modify.
					params_modify.add(new Object[] { new Date(), row.getLong("fid"), row.getLong("fmaptypeid"),
							row.getInteger("fserialNumber"), row.getLong("fgroupid") });
				}
			}
		}

		// 历史表JOIN临时表，生成一个新的id key
		List<Object[]> params_change_his = new ArrayList<Object[]>(params_his.size());
		// One new id per staged U row; with no U rows zero ids are requested and the loop does
		// nothing.
		long[] genSingleLongIds = DB.genLongIds("t_fah_flex_mapval_tmp", params_his.size());
		int index = 0;
		for (Object[] param : params_his) {
			// Each pair is (new id, staged fid), matching change_his, which renames history rows
			// keyed by the staged fid.
			params_change_his.add(new Object[] { genSingleLongIds[index], param[0] });
			index++;
		}

        // Copies the current formal row of each D line into history; it sits in the pre-insert
        // group, apart from the deletes, so the row is copied while it still exists.
        String sql_move = "insert into t_fah_flex_mapval_his(fid,fmaptypeid,fserialnumber,fhashcode,fenable,feffectdate,fexpiredate,fmapvaluetype,fhasmulvalue,fstatus,ftxtattr1,ftxtattr2,ftxtattr3,ftxtattr4,ftxtattr5,ftxtattr6,ftxtattr7,ftxtattr8,ftxtattr9,ftxtattr10,fidattr1,fidattr2,fidattr3,fidattr4,fidattr5,fidattr6,fidattr7,fidattr8,fidattr9,fidattr10,ftxtattr11,ftxtattr12,ftxtattr13,ftxtattr14,ftxtattr15,fownorgid,forgtype,fgroupid,fcreatetime,fcreatorid,fmodifytime,fmodifierid) select fid,fmaptypeid,fserialnumber,fhashcode,fenable,feffectdate,fexpiredate,fmapvaluetype,fhasmulvalue,fstatus,ftxtattr1,ftxtattr2,ftxtattr3,ftxtattr4,ftxtattr5,ftxtattr6,ftxtattr7,ftxtattr8,ftxtattr9,ftxtattr10,fidattr1,fidattr2,fidattr3,fidattr4,fidattr5,fidattr6,fidattr7,fidattr8,fidattr9,fidattr10,ftxtattr11,ftxtattr12,ftxtattr13,ftxtattr14,ftxtattr15,fownorgid,forgtype,fgroupid,fcreatetime,fcreatorid,fmodifytime,fmodifierid from t_fah_flex_mapval where fid = ? and fmaptypeid = ? and fserialnumber = ? and fgroupid = ?";
		pre_insert_params_line.put(sql_move, params_main);

		// 更新附表中数据标识
		String change_type = "update t_fah_flex_mapval_his set fchangetype = 'D' where fid = ? and fmaptypeid = ? and fserialnumber = ? and fgroupid = ?";
		// This update and change_modify use the same key as sql_move, so they mark the history
		// copy made for each D line.
		insert_params_line.put(change_type, params_main);

		// 更新附表中数据的修改时间
		String change_modify = "update t_fah_flex_mapval_his set fmodifytime = ? where fid = ? and fmaptypeid = ? and fserialnumber = ? and fgroupid = ?";
		insert_params_line.put(change_modify, params_modify);

		// 从旧数据中把需要更新的数据给删除
		String del_line = "delete from t_fah_flex_mapval where fmaptypeid = ? and fserialnumber = ? and fgroupid = ?";
		del_params_line.put(del_line, params_del);

		// 将历史表中所有匹配到的老数据的ID都更新
		String change_his = "update t_fah_flex_mapval_his set fid = ? where fid = ?";
		insert_params_line.put(change_his, params_change_his);

		// 将临时表中的变更数据插入历史表
		String insert_his = "insert into t_fah_flex_mapval_his(fid,fmaptypeid,fserialnumber,fhashcode,fenable,feffectdate,fexpiredate,fmapvaluetype,fhasmulvalue,fstatus,ftxtattr1,ftxtattr2,ftxtattr3,ftxtattr4,ftxtattr5,ftxtattr6,ftxtattr7,ftxtattr8,ftxtattr9,ftxtattr10,fidattr1,fidattr2,fidattr3,fidattr4,fidattr5,fidattr6,fidattr7,fidattr8,fidattr9,fidattr10,ftxtattr11,ftxtattr12,ftxtattr13,ftxtattr14,ftxtattr15,fownorgid,forgtype,fgroupid,fcreatetime,fcreatorid,fmodifytime,fmodifierid,fchangetype) select ftmpid,fmaptypeid,fserialnumber,fhashcode,fenable,feffectdate,fexpiredate,fmapvaluetype,fhasmulvalue,fstatus,ftxtattr1,ftxtattr2,ftxtattr3,ftxtattr4,ftxtattr5,ftxtattr6,ftxtattr7,ftxtattr8,ftxtattr9,ftxtattr10,fidattr1,fidattr2,fidattr3,fidattr4,fidattr5,fidattr6,fidattr7,fidattr8,fidattr9,fidattr10,ftxtattr11,ftxtattr12,ftxtattr13,ftxtattr14,ftxtattr15,fownorgid,forgtype,fgroupid,fcreatetime,fcreatorid,fmodifytime,fmodifierid,fchangetype from t_fah_flex_mapval_tmp where fid = ? and fpageid = ?";
		insert_params_line.put(insert_his, params_his);

		// 将新数据插入正式表
		String insert_line = "insert into t_fah_flex_mapval(fid,fmaptypeid,fserialnumber,fhashcode,fenable,feffectdate,fexpiredate,fmapvaluetype,fhasmulvalue,fstatus,ftxtattr1,ftxtattr2,ftxtattr3,ftxtattr4,ftxtattr5,ftxtattr6,ftxtattr7,ftxtattr8,ftxtattr9,ftxtattr10,fidattr1,fidattr2,fidattr3,fidattr4,fidattr5,fidattr6,fidattr7,fidattr8,fidattr9,fidattr10,ftxtattr11,ftxtattr12,ftxtattr13,ftxtattr14,ftxtattr15,fownorgid,forgtype,fgroupid,fcreatetime,fcreatorid,fmodifytime,fmodifierid) select fid,fmaptypeid,fserialnumber,fhashcode,fenable,feffectdate,fexpiredate,fmapvaluetype,fhasmulvalue,fstatus,ftxtattr1,ftxtattr2,ftxtattr3,ftxtattr4,ftxtattr5,ftxtattr6,ftxtattr7,ftxtattr8,ftxtattr9,ftxtattr10,fidattr1,fidattr2,fidattr3,fidattr4,fidattr5,fidattr6,fidattr7,fidattr8,fidattr9,fidattr10,ftxtattr11,ftxtattr12,ftxtattr13,ftxtattr14,ftxtattr15,fownorgid,forgtype,fgroupid,fcreatetime,fcreatorid,fmodifytime,fmodifierid from t_fah_flex_mapval_tmp where fid = ? and fpageid = ?";
		insert_params_line.put(insert_line, params_insert);
		
		// 执行插入， 并且进行首次的删除，删除可以批量操作，不需要放在SQL中去循环调用
		String clearTmpSql = "delete from t_fah_flex_mapval_tmp where fmaptypeid = ? and fpageid = ?";
		// No other updates are passed (last argument null); the DAO's boolean decides whether
		// staging is cleared.
		boolean insertMappingData = ValueSetDao.insertMappingData(pre_insert_params_line, del_params_head, del_params_line,
				insert_params_head, insert_params_line, null);

		// On failure the staged rows for this page are left in place and null is returned.
		if (insertMappingData) {
			DB.execute(DBRoute.of("fi"), clearTmpSql, new Object[] { mappingData.getId(), mappingData.getPageId() });
			return mappingData.getId();
		} else {
			return null;
		}
	}

	/**
	 * 插入映射的字段类型定义
	 */
	@Override
	public boolean insertMappingType(FlexFieldGrpCfg mappingType) {
		return false;
	}

	@Override
	public boolean updateValueSetType(ValueSetTypeCollectionMeta valueSetType) {
		return false;
	}

	/**
	 * 更新valueSetData
	 */
	@Override
	public boolean updateValueSetData(ValueSetDataCollection valueSetDate) {
		return false;
	}

	@Override
	public boolean updateMappingData(MappingDataCollection mappingData) {
		return false;
	}

	@Override
	public boolean updateMappingType(FlexFieldGrpCfg mappingType) {
		return false;
	}

	public void deleteTempData(Long typeId, String orgId, Set<Integer> deleteSerialNums) {
	}

	public void insertTempMappingData(Long typeId, List<SingleLineMappingData> insertData) {
		// A null or zero type id, or a null or empty list, writes nothing.
		if (typeId == null || typeId == 0L || insertData == null || insertData.size() == 0) {
			return;
		}
		/**
		 * 主表的删除： 选好条件要删除的数据，FOR循环拼接SQL，一次执行；
		 * delete from t_xxxx where fmaptypeid = ? and fgroup = ? and fserialNumber = ?
		 * and fpageid = ?
		 */
		Map<String, Object[]> del_params_head = new HashMap<String, Object[]>(2);
		Map<String, List<Object[]>> del_params_line = new HashMap<String, List<Object[]>>(2);

		/**
		 * 主表的插入： 选好条件要插入的数据，根据每种单条数据来进行判断，生成为某行某行的数据
		 * 插入变更表
		 */
		Map<String, Object[]> insert_params_head = new HashMap<String, Object[]>(2); // 没有
		Map<String, List<Object[]>> insert_params_line = new HashMap<String, List<Object[]>>(3);

		// Staged rows for the same type, group, serial and page are deleted first, so saving a
		// line again replaces its staged copy.
		String sql_del = "delete from t_fah_flex_mapval_tmp where fmaptypeid = ? and fgroupid = ? and fserialNumber = ? and fpageid = ?";
		List<Object[]> params_del = new ArrayList<Object[]>(insertData.size());

		for (SingleLineMappingData slm : insertData) {
			params_del.add(new Object[] { typeId, slm.getOrgGroupId(), slm.getSerialNumber(), slm.getPageId() });
		}

		// 装到参数对象中
		del_params_line.put(sql_del, params_del);

		// 组装SQL
		String sql_insert_in = "";
		String sql_insert_out = "";
		String sql_insert_del = "";

		/** 3.插入改为多行 **/
		// 输入输出分别插入、
		String sqlMapStr = ValueSetAndMappingutil.buildValueSetAndMappingSql(insertData.get(0),
				ValueSetAndMappingutil.buildSqlType.insert, ValueSetAndMappingutil.buildSqlSource.SingleLineMappingDataTmp);
		if (sqlMapStr != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> sqlMap = SerializationUtils.fromJsonString(sqlMapStr, Map.class);
			sql_insert_in = sqlMap.get("in");
			sql_insert_out = sqlMap.get("out");
			sql_insert_del = sqlMap.get("del");
		}

		// 2.插入
		List<Object[]> params_in = new ArrayList<Object[]>(insertData.size() / 2);
		List<Object[]> params_out = new ArrayList<Object[]>(insertData.size() / 2);
		List<Object[]> params_insert_del = new ArrayList<Object[]>(insertData.size());

		// 长度，注意输入输出的长度不一致，D则无需
		long[] genSingleLongIds = DB.genLongIds("t_fah_flex_mapval_tmp", insertData.size()); // 未设置ID的行数据的ID
		long[] gentempLongIds = DB.genLongIds("t_fah_flex_mapval_tmp", insertData.size()); // 插入的附表的ID单据体中不能重复
		FlexFieldGrpCfg meta = (FlexFieldGrpCfg) insertData.get(0).getMeta();
		// Column names come from the first line's structure, split into ordered input and output
		// arrays.
		Map<String, String[]> mappingTypeSort = ValueSetUtil.getMappingTypeSort(meta);
		String[] output_prop = mappingTypeSort.get("output");
		String[] input_prop = mappingTypeSort.get("input");

		int index_singleLongId = 0;
		int index_tempId = 0;
		for (SingleLineMappingData data : insertData) {
			int mapValueType = data.getMapValueType();
			int props_size = data.getBaseprops().size();
			String changeType = data.getChangeType();
			int params_size;
			// Size is base props plus the flex columns for the line's side; with 8 base props and
			// 3 input columns an input line needs 11, plus slot 0 for the key, so 12.
			if (MappingValueType.INPUT.getCode() == mapValueType) {
				params_size = input_prop.length + props_size;
			} else {
				params_size = output_prop.length + props_size;
			}

			// A D line carries only its base properties, since its row is removed and no values
			// are staged.
			if ("D".equals(changeType)) { // 删除的话
				params_size = props_size;
			}

			Object[] param = new Object[params_size + 1];
			int index = 1;

			// 基本的属性部分(单据体的处理)
			LinkedHashMap<String, Object[]> baseprops = data.getBaseprops();
			// A null or 0 id takes the next pre-generated id before the base properties are copied
			// below.
			if (data.getId() == null || data.getId() == 0) {
				Long curr_id = genSingleLongIds[index_singleLongId];
				data.setId(curr_id);
				index_singleLongId++;
			}
			Iterator<Map.Entry<String, Object[]>> iterator = baseprops.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<java.lang.String, java.lang.Object[]> row = iterator.next();
				// Base properties fill slots 1 to props_size in the map's iteration order.
				param[index] = data.get(row.getKey());
				index++;
			}
			// 特殊的单据体的处理
			param[0] = gentempLongIds[index_tempId];
			index_tempId++;
			param[1] = typeId;

			// D 的话不需要
			if (!"D".equals(changeType)) {
				// 扩展的属性部分
				Object[] values = data.getValues();
				for (Object obj : values) {
					if (obj == null) {
						String key;
						// 空值按字段类型填充默认值
						if (MappingValueType.INPUT.getCode() == mapValueType) {
							// index - props_size - 1 turns the parameter slot into a column
							// position; with 8 base props the first value sits at slot 9 and reads
							// column 0.
							key = input_prop[index - props_size - 1];
						} else {
							key = output_prop[index - props_size - 1];
						}
						// Null values in fidattr columns become 0L and all others become an empty
						// string.
						if (key.toLowerCase().contains("fidattr")) {
							param[index] = 0L;
						} else {
							param[index] = "";
						}
					} else {
						param[index] = obj;
					}
					index++;
				}
				// Input and output lines are bound to different SQL because their column lists
				// differ.
				if (MappingValueType.INPUT.getCode() == mapValueType) { // 添加至输入参数
					params_in.add(param);
				} else {
					params_out.add(param);
				}
			} else {
				params_insert_del.add(param);
			}

		}

		// 放至Map中 单据体
		insert_params_line.put(sql_insert_in, params_in);
		insert_params_line.put(sql_insert_out, params_out);
		insert_params_line.put(sql_insert_del, params_insert_del);

		// 插入数据库中
		ValueSetDao.insertMappingData(null, del_params_head, del_params_line, insert_params_head, insert_params_line, null);
	}

}
