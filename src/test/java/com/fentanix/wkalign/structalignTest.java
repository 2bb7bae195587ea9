package com.fentanix.wkalign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.fentanix.alignment.AlignedSeg;
import com.fentanix.alignment.Segment;

public class structalignTest {

	/** a text segment or, with level > 0, a paragraph boundary */
	static class TestSegment implements Segment {
		int level;
		String text;
		/** kept, as the segmenter's segments keep theirs */
		List numbers;

		TestSegment(int level, String text) {
			this.level = level;
			this.text = text;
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
			return null;
		}

		public List getNumbers() {
			if (numbers == null) {
				numbers = tokens("[^0-9]+");
			}
			return numbers;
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
		return paragraphs(paras, 5);
	}

	/** the paragraphs, each after a boundary of the given level */
	private static Segment[] paragraphs(String[][] paras, int level) {
		List segs = new ArrayList();
		for (String[] para : paras) {
			segs.add(new TestSegment(level, ""));
			for (String sentence : para) {
				segs.add(new TestSegment(0, sentence));
			}
		}
		return (Segment[]) segs.toArray(new Segment[0]);
	}

	@Test
	public void paragraphsAfterTheFirstAreAlignedOnTheirOwnSegments() throws Exception {
		// the first paragraph holds a number on both sides; the third paragraph starts with a
		// number anchor, so the sentence after the anchor is aligned in a region of its own
		Segment[] en = paragraphs(new String[][] { { "The 12 guests arrived on Monday." },
				{ "We walked to the old harbour.", "The boats were already gone." },
				{ "The way home took 3 hours.", "We slept well." } });
		Segment[] de = paragraphs(new String[][] { { "Die 12 Gäste kamen am Montag an." },
				{ "Wir gingen zum alten Hafen, doch die Boote waren schon fort." },
				{ "Der Heimweg dauerte 3 Stunden.", "Wir schliefen gut." } });
		AlignedSeg[] result = align(en, de);

		assertEquals(4, result.length);
		assertUnit(result[0], new String[] { "The 12 guests arrived on Monday." }, "Die 12 Gäste kamen am Montag an.");
		assertUnit(result[1], new String[] { "We walked to the old harbour.", "The boats were already gone." },
				"Wir gingen zum alten Hafen, doch die Boote waren schon fort.");
		assertUnit(result[2], new String[] { "The way home took 3 hours." }, "Der Heimweg dauerte 3 Stunden.");
		assertUnit(result[3], new String[] { "We slept well." }, "Wir schliefen gut.");
	}

	/** paragraphs below the top level split the alignment too: no unit crosses them */
	@Test
	public void paragraphsOfALowerLevelAreAlignedOnTheirOwn() throws Exception {
		Segment[] en = paragraphs(new String[][] { { "Yes." },
				{ "We walked for a long time along the old harbour wall.", "Then we went home." } }, 2);
		Segment[] de = paragraphs(new String[][] { { "Ja, das haben wir so gemacht, wie es geplant war." },
				{ "Wir gingen lange an der alten Hafenmauer entlang und dann nach Hause." } }, 2);
		AlignedSeg[] result = align(en, de);

		assertEquals(2, result.length);
		assertUnit(result[0], new String[] { "Yes." }, "Ja, das haben wir so gemacht, wie es geplant war.");
		assertUnit(result[1], new String[] { "We walked for a long time along the old harbour wall.", "Then we went home." },
				"Wir gingen lange an der alten Hafenmauer entlang und dann nach Hause.");
	}

	/**
	 * The acronyms that a check counts as anchors stay out of the segment's numbers, so a second
	 * check over the same segments finds as many anchors as the first.
	 */
	@Test
	public void anchorCheckLeavesTheSegmentNumbers() throws Exception {
		Segment[] en = { new TestSegment(0, "The EU has 5 members.") };
		Segment[] de = { new TestSegment(0, "Die EU hat 5 Mitglieder.") };
		Map preferences = new HashMap();
		HashMap acronyms = new HashMap();
		acronyms.put("EU", "EU");
		preferences.put("acronyms", acronyms);
		preferences.put("enumerations", new HashMap());
		textalign text = new textalign(en, de, new int[] { 0 }, new int[] { 0 }, null, preferences);

		assertTrue(text.CreateAnchorCounts(0, 1, 0, 1, 1, 1));
		assertEquals(2, text.checkAnchors(0, 0, 0, 0, 1, 1));
	}

	/** aligns with penalties of 1 and text alignment */
	private static AlignedSeg[] align(Segment[] en, Segment[] de) throws Exception {
		Map preferences = new HashMap();
		preferences.put("replacementPenalty", "1");
		preferences.put("insertionPenalty", "1");
		preferences.put("deletionPenalty", "1");
		preferences.put("useTextAlign", "true");
		structalign aligner = new structalign();
		aligner.initAligner(null, null, preferences);
		return aligner.doAlignment("en", en, "de", de);
	}

	private static void assertUnit(AlignedSeg unit, String[] sources, String target) {
		assertEquals(sources.length, unit.getNumSrcSegs());
		for (int i = 0; i < sources.length; i++) {
			assertEquals(sources[i], unit.getSrcSegments()[i].getSegmentString());
		}
		assertEquals(1, unit.getNumTgtSegs());
		assertEquals(target, unit.getTgtSegments()[0].getSegmentString());
	}
}
