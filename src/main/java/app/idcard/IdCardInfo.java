/*
 * Parses an ID card module reply: big-endian section lengths, then a text section, a photo and,
 * for the full frame, a fingerprint. parseBasicFrame and parseFullFrame check that the sections
 * fit, copy each one out, and pass the text to parseInfo. parseInfo decodes it and cuts fixed
 * character ranges into name, gender, ethnicity, birth date, address, ID number, issuing authority
 * and validity. The version set by setVersion picks that layout, so it must be called before
 * parsing. The getters return whatever the last successful parse stored.
 */
package app.idcard;

import java.io.UnsupportedEncodingException;

public class IdCardInfo{
  /**
   * Indexed by the numeric ethnic code: index 0 is empty and codes 1 to 56 map to names.
   */
  private static final String[] ethnicNames = { "", "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺" };
  private byte[] infoBytes;
  private byte[] photo;
  private byte[] fingerprint;
  /**
   * The three lengths are set to 0 at the start of each parse, and again when the sections do not
   * fit the frame.
   */
  private int bodyLength;
  private int photoLength;
  private int fingerprintLength;
  private String name;
  private String gender;
  private String ethnicity;
  private String birthDate;
  private String address;
  private String idNumber;
  private String issuingAuthority;
  private String validPeriod;
  private String documentNumber;
  private int sequenceNumber;
  private String cardType;
  /**
   * Picks the text layout in parseInfo: 3 uses the shorter layout with document and sequence
   * numbers; 1 also reads ethnicity.
   */
  private int version = 1;
  
  private void setGender(String gender)
  {
    this.gender = gender;
  }
  
  private void setValidPeriod(String validPeriod)
  {
    this.validPeriod = validPeriod;
  }
  
  /**
   * Blank text gives 0; text that is not a number throws NumberFormatException, which parseInfo
   * and the frame parsers do not catch.
   */
  private void setSequenceNumber(String numberText)
  {
    String trimmed = numberText.trim();
    if (trimmed.length() <= 0) {
      this.sequenceNumber = 0;
    } else {
      this.sequenceNumber = Integer.parseInt(trimmed);
    }
  }
  
  private void parseInfo(byte[] data)
    throws UnsupportedEncodingException
  {
    // Two bytes per char; a 256-byte section gives 128 chars.
    String info = new String(data, "UTF-16LE");
    // Field offsets below count chars of text, which is decoded with the platform default
    // charset.
    String text = new String(info.getBytes("UTF-8"));
    // Text shorter than the layout needs makes the parse return early, and every field keeps its
    // earlier value.
    int requiredLength = (3 == this.version) ? 121 : 125;
    if (text.length() < requiredLength) {
      return;
    }
    
    // Char ranges: name 0–15, gender 15, ethnicity 16–18, birth date 18–26, address 26–61, ID
    // number 61–79, authority 79–94, validity 94–110.
    setName(text.substring(0, 15));
    setGender(decodeGender(text.substring(15, 16)));
    // Other versions leave ethnicity as it was, which is null on a fresh object.
    if (1 == this.version) {
      setEthnicity(decodeEthnicity(text.substring(16, 18)));
    }
    setBirthDate(formatBirthDate(text.substring(18, 26)));
    setAddress(text.substring(26, 61));
    setIdNumber(text.substring(61, 79).trim());
    setIssuingAuthority(text.substring(79, 94).trim());
    setValidPeriod(formatValidPeriod(text.substring(94, 110)));
    // Version 3 reads the document number from 110–119 and the sequence number from 119–121, and
    // fixes the card type to "J"; other versions take the card type from char 124.
    if (3 == this.version)
    {
      setDocumentNumber(text.substring(110, 119).trim());
      setSequenceNumber(text.substring(119, 121));
      setCardType("J");
    }
    else
    {
      setCardType(text.substring(124, 125));
    }
  }
  
  private String formatBirthDate(String birthDate)
  {
    // Example: "19900101" becomes "1990年01月01日".
    return birthDate.substring(0, 4) + "年" + birthDate.substring(4, 6) + "月" + birthDate.substring(6, 8) + "日";
  }
  
  /**
   * Codes 97, 98, 59 and 95 have their own names, and 1–56 come from the table. A blank or
   * out-of-range code gives "", and non-numeric text throws NumberFormatException. Example: "01"
   * gives 1, which gives 汉.
   */
  private String decodeEthnicity(String code)
  {
    String trimmed = code.trim();
    if (trimmed.length() <= 0) {
      return "";
    }
    int number = Integer.parseInt(trimmed);
    if (number == 97) {
      return "其他";
    }
    if (number == 98) {
      return "外籍人士";
    }
    if (number == 59) {
      return "穿青人族";
    }
    if (number == 95) {
      return "摩梭人";
    }
    if ((number > 0) && (number <= 56)) {
      return ethnicNames[number];
    }
    return "";
  }
  
  private String decodeGender(String code)
  {
    // Any code other than "1", blank included, gives 女.
    if (code.equals("1")) {
      return "男";
    }
    return "女";
  }
  
  private String formatValidPeriod(String validPeriod)
  {
    // Example: "2020010120300101" becomes "2020.01.01-2030.01.01"; text containing 长期 keeps only
    // the start date and ends in "-长期".
    if (validPeriod.indexOf("长期") != -1) {
      return validPeriod.substring(0, 4) + "." + validPeriod.substring(4, 6) + "." + validPeriod.substring(6, 8) + "-长期";
    } else {
      return validPeriod.substring(0, 4) + "." + validPeriod.substring(4, 6) + "." + validPeriod.substring(6, 8) + "-" + validPeriod.substring(8, 12) + "." + validPeriod.substring(12, 14) + "." + validPeriod.substring(14, 16);
    }
  }
  
  // Text up to the first NUL byte, otherwise the trimmed text
  private void setAddress(String address)
  {
    // Bytes and the rebuilt string both use the default charset.
    byte[] bytes = address.getBytes();
    int len = bytes.length;
    for (int i = 0; i < bytes.length; i++) {
      if (bytes[i] == 0)
      {
        len = i;
        break;
      }
    }
    // A NUL in the first byte gives len 0 and takes the trim path; trim removes chars up to
    // U+0020, NUL included, from both ends.
    if ((len > 0) && (len < bytes.length)) {
      this.address = new String(bytes, 0, len);
    } else {
      this.address = address.trim();
    }
  }
  
  private void setBirthDate(String birthDate)
  {
    this.birthDate = birthDate;
  }
  
  private void setIdNumber(String idNumber)
  {
    this.idNumber = idNumber;
  }
  
  private void setIssuingAuthority(String issuingAuthority)
  {
    // Same cut as setAddress: text before the first NUL, else the trimmed text.
    byte[] bytes = issuingAuthority.getBytes();
    int len = bytes.length;
    for (int i = 0; i < bytes.length; i++) {
      if (bytes[i] == 0)
      {
        len = i;
        break;
      }
    }
    if ((len > 0) && (len < bytes.length)) {
      this.issuingAuthority = new String(bytes, 0, len);
    } else {
      this.issuingAuthority = issuingAuthority.trim();
    }
  }
  
  private void setCardType(String cardType)
  {
    this.cardType = cardType;
  }
  
  private void setName(String name)
  {
    // Same cut as setAddress: text before the first NUL, else the trimmed text.
    byte[] bytes = name.getBytes();
    int len = bytes.length;
    for (int i = 0; i < bytes.length; i++) {
      if (bytes[i] == 0)
      {
        len = i;
        break;
      }
    }
    if ((len > 0) && (len < bytes.length)) {
      this.name = new String(bytes, 0, len);
    } else {
      this.name = name.trim();
    }
  }
  
  private void setEthnicity(String ethnicity)
  {
    this.ethnicity = ethnicity;
  }
  
  private void setDocumentNumber(String documentNumber)
  {
    // Same cut as setAddress: text before the first NUL, else the trimmed text.
    byte[] bytes = documentNumber.getBytes();
    int len = bytes.length;
    for (int i = 0; i < bytes.length; i++) {
      if (bytes[i] == 0)
      {
        len = i;
        break;
      }
    }
    if ((len > 0) && (len < bytes.length)) {
      this.documentNumber = new String(bytes, 0, len);
    } else {
      this.documentNumber = documentNumber.trim();
    }
  }
  
  // Frame starts with big-endian 16-bit lengths of the text and photo sections
  public void parseBasicFrame(byte[] data, int dataLen)
  {
    // Only the lengths are reset; infoBytes and photo keep arrays from an earlier frame unless
    // this frame replaces them.
    this.bodyLength = 0;
    this.photoLength = 0;
    this.fingerprintLength = 0;
    if (dataLen < 4) {
      return;
    }
    // The mask keeps only bits 8–15 of the sign-extended byte. Example: 0x01, 0x00 gives 256, and
    // 0x80 gives 0x8000 rather than a negative value.
    this.bodyLength = (0xFF00 & data[0] << 8);
    this.bodyLength += data[1] & 0xFF;
    this.photoLength = (0xFF00 & data[2] << 8);
    this.photoLength += data[3] & 0xFF;
    // Checking against both dataLen and the array length keeps the copies below inside the array.
    // Example: body 256 and photo 1024 need at least 1284 bytes.
    if (4 + this.bodyLength + this.photoLength > Math.min(dataLen, data.length))
    {
      this.bodyLength = 0;
      this.photoLength = 0;
      return;
    }
    if (this.bodyLength > 0)
    {
      this.infoBytes = new byte[this.bodyLength];
      System.arraycopy(data, 4, this.infoBytes, 0, this.bodyLength);
      try
      {
        parseInfo(this.infoBytes);
      }
      catch (UnsupportedEncodingException e)
      {
        // On this exception the text fields keep their earlier values, but the photo is still
        // copied.
        e.printStackTrace();
      }
    }
    if (this.photoLength > 0)
    {
      this.photo = new byte[this.photoLength];
      System.arraycopy(data, 4 + this.bodyLength, this.photo, 0, this.photoLength);
    }
  }
  
  // Frame starts with big-endian 16-bit lengths of the text, photo and fingerprint sections
  public void parseFullFrame(byte[] data, int dataLen)
  {
    this.bodyLength = 0;
    this.photoLength = 0;
    this.fingerprintLength = 0;
    // Three 2-byte lengths need six header bytes.
    if (dataLen < 6) {
      return;
    }
    this.bodyLength = (0xFF00 & data[0] << 8);
    this.bodyLength += data[1] & 0xFF;
    this.photoLength = (0xFF00 & data[2] << 8);
    this.photoLength += data[3] & 0xFF;
    this.fingerprintLength = (0xFF00 & data[4] << 8);
    this.fingerprintLength += data[5] & 0xFF;
    // Example: body 256, photo 1024 and fingerprint 1024 need 2310 bytes.
    if (6 + this.bodyLength + this.photoLength + this.fingerprintLength > Math.min(dataLen, data.length))
    {
      this.bodyLength = 0;
      this.photoLength = 0;
      this.fingerprintLength = 0;
      return;
    }
    if (this.bodyLength > 0)
    {
      this.infoBytes = new byte[this.bodyLength];
      System.arraycopy(data, 6, this.infoBytes, 0, this.bodyLength);
      try
      {
        parseInfo(this.infoBytes);
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
    }
    if (this.photoLength > 0)
    {
      this.photo = new byte[this.photoLength];
      // The photo follows the 6-byte header and the text.
      System.arraycopy(data, 6 + this.bodyLength, this.photo, 0, this.photoLength);
    }
    if (this.fingerprintLength > 0)
    {
      this.fingerprint = new byte[this.fingerprintLength];
      // The fingerprint comes last, after the header, text and photo.
      System.arraycopy(data, 6 + this.bodyLength + this.photoLength, this.fingerprint, 0, this.fingerprintLength);
    }
  }
  
  public String getAddress()
  {
    return this.address;
  }
  
  public String getBirthDate()
  {
    return this.birthDate;
  }
  
  public String getIssuingAuthority()
  {
    return this.issuingAuthority;
  }
  
  public String getIdNumber()
  {
    return this.idNumber;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public String getEthnicity()
  {
    return this.ethnicity;
  }
  
  public String getDocumentNumber()
  {
    return this.documentNumber;
  }
  
  /**
   * Returns the stored array itself, so changes made by the caller show in later calls.
   */
  public byte[] getPhoto()
  {
    return this.photo;
  }
  
  /**
   * Reads 0 after a failed parse even when photo still holds an earlier array.
   */
  public int getPhotoLength()
  {
    return this.photoLength;
  }
  
  public String getGender()
  {
    return this.gender;
  }
  
  public String getValidPeriod()
  {
    return this.validPeriod;
  }
  
  public int getSequenceNumber()
  {
    return this.sequenceNumber;
  }
  
  /**
   * Must be set before parseBasicFrame or parseFullFrame for the new layout to apply.
   */
  public void setVersion(int version)
  {
    this.version = version;
  }
}
