/*
 * Checks QrCodeReader on codes made by ZXing's QRCodeWriter. Each 200-by-200 module matrix is
 * painted black on white, binarized and decoded, once with a quiet zone and the default search and
 * once as a pure code with no margin. A blank image must throw NotFoundException in both modes.
 */
package barcode.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

public class QrCodeReaderTest {
    private final QrCodeReader reader = new QrCodeReader();

    private static BinaryBitmap image(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index y * width + x; a set module becomes opaque black and every other
                // pixel opaque white.
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }

    private static BinaryBitmap code(String text, int margin) throws WriterException {
        // The MARGIN hint is the quiet zone in modules: 4 for the search test, 0 for the pure
        // test, where the code reaches the image edge.
        Map<EncodeHintType, Object> hints = Collections.singletonMap(EncodeHintType.MARGIN, margin);
        return image(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200, hints));
    }

    @Test
    public void findsACodeAnywhereInTheImage() throws Exception {
        Result result = reader.decode(code("card 42", 4));
        assertEquals("card 42", result.getText());
        assertEquals(BarcodeFormat.QR_CODE, result.getBarcodeFormat());
        // Three result points are expected from the located code.
        assertEquals(3, result.getResultPoints().length);
    }

    @Test
    public void decodesAPureCode() throws Exception {
        Map<DecodeHintType, Object> pure = Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        Result result = reader.decode(code("https://example.org/r?id=7", 0), pure);
        assertEquals("https://example.org/r?id=7", result.getText());
        // With PURE_BARCODE, ZXing reads the grid directly without locating finder patterns, so no
        // result points come back.
        assertEquals(0, result.getResultPoints().length);
    }

    @Test
    public void imageWithoutACodeIsNotFound() {
        // A new BitMatrix has no modules set, so the image is all white.
        BinaryBitmap blank = image(new BitMatrix(120, 120));
        assertThrows(NotFoundException.class, () -> reader.decode(blank));
        assertThrows(NotFoundException.class,
                () -> reader.decode(blank, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)));
    }
}
