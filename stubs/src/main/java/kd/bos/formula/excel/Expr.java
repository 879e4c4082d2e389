// Stand-in for the host platform: a node of a parsed formula; toString gives formula text that parses back to it.
package kd.bos.formula.excel;

import java.util.Map;

import kd.bos.entity.function.UDFunctionVisitor;

public abstract class Expr {

    /**
     * Shows this node and then every node below it to the visitor.
     */
    public void accept(UDFunctionVisitor visitor) {
        visitor.visit(this);
        for (Expr child : children()) {
            if (child != null) {
                child.accept(visitor);
            }
        }
    }

    /**
     * Computes the value of this formula.
     *
     * @param variables the value of each variable by its (dotted) name; a missing name reads as null
     * @param functions the user-defined functions the formula may call; may be null
     */
    public Object evaluate(Map<String, Object> variables, UDFunction[] functions) {
        return eval(new EvalScope(variables, functions));
    }

    abstract Object eval(EvalScope scope);

    /** The direct sub-expressions, in formula order. */
    Expr[] children() {
        return new Expr[0];
    }
}
