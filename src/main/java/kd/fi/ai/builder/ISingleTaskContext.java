/*
 * Declares what one task of a voucher-generation run holds: its id, the run's build context, the
 * book, source bill entity and template it builds with, and the batch of source bill ids with
 * their historical business voucher ids and entry ids. It also holds the run's settings for the
 * task and the lookup maps its steps share. Most members are plain get/set pairs, and several maps
 * and lists have only a getter. The one body given here is the default array overload of
 * addBosBatchFunVars, which hands its parameters on to the set-taking overload.
 */
package kd.fi.ai.builder;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.entity.function.FunctionManage;
import kd.bos.ext.fi.lock.IShareLock;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.plugin.BuildVchPlugProxy;
import kd.fi.ai.builder.plugin.events.PlugCustEntity;
import kd.fi.ai.builder.plugin.events.PlugCustField;
import kd.fi.ai.function.Function;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;

/**
 * Context of one task of a voucher-generation run: one template, one book and a batch of source
 * bills, with the run's settings for the task and the caches its actions share.
 */
public interface ISingleTaskContext {

    String getTaskId();

    void setTaskId(String taskId);

    IBuildVchContext getBuildVchContext();

    void setBuildVchContext(IBuildVchContext buildVchContext);

    AcctBookInfo getBookInfo();

    void setBookInfo(AcctBookInfo book);

    SourceBillInfo getSourceBill();

    void setSourceBill(SourceBillInfo sourceBill);

    /**
     * The entity the task reads its source rows from: the bill, or the event class's entity.
     */
    MainEntityType getSrcEntityType();

    void setSrcEntityType(MainEntityType srcEntityType);

    VCHTemplate getTemplate();

    void setTemplate(VCHTemplate template);

    /**
     * The template's description, or an empty text when no template is set.
     */
    String getTemplateName();

    List<Object> getSrcBillIds();

    List<Long> getHistBizVchIds();

    List<Long> getEntryIds();

    String getGroupEntryName();

    void setGroupEntryName(String groupEntryName);

    Map<Object, Integer> getAttachs();

    void setAttachs(Map<Object, Integer> attachs);

    Map<Object, Integer> getAttachmentCount();

    String getAttachmentType();

    void setAttachmentType(String attachmentType);

    BuildVchPlugProxy getPlugProxy();

    void setPlugProxy(BuildVchPlugProxy plugProxy);

    Map<String, PlugCustEntity> getCustEntities();

    Map<String, PlugCustField> getCustFields();

    FunctionManage getFuncLib();

    /**
     * Pairs with addBatchFunVars below: both use the module's Function type as key, while the two
     * Bos variants that follow use the platform's BatchFuncRunParam instead.
     */
    Map<Function, Object> getBatchFunValues();

    void addBatchFunVars(Set<Function> params);

    Map<BatchFuncRunParam, Object> getBosBatchFunValues();

    void addBosBatchFunVars(Set<BatchFuncRunParam> params);

    /**
     * Wraps the array in a HashSet before delegating, so parameters equal by equals are passed
     * once: an array of three in which two are equal arrives as a set of two. An empty array
     * passes an empty set, and a null array makes Arrays.asList throw a NullPointerException.
     */
    default void addBosBatchFunVars(BatchFuncRunParam[] params) {
        addBosBatchFunVars(new HashSet<>(Arrays.asList(params)));
    }

    Map<String, MainEntityType> getBaseDateEntityTypeCache();

    Map<String, Boolean> getTreeEntityMap();

    Map<String, FlexProperty> getFlexProps();

    Map<Date, Date> getShortDataCache();

    Map<Long, String> getCfItemNumberCache();

    Map<String, Boolean> getReCompileCache();

    Map<String, Boolean> getIsNeedGetValueByBizasst();

    Map<String, Map<Object, Object>> getAssItemMasterIDs();

    Map<String, String> getMappingTreeFactorLongNumber();

    /**
     * Whether detailed build logging is switched on for the task's org.
     */
    Boolean getShowInfo();

    /**
     * Takes the org and book ids rather than a flag, so the Boolean that getShowInfo returns is
     * worked out from them by the implementation.
     */
    void setShowInfo(Long org, Long bookid);

    String getOpr();

    void setOpr(String opr);

    String getBuildType();

    void setBuildType(String buildType);

    String getReOper();

    void setReOper(String reOper);

    Map<String, Map<String, Object>> getCustomKey();

    void setCustomKey(Map<String, Map<String, Object>> customKey);

    Set<String> getDulipyCustomkeyCol();

    List<IShareLock> getReBillLock();

    Set<Long> getReBillLockFormMutexL();

    Boolean isEnableBizVoucherByOrg();

    /**
     * Neither this setter, which takes an org id, nor the no-argument one below takes the flag
     * itself, so the value isEnableBizVoucherByOrg returns is derived by the implementation.
     */
    void setEnableBizVoucherByOrg(Long orgId);

    void setEnableBizVoucher();

    Boolean isVoucherByAcct();

    /**
     * Likewise takes the org id, not the Boolean that isVoucherByAcct returns.
     */
    void setVoucherByAcct(Long orgId);

    Object getLock();

    void setLock(Object lock);

    String getTemplateEntityName();

    void setTemplateEntityName(String templateEntityName);

    Map<String, String> getCommonAndSourceFieldcol();

    void setCommonAndSourceFieldcol(Map<String, String> commonAndSourceFieldcol);

    boolean isZeroAmount();

    void setZeroAmount(boolean isZeroAmount);

    /**
     * Declared as the wrapper Boolean while the setter takes a primitive, so a caller that unboxes
     * the result must allow for null, as for getShowInfo, isEnableBizVoucherByOrg and
     * isVoucherByAcct.
     */
    Boolean isPreBuild();

    void setPreBuild(boolean preBuild);

    boolean isBuildBizvoucherFromMidle();

    void setBuildBizvoucherFromMidle(boolean buildBizvoucherFromMidle);

    boolean isVchTemplatePreVoucher();

    void setVchTemplatePreVoucher(boolean vchTemplatePreVoucher);

    GenVoucherMemoryMergeTask getGenVoucherMemoryMergeTask();

    void setGenVoucherMemoryMergeTask(GenVoucherMemoryMergeTask gvMemory);

    String getcurr_succIds_cacheKey();

    void setcurr_succIds_cacheKey(String curr_succIds_cacheKey);

    /**
     * Business vouchers read from the middle table, by id, when the task builds them from it.
     */
    Map<Long, BizVoucher> getMidBizVoucher();
}
