package kd.fi.ai;

/**
 * The book reference found on a bill: its business org, the business book (or book type) the
 * bill names, and the bill field holding the org. Its text form is the cache key of the
 * accounting books found for it.
 */
public class BizBook {

    private final long acctOrgID;

    private final long bookTypeID;

    private final long bookID;

    private final String bizOrgField;

    public BizBook(Long acctOrgID, Long bookTypeID, Long bookID, String bizOrgField) {
        // Null ids become 0, so the text key never holds "null" for them. A null field still
        // prints as "null".
        this.acctOrgID = acctOrgID == null ? 0L : acctOrgID;
        this.bookTypeID = bookTypeID == null ? 0L : bookTypeID;
        this.bookID = bookID == null ? 0L : bookID;
        this.bizOrgField = bizOrgField;
    }

    public long getAcctOrgID() {
        return acctOrgID;
    }

    public long getBookTypeID() {
        return bookTypeID;
    }

    public long getBookID() {
        return bookID;
    }

    public String getBizOrgField() {
        return bizOrgField;
    }

    @Override
    public String toString() {
        // Example: org 1, book type 2, no book and field "org" give "1|2|0|org". The class has no
        // equals, so keys are compared by this text.
        return acctOrgID + "|" + bookTypeID + "|" + bookID + "|" + bizOrgField;
    }
}
