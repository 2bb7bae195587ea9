/*
 * Strips characters that XML 1.0 forbids from a file, in place. correctXMLFile reads all the bytes
 * and picks the encoding from a byte order mark or from the declaration's encoding attribute, with
 * UTF-8 otherwise. It cuts out character references whose value isXmlChar rejects and filters the
 * rest of the text through appendAllowed. It rewrites the file only if the result changed.
 */
package com.fentanix.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Repairs an XML file before it is parsed.
 */
public class XmlDocument {

    /**
     * Anchored at the start of the text, so only a declaration that opens the file matches; group
     * 1 is the encoding name.
     */
    private static final Pattern DECLARED_ENCODING = Pattern.compile(
        "^<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");
    /**
     * Group 1 is the reference body, e.g. "&#x1F;" gives "x1F" and "&#12;" gives "12".
     */
    private static final Pattern CHAR_REF = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);");

    public XmlDocument(){
    }

    /**
     * Removes from the file the characters XML 1.0 does not allow (control
     * characters other than tab, line feed and carriage return), written
     * as they are or as character references. The file is rewritten in its
     * own encoding only if something was removed.
     */
    public void correctXMLFile(String fileName) throws IOException {
        File file = new File(fileName);
        byte[] bytes = new byte[(int)file.length()];
        FileInputStream input = new FileInputStream(file);
        int read = 0;
        while(read < bytes.length){
            int n = input.read(bytes, read, bytes.length - read);
            if (n < 0)
                break;
            read += n;
        }
        input.close();

        // the byte order mark is kept as it is
        int bom = 0;
        String encoding = "UTF-8";
        if ((bytes.length >= 3) && ((bytes[0] & 0xFF) == 0xEF) && ((bytes[1] & 0xFF) == 0xBB)
            && ((bytes[2] & 0xFF) == 0xBF)){
            bom = 3;
        } else if ((bytes.length >= 2) && ((bytes[0] & 0xFF) == 0xFE) && ((bytes[1] & 0xFF) == 0xFF)){
            bom = 2;
            encoding = "UTF-16BE";
        } else if ((bytes.length >= 2) && ((bytes[0] & 0xFF) == 0xFF) && ((bytes[1] & 0xFF) == 0xFE)){
            bom = 2;
            encoding = "UTF-16LE";
        } else {
            // ISO-8859-1 maps each byte to one char, so the ASCII declaration can be matched
            // whatever the real encoding is.
            String head = new String(bytes, 0, Math.min(bytes.length, 200), "ISO-8859-1");
            Matcher m = DECLARED_ENCODING.matcher(head);
            if (m.find())
                encoding = m.group(1);
        }

        // Decoding starts after the byte order mark, so it is neither compared nor filtered.
        String text = new String(bytes, bom, bytes.length - bom, encoding);
        StringBuffer result = new StringBuffer(text.length());
        Matcher m = CHAR_REF.matcher(text);
        int last = 0;
        while(m.find()){
            String ref = m.group(1);
            long value;
            try {
                // E.g. "x1F" parses as hex 1F = 31, which is outside every allowed range, so the
                // reference is dropped.
                if (ref.startsWith("x"))
                    value = Long.parseLong(ref.substring(1), 16);
                else
                    value = Long.parseLong(ref);
            } catch (NumberFormatException e) {
                // too long to be a character
                value = -1;
            }
            // Allowed references are not copied here; they stay in the span between last and the
            // next cut and are copied with it.
            if (!isXmlChar(value)){
                appendAllowed(result, text.substring(last, m.start()));
                last = m.end();
            }
        }
        appendAllowed(result, text.substring(last));

        String corrected = result.toString();
        if (corrected.equals(text))
            return;
        FileOutputStream output = new FileOutputStream(file);
        // The byte order mark goes back first, unchanged.
        output.write(bytes, 0, bom);
        output.write(corrected.getBytes(encoding));
        output.close();
    }

    private void appendAllowed(StringBuffer result, String text){
        for(int i=0; i<text.length(); i++){
            char c = text.charAt(i);
            // Surrogates are kept unit by unit: isXmlChar sees single UTF-16 units, and D800–DFFF
            // lies outside its ranges.
            if (Character.isSurrogate(c) || isXmlChar(c))
                result.append(c);
        }
    }

    /**
     * Takes a long so parsed reference values can be tested; the -1 set on overflow fails every
     * range.
     */
    private boolean isXmlChar(long c){
        return (c == 0x9) || (c == 0xA) || (c == 0xD)
            || ((c >= 0x20) && (c <= 0xD7FF))
            || ((c >= 0xE000) && (c <= 0xFFFD))
            || ((c >= 0x10000) && (c <= 0x10FFFF));
    }
}
