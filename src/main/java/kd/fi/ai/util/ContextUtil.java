package kd.fi.ai.util;

import kd.bos.context.RequestContext;

/**
 * Values of the current request context.
 */
public final class ContextUtil {

    private ContextUtil() {
    }

    /**
     * Id of the current user.
     */
    public static long getUserId() {
        // Read on each call, so the result follows the context of the running request.
        return RequestContext.get().getCurrUserId();
    }
}
