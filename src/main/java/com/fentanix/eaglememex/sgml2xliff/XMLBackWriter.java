/*
 * Rewrites markup held in a StringBuffer to an output file in a given encoding, passing each piece
 * through unchanged except for two checks. It uses the same character state machine as SgmlParser,
 * but each finished node goes straight to the private write(int, StringBuffer) instead of into a
 * list. That method sets xml:lang to the requested language on start tags of the chosen element.
 * On the first text node with presentation-form chars it also appends a warning to warningMsg. The
 * public write resets scan state, opens the output and loops until the input is used up, then
 * writes any trailing text and closes the streams.
 */
package com.fentanix.eaglememex.sgml2xliff;

import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

public class XMLBackWriter {


	private final static String __DOCTYPE__ = "<!DOCTYPE ";
	private final static int DOCTYPE_LEN   = __DOCTYPE__.length();
	private final static String __COMMENT_OPEN__ = "<!--";
	private final static int COMMENT_OPEN_LEN = __COMMENT_OPEN__.length();
	private final static String __COMMENT_CLOSE__ = "-->";
	private final static int COMMENT_CLOSE_LEN = __COMMENT_CLOSE__.length();


	private final static int START_ELEMENT          = 0;
	private final static int END_ELEMENT            = 1;
	private final static int START_JAVA_SCRIPT      = 2;
	private final static int JAVA_SCRIPT            = 3;
	private final static int END_JAVA_SCRIPT        = 4;
	private final static int PI                     = 5;
	private final static int TEXT                   = 6;
	private final static int COMMENT                = 7;
	private final static int DOCTYPE                = 8;
	private final static int ENTITY                 = 9;
	private final static int UNKNOW                 = 10;


	private final static int IN_TEXT                   =  0;
	private final static int IN_ELEMENT                =  1;
	private final static int IN_DOCTYPE                =  2;
	private final static int IN_ENTITY                 =  3;
	private final static int IN_COMMENT                =  4;
	private final static int IN_PI                     =  5;
	private final static int IN_JAVA_SCRIPT_ELEMENT_OPEN  =  6;
	private final static int IN_JAVA_SCRIPT_ELEMENT_CLOSE =  7;
	private final static int IN_JAVA_SCRIPT               =  8;


	private StringReader inputFile = null;
	private OutputStreamWriter writer = null;

	class SGMLNode {
		int     nodeType;
		String  data;
	}

	boolean iEOF = false;
	private final static int IBUFFER_SIZE = 4096;
	private final static int MAX_TYPE_CHECKING_SIZE = 20;
	char[]  ibuffer = new char[IBUFFER_SIZE*2];
	private int		ibuffProcessed = 0;
	private int		ibuffEnd = 0;
	private StringBuffer nodeBuffer = new StringBuffer();
	/**
	 * Name of the element whose xml:lang is rewritten; langChanged is the value written into it.
	 * Each call of the public write sets both.
	 */
	private String langIndicateElement = null;
	private String langChanged = null;
	/**
	 * Set at the first warning and never cleared, so the presentation-form warning is added at
	 * most once for this writer.
	 */
	private boolean foundTextPresentationForm = false;

	boolean isClosingComment() {
		if(nodeBuffer.lastIndexOf(__COMMENT_CLOSE__) >= 0)
			return true;
		return false;
	}

	// returns the length of the entity reference starting at start, or 0 if there is none
	int isForEntity(int start) {
		// Counts from the '&' to the ';' inclusive, so "&lt;" yields 4, while "& x;" yields 0
		// because whitespace ends the scan.
		int  i=1;
		while(start < ibuffEnd) {
			if(ibuffer[start] == ' ' || ibuffer[start] == '\t' ||
					ibuffer[start] == '\n' || ibuffer[start] == '\r')
				break;
			if(i == MAX_TYPE_CHECKING_SIZE)
				break;
			if(ibuffer[start] == ';')
				return i;
			i++;
			start++;
		}
		return 0;
	}

	boolean readInputFile(int buffPos, int size) throws EMXException {
		if(iEOF)
			return true;
		try {
			if(buffPos == 0)
				ibuffEnd = 0;
			// Moves the unread tail to the front before appending, which resets ibuffProcessed to
			// 0 for the caller.
			if(buffPos >= IBUFFER_SIZE) {
				int restBuff = buffPos - ibuffProcessed;
				System.arraycopy(ibuffer, ibuffProcessed, ibuffer, 0, restBuff);
				ibuffProcessed = 0;
				ibuffEnd = restBuff;
				buffPos = ibuffEnd;
			}
			int count = inputFile.read(ibuffer, buffPos, size);
			// StringReader returns as many chars as remain, up to size, and -1 only when none are
			// left, so Math.max keeps -1 out of ibuffEnd.
			ibuffEnd += Math.max(count, 0);
			// A short count means the string is used up. Setting iEOF here still returns false, so
			// the chars just read are written before the next refill call reports the end.
			if(count != size) {
				iEOF = true;
			}
		} catch(IOException ex) {
			throw new EMXException("1115",
					new String[]{"__FILE__", ex.getMessage()}, ex);
		}
		return false;
	}

	private void write(int state, StringBuffer warningMsg) throws EMXException {
		try {
			if(state == IN_ELEMENT) {
				int nodeType = (nodeBuffer.charAt(1) == '/')?END_ELEMENT:START_ELEMENT;
				if(nodeType == START_ELEMENT) {
					String elemName = "";
					int z=1;
					// Reads the element name from after '<' up to whitespace, '/' or '>', so
					// "<tu/>" gives "tu".
					while(nodeBuffer.charAt(z) != ' ' && nodeBuffer.charAt(z) != '/' &&
							nodeBuffer.charAt(z) != '\n' && nodeBuffer.charAt(z) != '\r' &&
							nodeBuffer.charAt(z) != '\t' &&	nodeBuffer.charAt(z) != '>') {
						elemName += nodeBuffer.charAt(z);
						z++;
					}
					if(elemName.equals(langIndicateElement)) {
						// endindex points at the closing '>', or at the '/' of a self-closing tag,
						// so anything inserted goes before either one.
						int endindex = nodeBuffer.length()-1;
						char ch = nodeBuffer.charAt(endindex-1);
						if(ch == '/')
							endindex--;
						int xmlLangIndex = nodeBuffer.indexOf("xml:lang");
						// Requires "xml:lang" after position 0. The value may be in double or
						// single quotes.
						if(xmlLangIndex > 0) {
							int langStart = -1;
							int langEnd = 0;
							// Scans from just past "xml:lang" for the first two quote chars before
							// endindex. In <tu xml:lang="en"> the quotes sit at 13 and 16, so
							// langStart is 14 and langEnd is 16.
							for(int i=xmlLangIndex+8; i<endindex; i++) {
								char c = nodeBuffer.charAt(i);
								if(c != '"' && c != '\'')
									continue;
								if(langStart >= 0) {
									langEnd = i;
									break;
								} else {
									langStart = i+1;
								}
							}
							// Replaces only the chars between the first pair of quotes
							// after xml:lang. With xml:lang="en", the "en" becomes langChanged.
							nodeBuffer.delete(langStart, langEnd);
							nodeBuffer.insert(langStart, langChanged);
						} else {
							// With langChanged "fr", "<tu/>" becomes <tu xml:lang="fr"/>.
							nodeBuffer.insert(endindex, " xml:lang=\"" + langChanged + "\"");
						}
					}
				}
			} else if(state == IN_TEXT && !foundTextPresentationForm &&
					StringUtil.containsPresentationForm(nodeBuffer.toString())){
				// Only text nodes are checked, and only until the first hit.
				warningMsg.append("Text in Presentation Form was found\n");
				foundTextPresentationForm = true;
			}
			// Each node is written, changed or not, and the buffer is emptied for the next node.
			writer.write(nodeBuffer.toString());
			nodeBuffer.setLength(0);
		} catch(IOException e) {
			throw new EMXException("1220",
					new String[]{"__FILE__", e.getMessage()}, e);
		}
	}

	private String normalizeTag(int start, int maxLength) {
		String normTag = "";
		while(maxLength != 0) {
			char ch = ibuffer[start++];
			if(ch == ' ' || ch == '\t' || ch == '\r' || 
					ch == '\n' || ch == '>' || ch == 0) {
				break;
			}
			if(ch >= 'A' && ch <= 'Z')
				ch += 0x20;
			normTag += ch;
			maxLength--;
		}
		return normTag;
	}

	private int checkingType(int start) {
		String str = new String(ibuffer, start, MAX_TYPE_CHECKING_SIZE);
		if(str.startsWith(__DOCTYPE__)) {
			nodeBuffer.append(__DOCTYPE__);
			ibuffProcessed += (DOCTYPE_LEN-1);;
			return IN_DOCTYPE;
		}
		if(str.startsWith(__COMMENT_OPEN__)) {
			nodeBuffer.append(__COMMENT_OPEN__);
			ibuffProcessed += (COMMENT_OPEN_LEN-1);
			return IN_COMMENT;
		}
		nodeBuffer.append(ibuffer[start]);

		String normalTag = normalizeTag(start, MAX_TYPE_CHECKING_SIZE);
		if(normalTag.startsWith("<script")) {
			return IN_JAVA_SCRIPT_ELEMENT_OPEN;
		} else if(normalTag.startsWith("</script")) {
			return IN_JAVA_SCRIPT_ELEMENT_CLOSE;
		} else {
			return IN_ELEMENT;
		}
	}

	/**
	 * Consumes buff: its contents are copied into a StringReader and buff is emptied before output
	 * begins. Error 1220 is raised when the output file cannot be opened, and 1810 for an
	 * unsupported encoding.
	 */
	void write(StringBuffer buff, String outfile, String elemName, String lang, 
			String encoding, StringBuffer warningMsg) throws EMXException {
		boolean inDQuote = false;
		boolean inQuote = false;
		langIndicateElement = elemName;
		langChanged = lang;
		inputFile = new StringReader(buff.toString());
		buff.setLength(0);
		OutputStream os = null;
		try {
			os = new FileOutputStream(outfile);
			writer = new OutputStreamWriter(os, encoding);
		} catch(FileNotFoundException e) {
			throw new EMXException("1220", 
					new String[]{"__FILE__", outfile}, e);
		} catch(UnsupportedEncodingException e) {
			throw new EMXException("1810",
					new String[]{"__ENCODING__", encoding}, e);
		}
		iEOF = false;
		ibuffProcessed = 0;
		ibuffEnd = 0;
		ibuffer[0] = 0;
		nodeBuffer.setLength(0);

		int state = IN_TEXT;
		while(true) {
			if(ibuffProcessed >= ibuffEnd) {
				ibuffProcessed = 0;
				// At end of input any trailing text is written, then the reader and both streams
				// are closed; errors while closing are not reported.
				if(readInputFile(ibuffProcessed, IBUFFER_SIZE)) {
					if(nodeBuffer.length() != 0) {
						write(IN_TEXT, warningMsg);
					}
					inputFile.close();
					try {
						writer.close();
						os.close();
					} catch(IOException e) {
					}
					return;
				}
				continue;
			}
			char bufChar = ibuffer[ibuffProcessed];
			switch(bufChar) {
			case '&':
				if(state == IN_TEXT) {
					if((ibuffEnd - ibuffProcessed) < 
							MAX_TYPE_CHECKING_SIZE) {
						readInputFile(ibuffEnd, MAX_TYPE_CHECKING_SIZE);
					}
					int len;
					if((len = isForEntity(ibuffProcessed)) != 0) {
						// Writes the pending text first so the entity reference goes out as its
						// own chunk, then skips ahead to its ';'.
						write(IN_TEXT, warningMsg);
						nodeBuffer.append(ibuffer, ibuffProcessed, len);
						ibuffProcessed += (len - 1);
						write(IN_ENTITY, warningMsg);
						break; // encountered an entity
					}
				}
			// Reached directly, or from '&' when no entity follows; quote tracking matches
			// SgmlParser and applies only inside tags.
			default:
				nodeBuffer.append(bufChar);
				if(bufChar == '"' && state == IN_ELEMENT && !inQuote) {
					inDQuote = !inDQuote;
				} else if(bufChar == '\'' && state == IN_ELEMENT && !inDQuote) {
					inQuote = !inQuote;
				}
				break;
			case '<':
				if(inDQuote || inQuote || state == IN_COMMENT) {
					nodeBuffer.append(bufChar);
					break;
				} else {
					// Pending text or script body is written before the new tag begins; a
					// half-built node in any other state is written as text.
					if(nodeBuffer.length() != 0) {
						if(state == IN_JAVA_SCRIPT) {
							write(IN_JAVA_SCRIPT, warningMsg);
						} else {
							write(IN_TEXT, warningMsg);
							state = IN_TEXT;
						}
					}

					if((ibuffEnd - ibuffProcessed) < 
							MAX_TYPE_CHECKING_SIZE) {
						readInputFile(ibuffEnd, MAX_TYPE_CHECKING_SIZE);
					}
					int newState = checkingType(ibuffProcessed);
					// Only a closing script tag ends script mode; other tags inside a script stay
					// script text.
					if(state == IN_JAVA_SCRIPT) {
						state = (newState == IN_JAVA_SCRIPT_ELEMENT_CLOSE) ? newState : IN_JAVA_SCRIPT;
					} else {
						state = newState;
					}
					break;
				}
			case '>':
				nodeBuffer.append(bufChar);
				// A '>' inside an attribute value does not end the tag.
				if(inDQuote || inQuote) {
					break;
				} else if(state == IN_DOCTYPE || state == IN_ELEMENT) {
					write(state, warningMsg);
					state = IN_TEXT;
				} else if(state == IN_JAVA_SCRIPT_ELEMENT_OPEN) {
					write(state, warningMsg);
					state = IN_JAVA_SCRIPT;
				} else if(state == IN_JAVA_SCRIPT_ELEMENT_CLOSE) {
					write(state, warningMsg);
					state = IN_TEXT;
				} else if(state == IN_COMMENT && isClosingComment()) {
					write(state, warningMsg);
					state = IN_TEXT;
				}
				break;
			}
			ibuffProcessed++;
		}
	}
}
