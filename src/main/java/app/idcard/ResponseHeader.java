/*
 * Declares header fields with defaults: start byte -86 (0xAA), end byte -69 (0xBB), version 0.
 */
package app.idcard;

public class ResponseHeader
{
  private byte headerStart = -86;
  private byte typeCode = 0;
  private byte status = 0;
  private byte version = 0;
  private byte[] payload = null;
  private byte checksum = 0;
  private byte headerEnd = -69;
}
