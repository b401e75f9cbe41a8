/*
 * Checks the exposure, flash and autofocus features by the keys each one writes into a capture
 * request. Every test shares one Robolectric characteristics object, the CameraContext built on it
 * and one request builder. Because CameraContext reads keys on each call, tests change keys after
 * a feature exists and expect the feature to follow them. A key that is never written reads null,
 * which is how the cases that leave the request alone are checked.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.util.Range;
import android.util.Rational;

import app.camera.exposure.ExposureOffsetFeature;
import camera.flash.FlashFeature;
import camera.flash.FlashMode;
import camera.focus.AutoFocusFeature;
import camera.focus.FocusMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class CameraFeaturesTest {
    private final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    private final CameraContext camera = new CameraContext(characteristics);
    /**
     * The builder starts from empty native metadata, so no key has a value until a feature writes
     * it.
     */
    private final CaptureRequest.Builder builder =
            new CaptureRequest.Builder(new CameraMetadataNative(), false, -1, "0", new HashSet<>());

    /**
     * The type parameter ties each key to a value of its own type.
     */
    private <T> void set(CameraCharacteristics.Key<T> key, T value) {
        shadowOf(characteristics).set(key, value);
    }

    @Test
    public void exposureOffsetIsWrittenInSteps() {
        set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        ExposureOffsetFeature exposure = new ExposureOffsetFeature(camera);
        // With only the step set, the maximum offset is expected to be 0.0; the range is set
        // afterwards on the same characteristics.
        assertEquals(0.0, exposure.getMaxOffset(), 0.0);
        set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        exposure.setExposureOffset(1.0);
        exposure.updateBuilder(builder);
        // 1.0 EV divided by 1/3 EV per step gives 3 steps.
        assertEquals(Integer.valueOf(3), builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        // The range of -6..6 steps times 1/3 EV gives -2.0 to 2.0.
        assertEquals(-2.0, exposure.getMinOffset(), 1e-9);
        assertEquals(2.0, exposure.getMaxOffset(), 1e-9);
    }

    @Test
    public void eachFlashModeWritesAeAndFlashMode() {
        set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        FlashFeature flash = new FlashFeature(camera);
        // Each row pairs the AE mode with the flash mode, in the order of names: auto and always
        // go through the AE mode with the flash off, and only torch sets FLASH_MODE_TORCH, with
        // plain AE ON.
        int[][] expected = {
                {CaptureRequest.CONTROL_AE_MODE_ON, CaptureRequest.FLASH_MODE_OFF},
                {CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, CaptureRequest.FLASH_MODE_OFF},
                {CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, CaptureRequest.FLASH_MODE_OFF},
                {CaptureRequest.CONTROL_AE_MODE_ON, CaptureRequest.FLASH_MODE_TORCH}};
        String[] names = {"off", "auto", "always", "torch"};
        for (int i = 0; i < names.length; i++) {
            flash.setMode(FlashMode.fromValue(names[i]));
            flash.updateBuilder(builder);
            // names[i] is the assertion message, so a failure names the mode.
            assertEquals(names[i], expected[i][0], (int) builder.get(CaptureRequest.CONTROL_AE_MODE));
            assertEquals(names[i], expected[i][1], (int) builder.get(CaptureRequest.FLASH_MODE));
        }
        // fromValue is case-sensitive: "Torch" gives null.
        assertNull(FlashMode.fromValue("Torch"));
    }

    @Test
    public void noFlashLeavesTheRequestAlone() {
        FlashFeature flash = new FlashFeature(camera);
        flash.setMode(FlashMode.torch);
        // The first update runs with no FLASH_INFO_AVAILABLE key at all and the second with false;
        // neither may write either key.
        flash.updateBuilder(builder);
        set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        flash.updateBuilder(builder);
        assertNull(builder.get(CaptureRequest.CONTROL_AE_MODE));
        assertNull(builder.get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void autoFocusWritesTheAfMode() {
        set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[] {CaptureRequest.CONTROL_AF_MODE_OFF, CaptureRequest.CONTROL_AF_MODE_AUTO});
        // true selects video, which is expected to write CONTINUOUS_VIDEO even though the
        // available modes list only OFF and AUTO.
        AutoFocusFeature video = new AutoFocusFeature(camera, true);
        video.updateBuilder(builder);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, (int) builder.get(CaptureRequest.CONTROL_AF_MODE));
        AutoFocusFeature picture = new AutoFocusFeature(camera, false);
        picture.updateBuilder(builder);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) builder.get(CaptureRequest.CONTROL_AF_MODE));
        // The label "locked" is expected to map to AF_MODE_AUTO.
        picture.setFocusMode(FocusMode.fromLabel("locked"));
        picture.updateBuilder(builder);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) builder.get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void fixedFocusLeavesTheRequestAlone() {
        set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CaptureRequest.CONTROL_AF_MODE_OFF});
        set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        AutoFocusFeature focus = new AutoFocusFeature(camera, true);
        // The first update has OFF as the only AF mode; the second has AUTO but a minimum focus
        // distance of 0. Both count as fixed focus, so the AF mode stays null.
        focus.updateBuilder(builder);
        set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CaptureRequest.CONTROL_AF_MODE_AUTO});
        set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0f);
        focus.updateBuilder(builder);
        assertNull(builder.get(CaptureRequest.CONTROL_AF_MODE));
    }
}
