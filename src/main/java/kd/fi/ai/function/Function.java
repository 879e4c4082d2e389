package kd.fi.ai.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.BatchFuncParser;
import kd.bos.entity.function.FunctionManage;

/**
 * One call of a template formula function with its argument values, as a key of the values
 * computed ahead for a batch of bills: two calls of the same function with equal arguments are
 * equal. An argument may itself be a call (a nested function) until its value is known.
 * <p>
 * Functions computed ahead by the project have a batch handler; functions of the function library
 * that compute ahead themselves are the library's batch functions.
 */
public class Function {

    /**
     * Batch handlers of the project's functions, by function name (compared without regard to
     * case).
     */
    private static final Map<String, IBatchFunctionHandler> HANDLERS = Collections
            .synchronizedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));

    private final String name;

    private final List<Object> params;

    private boolean hasInnerFunction;

    private boolean innerFunctionBatch;

    private Function calObject;

    public Function(String name, List<Object> params) {
        this.name = name;
        // A null argument list becomes an empty one, so equals, hashCode and deepClone never meet
        // a null list.
        this.params = params == null ? new ArrayList<>() : params;
    }

    public String getName() {
        return name;
    }

    /**
     * The arguments; the list itself, so a nested call can be replaced by its value.
     */
    public List<Object> getParams() {
        return params;
    }

    /**
     * Whether an argument is a call of another function.
     */
    public boolean isHasInnerFunction() {
        return hasInnerFunction;
    }

    public void setHasInnerFunction(boolean hasInnerFunction) {
        this.hasInnerFunction = hasInnerFunction;
    }

    /**
     * Whether the nested calls can themselves be computed ahead.
     */
    public boolean isInnerFunctionBatch() {
        return innerFunctionBatch;
    }

    public void setInnerFunctionBatch(boolean innerFunctionBatch) {
        this.innerFunctionBatch = innerFunctionBatch;
    }

    /**
     * The copy of this call whose nested calls are replaced by their values as they get known.
     */
    public Function getCalObject() {
        return calObject;
    }

    public void setCalObject(Function calObject) {
        this.calObject = calObject;
    }

    /**
     * A copy with its own argument list, nested calls copied as well.
     */
    public Function deepClone() {
        List<Object> copy = new ArrayList<>(params.size());
        for (Object p : params) {
            copy.add(p instanceof Function ? ((Function) p).deepClone() : p);
        }
        // calObject is not carried over, so the clone starts without one.
        Function clone = new Function(name, copy);
        clone.hasInnerFunction = hasInnerFunction;
        clone.innerFunctionBatch = innerFunctionBatch;
        return clone;
    }

    /**
     * Whether the project computes calls of the function ahead, with a batch handler.
     */
    public static boolean isBatchFunction(String name) {
        // Null is checked first because the case-insensitive comparator of the TreeMap would throw
        // on a null key.
        return name != null && HANDLERS.containsKey(name);
    }

    /**
     * Whether the function is a batch function of the template function library.
     */
    public static boolean isBosBatchFunction(String name) {
        // Only plain identifiers are looked up, because the name is pasted into the text of a
        // formula expression below.
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return false;
        }
        // The library view is built again on every call; nothing here is kept between calls.
        FunctionManage lib = FunctionManage.get(DapFunctionTypes.get());
        if (!lib.getFuncMap().containsKey(name)) {
            return false;
        }
        // A call with no arguments is parsed, and the function counts as a batch function when
        // preCall returns a non-empty array for it.
        return new BatchFuncParser().preCall(new BOSExpression(name + "()"), null, lib).length > 0;
    }

    /**
     * The batch handler of the function. A function without one is computed call by call through
     * the template function library (null for a function the library does not have).
     */
    public static IBatchFunctionHandler getBatchFunctionHandler(String name) {
        IBatchFunctionHandler handler = name == null ? null : HANDLERS.get(name);
        if (handler != null) {
            return handler;
        }
        // The fallback is made on each request, and it looks up the function only when execute
        // runs.
        return functions -> {
            FunctionManage lib = FunctionManage.get(DapFunctionTypes.get());
            BOSUDFunction prototype = name == null ? null : lib.getFuncMap().get(name);
            Map<Function, Object> values = new HashMap<>(functions.size());
            for (Function fc : functions) {
                Object value = null;
                // A call that still holds a nested call, or a name the library lacks, maps to
                // null, but it is still a key of the result, as the interface requires.
                if (prototype != null && !fc.isHasInnerFunction()) {
                    // The arguments are passed in list order, and getInstance is asked again for
                    // every call.
                    value = prototype.getInstance(null).call(fc.getParams().toArray());
                }
                values.put(fc, value);
            }
            return values;
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Function)) {
            return false;
        }
        Function other = (Function) o;
        // Only name and arguments count, so calls that differ in the flags or in calObject are the
        // same key. The name is compared with case here, unlike the handler lookup.
        return Objects.equals(name, other.name) && params.equals(other.params);
    }

    @Override
    public int hashCode() {
        // The hash follows the argument list, so the arguments must not be changed while the call
        // is a key in a map.
        return Objects.hash(name, params);
    }

    @Override
    public String toString() {
        // For example, name SUM with arguments 1 and 2 prints as SUM[1, 2].
        return name + params;
    }
}
