package kd.fi.ai.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.fi.ai.VchTplExpression;

/**
 * Lets a template written for one bill entity be used for another (a bill type built on the
 * template's bill, see the parent bill of the DAP configuration): the fields of the two entities
 * are matched by name, and the field paths of the template's formulas and filters are rewritten to
 * the bill's.
 */
public final class FieldReplaceUtil {

    private FieldReplaceUtil() {
    }

    /**
     * How the template entity's field paths map onto the bill entity's: an entry of the template
     * entity missing on the bill maps to the bill's entry sharing the most field names with it, and
     * each field path under such an entry ("entry.field") maps to the path under the bill's entry
     * when the bill's entry has that field. Paths equal on both entities are not listed.
     *
     * @param templateEntity entity the template was written for
     * @param billEntity entity of the bills built
     */
    public static Map<String, String> getCommonAndSourceFieldcol(String templateEntity, String billEntity) {
        Map<String, String> result = new LinkedHashMap<>();
        // The same entity on both sides, or a blank one, needs no rewriting and gives an empty
        // map.
        if (StringUtils.isBlank(templateEntity) || StringUtils.isBlank(billEntity) || templateEntity.equals(billEntity)) {
            return result;
        }
        MainEntityType tplType = EntityMetadataCache.getDataEntityType(templateEntity);
        MainEntityType billType = EntityMetadataCache.getDataEntityType(billEntity);
        if (tplType == null || billType == null) {
            return result;
        }
        Map<String, EntityType> billEntries = entries(billType);
        for (Map.Entry<String, EntityType> tplEntry : entries(tplType).entrySet()) {
            String tplName = tplEntry.getKey();
            // An entry the bill also has keeps its name, and its paths stay as they are.
            if (billEntries.containsKey(tplName)) {
                continue;
            }
            Set<String> tplFields = fieldNames(tplEntry.getValue());
            String best = null;
            int bestShared = 0;
            for (Map.Entry<String, EntityType> billEntry : billEntries.entrySet()) {
                Set<String> shared = new HashSet<>(fieldNames(billEntry.getValue()));
                shared.retainAll(tplFields);
                // Only a strictly larger overlap wins. A tie keeps the entry met first in hash
                // order, and an entry sharing no field is not mapped.
                if (shared.size() > bestShared) {
                    best = billEntry.getKey();
                    bestShared = shared.size();
                }
            }
            if (best == null) {
                continue;
            }
            // The entry's own name is mapped as well, so formulas rewrite path prefixes. The entry
            // comes before its paths in this ordered map.
            result.put(tplName, best);
            Set<String> billFields = fieldNames(billEntries.get(best));
            for (String field : tplFields) {
                if (billFields.contains(field)) {
                    result.put(tplName + "." + field, best + "." + field);
                }
            }
        }
        return result;
    }

    private static Map<String, EntityType> entries(EntityType type) {
        Map<String, EntityType> entries = new HashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType item = ((EntryProp) p).getItemType();
                entries.put(p.getName(), item);
                // Nested entries join the same flat map by name, and a later entry of the same
                // name replaces an earlier one.
                entries.putAll(entries(item));
            }
        }
        return entries;
    }

    private static Set<String> fieldNames(EntityType type) {
        Set<String> names = new HashSet<>();
        for (IDataEntityProperty p : type.getProperties()) {
            // Entry properties are left out, so only plain fields count as shared.
            if (!(p instanceof EntryProp)) {
                names.add(p.getName());
            }
        }
        return names;
    }

    /**
     * The formula with each field path (or entry name starting a path) equal to oldValue replaced
     * by newValue; text inside quotes and longer names containing oldValue are left as they are.
     */
    public static String getReplacedFarmula(String formula, String oldValue, String newValue) {
        if (formula == null || StringUtils.isBlank(oldValue) || newValue == null) {
            return formula;
        }
        // No letter, digit, "_" or "." may come before the match, and no letter, digit or "_"
        // after it. With oldValue "e", "e.amt + me + x.e" becomes "b.amt + me + x.e" when newValue
        // is "b".
        Pattern name = Pattern.compile("(?<![A-Za-z0-9_.])" + Pattern.quote(oldValue) + "(?![A-Za-z0-9_])");
        StringBuilder result = new StringBuilder(formula.length());
        int i = 0;
        while (i < formula.length()) {
            char c = formula.charAt(i);
            // Quoted text is copied as it stands. An unclosed quote runs to the end of the
            // formula.
            if (c == '\'' || c == '"') {
                int end = formula.indexOf(c, i + 1);
                end = end < 0 ? formula.length() : end + 1;
                result.append(formula, i, end);
                i = end;
                continue;
            }
            int next = i;
            while (next < formula.length() && formula.charAt(next) != '\'' && formula.charAt(next) != '"') {
                next++;
            }
            Matcher m = name.matcher(formula.substring(i, next));
            // quoteReplacement keeps "$" and "\" in newValue literal.
            result.append(m.replaceAll(Matcher.quoteReplacement(newValue)));
            i = next;
        }
        return result.toString();
    }

    /**
     * The filter with its field paths rewritten by the map: the written expression and the fields
     * of the structured condition. The given filter is changed and returned.
     */
    public static VchTplExpression replaceFilterSet(VchTplExpression filterSet, Map<String, String> fieldMap) {
        if (filterSet == null || fieldMap == null || fieldMap.isEmpty()) {
            return filterSet;
        }
        String expression = filterSet.getExpression();
        if (StringUtils.isNotBlank(expression)) {
            // Each pair works on the result of the one before. An entry name therefore rewrites
            // "e.f" to "b.f" before the key "e.f" is tried.
            for (Map.Entry<String, String> field : fieldMap.entrySet()) {
                expression = getReplacedFarmula(expression, field.getKey(), field.getValue());
            }
            filterSet.setExpression(expression);
        }
        FilterCondition condition = filterSet.getFilterCondition();
        if (condition != null && condition.getFilterRow() != null) {
            for (SimpleFilterRow row : condition.getFilterRow()) {
                String fieldName = row.getFieldName();
                if (fieldName == null) {
                    continue;
                }
                for (Map.Entry<String, String> field : fieldMap.entrySet()) {
                    fieldName = getReplacedFarmula(fieldName, field.getKey(), field.getValue());
                }
                // The condition's row is changed in place.
                row.setFieldName(fieldName);
            }
        }
        return filterSet;
    }
}
