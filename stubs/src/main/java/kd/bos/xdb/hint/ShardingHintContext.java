// Stand-in for the host platform: sharding hints for the queries of a scope; the stand-in's
// database is not sharded, so the hints change nothing.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {
    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    public ShardingHintContext prepareShardingIndex() {
        return this;
    }

    @Override
    public void close() {
    }
}
