/*
 * Compares the element structure of pairs of XML files and sorts each pair into one of three
 * alignment project texts by how far the structures differ. main reads the arguments, starts all
 * three project strings with headers, and calls run either once or for each sorted pair of files
 * from two directories. run parses both files, collects in vec1 and vec2 the names of elements
 * listed in startsSegment, and writes its comparison report through output. simpleCheck compares
 * the lists index by index; only if that fails, complexCheck re-aligns them with a one-step
 * lookahead and counts mismatches, from which run picks the main, small-difference or
 * heavy-difference project. Shared state lives in static fields, so headers must be written before
 * run, output must be open before any check writes, and footers and the file writes come last in
 * main.
 */
package com.fentanix.xmlconverter;

import com.fentanix.conversion.AlignmentProjectConfiguration;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.PostProcessBackConversion;
import com.fentanix.utilities.FileTextReplacer;
import com.fentanix.utilities.checkArayaLicense;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import com.fentanix.xml.Catalogue;
import com.fentanix.xml.Document;
import com.fentanix.xml.SAXBuilder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class checks whether two xml files have a nearly similar structure, i.e.
 * if a xliff-file created from one of them can be used for the other too. It
 * writes an alignment project file.
 */
public class XmlStructDiff
{
    /**
     * Keeps the struct argument as given to main, a directory in directory mode; run prefixes it
     * to each TMX name even after main has replaced args[3] with a per-pair struct file.
     */
    private static String startstructfile = "";
    /**
     * Current depth during traverseNode; run resets it to 0 before each document because the
     * recursion changes it as it goes.
     */
    private static int iNodeLevel = 0;
    /**
     * vec1 and vec2 hold, in document order, the element names of the first and second file that
     * traverseNode found in startsSegment; run replaces both per pair and both checks read them.
     */
    private static Vector vec1 = new Vector();
    private static Vector vec2 = new Vector();
    /**
     * Depth of each entry of vec1 or vec2 at the same index, stored as a decimal string.
     */
    private static Vector nodevec1 = new Vector();
    private static Vector nodevec2 = new Vector();
    /**
     * Report stream for the current pair; run opens it on the struct file and closes it before the
     * rename, and writeString writes to it, so the checks may only run inside that window.
     */
    private static FileOutputStream output;
    /**
     * Counters for pairs whose comparison finished: all, equal lists and different lists; they
     * grow across run calls and are printed in the directory summary.
     */
    private static int CounterAll = 0;
    private static int CounterSame = 0;
    private static int CounterDiff = 0;
    /**
     * One line per finished pair, built by run; main empties it and prints it at the end of
     * directory mode.
     */
    private static Vector summaryReport = new Vector();
    /**
     * One line per pair whose parse or comparison threw, holding both parse flags and the
     * exception message.
     */
    private static Vector notParsed = new Vector();
    /**
     * Text of the main project file, for pairs with identical lists; header, entries and footer
     * are appended in that order before main writes it out.
     */
    private static String xlpfile = "";
    /**
     * Next iNum for entries in xlpfile, starting at 0.
     */
    private static int iAlsAdded = 0;
    /**
     * Same role as xlpfile for pairs whose mismatch ratio is at or below heavyDifference.
     */
    private static String xlpfileSmallDiff = "";
    private static int iAlsAddedSmall = 0;
    private static int iSmallDifference = 0;
    /**
     * Project text for pairs whose mismatch ratio exceeds heavyDifference.
     */
    private static String xlpfileHeavyDiff = "";
    private static int iAlsAddedHeavy = 0;
    private static int iHeavyDifference = 0;
    /**
     * Threshold on 2 * mismatches / (size1 + size2); e.g. one mismatch over lists of 20 and 21
     * gives 2/41, about 0.049, which is heavy, while over 50 and 52 it gives about 0.0196, which
     * is small.
     */
    private static float heavyDifference = (float) 0.025;

    /**
     * Encodings written into each project entry and passed to the preprocessing of the first and
     * second file; main may override them from arguments 12 and 13.
     */
    private static String scrEnc = "UTF-8";
    private static String tgtEnc = "UTF-8";
    /**
     * Element names that take part in the comparison, taken from the tables built for the second
     * file's configuration; only its keys are used.
     */
    private static Hashtable startsSegment;
    /**
     * Built from the library directory and licenseUser, or empty when that file does not exist.
     */
    private static String propertiesFile = "";
    /**
     * Values reported by checkArayaLicense in main; only licenseUser is used further, for the
     * properties file name and FileTextReplacer.
     */
    private static String licenseUser;
    private static String stLicenseApplication;
    private static int iLicensed;

    /**
     * Builds the content of the alignment project file.
     * 
     * @param xmlfile1
     *            The first file.
     * @param xmlfile2
     *            The second file.
     * @param tmxfile
     *            The name of the TMX-file.
     */
    private static void addAliFile(String xmlfile1, String xmlfile2,
            String tmxfile)
    {
        // One timestamp serves the datefile and timewritten attributes of source, target and tmx,
        // so all six carry the same milliseconds value.
        long time = System.currentTimeMillis();
        String timestring = "" + time;
        // Each entry is one line: a file element numbered by iAlsAdded holding source path, source
        // encoding, target path, target encoding and TMX path.
        xlpfile += "<file iNum=\"" + iAlsAdded + "\"> ";
        xlpfile += "<source datefile=\"" + time + "\" timewritten=\"" + time
                + "\">" + xmlfile1 + "</source> ";
        xlpfile += "<srcenc>" + scrEnc + "</srcenc> ";
        xlpfile += "<target datefile=\"" + time + "\" timewritten=\"" + time
                + "\">" + xmlfile2 + "</target> ";
        xlpfile += "<tgtenc>" + tgtEnc + "</tgtenc> ";
        xlpfile += "<tmx datefile=\"" + time + "\" timewritten=\"" + time
                + "\">";
        xlpfile += tmxfile + "</tmx> ";
        xlpfile += "</file>\n";

        // Incremented after the entry is appended, so entries are numbered 0, 1, 2 in the order
        // run adds them.
        iAlsAdded++;
    }

    /**
     * Builds the content of the alignment project file.
     * 
     * @param xmlfile1
     *            The first file.
     * @param xmlfile2
     *            The second file.
     * @param tmxfile
     *            The name of the TMX-file.
     */
    private static void addAliHeavyDiffFile(String xmlfile1, String xmlfile2,
            String tmxfile)
    {
        long time = System.currentTimeMillis();
        String timestring = "" + time;
        // Same entry layout as addAliFile, but appended to xlpfileHeavyDiff and numbered by its
        // own counter, so each project numbers from 0.
        xlpfileHeavyDiff += "<file iNum=\"" + iAlsAddedHeavy + "\"> ";
        xlpfileHeavyDiff += "<source datefile=\"" + time + "\" timewritten=\""
                + time + "\">" + xmlfile1 + "</source> ";
        xlpfileHeavyDiff += "<srcenc>" + scrEnc + "</srcenc> ";
        xlpfileHeavyDiff += "<target datefile=\"" + time + "\" timewritten=\""
                + time + "\">" + xmlfile2 + "</target> ";
        xlpfileHeavyDiff += "<tgtenc>" + tgtEnc + "</tgtenc> ";
        xlpfileHeavyDiff += "<tmx datefile=\"" + time + "\" timewritten=\""
                + time + "\">";
        xlpfileHeavyDiff += tmxfile + "</tmx> ";
        xlpfileHeavyDiff += "</file>\n";
        iAlsAddedHeavy++;
    }

    /**
     * Builds the content of the alignment project file.
     * 
     * @param xmlfile1
     *            The first file.
     * @param xmlfile2
     *            The second file.
     * @param tmxfile
     *            The name of the TMX-file.
     */
    private static void addAliSmallDiffFile(String xmlfile1, String xmlfile2,
            String tmxfile)
    {
        long time = System.currentTimeMillis();
        String timestring = "" + time;
        // Same entry layout as addAliFile, appended to xlpfileSmallDiff with its own counter.
        xlpfileSmallDiff += "<file iNum=\"" + iAlsAddedSmall + "\"> ";
        xlpfileSmallDiff += "<source datefile=\"" + time + "\" timewritten=\""
                + time + "\">" + xmlfile1 + "</source> ";
        xlpfileSmallDiff += "<srcenc>" + scrEnc + "</srcenc> ";
        xlpfileSmallDiff += "<target datefile=\"" + time + "\" timewritten=\""
                + time + "\">" + xmlfile2 + "</target> ";
        xlpfileSmallDiff += "<tgtenc>" + tgtEnc + "</tgtenc> ";
        xlpfileSmallDiff += "<tmx datefile=\"" + time + "\" timewritten=\""
                + time + "\">";
        xlpfileSmallDiff += tmxfile + "</tmx> ";
        xlpfileSmallDiff += "</file>\n";

        iAlsAddedSmall++;
    }

    /**
     * Complex check, refines the output of the simple check.
     * 
     * @return int long how often a missing node was recognized
     * 
     */
    public static int complexCheck()
    {
        boolean bSameStructure = true;
        int i = 0;
        // Counts every position where the current entries differ, whether or not a one-step shift
        // resolves it; run uses it as the mismatch count.
        int iIncrementedOne = 0;

        try
        {
            // j walks vec2 independently of i, so an entry skipped on either side puts one index
            // ahead of the other.
            int j = 0;
            for (i = 0; (i < vec1.size()); i++)
            {
                String nodex1 = (String) vec1.get(i);

                if (j < vec2.size())
                {
                    String nodex2 = (String) vec2.get(j);

                    if (nodex2.equals(nodex1))
                    {
                        writeString("" + i + "/" + j + " " + nodex1 + "="
                                + nodex2 + "\n");
                        j++;
                    }
                    else
                    {
                        // On a mismatch, vec2 is searched one entry ahead first; e.g. vec1 [p,q,r]
                        // and vec2 [p,x,q,r]: at i=1, j=1 q differs from x, vec2[2] is q, so x is
                        // logged as extra and j jumps to 3, giving one mismatch in total.
                        int j1 = j + 1;
                        iIncrementedOne++;
                        // When j is already the last index of vec2, none of the branches below
                        // run: the mismatch is counted, nothing is logged and j stays, so the next
                        // vec1 entry is compared with the same vec2 entry.
                        if (j1 < vec2.size())
                        {
                            String nodex21 = (String) vec2.get(j1);

                            if (nodex21.equals(nodex1))
                            {
                                writeString("" + i + "/" + j + " "
                                        + " ------- " + "!! " + nodex2 + "\n");
                                writeString("" + i + "/" + j1 + " " + nodex1
                                        + "=+" + nodex21 + "\n");
                                // Moves past the extra vec2 entry and the one just matched.
                                j = j1 + 1;
                                bSameStructure = false;
                            }
                            else
                            {
                                // If vec2 gives no match, vec1 is searched one entry ahead: if
                                // vec1[i+1] equals the current vec2 entry, vec1[i] is logged as
                                // missing from vec2.
                                int i1 = i + 1;

                                if (i1 < vec1.size())
                                {
                                    String nodex11 = (String) vec1.get(i1);

                                    if (nodex2.equals(nodex11))
                                    {
                                        writeString("" + i + "/" + " -- "
                                                + nodex1
                                                + " !!==  ------- " + "\n");
                                        writeString("" + i1 + "/" + j + " "
                                                + nodex11 + "=+" + nodex2
                                                + "\n");
                                        // Setting i to i1 lets the loop's i++ move past the pair
                                        // just matched; j moves past nodex2 for the same reason.
                                        i = i1;
                                        j = j1;
                                        bSameStructure = false;
                                    }
                                    else
                                    {
                                        // Neither shift matches, so the pair is treated as a
                                        // substitution: logged, with only j advanced here and i
                                        // advanced by the loop.
                                        writeString("" + i + "/" + j
                                                + ">>>>>>>> " + nodex1
                                                + "!!==" + nodex2 + "\n");
                                        bSameStructure = false;
                                        j = j1;
                                    }
                                }
                                else
                                {
                                    // At the end of vec1 no lookahead is possible, so this is
                                    // handled as a substitution too.
                                    writeString("" + i + "/" + j
                                            + ">>>>>>>> " + nodex1 + "!!=="
                                            + nodex2 + "\n");
                                    bSameStructure = false;
                                    j = j1;
                                }
                            }
                        }                        
                    }
                }
                else
                {
                    // vec2 is used up: each remaining vec1 entry is logged without a partner and
                    // does not raise the returned count.
                    writeString("" + i + "++++++++ " + nodex1 + "\n");
                    bSameStructure = false;
                }
            }

            // Lists leftover vec2 entries from j, but only when vec2 is longer than vec1 in total;
            // these do not raise the returned count either.
            if (vec2.size() > vec1.size())
            {
                for (i = j; i < vec2.size(); i++)
                {
                    String nodex2 = (String) vec2.get(i);
                    writeString("" + i + "            -------- " + nodex2
                            + "\n");
                    bSameStructure = false;
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception, for example an IOException from writeString, ends the scan; the count
            // reached so far is still returned.
            ex.printStackTrace();
        }

        return iIncrementedOne;
    }

    /**
     * Main
     * 
     * @param args
     *            [0] xml-file-1 [1] xml-file-2 [2] catalogue-file [3] structfile
     *            or / or] dir [4] ini-dir [5] sourcelanguage [6]
     *            targetlanguage [7] donotresolveentities or {empty} [8]
     *            segByElem {false/true} [9] segByCR {false/true} [10] number [11]
     *            xlpoutfile{structfile-dir/aliproject.xlp} [12] scrEnc{UTF-8}
     *            [13] tgtEnc{scrEnc}] [14] file source pattern [15] [ file target
     *            pattern]] [16]validate{+true/false} indicates optional, {} indicated
     *            default value, / indicates alternatives, + default of an
     *            alternative
     */
    public static void main(String[] args)
    {
        // The usage text is printed on every call, before the argument count is checked.
        System.out
                .println("Usage:[..] indicates optional, {} indicated default value, / indicates range, + default of range"
                        + "\n"
                        + "\txml-file-1"
                        + " xml-file-2"
                        + " catalogue-file"
                        + " structfile-or-dir");
        System.out.println("\tini-dir" + " sourcelan" + " targetlan"
                + " donotresolveentitiesfile");
        System.out
                .println("\tsegByElem"
                        + " segByCR"
                        + " number"
                        + " [xlpoutfile{structfile-or-dir/aliproject.xlp} [scrEnc{UTF-8} [[tgtEnc{scrEnc}] [file source pattern [ file target pattern]][validate{+true/false}]]]]"
                        + "\n");

        // Fewer than 11 arguments end the program after the usage text, without writing any file.
        if (args.length < 11)
        {
            return; // Error
        }

        // Check license
        checkArayaLicense.bCheckLicenseGetData("com.fentanix.editor.Editor");
        // The user, flag and application name reported after bCheckLicenseGetData are kept in
        // static fields; the library directory is used below to locate the properties file.
        licenseUser = checkArayaLicense.getLicenseUser();
        iLicensed = checkArayaLicense.getILicensed();
        stLicenseApplication = checkArayaLicense.getStLicenseApplication();
        FileTextReplacer.setLicenseUser(licenseUser);
        System.out.println("licenseUser: \"" + licenseUser + "\"");
        String libdir = checkArayaLicense.getLibdir();

        // get properties file directory
        propertiesFile = libdir + "eaglememex." + licenseUser
                + ".properties";
        System.out.println("Search for propertiesFile: \"" + propertiesFile
                + "\"");
        File fp = new File(propertiesFile);

        // When the file is missing, propertiesFile becomes empty and setPropfileName is skipped;
        // the company is set from the user either way.
        if (!fp.exists())
        {
            propertiesFile = "";
        }

        System.out.println("propertiesFile: \"" + propertiesFile + "\"");
        if (propertiesFile != null && !propertiesFile.equals(""))
        {
            EMXProperties.setPropfileName(propertiesFile);
        }

        EMXProperties.setCompany(checkArayaLicense.getLicenseUser());
        
		// Both report lists are emptied here, while the counters keep their values from class
		// loading.
		summaryReport = new Vector();
		notParsed = new Vector();
		String xmlfile1 = args[0];
		String xmlfile2 = args[1];
		String catalogFile = args[2];
		// args[3] is saved in startstructfile because directory mode overwrites args[3] for each
		// pair.
		String structfile = args[3];
		startstructfile = structfile;
		String inidir = args[4];
		String sourcelan = args[5];
		String targetlan = args[6];
		String donotresolveentities = args[7];
		String segByElem = args[8];
		String segByCR = args[9];
		String number = args[10];
		// Default project path is the struct argument plus /aliproject.xlp; argument 11 replaces
		// it.
		String xlpoutfile = structfile + "/aliproject.xlp";

		if (args.length >= 12)
		{
			xlpoutfile = args[11];
		}
        
        String validate = "true"; // Default;
        String filepatternSource = "";
        String	filepatternTarget = "";
        
        // Later optional arguments are read only if argument 12 exists: tgtEnc defaults to scrEnc,
        // the target pattern to the source pattern, validate to true; e.g. 13 arguments set both
        // encodings to args[12].
        if (args.length >= 13)
        {
        	scrEnc = args[12];
        	tgtEnc = scrEnc;
        	
        	if (args.length >= 14)
        	{
        		tgtEnc = args[13];
        	}
        	
        	if (args.length >= 15)
        	{
        		filepatternSource = args[14];
        		filepatternTarget = filepatternSource;
        	}
        	
        	if (args.length >= 16)
        	{
        		filepatternTarget = args[15];
        	}
        	
            if (args.length >= 17)
            {
                // This copy of validate is only printed; run reads args[16] again itself.
                validate = args[16];
            }
        }

		String text = "Checking NodeStructure\n" + "\tXML FILE 1: "
				+ xmlfile1 + "\n" + "\tXML FILE 2: " + xmlfile2 + "\n"
				+ "\tCatalogue: " + catalogFile + "\n" + "\tstructfile: "
				+ structfile + "\n" + "\tini dir: " + inidir;
		System.out.println(text);

		text = "\tsourcelan: " + sourcelan + "\n" + "\ttargetlan: "
				+ targetlan + "\n" + "\tdonotresolveentities: "
				+ donotresolveentities + "\n" + "\tsegByElem: " + segByElem
				+ "\n" + "\tsegByCR: " + segByCR;
		System.out.println(text);

		text = "\tfilepatternSource: " + filepatternSource + "\n" + "\tfilepatternTarget: "
		+ filepatternTarget;
		System.out.println(text);
		
		text = "\tnumber: " + number + "\n" + "\txlpoutfile: " + xlpoutfile
		+ "\n" + "\tscrEnc: " + scrEnc + "\n" + "\ttgtEnc: " + tgtEnc
		+ "\n" + "\tvalidate: " + validate + "\n" + "\theavyDifference(fixed): "
		+ heavyDifference;
		System.out.println(text);


        // All three project headers must exist before run appends entries to them.
        writeAliHeader(sourcelan, targetlan, donotresolveentities, segByElem,
                segByCR, number);
        writeAliSmallDiffHeader(sourcelan, targetlan, donotresolveentities,
                segByElem, segByCR, number);
        writeAliHeavyDiffHeader(sourcelan, targetlan, donotresolveentities,
                segByElem, segByCR, number);

        // check whether files are files or folders
        File file1 = new File(xmlfile1);
        File file2 = new File(xmlfile2);

        // Directory mode needs both arguments to be directories; any other combination hands args
        // unchanged to one run.
        if (file1.isDirectory() && file2.isDirectory())
        {
            String[] sourceFiles = AlignmentProjectConfiguration.getAllFiles(xmlfile1);
            String[] targetFiles = AlignmentProjectConfiguration.getAllFiles(xmlfile2);
            // sort to ensure same order
            Arrays.sort(sourceFiles);
            Arrays.sort(targetFiles);
            
            // Differing counts stop main before footers or any project file are written.
            if (sourceFiles.length != targetFiles.length)
            {
                System.out
                        .println("Error: Source and target file numbers do no match: "
                                + sourceFiles.length
                                + " files != "
                                + targetFiles.length);
                System.err
                        .println("Error: Source and target file numbers do no match: "
                                + sourceFiles.length
                                + " files != "
                                + targetFiles.length);

                return;
            }

            System.out.println("Running for " + sourceFiles.length + " files");

            for (int i = 0; i < sourceFiles.length; i++)
            {
                xmlfile1 = sourceFiles[i];
                xmlfile2 = targetFiles[i];

				// Check file patterns match if patterns provided
				if (!(filepatternSource.equals("")) && !(filepatternTarget.equals("")))
				{		
					String sourcename = xmlfile1;
					String targetname = xmlfile2;					
					// Backslashes become slashes only in these copies used for comparing names;
					// the pair paths stay as listed.
					sourcename = sourcename.replaceAll("\\\\", "/");
					targetname = targetname.replaceAll("\\\\", "/");
					
					int index = sourcename.lastIndexOf("/");
					sourcename = sourcename.substring(index);
					index = targetname.lastIndexOf("/");
					targetname = targetname.substring(index);
					
					// Each pattern is applied to the last path segment, leading slash included,
					// and replaced by its group 1, so it needs a capturing group; e.g.
					// (.*)_de\.xml on /intro_de.xml and (.*)_en\.xml on /intro_en.xml both give
					// /intro, so the pair is kept. A pattern that does not match leaves the name
					// unchanged.
					sourcename = sourcename.replaceAll(filepatternSource, "$1");
					targetname = targetname.replaceAll(filepatternTarget, "$1");

					// Names that differ skip the pair without calling run, so it appears in
					// neither summary list.
					if (!sourcename.equals(targetname))
					{
						System.out.println(">>>>>>" + i + ": " + xmlfile1 + " (" +
										   sourcename + ") <> " + xmlfile2 + " (" +
										   targetname + ") => " + "do not match in file name convention!");
						continue;
					}
				}

                // args is modified in place so run receives this pair's files and its own struct
                // file, with every other argument as given.
                args[0] = xmlfile1;
                args[1] = xmlfile2;
                String outfile = xmlfile1;
                        
                // The struct file is the struct directory plus the source's last segment plus
                // .struct; e.g. src/a.xml with struct dir out gives out/a.xml.struct, which run
                // later renames with .ok or .wrong. Only / is searched, so a path without / makes
                // substring(-1) throw.
                int index = outfile.lastIndexOf("/");
                outfile = outfile.substring(index);
                outfile = structfile + outfile + ".struct";
                args[3] = outfile;

                System.out.println(i + ": " + xmlfile1 + " <> " + xmlfile2 +
                                   " =>>" + outfile);
                run(args);
            }

            // The summary and the not-parsed list are printed only in directory mode.
            System.out.println("\n\nSummary Report:\n\n");

            for (int i = 0; i < summaryReport.size(); i++)
            {
                System.out.println(i + ": "
                        + (String) summaryReport.get(i));
            }

            System.out.println("\nCounterAll = " + CounterAll
                    + " CounterSame = " + CounterSame + " CounterDiff = "
                    + CounterDiff + " iHeavyDifference = " + iHeavyDifference
                    + " iSmallDifference = " + iSmallDifference);

            System.out.println("\n\nList of not parsed files:\n\n");

            for (int i = 0; i < notParsed.size(); i++)
            {
                System.out.println(i + ": " + (String) notParsed.get(i));
            }
        }
        else
        {
            // Single mode passes args unchanged, so args[3] is the struct file itself.
            run(args);
        }

        // Footers close each project text after every entry has been appended.
        writeAliFooter();
        writeAliSmallDIffFooter();
        writeAliHeavyDiffFooter();

        /* write complete project file */
        try
        {
            // This local stream hides the static output field that run uses for reports.
            FileOutputStream output = new FileOutputStream(xlpoutfile);
            System.out.println("xlpoutfile=" + xlpoutfile);
            output.write(xlpfile.getBytes("UTF-8"));
            output.close();

            // The other two names replace a trailing xlp, e.g. out/aliproject.xlp gives
            // out/aliproject.small.xlp and out/aliproject.heavy.xlp; a name not ending in xlp
            // stays as is, so all three writes go to one path and the heavy project is what
            // remains.
            String xlpoutfilesmall = xlpoutfile.replaceAll("xlp$", "small.xlp");
            System.out.println("xlpoutfilesmall=" + xlpoutfilesmall);
            output = new FileOutputStream(xlpoutfilesmall);
            output.write(xlpfileSmallDiff.getBytes("UTF-8"));
            output.close();
            
            String xlpoutfilebig = xlpoutfile.replaceAll("xlp$", "heavy.xlp");
            System.out.println("xlpoutfilebig=" + xlpoutfilebig);
            output = new FileOutputStream(xlpoutfilebig);
            output.write(xlpfileHeavyDiff.getBytes("UTF-8"));
            output.close();
        }
        catch (Exception ex)
        {
            // A failed write is printed, and the project files after it in this block are not
            // written.
            ex.printStackTrace();
        }
    }

    /**
     * Run method, calles simpleCheck and if a difference is found also
     * complexCheck.
     * 
     * @param args
     *            as described with main()
     * @return boolean true if parse was successfully
     */
    public static boolean run(String[] args)
    {
        String xmlfile1 = args[0];
        String xmlfile2 = args[1];
        String catalogFile = args[2];
        String structfile = args[3];
        String inidir = args[4];
        String sourcelan = args[5];
        String targetlan = args[6];

        // Preprocessing is looked up under a property named after the language and runs only if
        // that property is set and names an existing file.
        String name = "eaglememex.preprocess.xml."+sourcelan;
    	String exchangeFilename = EMXProperties.getInstance().getEMXProperty(name);
    	LogPrint.println("Apply preprocess with name="+name+"="+exchangeFilename+" to "+xmlfile1);
    	
    	if ((exchangeFilename != null) && (!exchangeFilename.equals("")))
    	{
    		int iRes = 0;
    		File fex = new File(exchangeFilename);
    		
    		if (fex.exists())
    		{
    			iRes = new PostProcessBackConversion().runPostProcess(xmlfile1, sourcelan, exchangeFilename, scrEnc);
    		}
    	}

		// The same lookup for the second file uses the target language and tgtEnc.
		name = "eaglememex.preprocess.xml."+targetlan;
		exchangeFilename = EMXProperties.getInstance().getEMXProperty(name);
		LogPrint.println("Apply preprocess with name="+name+"="+exchangeFilename+" to "+xmlfile2);
		
		if ((exchangeFilename != null) && (!exchangeFilename.equals("")))
		{
			int iRes = 0;
			File fex = new File(exchangeFilename);
		
			if (fex.exists())
			{
				iRes = new PostProcessBackConversion().runPostProcess(xmlfile2, targetlan, exchangeFilename, tgtEnc);
			}
	    }

        // These flags record how far parsing got, so a not-parsed entry shows false/false when the
        // first file failed and true/false when the second did.
        boolean bParsed1 = false;
        boolean bParsed2 = false;
        String tmxfile = "";
        Xml2Xliff xml2Xliff = new Xml2Xliff();

        try
        {
            // Validation is off only for the exact string false in argument 16; any other value,
            // or no such argument, validates.
            String validate = "true"; // Default
            
            if (args.length >= 17)
            {
        	    validate = args[16];
            }
        
            SAXBuilder builder = new SAXBuilder();
            // The catalogue file serves as entity resolver for both parses.
            Catalogue cat = new Catalogue(catalogFile);
            builder.setEntityResolver(cat);
            
            if (validate.equals("false"))
            {
                builder.setValidating(false);
            }
            else
            {
                builder.setValidating(true); // Default
            }

            // Opening output here, before any writeString, is required; it also creates or
            // truncates the struct file for this pair.
            output = new FileOutputStream(structfile);
            xml2Xliff.setBPrintInfos(false);

            // A configuration file is looked up for each input, but tables are built only from the
            // second, so startsSegment, which decides which elements count in both files, comes
            // from the target's configuration.
            xml2Xliff.setInputFile(xmlfile1);
            xml2Xliff.setCatalogue(catalogFile);
            xml2Xliff.setIniDir(inidir);
            String configfile1 = xml2Xliff.getIniFile("UTF-8");
            xml2Xliff.setInputFile(xmlfile2);
            xml2Xliff.setCatalogue(catalogFile);
            xml2Xliff.setIniDir(inidir);
            String configfile2 = xml2Xliff.getIniFile("UTF-8");
            xml2Xliff.buildTables(configfile2);
            startsSegment = xml2Xliff.getStartsSegment();

            // The report starts with both configuration names and file names before the node
            // lists.
            writeString("configfile1= " + configfile1 + "\n");
            writeString("configfile2= " + configfile2 + "\n");
            writeString("File 1: " + xmlfile1 + "\n");
            Document doc = builder.build(xmlfile1);
            bParsed1 = true;
            bParsed2 = false;
            // Fresh lists per pair; traversal appends to them and iNodeLevel starts at 0 for each
            // document.
            vec1 = new Vector();
            nodevec1 = new Vector();
            // Each top-level node returned by getNodes is traversed in order.
            NodeList nodelist1 = doc.getNodes();
            iNodeLevel = 0;

            for (int i = 0; i < nodelist1.getLength(); i++)
            {
                Node node = nodelist1.item(i);
                traverseNode(node, vec1, nodevec1);
            }

            writeString("File 2: " + xmlfile2 + "\n");
            doc = builder.build(xmlfile2);
            bParsed1 = true;
            bParsed2 = true;
            vec2 = new Vector();
            nodevec2 = new Vector();
            NodeList nodelist2 = doc.getNodes();
            iNodeLevel = 0;

            for (int i = 0; i < nodelist2.getLength(); i++)
            {
                Node node = nodelist2.item(i);
                traverseNode(node, vec2, nodevec2);
            }

            // complexCheck runs only when the index-by-index comparison fails, so iIncrementedOne
            // stays 0 for equal lists.
            boolean bSameStructure = simpleCheck();
            boolean bSameStructureComplex = bSameStructure;
            int iIncrementedOne = 0;
            String appendStatus = "";
            
            if (!bSameStructureComplex)
            {
                writeString("\n\ncomplexCheck\n\n");
                iIncrementedOne = complexCheck();
            }

            // output is closed before the rename so the struct file is complete; the suffix starts
            // as .ok.
            output.close();
            appendStatus = ".ok";

            // Only pairs with identical lists go into the main project, with TMX name
            // startstructfile + last source segment + .tmx, e.g. out + /a.xml + .tmx.
            if (bSameStructure)
            {
                tmxfile = xmlfile1;
                int index = tmxfile.lastIndexOf("/");
                tmxfile = tmxfile.substring(index);
                tmxfile = startstructfile + tmxfile + ".tmx";
                addAliFile(xmlfile1, xmlfile2, tmxfile);
            }

            // Counters change only once parsing and both checks have finished.
            CounterAll++;

            if (!bSameStructure)
            {
                appendStatus = ".wrong";
                CounterDiff++;
            }
            else
            {
                CounterSame++;
            }

            // An existing file with the suffixed name is deleted first so the rename can take its
            // place.
            String outfile = structfile + appendStatus;

            File file = new File(structfile);

            File filenew = new File(outfile);

            if (filenew.exists())
            {
                filenew.delete();
            }

            file.renameTo(filenew);
            file = null;
            filenew = null;
            // Printed line shows both list sizes, the outcome and the mismatch count.
            String text = "1: " + vec1.size() + " 2: " + vec2.size()
                    + " bSameStructure: " + bSameStructure
                    + " iIncrementedOne: " + iIncrementedOne;
            System.out.println(text);

            if (bSameStructure)
            {
                // Summary format is outcome:mismatches:size1:size2, with a warning prefix when the
                // lists differ.
                text = "" + bSameStructure + ":" + iIncrementedOne + ":"
                        + vec1.size() + ":" + vec2.size();
            }
            else
            {
                String warning = "WARNING-";
                int iv1 = vec1.size();
                int iv2 = vec2.size();
                // Each counted mismatch weighs 2 against all entries, e.g. 3 mismatches over 40
                // and 42 entries give 6/82, about 0.073, above 0.025, so the pair goes to the
                // heavy project. A ratio of 0, as when vec1 only has extra trailing entries, goes
                // to the small one.
                float per = (float) (iIncrementedOne * 2) / (iv1 + iv2);

                warning = "WARNING(" + per + ")-";

                if (per > heavyDifference)
                {
                    // Heavy pairs get a .heavy.tmx name and count toward iHeavyDifference.
                    tmxfile = xmlfile1;
                    int index = tmxfile.lastIndexOf("/");
                    tmxfile = tmxfile.substring(index);
                    tmxfile = startstructfile + tmxfile + ".heavy.tmx";
                    addAliHeavyDiffFile(xmlfile1, xmlfile2, tmxfile);
                    warning = "Heavy DIFFERENCE(" + per + ")-";
                    iHeavyDifference++;
                }
                else
                {
                    // Ratios at or below the threshold get a .small.tmx name in the small project.
                    tmxfile = xmlfile1;
                    int index = tmxfile.lastIndexOf("/");
                    tmxfile = tmxfile.substring(index);
                    tmxfile = startstructfile + tmxfile + ".small.tmx";
                    addAliSmallDiffFile(xmlfile1, xmlfile2, tmxfile);
                    iSmallDifference++;
                }

                text = warning + bSameStructure + ":" + iIncrementedOne + ":"
                        + vec1.size() + ":" + vec2.size();
            }

            // Each successful run adds one summary line ending with both inputs and the renamed
            // struct file.
            summaryReport.add(text + ":" + xmlfile1 + ":" + xmlfile2 + ":"
                    + outfile);
            return true;
        }
        catch (Exception ex)
        {
            // Any exception, such as a parse or validation error or a failed write, lands here;
            // the pair is recorded in notParsed with both parse flags and the message, and run
            // returns false.
            ex.printStackTrace();
            String message = ex.getLocalizedMessage();
            String result = "\n\nNot Successfully parsed: ";

            System.out.println(result + xmlfile1 + " " + bParsed1 + " == "
                    + xmlfile2 + " " + bParsed2);

            String code = "Not Successfully parsed: " + xmlfile1 + " "
                    + bParsed1 + " == " + xmlfile2 + " " + bParsed2 + " "
                    + message;
            notParsed.add(code);
            return false;
        }
    }

    /**
     * Performs a simple check of sequential matching of nodes in both vectors,
     * i. e. all nodes of vector 1 matches exactly all nodes of vector 2.
     * 
     * @return boolean true when perfect match was found.
     * 
     */
    public static boolean simpleCheck()
    {
        boolean bSameStructure = true;

        try
        {
            // Compares entry i of vec1 only with entry i of vec2, so one inserted element makes
            // every later position differ; complexCheck handles such shifts.
            for (int i = 0; (i < vec1.size()); i++)
            {
                String nodex1 = (String) vec1.get(i);

                if (i < vec2.size())
                {
                    String nodex2 = (String) vec2.get(i);

                    if (nodex2.equals(nodex1))
                    {
                        writeString("" + i + " " + nodex1 + "=" + nodex2
                                + "\n");
                    }
                    else
                    {
                        writeString("" + i + ">>>>>>>> ") ;
                        writeString(nodex1 + "!!==" + nodex2 + "\n");
                        bSameStructure = false;
                    }
                }
                else
                {
                    // vec2 is shorter: remaining vec1 entries are logged without a partner.
                    writeString("" + i + "++++++++ " + nodex1 + "\n");
                    bSameStructure = false;
                }
            }

            // Entries found only in vec2 are listed from vec1.size() on.
            if (vec2.size() > vec1.size())
            {
                for (int i = vec1.size(); i < vec2.size(); i++)
                {
                    String nodex2 = (String) vec2.get(i);
                    writeString("" + i + "            -------- " + nodex2
                            + "\n");
                    bSameStructure = false;
                }
            }
        }
        catch (Exception ex)
        {
            // A write failure is printed and the result reached so far is returned.
            ex.printStackTrace();
        }

        return bSameStructure;
    }

    /**
     * Gets a local name of the node. If the name is null it decrements
     * iNodeLevel (global variable) and returns. If the local-name is in the
     * hashtable of startsSegment, it is added to the specified vector together
     * with the current level. iNodeLevel is then incremented and traverseNode
     * is called recursively for each child of the node.
     * 
     * @param node
     *            The node to process.
     * @param vec
     *            The vector to write the local-names of the nodes to.
     * @param nodevec
     *            The vector to write the levels of the nodes to.
     * @return int which is the actual level in the tree. In order to check if
     *         the traversing finishes properly it should be 0.
     * 
     */
    public static int traverseNode(Node node, Vector vec, Vector nodevec)
    {
        try
        {
            short type = node.getNodeType();
            String nodename = node.getLocalName();

            // Nodes without a local name, such as DOM text and comment nodes, are neither recorded
            // nor descended into, and lower iNodeLevel by one.
            if (nodename == null)
            {
                iNodeLevel--;
                return iNodeLevel;
            }

            // Only names present in startsSegment are recorded, in pre-order, with the level
            // current on entry; startsSegment must be set first, which run does.
            if (startsSegment.containsKey(nodename))
            {
                vec.add(nodename);
                nodevec.add(new String(iNodeLevel + ""));
            }

            // The level rises before the children are visited and falls again on every later
            // return path.
            iNodeLevel++;

            NodeList nodelist = node.getChildNodes();

            int iNodeLen = nodelist.getLength();

            // Elements without children return here after undoing the increment.
            if (iNodeLen == 0)
            {
                iNodeLevel--;
                return iNodeLevel;
            }

            // Children are visited in document order; their return values are ignored because the
            // shared iNodeLevel carries the depth.
            for (int i = 0; i < iNodeLen; i++)
            {
                Node nodenew = nodelist.item(i);
                traverseNode(nodenew, vec, nodevec);
            }
        }
        catch (Exception ex)
        {
            // An exception, e.g. when startsSegment has not been set, is printed and the level
            // returned without the final decrement.
            ex.printStackTrace();
            return iNodeLevel;
        }

        iNodeLevel--;
        return iNodeLevel;
    }

    /**
     * Writes the footer to the alignment project file string.
     */
    private static void writeAliFooter()
    {
        // Closes the project element; main calls it once, after all entries.
        xlpfile += "</alignment-project>\n";
    }

    /**
     * Writes the header to the alignment project file string.
     * 
     * @param sourcelan
     * @param targetlan
     * @param donotresolveentities
     * @param segByElem
     * @param segByCR
     * @param number
     */
    private static void writeAliHeader(String sourcelan, String targetlan,
            String donotresolveentities, String segByElem, String segByCR,
            String number)
    {
        xlpfile = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";

        // A non-empty entity file name sets donotresolveentities to yes and adds
        // NormalAlignment=false; otherwise the attribute is no and the file attribute holds the
        // value as given.
        if (donotresolveentities != null && !donotresolveentities.equals(""))
        {
            xlpfile = "<alignment-project donotresolveentities=\"yes\" donotresolveentitiesfile=\""
                    + donotresolveentities
                    + "\" number=\""
                    + number
                    + "\" segByCR=\""
                    + segByCR
                    + "\" segByElem=\""
                    + segByElem
                    + "\" srcLanguage=\""
                    + sourcelan
                    + "\" tgtLanguage=\"" + targetlan + "\" NormalAlignment=\"false\">\n";
        }
        else
        {
            xlpfile = "<alignment-project donotresolveentities=\"no\" donotresolveentitiesfile=\""
                    + donotresolveentities
                    + "\" number=\""
                    + number
                    + "\" segByCR=\""
                    + segByCR
                    + "\" segByElem=\""
                    + segByElem
                    + "\" srcLanguage=\""
                    + sourcelan
                    + "\" tgtLanguage=\"" + targetlan + "\">\n";
        }
    }

    /**
     * Writes the footer to the heavy differences alignment project file
     * string.
     */
    private static void writeAliHeavyDiffFooter()
    {
        // Called once by main after all heavy entries.
        xlpfileHeavyDiff += "</alignment-project>\n";
    }

    /**
     * Writes the header to the heavy differences alignment project file string.
     * 
     * @param sourcelan
     * @param targetlan
     * @param donotresolveentities
     * @param segByElem
     * @param segByCR
     * @param number
     */
    private static void writeAliHeavyDiffHeader(String sourcelan,
            String targetlan, String donotresolveentities, String segByElem,
            String segByCR, String number)
    {
        xlpfileHeavyDiff = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";

        // Same attribute choice as writeAliHeader, for the heavy project.
        if (donotresolveentities != null && !donotresolveentities.equals(""))
        {
            xlpfileHeavyDiff = "<alignment-project donotresolveentities=\"yes\" donotresolveentitiesfile=\""
                    + donotresolveentities
                    + "\" number=\""
                    + number
                    + "\" segByCR=\""
                    + segByCR
                    + "\" segByElem=\""
                    + segByElem
                    + "\" srcLanguage=\""
                    + sourcelan
                    + "\" tgtLanguage=\""
                    + targetlan
                    + "\" NormalAlignment=\"false\">\n";
        }
        else
        {
            xlpfileHeavyDiff = "<alignment-project donotresolveentities=\"no\" donotresolveentitiesfile=\""
                    + donotresolveentities
                    + "\" number=\""
                    + number
                    + "\" segByCR=\""
                    + segByCR
                    + "\" segByElem=\""
                    + segByElem
                    + "\" srcLanguage=\""
                    + sourcelan
                    + "\" tgtLanguage=\"" + targetlan + "\">\n";
        }
    }

    /**
     * Writes the footer to the small differences alignment project file
     * string.
     */
    private static void writeAliSmallDIffFooter()
    {
        // Called once by main after all small entries.
        xlpfileSmallDiff += "</alignment-project>\n";
    }

    /**
     * Writes the header to the small differences alignment project file string.
     * 
     * @param sourcelan
     * @param targetlan
     * @param donotresolveentities
     * @param segByElem
     * @param segByCR
     * @param number
     */
    private static void writeAliSmallDiffHeader(String sourcelan,
            String targetlan, String donotresolveentities, String segByElem,
            String segByCR, String number)
    {
        xlpfileSmallDiff = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";

        // Same attribute choice as writeAliHeader, for the small project.
        if (donotresolveentities != null && !donotresolveentities.equals(""))
        {
            xlpfileSmallDiff = "<alignment-project donotresolveentities=\"yes\" donotresolveentitiesfile=\""
                    + donotresolveentities
                    + "\" number=\""
                    + number
                    + "\" segByCR=\""
                    + segByCR
                    + "\" segByElem=\""
                    + segByElem
                    + "\" srcLanguage=\""
                    + sourcelan
                    + "\" tgtLanguage=\""
                    + targetlan
                    + "\" NormalAlignment=\"false\">\n";
        }
        else
        {
            xlpfileSmallDiff = "<alignment-project donotresolveentities=\"no\" donotresolveentitiesfile=\""
                    + donotresolveentities
                    + "\" number=\""
                    + number
                    + "\" segByCR=\""
                    + segByCR
                    + "\" segByElem=\""
                    + segByElem
                    + "\" srcLanguage=\""
                    + sourcelan
                    + "\" tgtLanguage=\"" + targetlan + "\">\n";
        }
    }

    /**
     * Writes a string to output. The file has to be earlier opened in order to
     * write anything!
     * 
     * @param string
     *            The string to write.
     * @exception
     *                Exceptions IOException and UnsupportedEncodingException
     * 
     */
    private static void writeString(String string)
            throws UnsupportedEncodingException, IOException
    {
        // Text is always encoded as UTF-8, whatever scrEnc and tgtEnc say; before the first run
        // output is null, so only code running inside run may call this.
        output.write(string.getBytes("UTF-8"));
    }

    /**
     * Instantiates a new xml struct diff.
     */
    private XmlStructDiff()
    {
    }

}
