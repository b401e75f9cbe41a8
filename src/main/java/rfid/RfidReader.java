/*
 * Drives an RFID reader reached over a USB device through ScsiTransport, with every request going
 * through protocolTransmit, which frames it, writes it and reads replies until protocolParse
 * accepts one that echoes the current sequence byte. The expected call order is openReader, which
 * runs openDevice (reset, reopen, MCU version check), then configReader (GPIO setup), then
 * initRfid, which sets up the serial bridge and identifies the reader with checkRFIDTypeMethod.
 * That detection sends an inner frame through the bridge with sendDataInBlocks, polls
 * checkInputStatus and reads the answer back with readStatus, checking the answer's own XOR
 * checksum. The state shared across calls is connected, the rolling sequence byte and the chosen
 * interfaceType, and most public methods lock on RfidReader.class.
 */
package rfid;

import android.content.Context;

import usb.scsi.ScsiTransport;
import common.UsbException;

public class RfidReader{
    static char[] emptyChars= new char[0];
    /**
     * Holds the code stored by initRfid or openReader: a detected type 1 to 5, -1, or a negative
     * error such as -1501 or -1000.
     */
    private int rfidType;
    private ScsiTransport transport = new ScsiTransport();
    /**
     * Written by resetDevice, openDevice and closeDevice; protocolTransmit refuses to send while
     * it is false.
     */
    private boolean connected = false;
    /**
     * Selects the command byte for serial-bridge traffic (1 maps to 8, 2 to 11, 3 to 6); initRfid
     * overwrites it and checkRFIDTypeMethod reads it.
     */
    private int interfaceType = 1;
    /**
     * Set true by initRfid after an accepted detection and false on each of its failure paths.
     */
    private boolean rfidReady = false;
    private Context context;
    /**
     * Placed in byte 3 of each request and expected back in byte 3 of the reply; it advances only
     * when a reply is accepted and wraps from 127 to -128 as a byte.
     */
    private byte sequence = 0;

    /**
     * The context is kept for the transport's open calls; without it resetDevice and openDevice
     * throw with code -1503.
     */
    public RfidReader(Context context) {
        rfidType = 0;
        this.context = context;
    }

    /**
     * XORs length bytes starting at offset, and length must be at least 1 because the first byte
     * seeds the result. The constant request in checkRFIDTypeMethod follows the same rule: 0x00 ^
     * 0x01 ^ 0x86 = 0x87.
     */
    private static byte xor(byte[] buf, int offset, int length) {
        byte value = buf[offset];

        for(int i = offset + 1; i < length + offset; ++i) {
            value ^= buf[i];
        }

        return value;
    }

    /**
     * Formats each byte as two lowercase hex digits plus a trailing space, so {0x0A, 0xFF} becomes
     * "0a ff "; a null or empty array gives null.
     */
    private static String byte2HexStr(byte[] b) {
        StringBuilder stringBuilder = new StringBuilder();
        if (b != null && b.length > 0) {
            for(int n = 0; n < b.length; ++n) {
                // Masking with 255 turns the signed byte into 0..255, so -1 prints as ff rather
                // than a sign-extended int.
                String hex = Integer.toHexString(b[n] & 255);
                if (hex.length() < 2) {
                    stringBuilder.append(0);
                }

                stringBuilder.append(hex + " ");
            }

            return stringBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * Same formatting over the first dataLen bytes, where dataLen 0 means the whole array; a
     * dataLen larger than data.length indexes past the end.
     */
    private static String byte2HexStr(byte[] data, int dataLen) {
        StringBuilder stringBuilder = new StringBuilder();
        if (data != null && data.length > 0) {
            int len = dataLen == 0 ? data.length : dataLen;

            for(int n = 0; n < len; ++n) {
                String hex = Integer.toHexString(data[n] & 255);
                if (hex.length() < 2) {
                    stringBuilder.append(0);
                }

                stringBuilder.append(hex + " ");
            }

            return stringBuilder.toString();
        } else {
            return null;
        }
    }

    // additive checksum over the first length bytes
    private byte bcc(byte[] data, int length) {
        // Example for a bare readMcuVersion request with sequence 0: 0xAA + 0x00 + 0x01 + 0 + 0 +
        // 0 = 0xAB; sums past 0xFF wrap because the total is kept in a byte.
        byte value = 0;

        for(int i = 0; i < length; ++i) {
            value = (byte)(value + data[i]);
        }

        return value;
    }

    /**
     * Polls with command 0, type 3 and reports whether the reply byte at index inputSocket equals
     * 1. A failed, empty or non-matching poll counts as one attempt; with (2, 5) there are at most
     * five polls and four 10 ms sleeps between them. inputSocket must be below 5, the reply buffer
     * size.
     */
    private boolean checkInputStatus(int inputSocket, int timeoutCount) throws UsbException {
        int attempts = 0;
        while (true) {
            // A fresh zeroed buffer each round means a reply shorter than inputSocket + 1 bytes
            // reads as 0 and counts as not ready.
            byte[] retData = new byte[5];
            UsbException.logInfo("USB_Device", "checkInputStatus start.");
            int retLen = this.protocolTransmit((byte)0, (byte)3, null, retData);
            if (retLen > 0) {
                if (retData[inputSocket] == 1) {
                    return true;
                }
            } else if (retLen == 0) {
                UsbException.logInfo("USB_Device", "checkInputStatus=====2   ");
            } else if (retLen < 0) {
                UsbException.logInfo("USB_Device", "Usb communication exception: " + retLen);
            }
            ++attempts;

            UsbException.logInfo("USB_Device", "checkInputStatus=====3   ");

            try {
                if (attempts >= timeoutCount) {
                    UsbException.logInfo("USB_Device", "checkInputStatus=====checkInputStatus time out  failed   ");
                    return false;
                }

                Thread.sleep(10L);
            } catch (InterruptedException e) {
                // An interrupt is only logged; polling carries on and the attempt count still ends
                // the loop.
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the reader behind the serial bridge for its type. Returns 1 to 5 for the five
     * recognised three-digit answers, -1 for other or too-short answers, 0 for an empty answer,
     * and 255 when sending, polling, reading or frame checks fail. A non-zero status byte in the
     * reply becomes a UsbException through mapErrorCode instead.
     */
    private int checkRFIDTypeMethod() throws UsbException {
        synchronized(this) {
            // Inner frame sent as serial data: 0xFF 0xAA header, a byte at index 2, length 1, one
            // payload byte, the XOR of bytes 2 to 4, and the 0xBB trailer that the reply parsing
            // below also expects.
            byte[] sendBuf = new byte[]{(byte) 0xFF, (byte) 0xAA, 0x00, 0x01, (byte) 0x86, (byte) 0x87, (byte) 0xBB};
            byte[] retData = new byte[50];
            // The result of this first read is discarded; only the read after the send and the
            // input poll is parsed.
            this.readStatus(retData, this.interfaceType);
            if (!this.sendDataInBlocks(sendBuf, this.interfaceType)) {
                return 255;
            }

            // Waits for the answer by polling index 2 of the input status for up to five attempts.
            if (!this.checkInputStatus(2, 5)) {
                UsbException.logInfo("USB_Device", "checkRFIDTypeMethod=====checkInputStatus  failed ");
                return 255;
            }

            int len = this.readStatus(retData, this.interfaceType);
            if (len < 0) {
                return 255;
            }

            // The payload copied by readStatus starts at retData[0], so the inner reply is 0xFF,
            // 0xAA, a byte, length n at [3], n bytes from [4], XOR at [4 + n] and 0xBB at [5 + n].
            if (retData[0] == -1 && retData[1] == -86) {
                int dataLen = retData[3];
                // A negative length, or one whose trailer would fall at or beyond index 49, is
                // rejected before any indexing.
                if (dataLen < 0 || 5 + dataLen >= retData.length) {
                    return 255;
                }

                if (retData[5 + dataLen] != -69) {
                    return 255;
                }

                byte receivedBcc = retData[4 + dataLen];
                // The checksum spans indices 2 through 3 + n: the byte at 2, the length byte and
                // all n payload bytes.
                byte computedBcc = xor(retData, 2, dataLen + 2);
                UsbException.logInfo("USB_Device", "checkRFIDTypeMethod=====retDateTmp------:bbc=" + Integer.toHexString(receivedBcc & 255) + "" + Integer.toHexString(computedBcc & 255));
                if (computedBcc != receivedBcc) {
                    return 255;
                }

                // The first payload byte is a status; when it is non-zero, the following byte
                // carries the error passed to mapErrorCode.
                if (retData[4] != 0) {
                    throw new UsbException(mapErrorCode(retData[5] & 255));
                }

                // Drops the status and error bytes from the count, leaving the digits from index
                // 6. Example: length 5 gives three digits at 6, 7 and 8, the checksum at 9 and the
                // trailer at 10.
                dataLen = retData[3] - 2;
                if (dataLen < 0) {
                    return 255;
                }

                byte[] typeDigits = new byte[dataLen];
                System.arraycopy(retData, 6, typeDigits, 0, dataLen);
                UsbException.logInfo("USB_Device", "checkRFIDTypeMethod=====retDate:" + new String(retData) + "dataLength:" + dataLen);
                // One or two digits cannot be compared against the three-digit codes below, so
                // they map to -1.
                if (dataLen > 0 && dataLen < 3) {
                    UsbException.logError("USB_Device", "checkRFIDTypeMethod error=====retDate:" + new String(typeDigits) + "dataLength:" + dataLen);
                    return -1;
                }

                if (dataLen > 0) {
                    // Compares against the ASCII digits named in each log message.
                    if (typeDigits[0] == 51 && typeDigits[1] == 51 && typeDigits[2] == 48) {
                        UsbException.logInfo("USB_Device", "checkRFIDTypeMethod=====RFID type: MF(330)");
                        return 1;
                    }

                    if (typeDigits[0] == 50 && typeDigits[1] == 49 && typeDigits[2] == 48) {
                        UsbException.logInfo("USB_Device", "checkRFIDTypeMethod=====RFID type: ID(210)");
                        return 2;
                    }

                    if (typeDigits[0] == 50 && typeDigits[1] == 54 && typeDigits[2] == 48) {
                        UsbException.logInfo("USB_Device", "checkRFIDTypeMethod=====RFID type: HID(260)");
                        return 3;
                    }

                    if (typeDigits[0] == 49 && typeDigits[1] == 51 && typeDigits[2] == 51) {
                        UsbException.logInfo("USB_Device", "checkRFIDTypeMethod=====RFID type: HID\\ID\\MF(133)");
                        return 4;
                    }

                    if (typeDigits[0] == 49 && typeDigits[1] == 48 && typeDigits[2] == 55) {
                        UsbException.logInfo("USB_Device", "checkRFIDTypeMethod=====RFID type: B107");
                        return 5;
                    }

                    UsbException.logError("USB_Device", "checkRFIDTypeMethod error=====retDate:" + new String(typeDigits) + "dataLength:" + dataLen);
                    return -1;
                }

                // Reached only with zero digits, so 0 is returned; initRfid treats it as not
                // detected and retries at 9600 baud.
                return dataLen;
            }

            // A reply without the 0xFF 0xAA header also yields 255.
            return 255;
        }
    }

    /**
     * Translates the device error byte into a negative library code, and unknown values give
     * -4030. Example: 131 becomes -4013 and 255 becomes -4010.
     */
    private static int mapErrorCode(int error) {
        switch(error) {
            case -3:
                return -4021;
            case -2:
                return -4020;
            case 129:
                return -4011;
            case 130:
                return -4012;
            case 131:
                return -4013;
            case 132:
                return -4014;
            case 133:
                return -4015;
            case 135:
                return -4019;
            case 137:
                return -4016;
            case 140:
                return -4017;
            case 143:
                return -4018;
            case 255:
                return -4010;
            default:
                return -4030;
        }
    }

    /**
     * Validates a raw reply: byte 0 must be 0xAA and byte 3 must equal reqCode, which
     * protocolTransmit fills with the current sequence; otherwise it returns -1502. The payload
     * length is big-endian in bytes 4 and 5, and the payload starts at byte 6. It returns -1503 if
     * dataOut is shorter than that length or the length runs past dataIn.
     */
    private int protocolParse(byte reqCode, byte[] dataIn, byte[] dataOut) {
        int dataLen = 0;
        if (dataIn[0] == -86) {
            UsbException.logInfo("USB_Device", "===============protocolParse:  dataIn[3]=" + dataIn[3] + "   cmd:" + reqCode);
            if (dataIn[3] != reqCode) {
                return -1502;
            }

            // Example: bytes 4 and 5 of 0x01 0x02 give 0x0102 = 258.
            dataLen |= (dataIn[4] & 0xFF) << 8 & 0xFF00;
            dataLen |= dataIn[5] & 0xFF;
            // With a null dataOut the length is still returned, so write-only commands succeed
            // without a buffer.
            if (dataLen > 0 && dataOut != null) {
                if (dataOut.length < dataLen || dataLen > dataIn.length - 6) {
                    return -1503;
                }

                System.arraycopy(dataIn, 6, dataOut, 0, dataLen);
                UsbException.logInfo("USB_Device", "protocolParse=====dataLen:" + dataLen + "  data:" + byte2HexStr(dataOut, dataLen));
            }

            return dataLen;
        } else {
            return -1502;
        }
    }

    // frame: 0xAA, cmd, type, sequence, payload length (2 bytes), payload, checksum
    private int protocolTransmit(byte cmd, byte type, byte[] dataOut, byte[] dataIn) throws UsbException {
        // Sends one request and returns the reply payload length. It returns -1 when the write
        // fails and -1502 after ten reads without an accepted reply, and throws -1500 when not
        // connected. The whole 512-byte buffer is always written, so a payload may be at most 505
        // bytes (six header bytes plus the checksum); sendDataInBlocks keeps its blocks at 501.
        UsbException.logInfo("USB_Device", "protocolTransmit=====  start.");
        if (!this.connected) {
            throw new UsbException(-1500);
        } else {
            byte[] sendBuf = new byte[512];
            // The reply buffer is larger than the request buffer; protocolParse bounds the copied
            // length by its size.
            byte[] dataInTemp = new byte[525];
            int scsiReadErrorCount = 0;
            sendBuf[0] = -86;
            sendBuf[1] = cmd;
            sendBuf[2] = type;
            sendBuf[3] = this.sequence;
            if (dataOut != null) {
                sendBuf[4] = (byte)((dataOut.length & 0xFF00) >> 8);
                sendBuf[5] = (byte)(dataOut.length & 0xFF);
                System.arraycopy(dataOut, 0, sendBuf, 6, dataOut.length);
                // The checksum goes right after the payload and covers header and payload; with no
                // payload it lands at index 6 and covers the six header bytes.
                sendBuf[dataOut.length + 6] = this.bcc(sendBuf, dataOut.length + 6);
            } else {
                sendBuf[6] = this.bcc(sendBuf, 6);
            }

            boolean ret = this.transport.write(sendBuf, 2000);
            if (ret) {
                // A failed read, a reply with another sequence, or a payload that does not fit
                // dataIn each cost one of ten tries, spaced by 10 ms, with up to 5000 ms allowed
                // per read.
                do {
                    if (scsiReadErrorCount >= 10) {
                        return -1502;
                    }

                    ret = this.transport.read(dataInTemp, 5000);
                    if (ret) {
                        int dataLen = this.protocolParse(this.sequence, dataInTemp, dataIn);
                        if (dataLen >= 0) {
                            // The sequence advances only here, so after a failed exchange the next
                            // request reuses the same number.
                            ++this.sequence;
                            UsbException.logInfo("USB_Device", "protocolTransmit=====scsi cmd success.");
                            return dataLen;
                        }

                        UsbException.logInfo("USB_Device", "protocolTransmit========================reRead" + (scsiReadErrorCount + 1));
                    }

                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ++scsiReadErrorCount;
                    UsbException.logInfo("USB_Device", "scsiDevice.scsiRead========================scsiRead error  count=" + scsiReadErrorCount);
                } while(true);
            } else {
                UsbException.logError("USB_Device", "protocolTransmit=====scsi write failed.");
                return -1;
            }
        }
    }

    /**
     * Reads back serial-bridge data with type 2, using command 8, 11 or 6 for interface 1, 2 or 3;
     * any other interfaceType sends nothing and returns 0.
     */
    private int readStatus(byte[] retData, int interfaceType) throws UsbException {
        int retLen = 0;
        if (1 == interfaceType) {
            retLen = this.protocolTransmit((byte)8, (byte)2, null, retData);
        } else if (2 == interfaceType) {
            retLen = this.protocolTransmit((byte)11, (byte)2, null, retData);
        } else if (3 == interfaceType) {
            retLen = this.protocolTransmit((byte)6, (byte)2, null, retData);
        }

        return retLen;
    }

    /**
     * Opens the transport through openWithReset and closes it again straight away, so on a normal
     * return connected is false whatever the outcome. The return value only tells whether that
     * reset-open worked, and it throws -1503 when there is no context.
     */
    private boolean resetDevice() throws UsbException {
        synchronized(RfidReader.class) {
            this.closeDevice();
            if (this.context == null) {
                throw new UsbException(-1503);
            }

            this.connected = this.transport.openWithReset(this.context);
            if (this.connected) {
                this.closeDevice();
                return true;
            }

            UsbException.logInfo("USB_Device", "resetDevice failed.");
            return false;
        }
    }

    /**
     * Sends data through the serial bridge with type 1, in blocks of at most 500 data bytes, each
     * prefixed by a marker 0, 1, 2 and so on, with 0xFF on the last block. Example: 1200 bytes go
     * as markers 0 and 1 with 500 bytes each, then 0xFF with the remaining 200; 1000 bytes go as 0
     * and 0xFF; 500 or fewer go as one 0xFF block.
     */
    private boolean sendDataInBlocks(byte[] sendBuf, int interfaceType) throws UsbException {
        int ret = 0;
        byte[] buf;
        if (sendBuf.length > 500) {
            buf = new byte[501];
            // Number of full 500-byte blocks, and the remainder that becomes a shorter final
            // block.
            int length = sendBuf.length / 500;
            int lastPkg = sendBuf.length % 500;
            int i = 0;

            int subCode;
            for(subCode = 0; i < length; ++i) {
                // the final block is marked with 0xFF
                if (lastPkg != 0 || length - i != 1) {
                    buf[0] = (byte)subCode;
                } else {
                    buf[0] = -1;
                }

                UsbException.logInfo("USB_Device", "sentRS485Data=====dataLen=   " + 500);
                System.arraycopy(sendBuf, i * 500, buf, 1, 500);
                if (1 == interfaceType) {
                    ret = this.protocolTransmit((byte)8, (byte)1, buf, null);
                } else if (2 == interfaceType) {
                    ret = this.protocolTransmit((byte)11, (byte)1, buf, null);
                } else if (3 == interfaceType) {
                    ret = this.protocolTransmit((byte)6, (byte)1, buf, null);
                }

                // The first failed block stops the sending and returns false.
                if (ret < 0) {
                    return false;
                }

                ++subCode;
            }

            if (lastPkg > 0) {
                // The remainder block uses i, which the loop left at the number of full blocks, to
                // find its offset.
                buf = new byte[lastPkg + 1];
                buf[0] = -1;
                System.arraycopy(sendBuf, i * 500, buf, 1, lastPkg);
                if (1 == interfaceType) {
                    ret = this.protocolTransmit((byte)8, (byte)1, buf, null);
                } else if (2 == interfaceType) {
                    ret = this.protocolTransmit((byte)11, (byte)1, buf, null);
                } else if (3 == interfaceType) {
                    ret = this.protocolTransmit((byte)6, (byte)1, buf, null);
                }
            }
        } else {
            buf = new byte[sendBuf.length + 1];
            UsbException.logInfo("", "sentRS485Data=====dataLen=   " + sendBuf.length);
            buf[0] = -1;
            System.arraycopy(sendBuf, 0, buf, 1, sendBuf.length);
            if (1 == interfaceType) {
                ret = this.protocolTransmit((byte)8, (byte)1, buf, null);
            } else if (2 == interfaceType) {
                ret = this.protocolTransmit((byte)11, (byte)1, buf, null);
            } else if (3 == interfaceType) {
                ret = this.protocolTransmit((byte)6, (byte)1, buf, null);
            }
        }

        // Only the last transmit decides the result; with an interfaceType outside 1 to 3 nothing
        // is sent, ret stays 0 and true is returned.
        return ret >= 0;
    }

    /**
     * Prepares the GPIO pins in a fixed order. Only pin 1's mode result can stop the sequence
     * early; later results are ignored, except the final call on pin 8, which becomes the return
     * value. Pins 1, 7, 8, 9 and 10 get their value written before their mode. Pins 2, 4, 5, 6 and
     * 12 get mode 0, pins 3 and 11 get mode 1, and every pin gets direction 0.
     */
    private boolean configReader() throws UsbException {
        this.setGpioValue(1, 1);
        if (this.setGpioPort(1, 1, 0)) {
            this.setGpioValue(9, 1);
            this.setGpioPort(9, 1, 0);
            this.setGpioValue(10, 1);
            this.setGpioPort(10, 1, 0);
            this.setGpioPort(5, 0, 0);
            this.setGpioPort(6, 0, 0);
            this.setGpioPort(4, 0, 0);
            this.setGpioPort(12, 0, 0);
            this.setGpioPort(2, 0, 0);
            this.setGpioPort(11, 1, 0);
            this.setGpioPort(3, 1, 0);
            this.setGpioValue(7, 1);
            this.setGpioPort(7, 1, 0);
            this.setGpioValue(8, 1);
            return this.setGpioPort(8, 1, 0);
        } else {
            return false;
        }
    }

    /**
     * Encodes the line settings as four bytes in the order baud index, data bits, parity, stop
     * bits, which differs from the parameter order, and sends them with type 0. Example: 9600, 8
     * bits, 1 stop, parity 0 gives {3, 1, 0, 0}. It returns false only when the transmit reports
     * an error; an interfaceType outside 1 to 3 sends nothing and returns true.
     */
    private boolean setSerialPort(int baud, int bSize, int stop, int parity, int interfaceType) throws UsbException {
        byte[] conf = new byte[4];

        switch(baud) {
            case 1200:
                conf[0] = 0;
                break;
            case 2400:
                conf[0] = 1;
                break;
            case 4800:
                conf[0] = 2;
                break;
            case 9600:
                conf[0] = 3;
                break;
            case 19200:
                conf[0] = 4;
                break;
            case 38400:
                conf[0] = 5;
                break;
            case 57600:
                conf[0] = 6;
                break;
            // An unlisted baud rate falls to the same index as 115200.
            case 115200:
            default:
                conf[0] = 7;
                break;
            case 230400:
                conf[0] = 8;
                break;
            case 460800:
                conf[0] = 9;
                break;
            case 1000000:
                conf[0] = 10;
        }

        switch(bSize) {
            case 7:
                conf[1] = 0;
                break;
            case 8:
            // Unlisted data sizes fall to the 8-bit index 1.
            default:
                conf[1] = 1;
                break;
            case 9:
                conf[1] = 2;
        }

        switch(parity) {
            case 0:
                conf[2] = 0;
                break;
            case 1:
                conf[2] = 1;
                break;
            case 2:
                conf[2] = 2;
                break;
            // Parity values other than 0 to 2, like stop values other than 1 or 2 below, encode as
            // 0.
            default:
                conf[2] = 0;
        }

        switch(stop) {
            case 1:
                conf[3] = 0;
                break;
            case 2:
                conf[3] = 1;
                break;
            default:
                conf[3] = 0;
        }

        int retLen = 0;
        if (1 == interfaceType) {
            retLen = this.protocolTransmit((byte)8, (byte)0, conf, null);
        } else if (2 == interfaceType) {
            retLen = this.protocolTransmit((byte)11, (byte)0, conf, null);
        } else if (3 == interfaceType) {
            retLen = this.protocolTransmit((byte)6, (byte)0, conf, null);
        }

        return retLen >= 0;
    }

    /**
     * Configures the serial bridge on the given interface and identifies the reader, returning
     * -1000 if the first serial setup fails. At 115200 baud the codes 1, 3, 4, 5 and -1 are
     * accepted. Anything else, including 2, 0 and 255, leads to a second attempt at 9600 baud,
     * where only 2 or -1 are accepted and other codes give -1501. A UsbException raised from the
     * reply's status byte propagates.
     */
    public int initRfid(int interfaceType) throws UsbException {
        synchronized(RfidReader.class) {
            this.interfaceType = interfaceType;
            boolean ret = this.setSerialPort(115200, 8, 1, 0, interfaceType);
            UsbException.logInfo("USB_Device","");

            if (ret) {
                try {
                    // Each serial setup is followed by a pause before detection: 200 ms here and
                    // 300 ms after the switch to 9600.
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                int type = this.checkRFIDTypeMethod();
                if (type != 1 && type != 3 && type != 4 && type != 5 && type != -1) {
                    // retry the detection at 9600 baud
                    ret = this.setSerialPort(9600, 8, 1, 0, interfaceType);
                    if (ret) {
                        UsbException.logInfo("USB_Device", ret + "");

                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        type = this.checkRFIDTypeMethod();
                        if (type == 2 || type == -1) {
                            this.rfidType = type;
                            this.rfidReady = true;
                            return type;
                        }
                    }

                    this.rfidReady = false;
                    return -1501;
                }

                this.rfidType = type;
                this.rfidReady = true;
                return type;
            }

            this.rfidReady = false;
            return -1000;
        }
    }

    /**
     * Closes the transport only when connected, so repeated calls do nothing.
     */
    public void closeDevice() {
        synchronized(RfidReader.class) {
            if (this.connected) {
                this.connected = false;
                this.transport.close();
                UsbException.logError("USB_Device", "Device close success");
            }
        }
    }

    /**
     * Writes a static flag on UsbException, so the setting affects logging for every instance.
     */
    public void setLogEnabled(boolean logEnabled) {
        UsbException.logEnabled = logEnabled;
    }

    /**
     * Requests the firmware version with command 0, type 1 and copies the reply payload into
     * versionBytes, returning its length or a negative code. If the buffer is shorter than the
     * payload, every read is rejected and the call ends in -1502 after ten tries.
     */
    public int readMcuVersion(byte[] versionBytes) throws UsbException {
        synchronized(RfidReader.class) {
            int res = this.protocolTransmit((byte)0, (byte)1, null, versionBytes);
            // The log decodes the whole buffer with the platform charset, trailing zero bytes
            // included.
            UsbException.logInfo("USB_Device", "getMcuVersion=====res:" + byte2HexStr(versionBytes) + "========string:" + new String(versionBytes));
            return res;
        }
    }

    /**
     * Full start-up: openDevice, then configReader, then initRfid on interface 1. It returns false
     * if the GPIO setup fails; otherwise it returns connected, so a failed detection still returns
     * true and leaves its code only in rfidType and the log.
     */
    public boolean openReader() throws UsbException {
        synchronized(RfidReader.class) {
            if (this.openDevice()) {
                if (!this.configReader()) {
                    return false;
                }

                // On success this repeats what initRfid stored; on failure it stores the negative
                // code in rfidType.
                this.rfidType = this.initRfid(1);
                UsbException.logError("USB_Device", "openDevice=====Device open success.RFID init:" + this.rfidType);
            }

            return this.connected;
        }
    }

    /**
     * Runs a reset cycle, waits 100 ms, then opens the transport and checks it by reading the MCU
     * version. It throws -1500 when that read returns nothing or fails, and -1509 when the version
     * text contains BOOT, closing the device in both cases. With no context it throws -1503, and
     * otherwise it returns whether the transport opened.
     */
    public boolean openDevice() throws UsbException {
        synchronized(RfidReader.class) {
            // The boolean result is ignored, so opening continues even if the reset-open failed.
            this.resetDevice();

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.closeDevice();
            if (this.connected) {
                return true;
            }
            if (this.context != null) {
                this.connected = this.transport.open(this.context);
                if (this.connected) {
                    byte[] bootverB = new byte[30];
                    int ret = this.readMcuVersion(bootverB);
                    if (ret <= 0) {
                        this.closeDevice();
                        this.connected = false;
                        UsbException.logInfo("USB_Device", "openDevice=====Device getMcuVersion failed.");
                        throw new UsbException(-1500);
                    }

                    String bootver = new String(bootverB);
                    UsbException.logError("USB_Device", "openDevice=====getMcuVersion:" + bootver);
                    if (bootver.indexOf("BOOT") >= 0) {
                        this.closeDevice();
                        throw new UsbException(-1509);
                    }

                    UsbException.logInfo("USB_Device", "openDevice=====Device open success.");
                }

                return this.connected;
            } else {
                throw new UsbException(-1503);
            }
        }
    }

    /**
     * Sends pin, mode and direction as a three-byte payload with command 3, type 2. The pin must
     * be 1 to 12 and mode and direction 0 or 1; otherwise it throws -1503 without sending.
     */
    public boolean setGpioPort(int pin, int mode, int dire) throws UsbException {
        synchronized(RfidReader.class) {
            if (pin <= 12 && pin >= 1 && mode <= 1 && mode >= 0 && dire <= 1 && dire >= 0) {
                byte[] data = new byte[]{(byte)pin, (byte)mode, (byte)dire};
                int ret = this.protocolTransmit((byte)3, (byte)2, data, null);
                return ret >= 0;
            }

            throw new UsbException(-1503);
        }
    }

    /**
     * Sets one pin's level with command 3, type 1 and payload {pin, val}; a pin outside 1 to 12 or
     * a val other than 0 or 1 throws -1503.
     */
    public boolean setGpioValue(int pin, int val) throws UsbException {
        synchronized(RfidReader.class) {
            if (pin <= 12 && pin >= 1 && val <= 1 && val >= 0) {
                byte[] data = new byte[]{(byte)pin, (byte)val};
                int ret = this.protocolTransmit((byte)3, (byte)1, data, null);
                return ret >= 0;
            }

            throw new UsbException(-1503);
        }
    }


    /**
     * Drives pin 9, the pin configReader sets high and to mode 1; values other than 0 or 1 throw
     * -1503 from setGpioValue.
     */
    public boolean setLedState(int val) throws UsbException {
        synchronized(RfidReader.class) {
            return this.setGpioValue(9, val);
        }
    }


}
