/*
 * Keeps reconciliation schemes in step when an account table is versioned. On enable it trims,
 * from each scheme's assist entries, the assist types the new account no longer carries. On
 * disable it puts them back. The two sides share bd_asstacttype_update records: enable writes one
 * per trimmed entry, holding the entry's types before the change. Disable reads those records by
 * scheme id and org, restores the entry field and deletes the records it applied. Each side loads
 * schemes through loadFromCache, edits them in memory, then saves everything in one new
 * transaction, so a failed write rolls back the whole batch.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.accsys.AcctAsstUtil;

public class AccountTableRefReconPlanService implements IAccountTableRefService {

    // 对账方案相关配置
    private static final String ENTITY_ASSTTYPE_UPDATE = "bd_asstacttype_update";
    /**
     * Fields loaded from the update records in disable; befassttype carries the assist types an
     * entry had before enable trimmed it.
     */
    private static final String FIELDS_ASSTTYPE_UPDATE = "id,dataid,entryname,dataentryid,fieldname,befassttype";
    /**
     * Only these fields are loaded with each scheme, and the assist entry's account and mulassist
     * here are what enable and disable read and rewrite.
     */
    private static final String FIELDS_RECONCILIATION_SCHEME = "id,bizapp,org,accounttable,"
            + "assistentry.tab1_account,assistentry.mulassist,assistentry.amounttype1,"
            + "basedataentry.assistacct,basedataentry.amounttype2,basedataentry.mulassist2";

    private static Log logger = LogFactory.getLog(AccountTableRefReconPlanService.class);

    /*
     * 科目体系版本化启用时接口
     * 1.过滤科目体系版本化后不存在的核算项目
     * 2.将过滤记录新增到核算项目更新对照表 bd_asstacttype_update中
     * @see
     * kd.bos.ext.fi.accountref.IAccountTableRefService#enable(long,
     * java.util.Date, kd.bos.ext.fi.accountref.AccountTableRef)
     */
    @Override
    public void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        // A scheme matches when it was created by the org, is bound to the new account table and
        // has an assist entry whose account is one of the map's values, the new account ids;
        // disable filters on the keys and the old table instead.
        QFilter orgFilter = new QFilter("createorg", QCP.equals, orgId);
        QFilter acctTableFilter = new QFilter("accounttable", QCP.equals, accountIdRef.getNewAccountTableId());
        Map<Long, Long> oldAndNewAccountRef = accountIdRef.getAccountRef().getOldAndNewAccountRef();
        QFilter acctFilter = new QFilter("assistentry.tab1_account.id", "in", oldAndNewAccountRef.values());
        QFilter[] filters = { orgFilter, acctTableFilter, acctFilter };
        logger.info(String.format("对账方案开始启用版本化，参数：%s", Arrays.toString(filters)));

        // 获取对账方案
        Map<Object, DynamicObject> schemePlans =
                 BusinessDataServiceHelper.loadFromCache("ai_reconciliation_scheme",
                    FIELDS_RECONCILIATION_SCHEME, filters);
        // No matching scheme means nothing to trim or record, so it returns before any transaction
        // is opened.
        if (schemePlans == null || schemePlans.isEmpty()){
            logger.info(String.format("对账方案版本化启用操作执行完成，原因：未查询到对账方案。参数：%s",
                    Arrays.toString(filters)));
            return;
        }
        // 核算项目更新记录
        List<DynamicObject> dyUptAsstRecords = new ArrayList<>(schemePlans.size());
        // A set, so a scheme with several trimmed entries is saved once.
        Set<DynamicObject> dyUptSchemes = new HashSet<>(schemePlans.size());
        for (Map.Entry<Object, DynamicObject> ety : schemePlans.entrySet()) {
            DynamicObject scheme = ety.getValue();
            DynamicObjectCollection dyAsstEntries = scheme.getDynamicObjectCollection("assistentry");
            for (DynamicObject dyEntry : dyAsstEntries) {
                // 过滤科目体系版本化后不存在的核算项目
                Long entryId = dyEntry.getLong("id");
                Long acctId = dyEntry.getLong("tab1_account.id");
                DynamicObjectCollection dyAssistTypes = dyEntry.getDynamicObjectCollection("mulassist");
                // 核算项目基础数据 id
                List<Long> asstTypeIds =getBaseDataIdList(dyAssistTypes);
                Set<Long> asstIds = asstTypeIds.stream().map(p -> p).collect(Collectors.toSet());
                // Gives the ids from asstIds that the account no longer carries; null or empty
                // means the entry keeps all its types, so it is left untouched and no record is
                // written.
                Set<Long> notExistAsstIds = AcctAsstUtil.filterNotExistAsstTypeInAcct(acctId, asstIds);
                if (notExistAsstIds == null || notExistAsstIds.isEmpty())
                    continue;
                // 过滤出存在的核算项目
                DynamicObjectCollection dyExistAssistTypes =  new DynamicObjectCollection();
                DynamicObjectType asstObjType = dyAssistTypes.getDynamicObjectType();
                for (DynamicObject dyAsstType : dyAssistTypes){
                    Long asstId = dyAsstType.getLong("fbasedataid_id");
                    if (notExistAsstIds.contains(asstId))
                        continue;
                    // Only the base data id is copied into the new row.
                    DynamicObject dyAftAsst = new DynamicObject(asstObjType);
                    dyAftAsst.set("fbasedataid_id",dyAsstType.getLong("fbasedataid_id"));
                    dyExistAssistTypes.add(dyAftAsst);
                }
                // 启用后存在核算项目, 则将此行核算项目更新
                if (!dyExistAssistTypes.isEmpty()){
                    dyEntry.set("mulassist",dyExistAssistTypes);
                    dyUptSchemes.add(scheme);
                }
                // 记录被过滤的核算项目及变更前的核算项目
                DynamicObject dyUptAsstRecord = getUptAsstRecord(orgId,scheme,entryId,acctId,notExistAsstIds,dyAssistTypes);
                dyUptAsstRecords.add(dyUptAsstRecord);
            }
        }
        // Empty only when no entry lost a type; then nothing is saved.
        if (dyUptAsstRecords.isEmpty()){
            logger.info(String.format("对账方案版本化启用操作执行完成，参数：org=%s, newaccttableid=%s",
                    orgId, accountIdRef.getNewAccountTableId()));
            return;
        }
        // 重要事务操作,若失败,则回滚
        try (TXHandle handle = TX.requiresNew("fi_ai_enable_reconplan")) {
            try {
                // 保存对账方案,核算项目更新记录
                SaveServiceHelper.save(dyUptSchemes.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(dyUptAsstRecords.toArray(new DynamicObject[0]));
                logger.info(String.format("对账方案版本化启用成功，参数：org=%s, newaccttableid=%s",
                        orgId, accountIdRef.getNewAccountTableId()));
            } catch (Exception e1) {
                // 异常回滚
                handle.markRollback();
                logger.error(String.format("对账方案版本化启用失败，参数：org=%s, newaccttableid=%s，"
                 + "错误原因：%s", orgId, accountIdRef.getNewAccountTableId(),e1));
                throw e1;
            } 
        }
        logger.info(String.format("对账方案版本化启用操作执行完成，参数：org=%s, newaccttableid=%s",
         orgId, accountIdRef.getNewAccountTableId()));

    }

    /**
     * Collects fbasedataid.id from each row of a multi-select base data collection, in row order
     * and keeping duplicates; an empty collection gives an empty list.
     */
    public List<Long> getBaseDataIdList(DynamicObjectCollection mulBaseData){
        List<Long> bastdataidList =new ArrayList<>();
        for (DynamicObject amountType :mulBaseData) {
            bastdataidList.add(amountType.getLong("fbasedataid.id"));
        }
        return bastdataidList;
    }

    /**
     * Builds an unsaved update record naming the scheme, entry and field that changed. befassttype
     * gets a copy of every type the entry had before trimming. remark_tag fills the localized
     * pattern with the account id and the removed ids joined by commas, e.g. account 5 with
     * removed 20 and 30 gives 5 and 20,30, in the set's iteration order.
     */
    private DynamicObject getUptAsstRecord(long orgId, DynamicObject scheme, Long entryId,
                                           Long acctId, Set<Long> notExistAsstIds, DynamicObjectCollection dyAssistTypes ) {
        DynamicObject dyUptAsstRecord = BusinessDataServiceHelper.newDynamicObject(ENTITY_ASSTTYPE_UPDATE);
        dyUptAsstRecord.set("metadata", "ai_reconciliation_scheme");
        dyUptAsstRecord.set("dataid", scheme.getPkValue());
        dyUptAsstRecord.set("entryname", "assistentry");
        dyUptAsstRecord.set("dataentryid", entryId);
        dyUptAsstRecord.set("fieldtype", "A");
        dyUptAsstRecord.set("fieldname", "mulassist");
        DynamicObjectCollection dyBefAsstTypes = dyUptAsstRecord.getDynamicObjectCollection("befassttype");
        // 记录变更前的核算项目
        DynamicObjectType asstObjType = dyBefAsstTypes.getDynamicObjectType();
        for (DynamicObject dyAsst : dyAssistTypes){
            DynamicObject dyBefAsst = new DynamicObject(asstObjType);
            dyBefAsst.set("fbasedataid_id",dyAsst.getLong("fbasedataid_id"));
            dyBefAsstTypes.add(dyBefAsst);
        }
        dyUptAsstRecord.set("befassttype",dyBefAsstTypes);
        // The creator is the current request's user id, which must parse as a long or parseLong
        // throws.
        dyUptAsstRecord.set("creater", Long.parseLong(RequestContext.get().getUserId()));
        dyUptAsstRecord.set("createtime", new Date());
        dyUptAsstRecord.set("org", orgId);
        List<Long> asstIds = notExistAsstIds.stream().map(p -> p).collect(Collectors.toList());
        dyUptAsstRecord.set("remark_tag", String.format(ResManager.loadKDString("科目ID:%1$s 维度减少:%2$s", "AccountTableRefReconPlanService_0", "fi-ai-mservice", new Object[] {}),
                Long.toString(acctId), StringUtils.join(asstIds.toArray(), ",")));
        return dyUptAsstRecord;
    }

    /*
     * 启用无校验项，直接返回空的校验结果
     * 
     * @see
     * kd.bos.ext.fi.accountref.IAccountTableRefService#enableCheck(long,
     * java.util.Date, kd.bos.ext.fi.accountref.AccountTableRef)
     */
    @Override
    public CheckResult enableCheck(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        return new CheckResult();
    }

    /*
     * 科目体系版本化反启用时接口
     * 1.从核算项目更新记录表查询该方案之前更新过的维度
     * 2.按记录找到对应分录,恢复对账方案的核算项目信息
     * 3.恢复后删除核算项目更新记录
     * @see
     * kd.bos.ext.fi.accountref.IAccountTableRefService#disable(long,
     * java.util.Date, kd.bos.ext.fi.accountref.AccountTableRef)
     */
    @Override
    public void disable(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        // Mirrors enable but matches the old account table and the old account ids, the map's
        // keys.
        QFilter useOrgFilter = new QFilter("createorg", QCP.equals, orgId);
        QFilter acctTableFilter = new QFilter("accounttable", QCP.equals, accountIdRef.getOldAccountTableId());
        Map<Long, Long> oldAndNewAccountRef = accountIdRef.getAccountRef().getOldAndNewAccountRef();
        QFilter acctFilter = new QFilter("assistentry.tab1_account.id", "in", oldAndNewAccountRef.keySet());
        QFilter[] filters = { useOrgFilter, acctTableFilter, acctFilter };

        logger.info(String.format(
                ResManager.loadKDString("对账方案开始反启用版本化，参数：%s", "AccountTableRefReconPlanService_2", "fi-ai-mservice",
                        new Object[] {}),
                Arrays.toString(filters)));
        Map<Object, DynamicObject> schemePlans =
                 BusinessDataServiceHelper.loadFromCache("ai_reconciliation_scheme",
                FIELDS_RECONCILIATION_SCHEME, filters);

        if (null == schemePlans || schemePlans.isEmpty()) {
            logger.info(String.format("对账方案版本化反启用操作执行完成，原因：未查询到对账方案。参数：%s",
                    Arrays.toString(filters)));
            return;
        }
        // Scheme primary keys from the loaded map; update records are looked up with these as
        // dataid.
        Set<Object> schemeIds= schemePlans.keySet();

        // 查询变更信息
        QFilter entityFilter = new QFilter("metadata", QCP.equals, "ai_reconciliation_scheme");
        QFilter idFilter = new QFilter("dataid", "in", schemeIds);
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter[] updateFilters = { entityFilter, idFilter, orgFilter };
        // Only records written for reconciliation schemes, for these schemes and this org, are
        // loaded.
        DynamicObject[] dyUpdateRecords = BusinessDataServiceHelper.load(ENTITY_ASSTTYPE_UPDATE,
                FIELDS_ASSTTYPE_UPDATE, updateFilters);
        // Without records there is nothing to restore, so schemes are left as they are.
        if (dyUpdateRecords == null || dyUpdateRecords.length == 0) {
            logger.info(String.format("对账方案版本化反启用操作执行完成，原因：未查询到维度记录。参数：%s",
                    Arrays.toString(updateFilters)));
            return;
        }
        // 恢复更正的数据
        List<DynamicObject> updateSchemePlans = new ArrayList<>(schemePlans.size());
        // Tracks schemes already queued, so a scheme with several restored entries is saved once.
        Set<Long> updateSchemeIds = new HashSet<>(10);
        // 恢复完成的更新维度 记录ID
        List<Object> deleteUptRecords = new ArrayList<>(dyUpdateRecords.length);
        for (DynamicObject dyRecord : dyUpdateRecords) {
            // Becomes true only when a saved type is written into the matching entry; a record
            // whose entry is not found, or whose befassttype is empty, is neither applied nor
            // deleted.
            Boolean isDelete = Boolean.FALSE;
            Long schemeId = dyRecord.getLong("dataid");
            // Records whose scheme is not in the loaded map are skipped and kept.
            DynamicObject dySchemePlan = schemePlans.get(schemeId);
            if (dySchemePlan == null)
                continue;
            
            String entryName = dyRecord.getString("entryname");
            long dataEntryId = dyRecord.getLong("dataentryid");
            String fieldName = dyRecord.getString("fieldname");

            // 更新前的维度信息
            DynamicObjectCollection dyBefAsstTypeCls = dyRecord.getDynamicObjectCollection("befassttype");
            // 对账方案受影响的分录
            DynamicObjectCollection dyEntries = dySchemePlan.getDynamicObjectCollection(entryName);
            for (DynamicObject dyEty : dyEntries){
                long entryId = dyEty.getLong("id");
                if (dataEntryId != entryId)
                    continue;
                // 恢复受影响的维度
                DynamicObjectCollection dyAsstTypeCls = dyEty.getDynamicObjectCollection(fieldName);
                // The current types are cleared and replaced by the saved ones, so the entry
                // returns to its exact before-enable list, e.g. {10} becomes {10,20} again.
                dyAsstTypeCls.clear();
                for (DynamicObject dyAsstType : dyBefAsstTypeCls){
                    DynamicObject dyAcct = dyAsstTypeCls.addNew();
                    dyAcct.set("fbasedataid_id",dyAsstType.getLong("fbasedataid_id"));
                    isDelete =Boolean.TRUE;
                }
            }
            if (!isDelete)
                continue;
            // 该方案已加入保存列表时，不再重复加入
            if (updateSchemeIds.add(schemeId))
                updateSchemePlans.add(dySchemePlan);
            // Only applied records are queued for deletion, in the same transaction that saves
            // their scheme.
            deleteUptRecords.add(dyRecord.getPkValue());
        }
        // No record was applied, so nothing is saved or deleted.
        if (deleteUptRecords.isEmpty()){
            logger.info(String.format("对账方案版本化反启用操作执行完成，参数：org=%s, oldaccttableid=%s",
                    orgId, accountIdRef.getOldAccountTableId()));
            return;
        }
        // 重要事务操作,若失败,则回滚
        try (TXHandle handle = TX.requiresNew("fi_ai_disenable_reconplan")) {
            try {
                // 保存已反启用的对账方案
                SaveServiceHelper.save(updateSchemePlans.toArray(new DynamicObject[0]));
                // 业务成功,删除记录
                DeleteServiceHelper.delete(dyUpdateRecords[0].getDataEntityType(), deleteUptRecords.toArray(new Object[0]));
                logger.info(String.format("对账方案版本化反启用成功，参数：org=%s, oldaccttableid=%s",
                        orgId, accountIdRef.getOldAccountTableId()));
            } catch (Exception e1) {
                // 异常回滚
                handle.markRollback();
                logger.error(String.format("对账方案版本化反启用失败，参数：org=%s, oldaccttableid=%s，"
                + "错误原因：%s", orgId, accountIdRef.getOldAccountTableId(), e1));
                throw e1;
            } 
        }
        logger.info(String.format("对账方案版本化反启用操作执行完成，参数：org=%s, oldaccttableid=%s",
                orgId, accountIdRef.getOldAccountTableId()));
    }

    /*
     * 反启用无校验项，直接返回空的校验结果
     * @see
     * kd.bos.ext.fi.accountref.IAccountTableRefService#disableCheck(long, java.util.Date,
     * kd.bos.ext.fi.accountref.AccountTableRef)
     */
    @Override
    public CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        return new CheckResult();
    }
}
