package com.fentanix.wkalign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class wkalignTest {

	@Test
	public void twoSourceSentencesPairWithOneTarget() {
		String[] en = { "The weather was fine on Monday morning.", "We walked to the old harbour.",
				"The boats were already gone.", "In the evening we ate fish by the water." };
		String[] de = { "Am Montagmorgen war das Wetter schön.",
				"Wir gingen zum alten Hafen, doch die Boote waren schon fort.", "Am Abend aßen wir Fisch am Wasser." };
		Map preferences = new HashMap();
		preferences.put("replacementPenalty", "1");
		preferences.put("insertionPenalty", "1");
		preferences.put("deletionPenalty", "1");

		wkalign aligner = new wkalign(lengths(en), lengths(de), null, preferences);
		assertEquals(0, aligner.returnError());
		aligner.DoAlign();
		aligner.CreateAlignReferences();

		// {srcStart, srcCount, tgtStart, tgtCount}, starts 1-based
		assertArrayEquals(new int[][] { { 1, 1, 1, 1 }, { 2, 2, 2, 1 }, { 4, 1, 3, 1 } }, aligner.ReturnAlignVector());
	}

	private static int[] lengths(String[] sentences) {
		int[] lens = new int[sentences.length];
		for (int i = 0; i < sentences.length; i++) {
			lens[i] = sentences[i].length();
		}
		return lens;
	}
}
