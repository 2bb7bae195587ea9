package com.fentanix.eaglememex.util;

import com.fentanix.conversion.DisplayLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * It is offering basic about Log function including creation of Logfile,
 * writing Log information in to log file,if you choose write log info to file
 * configuration file. There are some specific method to create different kind
 * of Log information.
 * 
 * 
 */
public class LogPrint {

	
	/**
	 * Captured once at class load, so close can restore the console streams even after System.out
	 * and System.err were redirected to the log file.
	 */
	private static final PrintStream conStdout = System.out;
	private static final PrintStream conStderr = System.err;

	/**
	 * The single file stream that both redirected stdout and stderr write into; null means no log
	 * file is open.
	 */
	private static OutputStream outStream = null;
	
	private static PrintStream printst = null;
	private static PrintStream printst1 = null;
	private static String currentLogFileName = null;
	private static int iLogLevel = 0;

	private static boolean bLogOpen = false;
	private static boolean bDisplayCaller = true;

	/**
	 * Nesting count of setLogFile calls. Every call raises it, but only the first one opens the
	 * file, and close really closes only when the count is back at 1.
	 */
	private static int iOpenNumber = 0;

	/**
	 * end logging to file, and reset stdout to its older value
	 */
	public synchronized static void close() {
		// Only the outermost close restores the console and closes the file; inner closes just
		// decrement the count.
		if (iOpenNumber == 1) {
			if (System.out != conStdout) {
				// Written while stdout still points at the file, so the closing line ends up in
				// the log. The count is still 1 here, so println neither reopens nor closes the
				// file itself.
				println("Closing LogFile #=" + iOpenNumber);
				System.setOut(conStdout);
				System.setErr(conStderr);
				if (outStream != null) {
					try {
						
						// Both print streams are flushed before either is closed, since both write
						// into the same outStream.
						printst.flush();
						printst1.flush();
						printst.close();
						printst1.close();
						
						
						outStream.close();
						outStream = null;
					
						printst  = null;
						printst1 = null;
						iOpenNumber--;
					} catch (IOException e) {
						System.out.println(e.getMessage());
						outStream = null;
					}
				}
			}
		} else if (iOpenNumber > 0) {
			iOpenNumber--;
		}
	}

	/**
	 * local method to create logfile name
	 * 
	 * @return logfile name
	 */
	public synchronized static String createLogFileName() {
		return createLogFileName("emxlog");
	}

	/**
	 * local method to create file name
	 * 
	 * @return file name
	 */
	public synchronized static String createLogFileName(String basicname) {
		String name = "";
		String logdir = EMXProperties.getInstance().getEMXProperty(
				"eaglememex.log.dir");
		String checkfile = logdir + "checkfile";
		// A missing directory property becomes "", and the fallback below concatenates it as is.
		if (logdir == null)
			logdir = "";
		if (basicname == null) {
			name = "emxlog";
		} else {
			name = basicname;
		}

		String curuser = System.getProperty("user.name");
		if (curuser == null)
			curuser = "";

		try {
			// createTempFile creates a new empty file with a unique middle part. Base "emxlog" and
			// user "build" give "<dir>/emxlog.build.<random>.log", so every call yields a separate
			// file.
			File file = File.createTempFile(name + "." + curuser + ".", ".log",
					new File(logdir));
			name = file.getAbsolutePath();
		} catch (Exception ex) {
			// Any failure falls back to plain concatenation without separators. One such failure
			// is a prefix under three characters: base "" and user "" give "..". With dir "logs/",
			// base "emxlog" and user "build", the result is "logs/emxlogbuild".
			name = logdir + name + curuser;
		}
		// Side effect: the name becomes the current log file, which every later write opens on
		// demand.
		currentLogFileName = name;
		return name;
	}

	/**
	 * Local method to flush log file
	 */
	public synchronized static void flush() {
		System.out.flush();
	}

	
	/**
	 * return the loglevel
	 * 
	 * @return loglevel
	 */
	public static int getiLogLevel() {
		return iLogLevel;
	}

	/**
	 * local method to determine, if the calling method is written into log lines
	 * 
	 * @return flag for displaying the caller
	 */
	public synchronized static boolean isBDisplayCaller() {
		return bDisplayCaller;
	}

	/**
	 * local method to write to logfile regardless of the log level
	 * 
	 * @param str
	 */
	public synchronized static void print(String str) {
		// When no file is open but a name is known, the file is opened for this one write and
		// closed afterwards. The count returns to 0, so the file is not held open between writes.
		// All print methods below follow the same pattern.
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		System.out.print(str);
		addToDisplayLog(str);
		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
	}

	/**
	 * local method to write to logfile at level 1
	 * 
	 * @param str
	 */
	public synchronized static void print1(String str) {
		// Writes only when the level is at least 1. Level 0 silences all numbered variants, but
		// not the unnumbered ones.
		if (iLogLevel < 1)
			return;
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		System.out.print(str);
		addToDisplayLog(str);
		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
	}

	public synchronized static void print1Pure(String subject) {
		// Writes without count, date or caller prefix, and only when the level is at least 1.
		if (iLogLevel > 0) {
			printPure(subject);
		}
	}

	/**
	 * local method to write to logfile at level 2
	 * 
	 * @param str
	 */
	public synchronized static void print2(String str) {
		if (iLogLevel < 2)
			return;
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		System.out.print(str);
		addToDisplayLog(str);
		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
	}

	public synchronized static void print2Pure(String subject) {
		if (iLogLevel > 1) {
			printPure(subject);
		}
	}

	/**
	 * local method to write to logfile at level 3
	 * 
	 * @param str
	 */
	public synchronized static void print3(String str) {
		if (iLogLevel < 3)
			return;
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		System.out.print(str);
		addToDisplayLog(str);
		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
	}

	public synchronized static void print3Pure(String subject) {
		if (iLogLevel > 2) {
			printPure(subject);
		}
	}

	/**
	 * local method to write to logfile at level 4
	 * 
	 * @param str
	 */
	public synchronized static void print4(String str) {
		if (iLogLevel < 4)
			return;
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		System.out.print(str);
		addToDisplayLog(str);
		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
	}

	public synchronized static void print4Pure(String subject) {
		if (iLogLevel > 3) {
			printPure(subject);
		}
	}

	/**
	 * local method to write a finished time to logfile
	 */
	public synchronized static void printFinishedTime() {
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		// The caller lookup happens here regardless of bDisplayCaller.
		String caller = Araya.getCallingMethod(2);
		// Date.toString uses the default time zone and a fixed English format, so the locale of
		// the calendar does not change the output.
		Calendar sCalendar = Calendar.getInstance(Locale.US);
		Date finishedTime = sCalendar.getTime();
		System.out.println(iOpenNumber + "/" + caller + "/  End Process!!!");
		System.out.println(iOpenNumber + "/" + caller + "/  Finished time : "
				+ finishedTime.toString());
		addToDisplayLog(iOpenNumber + "/" + caller + "/  End Process!!!");
		addToDisplayLog(iOpenNumber + "/" + caller + "/  Finished time : "
				+ finishedTime.toString());
		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
	}

	/**
	 * local method to write a line to logfile regardless of the log level
	 * 
	 * @param str
	 */
	public synchronized static void println(String str) {
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		String caller = "";
		if (bDisplayCaller)
			caller = Araya.getCallingMethod(2);
		// Only the calendar system comes from the locale. The time zone is the default one, and
		// the text is assembled by hand below.
		Calendar cal = Calendar.getInstance(Locale.GERMAN);
		// MONTH is zero-based, hence the +1. Fields are not zero-padded, so 9:07:03.045 prints as
		// "9:7:3,45".
		String logdate = cal.get(Calendar.DAY_OF_MONTH) + "."
				+ (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR)
				+ " " + cal.get(Calendar.HOUR_OF_DAY) + ":"
				+ cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND)
				+ "," + cal.get(Calendar.MILLISECOND);

		// Layout is "<open count>(<level>)/<date>/<caller>/  <text>"; only this overload includes
		// the level.
		System.out.println(iOpenNumber + "(" + getiLogLevel() + ")/" + logdate
				+ "/" + caller + "/  " + str);
		
		try {
			addToDisplayLog(iOpenNumber + "(" + getiLogLevel() + ")/" + logdate
					+ "/" + caller + "/  " + str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
	}

	/**
	 * local method for a complex log line regardless of the log level
	 * 
	 * @param subject
	 * @param detail
	 */
	public synchronized static void println(String subject, String detail) {
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		String caller = "";
		if (bDisplayCaller)
			caller = Araya.getCallingMethod(2);
		Calendar cal = Calendar.getInstance(Locale.GERMAN);
		String logdate = cal.get(Calendar.DAY_OF_MONTH) + "."
				+ (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR)
				+ " " + cal.get(Calendar.HOUR_OF_DAY) + ":"
				+ cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND)
				+ "," + cal.get(Calendar.MILLISECOND);
		// Layout is "<open count>/<date>/<caller>/  <subject> : <detail>", without the level.
		System.out.println(iOpenNumber + "/" + logdate + "/" + caller + "/  "
				+ subject + " : " + detail);
		addToDisplayLog(iOpenNumber + "/" + logdate + "/" + caller + "/  "
				+ subject + " : " + detail);
		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
	}

	/**
	 * local method to log a simple line at level 1
	 * 
	 * @param str
	 */
	public synchronized static void println1(String str) {
		if (iLogLevel < 1)
			return;
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		String caller = "";
		if (bDisplayCaller)
			caller = Araya.getCallingMethod(2);
		Calendar cal = Calendar.getInstance(Locale.GERMAN);
		String logdate = cal.get(Calendar.DAY_OF_MONTH) + "."
				+ (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR)
				+ " " + cal.get(Calendar.HOUR_OF_DAY) + ":"
				+ cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND)
				+ "," + cal.get(Calendar.MILLISECOND);

		System.out.println(iOpenNumber + "/" + logdate + "/" + caller + "/  "
				+ str);
		addToDisplayLog(iOpenNumber + "/" + logdate + "/" + caller + "/  "
				+ str);
		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
	}

	public synchronized static void println1Pure(String subject) {
		if (iLogLevel > 0) {
			printlnPure(subject);
		}
	}

	/**
	 * local method to log a simple line at level 2
	 * 
	 * @param str
	 */
	public synchronized static void println2(String str) {
		if (iLogLevel < 2)
			return;
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		String caller = "";
		if (bDisplayCaller)
			caller = Araya.getCallingMethod(2);
		Calendar cal = Calendar.getInstance(Locale.GERMAN);
		String logdate = cal.get(Calendar.DAY_OF_MONTH) + "."
				+ (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR)
				+ " " + cal.get(Calendar.HOUR_OF_DAY) + ":"
				+ cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND)
				+ "," + cal.get(Calendar.MILLISECOND);

		System.out.println(iOpenNumber + "/" + logdate + "/" + caller + "/  "
				+ str);
		addToDisplayLog(iOpenNumber + "/" + logdate + "/" + caller + "/  "
				+ str);
		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
	}

	public synchronized static void println2Pure(String subject) {
		if (iLogLevel > 1) {
			printlnPure(subject);
		}
	}

	/**
	 * local method to log a simple line at level 3
	 * 
	 * @param str
	 */
	public synchronized static void println3(String str) {
		if (iLogLevel < 3)
			return;
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		String caller = "";
		if (bDisplayCaller)
			caller = Araya.getCallingMethod(2);
		Calendar cal = Calendar.getInstance(Locale.GERMAN);
		String logdate = cal.get(Calendar.DAY_OF_MONTH) + "."
				+ (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR)
				+ " " + cal.get(Calendar.HOUR_OF_DAY) + ":"
				+ cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND)
				+ "," + cal.get(Calendar.MILLISECOND);
		
		System.out.println(iOpenNumber + "/" + logdate + "/" + caller + "/  "
				+ str);
		addToDisplayLog(iOpenNumber + "/" + logdate + "/" + caller + "/  "
				+ str);
		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
	}

	public synchronized static void println3Pure(String subject) {
		if (iLogLevel > 2) {
			printlnPure(subject);
		}
	}

	/**
	 * local method to log a simple line at level 4
	 * 
	 * @param str
	 */
	public synchronized static void println4(String str) {
		if (iLogLevel < 4)
			return;
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		String caller = "";
		if (bDisplayCaller)
			caller = Araya.getCallingMethod(2);
		Calendar cal = Calendar.getInstance(Locale.GERMAN);
		String logdate = cal.get(Calendar.DAY_OF_MONTH) + "."
				+ (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR)
				+ " " + cal.get(Calendar.HOUR_OF_DAY) + ":"
				+ cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND)
				+ "," + cal.get(Calendar.MILLISECOND);

		System.out.println(iOpenNumber + "/" + logdate + "/" + caller + "/  "
				+ str);
		addToDisplayLog(iOpenNumber + "/" + logdate + "/" + caller + "/  "
				+ str);
		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
	}

	public synchronized static void println4Pure(String subject) {
		if (iLogLevel > 3) {
			printlnPure(subject);
		}
	}

	/**
	 * local method to log a line without level prefix
	 * 
	 * @param subject
	 */
	public synchronized static void printlnPure(String subject) {
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		System.out.println(subject);

		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
		// The display log is updated only after the file has been closed again for this write.
		addToDisplayLog(subject);
	}

	/**
	 * local method to log a printLine without level prefix
	 * 
	 * @param subject
	 */
	public synchronized static void printPure(String subject) {
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		System.out.print(subject);

		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
		addToDisplayLog(subject);
	}
	
	/**
	 * local method to write a started time to logfile
	 */
	public synchronized static void printStartedTime() {
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		String caller = Araya.getCallingMethod(2);
		Calendar sCalendar = Calendar.getInstance(Locale.US);
		Date startedTime = sCalendar.getTime();
		System.out.println(iOpenNumber + "/" + caller + "/  Started time : "
				+ startedTime.toString());
		addToDisplayLog(iOpenNumber + "/" + caller + "/  Started time : "
				+ startedTime.toString());
		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
	}

	/**
	 * local method to write the version number of the current tool
	 * 
	 * @param toolName
	 * @param version
	 */
	public synchronized static void printVersion(String toolName, String version) {
		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		// toolName and version must not be null, because trim is called on both. These lines go
		// only to stdout, not to the display log.
		String caller = Araya.getCallingMethod(2);
		Calendar sCalendar = Calendar.getInstance(Locale.US);
		// Holds the time of this call.
		Date compileTime = sCalendar.getTime();

		System.out
				.println(iOpenNumber
						+ "/******************************************************");
		System.out.println(iOpenNumber + "/ " + toolName.trim() + " : "
				+ version.trim());
		System.out.println(iOpenNumber + "/" + caller + "/  ");
		System.out.println(iOpenNumber + "/" + compileTime.toString() + "/  ");
		System.out
				.println(iOpenNumber
						+ "/*****************************************************");
		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
	}

	/**
	 * return the logfilename
	 * 
	 * @return logfilename
	 */
	public synchronized static String returnLogFile() {
		return currentLogFileName;
	}

	/**
	 * return the logfile name
	 * 
	 * @return logfile name
	 */
	public synchronized static String returnLogFileName() {
		return currentLogFileName;
	}

	/**
	 * return the LogLevel
	 * 
	 * @return loglevel
	 */
	public synchronized static int returnLogLevel() {
		return iLogLevel;
	}

	/**
	 * sets, if the calling method has to be written into log lines
	 * 
	 * @param displayCaller
	 */
	public synchronized static void setBDisplayCaller(boolean displayCaller) {
		bDisplayCaller = displayCaller;
	}

	/**
	 * sets the loglevel
	 * 
	 * @param iLogLevel
	 */
	public static void setiLogLevel(int iLogLevel) {
		// Not synchronized, unlike setLogLevel, although both set the same field.
		LogPrint.iLogLevel = iLogLevel;
	}

	/**
	 * local method to set logfile name and level from configuration
	 */
	public synchronized static void setLogFile() {

		String logdir = EMXProperties.getInstance().getEMXProperty(
				"eaglememex.log.dir");
		String loglevel = EMXProperties.getInstance().getEMXProperty(
				"eaglememex.log.loglevel");
		// Each call creates a fresh file, so every setLogFile() call starts a new log.
		currentLogFileName = createLogFileName();
		if (currentLogFileName == null) {
			currentLogFileName = EMXProperties.getInstance().getEMXProperty(
					"eaglememex.log.file");
			String curuser = System.getProperty("user.name");
			if (curuser != null) {
				currentLogFileName += "." + curuser;
			}
		}
		// The file is opened before the level is read, so the opening line is written at any
		// level.
		setLogFile(currentLogFileName);

		if (loglevel != null) {
			// A non-numeric level throws NumberFormatException after the file is already open and
			// stdout is redirected.
			iLogLevel = Integer.parseInt(loglevel);
		} else {
			iLogLevel = 0;
		}
	}

	/**
	 * local method to start a log file
	 * 
	 * @param logFileName
	 */
	public synchronized static void setLogFile(String logFileName) {

		// Null or empty names are ignored and leave the count unchanged.
		if (logFileName == null || logFileName.equals("")) {

		} else {
			try {
				
				// If a file is already open, the given name is not used. Only the count goes up,
				// and output keeps going to the open file.
				if (outStream == null) {
					// Append mode, so reopening the file for each write keeps the earlier lines.
					outStream = new FileOutputStream(logFileName, true);
				
					// Both streams wrap the same file stream with autoflush and UTF-8, so stdout
					// and stderr lines interleave in one file.
					printst = new PrintStream( outStream , true , "UTF-8" );
					System.setOut(printst);
					printst1 = new PrintStream( outStream , true , "UTF-8" );
					System.setErr(printst1);
					
					currentLogFileName = logFileName;
					// Raised before println, so the nested call sees the file as open and neither
					// reopens nor closes it.
					iOpenNumber++;
					println("Opening LogFileLevel #=" + iOpenNumber
							+ " with logfile \"" + currentLogFileName + "\"");
					addToDisplayLog("Opening LogFileLevel #=" + iOpenNumber
							+ " with logfile \"" + currentLogFileName + "\"");
				} else {
					iOpenNumber++;
				}
			} catch (IOException ex) {
				// to give hint about this log issue
				System.out.println("Cannot write log to file " + logFileName);
				// On failure the count is unchanged and output stays on the current stdout, so the
				// next write tries to open the file again.
				outStream = null;
				logFileName = null;
			}
		}
	}

	/**
	 * Set the log level globally
	 * 
	 * @param iLog
	 */
	public synchronized static void setLogLevel(int iLog) {
		iLogLevel = iLog;
	}

	/**
	 * Local method to write log information directly
	 * 
	 * @param str
	 */
	public synchronized static void simpleprintln(String str) {

		if (iOpenNumber < 1 && currentLogFileName != null) {
			setLogFile(currentLogFileName);
		}

		System.out.println(str);

		if (iOpenNumber < 1 && currentLogFileName != null) {
			close();
		}
		addToDisplayLog(str);
	}

	/**
	 * Local method to write log information directly if loglevel is at least 1
	 * 
	 * @param str
	 */
	public synchronized static void simpleprintln1(String str) {
		if (iLogLevel > 0) {
			simpleprintln(str);
		}
	}

	/**
	 * Local method to write log information directly if loglevel is at least 2
	 * 
	 * @param str
	 */
	public synchronized static void simpleprintln2(String str) {
		if (iLogLevel > 1) {
			simpleprintln(str);
		}
	}

	/**
	 * Local method to write log information directly if loglevel is at least 3
	 * 
	 * @param str
	 */
	public synchronized static void simpleprintln3(String str) {
		if (iLogLevel > 2) {
			simpleprintln(str);
		}
	}

	/**
	 * Local method to write log information directly if loglevel is at least 4
	 * 
	 * @param str
	 */
	public synchronized static void simpleprintln4(String str) {
		if (iLogLevel > 3) {
			simpleprintln(str);
		}
	}
	
	/**
	 * Mirrors each entry into the display log when one is present, one line per entry, and scrolls
	 * to the end.
	 */
	public static void addToDisplayLog(String string) {
		
		try {
			if( DisplayLog.getStyledText() != null ) {
				
				DisplayLog.getStyledText().append( string + "\n" );
				DisplayLog.getStyledText().setCaretOffset( DisplayLog.getStyledText().getText().length() );
				
				// The selection sits just before the last character of the appended line, ahead of
				// its trailing newline.
				int start = DisplayLog.getStyledText().getText().length() - 2;
				DisplayLog.getStyledText().setSelection( start );
				DisplayLog.getStyledText().showSelection();
			}
		} catch (Exception e) {
			// display log problems must not interrupt logging
		}
		
	}
	
}
