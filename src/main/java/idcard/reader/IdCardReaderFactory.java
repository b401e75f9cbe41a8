/*
 * Builds an IdCardReader through the registry's createDevice, keyed by the reader's canonical
 * class name, and casts the result.
 */
package idcard.reader;

import android.content.Context;

import app.device.DeviceDriverRegistry;
import app.device.DeviceType;

import java.util.Map;

public class IdCardReaderFactory extends DeviceDriverRegistry {

    public static IdCardReader create(Context context, DeviceType type, Map<String, Object> map) {
        return (IdCardReader) DeviceDriverRegistry.createDevice(IdCardReader.class.getCanonicalName(), context, type, map);
    }
}
