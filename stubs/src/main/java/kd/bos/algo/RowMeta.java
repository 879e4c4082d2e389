// Stand-in for the host platform: the columns of a data set, found by name without regard to case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields;
    }

    public Field getField(int i) {
        return fields[i];
    }

    /** The column's position, or -1 when the data set has no such column. */
    public int getFieldIndex(String name) {
        Integer i = index.get(name.toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }
}
