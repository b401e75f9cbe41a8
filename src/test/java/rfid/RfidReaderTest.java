/*
 * Checks RfidReader against a UsbBoard whose fields set the RFID module type, the baud rate and
 * the MCU version, and which records GPIO modes and values. The tests cover opening, module
 * detection by initRfid, refusal of a boot firmware, GPIO argument ranges, commands after close
 * and the log switch. Each failure is expected as a UsbException code: -1500, -1501, -1503 or
 * -1509. After every test the device is closed and logging is switched off, so that state does not
 * carry into the next test.
 */
package rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import common.UsbException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import usbboard.UsbBoard;

@RunWith(RobolectricTestRunner.class)
public class RfidReaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RfidReader reader = new RfidReader(context);

    @After
    public void close() {
        reader.closeDevice();
        reader.setLogEnabled(false);
    }

    /**
     * Plugs in a board and sets the module type and baud rate that the reader will probe.
     */
    private UsbBoard board(String rfidType, int rfidBaud) {
        UsbBoard board = UsbBoard.plugIn(context, true);
        board.rfidType = rfidType;
        board.rfidBaud = rfidBaud;
        return board;
    }

    @Test
    public void openReaderFindsAnMfModuleAt115200() throws UsbException {
        UsbBoard board = board("330", 115200);
        assertTrue(reader.openReader());
        // openReader is expected to leave GPIO 1 in mode 1 and GPIO 8 at value 1 before initRfid
        // reports the module.
        assertEquals(1, board.gpioModes[1]);
        assertEquals(1, board.gpioValues[8]);
        assertEquals(1, reader.initRfid(1));
    }

    @Test
    public void initRfidFindsAnIdModuleAt9600OnTheSecondTry() throws UsbException {
        board("210", 9600);
        assertTrue(reader.openDevice());
        // Type "210" at 9600 baud is expected to be found on a second try and reported as 2;
        // openDevice alone is enough before initRfid.
        assertEquals(2, reader.initRfid(1));
    }

    @Test
    public void initRfidWithoutAnAnsweringModuleFails() throws UsbException {
        board(null, 115200);
        assertTrue(reader.openDevice());
        // With no module type set, nothing answers and initRfid returns -1501.
        assertEquals(-1501, reader.initRfid(1));
    }

    @Test
    public void openDeviceRefusesABootVersion() {
        // An MCU version containing BOOT makes openDevice throw -1509.
        board("330", 115200).mcuVersion = "MCU BOOT V1";
        try {
            reader.openDevice();
            fail();
        } catch (UsbException e) {
            assertEquals(-1509, e.getErrorCode());
        }
    }

    @Test
    public void readMcuVersionAndGpio() throws UsbException {
        UsbBoard board = board("330", 115200);
        board.mcuVersion = "MCU V2.3";
        assertTrue(reader.openDevice());
        byte[] version = new byte[30];
        // The count returned is 8, the length of "MCU V2.3", written into the 30-byte buffer.
        assertEquals(8, reader.readMcuVersion(version));
        assertEquals("MCU V2.3", new String(version, 0, 8));

        // setLedState drives GPIO 9 to the given value.
        assertTrue(reader.setLedState(1));
        assertEquals(1, board.gpioValues[9]);
        assertTrue(reader.setLedState(0));
        assertEquals(0, board.gpioValues[9]);
        assertTrue(reader.setGpioPort(12, 1, 0));
        assertEquals(1, board.gpioModes[12]);
    }

    @Test
    public void gpioArgumentsOutOfRangeThrow1503() throws UsbException {
        UsbBoard board = board("330", 115200);
        assertTrue(reader.openDevice());
        // Pins 0 and 13 and values 2 and -1 are out of range; the port cases reject pin 13, mode 2
        // and a third argument of 2.
        int[][] values = {{0, 1}, {13, 1}, {9, 2}, {9, -1}};
        for (int[] value : values) {
            try {
                reader.setGpioValue(value[0], value[1]);
                fail(Arrays.toString(value));
            } catch (UsbException e) {
                assertEquals(-1503, e.getErrorCode());
            }
        }
        int[][] ports = {{13, 1, 0}, {1, 2, 0}, {1, 1, 2}};
        for (int[] port : ports) {
            try {
                reader.setGpioPort(port[0], port[1], port[2]);
                fail(Arrays.toString(port));
            } catch (UsbException e) {
                assertEquals(-1503, e.getErrorCode());
            }
        }
        // The board's 13 GPIO values are still all zero, so none of the rejected calls wrote
        // anything.
        assertArrayEquals(new int[13], board.gpioValues);
    }

    @Test
    public void closedDeviceRefusesCommands() throws UsbException {
        board("330", 115200);
        assertTrue(reader.openDevice());
        // After closeDevice, commands are expected to fail with -1500.
        reader.closeDevice();
        try {
            reader.readMcuVersion(new byte[30]);
            fail();
        } catch (UsbException e) {
            assertEquals(-1500, e.getErrorCode());
        }
    }

    @Test
    public void logsOnlyWhileLoggingIsOn() throws UsbException {
        board("330", 115200);
        assertTrue(reader.openDevice());
        // Clearing first means only logs under the tag USB_Device from the reads below are
        // counted.
        ShadowLog.clear();
        reader.readMcuVersion(new byte[30]);
        assertTrue(ShadowLog.getLogsForTag("USB_Device").isEmpty());
        reader.setLogEnabled(true);
        reader.readMcuVersion(new byte[30]);
        assertFalse(ShadowLog.getLogsForTag("USB_Device").isEmpty());
    }
}
