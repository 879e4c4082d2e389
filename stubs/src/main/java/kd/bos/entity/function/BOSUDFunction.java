// Stand-in for the host platform: base of the functions an application registers for its formulas
// (see FunctionTypes); each evaluation works on a copy bound to its expression context.
package kd.bos.entity.function;

import java.util.List;

import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.formula.excel.UDFunction;

public abstract class BOSUDFunction implements UDFunction, Cloneable {
    private CRExpressionContext expContext;

    /**
     * A copy of this function that reads the current row and variables through the given context.
     */
    public BOSUDFunction getInstance(CRExpressionContext expContext) {
        try {
            BOSUDFunction instance = (BOSUDFunction) clone();
            instance.expContext = expContext;
            return instance;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The context this instance was made for; null on the registered prototype. */
    protected CRExpressionContext getExpContext() {
        return expContext;
    }

    /**
     * Whether the calls of this function may be computed ahead, all together, from their argument
     * values alone (BatchFuncParser). Such a function must not depend on the current row.
     */
    protected boolean isBatchSupported() {
        return false;
    }

    /**
     * Computes several calls at once; result i belongs to argument list i. By default each call runs on
     * its own; a function that can do better (one query for all calls) overrides this.
     */
    protected Object[] batchCall(List<Object[]> paramsList) {
        Object[] results = new Object[paramsList.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = call(paramsList.get(i));
        }
        return results;
    }
}
