package kd.fi.ai;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One unit of a generation run after the bills were split: an accounting book, the operation the
 * bills were released for, and, once matched, the voucher template that builds them.
 */
public class SingleSplitAcctBook {

    private final AcctBook acctBook;

    private final String oper;

    private final Long vchtemplateId;

    private final DynamicObject vchtemplate;

    public SingleSplitAcctBook(AcctBook acctBook, String oper) {
        // Template id 0 and no template object mark a unit that has not been matched to a template
        // yet.
        this(acctBook, oper, 0L, null);
    }

    public SingleSplitAcctBook(AcctBook acctBook, String oper, Long vchtemplateId, DynamicObject vchtemplate) {
        this.acctBook = acctBook;
        this.oper = oper;
        // A null id is stored as 0, so equals can call vchtemplateId.equals without a null check.
        this.vchtemplateId = vchtemplateId == null ? 0L : vchtemplateId;
        this.vchtemplate = vchtemplate;
    }

    public Long getAcctOrgID() {
        return acctBook.getAcctOrgID();
    }

    public Long getBookTypeID() {
        return acctBook.getBookTypeID();
    }

    public Long getBookID() {
        return acctBook.getBookID();
    }

    public Long getBizOrgID() {
        return acctBook.getBizOrgID();
    }

    public String getBizOrgField() {
        return acctBook.getBizOrgField();
    }

    public String getOper() {
        return oper;
    }

    public Long getVchtemplateId() {
        return vchtemplateId;
    }

    public DynamicObject getVchtemplate() {
        return vchtemplate;
    }

    /**
     * The key of the units that compete for the same bills: same accounting org, book type, book,
     * business org field and operation; the template is left out, so the templates of one book
     * are grouped together.
     */
    public String toQuickGroupString() {
        // Example: org 1, book type 2, book 3, field "org", operation "op" gives "1-2-3-org-op".
        // Null parts print as "null".
        return getAcctOrgID() + "-" + getBookTypeID() + "-" + getBookID() + "-" + getBizOrgField() + "-" + oper;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SingleSplitAcctBook)) {
            return false;
        }
        SingleSplitAcctBook other = (SingleSplitAcctBook) o;
        // The template object is left out: units with the same book, operation and template id are
        // equal even when their loaded templates differ.
        return acctBook.equals(other.acctBook) && Objects.equals(oper, other.oper)
                && vchtemplateId.equals(other.vchtemplateId);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal units share a hash bucket.
        return Objects.hash(acctBook, oper, vchtemplateId);
    }

    @Override
    public String toString() {
        return acctBook + "[oper=" + oper + ", template=" + vchtemplateId + "]";
    }
}
