package app.idcard;

public class StatusBuffer
{
  byte kind = 0;
  byte index = 0;
  byte mode = 0;
  byte state = 0;
  byte[] data = null;
  byte marker = 0;
  
  /**
   * Resets every field and drops the data reference.
   */
  public void clear()
  {
    this.marker = 0;
    this.state = 0;
    this.mode = 0;
    this.index = 0;
    this.kind = 0;
    this.data = null;
  }
  
  /**
   * Stores the value without any checks.
   */
  public void setMode(byte value)
  {
    this.mode = value;
  }
  
  public void setState(byte value)
  {
    this.state = value;
  }
}
