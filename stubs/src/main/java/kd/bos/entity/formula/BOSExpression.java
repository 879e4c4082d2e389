// Stand-in for the host platform: a formula text together with its parsed tree, made once and reused.
package kd.bos.entity.formula;

import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;

public class BOSExpression {
    private final String expression;
    private final Expr expr;

    /**
     * Parses the formula. A formula that does not parse gives an expression without a tree (getExpr
     * returns null); evaluating it reports the syntax error.
     */
    public BOSExpression(String expression) {
        this.expression = expression;
        Expr parsed;
        try {
            parsed = FormulaEngine.parseFormula(expression);
        } catch (IllegalArgumentException e) {
            parsed = null;
        }
        this.expr = parsed;
    }

    /** The parsed tree, or null when the text is not a valid formula. */
    public Expr getExpr() {
        return expr;
    }

    @Override
    public String toString() {
        return expression;
    }
}
