// Stand-in for the host platform: reads ids for a table from the id sequence.
package kd.bos.orm.sequence;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SequenceReader {
    public SequenceReader(DBRoute route) {
    }

    public Long[] getSequences(Long[] ids, String table, int count) {
        long[] next = DB.genLongIds(table, count);
        for (int i = 0; i < count; i++) {
            ids[i] = next[i];
        }
        return ids;
    }
}
