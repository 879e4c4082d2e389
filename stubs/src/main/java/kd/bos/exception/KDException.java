// Stand-in for the host platform: an error with an error code; the message is the code's
// pattern filled with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    protected KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode code, Object[] args) {
        String pattern = code == null ? null : code.getMessage();
        if (pattern == null) {
            return args != null && args.length > 0 ? String.valueOf(args[0]) : null;
        }
        if (args == null || args.length == 0) {
            return pattern;
        }
        return pattern.contains("{0}") ? java.text.MessageFormat.format(pattern, args) : String.format(pattern, args);
    }
}
