/*
 * Writes a wrapped DOM document to a stream in a chosen character encoding. output first makes the
 * encoder and collects the plain-text entities of the internal subset, because writeText and
 * writeEscaped read both; it then writes the declaration, the document type and each top-level
 * node, each followed by a newline. In text nodes, a run equal to an entity value is written back
 * as a reference to that entity, trying the longest value first.
 */
package com.fentanix.xml;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes a Document as XML: the XML declaration with the encoding, the
 * document type as it was read, then the nodes as they are (no indenting).
 * Characters the encoding cannot hold are written as character references.
 */
public class XMLOutputter {

    /**
     * Matches general internal entities only: a name starting with '%' is a parameter entity and
     * is skipped, and a SYSTEM or PUBLIC declaration has no quoted literal after the name. Group 2
     * or 3 holds the value, depending on its quotes.
     */
    private static final Pattern ENTITY_DECL = Pattern.compile(
        "<!ENTITY\\s+([^\\s%]\\S*)\\s+(?:\"([^\"]*)\"|'([^']*)')\\s*>");
    /**
     * Group 1 is the text between '&' and ';': a hexadecimal or decimal character reference, or an
     * entity name.
     */
    private static final Pattern REF = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[^;&\\s]+);");

    /**
     * Used both as the name in the XML declaration and for the charset, so the two always agree.
     */
    private String encoding = "UTF-8";
    private boolean bReplaceEntities = true;

    /**
     * Set anew by each output call; writeEscaped needs it, so nothing can be written before output
     * starts.
     */
    private CharsetEncoder encoder;
    // internal entities whose value is plain text, longest value first
    private Vector entityNames;
    /**
     * Parallel to entityNames: the same index holds a name and its value.
     */
    private Vector entityValues;

    public XMLOutputter(){
    }

    /**
     * @param preserve always true: text nodes are written as they are
     */
    public void preserveSpace(boolean preserve){
    }

    /**
     * An unknown charset name is only reported when output runs.
     */
    public void setEncoding(String encoding){
        this.encoding = encoding;
    }

    /**
     * @param replace true writes text equal to the value of an entity
     * declared in the document's internal subset as a reference to it
     */
    public void setBReplaceEntities(boolean replace){
        this.bReplaceEntities = replace;
    }

    /**
     * Flushes but does not close the stream; the caller closes it.
     */
    public void output(Document doc, OutputStream out) throws IOException {
        Charset charset;
        try {
            // Charset.forName throws IllegalArgumentException subclasses; turning them into
            // UnsupportedEncodingException lets callers handle only IOException.
            charset = Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(encoding);
        }
        encoder = charset.newEncoder();
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, charset));

        org.w3c.dom.Document document = doc.getDocument();
        // Must run before any text node is written, because writeText reads the entity lists.
        collectEntities(document.getDoctype());

        writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\""
                + (document.getXmlStandalone() ? " standalone=\"yes\"" : "") + "?>\n");
        NodeList list = document.getChildNodes();
        for(int i=0; i<list.getLength(); i++){
            Node n = list.item(i);
            if (n.getNodeType() == Node.DOCUMENT_TYPE_NODE)
                writeDocType(writer, (DocumentType)n);
            else
                writeNode(writer, n);
            writer.write("\n");
        }
        writer.flush();
    }

    private void writeDocType(Writer writer, DocumentType doctype) throws IOException {
        writer.write("<!DOCTYPE " + doctype.getName());
        if (doctype.getPublicId() != null){
            writer.write(" PUBLIC \"" + doctype.getPublicId() + "\" \"" + doctype.getSystemId() + "\"");
        } else if (doctype.getSystemId() != null){
            writer.write(" SYSTEM \"" + doctype.getSystemId() + "\"");
        }
        String subset = doctype.getInternalSubset();
        // A subset of only whitespace is left out, so no empty brackets are written.
        if ((subset != null) && (subset.trim().length() > 0)){
            writer.write(" [\n" + subset.trim() + "\n]");
        }
        writer.write(">");
    }

    private void writeNode(Writer writer, Node n) throws IOException {
        switch(n.getNodeType()){
            case Node.ELEMENT_NODE :
                writer.write("<" + n.getNodeName());
                NamedNodeMap atts = n.getAttributes();
                for(int i=0; i<atts.getLength(); i++){
                    Attr a = (Attr)atts.item(i);
                    writer.write(" " + a.getName() + "=\"");
                    // Attribute values are escaped more strictly, so that quotes, newlines and
                    // tabs survive attribute-value normalisation on the next read.
                    writeEscaped(writer, a.getValue(), true);
                    writer.write("\"");
                }
                // An element without children becomes an empty-element tag, so "<seg></seg>" is
                // written as "<seg/>".
                if (!n.hasChildNodes()){
                    writer.write("/>");
                    break;
                }
                writer.write(">");
                NodeList list = n.getChildNodes();
                for(int i=0; i<list.getLength(); i++){
                    writeNode(writer, list.item(i));
                }
                writer.write("</" + n.getNodeName() + ">");
                break;

            case Node.TEXT_NODE :
                // Only text nodes go through entity replacement; CDATA sections, comments and
                // instructions are written unchanged.
                writeText(writer, n.getNodeValue());
                break;

            case Node.CDATA_SECTION_NODE :
                writer.write("<![CDATA[" + n.getNodeValue() + "]]>");
                break;

            case Node.ENTITY_REFERENCE_NODE :
                // A reference the parser did not expand is kept as a reference.
                writer.write("&" + n.getNodeName() + ";");
                break;

            case Node.COMMENT_NODE :
                writer.write("<!--" + n.getNodeValue() + "-->");
                break;

            case Node.PROCESSING_INSTRUCTION_NODE :
                String data = n.getNodeValue();
                if ((data == null) || data.equals(""))
                    writer.write("<?" + n.getNodeName() + "?>");
                else
                    writer.write("<?" + n.getNodeName() + " " + data + "?>");
                break;
        }
    }

    private void writeText(Writer writer, String text) throws IOException {
        // With replacement off, or with no usable entity, only the basic escaping applies.
        if (!bReplaceEntities || entityNames.isEmpty()){
            writeEscaped(writer, text, false);
            return;
        }
        // Greedy scan: at each position the values are tried in list order, longest first, so the
        // longest match wins. With entities a="ab" and b="abc", the text "abcd" is written as
        // "&b;d".
        StringBuffer plain = new StringBuffer();
        int i = 0;
        while(i < text.length()){
            int k = 0;
            while((k < entityValues.size()) && !text.startsWith((String)entityValues.get(k), i))
                k++;
            if (k < entityValues.size()){
                // Pending plain text is escaped and flushed before the reference, so the output
                // keeps text order.
                writeEscaped(writer, plain.toString(), false);
                plain.setLength(0);
                writer.write("&" + entityNames.get(k) + ";");
                i += ((String)entityValues.get(k)).length();
            } else {
                plain.append(text.charAt(i));
                i++;
            }
        }
        writeEscaped(writer, plain.toString(), false);
    }

    private void writeEscaped(Writer writer, String text, boolean attribute) throws IOException {
        int length = text.length();
        for(int i=0; i<length; i++){
            char c = text.charAt(i);
            switch(c){
                case '&' :
                    writer.write("&amp;");
                    break;
                case '<' :
                    writer.write("&lt;");
                    break;
                case '>' :
                    writer.write("&gt;");
                    break;
                case '\r' :
                    // A carriage return is written as a reference, so that line-end normalisation
                    // on reading does not turn it into a newline.
                    writer.write("&#13;");
                    break;
                case '"' :
                    // In text content, quotes, newlines and tabs stay literal; only attributes
                    // need references for them.
                    writer.write(attribute ? "&quot;" : "\"");
                    break;
                case '\n' :
                    writer.write(attribute ? "&#10;" : "\n");
                    break;
                case '\t' :
                    writer.write(attribute ? "&#9;" : "\t");
                    break;
                default :
                    // A surrogate pair is checked as one string because the encoder cannot judge
                    // half a character. U+1F600 that the charset cannot hold becomes "&#128512;".
                    if (Character.isHighSurrogate(c) && (i+1 < length)){
                        String pair = text.substring(i, i+2);
                        if (encoder.canEncode(pair))
                            writer.write(pair);
                        else
                            writer.write("&#" + pair.codePointAt(0) + ";");
                        i++;
                    } else if (encoder.canEncode(c)){
                        writer.write(c);
                    } else {
                        // For example, 'é' under US-ASCII is written as "&#233;".
                        writer.write("&#" + (int)c + ";");
                    }
            }
        }
    }

    // reads the plain text entities of the internal subset
    private void collectEntities(DocumentType doctype){
        // The lists are rebuilt on each call, so entities of an earlier document do not carry
        // over.
        entityNames = new Vector();
        entityValues = new Vector();
        if ((doctype == null) || (doctype.getInternalSubset() == null))
            return;
        Matcher m = ENTITY_DECL.matcher(doctype.getInternalSubset());
        while(m.find()){
            String name = m.group(1);
            String value = (m.group(2) != null) ? m.group(2) : m.group(3);
            // character references are expanded in the literal, the rest when referenced;
            // a '<' left by the first step is markup
            value = expandReferences(value, false);
            // A value holding markup cannot match a single text node, so it is skipped.
            if (value.indexOf('<') != -1)
                continue;
            // The second pass expands the predefined entities; the result is null when the value
            // refers to any other entity.
            value = expandReferences(value, true);
            // An empty value would match at every position in writeText without advancing the
            // scan, so it is skipped. For a duplicate name the first declaration is kept, as XML
            // requires.
            if ((value == null) || value.equals("") || entityNames.contains(name))
                continue;
            int k = 0;
            // The insertion keeps values in descending length; a value of equal length goes after
            // the earlier ones, so declaration order decides ties.
            while((k < entityValues.size()) && (((String)entityValues.get(k)).length() >= value.length()))
                k++;
            entityNames.add(k, name);
            entityValues.add(k, value);
        }
    }

    // null when the text refers to an entity other than the predefined ones
    private String expandReferences(String text, boolean predefined){
        StringBuffer result = new StringBuffer();
        Matcher m = REF.matcher(text);
        int last = 0;
        while(m.find()){
            result.append(text.substring(last, m.start()));
            String ref = m.group(1);
            if (ref.startsWith("#x")){
                result.appendCodePoint(Integer.parseInt(ref.substring(2), 16));
            } else if (ref.startsWith("#")){
                result.appendCodePoint(Integer.parseInt(ref.substring(1)));
            } else if (!predefined){
                // In the first pass, named references stay as written and only character
                // references are expanded.
                result.append(m.group());
            } else if (ref.equals("amp")){
                result.append('&');
            } else if (ref.equals("lt")){
                result.append('<');
            } else if (ref.equals("gt")){
                result.append('>');
            } else if (ref.equals("quot")){
                result.append('"');
            } else if (ref.equals("apos")){
                result.append('\'');
            } else {
                return null;
            }
            last = m.end();
        }
        result.append(text.substring(last));
        return result.toString();
    }
}
