// Stand-in for the host platform: finds the calls of batch functions in a formula for the current row
// (preCall) and later computes all collected calls together (batchCall).
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.OutValue;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Literal;

public class BatchFuncParser {

    public BatchFuncParser() {
    }

    /**
     * The calls of batch functions (see BOSUDFunction.isBatchSupported) in the expression, with their
     * arguments read through the context: a variable gives its value (null when unknown), a constant
     * its value. Calls with any other kind of argument (a nested call, an operation) cannot be
     * computed ahead and are left out.
     */
    public BatchFuncRunParam[] preCall(BOSExpression expression, CRExpressionContext context, FunctionManage funcLib) {
        if (expression == null || expression.getExpr() == null || funcLib == null) {
            return new BatchFuncRunParam[0];
        }
        List<FunCall> calls = new ArrayList<>();
        expression.getExpr().accept(new UDFunctionVisitor() {
            @Override
            public void visit(Expr expr) {
                if (expr instanceof FunCall) {
                    calls.add((FunCall) expr);
                }
            }
        });
        Set<BatchFuncRunParam> result = new LinkedHashSet<>();
        for (FunCall call : calls) {
            BOSUDFunction function = funcLib.getFuncMap().get(call.getName());
            if (function == null || !function.isBatchSupported()) {
                continue;
            }
            Object[] values = argumentValues(call, context);
            if (values != null) {
                result.add(new BatchFuncRunParam(call.getName(), values));
            }
        }
        return result.toArray(new BatchFuncRunParam[0]);
    }

    private static Object[] argumentValues(FunCall call, CRExpressionContext context) {
        Expr[] params = call.getParams();
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Expr p = params[i];
            if (p instanceof Literal) {
                values[i] = ((Literal) p).getValueObject();
            } else if (p instanceof CompoundId) {
                OutValue<Object> value = new OutValue<>();
                values[i] = context != null && context.tryGetValue(p.toString(), value) ? value.get() : null;
            } else {
                return null;
            }
        }
        return values;
    }

    /**
     * Computes the given calls, each function once for all of its calls, and returns the result of
     * every call. Calls of functions the library does not have are left out of the result.
     */
    public Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> params, CRExpressionContext context,
            FunctionManage funcLib) {
        if (params == null || params.isEmpty() || funcLib == null) {
            return Collections.emptyMap();
        }
        // Function names compare without regard to case, as in the library.
        Map<String, List<BatchFuncRunParam>> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (BatchFuncRunParam param : params) {
            byName.computeIfAbsent(String.valueOf(param.getFuncName()), k -> new ArrayList<>()).add(param);
        }
        Map<BatchFuncRunParam, Object> results = new HashMap<>();
        for (Map.Entry<String, List<BatchFuncRunParam>> entry : byName.entrySet()) {
            BOSUDFunction function = funcLib.getFuncMap().get(entry.getKey());
            if (function == null) {
                continue;
            }
            List<BatchFuncRunParam> calls = entry.getValue();
            List<Object[]> arguments = new ArrayList<>(calls.size());
            for (BatchFuncRunParam call : calls) {
                arguments.add(call.getParams().clone());
            }
            Object[] values = function.getInstance(context).batchCall(arguments);
            if (values == null || values.length != calls.size()) {
                throw new IllegalStateException("Function " + entry.getKey() + " returned "
                        + (values == null ? "no results" : values.length + " results") + " for " + calls.size() + " calls");
            }
            for (int i = 0; i < values.length; i++) {
                results.put(calls.get(i), values[i]);
            }
        }
        return results;
    }
}
