package kd.fi.v2.fah.context;

import kd.bos.cache.ThreadCache;

/**
 * Hands the external data save context from the validator to the operation plug-in of the same
 * request: the context is kept in the request's thread cache.
 */
public final class ExtDataSaveCtxHelper {

    /**
     * One key serves the whole thread cache, so a request holds at most one context at a time.
     */
    private static final String CTX_KEY = "fah_extdata_save_ctx";

    private ExtDataSaveCtxHelper() {
    }

    /**
     * Creates a new context and binds it to the current request, replacing any earlier one.
     */
    public static ExtDataSaveCtx createExtDataSaveCtx() {
        ExtDataSaveCtx ctx = new ExtDataSaveCtx();
        ThreadCache.put(CTX_KEY, ctx);
        return ctx;
    }

    /**
     * The context bound to the current request. When none was created (no new-model data went
     * through validation), an empty one is created and bound, so readers see no data rather than
     * null.
     */
    public static ExtDataSaveCtx getExtDataSaveCtx() {
        Object ctx = ThreadCache.get(CTX_KEY);
        if (ctx instanceof ExtDataSaveCtx) {
            return (ExtDataSaveCtx) ctx;
        }
        // A missing entry, or an entry of another type under the key, is replaced by a new empty
        // context.
        return createExtDataSaveCtx();
    }
}
