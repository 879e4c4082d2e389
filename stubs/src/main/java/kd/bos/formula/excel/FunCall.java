// Stand-in for the host platform: a function call of a formula; IF is built in, other names are looked up
// among the user-defined functions given to the evaluation.
package kd.bos.formula.excel;

public class FunCall extends Expr {
    private final String name;
    private final Expr[] params;

    public FunCall(String name, Expr[] params) {
        this.name = name;
        this.params = params == null ? new Expr[0] : params;
    }

    public String getName() {
        return name;
    }

    /** The argument nodes; the array is the call's own, so replacing an element changes the call. */
    public Expr[] getParams() {
        return params;
    }

    @Override
    Object eval(EvalScope scope) {
        UDFunction function = scope.getFunction(name);
        if (function != null) {
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                args[i] = params[i].eval(scope);
            }
            return function.call(args);
        }
        if ("IF".equalsIgnoreCase(name)) {
            if (params.length < 2 || params.length > 3) {
                throw new IllegalArgumentException("IF needs 2 or 3 arguments, got " + params.length + ": " + this);
            }
            // Only the chosen branch is evaluated.
            if (ExprValues.toBoolean(params[0].eval(scope))) {
                return params[1].eval(scope);
            }
            return params.length == 3 ? params[2].eval(scope) : Boolean.FALSE;
        }
        throw new IllegalArgumentException("Unknown function: " + name);
    }

    @Override
    Expr[] children() {
        return params;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(params[i]);
        }
        return sb.append(')').toString();
    }
}
