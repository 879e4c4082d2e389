package kd.fi.ai.exception;

/**
 * A failure of voucher generation, with what the exception report needs: the message, the bills,
 * book and template concerned, and the stack text of the cause.
 */
public class DapException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String massage;

    private final Object[] billids;

    private final Long bookid;

    private final String templateid;

    /**
     * The only field that is not final: it stays null until setExceptionstack is called after
     * construction.
     */
    private String exceptionstack;

    /**
     * @param massage message for the report
     * @param billids the bills concerned
     * @param bookid the book, or null
     * @param templateid the template, or null
     * @param cause the cause, or null
     */
    public DapException(String massage, Object[] billids, Long bookid, String templateid, Throwable cause) {
        // The message also goes to the superclass, so getMessage and getMassage return the same
        // text.
        super(massage, cause);
        this.massage = massage;
        // The array is stored as given, so the caller and getBillids share the same array object.
        this.billids = billids;
        this.bookid = bookid;
        this.templateid = templateid;
    }

    public DapException(String massage, Throwable cause) {
        // With this constructor the bills, book and template are always null.
        this(massage, null, null, null, cause);
    }

    /**
     * The message given when the exception was made.
     */
    public String getMassage() {
        return massage;
    }

    public Object[] getBillids() {
        return billids;
    }

    public Long getBookid() {
        return bookid;
    }

    public String getTemplateid() {
        return templateid;
    }

    public String getExceptionstack() {
        return exceptionstack;
    }

    public void setExceptionstack(String exceptionstack) {
        this.exceptionstack = exceptionstack;
    }
}
