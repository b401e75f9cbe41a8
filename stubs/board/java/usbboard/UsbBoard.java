/*
 * Stand-in for the USB reader board, for the tests and the example: a bulk-only SCSI mass-storage
 * device in Robolectric's UsbManager that answers, through ShadowBoardConnection, the blocks the
 * project writes and reads: the RFID board protocol (MCU version, input status, GPIO, serial port
 * to an RFID module) and the ID card module's frames. The caller sets the MCU version, the RFID
 * module's type digits and baud, and places a card and a SAM id.
 */
package usbboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Registers one bulk-only mass-storage device in Robolectric's UsbManager and answers its bulk
 * transfers. A command block is recognised by its length of 31 and its "USBC" signature, and only
 * its opcode byte is read; the block address and transfer length fields are ignored. After a
 * WRITE(10), the next 512-byte OUT transfer is answered at once. After a READ(10), one IN transfer
 * returns 512 data bytes followed by the 13-byte status block. The status block's residue is
 * always zero and its status is commandStatus. Any other OUT transfer returns -1.
 */
public class UsbBoard {
    private static final int[] BAUDS = {1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400, 460800, 1000000};
    private static final byte[] TYPE_QUERY = {(byte) 0xFF, (byte) 0xAA, 0x00, 0x01, (byte) 0x86, (byte) 0x87, (byte) 0xBB};
    private static final byte[] ID_CARD_PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    static UsbBoard plugged;

    public String mcuVersion = "MCU V1.0";
    /** The RFID module's type digits, such as "330", and the only baud it answers at; null: no module. */
    public String rfidType;
    public int rfidBaud = 115200;
    /** The card on the ID card module (text, photo and fingerprint bytes); null text: no card. */
    public byte[] cardText;
    public byte[] cardPhoto = new byte[0];
    public byte[] cardFingerprint = new byte[0];
    public byte[] samId = new byte[16];
    /** What the GPIO commands set, by pin; pin 9 is the LED. */
    public final int[] gpioValues = new int[13];
    public final int[] gpioModes = new int[13];
    /** The status that each SCSI command's status block reports; 0 is success. */
    public int commandStatus;

    private int serialBaud;
    private byte[] moduleReply;
    private boolean blockFollows;
    private boolean readPending;
    private byte[] tag = new byte[4];
    private byte[] reply = new byte[0];
    private int replyOffset;

    private UsbBoard(Context context, boolean hasPermission) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface scsi = new UsbInterface(0, 0, "SCSI", 8, 6, 0x50);
        scsi.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "board", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {scsi});
        // The ids that usb.scsi.UsbIds lists.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5720, 0, 0, 0, "board", "reader board",
                "1.0", new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, hasPermission);
    }

    public static UsbBoard plugIn(Context context, boolean hasPermission) {
        plugged = new UsbBoard(context, hasPermission);
        return plugged;
    }

    /** One bulk transfer: a SCSI command block, a written block, or read data or status. */
    int transfer(UsbEndpoint endpoint, byte[] buffer, int length) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (blockFollows && length == 512) {
                blockFollows = false;
                reply = answer(buffer);
                replyOffset = 0;
            } else if (length == 31 && buffer[0] == 'U' && buffer[1] == 'S' && buffer[2] == 'B' && buffer[3] == 'C') {
                tag = Arrays.copyOfRange(buffer, 4, 8);
                blockFollows = buffer[15] == 0x2A;
                readPending = buffer[15] == 0x28;
            } else {
                return -1;
            }
            return length;
        }
        int offset = 0;
        if (readPending) {
            readPending = false;
            Arrays.fill(buffer, 0, 512, (byte) 0);
            int count = Math.min(512, reply.length - replyOffset);
            System.arraycopy(reply, replyOffset, buffer, 0, count);
            replyOffset += count;
            offset = 512;
        }
        byte[] status = {'U', 'S', 'B', 'S', tag[0], tag[1], tag[2], tag[3], 0, 0, 0, 0, (byte) commandStatus};
        System.arraycopy(status, 0, buffer, offset, 13);
        return offset + 13;
    }

    private byte[] answer(byte[] block) {
        if (startsWith(block, ID_CARD_PREAMBLE)) {
            return answerIdCard(block[7] & 0xFF, block[8] & 0xFF);
        }
        if ((block[0] & 0xFF) != 0xAA) {
            return new byte[0];
        }
        int cmd = block[1];
        int type = block[2];
        int payloadLength = (block[4] & 0xFF) << 8 | block[5] & 0xFF;
        byte[] payload = Arrays.copyOfRange(block, 6, 6 + payloadLength);
        byte[] data = new byte[0];
        if (cmd == 0 && type == 1) {
            data = mcuVersion.getBytes();
        } else if (cmd == 0 && type == 3) {
            data = new byte[] {0, 0, (byte) (moduleReply != null ? 1 : 0), 0, 0};
        } else if (cmd == 3 && type == 1) {
            gpioValues[payload[0]] = payload[1];
        } else if (cmd == 3 && type == 2) {
            gpioModes[payload[0]] = payload[1];
        } else if ((cmd == 8 || cmd == 11 || cmd == 6) && type == 0) {
            serialBaud = BAUDS[payload[0]];
        } else if ((cmd == 8 || cmd == 11 || cmd == 6) && type == 1) {
            toModule(Arrays.copyOfRange(payload, 1, payload.length));
        } else if ((cmd == 8 || cmd == 11 || cmd == 6) && type == 2 && moduleReply != null) {
            data = moduleReply;
            moduleReply = null;
        }
        byte[] frame = Arrays.copyOf(block, 6 + data.length);
        frame[4] = (byte) (data.length >> 8);
        frame[5] = (byte) data.length;
        System.arraycopy(data, 0, frame, 6, data.length);
        return frame;
    }

    /** The RFID module answers the type query only at its own baud. */
    private void toModule(byte[] bytes) {
        if (rfidType == null || serialBaud != rfidBaud || !Arrays.equals(bytes, TYPE_QUERY)) {
            return;
        }
        byte[] digits = rfidType.getBytes();
        byte[] answer = new byte[8 + digits.length];
        answer[0] = (byte) 0xFF;
        answer[1] = (byte) 0xAA;
        answer[3] = (byte) (digits.length + 2);
        answer[5] = (byte) 0x86;
        System.arraycopy(digits, 0, answer, 6, digits.length);
        answer[6 + digits.length] = xor(answer, 2, 6 + digits.length);
        answer[7 + digits.length] = (byte) 0xBB;
        moduleReply = answer;
    }

    private byte[] answerIdCard(int cmd, int para) {
        boolean card = cardText != null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int sw3;
        if (cmd == 0x20 && para == 0x01) {
            sw3 = card ? 0x9F : 0x80;
        } else if (cmd == 0x20 && para == 0x02) {
            sw3 = card ? 0x90 : 0x81;
        } else if (cmd == 0x30 && (para == 0x01 || para == 0x10) && card) {
            sw3 = 0x90;
            byte[][] sections = para == 0x01 ? new byte[][] {cardText, cardPhoto}
                    : new byte[][] {cardText, cardPhoto, cardFingerprint};
            for (byte[] section : sections) {
                data.write(section.length >> 8);
                data.write(section.length);
            }
            for (byte[] section : sections) {
                data.writeBytes(section);
            }
        } else if (cmd == 0x12 && para == 0xFF) {
            sw3 = 0x90;
            data.writeBytes(samId);
        } else {
            sw3 = 0x41;
        }
        int length = data.size() + 4;
        byte[] frame = new byte[7 + length];
        System.arraycopy(ID_CARD_PREAMBLE, 0, frame, 0, 5);
        frame[5] = (byte) (length >> 8);
        frame[6] = (byte) length;
        frame[9] = (byte) sw3;
        System.arraycopy(data.toByteArray(), 0, frame, 10, data.size());
        frame[frame.length - 1] = xor(frame, 5, frame.length - 1);
        return frame;
    }

    private static byte xor(byte[] bytes, int from, int to) {
        byte value = 0;
        for (int i = from; i < to; i++) {
            value ^= bytes[i];
        }
        return value;
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        return bytes.length >= prefix.length && Arrays.equals(Arrays.copyOf(bytes, prefix.length), prefix);
    }
}
