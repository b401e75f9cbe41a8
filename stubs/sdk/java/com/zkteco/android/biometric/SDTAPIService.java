/*
 * Stand-in for the ID card reader's native SDK. No native library or device exists here:
 * OpenDeviceByFD answers 0 (no handle) and every other call a status that is not success.
 * IdCardReader reaches it only on its native path, which nothing switches on.
 */
package com.zkteco.android.biometric;

public class SDTAPIService {
    private static final int NO_DEVICE = -1;

    public static long OpenDeviceByFD(int vendorId, int productId, int fd, int busNumber, int deviceAddress,
                                      int inEndpoint, int outEndpoint) {
        return 0L;
    }

    public static int CloseDevice(long handle) {
        return NO_DEVICE;
    }

    public static int FindIDCard(long handle, byte[] buffer) {
        return NO_DEVICE;
    }

    public static int SelectIDCard(long handle, byte[] buffer) {
        return NO_DEVICE;
    }

    public static int ReadBaseMsgBuffer(long handle, byte[] buffer, int[] length) {
        return NO_DEVICE;
    }

    public static int ReadBaseFPMsgBuffer(long handle, byte[] buffer, int[] length) {
        return NO_DEVICE;
    }

    public static int GetSAMIDBuffer(long handle, byte[] buffer, int[] length) {
        return NO_DEVICE;
    }

    public static int GetSAMIDStr(long handle, byte[] buffer, int[] length) {
        return NO_DEVICE;
    }
}
