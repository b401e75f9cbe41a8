/*
 * A checked exception that carries a message plus a numeric error code for getErrorCode.
 */
package exceptions;

public class DeviceException extends Exception {
    private final int errorCode;

    public DeviceException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
