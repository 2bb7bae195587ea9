package com.fentanix.converters;

import static org.junit.Assert.assertEquals;

import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.winword.winWordConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Documents of every format through Converters.run(Hashtable) with a message built as main
 * builds it: CONV (CONV,SEG where the converter does not segment), targets, BACK.
 */
public class ConvertersFormatsTest {

	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE doc [\n<!ENTITY company 'Fentanix Inc.'>\n]>\n"
			+ "<doc>\n"
			+ "\t<p>Made by &company; with <b>bold</b> text. The %s.</p>\n"
			+ "\t<img alt=\"A %s\" src=\"house.png\"/>\n"
			+ "\t<code translate=\"no\">red house</code>\n"
			+ "</doc>\n";

	private static final String CONTENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
			+ " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"><office:body><office:text>"
			+ "<text:p>Hello <text:span>bold</text:span> %s. Second sentence.</text:p>"
			+ "</office:text></office:body></office:document-content>\n";

	private static final String DOCUMENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body><w:p>"
			+ "<w:r><w:t>Hello </w:t></w:r><w:r><w:rPr><w:b/></w:rPr><w:t>bold</w:t></w:r>"
			+ "<w:r><w:t xml:space=\"preserve\"> %s. Second sentence.</w:t></w:r></w:p></w:body></w:document>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * @return the message as main builds it: every allowed key "", then the given pairs
	 */
	private static Hashtable message(String[] pairs) {
		Hashtable message = new Hashtable();
		Converters.initMessage(message);
		for (int i = 0; i < pairs.length; i += 2) {
			message.put(pairs[i], pairs[i + 1]);
		}
		return message;
	}

	private File write(String name, String content) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Converts the document in the given phases, gives each trans-unit of the segmented XLIFF
	 * its source with "from" replaced by "to" as approved German target, and converts it back.
	 * @return the document converted back
	 */
	private static File convertAndBack(File source, String phase, String from, String to) throws Exception {
		String path = source.getPath();
		Vector result = Converters.run(message(new String[] {"phase", phase, "sourcefile", path,
				"xlifffile", path + ".xlf", "segfile", path + ".seg", "sklfile", path + ".skl",
				"sourcelang", "en", "sourcecharset", "UTF-8"}));
		assertEquals(result.toString(), "0", result.get(0));

		XliffDocumentImpl xliff = new XliffDocumentImpl(new File(path + ".seg"));
		for (Iterator units = xliff.getTransUnitElementList().iterator(); units.hasNext();) {
			Element unit = (Element) units.next();
			Element target = new Element("target");
			target.setAttribute("lang", "de", Namespace.XML_NAMESPACE);
			List content = unit.getChild("source").getContent();
			for (int i = 0; i < content.size(); i++) {
				Content node = (Content) content.get(i);
				target.addContent(node instanceof Text ? new Text(((Text) node).getText().replace(from, to))
						: (Content) node.clone());
			}
			unit.addContent(target);
			unit.setAttribute("approved", "yes");
		}
		xliff.storeAs(new File(path + ".trans"));

		result = Converters.run(message(new String[] {"phase", "BACK", "sourcefile", path + ".trans",
				"sklfile", path + ".skl", "backfile", path + ".back", "targetlang", "de",
				"targetcharset", "UTF-8"}));
		assertEquals(result.get(0) + " " + result.get(1), "0", result.get(0));
		return new File(path + ".back");
	}

	/**
	 * The translated XML document comes back with its entity, inline element and untranslated
	 * parts as they were; the attribute is translated, the translate="no" element is not.
	 */
	@Test
	public void xmlComesBackWithItsMarkup() throws Exception {
		File xml = write("a.xml", String.format(XML, "red house", "red house"));
		assertEquals(String.format(XML, "rotes Haus", "rotes Haus"), read(convertAndBack(xml, "CONV", "red house", "rotes Haus")));
	}

	/**
	 * An OpenOffice text and a Word document come back translated as archives with their other
	 * parts as they were.
	 */
	@Test
	public void officeDocumentsComeBackTranslated() throws Exception {
		String styles = "<?xml version=\"1.0\"?><office:document-styles xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"/>";
		File odt = zip("a.odt", new String[] {"mimetype", "application/vnd.oasis.opendocument.text",
				"content.xml", String.format(CONTENT, "world"), "meta.xml", styles.replace("styles", "meta"),
				"settings.xml", styles.replace("styles", "settings"), "styles.xml", styles});
		File back = convertAndBack(odt, "CONV", "world", "Welt");
		assertEquals(String.format(CONTENT, "Welt"), entry(back, "content.xml"));
		assertEquals(styles, entry(back, "styles.xml"));

		File docx = zip("a.docx", new String[] {"[Content_Types].xml", "<Types/>",
				"word/document.xml", String.format(DOCUMENT, "world")});
		back = convertAndBack(docx, "CONV", "world", "Welt");
		assertEquals(String.format(DOCUMENT, "Welt"), entry(back, "word/document.xml"));
		assertEquals("<Types/>", entry(back, "[Content_Types].xml"));
	}

	/**
	 * An office converter given a document of another kind keeps its own error code.
	 */
	@Test
	public void officeConverterKeepsItsErrorCode() throws Exception {
		File odt = zip("b.odt", new String[] {"content.xml", String.format(CONTENT, "world"),
				"meta.xml", "<a/>", "settings.xml", "<a/>", "styles.xml", "<a/>"});
		Hashtable table = new Hashtable();
		table.put("source", odt.getPath());
		table.put("xliff", odt.getPath() + ".seg");
		assertEquals("3510", winWordConverter.run(table).get(0));
	}

	/**
	 * Plain text, RTF (both segmented by the segmenter), HTML, PHP and MIF come back translated.
	 */
	@Test
	public void textFormatsComeBackTranslated() throws Exception {
		String text = "Hello world. Second sentence.\n\nAnother paragraph.\n";
		File file = write("a.txt", text);
		assertEquals(text.replace("world", "Welt"), read(convertAndBack(file, "CONV,SEG", "world", "Welt")));

		String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Times;}}\\pard Hello {\\b bold} world. Second sentence.\\par\n}";
		file = write("a.rtf", rtf);
		assertEquals(rtf.replace("world", "Welt"), read(convertAndBack(file, "CONV,SEG", "world", "Welt")));

		String html = "<html><head><title>Page</title></head>\n<body><p>Hello <b>bold</b> world. Second&nbsp;one &amp; more.</p></body></html>\n";
		file = write("a.html", html);
		assertEquals(html.replace("world", "Welt"), read(convertAndBack(file, "CONV", "world", "Welt")));

		String php = "<html><body>\n<?php echo $world > 1; ?>\n<p>Hello world. Second one.</p></body></html>\n";
		file = write("a.php", php);
		assertEquals(php.replace("Hello world", "Hello Welt"), read(convertAndBack(file, "CONV", "world", "Welt")));

		String mif = "<MIFFile 9.00> # Generated\n<TextFlow \n <Para \n  <ParaLine \n   <String `Hello world.'>\n"
				+ "  >\n >\n>\n# End of MIFFile\n";
		file = write("a.mif", mif);
		assertEquals(mif.replace("world", "Welt"), read(convertAndBack(file, "CONV", "world", "Welt")));
	}

	/**
	 * An apostrophe in a double-quoted attribute value does not hide the rest of the HTML page.
	 */
	@Test
	public void htmlApostropheInQuotedAttribute() throws Exception {
		String html = "<html><body><p title=\"Don't\">Hello world.</p></body></html>\n";
		File file = write("q.html", html);
		assertEquals(html.replace("world", "Welt"), read(convertAndBack(file, "CONV", "world", "Welt")));
	}

	/**
	 * The translatable attribute of an HTML tag that has only this attribute comes back translated.
	 */
	@Test
	public void htmlSingleAttributeIsTranslated() throws Exception {
		String html = "<html><body><p>Hello world. <img alt=\"House\"> here.</p></body></html>\n";
		File file = write("i.html", html);
		assertEquals(html.replace("House", "Haus"), read(convertAndBack(file, "CONV", "House", "Haus")));
	}

	/**
	 * A hex character reference written with an uppercase X is read as hex.
	 */
	@Test
	public void htmlUppercaseHexReference() throws Exception {
		File file = write("x.html", "<html><body><p>Hello world &#X41;.</p></body></html>\n");
		assertEquals("<html><body><p>Hello Welt A.</p></body></html>\n", read(convertAndBack(file, "CONV", "world", "Welt")));
	}

	/**
	 * The paired tags of an HTML page keep unique ids past nine of a tag and nine kinds of tag.
	 */
	@Test
	public void htmlPairedTagIdsAreUnique() throws Exception {
		StringBuffer html = new StringBuffer("<html><body><p>");
		for (int i = 0; i < 11; i++) {
			html.append("A <b>bold</b> word. ");
		}
		html.append("A <small>small</small> word.</p></body></html>\n");
		File file = write("ids.html", html.toString());
		Vector result = Converters.run(message(new String[] {"phase", "CONV", "sourcefile", file.getPath(),
				"xlifffile", file.getPath() + ".xlf", "sourcelang", "en", "sourcecharset", "UTF-8"}));
		assertEquals("0", result.get(0));

		Matcher bpt = Pattern.compile("<bpt [^>]*id=\"([^\"]*)\"").matcher(read(new File(file.getPath() + ".xlf")));
		Set ids = new HashSet();
		int count = 0;
		for (; bpt.find(); count++) {
			ids.add(bpt.group(1));
		}
		assertEquals(12, count);
		assertEquals(count, ids.size());
	}

	/**
	 * An XLIFF file given as input is stored as it is (the declaration ends in CRLF).
	 */
	@Test
	public void xliffInputIsStoredAsItIs() throws Exception {
		String xliff = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xliff version=\"1.1\">\n"
				+ "<file original=\"a.txt\" source-language=\"en\" datatype=\"plaintext\">\n<body>\n"
				+ "<trans-unit id=\"1\"><source>Hello world.</source></trans-unit>\n</body>\n</file>\n</xliff>\n";
		File file = write("a.xlf", xliff);
		Vector result = Converters.run(message(new String[] {"phase", "CONV", "sourcefile", file.getPath(),
				"xlifffile", file.getPath() + ".xlf", "sourcelang", "en"}));
		assertEquals("0", result.get(0));
		assertEquals(xliff, read(new File(file.getPath() + ".xlf")).replace("\r\n", "\n"));
	}

	/**
	 * A format with no converter gives 998, an input that is missing its error code.
	 */
	@Test
	public void resultCodes() throws Exception {
		File pdf = write("a.pdf", "%PDF-1.4\n");
		Vector result = Converters.run(message(new String[] {"phase", "CONV", "sourcefile", pdf.getPath(),
				"xlifffile", pdf.getPath() + ".xlf", "sourcelang", "en"}));
		assertEquals("998", result.get(0));

		File missing = new File(folder.getRoot(), "missing.txt");
		result = Converters.run(message(new String[] {"phase", "CONV", "sourcefile", missing.getPath(),
				"xlifffile", missing.getPath() + ".xlf", "sourcelang", "en"}));
		assertEquals("0021110", result.get(0));
	}

	/**
	 * @param entries name, content, name, content...
	 */
	private File zip(String name, String[] entries) throws Exception {
		File file = new File(folder.getRoot(), name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		return file;
	}

	private static String entry(File zip, String name) throws Exception {
		ZipFile file = new ZipFile(zip);
		String content = new String(file.getInputStream(file.getEntry(name)).readAllBytes(), "UTF-8");
		file.close();
		return content;
	}
}
