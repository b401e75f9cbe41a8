/*
 * Finds an attached USB device whose vendor and product pair appears in UsbIds, claims its SCSI
 * bulk-only mass-storage interface, and moves raw bytes over its bulk endpoints. All state lives
 * in one static UsbHandle, so every instance shares the same device and connection. open and
 * openWithReset both run a permission scan, then findDevice, findInterface, openDevice and
 * collectEndpoints. openWithReset then also resets the device through its file descriptor. A
 * non-null connection marks the device as open, so release must run before another open can pick a
 * device again.
 */
package usb.scsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zkteco.android.jni.UsbReset;

import common.UsbException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UsbDeviceManager {
    /**
     * Static and final, so every instance and thread works on this one handle; the transfer
     * methods lock on the class for the same reason.
     */
    private final static UsbHandle handle = new UsbHandle();
    private static Context context = null;

    /**
     * Keeps only bulk endpoints, sorted by direction. If the interface has several bulk endpoints
     * in one direction, the last one listed wins. Nothing is set when no interface has been
     * chosen.
     */
    private static void collectEndpoints() {
        if (handle.usbInterface != null) {
            UsbException.logDebug("USB_HOST", "usbHandle.usbInterface.getEndpointCount()=" + handle.usbInterface.getEndpointCount());
            for (int i = 0; i < handle.usbInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = handle.usbInterface.getEndpoint(i);
                UsbException.logDebug("USB_HOST", "ep.getEndpointNumber()=" + ep.getEndpointNumber() + "  ep.getType()=" +
                        ep.getType() + "   ep.getDirection()=" + ep.getDirection() + "   ep.getMaxPacketSize()=" + ep.getMaxPacketSize());
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        handle.outEndpoint = ep;
                    } else {
                        handle.inEndpoint = ep;
                    }
                }
            }
        }
    }

    /**
     * Re-enumerates after open's scan and overwrites handle.device with the first device matching
     * any listed id pair.
     */
    private static boolean findDevice() {
        // The manager is only set by open or openWithReset, so calling this first finds nothing.
        if (handle.manager == null)
            return false;

        HashMap<String, UsbDevice> deviceMap = handle.manager.getDeviceList();
        if (!deviceMap.isEmpty()) {
            Iterator<UsbDevice> iterator = deviceMap.values().iterator();
            UsbDevice device;
            while (iterator.hasNext()) {
                device = iterator.next();
                UsbException.logDebug("USB_HOST", "DeviceInfo: " + device.getVendorId() + " , " + device.getProductId());
                for (int i = 0; i < UsbIds.VENDOR_IDS.length; i++) {
                    // VENDOR_IDS and PRODUCT_IDS are read in parallel, so both ids at the same
                    // index must match.
                    if (device.getVendorId() == UsbIds.VENDOR_IDS[i] && device.getProductId() == UsbIds.PRODUCT_IDS[i]) {
                        handle.device = device;
                        UsbException.logDebug("USB_HOST", "Enumerate device success.");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Picks the first interface that matches; when none does, it returns false and leaves
     * handle.usbInterface as it was.
     */
    private static boolean findInterface() {
        if (handle.device == null)
            return false;
        UsbException.logDebug("USB_HOST", "interfaceCounts : " + handle.device.getInterfaceCount());
        for (int interfaceIndex = 0; interfaceIndex < handle.device.getInterfaceCount(); interfaceIndex++) {
            UsbInterface mInterface = handle.device.getInterface(interfaceIndex);
            UsbException.logDebug("USB_HOST", "mInterface.getInterfaceClass(): " + mInterface.getInterfaceClass() + "  mInterface.getInterfaceSubclass():" + mInterface.getInterfaceSubclass() + "   mInterface.getInterfaceProtocol():" + mInterface.getInterfaceProtocol());
            // Mass storage class, SCSI transparent subclass, bulk-only protocol
            if (mInterface.getInterfaceClass() == 0x08 && mInterface.getInterfaceSubclass() == 0x06 && mInterface.getInterfaceProtocol() == 0x50) {
                handle.usbInterface = mInterface;
                return true;
            }
        }
        return false;
    }

    /**
     * With permission, it opens the device and claims the interface with force set, which lets
     * Android detach a kernel driver holding it. Without permission, it only sends the request and
     * returns false, so open must be called again once access is granted.
     */
    private static boolean openDevice(Context context) {
        UsbException.logDebug("USB_HOST", "openDeviceEx 1");
        if (null != handle.manager) {
            UsbException.logDebug("USB_HOST", "openDeviceEx 2");
            UsbDeviceConnection conn = null;
            if (handle.manager.hasPermission(handle.device)) {
                conn = handle.manager.openDevice(handle.device);
            } else {
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("com.zk.android.usb.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
                handle.manager.requestPermission(handle.device, pi);
            }

            UsbException.logDebug("USB_HOST", "openDeviceEx 3");
            if (null != conn) {
                if (conn.claimInterface(handle.usbInterface, true)) {
                    handle.connection = conn;
                    UsbException.logDebug("USB_HOST", "openDeviceEx success");
                    return true;
                } else {
                    UsbException.logError("USB_HOST", "openDeviceEx false");
                    // Closing a connection whose claim failed keeps it from being left open while
                    // handle.connection stays null.
                    conn.close();
                }
            }
        }
        return false;
    }

    public void release() {
        // The interface is released before the connection closes. Nulling connection is what lets
        // open run its scan again; the device, interface and endpoints stay in the handle until
        // the next open overwrites them.
        if (handle.connection != null) {
            handle.connection.releaseInterface(handle.usbInterface);
            handle.connection.close();
            handle.connection = null;
        }
    }

    public boolean open(Context context) throws UsbException {
        // Returns at once when a connection exists, whatever context is passed.
        if (handle.connection != null)
            return true;

        UsbDeviceManager.context = context;
        boolean isFind = false;
        handle.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> devices = handle.manager.getDeviceList();
        Iterator<UsbDevice> iterator = devices.values().iterator();
        // The user's answer to a permission request is sent as a broadcast with this action.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("com.zk.android.usb.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
        while (iterator.hasNext()) {
            // handle.device is overwritten on every pass, so the loop ends holding either the
            // first matching device or the last device examined.
            handle.device = iterator.next();
            for (int i = 0; i < UsbIds.VENDOR_IDS.length; i++) {
                if ((handle.device.getVendorId() == UsbIds.VENDOR_IDS[i]) &&
                        (handle.device.getProductId() == UsbIds.PRODUCT_IDS[i])) {
                    isFind = true;
                    break;
                }
            }

            if (isFind) {
                if (!handle.manager.hasPermission(handle.device)) {
                    handle.manager.requestPermission(handle.device, pi);
                    // Permission is requested first and then the exception is thrown, so the
                    // caller can retry open after access is granted.
                    throw new UsbException(-1001);
                }
                break;
            }
        }

        if (!isFind) {
            // Also thrown when no USB devices are attached at all.
            throw new UsbException(-1000);
        }

        // Enumerates again and sets handle.device to the first match in map order.
        if (!findDevice()) {
            return false;
        }

        if (!findInterface()) {
            return false;
        }

        if (!openDevice(context)) {
            return false;
        }

        // Endpoints are collected only after the interface has been claimed on an open connection.
        collectEndpoints();
        return true;
    }

    public boolean openWithReset(Context context) throws UsbException {
        // An already open connection returns true without performing a reset.
        if (handle.connection != null)
            return true;

        UsbDeviceManager.context = context;
        boolean isFind = false;
        handle.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> devices = handle.manager.getDeviceList();
        Iterator<UsbDevice> iterator = devices.values().iterator();
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("com.zk.android.usb.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
        while (iterator.hasNext()) {
            handle.device = iterator.next();
            for (int i = 0; i < UsbIds.VENDOR_IDS.length; i++) {
                if ((handle.device.getVendorId() == UsbIds.VENDOR_IDS[i]) &&
                        (handle.device.getProductId() == UsbIds.PRODUCT_IDS[i])) {
                    isFind = true;
                    break;
                }
            }

            if (isFind) {
                if (!handle.manager.hasPermission(handle.device)) {
                    handle.manager.requestPermission(handle.device, pi);
                    throw new UsbException(-1001);
                }
                break;
            }
        }

        if (!isFind) {
            throw new UsbException(-1000);
        }

        if (!findDevice()) {
            return false;
        }

        if (!findInterface()) {
            return false;
        }

        if (!openDevice(context)) {
            return false;
        }

        collectEndpoints();

        try {
            // Catching Throwable also covers a native library that fails to load. In that case the
            // method returns false, but the opened connection stays in the handle, so a later call
            // returns true at once without resetting.
            int fd = handle.connection.getFileDescriptor();
            UsbException.logError("USB_HOST", "device reset=" + UsbReset.reset(fd));
        } catch (Throwable e) {
            UsbException.logError("USB_HOST", "libusbReset.so does not exist.");
            return false;
        }
        return true;
    }

    /**
     * Asks for up to the whole buffer from the bulk IN endpoint. Only -1 counts as failure, so a
     * short read still returns true and leaves the rest of the buffer untouched. A successful open
     * must come first, since the connection and endpoints are used directly.
     */
    public boolean bulkReceive(byte[] bufData, int timeout) throws UsbException {
        synchronized (UsbDeviceManager.class) {
            if (handle == null) {
                throw new UsbException(-1500);
            }

            // The class lock serializes this transfer with bulkSend across all instances.
            int ret = handle.connection.bulkTransfer(handle.inEndpoint, bufData, bufData.length, timeout);
            UsbException.logDebug("USB_HOST", "reciveData count=" + ret);
            if (ret == -1) {
                return false;
            }
            return true;
        }
    }

    /**
     * Sends the whole buffer to the bulk OUT endpoint. Only -1 counts as failure, so any count the
     * transfer returns is reported as success.
     */
    public boolean bulkSend(byte[] bufData, int timeout) throws UsbException {
        synchronized (UsbDeviceManager.class) {
            if (handle == null) {
                throw new UsbException(-1500);
            }

            int ret = handle.connection.bulkTransfer(handle.outEndpoint, bufData, bufData.length, timeout);
            if (ret == -1) {
                UsbException.logError("USB_HOST", "sentData return count=" + ret);
                return false;
            }
            return true;
        }
    }


}
