package kd.fi.ai.util;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AcctBook;

/**
 * Org and book helpers of voucher generation.
 */
public final class DapUtil {

    private DapUtil() {
    }

    /**
     * The accounting orgs that keep the books of a business org: the org itself when it has an
     * enabled accounting book, otherwise its nearest parent org that has one; empty when none has.
     */
    public static Set<Long> getAcctOrgIncludeSelf(long orgId) {
        Set<Long> result = new LinkedHashSet<>();
        Set<Long> visited = new HashSet<>();
        Long current = orgId;
        // visited stops a loop in the parent chain. A null or 0 parent ends the walk at the root.
        while (current != null && current != 0L && visited.add(current)) {
            if (QueryServiceHelper.exists("gl_accountbook",
                    new QFilter[] { new QFilter("org", "=", current), new QFilter("enable", "=", "1") })) {
                result.add(current);
                // The walk stops at the first org with an enabled book, so the result holds at
                // most one org.
                break;
            }
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,parent.id parent",
                    new QFilter[] { new QFilter("id", "=", current) });
            // An org that is not found ends the walk, and the result stays empty.
            current = org == null ? null : org.getLong("parent");
        }
        return result;
    }

    /**
     * The enabled accounting books of the accounting orgs of a business org, each with the
     * business org and the bill field it was found from.
     */
    public static Set<AcctBook> getAcctBookIncludeSelf(Long orgId, String orgField) {
        Set<AcctBook> books = new LinkedHashSet<>();
        if (orgId == null || orgId == 0L) {
            return books;
        }
        Set<Long> acctOrgs = getAcctOrgIncludeSelf(orgId);
        if (acctOrgs.isEmpty()) {
            return books;
        }
        // Only enabled books are taken.
        QFilter[] filters = new QFilter[] { new QFilter("org", "in", acctOrgs), new QFilter("enable", "=", "1") };
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "id,org.id org,bookstype.id bookstype",
                filters)) {
            books.add(new AcctBook(book.getLong("org"), book.getLong("bookstype"), book.getLong("id"), orgId, orgField));
        }
        return books;
    }

    /**
     * Whether the text is a whole number (an optional minus sign and digits).
     */
    public static boolean isNumeric(String str) {
        // A lone "-", a leading "+", spaces and decimals do not count as whole numbers.
        return str != null && str.matches("-?\\d+");
    }
}
