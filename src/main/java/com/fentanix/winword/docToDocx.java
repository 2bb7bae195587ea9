/*
 * Converts a .doc file to .docx by running the external ofc.exe, which it looks for in the
 * configured bin directory. convertDocToDocx reads the tmp, bin and log directories from
 * EMXProperties and makes a unique conv<timer> folder. It writes an .ini for this run that names
 * that folder, copies the input into it, runs the tool and copies the resulting .docx back beside
 * the input. The paths it keeps in fields are the ones removeTempFiles later deletes, so that
 * method relies on an earlier conversion on the same instance.
 */
package com.fentanix.winword;

import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.tm.wktm.WkTmxDb;
import com.fentanix.utilities.FileTextReplacer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class docToDocx {
	/**
	 * Set by the one-argument constructor; convertDocToDocx works on its own parameter and never
	 * reads this field.
	 */
	private String inputFileName;
	/**
	 * Reset to false at the start of each conversion and set true only when the final copy back
	 * beside the input succeeds.
	 */
	private boolean bConversionResult = false;
	private String convFileName;
	private String tmpdir;
	/**
	 * The base tmp directory before the conv suffix is added; the .ini file is written here,
	 * outside the conversion folder.
	 */
	private String tempdirold;
	private String bindir;
	private String logdir;
	private String exefile;
	private String ocfini;
	private String outputFileName;
	private String convfile;

	public docToDocx() {

	}

	/**
	 * Runs the conversion at once; the caller reads the outcome through isBConversionResult.
	 */
	public docToDocx(String inputFileName) {
		this.inputFileName = inputFileName;
		convertDocToDocx(inputFileName);
	}

	public boolean convertDocToDocx(String inputFileName) {
		bConversionResult = false;
		try {
			File f = new File(inputFileName);
			if (!f.exists()) {
				LogPrint.println("Input file does not exist " + inputFileName);
				return false;
			}
			// get system properties
			tmpdir = EMXProperties.getInstance().getEMXProperty(
					"eaglememex.tmp.dir");
			bindir = EMXProperties.getInstance().getEMXProperty(
					"eaglememex.bin.dir");
			logdir = EMXProperties.getInstance().getEMXProperty(
					"eaglememex.log.dir");

			// remember original tmpdir
			tempdirold = tmpdir;

			// print directories
			LogPrint.println("inputFileName=" + inputFileName);
			LogPrint.println("tmpdir=" + tmpdir);
			LogPrint.println("bindir=" + bindir);
			LogPrint.println("logdir=" + logdir);

			// get path of ofc conversion tool
			if (bindir == null) {
				LogPrint
						.println("No Example bin directory - add eaglememex.bin.dir to proerties file");
				return false;
			}
			// bindir is joined without a separator, so the property value must already end with
			// one.
			exefile = bindir + "ofc.exe";
			File exe = new File(exefile);
			if (!exe.exists()) {
				LogPrint.println(exefile + " not found!");
				return false;
			}

			// Create temporary directory for the conversions
			String ext = new Long(WkTmxDb.getTimerValue()).toString();
			// The same timer value names both the folder and the .ini file, which ties them to one
			// run; for example, base "C:/tmp/" and timer 1234 give "C:/tmp/conv1234", and its
			// slashes then become the system separator.
			tmpdir = tmpdir + "conv" + ext;
			tmpdir = tmpdir.replace('/', File.separatorChar);
			LogPrint.println("New tmpdir=" + tmpdir);
			File newtmpdir = new File(tmpdir);
			// mkdirs returns false when the folder already exists, so a repeated timer value ends
			// the conversion here.
			boolean bTempDir = newtmpdir.mkdirs();
			if (!bTempDir) {
				LogPrint.println("Could not create temp directory " + tmpdir);
				return false;
			}
			ocfini = tempdirold + "\\ofc" + ext + ".ini";
			FileWriter ocf = new FileWriter(ocfini);
			if (ocf == null) {
				LogPrint.println("Could not create temp ocf file " + ocfini);
				return false;
			}

			ocf.write("[Run]\n");
			ocf.write("LogDestinationPath = " + logdir + "\n");
			ocf.write("Description = Example Lingua Ltd XML Convert doc to docx "
					+ inputFileName + "\n");
			ocf.write("TimeOut = 300\n");
			ocf.write("[ConversionOptions]\nFullUpgradeOnOpen=0\nCABLogs=1\nMacroControl=0\n");
			// Both the folder to convert and the destination template point at tmpdir, so the tool
			// writes its output inside the conversion folder.
			ocf.write("[FoldersToConvert]\n" + "fldr=" + tmpdir + "\n");
			ocf.write("[ConversionInfo]\nSourcePathTemplate=*\\\nDestinationPathTemplate="
					+ tmpdir + "\n");
			ocf.close();

			// extract file name without path
			outputFileName = inputFileName;
			// A forward slash is looked for first and a backslash only when there is none; for
			// example, "a\b/c.doc" gives "c.doc".
			int iPos = outputFileName.lastIndexOf("/");
			if (iPos == -1)
				iPos = outputFileName.lastIndexOf("\\");
			if (iPos > -1)
				outputFileName = outputFileName.substring(iPos + 1);
			String outputFileOnly = outputFileName;

			// Copy the file to temp dir
			outputFileName = tmpdir + "/" + outputFileOnly;
			LogPrint.println("Copy " + inputFileName + " >>> " + outputFileName);
			boolean bCreated = FileTextReplacer.copyFile(inputFileName,
					outputFileName);
			if (!bCreated) {
				LogPrint.println("Could not copy to temp dir file "
						+ outputFileName);
				return false;
			}

			// prepare command
			String command = "\"" + exefile + "\"" + " \"" + ocfini + "\"";

			// execute
			LogPrint.println("Run command " + command);
			// The paths go in as separate array elements, so they need no quotes; the quoted
			// command string is only logged.
			Process p = Runtime.getRuntime().exec(new String[] {exefile, ocfini});
			BufferedReader input = new BufferedReader(new InputStreamReader(p
					.getInputStream()));
			String line;
			convfile = "";
			// Reading stdout to its end logs each line numbered from 1 and returns only when the
			// tool closes the stream.
			for (int j = 1; ((line = input.readLine()) != null); j++) {
				LogPrint.printlnPure(j + ":" + line);
				if (line.matches(".*Writing converted file to:.*")) {
					convfile = line.replaceAll(
							".*Writing converted file to: (.*docx).*", "$1");
					LogPrint.printlnPure("convfile " + convfile);
				}
			}
			input.close();

			// eliminatate windows driveletter, e.g. C:
			convfile = tmpdir;
			convfile = convfile.replaceAll(".*:", "");
			convfile = tmpdir + convfile + "\\" + outputFileOnly;
			convfile = convfile.replaceAll("doc$", "docx");
			File convfilef = new File(convfile);
			if (!convfilef.exists()) {
				LogPrint.println("Not found/does not exist " + convfile);
				return false;
			}
			convfile = convfilef.getAbsolutePath();

			// replace slashes
			inputFileName = inputFileName.replace('/', File.separatorChar);
			// Only a lowercase trailing "doc" is rewritten; for example, "a/b.doc" becomes
			// "a\b.docx" when the separator is a backslash.
			inputFileName = inputFileName.replaceAll("doc$", "docx");
			LogPrint.println("Converted File " + convfile + " >>> "
					+ inputFileName);
			bCreated = FileTextReplacer
					.copyFile(convfile, inputFileName);
			convFileName = inputFileName;

			// The overall result is the result of the copy back beside the input.
			bConversionResult = bCreated;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return bConversionResult;
	}

	public String getInputFileName() {
		return inputFileName;
	}

	public void setInputFileName(String inputFileName) {
		this.inputFileName = inputFileName;
	}

	public boolean isBConversionResult() {
		return bConversionResult;
	}

	public String getConvFileName() {
		return convFileName;
	}

	/**
	 * Deletes the converted file, the .ini, the copied input and then the folder. The folder comes
	 * last because a directory must be empty to delete, and the method returns false at the first
	 * delete that fails.
	 */
	public boolean removeTempFiles() {
		boolean bSucc = false;
		// delete converted original file
		File f = new File(convfile);
		bSucc = f.delete();
		if (!bSucc)
			return false;
		
		// delete ocf .ini file
		f = new File(ocfini);
		bSucc = f.delete();
		if (!bSucc)
			return false;

		// delete copy original file
		f = new File(outputFileName);
		bSucc = f.delete();
		if (!bSucc)
			return false;

		// delete temp directory
		f = new File(tmpdir);
		bSucc = f.delete();
		if (!bSucc)
			return false;
		return bSucc;
	}

	/**
	 * Takes the .doc path as args[0] and removes the temporary files only after a successful
	 * conversion.
	 */
	public static void main(String[] args) {
		docToDocx doc = new docToDocx(args[0]);
		System.out.println(doc.isBConversionResult());
		if (doc.isBConversionResult())
			System.out.println(doc.removeTempFiles());
	}
}
