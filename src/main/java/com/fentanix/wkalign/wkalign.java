package com.fentanix.wkalign;

import com.fentanix.eaglememex.util.LogPrint;

import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Aligns two lists of segment lengths by dynamic programming. Each step of a path takes
 * 1:1, 1:0, 0:1, 2:1, 1:2 or 2:2 segments. A step costs the mismatch of its lengths: the
 * target length expected from the source length (the source length times the length ratio
 * of the whole region) is compared with the real target length, and the difference is
 * measured against the square root of the lengths, so a few characters weigh less in long
 * segments than in short ones. The "replacementPenalty" preference weighs the steps that pair
 * segments, "deletionPenalty" the source segments left alone (1:0) and "insertionPenalty" the
 * target segments left alone (0:1); joining segments (2:1, 1:2, 2:2) costs a fixed amount on top.
 * The path with the lowest sum is the alignment.
 */
public class wkalign {

	// the cost of leaving a segment unpaired, before the deletion or insertion penalty
	private static final float LONELY_COST = 3.0f;
	// the cost of each join of two segments on one side
	private static final float JOIN_COST = 2.0f;

	// the steps a path may take, as {source segments, target segments}
	private static final int[][] STEPS = { { 1, 1 }, { 1, 0 }, { 0, 1 }, { 2, 1 }, { 1, 2 }, { 2, 2 } };

	private int[] srcLens;
	private int[] tgtLens;

	private float replacementPenalty;
	private float insertionPenalty;
	private float deletionPenalty;
	// expected target characters per source character
	private float ratio;

	// cost[i][j]: lowest cost of aligning the first i source with the first j target segments
	private float[][] cost;
	// step[i][j]: index into STEPS of the last step of that path, -1 at the origin
	private byte[][] step;
	private int iError = 0;

	// rows {srcStart (1-based), srcCount, tgtStart (1-based), tgtCount}, in text order
	private LinkedList alignRows = new LinkedList();

	/**
	 * @param srcLens lengths of the source segments
	 * @param tgtLens lengths of the target segments
	 * @param logger not used; may be null
	 * @param preferences the penalties as Strings; a missing one counts 1
	 */
	public wkalign(int[] srcLens, int[] tgtLens, Logger logger, Map preferences) {
		this.srcLens = srcLens;
		this.tgtLens = tgtLens;
		replacementPenalty = readPenalty(preferences, "replacementPenalty");
		insertionPenalty = readPenalty(preferences, "insertionPenalty");
		deletionPenalty = readPenalty(preferences, "deletionPenalty");
		long srcSum = 0;
		long tgtSum = 0;
		for (int i = 0; i < srcLens.length; i++) {
			srcSum += srcLens[i];
		}
		for (int j = 0; j < tgtLens.length; j++) {
			tgtSum += tgtLens[j];
		}
		// With no characters on one side the ratio is 1, which keeps it finite; 200 source and 240
		// target characters give 1.2.
		ratio = (srcSum == 0 || tgtSum == 0) ? 1.0f : (float) tgtSum / srcSum;
		try {
			// Row and column 0 stand for no segment taken, hence one more than each length. On
			// OutOfMemoryError both stay null and iError is 1; DoAlign needs the matrices, so
			// callers check returnError first.
			cost = new float[srcLens.length + 1][tgtLens.length + 1];
			step = new byte[srcLens.length + 1][tgtLens.length + 1];
		} catch (OutOfMemoryError e) {
			cost = null;
			step = null;
			iError = 1;
		}
	}

	private float readPenalty(Map preferences, String key) {
		String value = (String) preferences.get(key);
		if (value == null) {
			return 1.0f;
		}
		// A value that is not a number throws NumberFormatException out of the constructor.
		return Float.parseFloat(value);
	}

	/**
	 * @return 0, or 1 if the matrix could not be allocated
	 */
	public int returnError() {
		return iError;
	}

	/**
	 * Cost of one step that takes the source segments ending before i and the target segments
	 * ending before j.
	 */
	private float stepCost(int i, int j, int srcCount, int tgtCount) {
		int s = 0;
		int t = 0;
		for (int k = 1; k <= srcCount; k++) {
			s += srcLens[i - k];
		}
		for (int k = 1; k <= tgtCount; k++) {
			t += tgtLens[j - k];
		}
		float expected = s * ratio;
		// The +1 keeps the root above zero when both sides are empty. Example: s = 100, ratio 1.2
		// and t = 110 give 10 / sqrt(231), about 0.66.
		float mismatch = (float) (Math.abs(expected - t) / Math.sqrt(expected + t + 1));
		if (tgtCount == 0) {
			return deletionPenalty * (LONELY_COST + mismatch);
		}
		if (srcCount == 0) {
			return insertionPenalty * (LONELY_COST + mismatch);
		}
		// A 2:1 or 1:2 step adds 2.0 and a 2:2 step adds 4.0; a 1:1 step adds nothing.
		return replacementPenalty * mismatch + JOIN_COST * (srcCount - 1 + tgtCount - 1);
	}

	/**
	 * Fills the cost matrix.
	 */
	public void DoAlign() {
		for (int i = 0; i <= srcLens.length; i++) {
			for (int j = 0; j <= tgtLens.length; j++) {
				if (i == 0 && j == 0) {
					cost[0][0] = 0;
					step[0][0] = -1;
					continue;
				}
				float best = Float.MAX_VALUE;
				byte bestStep = -1;
				for (byte k = 0; k < STEPS.length; k++) {
					int srcCount = STEPS[k][0];
					int tgtCount = STEPS[k][1];
					// Steps that reach before row or column 0 are skipped, so column 0 is filled
					// by 1:0 steps only and row 0 by 0:1 steps only.
					if (i < srcCount || j < tgtCount) {
						continue;
					}
					float c = cost[i - srcCount][j - tgtCount] + stepCost(i, j, srcCount, tgtCount);
					// Strict less-than keeps the earlier entry of STEPS on a tie, so 1:1 wins over
					// a join of equal cost.
					if (c < best) {
						best = c;
						bestStep = k;
					}
				}
				cost[i][j] = best;
				step[i][j] = bestStep;
			}
		}
	}

	/**
	 * Follows the cheapest path back from the end of both lists and keeps its steps.
	 */
	public void CreateAlignReferences() {
		alignRows = new LinkedList();
		int i = srcLens.length;
		int j = tgtLens.length;
		// Away from the origin a 1:0 or 0:1 step is always possible, so step is never -1 here and
		// the walk ends at [0][0].
		while (i > 0 || j > 0) {
			int srcCount = STEPS[step[i][j]][0];
			int tgtCount = STEPS[step[i][j]][1];
			i -= srcCount;
			j -= tgtCount;
			// Rows are added in front, so the list ends in text order; i and j are now 0-based,
			// and +1 makes them 1-based.
			alignRows.addFirst(new int[] { i + 1, srcCount, j + 1, tgtCount });
		}
	}

	/**
	 * Writes the cost matrix and, once CreateAlignReferences has run, the steps found to the log.
	 */
	public void PrintMatrix() {
		if (cost == null) {
			return;
		}
		StringBuffer sb = new StringBuffer("<table border=\"1\"><tr><th></th>");
		for (int j = 0; j <= tgtLens.length; j++) {
			sb.append("<th>").append(j == 0 ? 0 : tgtLens[j - 1]).append("</th>");
		}
		sb.append("</tr>\n");
		for (int i = 0; i <= srcLens.length; i++) {
			sb.append("<tr><th>").append(i == 0 ? 0 : srcLens[i - 1]).append("</th>");
			for (int j = 0; j <= tgtLens.length; j++) {
				sb.append("<td>").append(cost[i][j]).append("</td>");
			}
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
		for (int k = 0; k < alignRows.size(); k++) {
			int[] row = (int[]) alignRows.get(k);
			sb.append(row[0]).append("/").append(row[1]).append(" - ").append(row[2]).append("/").append(row[3]).append("<br>\n");
		}
		LogPrint.print1Pure(sb.toString());
	}

	/**
	 * @return one row {srcStart, srcCount, tgtStart, tgtCount} per step of the path; the starts
	 * are 1-based, a side with count 0 holds the position it would have
	 */
	public int[][] ReturnAlignVector() {
		int[][] aliVec = new int[alignRows.size()][];
		for (int k = 0; k < aliVec.length; k++) {
			aliVec[k] = (int[]) alignRows.get(k);
		}
		return aliVec;
	}
}
