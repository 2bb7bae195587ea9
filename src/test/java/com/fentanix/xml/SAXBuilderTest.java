package com.fentanix.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

public class SAXBuilderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void validationErrorIsRecordedNotThrown() throws Exception {
        File in = folder.newFile("invalid.xml");
        Files.write(in.toPath(), ("<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE r [<!ELEMENT r (a)> <!ELEMENT a EMPTY>]>\n"
            + "<r>\n<b/></r>").getBytes("UTF-8"));
        SAXBuilder builder = new SAXBuilder(true, false);

        Document doc = builder.build(in.toURI().toURL());

        assertEquals("r", doc.getRootElement().getName());
        assertTrue(builder.getException() instanceof SAXParseException);
        assertEquals(4, ((SAXParseException) builder.getException()).getLineNumber());
    }
}
