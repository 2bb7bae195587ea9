/*
 * Reads license data from a key file in an ini directory: the number of allowed users, the company
 * and the application, taken through Installation. It caches these in static fields for the
 * getters. The three bCheckLicense variants differ only in how they find the ini directory: from a
 * given properties file, from the default properties, or derived from the library path. Each
 * reports licensed only when users > 0 and the company is non-empty. bCheckArayaLicense instead
 * asks a web service and looks for the company name in the reply.
 */
package com.fentanix.utilities;

import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.Installation;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.getArayaPath;

import de.misanor.util.OpenTMSSupportFunctions;

import java.io.File;

public class checkArayaLicense {
   /**
    * These cached fields keep their previous values, initially "" and 0, whenever a check returns
    * early because no key file was found.
    */
   private static String licenseUser = "";
   private static int iLicensed = 0;
   private static String stLicenseApplication ="";
private static String stCallingApplication = "";
   public static String getLicenseUser() {
	return licenseUser;
}

public static int getILicensed() {
	return iLicensed;
}

public static String getStLicenseApplication() {
	return stLicenseApplication;
}

/**
 * Only the company name is sent. Licensed means the name appears in the response at index 2 or
 * later; a match at index 0 or 1 does not count. The response is logged either way.
 */
public static boolean bCheckArayaLicense(String company, int iReadUsers, String application){
	boolean bLicensed = false;
	String url = new StringBuilder("http://www.license-check.example/simple.php?name=").append(company).toString();
	String response = ArayaURL.readURL(url);
	if(response.indexOf(company)>1)
		bLicensed = true;
	LogPrint.println(new StringBuilder("bLicensed =").append(bLicensed).append("\n").append(response).toString());
	return bLicensed;
	}
   
   /**
    * Points EMXProperties at the given file first, so later getInstance calls elsewhere use it
    * too.
    */
   public static boolean bCheckLicense(String callingapplication, String propertiesFile){
   	boolean bLicensed = false;

   	stCallingApplication = callingapplication;
   	int iReadUsers=0;
   	EMXProperties.setPropfileName(propertiesFile);
   	EMXProperties emxprops = EMXProperties.getInstance(propertiesFile);

   	String inidir = emxprops.getEMXProperty("eaglememex.ini.dir");
	// The ini dir is concatenated directly, so the property value must end with a path separator.
	String keyfilename = new StringBuilder(String.valueOf(inidir)).append("keyfile").toString();
   	System.out.println("bCheckLicense: keyfilename(\""+inidir+"\", \""+propertiesFile+"\")= \""+keyfilename+"\"");
   	File keyf = new File(keyfilename);
   	// Fallback: the first directory entry whose name contains "keyfile", in File.list order, which
   	// is unspecified. A missing or unreadable directory makes list return null, and the method
   	// returns false.
   	if(!keyf.exists()){
   		File dir = new File(inidir);
   		String[] children = dir.list();
   		if (children == null) {
   			return bLicensed;
   		} else {
   			boolean bFound = false;
   			for (int i=0; i<children.length; i++) {
   				String filenametest = children[i];
   				if(filenametest.indexOf("keyfile")>-1){
   					keyfilename = new StringBuilder(String.valueOf(inidir)).append(filenametest).toString();
   					bFound = true;
   					break;
   				}
   			}
   			if(!bFound)
   				return bLicensed;
   		}
   	}
   	System.out.println("bCheckLicense: keyfilename(" +inidir+")= \""+keyfilename+"\"");
   	Installation cInstall = new Installation();
   	iReadUsers = cInstall.allowedUsers(keyfilename);
   	String ncompany = cInstall.retCompanyName(keyfilename);
   	String application = cInstall.retApplication(keyfilename);
   	// The cache is updated once a key file is found, even if the result below is unlicensed.
   	licenseUser = ncompany;
   	iLicensed = iReadUsers;
   	stLicenseApplication = application;

   	if(iReadUsers>0 && !ncompany.equals(""))
   		bLicensed = true;
   	return bLicensed;
   }
   
   /**
    * Set as a side effect of bCheckLicenseGetData or explicitly through setLibdir; otherwise it
    * stays "".
    */
   private static String libdir="";

	public static String getLibdir() {
		return libdir;
	}

	public static void setLibdir(String libdir) {
		checkArayaLicense.libdir = libdir;
	}

	/**
	 * Same flow as the two-argument variant, but it uses the already configured default
	 * EMXProperties instance.
	 */
	public static boolean bCheckLicense(String callingapplication){
		boolean bLicensed = false;
	
		stCallingApplication = callingapplication;
		int iReadUsers=0;
		String inidir = EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");
		String keyfilename = new StringBuilder(String.valueOf(inidir)).append("keyfile").toString();
		System.out.println("bCheckLicense: keyfilename(\""+inidir+"\")= \""+keyfilename+"\"");
		File keyf = new File(keyfilename);
		if(!keyf.exists()){
			File dir = new File(inidir);
			String[] children = dir.list();
			if (children == null) {
				return bLicensed;
			} else {
				boolean bFound = false;
				for (int i=0; i<children.length; i++) {
					String filenametest = children[i];
					if(filenametest.indexOf("keyfile")>-1){
						keyfilename = new StringBuilder(String.valueOf(inidir)).append(filenametest).toString();
						bFound = true;
						break;
					}
				}
				if(!bFound)
					return bLicensed;
			}
		}
		System.out.println("bCheckLicense: keyfilename(" +inidir+")= \""+keyfilename+"\"");
		Installation cInstall = new Installation();
		iReadUsers = cInstall.allowedUsers(keyfilename);
		String ncompany = cInstall.retCompanyName(keyfilename);
		String application = cInstall.retApplication(keyfilename);
		licenseUser = ncompany;
		iLicensed = iReadUsers;
		stLicenseApplication = application;
	
		if(iReadUsers>0 && !ncompany.equals(""))
			bLicensed = true;
		return bLicensed;
	}

	public static boolean bCheckLicenseGetData(String callingapplication){
		boolean bLicensed = false;

		stCallingApplication = callingapplication;
		int iReadUsers=0;
		getArayaPath pathFinder = new getArayaPath();
		String path = pathFinder.determineArayaPath();
		LogPrint.println(path);
		libdir = path;
		String inidir = "ini/";
		// Every "lib" substring is removed, not only the last directory, e.g. "/opt/app/lib/"
		// becomes "/opt/app//" plus "ini/", and "/library/lib/" would become "/rary//".
		if(path.indexOf("lib")>-1){
			path = path.replaceAll("lib", "");
			inidir = new StringBuilder(String.valueOf(path)).append(inidir).toString();
		}
		else
		{
			String currentDirectory = OpenTMSSupportFunctions.getCurrentDirectory();
			// If cwd/lib does not exist, libdir keeps the unresolved "cwd/lib/" string.
			libdir = new StringBuilder(String.valueOf(currentDirectory)).append("/lib/").toString();
			File fl = new File(libdir);
			if(fl.exists())
			{
				libdir = fl.getAbsolutePath();
				libdir =new StringBuilder(String.valueOf(libdir)).append("/").toString();
			}
			currentDirectory = new StringBuilder(String.valueOf(currentDirectory)).append("/ini").toString();
			File f = new File(currentDirectory);
			// The ini dir is cwd/ini if it exists, otherwise cwd itself. If neither exists it
			// stays "ini/", and the appended "/" gives "ini//".
			if(f.exists())
			{
				inidir = f.getAbsolutePath();
			}
			else
			{
				currentDirectory = OpenTMSSupportFunctions.getCurrentDirectory();
				f = new File(currentDirectory);
				if(f.exists())
				{
					inidir = f.getAbsolutePath();
				}
			}
			inidir = new StringBuilder(String.valueOf(inidir)).append("/").toString();
			f = new File(inidir);
		}
		String keyfilename = new StringBuilder(String.valueOf(inidir)).append("keyfile").toString();
		File keyf = new File(keyfilename);
		// From here the key-file search and the cache update match the other bCheckLicense
		// variants.
		if(!keyf.exists()){
			File dir = new File(inidir);
			String[] children = dir.list();
			if (children == null) {
				return bLicensed;
			} else {
				boolean bFound = false;
				for (int i=0; i<children.length; i++) {
					String filenametest = children[i];
					if(filenametest.indexOf("keyfile")>-1){
						keyfilename = new StringBuilder(String.valueOf(inidir)).append(filenametest).toString();
						bFound = true;
						break;
					}
				}
				if(!bFound)
					return bLicensed;
			}
		}
		Installation cInstall = new Installation();
		iReadUsers = cInstall.allowedUsers(keyfilename);
		String ncompany = cInstall.retCompanyName(keyfilename);
		String application = cInstall.retApplication(keyfilename);
		licenseUser = ncompany;
		iLicensed = iReadUsers;
		stLicenseApplication = application;
	
		if(iReadUsers>0 && !ncompany.equals(""))
			bLicensed = true;
		return bLicensed;
	}   

	public static String getStCallingApplication() {
		return stCallingApplication;
	}
}
