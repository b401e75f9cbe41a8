package readererrors;

/**
 * A failed reader operation. The reader reports no code apart from the one each factory is given,
 * so the error code and the internal code are that code.
 */
public class ReaderException extends Exception {
    private final int errorCode;

    private ReaderException(String operation, int errorCode) {
        super(operation + " failed, code " + errorCode + ". ");
        this.errorCode = errorCode;
    }

    public static ReaderException openError(int code) {
        return new ReaderException("Open", code);
    }

    public static ReaderException findError(int code) {
        return new ReaderException("Find card", code);
    }

    public static ReaderException selectError(int code) {
        return new ReaderException("Select card", code);
    }

    public static ReaderException readError(int code) {
        return new ReaderException("Read card", code);
    }

    public static ReaderException samError(int code) {
        return new ReaderException("Read SAM id", code);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getInternalCode() {
        return errorCode;
    }
}
