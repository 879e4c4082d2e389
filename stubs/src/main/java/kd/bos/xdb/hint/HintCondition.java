// Stand-in for the host platform: a sharding hint; the stand-in's database is not sharded.
package kd.bos.xdb.hint;

public class HintCondition {
    private final String field;
    private final String cp;
    private final Object value;

    public HintCondition(String field, String cp, Object value) {
        this.field = field;
        this.cp = cp;
        this.value = value;
    }

    @Override
    public String toString() {
        return field + " " + cp + " " + value;
    }
}
