package kd.fi.v2.fah.converters.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * <b> 编码转ID工具 </b>
 * <p>
 * Turns numbers of base data, assistant data and accounts into ids, within the base data the org
 * can use (no org: no org scope). Use it in three steps: collect every number to convert, call
 * {@link #finishCollect()} to read them with one query per entity, assistant group or account
 * table, then convert. A number that was not collected is read when it is converted.
 * </p>
 * <p>
 * A conversion returns every id found for the number: none when it does not exist, more than one
 * when it is ambiguous. Not thread safe.
 * </p>
 */
public class IDConverterHelper {

    /**
     * Column names read from each query row.
     */
    private static final String Id_Key = "id";
    private static final String Number_Key = "number";

    /**
     * 组织id
     */
    protected final Long orgId;

    /**
     * Numbers collected and not read yet, per entity / assistant group / account table.
     */
    protected final Map<String, Set<String>> pendingBasedataNumbers = new HashMap<>();
    protected final Map<Long, Set<String>> pendingAssistantNumbers = new HashMap<>();
    protected final Map<Long, Set<String>> pendingAccountNumbers = new HashMap<>();

    /**
     * Numbers read, with their ids, per entity / assistant group / account table.
     */
    protected final Map<String, Map<String, List<Object>>> basedataIds = new HashMap<>();
    protected final Map<Long, Map<String, List<Object>>> assistantIds = new HashMap<>();
    protected final Map<Long, Map<String, List<Object>>> accountIds = new HashMap<>();

    /**
     * Numbers read by id, per entity.
     */
    protected final Map<String, Map<Long, String>> basedataNumbers = new HashMap<>();

    /**
     * @param orgId 组织id, may be null
     */
    public IDConverterHelper(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 收集基础资料编码
     */
    public void collectBasedataNumber(String entityNumber, String number) {
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        collect(pendingBasedataNumbers, basedataIds, entityNumber, number);
    }

    /**
     * 收集辅助资料编码
     */
    public void collectAssistantNumber(Long assistantGroupId, String number) {
        if (assistantGroupId == null) {
            return;
        }
        collect(pendingAssistantNumbers, assistantIds, assistantGroupId, number);
    }

    /**
     * 收集科目编码
     */
    public void collectAccountNumber(Long accountTableId, String number) {
        if (accountTableId == null) {
            return;
        }
        collect(pendingAccountNumbers, accountIds, accountTableId, number);
    }

    /**
     * 完成收集：按实体、辅助资料类别、科目表批量查询收集的编码
     */
    public void finishCollect() {
        // Each pending set becomes one query, with the whole set in a single "in" filter.
        for (Map.Entry<String, Set<String>> entry : pendingBasedataNumbers.entrySet()) {
            Map<String, List<Object>> idsByNumber = basedataIds.computeIfAbsent(entry.getKey(), k -> new HashMap<>());
            // Marking before the query gives each number an empty list, so a number with no rows
            // still counts as read.
            prepare(idsByNumber, entry.getValue());
            SysBasePropDataDaoImpl.queryBaseDataPkAndNumber(entry.getKey(), orgId,
                    row -> addId(idsByNumber, row), new QFilter(Number_Key, "in", entry.getValue()));
        }
        pendingBasedataNumbers.clear();

        for (Map.Entry<Long, Set<String>> entry : pendingAssistantNumbers.entrySet()) {
            Map<String, List<Object>> idsByNumber = assistantIds.computeIfAbsent(entry.getKey(), k -> new HashMap<>());
            prepare(idsByNumber, entry.getValue());
            List<QFilter> filters = new ArrayList<>(4);
            filters.add(new QFilter("group.id", "=", entry.getKey()));
            filters.add(new QFilter(Number_Key, "in", entry.getValue()));
            // Only enabled assistant data is returned, so a disabled entry reads as not found.
            filters.add(new QFilter("enable", "=", "1"));
            // With no org, the assistant data query is not narrowed by org.
            if (orgId != null) {
                filters.add(SysBasePropDataDaoImpl.getAssistantDataFilter(entry.getKey(), orgId));
            }
            SysBasePropDataDaoImpl.queryAssistantPkAndNumber(row -> addId(idsByNumber, row),
                    filters.toArray(new QFilter[0]));
        }
        pendingAssistantNumbers.clear();

        for (Map.Entry<Long, Set<String>> entry : pendingAccountNumbers.entrySet()) {
            Map<String, List<Object>> idsByNumber = accountIds.computeIfAbsent(entry.getKey(), k -> new HashMap<>());
            prepare(idsByNumber, entry.getValue());
            SysBasePropDataDaoImpl.queryAccountPkAndNumber(orgId, row -> addId(idsByNumber, row),
                    new QFilter("accounttable.id", "=", entry.getKey()),
                    new QFilter(Number_Key, "in", entry.getValue()));
        }
        pendingAccountNumbers.clear();
    }

    /**
     * 基础资料编码转ID
     */
    public List<Object> convertBasedataNumber(String entityNumber, String number) {
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(number)) {
            return Collections.emptyList();
        }
        // finishCollect reads every pending number, not only this one, so a convert call also
        // reads whatever was collected before it.
        if (!isRead(basedataIds, entityNumber, number)) {
            collectBasedataNumber(entityNumber, number);
            finishCollect();
        }
        return getIds(basedataIds, entityNumber, number);
    }

    /**
     * 辅助资料编码转ID
     */
    public List<Object> convertAssistantNumber(Long assistantGroupId, String number) {
        if (assistantGroupId == null || StringUtils.isEmpty(number)) {
            return Collections.emptyList();
        }
        if (!isRead(assistantIds, assistantGroupId, number)) {
            collectAssistantNumber(assistantGroupId, number);
            finishCollect();
        }
        return getIds(assistantIds, assistantGroupId, number);
    }

    /**
     * 科目编码转ID
     */
    public List<Object> convertAccountNumber(Long accountTableId, String number) {
        if (accountTableId == null || StringUtils.isEmpty(number)) {
            return Collections.emptyList();
        }
        if (!isRead(accountIds, accountTableId, number)) {
            collectAccountNumber(accountTableId, number);
            finishCollect();
        }
        return getIds(accountIds, accountTableId, number);
    }

    /**
     * 基础资料ID转编码, e.g. the number of an assistant data group for a message
     *
     * @return the number, or null when the id is not found
     */
    public String convertToBaseDataNumber(String entityNumber, Long id) {
        if (StringUtils.isEmpty(entityNumber) || id == null) {
            return null;
        }
        Map<Long, String> numbersById = basedataNumbers.computeIfAbsent(entityNumber, k -> new HashMap<>());
        if (!numbersById.containsKey(id)) {
            Set<Long> ids = Collections.singleton(id);
            // A null result is cached too, so an id that is not found is not queried again.
            numbersById.put(id, IDConvertNumberHelper.queryBaseDataNumbers(entityNumber, ids, orgId).get(id));
        }
        return numbersById.get(id);
    }

    private <K> void collect(Map<K, Set<String>> pending, Map<K, Map<String, List<Object>>> read, K key, String number) {
        if (StringUtils.isEmpty(number)) {
            return;
        }
        // A number already read, found or not, is not queued again, and the set drops repeats, so
        // each number is queried once.
        Map<String, List<Object>> idsByNumber = read.get(key);
        if (idsByNumber != null && idsByNumber.containsKey(number)) {
            return;
        }
        pending.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(number);
    }

    /**
     * Marks every number as read, so numbers that are not found are not queried again.
     */
    private static void prepare(Map<String, List<Object>> idsByNumber, Set<String> numbers) {
        for (String number : numbers) {
            idsByNumber.computeIfAbsent(number, k -> new ArrayList<>(1));
        }
    }

    private static void addId(Map<String, List<Object>> idsByNumber, Map<String, Object> row) {
        Object number = row.get(Number_Key);
        Object id = row.get(Id_Key);
        // A row lacking a number or an id adds nothing.
        if (number == null || id == null) {
            return;
        }
        List<Object> ids = idsByNumber.computeIfAbsent(number.toString(), k -> new ArrayList<>(1));
        // The same id returned in several rows is kept once.
        if (!ids.contains(id)) {
            ids.add(id);
        }
    }

    private static <K> boolean isRead(Map<K, Map<String, List<Object>>> read, K key, String number) {
        Map<String, List<Object>> idsByNumber = read.get(key);
        return idsByNumber != null && idsByNumber.containsKey(number);
    }

    private static <K> List<Object> getIds(Map<K, Map<String, List<Object>>> read, K key, String number) {
        Map<String, List<Object>> idsByNumber = read.get(key);
        List<Object> ids = idsByNumber != null ? idsByNumber.get(number) : null;
        // The list is a read-only view over the cached one, so callers cannot change the cache
        // through it.
        return ids == null ? Collections.emptyList() : Collections.unmodifiableList(ids);
    }
}
