/*
 * Wraps a UnaryExpr and exposes its operand expression and operator through getters; the wrapped
 * instance can be swapped later.
 */
package kd.bos.formula.excel;

public class MyUnaryExpr {
    protected UnaryExpr src;

    public MyUnaryExpr(UnaryExpr src) {
        this.src=src;
    }

    public UnaryExpr getSrc() {
        return src;
    }

    public void setSrc(UnaryExpr src) {
        this.src = src;
    }
    public Expr getExpr(){
        return src.expr;
    }
    public Operator getOper(){
        return src.oper;
    }
}
