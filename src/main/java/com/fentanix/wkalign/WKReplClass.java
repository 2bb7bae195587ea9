/*
 * Adds up float values for each ordered pair of int ids in a hashtable and counts how many
 * additions each pair got and how many there were in total. Getters return the sum, the pair's
 * count, or the sum weighted by the pair's share of all additions.
 */
package com.fentanix.wkalign;

import java.util.Hashtable;

/**
 * We manage collecting replacement strings with this class
 * We assume a class Repl with a subvariable value of type float
 */
public class WKReplClass { // Replacement values and counters keyed by a pair of ids
	
	Hashtable replhash = new Hashtable();
	
	class Repl {
		public float value;
		int counter;
	}
	int counter = 0;
			
	public float SetReplacement(int lan1, int lan2, float val) {
		// A zero value is neither stored nor counted.
		if (val == 0) {
			return val;
		}
		String key = generateKey(lan1, lan2);
		Object replfound = replhash.get(key);
		if (replfound != null) {
			Repl newrepl = (Repl)replfound;
			newrepl.value += val;
			newrepl.counter++;
			replhash.put(key,newrepl);
			counter++;
			return val;
		}
		Repl newrepl = new Repl();
		newrepl.value = val;
		newrepl.counter = 1;
		replhash.put(key,newrepl);
		counter++;
		return val;
	}
	
	public float GetReplacementValue(int lan1, int lan2) {
		String key = generateKey(lan1, lan2);
		Repl replfound = (Repl)replhash.get(key);
		if (replfound == null) {
			return 0f;
		}
		return replfound.value;
	}

	public float GetWeightedReplacementValue(int lan1, int lan2) {
		String key = generateKey(lan1, lan2);
		Repl replfound = (Repl)replhash.get(key);
		if (replfound == null) {
			return 0f;
		}
		// Float arithmetic: a sum of 2.0 from 3 additions, out of 6 additions overall, gives
		// 2.0*3/6 = 1.0.
		return (replfound.value * replfound.counter) / counter;
	}

	public float GetReplacementCounter(int lan1, int lan2) {
		String key = generateKey(lan1, lan2);
		Repl replfound = (Repl)replhash.get(key);
		if (replfound == null)
		{
			return 0f;
		}
		return replfound.counter;
	}

	public float GetReplacementCounter()
	{
		return counter;
	}

	/**
	 * Pair order matters: (1,2) gives the key "1#2", but (2,1) gives "2#1".
	 */
	private String generateKey(int wordId1, int wordId2)
	{
		String key = new StringBuilder().append(String.valueOf(wordId1)).append("#").append(wordId2).toString();
		return key;
	}

}
