// Stand-in for the host platform: what one evaluation of a formula can see (variable values, functions).
package kd.bos.formula.excel;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

final class EvalScope {
    private final Map<String, Object> variables;
    private final Map<String, UDFunction> functions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    EvalScope(Map<String, Object> variables, UDFunction[] functions) {
        this.variables = variables == null ? Collections.<String, Object>emptyMap() : variables;
        if (functions != null) {
            for (UDFunction function : functions) {
                if (function != null && function.getName() != null) {
                    this.functions.put(function.getName(), function);
                }
            }
        }
    }

    Object getVariable(String name) {
        return variables.get(name);
    }

    UDFunction getFunction(String name) {
        return functions.get(name);
    }
}
