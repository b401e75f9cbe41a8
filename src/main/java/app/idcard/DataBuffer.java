package app.idcard;

import java.util.Arrays;

public class DataBuffer
{
  static final byte[] PREAMBLE = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69 };
  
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
  
  /**
   * Whole length of the ID card module frame that the bytes start with, from its length field; -1
   * when they start no frame.
   */
  public static int frameLength(byte[] bytes)
  {
    for (int i = 0; i < PREAMBLE.length; i++) {
      if (bytes[i] != PREAMBLE[i]) {
        return -1;
      }
    }
    return 7 + ((bytes[5] & 0xFF) << 8 | bytes[6] & 0xFF);
  }
  
  /**
   * Xor of the bytes from the length field up to end.
   */
  static byte checksum(byte[] frame, int end)
  {
    byte value = 0;
    for (int i = 5; i < end; i++) {
      value ^= frame[i];
    }
    return value;
  }
  
  /**
   * Takes SW3 of a reply frame (AA AA AA 96 69, length, SW1 SW2 SW3, data, checksum) as the flag
   * and its data. Anything but a whole reply frame with a good checksum leaves the buffer cleared.
   */
  public void readFrame(byte[] frame)
  {
    clear();
    int length = frameLength(frame);
    if (length >= 11 && length <= frame.length && checksum(frame, length - 1) == frame[length - 1]) {
      this.flag = frame[9];
      this.data = Arrays.copyOfRange(frame, 10, length - 1);
    }
  }
}
