package usb.scsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import common.UsbException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usbboard.UsbBoard;

@RunWith(RobolectricTestRunner.class)
public class ScsiTransportTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ScsiTransport transport = new ScsiTransport();

    @After
    public void close() {
        transport.close();
    }

    /** The RFID board's MCU version command, sequence 0. */
    private static byte[] versionCommand() {
        // Byte 0 starts a board frame, byte 1 is command 0, byte 2 is type 1, and bytes 4 and 5
        // give a payload length of 0, so the board answers with its MCU version.
        byte[] block = new byte[512];
        block[0] = (byte) 0xAA;
        block[2] = 1;
        block[6] = (byte) 0xAB;
        return block;
    }

    private void assertOpenFails(int code) {
        try {
            transport.open(context);
            fail();
        } catch (UsbException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void writeThenReadExchangesABlock() throws UsbException {
        UsbBoard.plugIn(context, true).mcuVersion = "V7";
        assertTrue(transport.openWithReset(context));
        assertTrue(transport.write(versionCommand(), 2000));
        // 525 bytes hold the 512-byte data block and the 13-byte status block, which the board
        // returns in one read.
        byte[] reply = new byte[525];
        assertTrue(transport.read(reply, 2000));
        assertEquals((byte) 0xAA, reply[0]);
        // Byte 5 is the low byte of the data length: 2 for "V7", whose bytes start at offset 6.
        assertEquals(2, reply[5]);
        assertEquals("V7", new String(reply, 6, 2));
    }

    @Test
    public void openWithoutDeviceOrPermissionFails() {
        assertOpenFails(-1000);
        UsbBoard.plugIn(context, false);
        assertOpenFails(-1001);
    }

    @Test
    public void deviceStatusOtherThanZeroThrowsIt() throws UsbException {
        UsbBoard board = UsbBoard.plugIn(context, true);
        assertTrue(transport.open(context));
        // Set after open, so open still succeeds; both the write and the read then report status
        // 1.
        board.commandStatus = 1;
        try {
            transport.write(versionCommand(), 2000);
            fail();
        } catch (UsbException e) {
            assertEquals(1, e.getErrorCode());
        }
        try {
            transport.read(new byte[525], 2000);
            fail();
        } catch (UsbException e) {
            assertEquals(1, e.getErrorCode());
        }
    }
}
