package com.fentanix.eaglememex.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is a hash table where it is possible
 * to insert element attributes of type attribute="value".
 * These (which are strings of characters) can set by the method parseAttributes
 * which allows also to initialize the hash table, or by setValue
 * singularly (for example at the time of write the document).
 *
 */

public class Attributes extends Hashtable {

	static final long serialVersionUID = 23423845325L;

	public Attributes() {
		super();
	}
	/**
	 * Creates a hash table with the attributes contained in the
	 * String s.
	 * Exception is thrown if an error occur while parsing the string. 
	 *
	 * @param		s String that contains the attributes.
	 * @exception	EMXException
	 */
	public Attributes(String s) throws EMXException{
		this();
		parseAttributes(s);
	}

	/**
	 * Parses the string s and inserts in the hash table the found values.
	 *
	 * @param		s String that contains the attributes.
	 * @exception	EMXException
	 */
	protected void parseAttributes(String s) throws EMXException {
		// if in the first position of s there is the opening
		// tag symbol then it skips it together with the tag name
		// and removes also the closing tag
		int eq = 0;
        // The untouched input is kept so that every parse error can report it.
        String orig = s;
		// s must not be empty. A leading '<' means a whole tag: the tag name and the final '>' are
		// removed.
		if (s.charAt(0) == '<')
			s = s.substring(s.indexOf(' ') + 1, s.lastIndexOf('>'));

		// if there is neither the ' ' nor the '=' symbol
		if (s.indexOf(" ") == -1 && s.indexOf("=") == -1) {
			return;
		}
		
		while (true) {
			if( s.length() <= 0 )
				return;
			s = s.trim();
			// eq > 0 requires at least one character of key before '='.
			if( (eq = s.indexOf('=')) > 0 ) {
				String key = "";
				for( int i = 0; i < eq; i++ ) {
					char c = s.charAt(i);
					// A quote inside a key is rejected with error 1455.
					if( c == '"' || c == '\'' ) {
						System.out.println("1 s=\"" + s + "\"");
						throw new EMXException("1455", new String[] { "__ATTRIBUTES__", orig});
					}
					key += c;
				}
				s = s.substring( eq + 1 ).trim();
				char c = 0;
				String value = "";
				char quote = 0;
				boolean escaped = false;
				int i = 0;
				// An unquoted value ends at whitespace; a quoted value ends at its matching quote.
				// The other quote character is kept literally inside a quoted value. A backslash
				// followed by n, r or t gives newline, CR or tab, and before any other character
				// it keeps that character literally.
				for( i = 0; i < s.length(); i++ ) {
					c = s.charAt( i );
					if( Character.isWhitespace( c ) && !escaped && quote == 0) {
						break;
					} else if( c == '\\' && !escaped ) {
						escaped = true;
					} else if( escaped) {
						switch( c ) {
							case 'n':
								c = '\n';
								break;
							case 'r':
								c = '\r';
								break;
							case 't':
								c = '\t';
								break;
						}
						if( c == '"' || c == '\'' ) {
							if( quote == c && !escaped ) {
								// Steps past the closing quote so the remainder starts after it.
								i++; 
								break;
							} else if( quote == 0 ) {
								quote = c;
							} else {
								value += c;
							}
						} else {
							value += c;	
						}
						escaped = false;
					} else if( c == '"' || c == '\'' ) {
						if( quote == c && !escaped ) {
							i++;
							break;
						} else if( quote == 0 ) {
							quote = c;
						} else {
							value += c;
						}
					} else {
						value += c;	
					}
				}
				// A value with an opening quote that ends the input unclosed, e.g. key="abc, is
				// rejected.
				if( ( quote == '"' || quote == '\'' ) && c != quote && i == s.length() ) {
					System.out.println("2 s=\"" + s + "\"");
					throw new EMXException("1455", new String[] { "__ATTRIBUTES__", orig});
				}
				s = s.substring( i ).trim();
				key = key.trim();
				put( key, value );
			} else if( ( eq = s.indexOf('/') ) >= 0 ) {
				return;
			} else {
				System.out.println("3 s=\"" + s + "\"");
				throw new EMXException("1455", new String[] { "__ATTRIBUTES__", orig});
			}
		}
	}

	/**
	 * Returns the value associated to the key attr.
	 *
	 * @param		attr Key used to search the value in the hash table. 
	 * @return		the value as String
	 */
	public String getValue(String attr) {
		return (String)get(attr);
	}

	/**
	 * Sets the String value associated to the key attr.
	 *
	 * @param		attr key to sets the attribute
	 * @param		value the value of the attribute  
	 */
	public void setValue(String attr, String value) {
		// A null value removes the key, because a Hashtable cannot hold null.
		if( value != null )
			put(attr, value);
		else
			remove(attr);
	}

	/**
	 * Compares two hash tables on the keys that are in the
	 * string array <I>relevantKeys</I>. 
	 *
	 * @param		attr Hash table to compare with actual table. 
	 * @param		relevantKeys String array that contains all keys to use in compare. 
	 * @return		true if every key of <I>relevantKeys</I> that has a value in
	 * 				<I>attr</I> has the same value in this table. False otherwise.
	 */
	public boolean equals(Attributes attr, String[] relevantKeys) {
		// Keys missing from attr are ignored. A key present in attr but absent here makes the
		// result false.
		for(int i=0; i<relevantKeys.length; i++) {
			String v1 = attr.getValue(relevantKeys[i]);
			String v2 = getValue(relevantKeys[i]);
			if(v1 != null && v2 != null) {
				if(!v1.equals(v2))
					return false;
			}
			else if(v1 != null)
				return false;
		}
		return true;
	}

	/**
	 * Takes a string and replaces all occurences of a substring in it with another.
	 *
	 * @param		str The string to process. 
	 * @param 		old The substring sequence to replace 
	 * @param 		repl The string replacing the substring sequence
	 * @return		the string str with substring replaced by repl
	 */
	protected String replaceSubstring(String str, String old, String repl) {
		// old must not be empty: with "" the search index never advances.
		int index = 0;
		int fromindex = 0;
		String result = "";
		while ((index = str.indexOf(old, fromindex)) != -1) {
			result = result + str.substring(fromindex, index) + repl;
			fromindex = index + old.length();
		}
		result = result + str.substring(fromindex);
		return result;
	}
	/**
	 * Returns the attributes in a single String
	 *
	 * @return		The string containing all attributes name and value of the array
	 */
	public String toString() {
		// Each pair is preceded by a space and has its backslashes and double quotes backslash-escaped, so
		// parseAttributes reads it back. For example the value x"y is written as a="x\"y". Pair
		// order follows the Hashtable, not insertion order.
		StringBuffer all = new StringBuffer();
		Enumeration keys = keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value = replaceSubstring(replaceSubstring(getValue(key), "\\", "\\\\"), "\"", "\\\"");
			all.append(" " + key + "=" + "\"" + value + "\"");
		}
		return all.toString();
	}
}
