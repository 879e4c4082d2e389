// Stand-in for the host platform: a constant of a formula (number, text or TRUE/FALSE).
package kd.bos.formula.excel;

import java.math.BigDecimal;

public class Literal extends Expr {
    private final Object value;

    /**
     * @param value the constant; numbers are kept as BigDecimal
     */
    public Literal(Object value) {
        this.value = value instanceof Number ? ExprValues.toNumber(value) : value;
    }

    /**
     * A text constant. Text already written as a quoted formula string ('abc') is unquoted first, so
     * the constant holds abc either way.
     */
    public static Literal createString(String text) {
        String value = text == null ? "" : text;
        if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'') {
            value = value.substring(1, value.length() - 1);
        }
        return new Literal(value);
    }

    public Object getValueObject() {
        return value;
    }

    @Override
    Object eval(EvalScope scope) {
        return value;
    }

    @Override
    public String toString() {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        }
        String text = value == null ? "" : value.toString();
        // Written so that no quote is doubled where it can be avoided: empty text as "", text with a
        // single quote (and no double quote) in double quotes.
        if (text.isEmpty()) {
            return "\"\"";
        }
        if (text.indexOf('\'') >= 0 && text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }
        return "'" + text.replace("'", "''") + "'";
    }
}
