package com.fentanix.xml;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElementTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void removeChildRemovesAdjacentMatches() throws Exception {
        File in = folder.newFile("tu.xml");
        Files.write(in.toPath(), "<tu><prop/><prop/><tuv/><prop/></tu>".getBytes("UTF-8"));
        Element tu = new SAXBuilder().build(in.toURI().toURL()).getRootElement();

        tu.removeChild("prop");

        assertEquals(0, tu.getChildren("prop").size());
        assertEquals(1, tu.getChildren().size());
    }
}
