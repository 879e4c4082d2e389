// Stand-in for the host platform: parses formulas into expression trees and evaluates them.
package kd.bos.formula;

import java.util.Map;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.UDFunction;

/**
 * Formulas are written like spreadsheet formulas: arithmetic (+ - * / and &amp; for joining text),
 * comparisons (= == &lt;&gt; != &gt; &gt;= &lt; &lt;= LIKE), AND/OR/NOT (also &amp;&amp; || !), IF(cond, a, b),
 * brackets, numbers, 'single' or "double" quoted text, TRUE/FALSE, variables by (dotted) name and
 * calls of user-defined functions.
 */
public final class FormulaEngine {

    private FormulaEngine() {
    }

    /**
     * Parses a formula.
     *
     * @throws IllegalArgumentException when the formula is blank or not well formed
     */
    public static Expr parseFormula(String formula) {
        return new FormulaParser(formula).parse();
    }

    /**
     * The variables a formula reads, each (dotted) name once, in the order they first appear.
     *
     * @throws IllegalArgumentException when the formula is blank or not well formed
     */
    public static String[] extractVariables(String formula) {
        FormulaParser parser = new FormulaParser(formula);
        parser.parse();
        return parser.getVariables();
    }

    /**
     * Evaluates a parsed formula.
     *
     * @param expr      the parsed formula
     * @param variables the value of each variable by name; names not in the map read as null
     * @param functions the user-defined functions the formula may call (may be null)
     * @return BigDecimal for numbers, String, Boolean, Date, or what a called function returned
     */
    public static Object execExcelFormula(Expr expr, Map<String, Object> variables, UDFunction[] functions) {
        if (expr == null) {
            throw new IllegalArgumentException("No formula to evaluate");
        }
        return expr.evaluate(variables, functions);
    }
}
