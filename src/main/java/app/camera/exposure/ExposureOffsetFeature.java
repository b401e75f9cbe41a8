/*
 * Controls camera exposure compensation. A value given in exposure units is stored as a count of
 * the context's compensation steps, and updateBuilder writes that count, truncated toward zero,
 * into each capture request as the auto-exposure compensation. getMinOffset and getMaxOffset
 * multiply the context's compensation range by its step, and give 0 when the context has no range.
 */
package app.camera.exposure;

import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import camera.CameraContext;
import features.CameraFeature;

public class ExposureOffsetFeature
  extends CameraFeature<Double>
{
  // Offset in exposure compensation steps
  private double exposureOffset = 0.0D;
  
  public ExposureOffsetFeature(CameraContext cameraContext)
  {
    super(cameraContext);
  }
  
  @Override
  public String getDebugName()
  {
    return "ExposureOffsetFeature";
  }
  
  @Override
  public void updateBuilder(CaptureRequest.Builder builder)
  {
    if (!isEnabled()) {
      return;
    }
    builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) exposureOffset);
  }
  
  public boolean isEnabled()
  {
    return true;
  }
  
  public double getStep()
  {
    return cameraContext.getCompensationStep();
  }
  
  public double getMaxOffset()
  {
    Range<Integer> compRange = cameraContext.getCompensationRange();
    int compValue = 0;
    if (null != compRange) {
      compValue = compRange.getUpper();
    }
    return compValue * getStep();
  }
  
  public double getMinOffset()
  {
    Range<Integer> compRange = cameraContext.getCompensationRange();
    int compValue = 0;
    if (null != compRange) {
      compValue = compRange.getLower();
    }
    return compValue * getStep();
  }
  
  public Double getExposureOffset()
  {
    return this.exposureOffset;
  }
  
  public void setExposureOffset(Double exposureOffset)
  {
    double step = getStep();
    // The stored value is the step count, and the getter returns that count. Example: with step
    // 1/3, setting 1.0 stores 3.0 and the getter returns 3.0.
    this.exposureOffset = exposureOffset / step;
  }
}
