package common;

import android.util.Log;

/**
 * A failure of the USB link or the board behind it, carrying its error code. Also holds the
 * drivers' log switch, off until it is turned on.
 */
public class UsbException extends Exception {
    public static boolean logEnabled = false;

    private final int errorCode;

    public UsbException(int errorCode) {
        super("USB error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public static void logDebug(String tag, String message) {
        if (logEnabled) {
            Log.d(tag, message);
        }
    }

    public static void logInfo(String tag, String message) {
        if (logEnabled) {
            Log.i(tag, message);
        }
    }

    public static void logError(String tag, String message) {
        if (logEnabled) {
            Log.e(tag, message);
        }
    }
}
