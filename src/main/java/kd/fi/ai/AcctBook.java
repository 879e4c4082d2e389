package kd.fi.ai;

import java.io.Serializable;
import java.util.Objects;

/**
 * A general ledger accounting book a bill posts to, as found for the bill's business org: the
 * accounting org and type of the book, the book itself, and the business org and bill field the
 * book was found from. Used as a key when bills are grouped per book.
 */
public class AcctBook implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long acctOrgID;

    private final Long bookTypeID;

    private final Long bookID;

    private final Long bizOrgID;

    private final String bizOrgField;

    /**
     * @param acctOrgID accounting org of the book
     * @param bookTypeID book type
     * @param bookID the book, 0 when only org and type are known
     * @param bizOrgID business org of the bill the book was found for
     * @param bizOrgField bill field holding that business org
     */
    public AcctBook(Long acctOrgID, Long bookTypeID, Long bookID, Long bizOrgID, String bizOrgField) {
        // Null ids become 0, so equals and hashCode can call the Long fields directly. Only
        // bizOrgField may stay null.
        this.acctOrgID = acctOrgID == null ? 0L : acctOrgID;
        this.bookTypeID = bookTypeID == null ? 0L : bookTypeID;
        // 0 here means only the org and type are known; null is never kept.
        this.bookID = bookID == null ? 0L : bookID;
        this.bizOrgID = bizOrgID == null ? 0L : bizOrgID;
        this.bizOrgField = bizOrgField;
    }

    public Long getAcctOrgID() {
        return acctOrgID;
    }

    public Long getBookTypeID() {
        return bookTypeID;
    }

    public Long getBookID() {
        return bookID;
    }

    public Long getBizOrgID() {
        return bizOrgID;
    }

    public String getBizOrgField() {
        return bizOrgField;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AcctBook)) {
            return false;
        }
        AcctBook other = (AcctBook) o;
        // All five fields count, so the same book found from two business orgs, or through two
        // bill fields, gives two keys.
        return acctOrgID.equals(other.acctOrgID) && bookTypeID.equals(other.bookTypeID) && bookID.equals(other.bookID)
                && bizOrgID.equals(other.bizOrgID) && Objects.equals(bizOrgField, other.bizOrgField);
    }

    @Override
    public int hashCode() {
        return Objects.hash(acctOrgID, bookTypeID, bookID, bizOrgID, bizOrgField);
    }

    @Override
    public String toString() {
        return "AcctBook[acctOrg=" + acctOrgID + ", bookType=" + bookTypeID + ", book=" + bookID + ", bizOrg=" + bizOrgID
                + ", bizOrgField=" + bizOrgField + "]";
    }
}
