// Stand-in for the host platform: the set of functions an application offers to its formulas.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FunctionTypes {
    private final List<BOSUDFunction> functions = new ArrayList<>();

    public FunctionTypes() {
    }

    /** Adds a function; a later function with the same name replaces an earlier one. */
    public void addFunction(BOSUDFunction function) {
        functions.add(function);
    }

    public List<BOSUDFunction> getFunctions() {
        return Collections.unmodifiableList(functions);
    }
}
