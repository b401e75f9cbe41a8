package camera.flash;

import android.hardware.camera2.CaptureRequest;

import camera.CameraContext;
import features.CameraFeature;

/**
 * Keeps the selected mode and writes it into each capture request. The mode starts as auto. A null
 * mode makes updateBuilder throw once flash is supported.
 */
public class FlashFeature extends CameraFeature<FlashMode> {
    private FlashMode mode;

    public FlashFeature(final CameraContext cameraContext) {
        super(cameraContext);

        mode = FlashMode.auto;
    }

    @Override
    public String getDebugName() {
        return "FlashFeature";
    }

    @Override
    public void updateBuilder(CaptureRequest.Builder builder) {
        // With no flash, the builder's AE and flash keys are left exactly as the caller set them.
        if (!isSupported()) {
            return;
        }

        switch (mode) {
            case off:
                builder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
                return;
            // Torch needs plain AE_MODE_ON because the camera honours FLASH_MODE only when
            // auto-exposure is not driving the flash itself.
            case torch:
                builder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_TORCH);
                return;
            // In auto and always, auto-exposure fires the flash, so FLASH_MODE stays OFF.
            case auto:
                builder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                builder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
                return;
            case always:
                builder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                builder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
                return;
        }
    }

    /**
     * Whether the camera reports that a flash is available.
     */
    public boolean isSupported() {
        // A null answer counts as no flash.
        Boolean available = cameraContext.isFlashAvailable();
        return available != null && available;
    }


    /**
     * FlashMode.fromValue returns null for unknown names, so passing its result here unchecked can
     * make updateBuilder throw.
     */
    public void setMode(final FlashMode flashMode) {
        this.mode = flashMode;
    }
}
