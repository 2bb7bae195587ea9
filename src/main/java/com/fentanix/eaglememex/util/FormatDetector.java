/*
 * Guesses an input file's format and character encoding, and reports them as a numeric code plus
 * names. process tries these in order: a fixed extension case, zip archives judged by their entry
 * names, byte-order marks (which it may strip from the file on disk), an optional extension lookup
 * in EMXProperties, and finally regexes from EMXProperties matched against up to 5120 characters
 * from the start of the file. Results stay in fields (formatId, lastTool, encoding, initFileName
 * and the static kernelFormat), so the getters mean something only after detection or run. run and
 * main wrap this for command-line use and return or exit with the code.
 */
package com.fentanix.eaglememex.util;

import com.fentanix.conversion.FileEncodeConverter;
import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.utilities.ZipArchive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FormatDetector {
    /**
     * Code reported first by run. getXliffPreType sets it to 100 to 103 from the tool history, the
     * content scan sets the matched format's index, extension lookup sets a format.id index or 0,
     * and run sets 50 or 60 for the two office-archive labels. A plain "zip" result leaves the
     * previous value.
     */
    private             int formatId = 100;
    /**
     * Last tool in an xliff document's history; run replaces a null or empty value with the
     * detected format name.
     */
    private       String lastTool = "";
    /**
     * Maps "formatid<n>" to the format name for each configured format with a regex that the last
     * scan reached before returning; getFormatType reads it.
     */
    private Hashtable formatMatch = new Hashtable();
    /**
     * Label returned for xliff documents whose history is empty or whose first tool is empty or
     * null.
     */
    private       String externalXliff = "XLIFF DOCUMENT(External)";
    private XliffDocument doc = null;
    private String originalFileName = "";
    /**
     * process resets this to "UTF-8" on each call; BOM checks, the UTF-16 probe and markup
     * declarations may then change it.
     */
    private String encoding = null;
    /**
     * Set from properties by matchForInitFile or by the extension lookup. process does not reset
     * it, so a value from an earlier call can remain.
     */
    private String initFileName = null;
    
    /**
     * When true, process tries returnFileExtensionFormat before reading any file content.
     */
    private boolean bUseFileExtensions = false;
    /**
     * This, ExternalConverterJarFiles and bExtensionFormat are assigned only when
     * returnFileExtensionFormat finds a matching extension.
     */
    private String JavaMethodString = null;
    private String ExternalConverterJarFiles = null;
    private boolean bExtensionFormat = false;

    private String datatype = null;

    /**
     * Contructor
     */
    public FormatDetector() {
        // Content-based detection only; the extension lookup is skipped.
        bUseFileExtensions = false;
    }

    /**
     * Contructor
     */
    public FormatDetector(boolean bUseFileExtensions) {
        this.bUseFileExtensions = bUseFileExtensions;
    }


    public String returnDataType() {
        return datatype;
    }


    public String  returnJavaMethodString() {
        return JavaMethodString;
    }

    public String returnExternalConverterJarFiles() {
        return ExternalConverterJarFiles;
    }

    public boolean bExtensionFormat() {
        return bExtensionFormat;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public static void usage() {
        System.out.println("\nUsage: java -cp converters.jar com.hscl.eaglememex.util.FormatDetector <input file> [-p properties file]");
    }


    public String getEncoding() {
        return encoding;
    }

    /**
     * Static, so every FormatDetector shares it and each process call clears it. It holds the raw
     * matched format name, for example "xliff" even when process returns a tool name instead.
     */
    private static String kernelFormat = "";

    public static String returnKernelFormat() {
        return kernelFormat;
    }

    public String detection(String fileName) throws EMXException {
        return process(fileName);
    }

    public XliffDocument getXliffDocument() {
        return doc;
    }

    public void setXliffDocument(XliffDocument doc) {
        this.doc = doc;
    }

    public String getFormatType(int id) {
        // Key form matches what process stores, e.g. id 3 gives "formatid3"; ids the last scan did
        // not record return null.
        return (String) formatMatch.get(new StringBuilder().append("formatid").append(id).toString());
    }

    private String getXliffPreType(String fileName)
            throws EMXException {
        LogPrint.println("Open Xliff Document (getXliffPreType) \"" + fileName + "\"");
        // The opened document is kept in doc so callers can reach it through getXliffDocument.
        doc = (XliffDocument) new XliffDocumentImpl(new File(fileName));
        originalFileName = this.doc.getOrignalFileName();
        LogPrint.println("originalFileName (getXliffPreType) \"" + originalFileName + "\"");
        int length = this.doc.getNumberOfHistory();
        // Reset before the history check, so a document with no history reports 100.
        formatId = 100;
        if (length == 0) {
            return externalXliff;
        }
        String tool = this.doc.getFirstTool();
        lastTool = this.doc.getLastTool();
        // Prefix mapping on the last tool: a converter tool gives 101, SEGMENTER gives 102, TM or
        // PT gives 103, and anything else or null leaves 100.
        if (lastTool != null) {
            if ((lastTool.startsWith("SGML2XLIFF"))
                    || (lastTool.startsWith("XML2XLIFF"))
                    || (lastTool.startsWith("HTML2XLIFF"))
                    || (lastTool.startsWith("RTF2XLIFF"))
                    || (lastTool.startsWith("PLAINTEXT2XLIFF"))
                    || (lastTool.startsWith("PHP2XLIFF"))) {
                formatId = 101;
            } else if (lastTool.startsWith("SEGMENTER")) {
                formatId = 102;
            } else if (lastTool.startsWith("TM")) {
                formatId = 103;
            } else if (lastTool.startsWith("PT")) {
                formatId = 103;
            }
        }
        if (tool == null) {
            tool = "";
        }
        // Returns the first tool in the history, while lastTool keeps the last one for run's
        // report.
        return tool.equals("") ? externalXliff : tool;
    }

    private void findEncoding(String buffer, String format)
            throws EMXException {
        // Lowercasing makes the tag search case-insensitive, but any encoding found comes back in
        // lowercase. When nothing is found, encoding keeps its previous value.
        buffer = buffer.toLowerCase();
        if ((format.equals("xml")) || (format.equals("doctrans"))) {
            int index = buffer.indexOf("<?xml ");
            if (index >= 0) {
                // The declaration text runs from after "<?xml " up to the first "?>" in the
                // buffer; its "encoding" attribute value replaces encoding, and a missing value
                // leaves null, which process restores.
                String xmlDecl = buffer.substring(index + "<?xml ".length(), buffer.indexOf("?>"));
                Attributes xmlDeclAttrs = new Attributes(xmlDecl);
                encoding = xmlDeclAttrs.getValue("encoding");
            }
        } else if (format.equals("html")) {
            int index;
            // Walks each "<meta " tag, cut off at the next '>' (character 62); the next search
            // resumes from that '>'. The first tag holding "charset=" ends the loop whether or not
            // a value is taken.
            for (int i = buffer.indexOf("<meta "); i >= 0; i = buffer.indexOf("<meta ", index)) {
                index = buffer.indexOf(62, i);
                if (index < 0) {
                    break;
                }
                String meta = buffer.substring(i, index);
                int k = meta.indexOf("charset=");
                if (k >= 0) {
                    k += "charset=".length();
                    String enc = meta.substring(k);
                    int len = enc.length();
                    // the charset value ends at ';', ' ', '"' or a tab
                    int kk = 0;
                    // Example: content="text/html; charset=iso-8859-1" leaves iso-8859-1" after
                    // "charset=", and the scan stops at the quote, giving "iso-8859-1".
                    for (; kk < len; kk++) {
                        char ch = enc.charAt(kk);
                        if ((ch == ';') ||
                                (ch == ' ') ||
                                (ch == '"') ||
                                (ch == '\t')) {
                            break;
                        }
                    }
                    // An empty value, such as "charset=" followed directly by a quote, leaves
                    // encoding unchanged.
                    if (kk != 0) {
                        encoding = enc.substring(0, kk);
                    }
                    break;
                }
            }
        }
        if (encoding != null) {
            LogPrint.println("Autodect File Encoding", encoding.toUpperCase());
        }
    }

    private void setInitFileName(String fname) {
        initFileName = fname;
    }

    public String getInitFileName() {
        return initFileName;
    }

    /**
     * Sets initFileName from the "<initFormat>default" key, then tries keys "<patternFormat>id1",
     * "id2" and onward until one is missing. The first pattern found anywhere in the lowercased
     * buffer selects "<initFormat>id<n>". A gap in numbering ends the scan, so id3 is never tried
     * if id2 is absent.
     */
    private void matchForInitFile(String buffer, String patternFormat, String initFormat) {
        int id = 1;
        buffer = buffer.toLowerCase();
        // get default init method
        String defaultKey = new StringBuilder().append(initFormat).append("default").toString();
        String defaultFile = EMXProperties.getInstance().getEMXProperty(defaultKey);
        // A missing default key leaves any earlier initFileName in place.
        if (defaultFile != null) {
            setInitFileName(defaultFile);
        }
        String patternID = new StringBuilder().append(patternFormat).append("id").append(id).toString();
        String patternStr = EMXProperties.getInstance().getEMXProperty(patternID);
        while (patternStr != null) {
            patternStr = patternStr.toLowerCase();
            int index = buffer.indexOf(patternStr);
            if (index >= 0) {
                String initFile = EMXProperties.getInstance().getEMXProperty(new StringBuilder().append(initFormat).append("id").append(id).toString());
                // If the matching init key is missing, null replaces the default set above.
                setInitFileName(initFile);
                LogPrint.println(new StringBuilder().append("matchForInitFile patternID=").append(patternID).append("/ \"").append(patternStr).append("\" initFile=\"").append(initFile).append("\"").toString());
                break;
            }
            patternID = new StringBuilder().append(patternFormat).append("id").append(++id).toString();
            patternStr = EMXProperties.getInstance().getEMXProperty(patternID);
        }
    }

    private String returnFileExtensionFormat(String filename) {
        String format = "";
        // The extension is the text after the last dot, e.g. "a.b.properties" gives "properties".
        // It is compared to lowercased formatext.id<n> values without being lowercased itself, so
        // "A.PROPERTIES" does not match.
        String filesparts[] = filename.split("\\.");
        int numparts = filesparts.length;
        // split drops trailing empty strings, so "name." also yields one part and returns "".
        if (numparts < 2) return format;  // does not contain a file extension

        String extension = filesparts[numparts - 1];
        String startformat = "formatext.id";
        int id = 0;
        String patternID = new StringBuilder().append("formatext.id").append(id).toString();
        String datatypeID = new StringBuilder().append("datatype.id").append(id).toString();
        String patternStr = EMXProperties.getInstance().getEMXProperty(patternID);
        while (patternStr != null) {
            patternStr = patternStr.toLowerCase();
            if (patternStr.equals(extension)) {
                // found it - get init.<ext>.id<n>
                // e.g. init.properties.id1

                String initkey = new StringBuilder().append("init.").append(patternStr).append(".id").append(id).toString();
                // Property keys reuse the matched formatext index, e.g. a match at formatext.id1
                // for "properties" reads init.properties.id1 and method.properties.id1.
                initFileName = EMXProperties.getInstance().getEMXProperty(initkey);
                String methodkey = new StringBuilder().append("method.").append(patternStr).append(".id").append(id).toString();
                JavaMethodString = EMXProperties.getInstance().getEMXProperty(methodkey);

                // get format as well
                id = 0;
                String patID = new StringBuilder().append("format.id").append(id).toString();
                String patStr;
                bExtensionFormat = true;
                // id is reset so format.id0 onward can be searched for the same name; the earlier
                // id was already used for the init and method keys.
                patStr = EMXProperties.getInstance().getEMXProperty(patID);

                String extID = "ext.jarfiles";
                ExternalConverterJarFiles = EMXProperties.getInstance().getEMXProperty(extID);

                while (patStr != null) {
                    if (patStr.equals(patternStr)) {
                        // formatId becomes the matching format.id index; if no format.id entry
                        // equals the extension, formatId is 0. Either way the extension string is
                        // returned.
                        formatId = id;
                        return patStr;  // return matching format e.g. "properties" for *.properties
                    }
                    patID = new StringBuilder().append("format.id").append(++id).toString();
                    patStr = EMXProperties.getInstance().getEMXProperty(patID);
                }
                formatId = 0;
                return patternStr;
            }
            patternID = new StringBuilder().append("formatext.id").append(++id).toString();
            patternStr = EMXProperties.getInstance().getEMXProperty(patternID);
        }
        return format;
    }


    private String process(String fileName) throws EMXException {
        // Caps how many characters, not bytes, are kept for pattern matching.
        int maxsize = 5120; // 5 Kbytes
        String format = "";
        kernelFormat = "";
        encoding = "UTF-8";

        // old WordPerfect format is recognised by its extension only
        if (fileName.endsWith(".wpd")) return "wpd";


        // determing if we have an OpenOffice/other ZIP file

        boolean bIsArchive = ZipArchive.isArchive(fileName);

        // Archives never reach the BOM or content checks. They return one of two office labels
        // when the expected entries exist, and "zip" otherwise.
        if (bIsArchive) {
            try {
                if (bIsArchive) {
                    Vector fileNames = ZipArchive.getArchiveFileNames(fileName);
                    if (fileNames.size() > 0) {
                        // Examine compress files
                        String[] oofiles = {"content.xml", "meta.xml", "settings.xml", "styles.xml"};

                        // The list is fetched a second time, and only this copy is normalised and
                        // searched.
                        Vector zipFiles = ZipArchive.getArchiveFileNames(fileName);

                        // convert zipFiles folder separator to "/" to be able to mach with filenames
                        for (int i = 0; i < zipFiles.size(); i++) {
                            String fi = (String) zipFiles.get(i);
                            // Backslash separators become "/" so an entry stored as
                            // "word\document.xml" still equals "word/document.xml".
                            fi = fi.replaceAll("\\\\", "/");
                            zipFiles.set(i, fi);
                        }

                        // All four names must appear as top-level entries for the first label;
                        // otherwise the single "word/document.xml" entry is checked.
                        boolean bIsOpenOffice = true;
                        for (int i = 0; i < oofiles.length; i++) {
                            if (!zipFiles.contains(oofiles[i])) {
                                bIsOpenOffice = false;
                                break;
                            }
                        }

                        // if we did not get a match, check if it is a Word document
                        if (bIsOpenOffice) {
                            return "OpenOffice";

                        } else {
                            String[] wwfiles = {"word/document.xml"};

                            boolean bIsWinWord = true;
                            for (int i = 0; i < wwfiles.length; i++) {
                                if (!zipFiles.contains(wwfiles[i])) {
                                    bIsWinWord = false;
                                    break;
                                }
                            }

                            if (bIsWinWord) {
                                return "WinWord";
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure while listing entries is treated as a plain zip rather than an
                // error.
                ex.printStackTrace();
                return "zip";
            }

            // if we did not get a match, return "zip" and process as a binary
            return "zip";
        }
        String bomformat = FileEncodeConverter.determineBOMFromFile(fileName);
        LogPrint.println(new StringBuilder().append("bomformat = \"").append(bomformat).append("\"").toString());
        // Three paths: a label without "-Nobom" and starting with UTF16 or UTF-16 becomes the
        // encoding and the BOM stays; any other label except exactly "Nobom" has its BOM stripped
        // from the file; "Nobom" itself triggers a UTF-16 probe.
        if (bomformat.indexOf("-Nobom") == -1) {
            // no "-Nobom" suffix - remove a BOM if there is one
            if ((bomformat.startsWith("UTF16")) || (bomformat.startsWith("UTF-16"))) {
                encoding = bomformat;
            } else if (!bomformat.equalsIgnoreCase("Nobom")) {
                // remove BOM using input file
                String newfilename = FileEncodeConverter.removeBOMFromFile(fileName);

                // The stripped copy replaces the input on disk, so the caller's file is changed.
                // The original is deleted first because File.renameTo onto an existing file can
                // fail on some platforms. If either file is missing, nothing is replaced and
                // nothing is logged.
                File fbom = new File(fileName);
                File fnobom = new File(newfilename);
                if (fbom.exists() && fnobom.exists()) {
                    boolean success = fbom.delete();
                    if (success) {
                        // rename back to input fileName
                        success = fnobom.renameTo(fbom);
                        if (!success) {
                            LogPrint.println(new StringBuilder().append("Could not rename ").append(newfilename).append(" to ").append(fileName).toString());
                        } else {
                            LogPrint.println(new StringBuilder().append("BOM removed - ").append(bomformat).toString());
                        }
                    } else {
                        LogPrint.println(new StringBuilder().append("Could not remove - ").append(fileName).append(" for removing BOM...").toString());
                    }
                }
            } else {
                // NoBom, check for UNICODE encoding
                String utf16check = FileEncodeConverter.checkUTF16Normal(fileName);
                // matches needs the whole string, e.g. "UTF-16LE-Nobom" becomes "UTF-16LE"; any
                // other probe result keeps "UTF-8".
                if (utf16check.matches("UTF-16.*Nobom")) {
                    utf16check = utf16check.replaceAll("-Nobom", "");
                    encoding = utf16check;
                }
            }

        } else {  // Nobom
            // has a "-Nobom" suffix
            if (bomformat.matches("UTF-16.*Nobom")) {
                bomformat = bomformat.replaceAll("-Nobom", "");
                encoding = bomformat;
            }
        }
        try {
            //  detect file format, using file extension, or other means
            if (bUseFileExtensions) {
                format = returnFileExtensionFormat(fileName);
                kernelFormat = format;
                if (!format.equals("")) { //File could be detected
                    return format;
                }
            }

            FileInputStream inf = new FileInputStream(fileName);
            InputStreamReader inFile;
            // A "-Nobom" label always decides the reader's charset, e.g. "UTF-8-Nobom" gives
            // "UTF-8". An unsupported name throws UnsupportedEncodingException, an IOException,
            // which the catch below turns into error 1110.
            if (bomformat.indexOf("-Nobom") != -1) {
                encoding = bomformat.replaceAll("-Nobom", "");
                inFile = new InputStreamReader(inf, encoding);
            } else {
                if ((encoding == null) || (encoding == "")) {
                    inFile = new InputStreamReader(inf);

                } else {
                    inFile = new InputStreamReader(inf, encoding);
                }
            }
            LogPrint.println(new StringBuilder().append("Detect File Format").append(fileName).append(" using encoding ").append(encoding).toString());
            int i = 0;
            byte[] buff = new byte[maxsize];
            int[] buffiread = new int[maxsize];
            int iread;
            // Keeps up to maxsize characters, skipping any whose low byte is 10 or 13. buff stores
            // each character truncated to a byte, and buffiread keeps the full character value for
            // the signature checks.
            while ((iread = inFile.read()) != -1 && i < maxsize) {
                byte nByte = (byte) iread;
                if ((nByte != 10) && (nByte != 13)) {
                    buffiread[i] = iread;
                    buff[(i++)] = nByte;
                }
            }
            inFile.close();
            String buffer = "";
            // For UTF-16 encodings the buffer is instead the whole file re-read line by line and
            // joined without line breaks, with no size cap. Other encodings rebuild text from the
            // truncated bytes using the platform default charset.
            if ((encoding != null) && ((encoding.equals("UTF-16")) || (encoding.equals("UTF-16LE")) || (encoding.equals("UTF-16BE")))) {
                String line = "";
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), encoding));

                while ((line = in.readLine()) != null) {
                    buffer = new StringBuilder().append(buffer).append(line).toString();
                }
                in.close();
            } else {
                buffer = new String(buff, 0, i);
            }
            // If fewer than three characters were kept, the logged slots show the arrays' zero
            // defaults.
            LogPrint.println(new StringBuilder().append("UTF-8 Header? byte: \"").append(buff[0]).append("/").append(buff[1]).append("/").append(buff[2]).append("/").append("\"  i=").append(i).toString());
            LogPrint.println(new StringBuilder().append("UTF-8 Header? int:  \"").append(buffiread[0]).append("/").append(buffiread[1]).append("/").append(buffiread[2]).append("/ ").append("\"  i=").append(i).toString());

            int id = 0;
            String regex = null;
            // Formats are numbered from id 0 until getFormat returns null. Format 0 is recorded
            // but never matched, and serves as the fallback at the end.
            format = EMXProperties.getInstance().getFormat(id);
            while (format != null) {
                regex = EMXProperties.getInstance().getFormatPattern(format);
                LogPrint.println(new StringBuilder().append("Format \"").append(format).append("\" regex= \"").append(regex).append("\"").toString());

                if (regex != null) {
                    formatMatch.put(new StringBuilder().append("formatid").append(id).toString(), format); //Remember every configured format
                    if (id == 0) {
                        format = EMXProperties.getInstance().getFormat(++id);
                        continue;
                    } else {
                        boolean found = false;
                        try {
                            // This format uses fixed leading-character signatures instead of its
                            // regex. Each is tested against the truncated bytes or the full
                            // character values. The arrays are maxsize long, so reading index 2 is
                            // valid even when only one character was kept.
                            if ((format.equals("winword")) && (i >= 1)) {
                                int first = buff[0];  // read from byte[] array
                                int second = buff[1];
                                if ((first == -48) && (second == -49)) {  // normal
                                    found = true;
                                } else if ((buffiread[0] == 208) && (buffiread[1] == 207)) {
                                    found = true;
                                } else if ((buffiread[0] == -3) && (buffiread[1] == -3) && (buffiread[2] == 17)) {
                                    found = true;
                                } else if ((first == -3) && (second == -317)) {
                                    found = true;
                                } else if ((buffiread[0] == 65533) && (buffiread[1] == 65533) && (buffiread[2] == 17)) {
                                    found = true;
                                }
                            } else {
                                // Flag 10 is CASE_INSENSITIVE plus MULTILINE. matches() must cover
                                // the whole buffer, so a configured regex needs leading and
                                // trailing wildcards; without DOTALL this still works because line
                                // breaks were removed above.
                                Pattern fmPattern = Pattern.compile(regex, 10);
                                Matcher fmMatcher = fmPattern.matcher(buffer);
                                found = fmMatcher.matches();
                            }
                        } catch (PatternSyntaxException pexc) {
                            // A malformed regex prints its message and the scan moves on to the
                            // next format.
                            System.out.print(pexc.getMessage());
                            format = EMXProperties.getInstance().getFormat(++id);
                            continue;
                        }

                        // The first format in id order that matches wins.
                        if (found) {
                            kernelFormat = format;
                            formatId = id;
                            LogPrint.println("File Format", format.toUpperCase());
                            if (format.equals("xliff")) {
                                // For xliff the return value is the creating tool's name or the
                                // external label, and getXliffPreType replaces formatId with 100
                                // to 103.
                                format = getXliffPreType(fileName);
                                LogPrint.println("Created by", format);
                                return format;
                            }
                            if ((format.equals("html")) || (format.equals("doctrans")) || (format.equals("xml")) || (format.equals("sgml"))) {
                                // The declared encoding can replace the BOM-based one, e.g.
                                // encoding="iso-8859-1" leaves "iso-8859-1". A declared utf-16 is
                                // kept only if it equals the previous value, so a BOM-derived
                                // "UTF-16LE" survives. findEncoding has no sgml case, so sgml
                                // keeps the previous encoding.
                                String oldEncoding = encoding;
                                findEncoding(buffer, format);
                                if (encoding == null) {
                                    encoding = oldEncoding;
                                } else if (encoding.equals("utf-16")) {
                                    encoding = encoding.toUpperCase();
                                    if (!oldEncoding.equals(encoding)) {
                                        encoding = oldEncoding;
                                    }
                                }
                                if (format.equals("html")) {
                                    // Each markup format looks up its own pattern and init key
                                    // families for initFileName.
                                    matchForInitFile(buffer, "pattern.html.", "init.html.");
                                } else if ((format.equals("xml")) || (format.equals("doctrans"))) {
                                    matchForInitFile(buffer, "pattern.xml.", "init.xml.");
                                } else if (format.equals("sgml")) {
                                    matchForInitFile(buffer, "pattern.sgml.", "init.sgml.");
                                }
                                return format;
                            }
                            return format; //file format was detected
                        }
                    }
                }
                format = EMXProperties.getInstance().getFormat(++id);
            }

        } catch (IOException exc) {
            exc.printStackTrace();
            // Failures to open or read the file, including an unsupported charset name, become
            // EMXException "1110".
            throw new EMXException("1110", new String[]{"__FILE__", exc.getMessage()});
        }
        // With no match, the result is the name configured as format 0, which process recorded
        // under "formatid0".
        formatId = 0;
        format = getFormatType(0);
        LogPrint.println("File Format", format.toUpperCase());
        return format;
    }

    /**
     * args[0] is the input file; "-p <path>" constructs EMXProperties from that path and other
     * arguments are ignored. The constructed object is not kept, so the getInstance check below
     * decides whether properties are available. Returns six strings on success, or an ErrorHandler
     * vector.
     */
    public Vector run(String[] args) {
        LogPrint.printVersion("Format Detecter", "version 3.0 from 09-09-2008");
        String inFile = args[0];
        originalFileName = inFile;
        Vector vector = new Vector();

        for (int i = 1; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-p")) {
                if (i + 1 >= args.length) {
                    usage();
                    ErrorHandler err = new ErrorHandler("002");
                    return err.vecUsageError();
                } else {
                    try {
                        new EMXProperties(args[(++i)]);
                    } catch (EMXException ex) {
                        ErrorHandler err = new ErrorHandler("002");
                        return err.vecExceptionError(ex);
                    }
                }
            }
        }
        if (EMXProperties.getInstance() == null) {
            ErrorHandler err = new ErrorHandler("002");
            String errorCode = "0021330";
            return err.vecError(errorCode, "CANNOT OPEN EAGLE PROPERTIES FILE");
        }
        try {
            String format = detection(inFile);
            // Non-xliff files have no tool history, so the detected format name is reported in
            // this slot.
            if ((lastTool == null) || lastTool.equals("")) {
                lastTool = format;
            }
            LogPrint.println("Format", new StringBuilder().append(formatId).append(" - ").append(lastTool).toString());
            LogPrint.println("Original File Name", originalFileName);
            // The two office-archive labels get their own codes here, overriding whatever formatId
            // held.
            if (format.equals("OpenOffice")) {
                formatId = 50;
            }
            if (format.equals("WinWord")) {
                formatId = 60;
            }
            // Order: code, original file name (the name recorded inside an xliff document, else
            // the input path), tool, returned format, raw matched format, encoding.
            vector.add(Integer.toString(formatId));
            vector.add(originalFileName);
            vector.add(lastTool);
            vector.add(format);
            vector.add(kernelFormat);
            vector.add(this.encoding);

            for (int i = 0; i < vector.size(); i++) {
                LogPrint.printlnPure((String) vector.get(i));
            }
            return vector;
        } catch (EMXException ex) {
            ErrorHandler err = new ErrorHandler("002");
            ex.printStackTrace();
            return err.vecExceptionError(ex);
        }
    }

    protected String getOriginalFileName() {
        return originalFileName;
    }

    /**
     * Format Code Number
     */
    public int getFormatCode() {
        return formatId;
    }

    /**
     * Format Name
     */
    protected String getFormatName() {
        return lastTool;
    }


    /**
     * Detection
     */
    public static Vector detect(String[] args) {
        // Runs without extension lookup. A first element below 500 is treated as success and
        // rebuilt as three strings: code, lastTool and original file name. Otherwise the original
        // file name is appended to run's vector.
        FormatDetector formatDect = new FormatDetector();
        Vector vector = formatDect.run(args);
        int formatCode = Integer.parseInt((String) vector.get(0));
        if (formatCode < 500) {
            vector = new Vector();
            vector.add(Integer.toString(formatCode));
            vector.add(formatDect.getFormatName());
            vector.add(formatDect.getOriginalFileName());
        } else {
            ErrorHandler err = new ErrorHandler("002");
            vector.add(formatDect.getOriginalFileName());
        }
        return vector;
    }

    /**
     * Main
     */
    public static void main(String[] args) {
        // With no arguments, prints usage and exits with status 999.
        if (args.length == 0) {
            usage();
            System.exit(999);
        }
        boolean useFormatExtension = false;
        // Exactly three arguments, such as "in.xml -p emx.properties", turn on extension lookup;
        // run reads only the -p pair.
        if (args.length == 3) {
            useFormatExtension = true;
        }
        FormatDetector formatDect = new FormatDetector(useFormatExtension);
        formatDect.setEncoding("UTF-8");
        Vector vector = formatDect.run(args);
        int formatCode = Integer.parseInt((String) vector.get(0));
        // The process exit status is the format code from run's first element.
        System.exit(formatCode);
    }
}
