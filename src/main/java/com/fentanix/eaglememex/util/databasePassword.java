package com.fentanix.eaglememex.util;

import java.util.StringTokenizer;

/**
 * Command-line tool that encodes, or decodes, its first argument.
 */
public class databasePassword {

  public static void main (String[] args) {

    for (int i=0;i<args.length;i++) {
      System.out.println (""+i+": "+args[i]);
    }

    // Decoding happens only when the second argument is exactly the flag. Called with no
    // arguments, args[0] throws ArrayIndexOutOfBoundsException.
    if (args.length==2 && args[1].equals("x-34a")) {
        System.out.println("decoded: "+decodeString(args[0]));
    } else {
        System.out.println("encoded: "+encodeString(args[0]));
    }

  } // main


  // decodes the line
  public static String decodeString(String source) {

    if (source.length()==0) return "";
    // decrypt; if that fails, fall back to the |-separated byte format
    wiwcrypt wiwcrypter = new wiwcrypt("CRYPT_KEY_PLACEHOLDER");
    String decryptline = wiwcrypter.decrypt(source);
    // A null or empty decrypt result falls through to the '|' byte format.
    if (decryptline!=null && !decryptline.equals(""))  return decryptline;

    // check if it is an encrypted string or should be just returned asis
    if( source.indexOf("|")==-1) return source;

    StringTokenizer token;
    token = new StringTokenizer(source,"|");

    int count = token.countTokens();
    byte bytearray[] = new byte[count];

    for (int i=0;i<count;i++) {
      String value = token.nextToken().trim();
      // Each token is parsed as a signed decimal and narrowed to a byte, e.g. "-61" gives byte
      // 0xC3. The bytes are decoded with the platform default charset.
      Integer in = new Integer(value);
      byte ch = in.byteValue();
      bytearray[i] = ch;
    }
    token = null;
    return new String(bytearray);
  }

  // encrypts the line
  public static String encodeString(String source) {
    if (source.length()==0) return "";
    // encrypt; if that fails, fall back to the |-separated byte format
    wiwcrypt wiwcrypter = new wiwcrypt("CRYPT_KEY_PLACEHOLDER");
    String encryptline = wiwcrypter.encrypt(source);
    if (encryptline!=null && !encryptline.equals(""))  return encryptline;

    int i,ch,length;
    StringBuffer buffer;

    byte array[] = source.getBytes();
    length = array.length;
    if (length==0) return "";

    buffer = new StringBuffer();
    for (i=0;i<length;i++) {
      ch = array[i];
      // Each byte becomes signed decimal with a leading '|', e.g. 0xC3 becomes "|-61".
      // StringTokenizer skips the empty first token when decoding.
      String str = "|" + Integer.toString(ch);
      buffer.append(str);
      str = null;
    }
    return buffer.substring(0);
  }

}
