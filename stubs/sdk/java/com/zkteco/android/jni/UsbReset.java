/*
 * Stand-in for the native USB reset library that UsbDeviceManager.openWithReset calls. There is
 * no USB device to reset on a build or test machine, so reset does nothing and answers 0.
 */
package com.zkteco.android.jni;

public class UsbReset {
    public static int reset(int fd) {
        return 0;
    }
}
