package usb.scsi;

final class UsbIds {
    // Vendor and product ids of the supported device, matched by index
    public static final int VENDOR_IDS[] = new int[]{
            0x0483
    };
    public static final int PRODUCT_IDS[] = new int[]{
            0x5720
    };

}
