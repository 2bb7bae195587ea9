package com.fentanix.tm.leven;

/**
 * Similarity of two strings by their Levenshtein distance (insertions, deletions and
 * substitutions of single characters).
 */
public class Leven
{
	/**
	 * @return 100 for equal strings (two empty ones too), otherwise the share of the longer
	 * string that needs no edit, in whole per cent rounded down: "abcd" and "abce" give 75
	 */
	public static int levenSimilarity(String s1, String s2)
	{
		int len1 = s1.length();
		int len2 = s2.length();
		int max = Math.max(len1, len2);
		if (max == 0)
		{
			return 100;
		}
		// Integer division rounds down: distance 1 on length 4 gives 3 * 100 / 4 = 75. The
		// distance never exceeds max, so the result is never negative.
		return (max - distance(s1, s2)) * 100 / max;
	}

	private static int distance(String s1, String s2)
	{
		int len1 = s1.length();
		int len2 = s2.length();
		// Only two rows of the edit table are kept, so memory grows with len2 alone.
		int[] prev = new int[len2 + 1];
		int[] curr = new int[len2 + 1];
		for (int j = 0; j <= len2; j++)
		{
			prev[j] = j;
		}
		for (int i = 1; i <= len1; i++)
		{
			curr[0] = i;
			char c1 = s1.charAt(i - 1);
			for (int j = 1; j <= len2; j++)
			{
				int cost = (c1 == s2.charAt(j - 1)) ? 0 : 1;
				// This takes the cheapest of an insertion, a deletion, or a substitution that is
				// free for equal characters.
				curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
			}
			// After the swap prev holds the last finished row. For an empty s1 the loop never runs
			// and the distance is len2.
			int[] tmp = prev;
			prev = curr;
			curr = tmp;
		}
		return prev[len2];
	}
}
