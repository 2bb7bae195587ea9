/*
 * Converts a document from one file to another through an OpenOffice server reached over a socket,
 * using the JODConverter library. runConverter connects on the configured port, or 8100 by
 * default. If nothing listens there, startOpenOffice launches the server command in a daemon
 * thread while runConverter retries the connection once a second. Success means that the output
 * file exists after the conversion. Both methods report failure as false and print or log the
 * cause instead of throwing.
 */
package com.fentanix.eaglememex.OpenOffice;

import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.tm.wktm.WkTmxDb;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.OpenOfficeDocumentConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;

public class convert {
	
	public static boolean runConverter(String inputFileName,String outputFileName) {

		try {

			boolean bConversionResult = false;
			File f = new File(inputFileName);
			if (!f.exists()) {
				LogPrint.println("Input file does not exist " +
						inputFileName);
				return false;
			}
			// A port property that does not parse prints a stack trace, and 8100 is kept.
			int port = 8100;
			String openofficeport = EMXProperties.getInstance()
					.getEMXProperty("eaglememex.openoffice.port");
			if (openofficeport != null && !openofficeport.equals("")) {
				try {
					port = (Integer.parseInt(openofficeport));
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			// When no OpenOffice server listens, one is started from the properties and waited for
			SocketOpenOfficeConnection connection = new SocketOpenOfficeConnection(
					port);
			if (connection == null) {
				return false;
			}
			try {
				connection.connect();
			} catch (ConnectException ex) {
				// startOpenOffice reads the server's output until the server ends, so it runs aside
				Thread start = new Thread() {
					public void run() {
						startOpenOffice();
					}
				};
				// As a daemon thread it does not keep the JVM alive after main ends.
				start.setDaemon(true);
				start.start();
				// Each pass sleeps one second and then tries to connect. The 60th failed try
				// rethrows, the outer catch turns that into false, and so the wait lasts about a
				// minute.
				for (int i = 1; !connection.isConnected(); i++) {
					Thread.sleep(1000);
					try {
						connection.connect();
					} catch (ConnectException e) {
						if (i == 60) {
							throw e;
						}
					}
				}
			}

			OpenOfficeDocumentConverter converter = new OpenOfficeDocumentConverter(
					connection);
			if (converter == null) {
				return false;
			}
			try {
				converter
						.convert(new File(inputFileName), new File(outputFileName));
			} finally {
				// Disconnecting in finally releases the socket even when the conversion throws.
				connection.disconnect();
			}

			File output = new File(outputFileName);
			if (output.exists()) {
				return true;
			} else {
				LogPrint.println(outputFileName + " not found!");
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

	}

	/**
	 * Returns false when bindir is unset, when the command's executable is missing, or when the
	 * temp directory cannot be made. Otherwise it returns true once the server process closes its
	 * output.
	 */
	public static boolean startOpenOffice() {
		try {
			String tmpdir = EMXProperties.getInstance().getEMXProperty(
					"eaglememex.tmp.dir");
			String bindir = EMXProperties.getInstance().getEMXProperty(
					"eaglememex.bin.dir");
			String logdir = EMXProperties.getInstance().getEMXProperty(
					"eaglememex.log.dir");
			String openoffice = EMXProperties.getInstance().getEMXProperty(
					"eaglememex.openofficestart");
			if (openoffice == null || openoffice.equals("")) {
				openoffice = bindir
						+ "/soffice -headless -accept=\"socket,port=8100;urp;\" ";
			}

			String tempdirold = tmpdir;
			LogPrint.println("tmpdir=" + tmpdir);
			LogPrint.println("bindir=" + bindir);
			LogPrint.println("logdir=" + logdir);
			LogPrint.println("openoffice=" + openoffice);

			if (bindir == null) {
				LogPrint.println("No Araya bin directory - add eaglememex.bin.dir to proerties file");
				return false;
			}
			// The executable is taken as the first whitespace-separated token of the command and
			// must exist as a file.
			File exe = new File(openoffice.trim().split("\\s+")[0]);
			if (!exe.exists()) {
				LogPrint.println(openoffice + " not found!");
				return false;
			}
			// Create a uniquely named temporary directory
			String ext = "" + WkTmxDb.getTimerValue();
			// No separator is inserted, so the tmp.dir value must end with one for the new
			// directory to sit inside it.
			tmpdir += "conv" + ext;
			tmpdir = tmpdir.replace('/', File.separatorChar);
			LogPrint.println("New tmpdir=" + tmpdir);
			File newtmpdir = new File(tmpdir);
			// mkdirs also returns false when the directory already exists, which aborts the start.
			boolean bTempDir = newtmpdir.mkdirs();
			if (!bTempDir) {
				LogPrint.println("Could not create temp directory " +
						tmpdir);
				return false;
			}
			Process p = Runtime.getRuntime().exec(openoffice);
			BufferedReader input = new BufferedReader(new InputStreamReader(p
					.getInputStream()));
			String line;
			int j=1;
			// readLine blocks until the process closes its output, which keeps this thread busy
			// for the server's lifetime and numbers each logged line from 1.
			while ((line = input.readLine()) != null) {
				LogPrint.printlnPure(j+":"+line);
				j++;
			}
			input.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public static void main(String[] args) {

		// args[0] is the input and args[1] the output. Without a listening OpenOffice server,
		// runConverter starts one.
		boolean bResult = runConverter(args[0],args[1]);
		System.out.println("Result: " +bResult);

	}

}
