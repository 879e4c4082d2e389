// Stand-in for the host platform: a variable of a formula, a name or a dotted field path such as org.number.
package kd.bos.formula.excel;

public class CompoundId extends Expr {
    private final String name;

    /**
     * @param name the whole (dotted) name; it is also the key the variable's value is read under
     */
    public CompoundId(String name) {
        this.name = name;
    }

    @Override
    Object eval(EvalScope scope) {
        return scope.getVariable(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
