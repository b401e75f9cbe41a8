package app.device;

/**
 * The kind of link a driver is made for.
 */
public enum DeviceType {
    /** The USB SCSI link of usb.scsi. */
    USB
}
