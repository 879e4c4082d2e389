package kd.fi.ai.mservice.builder.getvaluehandle;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * A decimal value of an entry (rate, original or local amount, quantity, price) taken from a bill
 * field or a formula. A blank setting means the value is calculated later from the others
 * (isAutoCal) and gives the default value until then; a value that is no number gives the default
 * value too.
 */
public class AmountGetHandle extends FormulaGetHandle<BigDecimal> {

    public AmountGetHandle(ISingleTaskContext taskContext, String formula, BigDecimal defValue) {
        super(taskContext, formula, defValue);
    }

    /**
     * Whether no field or formula is set, so that the value is calculated from the other amounts.
     */
    public boolean isAutoCal() {
        return StringUtils.isBlank(formula);
    }

    @Override
    public BigDecimal GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // The value mode is read directly; with none compiled the default value is returned.
        Object value = valueMode == null ? null : valueMode.GetValue(fldProperties, sourceRow, extRow);
        BigDecimal decimal = toDecimal(value);
        // Only null falls back, so a value of zero is kept.
        return decimal == null ? defValue : decimal;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Other numbers go through their text, so Double 0.1 gives 0.1 rather than its binary
            // expansion.
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && StringUtils.isNotBlank(value)) {
            try {
                // Trimmed: " 12.50 " gives 12.50; "1,000" is no number and gives the default.
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
