// Stand-in for the host platform: one transaction scope; commits on close unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.db.DBStore;

public class TXHandle implements AutoCloseable {
    final Connection connection;
    final boolean owner;
    final TXHandle joined;
    boolean rollback;

    TXHandle(Connection connection, boolean owner, TXHandle joined) {
        this.connection = connection;
        this.owner = owner;
        this.joined = joined;
    }

    public Connection getConnection() {
        return connection;
    }

    public void markRollback() {
        rollback = true;
        if (joined != null) {
            joined.markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        TX.pop(this);
        if (owner) {
            DBStore.finish(connection, rollback);
        }
    }
}
