/*
 * Acquires and releases voucher-generation data locks in batches through a `DataMutex` client,
 * always under one fixed group and operation key. The core routine requests every lock key once
 * and buffers the failures. For each failure it reads the lock info, builds a message naming the
 * holder, and reports or logs it. Keys locked for more than 60 minutes are force-released and
 * requested once more, and whatever still fails is final. Event entities (`ai_event` or a `fah_e_`
 * prefix) are locked under `ai_event`, with keys derived from each event's class and number, and
 * are mapped back to bill ids. When the control panel disables mutex locking, the public methods
 * pass their input through (an empty set for null or empty input) and release nothing.
 */
package kd.fi.ai.dap;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.mservice.builder.reporter.DapReportUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

/**
 * 互斥锁功能工具类
 *
 **/
public class MutexRequireUtil {
    private static Log logger = LogFactory.getLog(MutexRequireUtil.class);
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Shared formatter used only to print the lock time inside failure messages.
     */
    private static SimpleDateFormat timesdf = new SimpleDateFormat(TIME_FORMAT);

    // 互斥锁实体标识
    private static final String MUTEX_DATAOBJID = "dataObjId";
    private static final String MUTEX_GROUPID = "groupId";
    private static final String MUTEX_ENTITYKEY = "entityKey";
    private static final String MUTEX_OPERATIONKEY = "operationKey";
    private static final String MUTEX_ISSTRICT = "isStrict";

    // 事件单据标识
    private static final String AIEVENT = "ai_event";

    // 互斥锁实体key
    private static final String NET_GROUP = "buildvoucherservice";// 群组
    /**
     * Every parameter map built here carries this group and operation, so acquire and release
     * always address the same lock entries.
     */
    private static final String OPERATION_KEY = "generatevoucher";// 操作

    // 成功ID位置
    private static final int Success_ID = 0;
    // 失败ID位置
    private static final int Failed_ID = 1;

    // 尝试占用失败的lockKey位置
    private static final int TryLock_Failed_LockKey = 0;
    // 尝试占用失败的原始ID位置
    private static final int TryLock_Failed_OriginalId = 1;

    // 申请互斥锁是否强制
    private static final boolean Mutex_Strict = true;

    /**
     * 互斥中心重要方法 尝试batch占用锁id，并可以自动释放超过一定时间的锁
     * 每次占用失败后释放超过60分钟未处理的锁，然后重新占用，如锁仍旧被占用则为失败。
     *
     * @param outputTarget 输出成功的锁id或成功的原始id集合
     * @param entityKey 待操作列表实体Key
     * @param objectLockKeys 待申请的锁id集合
     * @param lockKeyToObjectIdConvertor 锁id和原始id的转换器
     * @param failedInfoCollector 失败信息收集器
     * @param failedReportFunc 单据失败报告功能
     * @param <T> 失败信息收集的类型，由failedInfoCollector决定
     */
    protected static <T> void __eventRequireMutex(Set outputTarget, String entityKey,
                                                  Set objectLockKeys,
                                                  Function<String, Object> lockKeyToObjectIdConvertor,
                                                  BiFunction<String, Collection, T> failedInfoCollector,
                                                  BiConsumer<T, PairTuple<Object, String>> failedReportFunc) {

        // Empty input returns without touching `outputTarget`.
        if (CollectionUtils.isEmpty(objectLockKeys)) {
            return;
        }
        // The collector builds the object that the report function later receives, so they are
        // only meaningful together; a mismatched pair is rejected before any lock is taken.
        if ((failedInfoCollector == null && failedReportFunc != null)
                || (failedInfoCollector != null && failedReportFunc == null)) {
            throw new IllegalArgumentException("failed Information Collector and" +
                    " Fail Report Function " +
                    "should either both be null or all have value!");
        }

        // Without a converter, the output and the failure messages use the raw lock keys instead
        // of original ids.
        boolean needConvertId = lockKeyToObjectIdConvertor != null;

        /* 用户id缓存，方便后续继续使用 */
        Map<Long, String> userName = new HashMap<>(2);
        /* 待申请的数据对象集合 */
        Collection reqObjIds = new LinkedList<>(objectLockKeys);

        /* 锁id集合缓存 */
        List<Object>[] lockResultKeys = new List[2];
        // Index `Success_ID` collects acquired keys and index `Failed_ID` collects keys that
        // finally failed.
        for (int i = 0; i < lockResultKeys.length; i++) {
            lockResultKeys[i] = new LinkedList<>();
        }
        // Index 0 holds keys that failed on the first pass; index 1 holds their original ids in
        // the same order, so the two lists can be walked in step later.
        List<Object>[] lockKeyBuffer = new List[2];
        for (int i = 0; i < lockKeyBuffer.length; i++) {
            lockKeyBuffer[i] = new LinkedList<>();
        }

        /* 原始ID集合缓存-互斥锁所归属的单据id */
        List<Object>[] originalIds = new List[3];
        if (needConvertId) {
            for (int i = 0; i < originalIds.length; i++) {
                originalIds[i] = new LinkedList<>();
            }
        }

        /* 是否进入重试模式 */
        boolean retryMode = false;
        /* 记录当前时间 */
        long now = System.currentTimeMillis();
        Object _originalId = null;

        // The client is closed when the loop ends; a failure while closing also reaches the catch
        // below.
        try (DataMutex dataMutex = DataMutex.create()) {

            // 尝试申请互斥锁（batch操作）
            while (!reqObjIds.isEmpty()) {

                // The result map is keyed by the `dataObjId` string sent in each parameter map, so
                // the converter receives the string form of the key.
                for (Map.Entry<String, Boolean> mutexItem :
                        dataMutex.batchrequire(batchBuildMutexRequiredParamMap(reqObjIds, entityKey, Mutex_Strict))
                                .entrySet()) {

                    String _lockKey = mutexItem.getKey();
                    if (needConvertId) {
                        _originalId = lockKeyToObjectIdConvertor.apply(_lockKey);
                    }

                    if (mutexItem.getValue()) {//占用成功
                        lockResultKeys[Success_ID].add(_lockKey);
                        if (needConvertId) {
                            originalIds[Success_ID].add(_originalId);
                        }
                        continue;
                    } else {//占用失败
                        // Only the second request runs in retry mode, so a key refused there is
                        // not checked for staleness again.
                        if (retryMode) {//重试模式
                            lockResultKeys[Failed_ID].add(_lockKey);
                            if (needConvertId) {
                                originalIds[Failed_ID].add(_originalId);
                            }
                            continue;
                        }
                        // On the first pass a refused key is only buffered, because it may turn
                        // out to be stale and releasable.
                        lockKeyBuffer[0].add(_lockKey);
                        if (needConvertId) {
                            lockKeyBuffer[1].add(_originalId);
                        }
                    }
                }

                // 没有可重试的锁，直接退出循环(任务结束)
                if (lockKeyBuffer[TryLock_Failed_LockKey].isEmpty()) {
                    // All keys were acquired on this pass. The loop therefore makes at most two
                    // `batchrequire` calls: the initial one and one retry.
                    break;
                }

                // The request list is rebuilt below from the stale keys alone.
                reqObjIds.clear();

                // The collector is called once per round with the failed original ids, or the
                // failed lock keys when nothing is converted.
                T failedInfos = failedInfoCollector != null ? failedInfoCollector.apply(entityKey, lockKeyBuffer[needConvertId
                        ? TryLock_Failed_OriginalId : TryLock_Failed_LockKey]) : null;

                Iterator originalIdIter = needConvertId ? lockKeyBuffer[TryLock_Failed_OriginalId].iterator()
                        : Collections.EMPTY_LIST.iterator();

                for (Object lockKey : lockKeyBuffer[TryLock_Failed_LockKey]) {

                    // Without conversion, the lock key itself identifies the object in reports.
                    Object _curOriginalId = needConvertId ? originalIdIter.next() : lockKey;
                    // 检查是否符合解开条件
                    if (checkCanAutoReleaseLockId(dataMutex.getLockInfo(lockKey.toString(), NET_GROUP, entityKey),
                            _curOriginalId, entityKey, now,
                            60, userName,
                            msg -> {
                                // The message is delivered for every buffered key, including ones
                                // judged stale and retried.
                                if (failedReportFunc != null) {
                                    failedReportFunc.accept(failedInfos,
                                            new PairTuple<>(_curOriginalId, msg));
                                } else {
                                    logger.info(msg);
                                }
                            })) {
                        // A stale key is queued for forced release and a second request.
                        reqObjIds.add(lockKey);
                        continue;
                    }
                    // A lock younger than the limit, or one with no lock info, counts as a final
                    // failure.
                    lockResultKeys[Failed_ID].add(lockKey);
                    if (needConvertId) {
                        originalIds[Failed_ID].add(_curOriginalId);
                    }
                }

                // No key was stale, so nothing is released or retried.
                if (reqObjIds.isEmpty()) {
                    break;
                }

                // 自动释放超过指定时间的锁，如果没有释放，再次加锁时仍旧加锁失败
                batchReleaseForScheme(dataMutex, reqObjIds, entityKey);

                // 进入重试模式
                retryMode = true;

                // Clearing the buffer stops first-pass failures from being checked again in the
                // retry round.
                lockKeyBuffer[TryLock_Failed_LockKey].clear();
                if (needConvertId) {
                    lockKeyBuffer[TryLock_Failed_OriginalId].clear();
                }
            }

            // 互斥锁异常
        } catch (Exception e) {
            /*因为有可能获取到互斥锁,所以还是需要释放互斥锁*/
            batchReleaseForScheme(lockResultKeys[Success_ID], entityKey);
            // Any locks already acquired are released first through a new client, then the error
            // is rethrown as a `KDException` carrying the message.
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                    String.format(ResManager.loadKDString("申请互斥锁出错;err:%s", "MutexRequireUtil_4",
                            "fi-ai-mservice", new Object[0]), e.getMessage()));
            throw new KDException(e, ec);
        }

        // Results are written only after the loop ends normally, so an exception leaves
        // `outputTarget` unchanged.
        outputTarget.addAll(needConvertId ? originalIds[Success_ID] :
                lockResultKeys[Success_ID]);
    }

    /**
     * 检查是否可以解开互斥，并包装输出日志。
     * 条件（状态判断）：被锁定超过指定相隔时间（分钟）
     *
     * @param lockInfo          锁信息
     * @param failID            失败的id（根据传入方法的产生逻辑，可能传入的是互斥锁id，也可能是原始的对象id）
     * @param entityKey         实体标识
     * @param now               当前时间
     * @param minute            相隔量
     * @param userNameCahceMap  用户姓名缓存
     * @param errorMsgConsumer  错误信息消费
     * @return 是否可以自动释放
     */
    private static boolean checkCanAutoReleaseLockId(Map<String, String> lockInfo, Object failID,
                                                     String entityKey,
                                                     long now, int minute,
                                                     Map<Long, String> userNameCahceMap, Consumer<String> errorMsgConsumer) {
        // Stays false when there is no lock info or no lock time.
        boolean canRelease = false;
        StringBuilder sb = new StringBuilder();
        if (lockInfo != null) {
            // A missing or non-numeric `userid` throws `NumberFormatException`, which the caller
            // turns into a `KDException`.
            Long userid = Long.valueOf(lockInfo.get("userid"));
            String timeStr = lockInfo.get("lockedTime");
            long timeL = 0;
            if (timeStr != null) {
                timeL = Long.parseLong(timeStr);
                // With `minute` = 60 the limit is 3,600,000 ms. A lock taken 61 minutes earlier is
                // 3,660,000 ms old, which exceeds the limit, so it can be released; a lock exactly
                // 60 minutes old cannot.
                if (now - timeL > minute * 60 * 1000) {
                    logger.info("{} billId:{} locked more than 1 hour,automatically unlocked.", entityKey, failID);
                    canRelease = true;
                    // With no consumer, the message is not built at all.
                    if (errorMsgConsumer == null) {
                        return canRelease;
                    }
                }
            }

            sb.append(ResManager.loadKDString("该对象被用户", "MutexRequireUtil_0", "fi-ai-mservice", new Object[0]));
            sb.append(getName(userNameCahceMap, userid));
            // A `timeL` of 0 means no lock time was recorded, so the time clause is left out.
            if (timeL != 0) {
                sb.append(ResManager.loadKDString("在", "MutexRequireUtil_1", "fi-ai-mservice", new Object[0]))
                        .append(timesdf.format(new Date(timeL)));
            }
            sb.append(ResManager.loadKDString("锁定", "MutexRequireUtil_2", "fi-ai-mservice", new Object[0]));
        } else {
            // With no lock info, the holder and time are unknown, so a generic message is used and
            // `canRelease` stays false.
            sb.append(ResManager.loadKDString("该对象被用户锁定", "MutexRequireUtil_3",
                    "fi-ai-mservice", new Object[0]));
        }
        // Reached whenever the early return above is not taken, whether or not the lock can be
        // released.
        errorMsgConsumer.accept(sb.toString());
        return canRelease;
    }

    /**
     * 批量申请锁id，传过来的锁id集合中的单据如果已经被其他用户锁定，则不属于该次锁的范围内，最后返回成功申请锁的锁id
     * 默认操作key为generatevoucher，群组key为buildvoucherservice
     *
     * @param entityKey    待操作列表实体Key
     * @param targetObjectIds 待申请的锁id集合
     * @return {@link java.util.Set<java.lang.Object>} 成功申请的锁id集合
     */
    public static Set<Object> eventRequireMutex(String entityKey, Set<String> targetObjectIds) {

        // When disabled, the input is copied into a new set, with null treated as empty.
        if (!isMutexLock_Enabled()) {
            if (targetObjectIds == null || targetObjectIds.isEmpty()) {
                return Collections.emptySet();
            }
            return targetObjectIds.stream().collect(Collectors.toSet());
        }

        Set<Object> result = new HashSet<>(targetObjectIds.size());
        // No converter and no collector are passed, so the result holds the acquired lock keys and
        // failures are only logged.
        __eventRequireMutex(result, entityKey, targetObjectIds, null, null, null);
        return result;
    }

    private static boolean isAiEventData(String entityKey) {
        // Any key starting with `fah_e_` is treated as event data and locked under `ai_event`.
        return AIEVENT.equals(entityKey) || entityKey.startsWith("fah_e_");
    }

    /**
     * 批量申请互斥锁，返回互斥锁申请成功的单据id
     *
     * @param entityKey 实体名称
     * @param billIds   单据id列表
     * @return 互斥锁申请成功的对象
     */
    public static Set<Long> requireMutex(String entityKey, Set<Long> billIds) {

        if (!isMutexLock_Enabled()) {
            // When disabled, the same set instance is returned, not a copy.
            return billIds;
        }

        /* 是否生成事件 */
        boolean aiEventData = isAiEventData(entityKey);
        Set<Long> result = new HashSet<>(billIds.size());

        // 针对于ai_event做额外处理
        if (aiEventData) {
            // Only bills matching the status filter get a lock key; any others are never locked
            // and never appear in the result.
            Map<String, Long> lockIdToBillIdLookupMap = buildEventIdLockIdMap(billIds);
            // Locks, and the failed-object lookup, use `AIEVENT`, while reports are saved under
            // the caller's `entityKey`. The converter maps each lock key back to its bill id.
            __eventRequireMutex(result, AIEVENT, lockIdToBillIdLookupMap.keySet(),
                    k -> lockIdToBillIdLookupMap.get(k),
                    (_entityKey, failedIds) -> loadFailedObject(_entityKey, failedIds),
                    (map, en) -> DapReportUtil.saveReport(entityKey,
                            new DynamicObject[]{
                                    map.get(en.getKey())}, en.getValue(), "", ""));
            return result;
        }

        // Bill ids are locked directly; the returned string keys are parsed back into `Long` for
        // the result.
        __eventRequireMutex(result,
                entityKey, billIds,
                k -> Long.valueOf(k),
                (_entityKey, failedIds) -> loadFailedObject(_entityKey, failedIds),
                (map, en) -> DapReportUtil.saveReport(entityKey,
                        new DynamicObject[]{
                                map.get(en.getKey())}, en.getValue(), "", ""));
        return result;
    }

    /**
     * 按每批2000个单据分批尝试申请互斥锁
     *
     * @param entityKey 实体名称
     * @param billids   单据id列表
     * @return 互斥锁申请成功的单据id
     */
    public static Set<Long> requireMutexBatch(String entityKey, Set<Long> billids) {

        if (CollectionUtils.isEmpty(billids)) {
            return Collections.emptySet();
        }

        Set<Long> result = new HashSet<>(billids.size());

        // Each chunk of at most 2000 ids gets its own request, stale check and retry cycle.
        for (Set<Long> s : DapBuildVoucherCommonUtil.splitSet(billids, 2000)) {
            result.addAll(requireMutex(entityKey, s));
        }
        return result;
    }

    /**
     * 批量申请互斥锁，返回互斥锁申请成功的对象
     *
     * @param billids   部分单据id列表，元素按字符串转换为long处理
     * @param entityKey 实体名称
     * @return 互斥锁申请成功的对象
     */
    public static Set<Object> requireMutex(Set<Object> billids, String entityKey) {
        // Each element is parsed from its string form, so a non-numeric value throws
        // `NumberFormatException`.
        Set<Long> bills = new HashSet<>(billids.size());
        for (Object o : billids) {
            bills.add(Long.valueOf(o.toString()));
        }
        // The result contains `Long` bill ids typed as `Object`.
        return requireMutex(entityKey, bills).stream().collect(Collectors.toSet());
    }

    /**
     * 释放需要 生单互斥的数据对象id
     *
     * @param dataMutex  互斥锁客户端
     * @param lockIDs    id集合
     * @param entityNumber 实体标识
     */
    public static void batchReleaseForScheme(DataMutex dataMutex, Collection<Object> lockIDs, String entityNumber) {

        // When locking is disabled nothing is released, matching the acquire side, which took no
        // locks.
        if (CollectionUtils.isEmpty(lockIDs) || !isMutexLock_Enabled()) {
            return;
        }

        boolean aiEventData = isAiEventData(entityNumber);
        // Event entities are normalised to `ai_event`, the entity they were locked under; the ids
        // passed must then be event lock keys, not bill ids.
        entityNumber = aiEventData ? AIEVENT : entityNumber;
        Map<String, Boolean> releaseResult = dataMutex.batchRelease(
                batchBuildMutexRequiredParamMap(lockIDs, entityNumber, Mutex_Strict));
        // Only refused releases are logged; successful ones are silent.
        if (!releaseResult.isEmpty() && logger.isInfoEnabled()) {
            for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                if (!releaseItem.getValue()) {
                    logger.info("Failed to release the mutex of [{}]", releaseItem.getKey());
                }
            }
        }
    }

    /**
     * 释放需要 生单互斥的数据对象id
     *
     * @param lockIDs    id集合
     * @param entityNumber 实体标识
     */
    public static void batchReleaseForScheme(Collection lockIDs, String entityNumber) {

        // Opens a short-lived client just for this release; only an `IOException` from the client
        // is wrapped.
        try (DataMutex dataMutex = DataMutex.create()) {
            batchReleaseForScheme(dataMutex, lockIDs, entityNumber);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("MUTEX_REQUIRE_ERROR",
                    String.format(ResManager.loadKDString("释放数据对象互斥锁出错%s", "MutexRequireUtil_5",
                            "fi-ai-mservice", new Object[0]), e.getMessage())));
        }
    }

    /**
     * 释放单据互斥锁（如果是事件单据会自动处理生成互斥锁）
     *
     * @param entityNumber 实体标识（可以是事件单据，也可以是其他单据）
     * @param billIds   单据id集合
     */
    public static void batchRelease(String entityNumber, Set<Long> billIds) {
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        if (isAiEventData(entityNumber)) {
            // The event lock keys are rebuilt from a fresh query, so only events matching the
            // status filter are released here.
            batchReleaseForScheme(buildEventIdLockIdMap(billIds).keySet(), AIEVENT);
        } else {
            batchReleaseForScheme(billIds, entityNumber);
        }
    }

    /**
     * Queries events with status `1` and maps each lock key to its bill id.
     */
    private static Map<String, Long> buildEventIdLockIdMap(Set<Long> billIds) {
        Map<String, Long> resultMap = new LinkedHashMap<>(billIds.size());
        try (DataSet set = QueryServiceHelper.queryDataSet(MutexRequireUtil.class.getName(),
                AIEVENT,
                "id,number,eventclass.masterid eventclass",
                new QFilter[]{
                        new QFilter("id", "in", billIds),
                        new QFilter("status", "=", '1')}, null)) {
            for (Row row : set) {
                // The lock key is the class master id followed directly by the event number; if
                // two rows produce the same key, the later row's id is kept.
                resultMap.put(row.getString("eventclass") + row.getString("number"), row.getLong("id"));
            }
        }
        return resultMap;
    }

    /**
     * Loads each failed bill's primary key and bill number fields so reports can reference the
     * bill.
     */
    private static Map<Long, DynamicObject> loadFailedObject(String entityKey, Collection failedIds) {
        String pkKey = EntityMetadataCache.getDataEntityType(entityKey).getPrimaryKey().getName();
        DynamicObject[] billDysColl = BusinessDataServiceHelper.load(entityKey,
                pkKey + "," + DapBuildVoucherCommonUtil.getBillNoFormBill(entityKey),
                new QFilter(pkKey, "in", failedIds).toArray());
        Map<Long, DynamicObject> result = new HashMap<>(failedIds.size());
        for (DynamicObject dy : billDysColl) {
            // Entries are keyed by the `id` field; ids that load nothing have no entry.
            result.put(dy.getLong("id"), dy);
        }
        return result;
    }

    /**
     * 获取用户名称
     *
     * @param userName  缓存map
     * @param userid    用户id
     * @return 用户名称
     */
    private static String getName(Map<Long, String> userName, Long userid) {
        // Each user is looked up once per cache map; an unknown user is cached as an empty string.
        return userName.computeIfAbsent(userid, uid -> {
            DynamicObject userObj = BusinessDataServiceHelper.loadSingle(uid, "bos_user");
            if (userObj != null) {
                return userObj.getString("name");
            }
            return "";
        });

    }

    /**
     * 基于单据id构建传向互斥中心的参数列表，当前方法的互斥实体和操作不可变动。
     *
     * @param dataObjectId 数据值（可以理解为为了封装锁id而存在的）
     * @param isStrict     是否强制
     * @param entityKey    实体标识
     * @return 互斥参数列表
     */
    private static Map<String, Object> buildMutexRequiredParamMap(Object dataObjectId, String entityKey,
                                                                  boolean isStrict) {
        Map<String, Object> requireParam = new HashMap<>(5);
        // The id goes in as a string, which is why `batchrequire` returns string keys.
        requireParam.put(MUTEX_DATAOBJID, dataObjectId.toString());
        requireParam.put(MUTEX_GROUPID, NET_GROUP);
        requireParam.put(MUTEX_ENTITYKEY, entityKey);
        requireParam.put(MUTEX_OPERATIONKEY, OPERATION_KEY);
        requireParam.put(MUTEX_ISSTRICT, isStrict);
        return requireParam;

    }

    private static List<Map<String, Object>> batchBuildMutexRequiredParamMap(Collection dataObjectIds, String entityKey,
                                                                             boolean isStrict) {
        // Null or empty input yields an immutable empty list.
        if (dataObjectIds == null || dataObjectIds.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        List<Map<String, Object>> resultList = new LinkedList<>();
        // One parameter map per id, in the collection's iteration order.
        dataObjectIds.forEach(id -> resultList.add(buildMutexRequiredParamMap(id, entityKey, isStrict)));
        return resultList;
    }

    /**
     * 互斥锁功能是否启用
     *
     * @return 判断结果
     */
    private static boolean isMutexLock_Enabled() {
        // Every public entry point checks this switch before touching the mutex service.
        return FahOptimizeControlPanel.isMutexLock_Enabled();
    }

}
