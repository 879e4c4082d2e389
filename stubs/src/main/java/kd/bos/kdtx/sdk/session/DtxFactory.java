// Stand-in for the host platform: opens distributed-transaction sessions. The stand-in has no
// transaction coordinator; see ECSession.
package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.ec.ECSession;

public class DtxFactory {
    public static ECSession createEC(String name) {
        return new ECSession(name);
    }
}
