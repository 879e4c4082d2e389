// Stand-in for the host platform: reads ids for a table from the id sequence.
package kd.bos.orm.sequence;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SequenceReader {
    public SequenceReader(DBRoute route) {
    }

    /** count new ids, in the given array when it is large enough, else in a new one. */
    public Long[] getSequences(Long[] ids, String table, int count) {
        Long[] result = ids != null && ids.length >= count ? ids : new Long[count];
        long[] next = DB.genLongIds(table, count);
        for (int i = 0; i < count; i++) {
            result[i] = next[i];
        }
        return result;
    }
}
