// Stand-in for the host platform: lets a query pass the sharding query limit; the stand-in's
// database has no sharding, so the flag only lasts until closed.
package kd.bos.xdb;

public class ExceedShardingQueryLimit implements AutoCloseable {
    private boolean skipExceedLimit;

    public static ExceedShardingQueryLimit create() {
        return new ExceedShardingQueryLimit();
    }

    public void setSkipExceedLimit(boolean skipExceedLimit) {
        this.skipExceedLimit = skipExceedLimit;
    }

    public boolean isSkipExceedLimit() {
        return skipExceedLimit;
    }

    @Override
    public void close() {
        skipExceedLimit = false;
    }
}
