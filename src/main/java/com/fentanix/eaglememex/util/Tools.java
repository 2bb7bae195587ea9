/*
 * Static file and environment helpers that work independently of one another. Two deal with text
 * encodings. checkSrcCodepage reads a file byte by byte and hands each chunk to
 * isCorrectSrcCodpage, which checks that the chunk decodes and re-encodes unchanged. adaptCodpage
 * rewrites the first XML encoding or HTML charset declaration of a file through a temporary copy.
 * The rest locate files and the Java runtime; main prints runtime details and calls writeJavaHome,
 * which writes a Windows batch file setting JAVA_JVM and JAVA_HOME.
 */
package com.fentanix.eaglememex.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Tools {

  /**
   * get File Object, either directly or relative to the directory given by a property in eaglememex.properties
   */
  static public File getFileEnv(String file, String env) {
    // A path that exists as given, absolute or relative to the working directory, is used before
    // the property lookup.
    File tryfile = new File(file);
    if (tryfile.exists()) {
      return(tryfile);
    } else {
      String pathport = EMXProperties.getInstance().getEMXProperty(env);
      // The property value is joined by plain concatenation with no separator added, so "/data/"
      // with "a.tmx" gives "/data/a.tmx", while "/data" would give "/dataa.tmx".
      file = pathport + file;
      tryfile = new File(file);
      if (tryfile.exists()) {
        return(tryfile);
      } else {
        // Callers get null, not an exception, when neither location exists.
        return(null);
      }
    }
  }

  /**
   * adapt the HTML codepage header in the filename
   */
  public static boolean adaptCodpage(String fname, String encoding) {
    boolean retValue = true;

    try {
      // The file is read and written in the target encoding, so its bytes must already be in that
      // encoding; only the declaration text changes.
      BufferedReader ins = new BufferedReader(new InputStreamReader(new FileInputStream(fname),encoding));
      Writer outwr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fname + ".tmp"), encoding));

      String line  = "";
      String content = "";
      boolean bexchanged = false;

      while ((line = ins.readLine()) != null)  {
        // Only the first declaration found in the file is replaced; once bexchanged is set, later
        // lines are copied unchanged.
        if ( !bexchanged ) {
          // try to replace the encoding for XML files
          String replLine = line.replaceFirst("(.*)encoding=\".*?\"(.*)", "$1encoding=\"" + encoding + "\"$2");
          // The greedy leading group makes the last encoding="..." on the line the one replaced;
          // with UTF-8, encoding="ISO-8859-1" becomes encoding="UTF-8".
          if ( !line.equals(replLine) ) {
            System.out.println("Replacing encoding \"" + line + "\"");
            System.out.println("with               \"" + replLine + "\"");
            line = replLine;
            bexchanged = true;
          } else { // try to replace the encoding for HTML files
            // The charset value ends at the first space or quote, which is kept, so
            // charset=iso-8859-1" becomes charset=UTF-8"; a value that ends the line with neither
            // does not match and stays.
            replLine = line.replaceFirst("(.*)charset=.*?([ \"])(.*)", "$1charset=" + encoding + "$2$3");
            if ( !line.equals(replLine) ) {
              System.out.println("Replacing encoding \"" + line + "\"");
              System.out.println("with               \"" + replLine + "\"");
              line = replLine;
              bexchanged = true;
            }
          }
        }
        outwr.write(line);
        // readLine drops the line ending, so every line is written back with a single \n, and CRLF
        // files come out with LF endings.
        outwr.write('\n'); // insert EOL character
        outwr.flush();
      }
      ins.close();
      outwr.close();
      // delete the original file
      File origfile = new File(fname);
      boolean del = origfile.delete();
      System.out.println("Deleting  \"" + fname + "\" = " + del);
      // If the delete fails, the .tmp file is removed and the method returns false.
      if ( del ) {
        // rename the tmp file with the fname
        File origfilenew = new File(fname + ".tmp");
        // renameTo reports failure by returning false, not by throwing; del is reused to carry
        // that result.
        del = origfilenew.renameTo( origfile );
        System.out.println("Renaming  \"" + fname + ".tmp\" >> \"" + fname + "\" = " + del);
        if ( !del )
          return(false);
      } else {
        new File(fname + ".tmp").delete();
        return(false);
      }

    } catch (java.io.FileNotFoundException ex) {
      System.out.println("FileNotFoundException \"" + ex + "\"");
      ex.printStackTrace();
      return(false);
    } catch (java.io.IOException ex) {
      System.out.println("IOException \"" + ex + "\"");
      ex.printStackTrace();
      return(false);
    } catch (Exception ex) {
      System.out.println("Exception \"" + ex + "\"");
      ex.printStackTrace();
      return(false);
    }


    return(true);
  }

  /**
   * checks whether the collected bytes survive a round trip through the encoding
   */
  private static boolean isCorrectSrcCodpage( List byteList, String encoding ) throws EMXException {
    // create byte Array
    byte byteBuf[] = new byte[byteList.size()];
    Iterator it = byteList.iterator();
    int index = 0;
    StringBuffer sbhex = new StringBuffer();

    while ( it.hasNext() ) {
      // Each list entry is a one-element array, so only index 0 is taken from each.
      byteBuf[index++] = ((byte[])it.next())[0];
    }

    try {
      String strOrg = new String( byteBuf, encoding );
      // Malformed UTF-8 decodes to the replacement character, which survives the round trip. A
      // chunk ends at an ASCII byte, so in UTF-8 it never splits a character; in UTF-16 it does.
      if ( Charset.forName(encoding).name().equals("UTF-8") ) {
        try {
          Charset.forName(encoding).newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(byteBuf));
        } catch (CharacterCodingException ex) {
          return(false);
        }
      }
      // The decoded text is encoded and decoded again; if any characters change on the way, the
      // two strings differ and the chunk fails.
      byte[] backBytes = strOrg.getBytes(encoding);
      String strCompare = new String(backBytes, encoding);

      if ( strOrg.equals(strCompare) )
        return(true);
      else {
        System.out.println("ORG : " + strOrg);
        System.out.println("COM : " + strCompare);
        return(false);
      }
        
    } catch (UnsupportedEncodingException ex) {
      
    }
    // An unsupported encoding name ends in the empty catch and yields false.
    return(false);
  }

  /**
   * tetermine if encoding fits;
   * compare string with original byte string
   */
  public static boolean checkSrcCodepage(String fname, String encoding) throws EMXException {
     List list = new ArrayList();
     boolean retValue = true;
    InputStream ins = null;
     try {
        ins = new FileInputStream(fname);

      int eof = 0;

      byte[] charsByteArray = new byte[1];
       while ((eof = ins.read( charsByteArray )) >= 0) {
         byte charByte = charsByteArray[0];
         // A fresh array is allocated for every byte because the list keeps references; reusing
         // one array would make every entry hold the last byte read.
         list.add( charsByteArray );
         // Java bytes are signed, so 0x80 to 0xFF are negative and never end a chunk; only bytes 0
         // to 63 do. For "ab\n" the bytes 97 and 98 are collected, and 10 triggers the check of
         // all three.
         if ( charByte >= 0 && charByte < 64 ) {
           // The first failing chunk stops reading and makes the result false; a passing chunk is
           // cleared, so each check covers only the bytes since the last boundary.
           if ( !isCorrectSrcCodpage( list, encoding) ) {
             retValue = false;
             break;
           } else {
           // delete byteList and restart the process
             list.clear();
           }
         }
           
         // create a new byte Array
         charsByteArray = new byte[1];
        }
       ins.close();

     } catch (java.io.FileNotFoundException ex) {
       // Both file errors become an EMXException with code 1110 and the exception message as the
       // __FILE__ parameter.
       throw new EMXException("1110", new String[] {"__FILE__",ex.getMessage()}, ex);
     } catch (java.io.IOException ex) {
       throw new EMXException("1110", new String[] {"__FILE__",ex.getMessage()}, ex);
     }

     return(retValue);
  }
  
  
  public static  String getJavaHome()
  {
    String thePath = System.getProperty("java.home");
    return(thePath);
  }

  

  public static  String writeJVMPath()
  {
    String thePath = getJavaHome();
    String theFinalPath = "";
    // The paths are built with backslashes for a Windows layout under java.home, and the client
    // directory is preferred over server.
    String thePathDLLClient = thePath + "\\bin\\client" ;
    String DLL = "jvm.dll" ;
    String thePathDLLServer = thePath + "\\bin\\server" ;
    String theDLL = thePathDLLClient + "\\" + DLL;

    File dllfile = new File(theDLL);
    if (dllfile.exists())
    {
      theFinalPath = thePathDLLClient;
    } else {
      theDLL = thePathDLLServer + "\\" + DLL;
      dllfile = new File(theDLL);
      if (dllfile.exists())
      {
        theFinalPath = thePathDLLServer;
      }
    }

    // Returns an empty string when neither jvm.dll exists.
    return(theFinalPath);
  }

  public static void writeJavaHome(String [] args)
  {

    // This result is discarded; the path is computed again when the batch line is written.
    writeJVMPath();
    try
    {
      String batfilename = "javahome.bat";
      // An optional first argument replaces the default file name javahome.bat.
      if ( args.length > 0 && args[0] != null ) {
          batfilename = args[0]; 
          System.out.println("Creating javahomebatchfile: \"" + batfilename + "\""); 
      }
      File f = new File(batfilename);
      f.delete();
      FileOutputStream fos = new FileOutputStream(batfilename);
      BufferedOutputStream bos = new BufferedOutputStream(fos);
      DataOutputStream dos = new DataOutputStream(bos);
      // writeBytes writes only the low byte of each character, and only the first line gets a line
      // separator.
      dos.writeBytes("SET JAVA_JVM=" + writeJVMPath() + System.getProperty("line.separator"));
      dos.writeBytes("SET JAVA_HOME=" + getJavaHome());
      dos.close();
      bos.close();
      fos.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

 public static void main(String[] args)
 {
   String thePath;
   System.out.println("Determining Java Environement");
   System.out.println("Java Version:  " + System.getProperty("java.version"));
   System.out.println("Java Vendor:   " + System.getProperty("java.vendor"));
   System.out.println("OS Version:    " + System.getProperty("os.name"));
   thePath = getJavaHome();
   if ( thePath != null ) {
     System.out.println("JAVA Home:     \"" + thePath + "\"");
   } else {
     System.out.println("");
   }
   System.out.println("JAVA JVM DLL:  \"" + writeJVMPath() + "\"");
   // main passes its own arguments on, so its first argument names the batch file.
   writeJavaHome(args);

 }
}
