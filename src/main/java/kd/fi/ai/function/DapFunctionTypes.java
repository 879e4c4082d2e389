package kd.fi.ai.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionTypes;

/**
 * The functions voucher templates may call in their formulas, besides the formula engine's own.
 */
public final class DapFunctionTypes {

    /**
     * The project's template functions. This code base ships none of them; a function added here
     * becomes callable from every template formula.
     */
    private static final List<BOSUDFunction> FUNCTIONS = new ArrayList<>();

    private DapFunctionTypes() {
    }

    /**
     * A new set of the template functions.
     */
    public static FunctionTypes get() {
        // Each call builds a new FunctionTypes from the shared list, so changes a caller makes to
        // the result do not reach later calls.
        FunctionTypes types = new FunctionTypes();
        for (BOSUDFunction function : FUNCTIONS) {
            types.addFunction(function);
        }
        return types;
    }
}
