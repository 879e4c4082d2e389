package kd.fi.ai.event.validator;

/**
 * Result of a check: whether it passed and, when it did not, the message to show.
 */
public class ValidatorResultData {

    private final boolean status;
    private final String message;

    /**
     * Neither argument is checked, so message may be null, even for a failed check.
     */
    public ValidatorResultData(boolean status, String message) {
        this.status = status;
        this.message = message;
    }

    public boolean isStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
