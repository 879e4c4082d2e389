/*
 * Holds the state of one voucher-building task for a single source bill: the task id, account
 * book, current source bill, template, source entity type, and many mutable maps that serve as
 * lookup caches while the build runs. Most members are plain getters and setters that hand out the
 * stored collections themselves, so entries written through a getter are seen by every later
 * reader of the same context until a setter replaces the map. A few members compute state.
 * setTemplate swaps the template-name strategy, getFuncLib builds the function library on first
 * use, and setShowInfo resolves a logging flag through a local cache and two existence queries.
 * The business-voucher and account-organization flags are read from parameters only when their
 * setters run, and the add methods seed the batch-function maps with null values.
 */
package kd.fi.ai.mservice.builder.context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.plugin.BuildVchPlugProxy;
import kd.fi.ai.builder.plugin.events.PlugCustEntity;
import kd.fi.ai.builder.plugin.events.PlugCustField;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.function.Function;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.GLUtil;

/**
 * 按源单任务上下文
 */
public class SingleTaskContext implements ISingleTaskContext {
	/**
	 * 任务ID
	 */
	private String taskId;
	/**
	 * 账簿信息
	 */
	private AcctBookInfo book;
	/**
	 * 当前源单信息
	 */
	private SourceBillInfo sourceBill;

	/**
	 * 模板中指定的源单实体名称
	 */
	private MainEntityType srcEntityType;
	/**
	 * 当前上下文关联的模板
	 */
	private VCHTemplate template;
	/**
	 * 总的上下文
	 */
	private IBuildVchContext buildVchContext;
	/**
	 * 当前单据所对应的源单ID
	 */
	private List<Object> srcBillIds = new ArrayList<>();
	/**
	 * 历史业务凭证标识
	 */
	private List<Long> histBizVchIds = new ArrayList<>();
	/**
	 * 当前模板中的自定义实体
	 */
	private Map<String, PlugCustEntity> custEntities = new HashMap<>();
	/**
	 * 当前模板中的自定义字段
	 */
	private Map<String, PlugCustField> custFields = new HashMap<>();

	/**
	 * 当前模板中是否有附件数量字段
	 */
	private Map<Object, Integer> attachmentCount = new HashMap<Object,Integer>();

	private String attachmentType;

	private Map<String, MainEntityType> baseDateEntityTypeCache = new HashMap<>();

	private Map<String, Boolean> treeEntityMap = new HashMap<>();

	/**
	 * Keys are added only by addBatchFunVars, each with a null value; this class never stores a
	 * result itself and exposes the map as it is through getBatchFunValues.
	 */
	private Map<Function, Object> batchFunValues = new HashMap<Function, Object>();
	/**
	 * 当前单据处理结果的缓存key
	 */
	private String curr_succIds_cacheKey = "";
	/**
	 * Bos内置函数批量执行结果的集合
	 */
	private Map<BatchFuncRunParam, Object> bosBatchFunValues = new HashMap<BatchFuncRunParam, Object>();
	/**
	 * 存放凭证模板中涉及到的辅助项基础数据ID
	 * key：辅助项编码
	 * Long：辅助项基础数据ID
	 * Object：辅助项值，若未null，则重新计算；否则，直接使用
	 */
	private Map<String, Map<Object, Object>> assItemMasterIDs = new HashMap<>(4);
	
	/**
	 * Returns the stored map itself; with no setter, every entry comes from callers writing
	 * through this getter, and the entries last as long as this context.
	 */
	@Override
	public Map<String, Map<Object, Object>> getAssItemMasterIDs() {
		return assItemMasterIDs;
	}

	/**
	 * 树形维度的辅助项对应的查询属性名
	 */
	private Map<String, String> mappingTreeFactorLongNumber = new HashMap<>(4);

	@Override
	public Map<String, String> getMappingTreeFactorLongNumber() {
		return mappingTreeFactorLongNumber;
	}

	/**
	 * Filled only through getDulipyCustomkeyCol or replaced by its setter; being a set, each key
	 * is held once however often it is added.
	 */
	private Set<String> dulipycustomkey = new HashSet<>();


	private Map<String, DynamicObject> vchCreator = new HashMap<>();


	 private Map<Long ,String> cfNumberCache =  new HashMap<>();

	private Map<String, Boolean> reCache = new HashMap<>();

	private Map<String ,Boolean> asstMap = new HashMap<>();
	/**
	 * Stays false until setShowInfo runs, so getShowInfo before that call reports logging as off.
	 */
	private Boolean isShowInfo = false;
	private String opr = null;
	private String buildType = null;
	/**
	 * 是否启用业务凭证
	 * value : true 启用， false 未启用
	 * 比isEnableBizVoucher多特别一个判定条件，即先根据组织判断，组织无待否启用，
	 * 则取参数启用的配置（配置的维度是账簿+组织）
	 */
	private Boolean isEnableBizVoucherByOrg = false;

	/**
	 * 是否启用业务凭证参数(参数两个维度：账簿、组织)
	 * 本参数取模板中选中的账簿启用凭证的值，用于按模板构建业务凭证使用
	 */
	private Boolean isEnableBizVoucher = false;
	/** 是否按照核算组织生成会计主体的凭证*/
	private static final String ISVOUCHERBYACCT = "isvoucherbyacct";
	/**
	 * Defaults to false and changes only when setVoucherByAcct reads the parameter for an
	 * organization.
	 */
	private Boolean isVoucherByAcctFlag = false;

	private Map<String, Boolean> isNeedGetValueByBizasst = new HashMap<>();

	private Map<String, Map<String, Object>> customKey = new HashMap<>();
	private String groupEntryName = null;

	@Override
	public String getGroupEntryName() {
		return groupEntryName;
	}

	@Override
	public void setGroupEntryName(String groupEntryName) {
		this.groupEntryName = groupEntryName;
	}

	@Override
	public List<Long> getEntryIds() {
		return entryIds;
	}

	/**
	 * Keeps the caller's list itself, so later changes by the caller show through getEntryIds.
	 */
	public void setEntryIds(List<Long> entryIds) {
		this.entryIds = entryIds;
	}

	private Map<Object, Integer> attachs = new HashMap<Object,Integer>();
	/**
	 * Starts empty, so getEntryIds never returns null unless a caller passes null to setEntryIds.
	 */
	private List<Long> entryIds = new ArrayList();
	private String reOper = null; //审核环境下的撤销还是保存环境下的撤销
	private Map<Long, DynamicObject> booktypeCache = new HashMap<Long, DynamicObject>();
	/**
	 * Starts as an empty list that callers fill through getReBillLock; this class neither takes
	 * nor releases the locks.
	 */
	private List<IShareLock> reBillLock = new ArrayList<>(8);
	private Set<Long> reBillLockFormMutexL = new HashSet<>(8);
	private boolean isZeroAmount = false;
	private String templateEntityName = null;//模版实体名称交易类型过滤使用
	/**
	 * 记录源账簿名称，源单字段，凭证公共字段和凭证模板规则的关系，用于关联过滤时根据源账簿过滤公共字段
	 */
	private Map<String, String> commonAndSourceFieldcol = new HashMap<>();
	private GenVoucherMemoryMergeTask gvMemory;
	/**
	 * The three build-mode flags below all default to false and change only through their setters.
	 */
	private boolean preBuild = false;
	private boolean buildBizvoucherFromMidle = false;
	private boolean vchTemplatePreVoucher = false;


	/**
	 * Shared with callers through getGlVoucherDoMap; this class only holds the map and reads no
	 * entry.
	 */
	private Map<String, DynamicObject> glVoucherDoMap = new HashMap<>(4); //所有源单携带凭证号和凭证id

	/**
	 * 生成从中间表创建业务凭证时的源数据
	 */
	private Map<Long, BizVoucher> midBizVoucher = new HashMap<>(4);

	@Override
	public GenVoucherMemoryMergeTask getGenVoucherMemoryMergeTask() {
		return gvMemory;
	}

	@Override
	public void setGenVoucherMemoryMergeTask(GenVoucherMemoryMergeTask gvMemory){
		this.gvMemory = gvMemory;
	}


	private Map<String, Boolean> entryFilterCache = new HashMap<>();

	private Map<Long, DynamicObject> asstmaptypeCache = new HashMap<>();//数据类型缓存
	private Map<Long, DynamicObject> vchTypeCache = new HashMap<>();
	private Map<String, DynamicObject> vchTypeNameOrgCache = new HashMap<>();
	private Map<Long, DynamicObject> periodCache = new HashMap<>();
	private Map<Long, DynamicObject> orgCache = new HashMap<>();

	public Map<Long, DynamicObject> getVchTypeCache() {
		return vchTypeCache;
	}

	public void setVchTypeCache(Map<Long, DynamicObject> vchTypeCache) {
		this.vchTypeCache = vchTypeCache;
	}

	public Map<String, DynamicObject> getVchTypeNameOrgCache() {
		return vchTypeNameOrgCache;
	}

	public void setVchTypeNameOrgCache(Map<String, DynamicObject> vchTypeNameOrgCache) {
		this.vchTypeNameOrgCache = vchTypeNameOrgCache;
	}

	private Map<String, FlexProperty> flexProps = new HashMap<>();//弹性域缓存
	private Map<Date, Date> shortDataCache = new HashMap<>();//日期缓存

	/**
	 * Marked transient, so Java serialization skips it and a deserialized context has a null proxy
	 * until setPlugProxy runs again.
	 */
	private transient BuildVchPlugProxy plugProxy;

	/** 模板名称获取器，未设置模板时返回空串，避免判断null */
	private IGetTplName getTplName = new IGetTplName() {

		@Override
		public String GetName(VCHTemplate template) {
			return "";
		}
	};
	/**
	 * 函数管理类
	 */
	private FunctionManage funcLib;

	@Override
	public AcctBookInfo getBookInfo() {
		return book;
	}

	@Override
	public IBuildVchContext getBuildVchContext() {
		return buildVchContext;
	}

	@Override
	public List<Long> getHistBizVchIds() {
		return histBizVchIds;
	}

	@Override
	public SourceBillInfo getSourceBill() {
		return sourceBill;
	}

	@Override
	public MainEntityType getSrcEntityType() {
		return srcEntityType;
	}

	@Override
	public List<Object> getSrcBillIds() {
		return srcBillIds;
	}

	@Override
	public String getTaskId() {
		return taskId;
	}

	@Override
	public VCHTemplate getTemplate() {
		return template;
	}

	@Override
	public String getTemplateName() {
		// Passes the current template to the strategy chosen in setTemplate, so the name follows
		// the template last set: empty when it is null, otherwise its description as text.
		String name = getTplName.GetName(template);
		return name;
	}

	@Override
	public BuildVchPlugProxy getPlugProxy() {
		return plugProxy;
	}

	@Override
	public void setBookInfo(AcctBookInfo book) {
		this.book = book;
	}

	@Override
	public void setBuildVchContext(IBuildVchContext buildVchContext) {
		this.buildVchContext = buildVchContext;
	}

	/**
	 * Stores the given list itself, not a copy; the caller and this context share it afterwards.
	 */
	public void setHistBizVchIds(List<Long> bizVoucherIds) {
		this.histBizVchIds = bizVoucherIds;
	}

	@Override
	public void setSourceBill(SourceBillInfo sourceBill) {
		this.sourceBill = sourceBill;
	}

	@Override
	public void setSrcEntityType(MainEntityType srcEntityType) {
		this.srcEntityType = srcEntityType;
	}

	public void setSrcBillIds(List<Object> billIds) {
		this.srcBillIds = billIds;
	}

	@Override
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	@Override
	public void setTemplate(VCHTemplate template) {
		this.template = template;
		// The strategy is rebuilt on every call, so setting the template back to null also
		// restores the empty name. The non-null strategy reads the description each time
		// getTemplateName runs, so the name reflects the template's current description rather
		// than the one it had when set.
		if (template == null) {
			getTplName = new IGetTplName() {

				@Override
				public String GetName(VCHTemplate template) {
					return "";
				}
			};
		} else {
			getTplName = new IGetTplName() {
				@Override
				public String GetName(VCHTemplate template) {
					return template.getDescription().toString();
				}
			};
		}
	}

	@Override
	public Map<String, PlugCustEntity> getCustEntities() {
		return custEntities;
	}

	public void setCustEntities(Map<String, PlugCustEntity> custEntities) {
		this.custEntities = custEntities;
	}

	@Override
	public Map<String, PlugCustField> getCustFields() {
		return custFields;
	}

	public void setCustFields(Map<String, PlugCustField> custFields) {
		this.custFields = custFields;
	}

	@Override
	public void setPlugProxy(BuildVchPlugProxy plugProxy) {
		this.plugProxy = plugProxy;
	}

	/**
	 * @return 获取函数库信息
	 */
	@Override
	public FunctionManage getFuncLib() {
		// Built only on the first call and reused after that; a library passed to setFuncLib
		// beforehand skips the lookup entirely.
		if (funcLib == null) {
			FunctionTypes functionTypes = DapFunctionTypes.get();
			funcLib = FunctionManage.get(functionTypes);
		} 
		return funcLib;
	}

	public void setFuncLib(FunctionManage funcLib) {
		this.funcLib = funcLib;
	}


	public Map<Long, DynamicObject> getAsstmaptypeCache() {
		return asstmaptypeCache;
	}

	public void setAsstmaptypeCache(Map<Long, DynamicObject> asstmaptypeCache) {
		this.asstmaptypeCache = asstmaptypeCache;
	}

	public Map<Long, DynamicObject> getPeriodCache() {
		return periodCache;
	}

	public void setPeriodCache(Map<Long, DynamicObject> periodCache) {
		this.periodCache = periodCache;
	}

	public Map<Long, DynamicObject> getOrgCache() {
		return orgCache;
	}

	public void setOrgCache(Map<Long, DynamicObject> orgCache) {
		this.orgCache = orgCache;
	}

	@Override
	public Map<Object, Integer> getAttachmentCount() {
		return attachmentCount;
	}

	public void setAttachmentCount(Map<Object, Integer> attachmentCount) {
		this.attachmentCount = attachmentCount;
	}

	@Override
	public Map<Object, Integer> getAttachs() {
		return attachs;
	}

	@Override
	public void setAttachs(Map<Object, Integer> attachs) {
		this.attachs = attachs;
	}
	@Override
	public Map<String, MainEntityType> getBaseDateEntityTypeCache() {
		return baseDateEntityTypeCache;
	}

	public void setBaseDateEntityTypeCache(Map<String, MainEntityType> baseDateEntityTypeCache) {
		this.baseDateEntityTypeCache = baseDateEntityTypeCache;
	}

	@Override
	public Map<String, Boolean> getTreeEntityMap() {
		return treeEntityMap;
	}

	public void setTreeEntityMap(Map<String, Boolean> treeEntityMap) {
		this.treeEntityMap = treeEntityMap;
	}

	@Override
	public void addBatchFunVars(Set<Function> params) {
		// Each function becomes a key with a null value. A function that is already present, by
		// its equals and hashCode, has its stored value reset to null, because put overwrites.
		for (Function fc : params) {
			batchFunValues.put(fc, null);
		}
	}

	@Override
	public Map<Function, Object> getBatchFunValues() {
		return this.batchFunValues;
	}

	public Map<String ,Boolean> getAsstConditionCache(){
		return asstMap;
	}
	public void setAsstConditionCache(Map<String ,Boolean> asstMap) {
		this.asstMap  = asstMap;
	}

	@Override
	public Map<String, FlexProperty> getFlexProps() {
		return flexProps;
	}

	public void setFlexProps(Map<String, FlexProperty> flexProps) {
		this.flexProps = flexProps;
	}

	@Override
	public Map<Date, Date> getShortDataCache() {
		return shortDataCache;
	}

	public void setShortDataCache(Map<Date, Date> shortDataCache) {
		this.shortDataCache = shortDataCache;
	}

	public Map<String, DynamicObject> getCacheCreator() {
		return vchCreator;
	}

	public void setCacheCreator(Map<String, DynamicObject> vchCreator) {
		this.vchCreator = vchCreator;
	}

	@Override
	public Map<Long, String> getCfItemNumberCache() {
		return this.cfNumberCache;
	}

	public void setCfItemNumberCache(Map<Long, String> cfCache) {
		this.cfNumberCache = cfCache;
	}
	@Override
	public Map<String ,Boolean> getReCompileCache(){
		return reCache;
	}
	public void setReCompileCache(Map<String ,Boolean> reCache){
		this.reCache = reCache;
	}

	@Override
	public Boolean getShowInfo() {
		return isShowInfo;
	}

	@Override
	public void setShowInfo(Long org ,Long bookid) {
		// The key combines the module, the method name, the organization and the book, so one
		// result is shared by every context that asks for the same pair while the local cache
		// keeps it. The book takes part only in the key, not in the queries.
		LocalCacheKey k = LocalCacheKey.getCacheKey(CacheModule.accSys, "setShowInfo",  org, bookid);
		Boolean result =  DapLocalCache.get(k ,Boolean.class);
		// A miss means this pair has not been resolved yet, so the two existence queries run.
		if (result == null){
			// 逻辑上支持都开启，查询全局的和当前组织的
			QFilter  qfo  = new QFilter("allorgopen" ,"=" ,'1');
			QFilter  qfs  = new QFilter("openlogger" ,"=" ,'1');

			// True when any config row has both the all-organization switch and the logger switch
			// set to '1'.
			boolean isallorg = QueryServiceHelper.exists("ai_dapconfig_snp" ,
					new QFilter[]{qfo ,qfs });
			// The second query needs only this organization and the logger switch; the
			// all-organization switch does not matter here.
			QFilter  qft = new QFilter("org"  ,"=" ,org );
			boolean isorgopen = QueryServiceHelper.exists("ai_dapconfig_snp" ,
					new QFilter[]{qft ,qfs });
			// Either source suffices: for example, with no all-organization row but a row for this
			// organization with logging on, the flag becomes true.
			isShowInfo =  isallorg || isorgopen;

			// A false result is cached as well, because the check above only tests whether the
			// entry is absent, so later calls for the same pair skip both queries whichever way
			// they came out.
			DapLocalCache.put(k, this.isShowInfo);
		}
		else {
			// On a hit the cached value is copied into this context without any query.
			isShowInfo = result;
		}
	}

	@Override
	public String getOpr() {
		return opr;
	}

	@Override
	public void setOpr(String opr) {
		this.opr = opr;
	}

	@Override
	public Map<String, Map<String, Object>> getCustomKey() {
		return customKey;
	}

	@Override
	public void setCustomKey(Map<String, Map<String, Object>> customKey) {
		this.customKey = customKey;
	}

	@Override
	public String getBuildType() {
		return buildType;
	}

	@Override
	public void setBuildType(String buildType) {
		this.buildType = buildType;
	}

	@Override
	public List<IShareLock> getReBillLock() {
		return reBillLock;
	}

	public void setReBillLock(List<IShareLock> reBillLock) {
		this.reBillLock = reBillLock;
	}

	@Override
	public String getReOper() {
		return reOper;
	}

	@Override
	public void setReOper(String reOper) {
		this.reOper = reOper;
	}

	public Map<Long, DynamicObject> getBooktypeCache() {
		return booktypeCache;
	}

	public void setBooktypeCache(Map<Long, DynamicObject> booktypeCache) {
		this.booktypeCache = booktypeCache;
	}

	@Override
	public Boolean isEnableBizVoucherByOrg() {
		return this.isEnableBizVoucherByOrg;
	}

	@Override
	public void setEnableBizVoucherByOrg(Long orgId) {
		// The parameter is read once, when this runs, for the given organization;
		// isEnableBizVoucherByOrg returns false until then.
		this.isEnableBizVoucherByOrg = DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(orgId);
	}

	public Boolean isEnableBizVoucher() {
		return this.isEnableBizVoucher;
	}

	@Override
	public void setEnableBizVoucher() {
		// Unlike the organization variant, this calls the parameter helper without an organization
		// and stores whatever it returns.
		this.isEnableBizVoucher = DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam();
	}

	@Override
	public Map<String, Boolean> getIsNeedGetValueByBizasst() {
		return isNeedGetValueByBizasst;
	}

	public void setIsNeedGetValueByBizasst(Map<String, Boolean> isNeedGetValueByBizasst) {
		this.isNeedGetValueByBizasst = isNeedGetValueByBizasst;
	}

	@Override
	public void setAttachmentType(String attachmentType) {
		this.attachmentType = attachmentType;
	}

	@Override
	public String getAttachmentType() {
		return attachmentType;
	}

	@Override
	public Boolean isVoucherByAcct() {
		return this.isVoucherByAcctFlag;
	}

	@Override
	public void setVoucherByAcct(Long orgId) {
		// Reads the boolean parameter named by the constant for this organization, with false
		// passed as the default value; the flag keeps its previous value until this is called.
		this.isVoucherByAcctFlag = GLUtil.getBooleanParam(ISVOUCHERBYACCT, orgId, false);
	}

	/**
	 * Supplied by callers through setLock; this class never synchronizes on it and only passes it
	 * on through getLock.
	 */
	private Object lock;
	@Override
	public Object getLock(){
		return lock;
	}

	@Override
	public void setLock(Object lock){
		this.lock = lock;
	}
	@Override
	public String getTemplateEntityName() {
		return this.templateEntityName;
	}

	@Override
	public void setTemplateEntityName(String templateEntityName) {
		this.templateEntityName = templateEntityName;
	}


	@Override
	public Map<String, String> getCommonAndSourceFieldcol() {
		return commonAndSourceFieldcol;
	}

	@Override
	public void setCommonAndSourceFieldcol(Map<String, String> commonAndSourceFieldcol) {
		this.commonAndSourceFieldcol = commonAndSourceFieldcol;
	}

	@Override
	public Set<String> getDulipyCustomkeyCol() {
		return dulipycustomkey;
	}

	public void setDulipyCustomkeyCol(Set<String>  dulipycustomkey) {
		this.dulipycustomkey = dulipycustomkey;
	}


	@Override
	public boolean isZeroAmount() {
		return this.isZeroAmount;
	}

	@Override
	public void setZeroAmount(boolean isZeroAmount) {
		this.isZeroAmount = isZeroAmount;
	}

	/**
	 * Boxes the primitive field, so this never returns null even though the declared type is
	 * Boolean.
	 */
	@Override
	public Boolean isPreBuild() {
		return this.preBuild;
	}

	@Override
	public void setPreBuild(boolean preBuild) {
		this.preBuild =preBuild;
	}

	@Override
	public boolean isBuildBizvoucherFromMidle() {
		return buildBizvoucherFromMidle;
	}

	@Override
	public void setBuildBizvoucherFromMidle(boolean buildBizvoucherFromMidle) {
		this.buildBizvoucherFromMidle = buildBizvoucherFromMidle;
	}

	@Override
	public boolean isVchTemplatePreVoucher() {
		return vchTemplatePreVoucher;
	}

	@Override
	public void setVchTemplatePreVoucher(boolean vchTemplatePreVoucher) {
		this.vchTemplatePreVoucher = vchTemplatePreVoucher;
	}

	@Override
	public Set<Long> getReBillLockFormMutexL() {
		return reBillLockFormMutexL;
	}

	public void setReBillLockFormMutexL(Set<Long> reBillLockFormMutexL) {
		this.reBillLockFormMutexL = reBillLockFormMutexL;
	}

	public Map<String, DynamicObject> getGlVoucherDoMap() {
		return glVoucherDoMap;
	}

	public void setGlVoucherDoMap(Map<String,DynamicObject> glVoucherDoMap) {
		this.glVoucherDoMap = glVoucherDoMap;
	}

	public Map<String, Boolean> getEntryFilterCache() {
		return entryFilterCache;
	}

	@Override
	public Map<BatchFuncRunParam, Object> getBosBatchFunValues() {
		return bosBatchFunValues;
	}

	@Override
	public void addBosBatchFunVars(Set<BatchFuncRunParam> params) {
		// Same seeding as addBatchFunVars: every parameter becomes a key with a null value, and a
		// parameter already present has its stored value reset to null.
		for (BatchFuncRunParam fc : params) {
			bosBatchFunValues.put(fc, null);
		}

	}

	@Override
	public String getcurr_succIds_cacheKey() {
		return curr_succIds_cacheKey;
	}

	@Override
	public void setcurr_succIds_cacheKey(String curr_succIds_cacheKey) {
		this.curr_succIds_cacheKey = curr_succIds_cacheKey;

	}

	@Override
	public Map<Long, BizVoucher> getMidBizVoucher() {return midBizVoucher;
	}
	public void setMidBizVoucher(Map<Long, BizVoucher> midBizVoucher) {
		this.midBizVoucher = midBizVoucher;
	}
}
