// Stand-in for the host platform: one call of a batch function with its argument values; equal calls are
// equal keys, so each distinct call is computed once.
package kd.bos.entity.function;

import java.util.Arrays;
import java.util.Objects;

public class BatchFuncRunParam {
    private final Object funcName;
    private final Object[] params;

    public BatchFuncRunParam(Object funcName, Object[] params) {
        this.funcName = funcName;
        this.params = params == null ? new Object[0] : params;
    }

    Object getFuncName() {
        return funcName;
    }

    Object[] getParams() {
        return params;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BatchFuncRunParam)) {
            return false;
        }
        BatchFuncRunParam other = (BatchFuncRunParam) obj;
        return Objects.equals(funcName, other.funcName) && Arrays.deepEquals(params, other.params);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(funcName) + Arrays.deepHashCode(params);
    }

    @Override
    public String toString() {
        return funcName + Arrays.deepToString(params);
    }
}
