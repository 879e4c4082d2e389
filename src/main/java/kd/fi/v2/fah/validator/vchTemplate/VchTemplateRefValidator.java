/*
 * Finds which voucher templates of a bill entity mention given field names by scanning each
 * template's stored text. getVoucherTemplateJsonMap loads the templates whose source bill is the
 * entity, or its parent bill from the DAP config, keyed by template number.
 * checkVchTemplateRefessrence searches every template text for every field and steps back to the
 * key that owns each hit. It reports the field when that key is accepted by
 * VchTemplateMatchKeyEnum. The map overload collects those reports into template number to field
 * set.
 */
package kd.fi.v2.fah.validator.vchTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.VchTemplateMatchKeyEnum;
import kd.fi.v2.fah.utils.StringUtils;

public class VchTemplateRefValidator {

    /**
     * 检查凭证模板是否引用特定的字段
     * @param entityNumber      单据编号
     * @param checkFields   单据关键字段，包含
     * @param consumer keyFields 字段，[templateNumber, fieldInKey]
     */
    public static void checkVchTemplateRefessrence(String entityNumber, List<String> checkFields,
                                                   BiConsumer<String, PairTuple<String, String>> consumer) {
        Map<String, String> voucherTemplateJsonMap = getVoucherTemplateJsonMap(entityNumber);
        for(Map.Entry<String, String> entry: voucherTemplateJsonMap.entrySet()) {
            // One tuple per template is reused for all its fields, and only its key is
            // overwritten; a consumer that keeps the tuple sees later fields, so the map overload
            // reads getKey at once.
            PairTuple<String, String> matchFieldBuffer = new PairTuple(null, null);
            for(String checkField : checkFields) {
                String templateNumber = entry.getKey();
                String json = entry.getValue();
                char[] sourceCharts = json.toCharArray();
                // counts restarts at zero for each field within a template.
                int startPos, counts = 0;
                // Searching again from startPos + 1 checks every occurrence, including overlapping
                // ones.
                for(startPos = json.indexOf(checkField);
                    startPos != - 1;
                    startPos = json.indexOf(checkField, startPos + 1)) {
                    // Using '"' as quote and '\\' as escape, the helpers go back from the hit to
                    // its quoted word, then to the quoted word before it, and parse that word as
                    // the key.
                    int leftPos = StringUtils.findWordLeftPos(sourceCharts, startPos, '\"','\\');
                    int kvSplitterPos = StringUtils.findWordLeftPos(sourceCharts, leftPos - 1, '\"','\\');
                    String key = StringUtils.parseWord(sourceCharts, kvSplitterPos - 1, '\"', '\\');
                    if(VchTemplateMatchKeyEnum.isKeyMatched(key)) {
                        counts ++;
                    }
                }
                // The consumer fires once per field and template, however many matched occurrences
                // there are.
                if(counts > 0) {
                    matchFieldBuffer.setKey(checkField);
                    consumer.accept(templateNumber, matchFieldBuffer);
                }
            }
        }
    }

    /**
     * 检查凭证模板是否引用特定的字段
     * @param checkFields   单据关键字段，包含
     */
    public static Map<String/*templateNumber*/, Set<String>> /** fieldInKey */checkVchTemplateRefessrence(String  entityNumber, List<String> checkFields) {
        Map<String, Set<String>> result = new HashMap<>();
        checkVchTemplateRefessrence(entityNumber, checkFields,
            (templateNumber, matchFieldBuffer) -> {
                // The set is created on the first match for a template; later fields are added to
                // it and the map entry is rewritten.
                Set<String> fields = result.get(templateNumber);
                if (fields == null) {
                    fields = new HashSet<>();
                    fields.add(matchFieldBuffer.getKey());
                } else {
                    fields.add(matchFieldBuffer.getKey());
                }
                result.put(templateNumber, fields);
            });
        return result;
    }

    public static Map<String, String> getVoucherTemplateJsonMap(String entityNumber) {
        List<QFilter> filterList = new ArrayList<>();
        QFilter billTypeFilter = new QFilter("fsourcebill", "=", entityNumber);

        // When the entity's DAP config names a parent bill, the parent's templates are included
        // through an OR on fsourcebill.
        DynamicObject dapConfig = BusinessDataServiceHelper.loadSingleFromCache("ai_dapconfig", "parentbill.id",
            new QFilter("billentity.id", "=", entityNumber).toArray());
        if (dapConfig != null && StringUtils.isNotEmpty(dapConfig.getString("parentbill.id"))) {
            billTypeFilter.or(new QFilter("fsourcebill", "=", dapConfig.getString("parentbill.id")));
        }
        filterList.add(billTypeFilter);
        DynamicObject[] templateCol = BusinessDataServiceHelper.loadFromCache("ai_vchtemplate",
            filterList.toArray(new QFilter[0])).values().toArray(new DynamicObject[0]);
        Map<String, String> result = new HashMap<>(templateCol.length);
        Arrays.stream(templateCol).forEach(o -> {
            // Keys are template numbers and values the fxml text; if two templates share a number,
            // the later one wins.
            result.put(o.getString("number"), o.getString("fxml"));
        });
        return result;
    }

}
