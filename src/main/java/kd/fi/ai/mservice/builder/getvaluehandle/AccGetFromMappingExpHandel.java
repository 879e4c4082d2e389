package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * One factor of an account mapping whose value is given by an expression (the factor map's source
 * field key holds the expression, its expvalentity the base data the expression's value belongs
 * to). An expression that gives a number text is turned into the id of the base data with that
 * number; an id or a base data object is taken as it is.
 */
public class AccGetFromMappingExpHandel extends FormulaGetHandle<Object> {

    private final VchTplAcctFactorMap factorMap;

    /**
     * Ids found per number, so a number is looked up once per handle.
     */
    private final Map<String, Object> numberIds = new HashMap<>(8);

    public AccGetFromMappingExpHandel(ISingleTaskContext taskContext, VchTplAcctFactorMap factorMap) {
        // The factor map's source field key is compiled as the formula; the default value is null.
        super(taskContext, factorMap.getSourceFieldKey(), null);
        this.factorMap = factorMap;
        this.description = String.format(ResManager.loadKDString("影响因素%1$s取表达式的值：%2$s", "AccGetFromMappingExpHandel_0",
                "fi-ai-mservice"), factorMap.getFactor(), factorMap.getSourceFieldKey());
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Object value = super.GetVchFldValue(fldProperties, sourceRow, extRow);
        // A base data object from the expression gives its primary key with no lookup.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        // Text is looked up only when the factor map names an entity; otherwise it is returned
        // unchanged.
        if (value instanceof String && StringUtils.isNotBlank(factorMap.getExpvalentity())) {
            String number = ((String) value).trim();
            if (number.isEmpty()) {
                return null;
            }
            // Cached per trimmed number, so " A01 " and "A01" share one query. A number with no
            // match stores 0 and is not queried again.
            return numberIds.computeIfAbsent(number, k -> numberToId(factorMap.getExpvalentity(), k, null));
        }
        return value;
    }

    /**
     * Id of the base data of the entity with the given number; for assistant data (entity
     * bos_assistantdata_detail) only within the given group. 0 when there is none.
     */
    static Object numberToId(String entity, String number, Long groupId) {
        QFilter filter = new QFilter("number", "=", number);
        // A null or 0 group id adds no group condition.
        if (groupId != null && groupId != 0L) {
            filter = filter.and(new QFilter("group", "=", groupId));
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{filter});
        // Long 0, not null, marks no match; computeIfAbsent would not store a null.
        return row == null ? Long.valueOf(0L) : row.get("id");
    }
}
