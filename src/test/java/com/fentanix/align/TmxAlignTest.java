package com.fentanix.align;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fentanix.alignment.Segment;

public class TmxAlignTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** a text segment or, with level > 0, a paragraph boundary */
	static class TestSegment implements Segment {
		int level;
		String text;
		String id;

		TestSegment(int level, String text, String id) {
			this.level = level;
			this.text = text;
			this.id = id;
		}

		public int getHardBoundaryLevel() {
			return level;
		}

		public String getHardboundaryTagName() {
			return level > 0 ? "p" : null;
		}

		public String getSegmentString() {
			return text;
		}

		public String getFormattedSegmentString() {
			return text;
		}

		public String getId() {
			return id;
		}

		public List getNumbers() {
			return tokens("[^0-9]+");
		}

		public List getWords() {
			return tokens("[^\\p{L}0-9]+");
		}

		public List getNonWords() {
			return tokens("[\\p{L}0-9\\s]+");
		}

		private List tokens(String separator) {
			List list = new ArrayList();
			for (String token : text.split(separator)) {
				if (token.length() > 0) {
					list.add(token);
				}
			}
			return list;
		}
	}

	private static Segment[] paragraphs(String[][] paras) {
		List segs = new ArrayList();
		int id = 1;
		for (String[] para : paras) {
			segs.add(new TestSegment(5, "", null));
			for (String sentence : para) {
				segs.add(new TestSegment(0, sentence, String.valueOf(id++)));
			}
		}
		return (Segment[]) segs.toArray(new Segment[0]);
	}

	@Test
	public void tmxUnitsPairTheRightSentences() throws Exception {
		Segment[] en = paragraphs(new String[][] { { "The weather was fine on Monday morning." },
				{ "We walked to the old harbour.", "The boats were already gone." },
				{ "In the evening we ate fish by the water." } });
		Segment[] de = paragraphs(new String[][] { { "Am Montagmorgen war das Wetter schön." },
				{ "Wir gingen zum alten Hafen, doch die Boote waren schon fort." },
				{ "Am Abend aßen wir Fisch am Wasser." } });
		File tmx = new File(folder.getRoot(), "out.tmx");

		// as Converters.callAlign calls it: no logger, no preference and translation map files
		boolean done = new TmxAlign().tmxalign(en, de, "en.xml", "de.xml", tmx.getPath(), "en", "de", null, "TMX",
				"test", "", "");

		assertTrue(done);
		Document doc = new SAXBuilder().build(tmx);
		List units = doc.getRootElement().getChild("body").getChildren("tu");
		assertEquals(3, units.size());
		assertEquals("en: The weather was fine on Monday morning. | de: Am Montagmorgen war das Wetter schön.",
				unit((Element) units.get(0)));
		assertEquals("en: We walked to the old harbour. en: The boats were already gone. | "
				+ "de: Wir gingen zum alten Hafen, doch die Boote waren schon fort.", unit((Element) units.get(1)));
		assertEquals("en: In the evening we ate fish by the water. | de: Am Abend aßen wir Fisch am Wasser.",
				unit((Element) units.get(2)));
	}

	/** the tuvs of a unit as "lang: seg" in document order, the source side before " | " */
	private static String unit(Element tu) {
		StringBuffer sb = new StringBuffer();
		List tuvs = tu.getChildren("tuv");
		for (int i = 0; i < tuvs.size(); i++) {
			Element tuv = (Element) tuvs.get(i);
			String lang = tuv.getAttributeValue("lang", org.jdom.Namespace.XML_NAMESPACE);
			if (i > 0) {
				sb.append(lang.equals("de") && sb.indexOf("de:") < 0 ? " | " : " ");
			}
			sb.append(lang).append(": ").append(tuv.getChildText("seg"));
		}
		return sb.toString();
	}
}
