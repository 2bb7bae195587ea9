package com.fentanix.editor;

public class TMXEditEntry {

	/**
	 * Replaces the first occurrence of find in s, taken literally, with repl (also literal).
	 */
	public static String simpleReplaceFirst(String s, String find, String repl) {
		// An empty find matches at 0, so repl is prepended, e.g. ("ab", "", "x") gives "xab".
		int index = s.indexOf(find);
		if (index == -1) {
			return s;
		}
		return s.substring(0, index) + repl + s.substring(index + find.length());
	}
}
