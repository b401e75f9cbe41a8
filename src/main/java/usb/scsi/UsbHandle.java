/*
 * Holds the USB state that UsbDeviceManager keeps in one static instance: the manager, the matched
 * device, the claimed interface, its open connection and its bulk endpoints.
 */
package usb.scsi;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

final class UsbHandle {
    public UsbDevice device;
    public UsbManager manager = null;
    public UsbDeviceConnection connection = null;
    public UsbInterface usbInterface = null;
    public UsbEndpoint inEndpoint = null;
    public UsbEndpoint outEndpoint = null;
    public UsbEndpoint spareEndpoint = null;
}
