/*
 * Holds the settings and per-run state of one voucher generation as a serializable bean: page,
 * transaction and async identifiers, selected account books, cache keys, operation and build-type
 * strings, behaviour flags, and maps that cache source-to-template and organisation-to-book links.
 * No method validates or derives anything, so callers decide what to set and in what order.
 * Collection fields start empty, and getters hand back the field itself, so filling a map or list
 * through a getter changes this object directly.
 */
package kd.fi.ai.mservice.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.ai.AcctBook;
import kd.fi.ai.GenVoucherMemoryMergeTask;

/**
 * 生成凭证方案里的每个参数，都需要写
 */
public class BuildVchScheme implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization from deriving its own id, so instances
     * written and read across builds match while the fields stay compatible.
     */
    private static final long serialVersionUID = 1908138422400918992L;

    /**
     * 生成凭证的页面id
     */
    private String transId = "";
    /**
     * 选中的多账簿集合 ,这个值只有在选中多账簿时，才有值
     */
    private List<SelectedAcctBook> selectedBooks = new ArrayList<>();

    /**
     * 当前执行的定时器的id
     */
    private String onTimeOperateKey = null;

    /**
     * 获取页面的id
     */
    private String pageId = "";

    /**
     * 记录当前执行成功的缓存KEY
     */
    private String curr_succIds_cacheKey;

    /**
     * Like transId, pageId and batchCacheId, this starts as an empty string rather than null;
     * curr_succIds_cacheKey, opr, onTimeOperateKey, buildType and reoper start null instead, so
     * callers reading them before they are set must allow for null.
     */
    private String asyncId = "";

    /**
     * 分组保存批量凭证日志时，需要分组记录缓存
     */
    private String batchCacheId = "";

    /**
     * 源单id和预制模板凭证id，有这个map，key是源单id，value是预制编号
     */
    private Map<Object, Object> sourceAndTmp = new HashMap<>();

    /**
     * 操作的名称
     */
    private String opr = null;


    /**
     * Returns the live map, not a copy; entries are added through setSourceAndTmp(Object, Object),
     * and no method replaces the map itself.
     */
    public Map<Object, Object> getSourceAndTmp() {
        return sourceAndTmp;
    }



    public String getOpr() {
        return opr;
    }



    public void setOpr(String opr) {
        this.opr = opr;
    }

    /**
     * 单据类型，和生成凭证选择的账号的组织id关系
     */
    private Map<String, Map<String, List<String>>> billtypeAndCustomkey = new HashMap<>();

    /**
     * Returns the live nested map (bill type to string key to list), so callers can add to it in
     * place.
     */
    public Map<String, Map<String, List<String>>> getBilltypeAndCustomkey() {
        return billtypeAndCustomkey;
    }

    /**
     * Replaces the whole map with the caller's instance, which is shared, not copied; passing null
     * makes the getter return null instead of the initial empty map.
     */
    public void setBilltypeAndCustomkey(Map<String, Map<String, List<String>>> billtypeAndCustomkey) {
        this.billtypeAndCustomkey = billtypeAndCustomkey;
    }

    /**
     * Unlike the other setters, this adds one entry instead of replacing the field: a second call
     * with the same source id overwrites the earlier template id, and because the field is a
     * HashMap, a null key or value is accepted.
     */
    public void setSourceAndTmp(Object sourceId, Object tempId) {
        this.sourceAndTmp.put(sourceId, tempId);
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getAsyncId() {
        return asyncId;
    }

    public void setAsyncId(String asyncId) {
        this.asyncId = asyncId;
    }

    /**
     * 每次开始生成凭证时，需要缓存下非本户自己的账薄集合
     */
    private Map<Long, Set<AcctBook>> acctOrg2acctOrgCache = new HashMap<>();
    /**
     * 每次生成凭证时，需要缓存下业务组织和登记账薄的关系
     */
    private Map<String, Set<AcctBook>> bizBook2AcctBookCache = new HashMap<>();

    /**
     * 重新生成，还是生成
     */
    private String buildType = null;
    
    /**
     * 重新生成操作
     */
    private String reoper = null;

    /**
     * 是否忽略业务单据的状态
     */
    private boolean ignorebillstatus = false;
    
    /**
     * 内存融合的对象
     */
    private GenVoucherMemoryMergeTask gvMemory;

    /**
     * 是否是预生成凭证
     */
    private boolean preBuild = false;


    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getBatchCacheId() {
        return batchCacheId;
    }

    public void setBatchCacheId(String batchCacheId) {
        this.batchCacheId = batchCacheId;
    }

    /**
     * Returns the live list, which holds entries only when books were added or a list was set.
     */
    public List<SelectedAcctBook> getSelectedBooks() {
        return selectedBooks;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show here; null replaces
     * the initial empty list.
     */
    public void setSelectedBooks(List<SelectedAcctBook> selectedBooks) {
        this.selectedBooks = selectedBooks;
    }

    /**
     * Returns the live cache, so lookups and additions made during a run go into this object.
     */
    public Map<Long, Set<AcctBook>> getAcctOrg2acctOrgCache() {
        return acctOrg2acctOrgCache;
    }

    /**
     * Swaps in the caller's map as the cache; the earlier cache object is dropped, not merged.
     */
    public void setAcctOrg2acctOrgCache(Map<Long, Set<AcctBook>> acctOrg2acctOrgCache) {
        this.acctOrg2acctOrgCache = acctOrg2acctOrgCache;
    }

    public Map<String, Set<AcctBook>> getBizBook2AcctBookCache() {
        return bizBook2AcctBookCache;
    }

    /**
     * Same as the other cache setter: the given map is shared, and null makes later getter calls
     * return null.
     */
    public void setBizBook2AcctBookCache(Map<String, Set<AcctBook>> bizBook2AcctBookCache) {
        this.bizBook2AcctBookCache = bizBook2AcctBookCache;
    }

    public String getOnTimeOperateKey() {
        return this.onTimeOperateKey;
    }

    public void setOnTimeOperateKey(String onTimeOperateKey) {
        this.onTimeOperateKey = onTimeOperateKey;
    }

    public String getBuildType() {
        return buildType;
    }

    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }



    public String getReoper() {
        return reoper;
    }



    public void setReoper(String reoper) {
        this.reoper = reoper;
    }



    /**
     * False unless set, so bill status is not ignored by default.
     */
    public boolean isIgnorebillstatus() {
        return ignorebillstatus;
    }



    public void setIgnorebillstatus(boolean ignorebillstatus) {
        this.ignorebillstatus = ignorebillstatus;
    }



    public GenVoucherMemoryMergeTask getGvMemory() {
        return gvMemory;
    }



    public void setGvMemory(GenVoucherMemoryMergeTask gvMemory) {
        this.gvMemory = gvMemory;
    }



    /**
     * False unless set; only setPreBuild changes it.
     */
    public boolean isPreBuild() {
        return preBuild;
    }



    public void setPreBuild(boolean preBuild) {
        this.preBuild = preBuild;
    }



    /**
     * Null until a key is set, unlike the string ids that default to empty.
     */
    public String getCurr_succIds_cacheKey() {
        return curr_succIds_cacheKey;
    }



    public void setCurr_succIds_cacheKey(String curr_succIds_cacheKey) {
        this.curr_succIds_cacheKey = curr_succIds_cacheKey;
    }

    
    /**
    * 是否从中间表生成业务凭证
    */
    private boolean buildBizvoucherFromMidle = false;

    /**
     * False unless set by setBuildBizvoucherFromMidle.
     */
    public boolean isBuildBizvoucherFromMidle() {
        return buildBizvoucherFromMidle;
    }

    public void setBuildBizvoucherFromMidle(boolean buildBizvoucherFromMidle) {
        this.buildBizvoucherFromMidle = buildBizvoucherFromMidle;
    }



    /**
     * 模板创建预置凭证
     */
    private boolean vchTemplatePreVoucher = false;

    /**
     * 模板创建预置凭证
     */
    public boolean isVchTemplatePreVoucher() {
        return vchTemplatePreVoucher;
    }

    /**
     * 模板创建预置凭证
     */
    public void setVchTemplatePreVoucher(boolean vchTemplatePreVoucher) {
        this.vchTemplatePreVoucher = vchTemplatePreVoucher;
    }

}
