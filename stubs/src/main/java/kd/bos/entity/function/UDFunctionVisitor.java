// Stand-in for the host platform: walks a parsed formula and collects the names of the functions it calls.
package kd.bos.entity.function;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;

public class UDFunctionVisitor {
    private final Set<String> funcNames = new LinkedHashSet<>();

    public UDFunctionVisitor() {
    }

    /** Called by Expr.accept for every node of the formula. */
    public void visit(Expr expr) {
        if (expr instanceof FunCall) {
            funcNames.add(((FunCall) expr).getName());
        }
    }

    /** The called function names, each once, in formula order. */
    public Set<String> getFuncNames() {
        return funcNames;
    }
}
