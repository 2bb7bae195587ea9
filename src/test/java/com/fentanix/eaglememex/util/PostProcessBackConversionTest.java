package com.fentanix.eaglememex.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PostProcessBackConversionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * both pair forms apply, character references in the exchange file are decoded, and lines
	 * without a pair are skipped
	 */
	@Test
	public void exchangeFileIsAppliedInPlace() throws Exception {
		File doc = folder.newFile("doc.txt");
		Files.write(doc.toPath(), "Price: 10 EUR\nColour\n".getBytes("UTF-8"));
		File exchange = folder.newFile("exchange.txt");
		// Pairs split on "!==!" as well as on "=". The character reference must arrive as its
		// character, and a line with no separator or an empty line changes nothing.
		Files.write(exchange.toPath(), "EUR!==!&#8364;\nno pair here\n\nColour=Color\n".getBytes("UTF-8"));
		// The arguments are the document, the target language and the exchange file. The document
		// is rewritten in place.
		PostProcessBackConversion.main(new String[] {doc.getPath(), "de", exchange.getPath()});
		assertEquals("Price: 10 \u20ac\nColor\n", new String(Files.readAllBytes(doc.toPath()), "UTF-8"));
	}
}
