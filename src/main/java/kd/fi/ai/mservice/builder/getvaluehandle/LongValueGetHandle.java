package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * An id or whole number of a voucher (currency, measure unit, creator, profit row flag) taken from
 * a bill field or a formula. A base data object gives its id; a number text gives the id of the
 * base data of numberEntity with that number, when an entity is given. An empty value gives the
 * default value.
 */
public class LongValueGetHandle extends FormulaGetHandle<Long> {

    private final String numberEntity;

    /**
     * Maps number text to id for this handle only, so each distinct number is looked up once per
     * handle.
     */
    private final Map<String, Long> numberIds = new HashMap<>(4);

    /**
     * @param formula      the bill field or formula; blank for the default value
     * @param defValue     the value of a blank setting or an empty value
     * @param numberEntity the base data a number text is looked up in; null when the value is no
     *                     base data
     */
    public LongValueGetHandle(ISingleTaskContext taskContext, String formula, Long defValue, String numberEntity) {
        super(taskContext, formula, defValue);
        this.numberEntity = numberEntity;
    }

    @Override
    public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Object value = valueMode == null ? null : valueMode.GetValue(fldProperties, sourceRow, extRow);
        Long id = toLong(value);
        return id == null ? defValue : id;
    }

    private Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            // A decimal value is truncated, so 12.9 gives 12.
            return ((Number) value).longValue();
        }
        if (!(value instanceof String) || StringUtils.isBlank(value)) {
            return null;
        }
        String text = ((String) value).trim();
        try {
            // All-digit text is taken as an id and never looked up as a number, so " 1001 " gives
            // 1001.
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            if (numberEntity == null) {
                return null;
            }
            return numberIds.computeIfAbsent(text, k -> {
                Object id = AccGetFromMappingExpHandel.numberToId(numberEntity, k, null);
                // An unresolved number is cached as 0 and returns 0, not defValue, because only
                // null falls back to the default.
                return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(0L);
            });
        }
    }
}
