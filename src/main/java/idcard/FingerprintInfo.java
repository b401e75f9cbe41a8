package idcard;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Tells the card type of a read frame, and holds the fields of a type-2 card (foreign permanent
 * resident ID card). A basic frame is textLen photoLen text photo, a fingerprint frame textLen
 * photoLen fpLen text photo fp; each length is two bytes, big-endian, and the text UTF-16LE.
 */
public class FingerprintInfo {
    private String englishName;
    private String gender;
    private String cardNumber;
    private String nationalityCode;
    private String chineseName;
    private String validityStart;
    private String validityEnd;
    private byte[] photo;

    /** Type of a basic frame: 2 for 'I' at char 124 of the text, 3 for 'J', else 1; 0 for a bad frame. */
    public static int detectType(byte[] frame, int len) {
        return typeOf(text(frame, 4, lengths(frame, len, 4)));
    }

    /** As detectType, for a fingerprint frame. */
    public static int detectFingerType(byte[] frame, int len) {
        return typeOf(text(frame, 6, lengths(frame, len, 6)));
    }

    public void parseFrame(byte[] frame, int len) {
        parse(frame, len, 4);
    }

    public void parseFingerFrame(byte[] frame, int len) {
        parse(frame, len, 6);
    }

    /**
     * The section lengths of a header of headerLen bytes, or null when the frame is shorter than
     * they claim.
     */
    private static int[] lengths(byte[] frame, int len, int headerLen) {
        if (len < headerLen) {
            return null;
        }
        int[] lengths = new int[headerLen / 2];
        int total = headerLen;
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = (frame[2 * i] & 0xFF) << 8 | frame[2 * i + 1] & 0xFF;
            total += lengths[i];
        }
        return total > Math.min(len, frame.length) ? null : lengths;
    }

    private static String text(byte[] frame, int headerLen, int[] lengths) {
        return lengths == null ? null : new String(frame, headerLen, lengths[0], StandardCharsets.UTF_16LE);
    }

    private static int typeOf(String text) {
        if (text == null || text.length() < 125) {
            return 0;
        }
        switch (text.charAt(124)) {
            case 'I':
                return 2;
            case 'J':
                return 3;
            default:
                return 1;
        }
    }

    private void parse(byte[] frame, int len, int headerLen) {
        int[] lengths = lengths(frame, len, headerLen);
        String text = text(frame, headerLen, lengths);
        if (typeOf(text) == 0) {
            return;
        }
        englishName = text.substring(0, 60).trim();
        gender = text.substring(60, 61);
        cardNumber = text.substring(61, 76).trim();
        nationalityCode = text.substring(76, 79);
        chineseName = text.substring(79, 94).trim();
        validityStart = text.substring(94, 102);
        validityEnd = text.substring(102, 110);
        int photoStart = headerLen + lengths[0];
        photo = Arrays.copyOfRange(frame, photoStart, photoStart + lengths[1]);
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getGender() {
        return gender;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getNationalityCode() {
        return nationalityCode;
    }

    public String getChineseName() {
        return chineseName;
    }

    public String getValidityStart() {
        return validityStart;
    }

    public String getValidityEnd() {
        return validityEnd;
    }

    public byte[] getPhoto() {
        return photo;
    }
}
