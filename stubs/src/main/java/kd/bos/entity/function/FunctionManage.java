// Stand-in for the host platform: the function library built from a set of function types, by name.
package kd.bos.entity.function;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class FunctionManage {
    private final Map<String, BOSUDFunction> funcMap;

    private FunctionManage(FunctionTypes types) {
        Map<String, BOSUDFunction> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (types != null) {
            for (BOSUDFunction function : types.getFunctions()) {
                map.put(function.getName(), function);
            }
        }
        this.funcMap = Collections.unmodifiableMap(map);
    }

    /** The library of the given function types. */
    public static FunctionManage get(FunctionTypes types) {
        return new FunctionManage(types);
    }

    /** The registered functions by name (names compare without regard to case). */
    public Map<String, BOSUDFunction> getFuncMap() {
        return funcMap;
    }
}
