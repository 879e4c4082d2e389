// Stand-in for another application's code: the general-ledger account books (entity
// gl_accountbook) of an organization, and their links to business books of other applications
// (table t_gl_bizbookrel).
package kd.fi.bd.business.service;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.db.DBStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GLAccountBookService {

    /** The books of the org (when orgId is not 0), or the books linked to the app's business book. */
    public static Set<Long> queryGlAccountBook(Object appId, long bizBookId, long orgId) {
        Set<Long> ids = new LinkedHashSet<>();
        if (orgId != 0L) {
            for (Object id : QueryServiceHelper.queryPrimaryKeys("gl_accountbook", new QFilter[] { new QFilter("org", "=", orgId) }, null, -1)) {
                ids.add((Long) id);
            }
        } else {
            for (Row r : DBStore.query("select fglbookid from t_gl_bizbookrel where fappid = ? and fbizbookid = ?", new Object[] { String.valueOf(appId), bizBookId })) {
                ids.add(r.getLong("fglbookid"));
            }
        }
        return ids;
    }

    /** The business books linked to a general-ledger book, by application. */
    public static Map<String, List<Long>> queryAllBizAccountBook(long glBookId) {
        Map<String, List<Long>> books = new HashMap<>();
        for (Row r : DBStore.query("select fappid, fbizbookid from t_gl_bizbookrel where fglbookid = ?", new Object[] { glBookId })) {
            books.computeIfAbsent(r.getString("fappid"), k -> new java.util.ArrayList<>()).add(r.getLong("fbizbookid"));
        }
        return books;
    }
}
