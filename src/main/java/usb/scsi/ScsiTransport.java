package usb.scsi;

import android.content.Context;

import common.UsbException;

/**
 * Every method locks ScsiTransport.class. All instances therefore serialize on one lock, matching
 * the single static device handle they share.
 */
public class ScsiTransport {
    private UsbDeviceManager usbDevice;
    private String tag = "SCSI";

    public ScsiTransport() {
        usbDevice = new UsbDeviceManager();
    }

    /**
     * close the module, it will release the resource that contacts with the
     * module.
     */
    public void close() {
        // After release, the next open enumerates and claims the device again.
        synchronized (ScsiTransport.class) {
            usbDevice.release();
        }
    }

    /**
     * Start the module.
     *
     * @param context the context of the application that uses the module.
     * @return whether the device was opened
     * @throws UsbException if no supported device is found or permission is missing
     */
    public boolean open(Context context) throws UsbException {
        synchronized (ScsiTransport.class) {
            return usbDevice.open(context);
        }
    }

    public boolean openWithReset(Context context) throws UsbException {
        synchronized (ScsiTransport.class) {
            return usbDevice.openWithReset(context);
        }
    }

    /**
     * Read the data from the device.
     *
     * @param buffer  the buffer to receive the data.
     * @param timeout the timeout in milliseconds.
     * @return whether the transfer succeeded
     * @throws UsbException if the device reports an error status
     */
    public boolean read(byte[] buffer, int timeout) throws UsbException {
        synchronized (ScsiTransport.class) {
            // READ(10) of one block at block address 0, padded to 16 bytes for the copy in
            // transmit.
            byte[] bufCmd = new byte[16];
            bufCmd[0] = 0x28;
            bufCmd[1] = 0x00;
            bufCmd[8] = 0x01;
            return transmit(bufCmd, 1, buffer, timeout);
        }
    }

    /**
     * Write the data to the device.
     *
     * @param buffer  the data to be sent to the device.
     * @param timeout the timeout in milliseconds.
     * @return whether the transfer succeeded
     * @throws UsbException if the device reports an error status
     */
    public boolean write(byte[] buffer, int timeout) throws UsbException {
        synchronized (ScsiTransport.class) {
            byte[] bufCmd = new byte[16];
            bufCmd[0] = 0x2A;
            bufCmd[1] = 0x00;
            bufCmd[8] = 0x01;
            return transmit(bufCmd, 0, buffer, timeout);
        }
    }

    /**
     * Sends a SCSI command wrapped in a command block to the device, then
     * transfers the data in the given direction and checks the returned
     * status block.
     *
     * @param bufCmd    the SCSI command bytes
     * @param direction 1 reads data from the device, 0 writes data to it
     * @param buffer    the data to send, or the buffer that receives the data
     * @param timeout   the timeout of each transfer in milliseconds
     * @return whether all transfers succeeded
     * @throws UsbException if the status block reports an error
     */
    public boolean transmit(byte bufCmd[], int direction, byte[] buffer,
                            int timeout) throws UsbException {
        synchronized (ScsiTransport.class) {
            // The command block is 31 bytes and the status block 13 bytes, as bulk-only transport
            // requires.
            byte[] scsiSent = new byte[31];
            byte[] receiveData = new byte[13];

            scsiSent[0] = (byte) 0x55;             // Command block signature
            scsiSent[1] = (byte) 0x53;
            scsiSent[2] = (byte) 0x42;
            scsiSent[3] = (byte) 0x43;

            // parseStatus expects these same four tag bytes echoed back. Change both places
            // together.
            scsiSent[4] = 0x04;                    // Command block tag
            scsiSent[5] = (byte) 0x83;
            scsiSent[6] = 0x57;
            scsiSent[7] = 0x20;

            // Little-endian 00 02 00 00 = 512 bytes, fixed for every call.
            scsiSent[8] = 0x00;                    // Data transfer length
            scsiSent[9] = 0x02;
            scsiSent[10] = 0x00;
            scsiSent[11] = 0x00;

            // Bit 7 set (0x80) means device-to-host. 0 means host-to-device.
            scsiSent[12] = (byte) ((direction & 0x01) << 7);

            scsiSent[13] = 0;
            scsiSent[14] = 0x0A;                    // Command length
            // bufCmd fills offsets 15..30. Anything longer than 16 bytes throws out of bounds.
            System.arraycopy(bufCmd, 0, scsiSent, 15, bufCmd.length);
            UsbException.logDebug(tag, "scsiTransmit=====   scsiSent:" + hexDump(scsiSent, 0));
            if (!usbDevice.bulkSend(scsiSent, timeout)) {
                return false;
            }
            // A failed status receive returns false without checking the status.
            if (direction == 0) {
                // The log reads the first 35 bytes, so write buffers must be at least that long.
                UsbException.logDebug(tag, "scsiTransmit=====   proSent:" + hexDump(buffer,35));
                if (!usbDevice.bulkSend(buffer, timeout)) {
                    return false;
                }
                boolean flag = usbDevice.bulkReceive(receiveData, timeout);
                UsbException.logDebug(tag, "scsiTransmit=====write===== receiveData:" + hexDump(receiveData, 0));
                if (flag) {
                    int usbStatus = parseStatus(receiveData);
                    if (usbStatus != 0) {
                        throw new UsbException(usbStatus);
                    }
                }
                return flag;
            } else {
                // Data and status arrive in one transfer into buffer.
                boolean flag = usbDevice.bulkReceive(buffer, timeout);
                UsbException.logDebug(tag, "scsiTransmit=====read===== receiveData:" + hexDump(buffer, 0));
                if (flag) {
                    // Status follows the 512 data bytes, so read buffers need at least 525 bytes.
                    System.arraycopy(buffer, 512, receiveData, 0, 13);
                    int usbStatus = parseStatus(receiveData);
                    if (usbStatus != 0) {
                        UsbException.logError(tag, "scsiTransmit=====read===== scsiParse error :" + hexDump(receiveData, 0));
                        throw new UsbException(usbStatus);
                    }
                }
                return flag;
            }
        }
    }

    /**
     * Returns the status byte (0 means success) only if the signature and the echoed tag match.
     * Otherwise it returns -1.
     */
    private int parseStatus(byte[] status) {
        if (status[0] == (byte) 0x55 && status[1] == (byte) 0x53
                && status[2] == (byte) 0x42 && status[3] == (byte) 0x53
                && status[4] == (byte) 0x04 && status[5] == (byte) 0x83
                && status[6] == (byte) 0x57 && status[7] == (byte) 0x20)
            return status[12];

        return -1;
    }

    /**
     * length 0 dumps the whole array. Null or empty data gives null. Each byte becomes two
     * lowercase hex digits and a space, e.g. 0x0A as "0a ".
     */
    private static String hexDump(byte[] data, int length) {
        StringBuilder hexDump = new StringBuilder("");
        if (data != null && data.length > 0) {
            String stmp;
            int data_length = length != 0 ? length : data.length;
            for (int i = 0; i < data_length; i++) {
                stmp = Integer.toHexString(data[i] & 0xFF);
                if (stmp.length() < 2)
                    hexDump.append(0);
                hexDump.append(new StringBuilder(stmp).append(" "));
            }
            return hexDump.toString();
        }
        return null;
    }
}
