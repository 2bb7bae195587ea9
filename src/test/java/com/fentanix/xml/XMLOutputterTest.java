package com.fentanix.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLOutputterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String TEXT = "Fa & Co <b> \u00e9 \u2713 \"q\"";

    private File write(boolean replaceEntities) throws Exception {
        File in = folder.newFile("in.xml");
        Files.write(in.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE r [\n<!ENTITY co \"Fa &#38;#38; Co\">\n]>\n"
            + "<r a=\"x &amp; &quot;y&quot;\">&co; &lt;b&gt; \u00e9 \u2713 \"q\"<!--c--></r>").getBytes("UTF-8"));
        Document doc = new SAXBuilder().build(in.toURI().toURL());

        XMLOutputter outputter = new XMLOutputter();
        outputter.setEncoding("ISO-8859-1");
        outputter.preserveSpace(true);
        outputter.setBReplaceEntities(replaceEntities);
        File out = folder.newFile("out" + replaceEntities + ".xml");
        FileOutputStream output = new FileOutputStream(out);
        outputter.output(doc, output);
        output.close();
        return out;
    }

    @Test
    public void roundTripKeepsContentDocTypeAndEntities() throws Exception {
        File out = write(true);
        String written = new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
        assertTrue(written.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"));
        assertTrue(written.contains("<!DOCTYPE r ["));
        assertTrue(written.contains(">&co; &lt;b&gt; \u00e9 &#10003; \"q\"<!--c--></r>"));

        Element root = new SAXBuilder().build(out.toURI().toURL()).getRootElement();
        assertEquals(TEXT, root.getText());
        assertEquals("x & \"y\"", root.getAttributeValue("a"));
    }

    @Test
    public void entitiesStayExpandedWhenReplacementIsOff() throws Exception {
        String written = new String(Files.readAllBytes(write(false).toPath()), "ISO-8859-1");
        assertFalse(written.contains("&co;"));
        assertTrue(written.contains(">Fa &amp; Co &lt;b&gt;"));
    }
}
