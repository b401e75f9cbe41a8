package app.device;

import android.content.Context;

import common.UsbException;
import exceptions.DeviceException;
import usb.scsi.ScsiTransport;

/**
 * Base of the drivers that DeviceDriverRegistry makes: keeps the context it hands over and the
 * driver's USB SCSI link. A link that fails comes out as a DeviceException with the link's code.
 */
public abstract class DeviceDriver {
    protected Context context;
    private final ScsiTransport transport = new ScsiTransport();

    private interface LinkCall {
        boolean run() throws UsbException;
    }

    void init(Context context) {
        this.context = context;
    }

    /**
     * A call that answers false failed without a code of its own, and gives -1.
     */
    private static void onLink(String what, LinkCall call) throws DeviceException {
        try {
            if (!call.run()) {
                throw new DeviceException(what + " failed", -1);
            }
        } catch (UsbException e) {
            throw new DeviceException(what + " failed: " + e.getMessage(), e.getErrorCode());
        }
    }

    protected void openLink() throws DeviceException {
        onLink("USB open", () -> transport.open(context));
    }

    protected void closeLink() {
        transport.close();
    }

    /** Sends one 512-byte block. */
    protected void writeBlock(byte[] block, int timeout) throws DeviceException {
        onLink("USB write", () -> transport.write(block, timeout));
    }

    /** Reads one 512-byte block into a buffer of at least 525 bytes (the status block follows it). */
    protected void readBlock(byte[] buffer, int timeout) throws DeviceException {
        onLink("USB read", () -> transport.read(buffer, timeout));
    }

    public abstract void close();
}
