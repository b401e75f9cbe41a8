/*
 * Part of the USB board stand-in: Robolectric's UsbDeviceConnection shadow, with bulk transfers
 * answered by the plugged UsbBoard (Robolectric's own cannot answer an IN transfer).
 */
package usbboard;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowBoardConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return UsbBoard.plugged.transfer(endpoint, buffer, length);
    }
}
