// Stand-in for the host platform: a bracketed part of a formula.
package kd.bos.formula.excel;

public class Paren extends Expr {
    private final Expr expr;

    public Paren(Expr expr) {
        this.expr = expr;
    }

    public Expr getExpr() {
        return expr;
    }

    @Override
    Object eval(EvalScope scope) {
        return expr.eval(scope);
    }

    @Override
    Expr[] children() {
        return new Expr[] {expr};
    }

    @Override
    public String toString() {
        return "(" + expr + ")";
    }
}
