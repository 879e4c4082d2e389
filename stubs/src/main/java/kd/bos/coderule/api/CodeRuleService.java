// Stand-in for the host platform: numbering. Each entity's rule is one serial part; numbers run per
// entity and organization as six-digit serials, and recycled numbers are handed out again first.
package kd.bos.coderule.api;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleService implements ICodeRuleService {
    private static final Map<String, long[]> SERIALS = new ConcurrentHashMap<>();
    private static final Map<String, TreeSet<String>> RECYCLED = new ConcurrentHashMap<>();

    @Override
    public CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        return new CodeRuleInfo(new ArrayList<>(java.util.List.of(new CodeRuleEntryInfo("3", null, "000000"))));
    }

    @Override
    public synchronized String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count) {
        String key = entity + "/" + orgId;
        TreeSet<String> recycled = RECYCLED.computeIfAbsent(key, k -> new TreeSet<>());
        long[] serial = SERIALS.computeIfAbsent(key, k -> new long[1]);
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = recycled.isEmpty() ? String.format("%06d", ++serial[0]) : recycled.pollFirst();
        }
        return numbers;
    }

    @Override
    public synchronized void recycleNumber(String entity, DynamicObject data, String orgId, String number) {
        if (number != null && !number.trim().isEmpty()) {
            RECYCLED.computeIfAbsent(entity + "/" + orgId, k -> new TreeSet<>()).add(number);
        }
    }
}
