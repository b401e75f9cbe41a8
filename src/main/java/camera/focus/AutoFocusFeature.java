/*
 * Sets the camera2 autofocus mode on each capture request from the chosen focus mode, but only
 * when the lens can focus. updateBuilder first checks isAutoFocusAvailable against the camera
 * context, then maps locked to AF_MODE_AUTO and auto to a continuous mode chosen by the
 * constructor flag.
 */
package camera.focus;

import android.hardware.camera2.CaptureRequest;

import camera.CameraContext;
import features.CameraFeature;

/**
 * 自动对焦的参数
 */
public class AutoFocusFeature extends CameraFeature<FocusMode/*值*/> {

    /**
     * Fixed at construction: when the mode is auto, true picks continuous video focus and false
     * picks continuous picture focus.
     */
    private final boolean continuousFocus;
    private FocusMode focusMode = FocusMode.auto;/*对焦模式*/

    public AutoFocusFeature(CameraContext context, boolean continuousFocus) {
        super(context);
        this.continuousFocus = continuousFocus;
    }

    @Override
    public String getDebugName() {
        return "AutoFocusFeature";
    }

    /** 配置一个 feature如果不是自动对焦返回 */
    @Override
    public void updateBuilder(CaptureRequest.Builder builder) {
        // A fixed-focus camera gets no AF mode at all, so the builder keeps whatever it already
        // had.
        if(!isAutoFocusAvailable()) return;

        int afMode;
        switch (focusMode) {
            case locked:
                afMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
                break;
            case auto:
                afMode = this.continuousFocus ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                break;
            default:
                return;
        }

        builder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
    }

    public boolean isAutoFocusAvailable() {
        int[] afModes = cameraContext.getAfAvailableModes();
        final Float minimumFocusDistance = cameraContext.getLensMinimumFocusDistance();
        // A null or zero minimum focus distance marks a lens that cannot focus.
        final boolean fixedFocalLens = minimumFocusDistance == null || minimumFocusDistance==0.0f;

        // Example: available modes {OFF} alone give false, while {OFF, AUTO} give true if the lens
        // can focus.
        return !fixedFocalLens && afModes.length != 0 && (afModes.length != 1 || afModes[0] != CaptureRequest.CONTROL_AF_MODE_OFF);
    }

    public FocusMode getFocusMode() {
        return this.focusMode;
    }

    public void setFocusMode(FocusMode value) {
        this.focusMode = value;
    }
}
