package app.device;

import android.content.Context;

import java.util.Map;

public class DeviceDriverRegistry {

    /**
     * Makes the named driver through its no-argument constructor and hands it the context. The
     * link type and parameters are not used: USB is the only type, and no driver takes parameters.
     */
    public static DeviceDriver createDevice(String className, Context context, DeviceType type, Map<String, Object> params) {
        DeviceDriver driver;
        try {
            driver = (DeviceDriver) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make driver " + className, e);
        }
        driver.init(context);
        return driver;
    }
}
