// Stand-in for the host platform: a prefix operator applied to one operand (-x, +x, NOT x).
package kd.bos.formula.excel;

public class UnaryExpr extends Expr {
    // Package visible: code in this package reads them directly.
    Operator oper;
    Expr expr;

    public UnaryExpr(Operator oper, Expr expr) {
        this.oper = oper;
        this.expr = expr;
    }

    @Override
    Object eval(EvalScope scope) {
        Object value = expr.eval(scope);
        switch (oper) {
            case NOT:
                return !ExprValues.toBoolean(value);
            case NEGATE:
                return value == null ? null : ExprValues.toNumber(value).negate();
            case POSITIVE:
                return value == null ? null : ExprValues.toNumber(value);
            default:
                throw new IllegalStateException("Not a prefix operator: " + oper.name());
        }
    }

    @Override
    Expr[] children() {
        return new Expr[] {expr};
    }

    @Override
    public String toString() {
        return oper.toString() + expr;
    }
}
