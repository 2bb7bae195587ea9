package com.fentanix.align;

import com.fentanix.alignment.AlignedSeg;
import com.fentanix.alignment.AlignmentException;
import com.fentanix.alignment.Segment;
import com.fentanix.alignment.UninitialzedAlignerException;
import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.segmenter.SegmentProcess;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.wkalign.structalign;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
*
* TmxAlign aligns a pair of files.
* The output format is selected by the output type and
* may be one of:
* 
* 1. A flat text file (non-xml)
* 2. A tmx file
* 3. An HTML file for visualization
* 
*/
public class TmxAlign {

    /**
     * Reads the tmxdatabase name only from the first file element: its header's prop-group named
     * "specialinfo", then the first prop with prop-type "tmxdatabase". Returns null when any level
     * is missing or the document cannot be read.
     */
    public static String setTmxDatabaseFromXliffFile(String inputFile) {
        String tmxdatabase = null;
        try {
            XliffDocument srcDoc = new XliffDocumentImpl(new File(inputFile));
            List files = srcDoc.getFileElementList();
            if (files.size() > 0) {
                Element file0 = (Element) files.get(0);
                Element header = file0.getChild("header");
                if (header != null) {
                    List<Element> propgroups = header.getChildren("prop-group");
                    if (propgroups.size() > 0) {
                        for (int il = 0; il < propgroups.size(); il++) {
                            Element propgroup = propgroups.get(il);
                            String special = propgroup.getAttributeValue("name");
                            if (special != null) {
                                if (special.equals("specialinfo")) {
                                    List<Element> props = propgroup.getChildren("prop");
                                    if (props.size() > 0) {
                                        for (int jl = 0; jl < props.size(); jl++) {
                                            Element prop = props.get(jl);
                                            String value = prop.getAttributeValue("prop-type");
                                            if (value != null) {
                                                if (value.equals("tmxdatabase")) {
                                                    tmxdatabase = prop.getText();
                                                    LogPrint.print("<p>tmxdatabase=" + tmxdatabase + "<br>\n");
                                                    // This break leaves only the prop loop; the check
                                                    // below then leaves the prop-group loop, so the
                                                    // first match wins.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (tmxdatabase != null) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (EMXException e) {
            e.printStackTrace();
            tmxdatabase = null;
        }
        return tmxdatabase;
    }

    structalign alignob;
    /**
     * Static, so the flag is shared by every instance.
     */
    private static boolean bMultipleAligns = false;
    private BufferedWriter fAli;      // Alignment output file
    private String acAlignFile;
    AlignedSeg[] alignResult;
    private boolean bNormalAlignment = true;
    private String sourceFile, targetFile, sourceLang, targetLang;

    private Map preferences = new HashMap();
    /**
     * Compared ignoring case by the writers. Any value other than TMX or HTML produces plain text.
     */
    private String OutputType = "TMX"; // TMX, HTML or plain text
    String creationdate;
    /**
     * Default only; every tmxalign call replaces it with its VersionInfo argument.
     */
    String VersionInfo = "ARAYA XLIFFALIGN Version 2.02/26.06.2003";
    boolean bUseUTF8 =false;
    boolean bHTMLHorizontal = true;
    private String outputEncoding = "UTF-8";
    private String iniFile = "";
    HashMap acronyms = new HashMap();
    HashMap enumerations = new HashMap();
    private String tmxdatabase;

    // Escapes '<' and '>' for HTML output
    private String AdaptForHTML(String text) {
        String retstring;
        // Only '<' and '>' are replaced, e.g. "a<b>" becomes "a&lt;b&gt;". '&' and quotes pass
        // through unchanged.
        Pattern lt = Pattern.compile("<");
        Pattern gt = Pattern.compile(">");
        Matcher match = lt.matcher(text);
        String newstring = match.replaceAll("&lt;");
        match = gt.matcher(newstring);
        retstring = match.replaceAll("&gt;");
        return retstring;
    }

    /**
     * Returns the text as is; nothing is escaped.
     */
    private String AdaptForXML(String text) {
        String retstring = text;
        return retstring;
    }

    // This methods closes the open file fAli that was used to write the alignment results
    public int CloseAliFile() {
        // Returns 0 on success and 1 when closing fails.
        try {
            fAli.close();
            return 0;
        } catch (IOException e) {
            LogPrint.printPure("Warning: Cannot close alignment output file \"" + acAlignFile + "\"\n");
            return 1;
        }

    }

    /**
    Set the default encoding that should be used for the given language code
    */
    private String getLanguageEncoding(String language) {

        // Codes are compared ignoring case, so "zh" and "ZH" both give GB2312. Any unlisted code
        // falls back to the JVM default from file.encoding.
        String encoding = "";

        // JAPANESE:
        if (language.equalsIgnoreCase("JA")) {
            encoding = "JISAutoDetect";
        }

        // KOREAN:
        else if (language.equalsIgnoreCase("KO")) {
            encoding = "EUC_KR";
        }

        // SIMPLIFIED CHINESE:
        else if (language.equalsIgnoreCase("ZH")) {
            encoding = "GB2312";
        }
        else if (language.equalsIgnoreCase("CN")) {
            encoding = "GB2312";
        }

        // TRADITIONAL CHINESE:
        else if (language.equalsIgnoreCase("ZT")) {
            encoding = "Big5";
        }
        else if (language.equalsIgnoreCase("TW")) {
            encoding = "Big5";
        }

        // ELSE get current system encoding
        else {
            encoding = System.getProperty("file.encoding");
        }
        return encoding;
    }

    // This method returns the tmx database used for the given source file
    public String getTmxdatabase() {
        return tmxdatabase;
    }

    // This methods returns the value of bNormalAlignment
    public boolean isBNormalAlignment() {
        return bNormalAlignment;
    }
    
    /**
     * This methods opens a file given by the acAlignFile (name of file) and 
    * these alignments are written to it
     * 
     * @return 0 on success, 1 if the file could not be opened
     */
    private int OpenAliFile() {
        try {


            // The writer uses outputEncoding, which tmxalign sets to UTF-8 before
            // PrintAlignedLines runs.
            fAli = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(acAlignFile), outputEncoding));


            return 0;
        } catch (IOException e) {
            LogPrint.printPure("Warning: Cannot open alignment output file \"" + acAlignFile + "\"\n");
            return 1;
        }
    }

    /** 
     * This method writes the alignments in alignResult
     * to the alignment output file
     *
     * @return false if the output file could not be opened, written or closed
     */
    public boolean PrintAlignedLines() {
        if (OpenAliFile() != 0) {
            return false;
        }
        boolean bWritten = true;
        // bMultipleAligns is static and shared by all instances, so it is cleared here before each
        // write. WriteAliElement sets it only in TMX mode, when one side of a unit has more than
        // one segment.
        bMultipleAligns = false;
        try {
            if (OutputType.equalsIgnoreCase("TMX")) {
                writeString("<?xml version='1.0' encoding='UTF-8' ?>\n");
                writeString("<tmx version='1.3'>\n");
                writeString("<header\n");
                writeString("\tcreationtool='xliffalign'\n");
                writeString("\tcreationtoolversion='" + VersionInfo + "'\n");
                writeString("\tsegtype='sentence'\n");
                writeString("\tcreationdate='" + creationdate + "'\n");
                writeString("\tdatatype='xliff'\n");
                writeString("\tadminlang='EN-US'\n");
                writeString("\tsrclang='" + sourceLang + "'\n");
                writeString("\to-tmf='wkalign'>\n");
                writeString("\t<prop type=\"ARAYA::DocFile\">" + sourceFile + "</prop>\n");
                if (tmxdatabase != null) {
                    writeString("\t<prop type=\"tmxdatabase\">" + tmxdatabase + "</prop>\n");
                }
                writeString("</header>\n");
                writeString("<body>\n");
            } else if (OutputType.equalsIgnoreCase("HTML")) {
                writeString("<html>\n<body>\n");
                // The declared charset is outputEncoding, the same encoding the writer uses.
                writeString("<HEAD>\n<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html; charset=" + outputEncoding + "\">\n</HEAD>\n");
                writeString("<table border=\"2\" WIDTH=\"90%\">\n");
                writeString("\t<tr>\n" + "\t\t<td width=\"10%\">No</td>\n" + "\t\t<td ><table border=\"1\"><b><center>" + sourceFile + "</center></b><br>\n");
                writeString("\t\t<b><center>" + targetFile + "</center></b></table></td></tr>\n");
            }
            int iAliNum = 0;
            // iLen counts every slot of alignResult, including the null slots skipped below, and
            // is reported as the aligned count in the summary. iAliNum counts only the units
            // actually written.
            int iLen = alignResult.length;
            int iSourceNum = 0;
            int iTargetNum = 0;
            for (int i1 = 0; i1 < iLen; i1++) {
                if (alignResult[i1] != null) { // if segment has been aligned
                    iAliNum++;
                    if (OutputType.equalsIgnoreCase("TMX")) {
                        writeString("\t<tu>\n");
                    }
                    if (OutputType.equalsIgnoreCase("HTML")) {
                        writeString("\t<tr>\n");
                    }
                    Segment[] srcAliSegs = alignResult[i1].getSrcSegments();
                    Segment[] trgAliSegs = alignResult[i1].getTgtSegments();
                    int iSrcSeg = alignResult[i1].getNumSrcSegs();
                    int iTrgSeg = alignResult[i1].getNumTgtSegs();
                    if (OutputType.equalsIgnoreCase("HTML")) {
                        // The first column shows the running unit number and its source/target
                        // segment counts. For example, "4 (2/1)" is the fourth written unit,
                        // joining two source segments with one target.
                        writeString("\t\t<td width=\"10%\">" + iAliNum + " (" + iSrcSeg + "/" + iTrgSeg + ")</td>\n");
                    }
                    if (OutputType.equalsIgnoreCase("HTML")) {
                        writeString("\t\t<td>\n\t\t\t<table border=\"1\"><tr>\n\t\t\t\t<td>\n");
                    }
                    WriteAliElement(srcAliSegs, iSrcSeg, "ARAYA::MultipleSource", sourceLang);
                    if (OutputType.equalsIgnoreCase("HTML")) {
                        writeString("\t\t\t\t\t</td>\n\t\t\t\t</tr>\n\t\t\t\t<tr>\n");
                    }
                    if (OutputType.equalsIgnoreCase("HTML")) {
                        writeString("\t\t\t\t\t<td>\n");
                    }
                    WriteAliElement(trgAliSegs, iTrgSeg, "ARAYA::MultipleTarget", targetLang);
                    if (OutputType.equalsIgnoreCase("HTML")) {
                        writeString("\n\t\t\t\t\t</td>\n\t\t\t\t</tr>\n\t\t\t</table>" + "\t\t</td>\n");
                    }
                    if (OutputType.equalsIgnoreCase("TMX")) {
                        writeString("\t</tu>\n");
                    }
                    if (OutputType.equalsIgnoreCase("HTML")) {
                        writeString("\t</tr>\n");
                    }
                    // In plain text, units are separated by two more newlines after the target
                    // side's own line breaks.
                    if (!(OutputType.equalsIgnoreCase("TMX") || OutputType.equalsIgnoreCase("HTML"))) {
                        writeString("\n\n");
                    }
                    // These sums count only segments inside written units, for the summary row.
                    iSourceNum += iSrcSeg;
                    iTargetNum += iTrgSeg;
                }
            } // End loop: for (int i1=0; i1 < iLen; i1++)
            if (OutputType.equalsIgnoreCase("TMX")) {
                writeString("</body>\n");
            }

            if (OutputType.equalsIgnoreCase("TMX")) {
                writeString("</tmx>\n");
            }
            if (OutputType.equalsIgnoreCase("HTML")) {
                writeString("</table>\n");
            }
            if (OutputType.equalsIgnoreCase("HTML")) {
                writeString("</body>\n");
            }
            // The summary goes to the log as an HTML table, not to the output file.
            LogPrint.printPure("<p><table border=\"1\"><tr><td align=\"center\">Source File(Lang)</td>\t<td align=\"center\">Target File(Lang)</td>\t<td align=\"center\">Aligned Segs</td>\t<td align=\"center\">Source Segs</td>\t<td align=\"center\">Target Segs</td></tr>\n");
            LogPrint.printPure("<tr><td>" + sourceFile + "(" + sourceLang + ")\t" + "</td><td>" + targetFile + "(" + targetLang + ")\t" + "</td><td align=\"center\">" + iLen + "\t" + "</td><td align=\"center\">" + iSourceNum + "\t" + "</td><td align=\"center\">" + iTargetNum + "</td></tr></table>\n");
        } catch (IOException e) {
            LogPrint.printPure("Warning: Cannot write to alignment output file \"" + acAlignFile + "\"\n");
            bWritten = false;
        }
        // Reached even after a failed write, because the IOException is caught above, so the
        // output file is closed in both cases. The buffered rest is written on closing.
        if (CloseAliFile() != 0) {
            bWritten = false;
        }
        // The marker file is written only after the main output is closed. Its name is the output
        // name plus ".multiple", and its only content is the output file name, so a consumer can
        // find every TMX with units that have more than one segment on a side.
        if (bMultipleAligns) {
            try {
                BufferedWriter fMult = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(acAlignFile + ".multiple"), outputEncoding));


                fMult.write(acAlignFile);
                fMult.close();
                fMult = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bWritten;
    }

    /**
    read the alignment properties (preference) used by the aligner package
    */
    Properties readAlignProperties(String filename) {
        // A null or empty name, or an unreadable file, yields null, which tmxalign treats as no
        // properties supplied.
        if (filename == null) {
            return null;
        }
        if (filename.equals("")) {
            return null;
        }
        Properties properties = new Properties();
        try {
            LogPrint.printPure("<b>Reading properties file \"" + filename + "\"</b><br>\n");
            properties.load(new FileInputStream(filename));
        } catch (IOException e) {
            LogPrint.printPure("<b>Could not read align properties file \"" + filename + "\"</b><br>\n");
            return null;
        }
        return properties;
    }

    /**
     * Returns false for a null or empty name or an unreadable file, and true after merging. The
     * acronyms and enumerations maps are fields that are never cleared, so entries accumulate
     * across calls on the same instance.
     */
    boolean readTranslationProperties(String filename) {
        Level level = Level.FINEST;
        LogPrint.printPure("<b>Reading translation properties file \"" + filename + "\"</b><br>\n");
        if (filename == null) {
            return false;
        }
        if (filename.equals("")) {
            return false;
        }
        Properties properties = new Properties();
        try {
            properties.load(new FileInputStream(filename));

            Enumeration propenum = properties.propertyNames();
            while (propenum.hasMoreElements()) {
                String propname = (String) propenum.nextElement();
                String propvalue = properties.getProperty(propname, "");
                // The "quality" suffix is tested first, so a key such as "acronym.quality" is kept
                // as a preference, not an acronym. Acronym and enumeration entries are keyed by
                // their value, so repeated values collapse into one entry. The markers "1" and "2"
                // tell the two kinds apart.
                if (propname.endsWith("quality")) {
                    preferences.put(propname, propvalue);
                } else if (propname.startsWith("acronym.")) {
                    acronyms.put(propvalue, "1");
                    LogPrint.printPure("\"" + propname + "\" >> \"" + propvalue + "\"<br>\n");
                } else if (propname.startsWith("enumeration.")) {
                    enumerations.put(propvalue, "2");
                    LogPrint.printPure("\"" + propname + "\" >> \"" + propvalue + "\"<br>\n");
                }
            }
            preferences.put("acronyms", acronyms);
            preferences.put("enumerations", enumerations);

        } catch (IOException e) {
            LogPrint.printPure("<b>Could not read translation properties file \"" + filename + "\"</b><br>\n");
            return false;
        }
        return true;
    }

    /**
    returns the current UTC date in the form yyyyMMddTHHmmssZ
    @ result string
    */
    public String returnCreationDate() {
        // The calendar is created at the current instant and only its time zone is switched, so
        // the fields read below are UTC.
        GregorianCalendar cal = new GregorianCalendar();
        // Change to GMT
        TimeZone tz = TimeZone.getTimeZone("UTC");
        cal.setTimeZone(tz);
        // Calendar.MONTH counts from 0, hence the +1. Each field below is padded to two digits, so
        // month 3, day 5 and 9:07:03 give "0305T090703Z" after the year.
        String month = "" + (cal.get(Calendar.MONTH) + 1);
        if (month.length() == 1) {
            month = "0" + month;
        }
        String day = "" + cal.get(Calendar.DATE);
        if (day.length() == 1) {
            day = "0" + day;
        }
        String hour = "" + cal.get(Calendar.HOUR_OF_DAY);
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        String minute = "" + cal.get(Calendar.MINUTE);
        if (minute.length() == 1) {
            minute = "0" + minute;
        }
        String second = "" + cal.get(Calendar.SECOND);
        if (second.length() == 1) {
            second = "0" + second;
        }
        String lcreationdate = cal.get(Calendar.YEAR) + month + day + "T" + hour + minute + second + "Z";
        return lcreationdate;
    }

    /**
    returns Version of xliffalign
    @ result string
    */
    public String returnVersionInfo() {
        return VersionInfo;
    }

    public void setBNormalAlignment(boolean normalAlignment) {
        bNormalAlignment = normalAlignment;
    }

    public void setTmxdatabase(String tmxdatabase) {
        this.tmxdatabase = tmxdatabase;
    }

    /**
    Aligns the given source and target segments without preference properties
    and writes the result to the output file.
    
    @param srcSegs Segment-Array containing the Segments of the source
    @param tgtSegs Segment-Array containing the Segments of the target
    @param acFile1 The file name of the source file (only for display and tmx header reasons)
    @param acFile2 The file name of the target file (only for display and tmx header reasons)
    @param acAlignFile The file name of the output file
    @param sourceLang The language (2 letter iso code) of the source language
    @param targetLang The language (2letter iso code) of the target
    @param logger Standard LOG file
    @param OutputType "TMX", "HTML" or anything else for plain text
    @param VersionInfo Version of this alignment
    
    */
    public boolean tmxalign(Segment[] srcSegs, Segment[] tgtSegs,
            String acFile1, String acFile2, String acAlignFile,
            String sourceLang, String targetLang, Logger logger, String OutputType, String VersionInfo) {
        Map emptyMap = null;
        Properties propsMap = null;
        LogPrint.print("No preferences and translation parameter file supplied<p>\n");
        // Passes null properties, so the penalties come from the align.* entries of EMXProperties
        // or from the defaults.
        return tmxalign(srcSegs, tgtSegs, acFile1, acFile2, acAlignFile, sourceLang, targetLang, logger, OutputType, VersionInfo, propsMap, emptyMap);

    }

    /**
    Aligns the given source and target segments and writes the result
    to the output file.
    
    @param srcSegs Segment-Array containing the Segments of the source
    @param tgtSegs Segment-Array containing the Segments of the target
    @param acFile1 The file name of the source file (only for display and tmx header reasons)
    @param acFile2 The file name of the target file (only for display and tmx header reasons)
    @param acAlignFile The file name of the output file
    @param sourceLang The language (2 letter iso code) of the source language
    @param targetLang The language (2letter iso code) of the target
    @param logger Standard LOG file
    @param OutputType "TMX", "HTML" or anything else for plain text
    @param VersionInfo Version of this alignment
    @param preferencesProps Preference (penalty and others) to be used for aligning
    @param transMap not used
    
    */    
    public boolean tmxalign(Segment[] srcSegs, Segment[] tgtSegs, String acFile1, String acFile2, String acAlignFile, String sourceLang, String targetLang, Logger logger, String OutputType, String VersionInfo, Properties preferencesProps, Map transMap) {
        sourceFile = acFile1;
        targetFile = acFile2;
        this.sourceLang = sourceLang;
        this.targetLang = targetLang;
        this.OutputType = OutputType;
        this.VersionInfo = VersionInfo;
        creationdate = returnCreationDate();
        if (OutputType.equalsIgnoreCase("TMX")) {
            bUseUTF8 = true;
        }
        LogPrint.printPure("<h2>Aligning \"" + acFile1 + "\" with \"" 
                + acFile2 + "\"" + " into \"" + acAlignFile + "\" (based on segments input " + VersionInfo + ")</h2>\n");
        LogPrint.printPure("Date: " + creationdate + "<p>\n");
        // UTF-8 keeps the writer consistent with the encoding='UTF-8' prolog and with the charset
        // written into the HTML head.
        outputEncoding = "UTF-8";
        alignob = new structalign();
        // Defaults go in first, so the map holds every key even if neither source below supplies a
        // value.
        preferences.put("replacementPenalty", "1");
        preferences.put("insertionPenalty", "1");
        preferences.put("deletionPenalty", "1");
        preferences.put("useTextAlign", "true");
        // Given properties take precedence. Without them, the align.* entries of EMXProperties are
        // used, and a null or empty entry keeps the default.
        if (preferencesProps != null) {
            preferences.put("replacementPenalty", preferencesProps.getProperty("replacementPenalty", "1"));
            preferences.put("insertionPenalty", preferencesProps.getProperty("insertionPenalty", "1"));
            preferences.put("deletionPenalty", preferencesProps.getProperty("deletionPenalty", "1"));
            preferences.put("useTextAlign", preferencesProps.getProperty("useTextAlign", "1"));
        } else {
            String pref = EMXProperties.getInstance().getEMXProperty("align.replacementPenalty");
            if ((pref != null) && (!pref.equals(""))) {
                preferences.put("replacementPenalty", pref);
            } else {
                preferences.put("replacementPenalty", "1");
            }
            pref = EMXProperties.getInstance().getEMXProperty("align.insertionPenalty");
            if ((pref != null) && (!pref.equals(""))) {
                preferences.put("insertionPenalty", pref);
            } else {
                preferences.put("insertionPenalty", "1");
            }
            pref = EMXProperties.getInstance().getEMXProperty("align.deletionPenalty");
            if ((pref != null) && (!pref.equals(""))) {
                preferences.put("deletionPenalty", pref);
            } else {
                preferences.put("deletionPenalty", "1");
            }
            pref = EMXProperties.getInstance().getEMXProperty("align.useTextAlign");
            if ((pref != null) && (!pref.equals(""))) {
                preferences.put("useTextAlign", pref);
            } else {
                preferences.put("useTextAlign", "true");
            }
        }
        LogPrint.printPure("<table border \"1\"><tr><th>Penalty</th><th>Value</th></tr>\n");
        LogPrint.printPure("<tr><td>Replacement</td><td>" + preferences.get("replacementPenalty") + "</td></tr>\n");
        LogPrint.printPure("<tr><td>Insertion</td><td>" + preferences.get("insertionPenalty") + "</td></tr>\n");
        LogPrint.printPure("<tr><td>Deletion</td><td>" + preferences.get("deletionPenalty") + "</td></tr>\n");
        LogPrint.printPure("<tr><td>Use Text Alignment</td><td>" + preferences.get("useTextAlign") + "</td></tr>\n");
        LogPrint.printPure("</table>\n");
        alignob.initAligner(null, logger,preferences);
        try {
            // Normal alignment may join segments into one unit. Otherwise doOneOneAlignment pairs
            // segments one to one, and a null result is logged as a segment count mismatch.
            if (bNormalAlignment == true) {
                alignResult = alignob.doAlignment(sourceLang, srcSegs, targetLang, tgtSegs);
            }
            else {
                alignResult = alignob.doOneOneAlignment(sourceLang, srcSegs, targetLang, tgtSegs);
                if (alignResult == null) {
                    LogPrint.printlnPure("Files " + sourceFile + " (" + srcSegs.length + ") - " + targetFile + " (" + tgtSegs.length + ") could not be aligned due to different number of segments.");
                }
            }
        } catch (UninitialzedAlignerException e) {
            LogPrint.printPure("Error UninitialzedAlignerException: Could not run doAlignment !\n");
        } catch (AlignmentException e) {
        }
        // acAlignFile must be stored before PrintAlignedLines, because OpenAliFile and the warning
        // messages read the field rather than a parameter.
        this.acAlignFile = acAlignFile;
        // When alignResult is null, no output file is opened or written.
        if (alignResult != null) {
            boolean bWritten = PrintAlignedLines();
            LogPrint.printlnPure("</body></html>");
            return bWritten;
        } else {
            LogPrint.printlnPure("Files " + sourceFile + " " + targetFile + " could not be aligned");
            LogPrint.printlnPure("</body></html>");
            return false;
        }
    }

 /**
    Aligns the given source and target segments, reading the preferences
    and translation parameters from property files.
    
    @param srcSegs Segment-Array containing the Segments of the source
    @param tgtSegs Segment-Array containing the Segments of the target
    @param acFile1 The file name of the source file (only for display and tmx header reasons)
    @param acFile2 The file name of the target file (only for display and tmx header reasons)
    @param acAlignFile The file name of the output file
    @param sourceLang The language (2 letter iso code) of the source language
    @param targetLang The language (2letter iso code) of the target
    @param logger Standard LOG file
    @param OutputType "TMX", "HTML" or anything else for plain text
    @param VersionInfo Version of this alignment
    @param preferencesFile Preference (penalty and others) to be used for aligning (as java property file)
    @param transMapfile Acronym and enumeration parameters to be used for aligning (as java property file)
    
    */   
    public boolean tmxalign(Segment[] srcSegs, Segment[] tgtSegs, String acFile1, String acFile2, String acAlignFile, String sourceLang, String targetLang, Logger logger, String OutputType, String VersionInfo, String preferencesFile, String transMapfile) {

        LogPrint.printPure("Preference file = \"" + preferencesFile + "\" / Translation parameter file = \"" +
                transMapfile + "\"<p>\n");
        Properties properties = readAlignProperties(preferencesFile);
        Map transMap = null;
        // The result is not checked. On success, acronyms and enumerations are already in
        // preferences before aligning starts.
        readTranslationProperties(transMapfile);
        return tmxalign(srcSegs, tgtSegs, acFile1, acFile2, acAlignFile, sourceLang, targetLang, logger, OutputType, VersionInfo, properties, transMap);

    }

    /**
    Segments and aligns the two given xliff files without preference properties.
    
    @param acFile1 The file name of the source xliff file
    @param acFile2 The file name of the target xliff file
    @param acAlignFile The file name of the output file
    @param sourceLang The language (2 letter iso code) of the source language
    @param targetLang The language (2letter iso code) of the target
    @param logger Standard LOG file
    @param OutputType "TMX", "HTML" or anything else for plain text
    @param VersionInfo Version of this alignment

    */
    public boolean tmxalign(String acFile1, String acFile2, String acAlignFile, String sourceLang, String targetLang, Logger logger, String OutputType, String VersionInfo) {
        Map transMap = null;
        Properties propsMap = null;
        
        // Null properties leave every penalty at "1".
        return tmxalign(acFile1, acFile2, acAlignFile, sourceLang, targetLang, logger, OutputType, VersionInfo, propsMap, transMap);
    }

    /**
    Segments the two given xliff files, aligns them and writes the result
    to the output file.
    
    @param acFile1 The file name of the source xliff file
    @param acFile2 The file name of the target xliff file
    @param acAlignFile The file name of the output file
    @param sourceLang The language (2 letter iso code) of the source language
    @param targetLang The language (2letter iso code) of the target
    @param logger Standard LOG file
    @param OutputType "TMX", "HTML" or anything else for plain text
    @param VersionInfo Version of this alignment
    @param preferencesProps Preference (penalty and others) to be used for aligning
    @param transMap not used

    */       
    public boolean tmxalign(String acFile1, String acFile2, String acAlignFile, String sourceLang, String targetLang, Logger logger, String OutputType, String VersionInfo, Properties preferencesProps, Map transMap) {
        sourceFile = acFile1;
        targetFile = acFile2;
        this.sourceLang = sourceLang;
        this.targetLang = targetLang;
        this.OutputType = OutputType;
        this.VersionInfo = VersionInfo;
        // Cleared so a value from an earlier run on this instance cannot reach the header. It is
        // then taken from the source xliff only.
        tmxdatabase = null;


        creationdate = returnCreationDate();    // creation date for header
        if (OutputType.equals("TMX")) {
            bUseUTF8 = true;
        }
        LogPrint.print("<h2>Aligning \"" + acFile1 + "\" with \"" 
                + acFile2 + "\"" + " into \"" + acAlignFile + "\"</h2>\n");
        Segment[] srcSegs;
        Segment[] tgtSegs;
        try {
            iniFile = EMXProperties.getInstance().getEMXProperty("init.segmenter.default");
            String encoding = getLanguageEncoding(sourceLang);
            outputEncoding = encoding;
            XliffDocument srcDoc = new XliffDocumentImpl(new File(acFile1));
            SegmentProcess segProc = new SegmentProcess(srcDoc, iniFile);
            srcSegs = segProc.processForAlignment();
            LogPrint.print("<p>Number of source segments=" + srcSegs.length + "<br>\n");
            // The database name comes only from the source document; the target is never inspected
            // for it.
            tmxdatabase = setTmxDatabaseFromXliffFile(acFile1);
            XliffDocument trgDoc = new XliffDocumentImpl(new File(acFile2));
            // The same SegmentProcess, built with the segmenter ini from init.segmenter.default,
            // is reused for the target, so both sides are split under one configuration.
            segProc.setXliffDocument(trgDoc);
            tgtSegs = segProc.processForAlignment();
            LogPrint.print("<p>Number of target segments=" + tgtSegs.length + "<br>\n");
        } catch (EMXException ex) {
            ex.printStackTrace();
            LogPrint.print("<h2>EMXException</h2>");
            LogPrint.print("</body></html>");
            return false;
        }
        // This replaces the encoding chosen from the source language, so the writer always uses
        // UTF-8 and matches the encoding declared in the TMX prolog.
        outputEncoding = "UTF-8";
        alignob = new structalign();
        // The copy keeps the acronyms, enumerations and quality preferences read from the
        // translation file, and the penalties start from the defaults on every call. Only this
        // variant adds sourceLang and targetLang for the aligner.
        preferences = new HashMap(preferences);
        preferences.put("replacementPenalty", "1");
        preferences.put("insertionPenalty", "1");
        preferences.put("deletionPenalty", "1");
        preferences.put("useTextAlign", "true");
        preferences.put("sourceLang", sourceLang);
        preferences.put("targetLang", targetLang); 
        // Any penalty missing from the given properties falls back to "1". useTextAlign is never
        // taken from them here and stays "true".
        if (preferencesProps != null) {
            preferences.put("replacementPenalty", preferencesProps.getProperty("replacementPenalty", "1"));
            preferences.put("insertionPenalty", preferencesProps.getProperty("insertionPenalty", "1"));
            preferences.put("deletionPenalty", preferencesProps.getProperty("deletionPenalty", "1"));
        }
        LogPrint.print("<table border \"1\"><tr><th>Penalty</th><th>Value</th></tr>\n");
        LogPrint.print("<tr><td>Replacement</td><td>" + preferences.get("replacementPenalty") + "</td></tr>\n");
        LogPrint.print("<tr><td>Insertion</td><td>" + preferences.get("insertionPenalty") + "</td></tr>\n");
        LogPrint.print("<tr><td>Deletion</td><td>" + preferences.get("deletionPenalty") + "</td></tr>\n");
        LogPrint.print("<tr><td>Use Text Align</td><td>" + preferences.get("useTextAlign") + "</td></tr>\n");
        LogPrint.print("</table>\n");
        alignob.initAligner(null, logger,preferences);
        try {
            alignResult = alignob.doAlignment(sourceLang, srcSegs, targetLang, tgtSegs);
        } catch (UninitialzedAlignerException e) {
            logger.info("Error UninitialzedAlignerException: Could not run doAlignment !\n");
        } catch (AlignmentException e) {
        }
        // Stored before PrintAlignedLines, because OpenAliFile reads the field.
        this.acAlignFile = acAlignFile;
        if (alignResult != null) {
            boolean bWritten = PrintAlignedLines();
            LogPrint.print("</body></html>");
            return bWritten;
        } else {
            LogPrint.print("</body></html>");
            return false;
        }
    }

 /**
    Segments and aligns the two given xliff files, reading the preferences
    and translation parameters from property files.
    
    @param acFile1 The file name of the source xliff file
    @param acFile2 The file name of the target xliff file
    @param acAlignFile The file name of the output file
    @param sourceLang The language (2 letter iso code) of the source language
    @param targetLang The language (2letter iso code) of the target
    @param logger Standard LOG file
    @param OutputType "TMX", "HTML" or anything else for plain text
    @param VersionInfo Version of this alignment
    @param preferencesFile Preference (penalty and others) to be used for aligning (as java property file)
    @param transMapfile Acronym and enumeration parameters to be used for aligning (as java property file)

    */  

    public boolean tmxalign(String acFile1, String acFile2, String acAlignFile, String sourceLang, String targetLang, Logger logger, String OutputType, String VersionInfo, String preferencesFile, String transMapfile) {
        
        Properties properties = readAlignProperties(preferencesFile);
        logger.log(Level.FINE, "<b>before readTranslationProperties \"" + transMapfile + "\"</b>\n");
        readTranslationProperties(transMapfile);
        logger.log(Level.FINE, "<b>after readTranslationProperties \"" + transMapfile + "\"</b>\n");
        Map transMap = null;
        return tmxalign(acFile1, acFile2, acAlignFile, sourceLang, targetLang, logger, OutputType, VersionInfo, properties, transMap);
    }

    /**
     * This method writes each AlignSeg segment one after the other to the file
     *
     */
    private void WriteAliElement(Segment[] aliSegs, int iNum, String AlignType, String language) throws IOException {
        try {
            // In TMX an empty side still produces a tuv, with the AlignType prop set to 0 and an
            // empty seg, so every tu has a tuv for both languages. HTML and plain text write
            // nothing for that side.
            if (iNum == 0) { // no segments on this side
                if (OutputType.equalsIgnoreCase("TMX")) {
                    writeString("\t\t<tuv xml:lang=\"" + language + "\">\n");
                    writeString("\t\t\t<prop type=\"" + AlignType + "\">" + "0" + "</prop>\n");
                    writeString("\t\t\t<seg></seg>");
                    writeString("\t\t</tuv>\n");
                }
                return;
            }
            for (int i = 0; i < iNum; i++) {
                String str = aliSegs[i].getFormattedSegmentString();
                String id = aliSegs[i].getId();
                if (OutputType.equalsIgnoreCase("HTML")) {
                    writeString("\t\t\t<b><font color='FF0000'>");
                    // The <s> and </s> markers are escaped so they show as literal red text around
                    // each segment.
                    writeString(AdaptForHTML("<s>"));
                    writeString("</font></b>");
                    writeString(AdaptForHTML(str));
                    writeString("<b><font color='FF0000'>");
                    writeString(AdaptForHTML("</s>"));
                    writeString("</font></b>");
                } else if (OutputType.equalsIgnoreCase("TMX")) {
                    writeString("\t\t<tuv xml:lang=\"" + language + "\">\n");
                    writeString("\t\t\t<prop type=\"id\">" + id + "</prop>\n");
                    // With more than one segment on a side, each tuv carries its 1-based position
                    // under the given AlignType. A 2:1 unit gives source tuvs numbered 1 and 2 and
                    // a single target tuv without this prop.
                    if (iNum > 1) {
                        writeString("\t\t\t<prop type=\"" + AlignType + "\">" + (i+1) + "</prop>\n");
                        bMultipleAligns = true;
                    }
                    if (OutputType.equalsIgnoreCase("TMX")) {
                        writeString("\t\t\t<seg>");
                    }
                    // AdaptForXML returns the text unchanged, so the formatted segment string goes
                    // inside seg exactly as returned.
                    writeString(AdaptForXML(str));
                    if (OutputType.equalsIgnoreCase("TMX")) {
                        writeString("</seg>\n");
                    }
                    writeString("\t\t</tuv>\n");
                } else {
                    writeString(str);
                }
                if (!OutputType.equalsIgnoreCase("TMX")) {
                    writeString("\n");
                }
                // Every non-TMX segment already ends with a newline, so this extra one puts a
                // blank line between consecutive segments of one side.
                if (i != iNum - 1) {
                    writeString("\n");
                }
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     write the alignment properties (preference) used by the aligner package
     */
    int writeAlignProperties(Properties properties, String filename) {
        // Returns 1 on success and 0 on failure, the reverse of OpenAliFile and CloseAliFile.
        try {
            properties.store(new FileOutputStream(filename), null);
        } catch (IOException e) {
            LogPrint.printPure("<b>Could not write align properties file \"" + filename + "\"</b>\n");
            return 0;
        }
        return 1;
    }

    /**
     * Writes a string to the alignment output file.
     */
    private void writeString(String st) throws IOException {
        // The exception is rethrown unchanged, as WriteAliElement does too, so a failed write ends
        // PrintAlignedLines output at that point, and PrintAlignedLines logs it.
        try {
            fAli.write(st);
        } catch (IOException e) {
            throw e;
        }
    }
}
