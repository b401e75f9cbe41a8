/*
 * The library's example: the host's part (a USB reader board stand-in with an RFID module and a
 * card, and a camera's characteristics), then the library's calls, printing what each gives back.
 * Robolectric runs it as the Android host: mvn test -Dtest=ReaderExample
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.util.Range;
import android.util.Rational;

import app.camera.exposure.ExposureOffsetFeature;
import app.device.DeviceType;
import app.idcard.IdCardInfo;
import barcode.qr.QrCodeReader;
import camera.CameraContext;
import camera.flash.FlashFeature;
import camera.flash.FlashMode;
import camera.focus.AutoFocusFeature;
import features.CameraFeature;
import idcard.reader.IdCardReader;
import idcard.reader.IdCardReaderFactory;
import rfid.RfidReader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import usbboard.UsbBoard;

@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    @Test
    public void run() throws Exception {
        // Robolectric's application context is the Context handed to the RFID reader, the ID card
        // reader factory and UsbBoard.plugIn below.
        Context context = RuntimeEnvironment.getApplication();
        UsbBoard board = UsbBoard.plugIn(context, true);
        // With rfidType "330", the RFID tests expect initRfid to answer 1.
        board.rfidType = "330";
        // The widths 15+1+2+8+35+18+15+34 add up to exactly 128 characters, which is 256 bytes in
        // UTF-16LE; the fields are name, gender, ethnicity code, birth date, address, ID number,
        // issuing authority and validity.
        board.cardText = String.format("%-15s1%s%s%-35s%s%-15s%-34s", "张三", "01", "19900101", "北京市东城区景山前街4号",
                "110101199001011234", "北京市公安局东城分局", "20200101长期").getBytes(StandardCharsets.UTF_16LE);

        RfidReader rfid = new RfidReader(context);
        // Java evaluates a string concatenation left to right, so openReader runs before
        // initRfid(1); the RFID device is closed again before the ID card reader opens the board.
        System.out.println("RFID board open: " + rfid.openReader() + ", module type: " + rfid.initRfid(1));
        rfid.closeDevice();

        // The shown DeviceDriverRegistry.createDevice reads neither the device type nor the
        // parameter map, so an empty map is enough.
        IdCardReader reader = IdCardReaderFactory.create(context, DeviceType.USB, new HashMap<>());
        reader.openDevice(1);
        // Evaluation runs left to right, so the calls happen in the order the card needs: SAM id,
        // find, select, then readCard(1, 0), which gives the card type, 1 for a resident card in
        // the reader tests.
        System.out.println("SAM id: " + reader.getSamId(1) + ", card found: " + reader.findCard(1)
                + ", selected: " + reader.selectCard(1) + ", card type: " + reader.readCard(1, 0));
        IdCardInfo card = reader.getCardInfo();
        System.out.println("Card: " + card.getName() + ", " + card.getIdNumber() + ", " + card.getValidPeriod());
        reader.close();

        BitMatrix code = new QRCodeWriter().encode("QR code from the example", BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            // The pixels are row-major: index i is x = i % 200 and y = i / 200, so i = 401 is the
            // module at (1, 2); set modules become opaque black and the rest opaque white.
            pixels[i] = code.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        }
        // HybridBinarizer thresholds the luminance back to black and white for QrCodeReader.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)));
        System.out.println("QR code: " + new QrCodeReader().decode(image).getText());

        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A step of 1/3 EV and a range of -6..6 steps give offsets from -2.0 to 2.0, as the camera
        // tests check.
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // A minimum focus distance above 0 matters: with 0 the autofocus feature writes no AF
        // mode.
        shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[] {CaptureRequest.CONTROL_AF_MODE_AUTO, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        CameraContext camera = new CameraContext(characteristics);
        ExposureOffsetFeature exposure = new ExposureOffsetFeature(camera);
        // 1.0 EV at 1/3 EV per step is written as a compensation of 3.
        exposure.setExposureOffset(1.0);
        FlashFeature flash = new FlashFeature(camera);
        flash.setMode(FlashMode.fromValue("torch"));
        // The builder starts from empty metadata, so any key that no feature writes reads back as
        // null.
        CaptureRequest.Builder request = new CaptureRequest.Builder(new CameraMetadataNative(), false, -1, "0", new HashSet<>());
        // AutoFocusFeature with false selects the picture mode, CONTINUOUS_PICTURE; torch flash
        // writes AE mode ON with FLASH_MODE_TORCH.
        for (CameraFeature<?> feature : List.of(exposure, flash, new AutoFocusFeature(camera, false))) {
            feature.updateBuilder(request);
        }
        System.out.println("Exposure compensation: " + request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)
                + ", AE mode: " + request.get(CaptureRequest.CONTROL_AE_MODE)
                + ", flash mode: " + request.get(CaptureRequest.FLASH_MODE)
                + ", AF mode: " + request.get(CaptureRequest.CONTROL_AF_MODE));
    }
}
