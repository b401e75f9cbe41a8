/*
 * Writes one message to the Android info log under the tag IdCardReader.
 */
package logging;

import android.util.Log;

public class ReaderLog {
    public static void log(String message) {
        Log.i("IdCardReader", message);
    }
}
