/*
 * Turns each operation rule set that uses OnTimeGenerateVoucher into a business event and an event
 * subscription, then deletes those rule sets. upgrade reads the rule sets from sys.meta and skips
 * any without an enabled voucher template whose fbuildvchgen is '1'. For each remaining rule set
 * it gathers the creator, modify time, business app, bill name and operation name. It reuses an
 * existing event with the same number or prepares a new one, and it always prepares a new
 * subscription. The getEvent* builders turn these values into positional parameter arrays, and
 * insertEvent writes them through the wfs route in one transaction before deleting the rule sets
 * in a second.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;

public class VchTemplateBuildWayUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog("kd.fi.ai.upgradeservice.VchTemplateBuildWayUpgradeService");
    /**
     * Separator for event numbers and names; entity "ab" and operation "save" give "ab.save".
     */
    private static final char DEMOT = '.';


    /**
     * Never throws: any exception from upgrade becomes a failed result that carries only its
     * message, while insert failures are also logged inside insertEvent.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        log.info("class VchTemplateBuildWayUpgradeService Execute starting...");
        UpgradeResult result = new UpgradeResult();
        try {
            upgrade();
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        log.info("class VchTemplateBuildWayUpgradeService Execute end...");
        return result;
    }

    /**
     * 将凭证模板配置的实时生成凭证，自动生成相关的业务事件
     *
     * @throws Exception
     */
    public void upgrade() throws Exception {

        // Rule sets are read and later deleted through sys.meta, templates come from the ai route
        // and events go to wfs.
        DBRoute meta = DBRoute.of("sys.meta");

        // 查询实时生成凭证对应的操作信息
        String sql = "select a.fid,a.fobjecttypeid,t.foperationkey from t_meta_opbizruleset a, t_meta_opbizrulesetentry t" +
                " where a.fid = t.fid and a.fopbizrule = 'OnTimeGenerateVoucher'";

        DataSet rulesets = DB.queryDataSet(VchTemplateBuildWayUpgradeService.class.getName(), meta, sql);
        // 删除数据用
        List<Object[]> paramsList = new ArrayList<>();
        // 表t_evt_event住数据
        List<Object[]> eventparams = new ArrayList<>();
        // 表t_evt_event_L住数据
        List<Object[]> eventZhparams = new ArrayList<>();
        // 表t_evt_subscription住数据
        List<Object[]> eventSubparams = new ArrayList<>();
        // 表t_evt_subscription_L住数据
        List<Object[]> eventSubZhparams = new ArrayList<>();
        // The lists fill in step: one delete entry per rule row, event rows only when no event has
        // this number, and subscription rows for every row that gets past the template check.
        for (Row row : rulesets) {
            // Queued before the template check, so a rule set is deleted even when it has no
            // matching template and no event is written for it; a rule set with several entry rows
            // adds its fid once per row.
            paramsList.add(new Object[]{row.getLong("fid")});
            String objecttypeId = row.getString("fobjecttypeid");
            String operationKey = row.getString("foperationkey");
            StringBuilder numberSb = new StringBuilder();
            numberSb.append(objecttypeId).append(DEMOT).append(operationKey);
            // 查询事件是否存在
            DataSet uniqueEventData = getUniqueEventData(numberSb.toString());
            boolean uniqueFlag = true;
            Long uniqueFid = 0L;
            // When events already carry this number, the fid of the last row read is reused and no
            // new event row is built.
            if (!uniqueEventData.isEmpty()) {
                uniqueFlag = false;
                for (Row uniquelate : uniqueEventData) {
                    uniqueFid = uniquelate.getLong("fid");
                }
            }

            // 查询凭证模板中创建人
            DataSet vchTemplateData = getVchTemplateData(objecttypeId, operationKey);
            // Emptiness is tested on a copy so the original DataSet can still be iterated below.
            DataSet vchTemplateDataCopy = vchTemplateData.copy();
            if (vchTemplateDataCopy == null || vchTemplateDataCopy.isEmpty()) {
                continue;
            }
            // Defaults used when no template row has both values: creator 0 and the current time.
            Object creatoid = 0L;
            Object modifyTime = new Date();
            // Takes the first row that has both a creator and a modify time, so the two values
            // always come from the same template.
            for (Row rowTemplate : vchTemplateData) {
                if (rowTemplate.get("fcreatorid") == null || rowTemplate.get("fmodifytime") == null) {
                    continue;
                }
                creatoid = rowTemplate.get("fcreatorid");
                modifyTime = rowTemplate.get("fmodifytime");
                break;
            }

            // 获取实体对应的业务应用ID
            DataSet entitySourceData = getEntitSourceData(objecttypeId);
            Object bizappid = "";
            Object billName = "";
            // With several rows the last one wins; null values become empty strings. The query
            // keeps only the zh_CN name.
            for (Row rowentitySource : entitySourceData) {
                bizappid = rowentitySource.get("fbizappid") == null ? "" : rowentitySource.get("fbizappid");
                billName = rowentitySource.get("fname") == null ? "" : rowentitySource.get("fname");
            }
            // 根据操作KEY获取对应的操作名称
            Object operationName = getOperationName(objecttypeId, operationKey);
            // A new event id is drawn only when no existing event was found; otherwise uniqueFid
            // already holds the reused one.
            if (uniqueFlag) {
                uniqueFid = DBServiceHelper.genLongIds("wfs", "t_evt_event", 1)[0];
            }

            // Each processed rule row gets a fresh subscription, linked to either the new or the
            // reused event id.
            Long eventSubId = DBServiceHelper.genLongIds("wfs", "t_evt_subscription", 1)[0];

            if (uniqueFlag) {
                eventparams.add(getEventObject(objecttypeId, operationKey, numberSb, creatoid, modifyTime, bizappid, operationName, uniqueFid));
                eventZhparams.add(getEventLObject(uniqueFid, billName, operationName));
            }
            eventSubparams.add(getEventSubObject(objecttypeId, operationKey, numberSb, creatoid, modifyTime, bizappid, operationName,
                    uniqueFid, billName, eventSubId));
            eventSubZhparams.add(getEventLSubObject(eventSubId, billName, operationName));

        }
        // Logged before writing, so the planned changes are recorded even if the inserts fail.
        log.info("delete t_meta_opbizruleset param:{}", paramsList);
        log.info("insert t_evt_event param:{}", eventparams);
        log.info("insert t_evt_event_L param:{}", eventZhparams);
        log.info("insert t_evt_subscription param:{}", eventSubparams);
        log.info("insert t_evt_subscription_L param:{}", eventSubZhparams);
        // Runs once after the loop, so nothing is written until every rule row has been read.
        insertEvent(paramsList, eventparams, eventZhparams, eventSubparams, eventSubZhparams);

    }

    /**
     * 查询实体对应的bizappid，name
     *
     * @param objecttypeId
     * @return
     */
    private DataSet getEntitSourceData(String objecttypeId) {
        Object[] sourceBill = new Object[]{objecttypeId};
        DBRoute meta = DBRoute.of("sys.meta");
        // Only the zh_CN row of the localized table is joined, which supplies the bill name.
        String entitySourceSql = "select A.fbizappid,B.fname from t_meta_mainentityinfo A " +
                "JOIN t_meta_mainentityinfo_L B ON B.FId=A.FId AND B.FLocaleId='zh_CN' and A.fid = ?";
        DataSet entitySourceData = DB.queryDataSet(VchTemplateBuildWayUpgradeService.class.getName(), meta, entitySourceSql, sourceBill);
        return entitySourceData;
    }

    /**
     * 查询凭证模板creatorid，modifytime
     *
     * @param objecttypeId
     * @param operationKey
     * @return
     */
    private DataSet getVchTemplateData(String objecttypeId, String operationKey) {
        // Only templates that are enabled and have fbuildvchgen set to '1' count as real-time
        // voucher generation.
        String vchTemplateSql = "select fcreatorid,fmodifytime,fname from t_ai_vchtemplate where fsourcebill = ? and foper = ? and fenable = '1' and fbuildvchgen = '1' ";
        Object[] sourceBills = new Object[]{objecttypeId, operationKey};
        DBRoute ai = DBRoute.of("ai");
        DataSet vchTemplateData = DB.queryDataSet(VchTemplateBuildWayUpgradeService.class.getName(), ai, vchTemplateSql, sourceBills);
        return vchTemplateData;
    }

    /**
     * Numbers have the form objecttypeId.operationKey, as built in upgrade.
     */
    private DataSet getUniqueEventData(String fnumber) {
        DBRoute eventwfs = DBRoute.of("wfs");
        String uniqueEventSql = "SELECT fid FROM t_evt_event t where fnumber = ? ";
        DataSet vchTemplateData = DB.queryDataSet(VchTemplateBuildWayUpgradeService.class.getName(), eventwfs, uniqueEventSql, new Object[]{fnumber});
        return vchTemplateData;
    }

    /**
     * 将数据新增进数据库
     *
     * @param paramsList
     * @param eventparams
     * @param eventZhparams
     * @param eventSubparams
     * @param eventSubZhparams
     * @throws Exception
     */
    private void insertEvent(List<Object[]> paramsList, List<Object[]> eventparams, List<Object[]> eventZhparams, List<Object[]> eventSubparams, List<Object[]> eventSubZhparams) throws Exception {

        // All four inserts share one new transaction; on failure it is marked for rollback and the
        // exception is rethrown, so the deletes below never run.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DBRoute eventwfs = DBRoute.of("wfs");

                // Each batch runs only when it has rows, since reused events add nothing to the
                // event lists.
                if (!eventparams.isEmpty()) {
                    String insertEvent = "INSERT INTO t_evt_event(fcreater,fmodifier,fsource,fentity,fispreinsdata,fismodified,fstatus,fnumber,fscene,fcreatedate,fmodifydate,fopernumber,foperation,ftype,FId,fdescription)" +
                            " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                    DB.executeBatch(eventwfs, insertEvent, eventparams);
                }
                if (!eventZhparams.isEmpty()) {
                    String insertEventL = "INSERT INTO t_evt_event_L(FId,fdescription,fname,FLocaleId,Fpkid) VALUES (?,?,?,?,?)";

                    DB.executeBatch(eventwfs, insertEventL, eventZhparams);
                }
                if (!eventSubparams.isEmpty()) {
                    String insertEventSub = "INSERT INTO t_evt_subscription(fmodifier,fcreater,fservice,fevent,fismodified,fispreinsdata,fexecutor,fexecutorvalue,fstatus," +
                            "ferrornotify,fnotifytext,fservicenumber,feventnumber,ftimingstrategy,fsequence,fmodifydate,fcreatedate,ferrorstrategy,fcondition,fexpression," +
                            "fisconcurrent,fname,fnumber,fserviceconfig,FId) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                    DB.executeBatch(eventwfs, insertEventSub, eventSubparams);
                }

                if (!eventSubZhparams.isEmpty()) {
                    String insertEventSubL = "INSERT INTO t_evt_subscription_L(FId,fname,FLocaleId,Fpkid) VALUES (?,?,?,?)";

                    DB.executeBatch(eventwfs, insertEventSubL, eventSubZhparams);
                }
            } catch (Exception e) {
                // 出现异常手动回滚事务，并抛出异常
                txHandle.markRollback();
                log.error(e);
                throw e;
            }
        }

        // Deletes get their own transaction after the inserts have completed; entries are removed
        // before their headers, using the same fid parameters.
        try (TXHandle txHandle1 = TX.requiresNew()) {
            DBRoute meta = DBRoute.of("sys.meta");
            if (!paramsList.isEmpty()) {
                String rulesetentrySql = "DELETE FROM t_meta_opbizrulesetentry WHERE fid = ? ";
                String rulesetSql = "DELETE FROM t_meta_opbizruleset WHERE fid = ? ";
                DB.executeBatch(meta, rulesetentrySql, paramsList);
                DB.executeBatch(meta, rulesetSql, paramsList);
            }
        }
    }

    /**
     * 获取操作名称
     *
     * @param objecttypeId
     * @param operationKey
     * @return
     */
    private Object getOperationName(String objecttypeId, String operationKey) {
        // Reads the operation's metadata rows, keyed by entity number and operation key, whose
        // fdata column holds JSON.
        DBRoute meta = DBRoute.of("sys.meta");
        Object[] metaMntityParam = new Object[]{objecttypeId, operationKey};
        String metaMntitySql = "select fdata from T_META_ENTITY where fnumber=? and fkey=? and ftype=13 ";
        DataSet metaMntityData = DB.queryDataSet(VchTemplateBuildWayUpgradeService.class.getName(), meta, metaMntitySql, metaMntityParam);
        // Falls back to the operation key when there is no row, no name map or no zh_CN entry; the
        // first row with a name map decides, e.g. {"name":{"zh_CN":"Audit"}} yields "Audit".
        Object operationName = operationKey;
        for (Row metaMntitySource : metaMntityData) {
            if (null == metaMntitySource.get("fdata")) {
                continue;
            }
            String fdata = (String) metaMntitySource.get("fdata");
            Map<String, Object> fromJsonMap = (Map<String, Object>) SerializationUtils.fromJsonString(fdata, Map.class);
            if (null == fromJsonMap.get("name")) {
                continue;
            }
            Map<String, Object> nameMap = (Map<String, Object>) fromJsonMap.get("name");
            operationName = nameMap.get("zh_CN") == null ? operationKey : nameMap.get("zh_CN");
            break;
        }
        return operationName;
    }

    /**
     * table t_evt_subscription_L数据
     *
     * @param eventSubId
     * @param billName
     * @param operationName
     * @return
     */
    private Object[] getEventLSubObject(Long eventSubId, Object billName, Object operationName) {
        // Positions match the t_evt_subscription_L insert: FId, fname, FLocaleId, Fpkid.
        Object[] eventSubZh = new Object[4];
        eventSubZh[0] = eventSubId;
        // 非国际化主键
        String fpkSubId = DBServiceHelper.genStringId();
        StringBuilder nameSubSb = new StringBuilder();
        // Built as billName.operationName plus the localized suffix, the same text used for the
        // subscription's own fname.
        nameSubSb.append(billName).append(DEMOT).append(operationName).append(DEMOT).append(ResManager.loadKDString("执行操作", "VchTemplateBuildWayUpgradeService_0", "fi-ai-upgradeservice"));
        eventSubZh[1] = nameSubSb.toString();
        eventSubZh[2] = "zh_CN";
        eventSubZh[3] = fpkSubId;
        return eventSubZh;
    }

    /**
     * table t_evt_subscription数据
     *
     * @param objecttypeId
     * @param operationKey
     * @param numberSb
     * @param creatoid
     * @param modifyTime
     * @param bizappid
     * @param operationName
     * @param eventId
     * @param billName
     * @param eventSubId
     * @return
     */
    private Object[] getEventSubObject(String objecttypeId, String operationKey, StringBuilder numberSb, Object creatoid,
                                       Object modifyTime, Object bizappid, Object operationName, Long eventId, Object billName, Long eventSubId) {
        // Index i fills the i-th column of the t_evt_subscription insert, from fmodifier at 0 to
        // FId at 24.
        Object[] eventSub = new Object[25];
        eventSub[0] = creatoid;
        eventSub[1] = creatoid;
        // 默认服务
        eventSub[2] = 915117758415374336L;
        eventSub[3] = eventId;
        // 是且只能是1
        eventSub[4] = 1;
        // 是且只能是 1
        eventSub[5] = 1;
        eventSub[6] = "";
        eventSub[7] = "";
        // 默认值是 启用 是且只能是 1
        eventSub[8] = 1;
        eventSub[9] = "";
        eventSub[10] = "";
        // fservicenumber; the matching fserviceconfig JSON at index 23 names the operation to run.
        eventSub[11] = "executeOperation";
        StringBuilder eventNumber = new StringBuilder();
        eventNumber.append(objecttypeId).append(DEMOT).append(operationKey);
        // feventnumber repeats the event number objecttypeId.operationKey, tying the subscription
        // to its event by number as well as by id.
        eventSub[12] = eventNumber.toString();
        eventSub[13] = "";
        // 是且只能是 0
        eventSub[14] = 0;
        eventSub[15] = modifyTime;
        eventSub[16] = modifyTime;

        // ferrorstrategy; fsequence at 14 and fisconcurrent at 20 are fixed values.
        eventSub[17] = "retry";
        eventSub[18] = "";
        eventSub[19] = "";
        // 是且只能是 1
        eventSub[20] = 1;
        StringBuilder nameSubSb = new StringBuilder();
        nameSubSb.append(billName).append(DEMOT).append(operationName).append(DEMOT).append(ResManager.loadKDString("执行操作", "VchTemplateBuildWayUpgradeService_0", "fi-ai-upgradeservice"));
        eventSub[21] = nameSubSb.toString();
        StringBuilder fNumber = new StringBuilder();
        // fnumber is voucher.objecttypeId.operationKey.executeOperation cut to 50 characters;
        // "ab.save" gives "voucher.ab.save.executeOperation", 32 characters, kept whole, while a
        // longer result loses its tail.
        fNumber.append("voucher").append(DEMOT).append(eventNumber).append(DEMOT).append("executeOperation");
        String fnumber = "";
        if (fNumber.length() > 50) {
            fnumber = fNumber.substring(0, 50);
        } else {
            fnumber = fNumber.toString();
        }
        eventSub[22] = fnumber;
        String kdString1 = ResManager.loadKDString("执行当前实体的操作。", "VchTemplateBuildWayUpgradeService_1", "fi-ai-upgradeservice");
        String kdString2 = ResManager.loadKDString("生成凭证。", "VchTemplateBuildWayUpgradeService_2", "fi-ai-upgradeservice");
        // filtergridap is itself a JSON string inside this JSON, so its quotes are escaped twice
        // in the Java source; the localized texts are inserted without escaping.
        String explainStr = "{\"relationdesc\":\"" + kdString1 + "\",\"optype\":\"cosmic\",\"entityrange\":\"currententity\",\"operationname\":\""
                + kdString2 + "\",\"filtergridap\":\"{\\\"filterRow\\\":[],\\\"forList\\\":false}\",\"evententity\":\"" + objecttypeId
                + "\",\"operation\":\"generatevoucher\"}";
        eventSub[23] = explainStr;
        eventSub[24] = eventSubId;
        return eventSub;
    }

    /**
     * table t_evt_event_L数据
     *
     * @param eventId
     * @param billName
     * @param operationName
     * @return
     */
    private Object[] getEventLObject(Long eventId, Object billName, Object operationName) {
        // Filled out of order, but positions match t_evt_event_L: FId, fdescription, fname,
        // FLocaleId, Fpkid.
        Object[] objectZh = new Object[5];
        objectZh[0] = eventId;
        // 非国际化主键
        String fpkId = DBServiceHelper.genStringId();
        objectZh[4] = fpkId;
        objectZh[3] = "zh_CN";
        StringBuilder nameSb = new StringBuilder();
        // The event name is billName.operationName, without the suffix that subscription names
        // carry.
        nameSb.append(billName).append(DEMOT).append(operationName);
        objectZh[2] = nameSb.toString();

        objectZh[1] = ResManager.loadKDString("凭证模板删除实时生成凭证功能时，原实时生成凭证的数据，自动生成业务事件。",
                "VchTemplateBuildWayUpgradeService_3", "fi-ai-upgradeservice");
        return objectZh;
    }

    /**
     * table t_evt_event数据
     *
     * @param objecttypeId
     * @param operationKey
     * @param numberSb
     * @param creatoid
     * @param modifyTime
     * @param bizappid
     * @param operationName
     * @param eventId
     * @return
     */
    private Object[] getEventObject(String objecttypeId, String operationKey, StringBuilder numberSb, Object creatoid, Object modifyTime,
                                    Object bizappid, Object operationName, Long eventId) {
        // Positions follow the t_evt_event column list: creator and modifier at 0 and 1, dates at
        // 9 and 10, FId at 14 and description at 15.
        Object[] object = new Object[16];
        object[0] = creatoid;
        object[1] = creatoid;
        object[9] = modifyTime;
        object[10] = modifyTime;
        // 业务应用ID
        object[2] = bizappid;
        // objecttypeId
        object[3] = objecttypeId;
        // 预置数据，固定值1
        object[4] = 1;
        // 固定值1
        object[5] = 1;
        // 状态，固定值1
        object[6] = 1;
        // number = fobjecttypeid.foperationkey
        object[7] = numberSb.toString();
        // 场景
        object[8] = "operate";
        // operation
        object[11] = operationKey;
        // operationname
        object[12] = operationName;
        // 默认值为统一事件
        object[13] = "cosmic";
        object[14] = eventId;
        // 描述
        object[15] = ResManager.loadKDString("凭证模板自动升级。", "VchTemplateBuildWayUpgradeService_4", "fi-ai-upgradeservice");
        return object;
    }

}
