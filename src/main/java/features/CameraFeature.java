package features;

import android.hardware.camera2.CaptureRequest;

import camera.CameraContext;

/**
 * A camera setting of value type T that writes itself into each capture request.
 */
public abstract class CameraFeature<T> {
    protected final CameraContext cameraContext;

    protected CameraFeature(CameraContext cameraContext) {
        this.cameraContext = cameraContext;
    }

    public abstract String getDebugName();

    public abstract void updateBuilder(CaptureRequest.Builder builder);
}
