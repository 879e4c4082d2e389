package kd.fi.ai.lock;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Helpers of the shared locks voucher generation takes on bills.
 */
public final class AiDistributedLockHelper {

    private static final Log log = LogFactory.getLog(AiDistributedLockHelper.class);

    private AiDistributedLockHelper() {
    }

    /**
     * Releases every lock of the list and empties it. A lock that fails to release is logged and
     * the others are still released.
     */
    public static void batchReleaseIShareLock(List<IShareLock> locks) {
        if (locks == null || locks.isEmpty()) {
            return;
        }
        // A copy is walked, so an unlock that changes the list does not break the loop.
        for (IShareLock lock : new ArrayList<>(locks)) {
            if (lock == null) {
                continue;
            }
            // Only RuntimeException is caught; an Error ends the loop and the list is not cleared.
            try {
                lock.unlock();
            } catch (RuntimeException e) {
                log.error("release share lock failed", e);
            }
        }
        // The list is cleared even when some unlocks failed, so a second call has nothing left to
        // release.
        locks.clear();
    }
}
