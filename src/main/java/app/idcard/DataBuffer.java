package app.idcard;

public class DataBuffer
{
  byte kind = 0;
  byte index = 0;
  byte counter = 0;
  byte state = 0;
  byte flag = 0;
  byte[] data = null;
  byte marker = 0;
  
  /**
   * Resets every field and drops the data reference.
   */
  public void clear()
  {
    this.marker = 0;
    this.flag = 0;
    this.state = 0;
    this.counter = 0;
    this.index = 0;
    this.kind = 0;
    this.data = null;
  }
  
  /**
   * dst must hold at least size() bytes; does nothing when data is null or empty.
   */
  public void copyTo(byte[] dst)
  {
    if ((this.data != null) && (this.data.length > 0)) {
      System.arraycopy(this.data, 0, dst, 0, this.data.length);
    }
  }
  
  public int size()
  {
    if (this.data != null) {
      return this.data.length;
    }
    return 0;
  }
  
  public byte getFlag()
  {
    return this.flag;
  }
}
