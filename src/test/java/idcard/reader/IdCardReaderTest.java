/*
 * Drives an IdCardReader made by IdCardReaderFactory against a UsbBoard plugged in per test. The
 * board's fields supply the SAM id, card text, photo, fingerprint and command status. Card texts
 * are fixed-width fields padded to 128 UTF-16LE characters. The tests check the SAM id string,
 * error codes derived from status bytes, parsing of resident, J-type and foreign resident cards,
 * and the refusal of frames whose lengths do not fit. The reader is closed after every test.
 */
package idcard.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.device.DeviceType;
import app.idcard.IdCardInfo;
import idcard.FingerprintInfo;
import readererrors.ReaderException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import usbboard.UsbBoard;

@RunWith(RobolectricTestRunner.class)
public class IdCardReaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final IdCardReader reader = IdCardReaderFactory.create(context, DeviceType.USB, Collections.emptyMap());
    /**
     * Filled with (byte) i, so the bytes run 0..127, -128..-1 and then repeat; i = 256 gives 0
     * again.
     */
    private final byte[] photo = new byte[1024];

    @After
    public void close() {
        reader.close();
    }

    /** Left-aligned fields padded with spaces to their widths, then to 128 chars. */
    static byte[] text(Object... fieldsAndWidths) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < fieldsAndWidths.length; i += 2) {
            // The width is spliced into the format, so width 15 becomes "%-15s"; this pads the
            // field but never cuts a longer one.
            text.append(String.format("%-" + fieldsAndWidths[i + 1] + "s", fieldsAndWidths[i]));
        }
        // 128 characters become 256 bytes in UTF-16LE.
        while (text.length() < 128) {
            text.append(' ');
        }
        return text.toString().getBytes(StandardCharsets.UTF_16LE);
    }

    static byte[] residentText() {
        // The widths add up to 110 characters, and text pads them to 128.
        return text("张三", 15, "1", 1, "01", 2, "19900101", 8, "北京市东城区景山前街4号", 35,
                "110101199001011234", 18, "北京市公安局东城分局", 15, "20200101长期", 16);
    }

    private UsbBoard openReaderWithCard(byte[] text) {
        UsbBoard board = UsbBoard.plugIn(context, true);
        board.cardText = text;
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) i;
        }
        board.cardPhoto = photo;
        board.cardFingerprint = new byte[] {1, 2, 3};
        board.samId = new byte[] {5, 0, 12, 0, 7, 0, 0, 0, 42, 0, 0, 0, 3, 0, 0, 0};
        reader.openDevice(1);
        return board;
    }

    private static int code(ThrowingRunnable call) {
        // Asserts that the call throws ReaderException and returns its code, so each test can
        // compare codes directly.
        return assertThrows(ReaderException.class, call::run).getErrorCode();
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void opensThroughTheFactoryAndReadsTheSamId() throws ReaderException {
        openReaderWithCard(null);
        assertEquals("0512700000000423", reader.getSamId(1));
        reader.closeDevice(1);
    }

    @Test
    public void openWithoutDeviceFails() {
        // With no board plugged in, opening is expected to fail with -1000.
        assertEquals(-1000, code(() -> reader.openDevice(1)));
    }

    @Test
    public void findsAndSelectsACardOrFailsWithTheStatus() throws ReaderException {
        UsbBoard board = openReaderWithCard(residentText());
        assertTrue(reader.findCard(1));
        assertTrue(reader.selectCard(1));
        board.cardText = null;
        // The status byte is taken as signed: (byte) 0x80 is -128, so the code is -21000 + 128 =
        // -20872; select uses 0x81, giving -20873.
        assertEquals(-21000 - (byte) 0x80, code(() -> reader.findCard(1)));
        assertEquals(-21000 - (byte) 0x81, code(() -> reader.selectCard(1)));
        // A command status of 1 is expected to give the plain -21000 for both find and SAM id.
        board.commandStatus = 1;
        assertEquals(-21000, code(() -> reader.findCard(1)));
        assertEquals(-21000, code(() -> reader.getSamId(1)));
    }

    @Test
    public void readsAResidentCardWithItsPhoto() {
        openReaderWithCard(residentText());
        // Expected mappings: gender "1" to 男, ethnicity "01" to 汉, birth date 19900101 to
        // 1990年01月01日, and validity 20200101长期 to 2020.01.01-长期.
        assertEquals(1, reader.readCard(1, 0));
        IdCardInfo info = reader.getCardInfo();
        assertEquals("张三", info.getName());
        assertEquals("男", info.getGender());
        assertEquals("汉", info.getEthnicity());
        assertEquals("1990年01月01日", info.getBirthDate());
        assertEquals("北京市东城区景山前街4号", info.getAddress());
        assertEquals("110101199001011234", info.getIdNumber());
        assertEquals("北京市公安局东城分局", info.getIssuingAuthority());
        assertEquals("2020.01.01-长期", info.getValidPeriod());
        assertArrayEquals(photo, info.getPhoto());
        assertNull(reader.getExtraInfo());
    }

    @Test
    public void readsAJCardWithItsFingerprint() {
        // The widths 15+1+2+8+35+18+15+16+9+2+3 put "J" at character 124, which
        // FingerprintInfo.typeOf reads as type 3.
        openReaderWithCard(text("李四", 15, "2", 1, "", 2, "19851231", 8, "香港特别行政区", 35, "810000198512311234", 18,
                "香港入境事务处", 15, "2019010120290101", 16, "H12345678", 9, "03", 2, "", 3, "J", 1));
        assertEquals(3, reader.readCard(1, 1));
        IdCardInfo info = reader.getCardInfo();
        assertEquals("李四", info.getName());
        assertEquals("女", info.getGender());
        assertNull(info.getEthnicity());
        assertEquals("2019.01.01-2029.01.01", info.getValidPeriod());
        assertEquals("H12345678", info.getDocumentNumber());
        assertEquals(3, info.getSequenceNumber());
    }

    @Test
    public void readsAForeignResidentCardIntoExtraInfo() {
        // The widths 60+1+15+3+15+16+14 put "I" at character 124, giving type 2; the fields sit at
        // FingerprintInfo's offsets 0, 60, 61, 76, 79, 94 and 102.
        openReaderWithCard(text("SMITH JOHN", 60, "1", 1, "USA110000000001", 15, "USA", 3, "史密斯", 15,
                "2020010120300101", 16, "", 14, "I", 1));
        // Both read types are expected to give type 2, fill only the extra info and leave the card
        // info null.
        for (int readType = 0; readType <= 1; readType++) {
            assertEquals(2, reader.readCard(1, readType));
            assertNull(reader.getCardInfo());
            FingerprintInfo info = reader.getExtraInfo();
            assertEquals("SMITH JOHN", info.getEnglishName());
            assertEquals("1", info.getGender());
            assertEquals("USA110000000001", info.getCardNumber());
            assertEquals("USA", info.getNationalityCode());
            assertEquals("史密斯", info.getChineseName());
            assertEquals("20200101", info.getValidityStart());
            assertEquals("20300101", info.getValidityEnd());
            assertArrayEquals(photo, info.getPhoto());
        }
    }

    @Test
    public void badFramesGiveNoTypeAndParseNothing() {
        byte[] text = residentText();
        // A basic frame has a 4-byte header: the text length of 256 bytes goes big-endian into
        // bytes 0 and 1 (1 and 0), and the photo length in bytes 2 and 3 stays 0.
        byte[] frame = new byte[4 + text.length];
        frame[0] = (byte) (text.length >> 8);
        frame[1] = (byte) text.length;
        System.arraycopy(text, 0, frame, 4, text.length);
        assertEquals(1, FingerprintInfo.detectType(frame, frame.length));
        // One byte short, the claimed total of 260 bytes exceeds the length of 259, so lengths
        // returns null and the type is 0.
        assertEquals(0, FingerprintInfo.detectType(frame, frame.length - 1));
        // The 6-byte fingerprint header reads its third length from the first text bytes, so the
        // claimed total exceeds the frame.
        assertEquals(0, FingerprintInfo.detectFingerType(frame, frame.length));

        IdCardInfo info = new IdCardInfo();
        info.parseBasicFrame(frame, frame.length - 1);
        assertNull(info.getName());
        info.parseFullFrame(frame, frame.length);
        assertNull(info.getName());

        // Text shorter than its version needs: 125 chars for a resident card, 121 for version 3.
        frame[1] = (byte) (124 * 2);
        assertEquals(0, FingerprintInfo.detectType(frame, frame.length));
        info.parseBasicFrame(frame, frame.length);
        assertNull(info.getName());
        frame[1] = (byte) (120 * 2);
        info.setVersion(3);
        info.parseBasicFrame(frame, frame.length);
        assertNull(info.getName());
        assertEquals(0, info.getPhotoLength());
    }
}
