package kd.fi.ai.function;

import java.util.Map;
import java.util.Set;

/**
 * Computes many calls of one formula function together (for example with one query for all of
 * them).
 */
public interface IBatchFunctionHandler {

    /**
     * The value of each given call; every call of the set is a key of the result.
     */
    Map<Function, Object> execute(Set<Function> functions);
}
