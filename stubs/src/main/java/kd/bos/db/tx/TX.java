// Stand-in for the host platform: transaction scopes kept per thread over the H2 database.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DBStore;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        TXHandle top = STACK.get().peek();
        if (top != null && top.connection != null) {
            return push(new TXHandle(top.connection, false, top));
        }
        return requiresNew();
    }

    public static TXHandle requiresNew() {
        return push(new TXHandle(DBStore.begin(), true, null));
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    public static TXHandle notSupported() {
        return push(new TXHandle(null, false, null));
    }

    /** The connection of the thread's current transaction, or null outside one. */
    public static java.sql.Connection current() {
        TXHandle top = STACK.get().peek();
        return top == null ? null : top.connection;
    }

    private static TXHandle push(TXHandle handle) {
        STACK.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }
}
