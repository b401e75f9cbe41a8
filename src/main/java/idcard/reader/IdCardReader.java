/*
 * Drives an ID card reader either through a native SDK handle or through a framed USB transport,
 * with the device calls serialized on lock2. findCard, selectCard and getSamId each pick a path by
 * useNativeSdk and turn a status byte into success or a ReaderException whose code is -21000 minus
 * the status. readCard follows the same paths, but it logs failures and returns 0 instead of
 * throwing. On the transport path a command is built in apduCommand as a mode byte and a state
 * byte, sent by transceive, and its flag and payload are then read from apduResponse. A successful
 * read stores its parsed result in cardInfo or extraInfo, where the getters hand it back until the
 * next read.
 */
package idcard.reader;

import com.zkteco.android.biometric.SDTAPIService;

import app.device.DeviceDriver;
import app.idcard.CommandHeader;
import app.idcard.DataBuffer;
import idcard.FingerprintInfo;
import app.idcard.IdCardInfo;
import app.idcard.ResponseHeader;
import app.idcard.StatusBuffer;
import exceptions.DeviceException;
import logging.ReaderLog;
import readererrors.ReaderException;

import java.util.Arrays;
import java.util.Formatter;

public class IdCardReader extends DeviceDriver {
    /**
     * USB ids that are passed to the native open call.
     */
    private int vendorId = 1024;
    private int productId = 50010;

    /**
     * Monitor held by the device calls, so commands and the shared buffers they use do not
     * interleave.
     */
    protected Object lock2 = new Object();
    private String sdkVersion = "2.0.24\t20200903";

    private int lastStatus = -1;
    /**
     * True sends calls to SDTAPIService through deviceHandle; false sends them through transceive.
     */
    private boolean useNativeSdk = false;
    /**
     * When false, openDevice opens the native handle; when true, it opens the USB link, and
     * closeDevice then closes that link.
     */
    private boolean opened = true;
    private long deviceHandle = 0L;
    /**
     * Output buffer for native card reads; its 4096 bytes match the length passed in argLen.
     */
    private byte[] responseBuffer = new byte[4096];
    private byte[] commandBuffer = new byte[4096];
    private byte[] tempBuffer = new byte[4096];
    private byte[] responseData = null;
    /**
     * Request and reply reused by each transport command; resetBuffers clears both before every
     * use.
     */
    private StatusBuffer apduCommand = new StatusBuffer();
    private DataBuffer apduResponse = new DataBuffer();
    private ResponseHeader frameBuffer = new ResponseHeader();
    private CommandHeader transportBuffer = new CommandHeader();
    /**
     * Notified when a native call returns 2 or 3.
     */
    private ReaderCallback callback = null;
    /**
     * Timeout passed to each transceive block write and read.
     */
    private int timeoutMs = 2000;

    /**
     * Set by openDevice from readSamId; it is static, so it is shared by all instances.
     */
    private static byte[] samIdBytes;
    /**
     * Results of the last read: both are cleared when each read starts, and at most one of them is
     * set afterwards.
     */
    private IdCardInfo cardInfo = null;
    private FingerprintInfo extraInfo = null;

    /**
     * Reads an unsigned little-endian value from the low two bytes at offset, adding the next two
     * when width is 4 or more; any width other than 2, 4 or 8 gives 0. Example: bytes 0x34 0x12
     * with width 2 give 0x1234.
     */
    private long readLittleEndianValue(byte[] bytes, int offset, int width) {
        if (width != 2 && width != 4 && width != 8) {
            return 0L;
        } else {
            long value = bytes[offset] & 0xFF | (bytes[offset + 1] & 0xFF) << 8 & 0xFF00;
            if (width >= 4) {
                value |= (bytes[offset + 2] & 0xFF) << 16 & 0xFF0000 | (bytes[offset + 3] & 0xFF) << 24 & 0xFF000000;
            }
            return value;
        }
    }

    /**
     * Sends the command as one 512-byte block and reads blocks until the whole reply frame is in.
     * A link failure or a reply that is no frame leaves the response cleared.
     */
    private void transceive(int requestId, StatusBuffer command, DataBuffer response, int timeout) {
        // Cleared first so that a failed exchange leaves no stale reply behind.
        responseData = null;
        response.clear();
        try {
            byte[] frame = command.toFrame();
            // Arrays.copyOf pads the frame with zeros, or cuts it, to exactly one 512-byte block.
            writeBlock(Arrays.copyOf(frame, 512), timeout);
            // Each block is read into 525 bytes, but only the first 512 of each are copied into
            // the frame.
            byte[] block = new byte[525];
            readBlock(block, timeout);
            // A negative length means the first block is not a reply frame, so the response stays
            // cleared.
            int length = DataBuffer.frameLength(block);
            if (length < 0) {
                return;
            }
            responseData = new byte[length];
            // Example: a 700-byte frame takes 512 bytes from the first block, then reads one more
            // block and copies 188 bytes from it.
            for (int offset = 0; offset < length; offset += 512) {
                if (offset > 0) {
                    readBlock(block, timeout);
                }
                System.arraycopy(block, 0, responseData, offset, Math.min(512, length - offset));
            }
            response.readFrame(responseData);
        } catch (DeviceException e) {
            // Link errors are only logged; the caller then reads the flag of a cleared response.
            ReaderLog.log("transceive " + requestId + " failed!Reason: " + e.getMessage());
        }
    }

    private void notifyCallback() {
        // The field is read once, so the null check and the call use the same reference.
        ReaderCallback cb = callback;
        if (cb != null) {
            cb.onEvent();
        }
    }

    private void resetBuffers() {
        apduCommand.clear();
        apduResponse.clear();
    }

    /**
     * Returns the raw SAM id bytes. The native path returns its 16-byte buffer when the SDK
     * returns 144, and null otherwise. The transport path sends mode 0x12 and returns the payload,
     * or null when the payload is empty.
     */
    private byte[] readSamId(int requestId) throws ReaderException {
        int length;
        if (useNativeSdk) {
            byte[] buffer = new byte[16];
            int[] sizeRef = {16};
            length = SDTAPIService.GetSAMIDBuffer(this.deviceHandle, buffer, sizeRef);
            return (144 == length) ? buffer : null;
        }

        resetBuffers();
        apduCommand.setMode((byte) 0x12);
        apduCommand.setState((byte) -1);
        transceive(requestId, apduCommand, apduResponse, timeoutMs);

        byte status = apduResponse.getFlag();
        if (status != (byte) 0x90) {
            // The status is a signed byte. Example: 0x91 is -111, so the code is -21000 + 111 =
            // -20889.
            throw ReaderException.samError(-21000 - status);
        }

        byte[] result = null;
        length = apduResponse.size();
        if (length > 0) {
            result = new byte[length];
            apduResponse.copyTo(result);
        }
        return result;
    }

    /**
     * Reads the card for readType 0 or 1, parses the data by its detected type and returns that
     * type: 2 fills extraInfo, while 1 and 3 fill cardInfo, reusing info when one is given. It
     * returns 0 for an unknown type or on any ReaderException; any other readType fails with
     * -20011.
     */
    private int readCardData(int requestId, int readType, IdCardInfo info) {
        cardInfo = null;
        extraInfo = null;

        int type = 0;

        try {
            if (useNativeSdk) {
                if (0L == deviceHandle) {
                    throw ReaderException.readError(-20001);
                }
                int[] argLen = {4096};
                int result;
                if (readType == 0) {
                    result = SDTAPIService.ReadBaseMsgBuffer(deviceHandle, responseBuffer, argLen);
                } else if (readType == 1) {
                    result = SDTAPIService.ReadBaseFPMsgBuffer(deviceHandle, responseBuffer, argLen);
                } else {
                    throw ReaderException.readError(-20011);
                }
                // Only the low byte of the result is compared, so any result whose low byte is
                // 0x90 counts as success.
                if ((byte) result != (byte) 0x90) {
                    // Results 2 and 3 also notify the callback before the error is thrown.
                    if (result == 2 || result == 3) {
                        notifyCallback();
                    }
                    throw ReaderException.readError(-21000 - result);
                }
                if (readType == 0) {
                    type = FingerprintInfo.detectType(responseBuffer, argLen[0]);
                    if (type == 2) {
                        extraInfo = new FingerprintInfo();
                        extraInfo.parseFrame(responseBuffer, argLen[0]);
                    } else if (type != 1 && type != 3) {
                        // An unknown type returns 0 and leaves both results null.
                        return 0;
                    } else {
                        if (info == null) {
                            info = new IdCardInfo();
                        }
                        cardInfo = info;
                        cardInfo.setVersion(type);
                        cardInfo.parseBasicFrame(responseBuffer, argLen[0]);
                    }
                } else if (readType == 1) {
                    type = FingerprintInfo.detectFingerType(responseBuffer, argLen[0]);
                    if (type == 2) {
                        extraInfo = new FingerprintInfo();
                        extraInfo.parseFingerFrame(responseBuffer, argLen[0]);
                    } else if (type == 1 || type == 3) {
                        if (info == null) {
                            info = new IdCardInfo();
                        }
                        cardInfo = info;
                        cardInfo.setVersion(type);
                        cardInfo.parseFullFrame(responseBuffer, argLen[0]);
                    } else {
                        type = 0;
                    }
                }
                return type;
            } else {
                resetBuffers();
                // On the transport path, mode 0x30 selects a card read, and state 0x01 or 0x10
                // selects the read type.
                apduCommand.setMode((byte) 0x30);
                if (readType == 0) {
                    apduCommand.setState((byte) 0x01);
                } else if (readType == 1) {
                    apduCommand.setState((byte) 0x10);
                } else {
                    throw ReaderException.readError(-20011);
                }

                transceive(requestId, apduCommand, apduResponse, timeoutMs);
                if (apduResponse.getFlag() != (byte) 0x90) {
                    throw ReaderException.readError(-21000 - apduResponse.getFlag());
                }

                int length = apduResponse.size();
                // The payload is copied out so the parsers work on a private array of the exact
                // size.
                byte[] data = new byte[length];
                apduResponse.copyTo(data);

                if (readType == 0) {
                    type = FingerprintInfo.detectType(data, length);
                    if (type == 2) {
                        extraInfo = new FingerprintInfo();
                        extraInfo.parseFrame(data, length);
                    } else if (type != 1 && type != 3) {
                        return 0;
                    } else {
                        if (info == null) {
                            info = new IdCardInfo();
                        }
                        cardInfo = info;
                        cardInfo.setVersion(type);
                        cardInfo.parseBasicFrame(data, length);
                    }
                } else if (readType == 1) {
                    type = FingerprintInfo.detectFingerType(data, length);
                    if (type == 2) {
                        extraInfo = new FingerprintInfo();
                        extraInfo.parseFingerFrame(data, length);
                    } else if (type == 1 || type == 3) {
                        if (info == null) {
                            info = new IdCardInfo();
                        }
                        cardInfo = info;
                        cardInfo.setVersion(type);
                        cardInfo.parseFullFrame(data, length);
                    } else {
                        type = 0;
                    }
                }
                return type;
            }
        } catch (ReaderException e) {
            ReaderLog.log("readCard " + requestId + " failed!Reason: " +
                    e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalCode());
            return 0;
        }
    }

    @Override
    public void close() {
        synchronized (this.lock2) {
            // Closes with request id 0.
            closeDevice(0);
        }
    }

    /**
     * Closes the native handle when one is open and the SDK path is in use, zeroes the handle,
     * then closes the USB link if the reader is marked opened.
     */
    public void closeDevice(int requestId) {
        synchronized (this.lock2) {
            boolean wasOpened;
            try {
                if (false) {
                    throw (DeviceException) null;
                }
                if (this.useNativeSdk) {
                    if (0L != this.deviceHandle) {
                        SDTAPIService.CloseDevice(this.deviceHandle);
                    }
                }

                // The handle is zeroed on both paths, so later native calls fail with -20001 until
                // the device is opened again.
                this.deviceHandle = 0L;
                wasOpened = this.opened;
            } catch (DeviceException e) {
                ReaderLog.log("Close idcardreader " + requestId + " failed!Reason: " + e.getMessage());
                return;
            }
            if (wasOpened) {
                closeLink();
            }
        }
    }

    /**
     * Returns true only when the status byte is 0x9F. Any other status throws a find error
     * with code -21000 minus the status.
     */
    public boolean findCard(int requestId) throws ReaderException {
        synchronized(this.lock2) {
            int result;
            byte status;
            if (this.useNativeSdk) {
                if (0L == this.deviceHandle) {
                    throw ReaderException.findError(-20001);
                } else {
                    result = SDTAPIService.FindIDCard(this.deviceHandle, new byte[32]);
                    // The comparison uses only the low byte of the result, but the error code uses
                    // the full result.
                    status = (byte)result;
                    if (status != (byte) 0x9F) {
                        if (result == 2 || result == 3) {
                            this.notifyCallback();
                        }

                        throw ReaderException.findError(-21000 - result);
                    } else {
                        return true;
                    }
                }
            } else {
                try {
                    this.resetBuffers();
                    // Mode 0x20 with state 0x01 is the transport find command; selectCard sends
                    // state 0x02 under the same mode.
                    this.apduCommand.setMode((byte) 0x20);
                    this.apduCommand.setState((byte) 0x01);
                    this.transceive(requestId, this.apduCommand, this.apduResponse, this.timeoutMs);
                    status = this.apduResponse.getFlag();
                    if (status != (byte) 0x9F) {
                        throw ReaderException.findError(-21000 - status);
                    } else {
                        return true;
                    }
                } catch (ReaderException e) {
                    ReaderLog.log("sdtapiFind " + requestId + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalCode());
                    // After logging, the error is rethrown as a find error with the same code.
                    throw ReaderException.findError(e.getErrorCode());
                }
            }
        }
    }

    /**
     * Card data from the last read, or null when that read parsed none.
     */
    public IdCardInfo getCardInfo() {
        return this.cardInfo;
    }

    /**
     * The other parsed result from the last read (type 2), or null.
     */
    public FingerprintInfo getExtraInfo() {
        return this.extraInfo;
    }

    /**
     * Succeeds only on status 0x90. The native path returns the SDK's
     * string, and the transport path formats the raw id bytes.
     */
    public String getSamId(int requestId) throws ReaderException {
        synchronized(this.lock2) {
            int[] sizeRef;
            long samId2;
            int result;
            byte status;
            if (this.useNativeSdk) {
                if (0L == this.deviceHandle) {
                    throw ReaderException.samError(-20001);
                } else {
                    byte[] samId = new byte[256];
                    sizeRef = new int[]{256};
                    result = SDTAPIService.GetSAMIDStr(this.deviceHandle, samId, sizeRef);
                    status = (byte)result;
                    if (status != (byte) 0x90) {
                        if (result == 2 || result == 3) {
                            this.notifyCallback();
                        }

                        throw ReaderException.samError(-21000 - result);
                    } else {
                        // Decodes the first sizeRef[0] bytes with the platform default charset.
                        return new String(samId, 0, sizeRef[0]);
                    }
                }
            } else {
                try {
                    this.resetBuffers();
                    this.apduCommand.setMode((byte) 0x12);
                    this.apduCommand.setState((byte) -1);
                    this.transceive(requestId, this.apduCommand, this.apduResponse, this.timeoutMs);
                    status = this.apduResponse.getFlag();
                    if (status != (byte) 0x90) {
                        throw ReaderException.samError(-21000 - status);
                    } else {
                        // The format below reads bytes 0 to 15, so a payload shorter than 16 bytes
                        // throws ArrayIndexOutOfBoundsException.
                        byte[] samId = new byte[this.apduResponse.size()];
                        this.apduResponse.copyTo(samId);
                        Formatter fmt = new Formatter();
                        result = 0;
                        // Bytes 4 to 7 form result as a little-endian int, so a top byte of 0x80
                        // or more gives a negative number in the output.
                        result += samId[4] & 0xFF;
                        result += (samId[5] & 0xFF) << 8 & 0xFF00;
                        result += (samId[6] & 0xFF) << 16 & 0xFF0000;
                        result += (samId[7] & 0xFF) << 24 & 0xFF000000;
                        samId2 = 0L;
                        // Bytes 8 to 11 and 12 to 15 are built as longs; the long cast on the top
                        // byte keeps both values non-negative.
                        samId2 += samId[8] & 0xFF;
                        samId2 += (samId[9] & 0xFF) << 8 & 0xFF00;
                        samId2 += (samId[10] & 0xFF) << 16 & 0xFF0000;
                        samId2 += (long) (samId[11] & 0xFF) << 24 & 0xFF000000L;
                        long samId3 = 0L;
                        samId3 += samId[12] & 0xFF;
                        samId3 += (samId[13] & 0xFF) << 8 & 0xFF00;
                        samId3 += (samId[14] & 0xFF) << 16 & 0xFF0000;
                        samId3 += (long) (samId[15] & 0xFF) << 24 & 0xFF000000L;
                        // Example: bytes 0-1 = 5, bytes 2-3 = 12, bytes 4-7 = 7, bytes 8-11 = 42
                        // and bytes 12-15 = 3 give "0512700000000423". %02d only pads, so values of
                        // 100 or more widen the string.
                        fmt.format("%02d%02d%d%010d%d", this.readLittleEndianValue(samId, 0, 2), this.readLittleEndianValue(samId, 2, 2), result, samId2, samId3);
                        return fmt.toString();
                    }
                } catch (ReaderException e) {
                    ReaderLog.log("sdtapiSAMID " + requestId + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalCode());
                    // After logging, the error is rethrown as a SAM error with the same code.
                    throw ReaderException.samError(e.getErrorCode());
                }
            }
        }
    }

    /**
     * Opens the device under lock2 and then tries to read the SAM id. Open failures are logged and
     * rethrown as open errors, and sneakyThrow lets any checked throwable escape without a throws
     * clause.
     */
    public void openDevice(int requestId) {
        try {
            synchronized( lock2 ){
                try {
                    // The native SDK opens the device only when it is not marked opened (a zero
                    // handle raises -30001); otherwise the USB link is opened.
                    if (!this.opened) {
                        this.deviceHandle = SDTAPIService.OpenDeviceByFD(this.vendorId, this.productId, 0, 0, 0, 0, 0);
                        if (0L == this.deviceHandle) {
                            ReaderLog.log("Open idcardreader failed, because libusb open failed");
                            throw ReaderException.openError(-30001);
                        }
                    } else {
                        openLink();
                    }
                    try {
                        samIdBytes = this.readSamId(requestId);
                    } catch (ReaderException e) {
                        // a failed SAM id read does not fail the open
                    }
                } catch (DeviceException e) {
                    ReaderLog.log("Open idcardreader " + requestId + " failed!Reason: " + e.getMessage());
                    // The open error carries the device error's code.
                    throw ReaderException.openError(e.getErrorCode());
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads into a fresh IdCardInfo under the lock and returns the detected type, or 0. The parsed
     * data is then fetched through getCardInfo or getExtraInfo.
     */
    public int readCard(int requestId, int readType) {
        synchronized(this.lock2) {
            return this.readCardData(requestId, readType, null);
        }
    }

    /**
     * Same pattern as findCard, but success is status 0x90 and errors are select errors.
     */
    public boolean selectCard(int requestId) throws ReaderException {
        synchronized(this.lock2) {
            int result;
            byte status;
            if (this.useNativeSdk) {
                if (0L == this.deviceHandle) {
                    throw ReaderException.selectError(-20001);
                } else {
                    result = SDTAPIService.SelectIDCard(this.deviceHandle, new byte[32]);
                    status = (byte)result;
                    if (status != (byte) 0x90) {
                        if (result == 2 || result == 3) {
                            this.notifyCallback();
                        }

                        throw ReaderException.selectError(-21000 - result);
                    } else {
                        return true;
                    }
                }
            } else {
                try {
                    this.resetBuffers();
                    this.apduCommand.setMode((byte) 0x20);
                    this.apduCommand.setState((byte) 0x02);
                    this.transceive(requestId, this.apduCommand, this.apduResponse, this.timeoutMs);
                    status = this.apduResponse.getFlag();
                    if (status != (byte) 0x90) {
                        // Same code rule as find: -21000 minus the signed status byte.
                        throw ReaderException.selectError(-21000 - status);
                    } else {
                        return true;
                    }
                } catch (ReaderException e) {
                    ReaderLog.log("sdtapiSelect " + requestId + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalCode());
                    // After logging, the error is rethrown as a select error with the same code.
                    throw ReaderException.selectError(e.getErrorCode());
                }
            }
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
