// Stand-in for the host platform: the request context a pooled thread runs with (the stand-in has
// one context per process).
package kd.bos.context;

public class RequestContextCreator {
    public static RequestContext createForThreadPool() {
        return RequestContext.get();
    }

    public static void restoreForThreadPool(RequestContext context) {
    }
}
