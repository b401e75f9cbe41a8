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
  
  /**
   * Encodes the command as an ID card module frame: AA AA AA 96 69, the big-endian count of the
   * bytes after it, mode, state, data, then the xor of the count through the last data byte.
   */
  public byte[] toFrame()
  {
    int dataLength = (this.data != null) ? this.data.length : 0;
    byte[] frame = new byte[10 + dataLength];
    System.arraycopy(DataBuffer.PREAMBLE, 0, frame, 0, 5);
    frame[5] = (byte) ((dataLength + 3) >> 8);
    frame[6] = (byte) (dataLength + 3);
    frame[7] = this.mode;
    frame[8] = this.state;
    if (dataLength > 0) {
      System.arraycopy(this.data, 0, frame, 9, dataLength);
    }
    frame[frame.length - 1] = DataBuffer.checksum(frame, frame.length - 1);
    return frame;
  }
}
