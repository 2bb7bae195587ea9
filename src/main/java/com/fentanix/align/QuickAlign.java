package com.fentanix.align;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Vector;

/**
 * Aligns line-based source and target text files into TMX files, line by line.
 */
public class QuickAlign {
	/**
	 * All state is static, so one alignment must finish before another starts in the same JVM.
	 */
	private static String sourcelang = "";
	private static String targetlang = "";

	private static String filesep;
	/**
	 * This is the number of output files. 1 means a single unnumbered file.
	 */
	private static int inumfiles = 1;
	private static Vector sourcelines = null;
	private static Vector targetlines = null;
	private static Vector allsourcelines = null;
	private static Vector alltargetlines = null;

	/**
	 * Reads all lines of a text file
	 * 
	 * @return the lines, or null on error
	 */
	public static Vector readTextLine(String filename, String encoding) {
		try {
			Reader fiin;
			BufferedReader finstream;
			String line;

			// Create the file object and input streams
			File extractfile = new File(filename);
			fiin = new InputStreamReader(new FileInputStream(extractfile),
					encoding);
			finstream = new BufferedReader(fiin);

			int iValuesLen = 0;
			line = "";
			Vector resultLines = new Vector();
			while ((line = finstream.readLine()) != null) {
				resultLines.add(line);
			}

			// close the input
			finstream.close();
			fiin.close();
			return (resultLines);
		} catch (Exception ex) {
			ex.printStackTrace();
			return (null);
		}
	}

	public static int readSourceAndTargetFile(String sourcefile,
			String sourcencoding, String targetfile, String targetencoding) {
		sourcelines = readTextLine(sourcefile, sourcencoding);
		if (sourcelines == null) {
			return (-1);
		}
		if (sourcelines.size() == 0) {
			return (0);
		}
		targetlines = readTextLine(targetfile, targetencoding);
		if (targetlines == null) {
			return (-1);
		}
		if (targetlines.size() == 0) {
			return (0);
		}

		// The sums must be equal
		int sourcenum = sourcelines.size();
		int targetnum = targetlines.size();
		if (sourcenum != targetnum) {
			return (-2);
		}
		return (sourcenum);
	}

	/**
	 * Returns the paths of all entries of a directory
	 * 
	 * @param directory
	 * @return the paths, or null if it is no directory
	 */
	public static String[] getAllFiles(String directory) {
		File dir = new File(directory);
		filesep = System.getProperty("file.separator");
		if (dir.isDirectory()) {
			String[] children = dir.list();
			// sorted, so that source and target files pair by name order
			Arrays.sort(children);
			for (int i = 0; i < children.length; i++) {
				children[i] = directory + filesep + children[i];
			}
			return (children);
		}
		return (null);
	}

	/**
	 * Reads the files of the source and target directories pairwise and concatenates their lines
	 * 
	 * @param sourcefile
	 * @param sourcencoding
	 * @param targetfile
	 * @param targetencoding
	 * @return
	 */
	public static int readDirectory(String sourcefile, String sourcencoding,
			String targetfile, String targetencoding) {
		String[] sourceFiles = getAllFiles(sourcefile);
		String[] targetFiles = getAllFiles(targetfile);
		allsourcelines = new Vector();
		alltargetlines = new Vector();
		if (sourceFiles == null) {
			return (-2);
		}
		if (targetFiles == null) {
			return (-3);
		}

		// The sums must be equal
		if (sourceFiles.length != targetFiles.length) {
			return (-1);
		}
		for (int i = 0; i < sourceFiles.length; i++) {
			String sfile = sourceFiles[i];
			String tfile = targetFiles[i];
			// A pair with an error or a count mismatch stops the reading; an empty pair is
			// skipped.
			int iResult = readSourceAndTargetFile(sfile, sourcencoding, tfile,
					targetencoding);
			if (iResult < 0) {
				return (iResult);
			}
			if (iResult == 0) {
				continue;
			}
			/* Add to the global sourceline list */
			allsourcelines.addAll(sourcelines);
			alltargetlines.addAll(targetlines);
		}
		/* replace current lines */
		sourcelines = allsourcelines;
		targetlines = alltargetlines;
		return (sourcelines.size());
	}

	/**
	 * Writes the aligned lines split over iNum numbered TMX files, plus one file for the rest. Source and target
	 * must have the same number of lines.
	 * 
	 * @return
	 */
	private static int alignLines(String outputfile, int iNum) {
		try {
			// Example: 10 lines split into 3 files gives 3 lines per file (iEqualNum) and 1
			// leftover line (iRest) for file ".3".
			int iEqualNum = sourcelines.size() / iNum;
			int iRest = sourcelines.size() - iEqualNum * iNum;
			int iCurrentI = 0;
			for (int j = 0; j < iNum; j++) {
				String outputfilenumbered = outputfile + "." + j;
				// File output
				FileOutputStream fos = new FileOutputStream(outputfilenumbered);
				Writer out = new OutputStreamWriter(fos, "UTF8");
				// Put the header
				String header = "<?xml version='1.0' encoding='UTF-8' ?>\n";
				header = header + "<tmx version='1.3'>\n";
				header = header + "<header\n";
				header = header + "\tcreationtool='quickalign'\n";
				header = header
						+ "\tcreationtoolversion='ARAYA QUICKALIGN Version 1.00'\n";
				header = header + "\tsegtype='sentence'\n";
				header = header + "\tdatatype='xliff'\n";
				header = header + "\tadminlang='EN-US'\n";
				header = header + "\tsrclang='" + sourcelang + "'\n";
				header = header + "\to-tmf='quickalign'>\n";
				header = header + "\t<prop type=\"ARAYA::DocFile\">"
						+ outputfile + "</prop>\n";
				header = header + "\t<prop type=\"ARAYA::Number\">"
						+ iEqualNum + "</prop>\n";
				header = header + "\t</header>\n";
				header = header + "<body>\n";
				out.write(header);
				while (iCurrentI < sourcelines.size()) {
					// Chunk j ends before line (j + 1) * iEqualNum, which starts the next chunk.
					if (iCurrentI >= (j + 1) * iEqualNum) {
						break;
					}
					// Pairs with an empty side are skipped, but they still count toward the chunk
					// size.
					if (((String) sourcelines.get(iCurrentI)).equals("")) {
						iCurrentI++;
						continue;
					}
					if (((String) targetlines.get(iCurrentI)).equals("")) {
						iCurrentI++;
						continue;
					}
					String line = (String) sourcelines.get(iCurrentI);
					// "&" must be escaped first; otherwise the "&" in "&lt;" and "&gt;" would be
					// escaped again.
					line = line.replaceAll("&", "&amp;");
					line = line.replaceAll("<", "&lt;");
					line = line.replaceAll(">", "&gt;");
					String sourcealign = "<seg>" + line + "</seg>";
					line = (String) targetlines.get(iCurrentI);
					line = line.replaceAll("&", "&amp;");
					line = line.replaceAll("<", "&lt;");
					line = line.replaceAll(">", "&gt;");
					String targetalign = "<seg>" + line + "</seg>";
					String tuv = "\t<tuv xml:lang=\"" + sourcelang + "\">"
							+ sourcealign + "</tuv>\n";
					tuv = tuv + "\t<tuv xml:lang=\"" + targetlang + "\">"
							+ targetalign + "</tuv>\n";
					String tu = "<tu>\n" + tuv + "</tu>\n";
					out.write(tu);
					iCurrentI++;
				}
				out.write("</body>\n");
				out.write("</tmx>\n");
				out.close();
			}
			if (iRest > 0) {
				String outputfilenumbered = outputfile + "." + iNum;
				// File output
				FileOutputStream fos = new FileOutputStream(outputfilenumbered);
				Writer out = new OutputStreamWriter(fos, "UTF8");
				// Put the header
				String header = "<?xml version='1.0' encoding='UTF-8' ?>\n";
				header = header + "<tmx version='1.3'>\n";
				header = header + "<header\n";
				header = header + "\tcreationtool='quickalign'\n";
				header = header
						+ "\tcreationtoolversion='ARAYA QUICKALIGN Version 1.00'\n";
				header = header + "\tsegtype='sentence'\n";
				header = header + "\tdatatype='xliff'\n";
				header = header + "\tadminlang='EN-US'\n";
				header = header + "\tsrclang='" + sourcelang + "'\n";
				header = header + "\to-tmf='quickalign'>\n";
				header = header + "\t<prop type=\"ARAYA::DocFile\">"
						+ outputfile + "</prop>\n";
				header = header + "\t<prop type=\"ARAYA::Number\">" + iRest
						+ "</prop>\n";
				header = header + "\t</header>\n";
				header = header + "<body>\n";
				out.write(header);
				while (iCurrentI < sourcelines.size()) {
					if (((String) sourcelines.get(iCurrentI)).equals("")) {
						iCurrentI++;
						continue;
					}
					if (((String) targetlines.get(iCurrentI)).equals("")) {
						iCurrentI++;
						continue;
					}
					String line = (String) sourcelines.get(iCurrentI);
					line = line.replaceAll("&", "&amp;");
					line = line.replaceAll("<", "&lt;");
					line = line.replaceAll(">", "&gt;");
					String sourcealign = "<seg>" + line + "</seg>";
					line = (String) targetlines.get(iCurrentI);
					line = line.replaceAll("&", "&amp;");
					line = line.replaceAll("<", "&lt;");
					line = line.replaceAll(">", "&gt;");
					String targetalign = "<seg>" + line + "</seg>";
					String tuv = "\t<tuv xml:lang=\"" + sourcelang + "\">"
							+ sourcealign + "</tuv>\n";
					tuv = tuv + "\t<tuv xml:lang=\"" + targetlang + "\">"
							+ targetalign + "</tuv>\n";
					String tu = "<tu>\n" + tuv + "</tu>\n";
					out.write(tu);
					iCurrentI++;
				}
				out.write("</body>\n");
				out.write("</tmx>\n");
				out.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Returns the input line count, not the number of tus written.
		return (sourcelines.size());
	}

	/**
	 * Writes all aligned lines to one TMX file. Source and target must have the same number of lines; line pairs
	 * with an empty side are skipped.
	 * 
	 * @return
	 */
	private static int alignLines(String outputfile) {
		try {
			// File output
			FileOutputStream fos = new FileOutputStream(outputfile);
			Writer out = new OutputStreamWriter(fos, "UTF8");
			// Put the header
			String header = "<?xml version='1.0' encoding='UTF-8' ?>\n";
			header = header + "<tmx version='1.3'>\n";
			header = header + "<header\n";
			header = header + "\tcreationtool='quickalign'\n";
			header = header
					+ "\tcreationtoolversion='ARAYA QUICKALIGN Version 1.00'\n";
			header = header + "\tsegtype='sentence'\n";
			header = header + "\tdatatype='xliff'\n";
			header = header + "\tadminlang='EN-US'\n";
			header = header + "\tsrclang='" + sourcelang + "'\n";
			header = header + "\to-tmf='quickalign'>\n";
			header = header + "\t<prop type=\"ARAYA::DocFile\">" + outputfile
					+ "</prop>\n";
			header = header + "\t<prop type=\"ARAYA::Number\">"
					+ sourcelines.size() + "</prop>\n";
			header = header + "\t</header>\n";
			header = header + "<body>\n";
			out.write(header);
			for (int i = 0; i < sourcelines.size(); i++) {
				if (((String) sourcelines.get(i)).equals("")) {
					continue;
				}
				if (((String) targetlines.get(i)).equals("")) {
					continue;
				}
				String line = (String) sourcelines.get(i);
				line = line.replaceAll("&", "&amp;");
				line = line.replaceAll("<", "&lt;");
				line = line.replaceAll(">", "&gt;");
				String sourcealign = "<seg>" + line + "</seg>";
				line = (String) targetlines.get(i);
				line = line.replaceAll("&", "&amp;");
				line = line.replaceAll("<", "&lt;");
				line = line.replaceAll(">", "&gt;");
				String targetalign = "<seg>" + line + "</seg>";
				String tuv = "\t<tuv xml:lang=\"" + sourcelang + "\">"
						+ sourcealign + "</tuv>\n";
				tuv = tuv + "\t<tuv xml:lang=\"" + targetlang + "\">"
						+ targetalign + "</tuv>\n";
				String tu = "<tu>\n" + tuv + "</tu>\n";
				out.write(tu);
			}
			out.write("</body>\n");
			out.write("</tmx>\n");
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return (sourcelines.size());
	}

	/**
	 * Parameters are: output, source file or directory, source encoding, source language, target
	 * file or directory, target encoding, target language, and an optional number of files. With
	 * fewer than 7, nothing happens.
	 */
	public static void align(String params[]) {
		if (params.length < 7) {
			return;
		}
		String outputfile = params[0];
		String sourcefilename = params[1];
		String sourceencoding = params[2];
		sourcelang = params[3];
		String targetfilename = params[4];
		String targetencoding = params[5];
		targetlang = params[6];
		String numfiles = "1";
		if (params.length >= 8) {
			numfiles = params[7];
			try {
				// A number of files that does not parse falls back to 1.
				inumfiles = Integer.parseInt(numfiles);
			} catch (Exception ex) {
				inumfiles = 1;
			}
		}
		File dir = new File(sourcefilename);
		filesep = System.getProperty("file.separator");
		int iNum = 0;
		if (dir.isDirectory()) {
			iNum = readDirectory(sourcefilename, sourceencoding,
					targetfilename, targetencoding);
		} else {
			iNum = readSourceAndTargetFile(sourcefilename, sourceencoding,
					targetfilename, targetencoding);
		}
		// Read errors, empty input and mismatched counts all stop here without output.
		if (iNum <= 0) {
			return;
		}
		if (inumfiles == 1) {
			alignLines(outputfile);
		} else {
			alignLines(outputfile, inumfiles);
		}
	}

	/**
	 * @param args
	 */
	public static void main(String args[]) {
		filesep = System.getProperty("file.separator");
		align(args);
	}

}
