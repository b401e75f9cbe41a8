/*
 * Keeps one CameraCharacteristics and reads a single key from it on every call, so a key set after
 * construction is seen by the next call, which the camera tests rely on. Boxed results come back
 * as stored and may be null.
 */
package camera;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;
import android.util.Rational;

/**
 * Answers what the camera features ask of the camera, from its CameraCharacteristics.
 */
public class CameraContext {
    private final CameraCharacteristics characteristics;

    public CameraContext(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    public int[] getAfAvailableModes() {
        return characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    }

    public Float getLensMinimumFocusDistance() {
        return characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
    }

    public double getCompensationStep() {
        // This needs the step key to be set; when it is absent, calling doubleValue on null throws
        // NullPointerException, while 1/3 gives about 0.333.
        Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        return step.doubleValue();
    }

    public Range<Integer> getCompensationRange() {
        return characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    }

    public Boolean isFlashAvailable() {
        return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }
}
