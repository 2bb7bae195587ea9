/*
 * A command-line tool that writes a licence key file from a company name, user count and
 * application name, then verifies the file by reading it back through a fresh Installation. It
 * goes on to prepare the counter file and check single-user permission, printing each result. A
 * fourth argument starting with 1 adds diagnostics about a single-user file and fixed drive
 * letters. Default file names come from Installation, and the messages are in German.
 */
package com.fentanix.eaglememex.util;

import java.io.File;

public class netinstall {
  static String VersionInfo = "Nimbus License Installer V0.3";
  public static void main(String[] args) {
    
    // These defaults apply only to arguments that are not given; a missing user count leaves "0".
    String company = "unknown";
    String users = "0";
    String keyfilename = "keyfile";
    String acCounterFile = "counter";
    String application = "Nimbus";
    String test = "";
    
    if ( args.length > 0 ) {
        company     = args[0];
    }
    if ( args.length > 1 ) {
        users       = args[1];
    }
    if ( args.length > 2 ) {
        application = args[2];
    }
    if ( args.length > 3 ) {
        test        = args[3];
    }
    
    // The usage check runs after the arguments are copied, so with no arguments only the usage
    // text is printed.
    if ( args.length == 0 ) {
        System.out.println(VersionInfo + "\nUsage:\nnetinstall <Firmename> <Lizenzanzahl> <Applikation>");
        return;
    }
    
    System.out.println("Eingabeparameter:");
    System.out.println("\t<Firmename>     = \"" + company + "\"");
    System.out.println("\t<Lizenzanzahl>  = \"" + users + "\"");
    System.out.println("\t<Applikation>  = \"" + application + "\"");

    Installation cInstall = new Installation();
    // The initial file names above are replaced by the defaults from Installation, so the key and
    // counter file locations cannot be chosen on the command line.
    keyfilename = cInstall.returnDefaultKeyfile();    
    acCounterFile = cInstall.returnDefaultCounterfile();
    String acSingle = cInstall.returnDefaultSingleUserfile();
    int iUsers = 0;
    // A user count that is not a decimal integer throws NumberFormatException here, before any
    // file is written.
    iUsers = Integer.parseInt(users);

    // create the Keyfile 
    cInstall.writeKeyFile( keyfilename, company, iUsers, application );
    System.out.println("\n\"" + keyfilename + "\" erzeugt.");
    // check the creation of keyfile
    cInstall = new Installation();
    System.out.println("Kann \"" + keyfilename + "\" korrekt gelesen werden?");

    int iReadUsers = cInstall.allowedUsers( keyfilename );
    String ncompany = cInstall.retCompanyName( keyfilename );
    String napplications = cInstall.retApplication( keyfilename );
    System.out.println(  "\tFirmename = \"" + ncompany +"\"\n"  +
                         "\tLizenzanzahl = " + iReadUsers +"\"\n" +
                         "\tApplikation = \"" + napplications + "\"");

    // The key file counts as correct only when company, user count and application all equal the
    // values passed in.
    if ( ncompany.equals(company) && iReadUsers == iUsers && napplications.equals(application) )
      System.out.println("\"" + keyfilename + "\" korrekt!");
    else
      System.out.println("\"" + keyfilename + "\" inkorrekt!");

    // check the presence of a counterfile
    int ires = cInstall.writeEmptyCounter(acCounterFile);
    System.out.println("Startwert von \"" + acCounterFile + "\"   = " + ires);

    // check single user copy permission
    boolean bSingle = cInstall.checkSingleUser(acCounterFile, keyfilename);
    System.out.println("Derzeitiger Zaehlerstand von \"" + acCounterFile + "\" = " + cInstall.returnCounterValue(acCounterFile));

    // These diagnostics run only when a fourth argument begins with 1; their results are only
    // printed.
    if ( test.startsWith("1") ) { // only for testing purposes
      System.out.println("Einzelplatzversion = " + bSingle);

      // check CDROM on counterfile
      System.out.println("CDROM Test auf \"" + acCounterFile + "\" = " + cInstall.checkCDROM(acCounterFile) );

      // create SingleUser File
      boolean bSingleTest = cInstall.bWriteSingleUser(acSingle);
      System.out.println("Einzelplatzversion (create " + acSingle + ") = " + bSingleTest);
      System.out.println("Einzelplatzversion (test " + acSingle + ") = " + cInstall.bCheckSingleUser(acSingle));

      File checkFile;
      // Fixed Windows drive paths are probed; where a path does not exist, exists and the read and
      // write checks print false and length prints 0.
      checkFile = new File("e:/dbwiw/wiwsort.database");
      System.out.println("CD-ROM edatabase: exists= " + checkFile.exists());
      System.out.println("CD-ROM edatabase: write= " + checkFile.canWrite());
      System.out.println("CD-ROM edatabase: read= " + checkFile.canRead());
      System.out.println("CD-ROM edatabase: size= " + checkFile.length());
      System.out.println("CD-ROM e: getAbsoluteFile= " + checkFile.getAbsoluteFile());

      checkFile = new File("d:");
      System.out.println("CD-ROM d: exists= " + checkFile.exists());
      System.out.println("CD-ROM d: write= " + checkFile.canWrite());
      System.out.println("CD-ROM d: read= " + checkFile.canRead());
      checkFile = new File("c:");

      System.out.println("CD-ROM c: exists= " + checkFile.exists());
      System.out.println("CD-ROM c: write= " + checkFile.canWrite());

      checkFile = new File("e:");
      System.out.println("CD-ROM e: exists= " + checkFile.exists());
      System.out.println("CD-ROM e: write= " + checkFile.canWrite());
      System.out.println("CD-ROM e: read= " + checkFile.canRead());
      System.out.println("CD-ROM e: size= " + checkFile.length());
      System.out.println("CD-ROM e: getAbsoluteFile= " + checkFile.getAbsoluteFile());
    }

  }
}
