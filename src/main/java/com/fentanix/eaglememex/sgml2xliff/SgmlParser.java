/*
 * Turns an SGML or HTML source file into a flat list of nodes, then replays that list in order as
 * callbacks on a FilterHandler. parse opens the file through openFile's encoding fallback and runs
 * a character state machine over a refilled buffer. A '<' flushes pending text and uses
 * checkingType's lookahead to choose the next state, a '>' closes the current node, and an '&' in
 * text splits off an entity reference. Each finished node is queued by addNodeToList, and at end
 * of input processNodes sends startDocument, every node, then endDocument. A handler must be set
 * before parse, because parse first passes it the file name and language.
 */
package com.fentanix.eaglememex.sgml2xliff;

import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

class SgmlParser {


	private final static String __DOCTYPE__ = "<!DOCTYPE ";
	private final static int DOCTYPE_LEN   = __DOCTYPE__.length();
	private final static String __COMMENT_OPEN__ = "<!--";
	private final static int COMMENT_OPEN_LEN = __COMMENT_OPEN__.length();
	private final static String __COMMENT_CLOSE__ = "-->";
	private final static int COMMENT_CLOSE_LEN = __COMMENT_CLOSE__.length();


	/**
	 * Node types stored in SGMLNode.nodeType and used by processNodes to pick the handler
	 * callback.
	 */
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


	/**
	 * Scanner states used by parse; addNodeToList maps each of them to a node type.
	 */
	private final static int IN_TEXT                   =  0;
	private final static int IN_ELEMENT                =  1;
	private final static int IN_DOCTYPE                =  2;
	private final static int IN_ENTITY                 =  3;
	private final static int IN_COMMENT                =  4;
	private final static int IN_PI                     =  5;
	private final static int IN_JAVA_SCRIPT_ELEMENT_OPEN  =  6;
	private final static int IN_JAVA_SCRIPT_ELEMENT_CLOSE =  7;
	private final static int IN_JAVA_SCRIPT               =  8;


	InputStreamReader inputFile = null;
	private FilterHandler handler = null;
	/**
	 * Holds SGMLNode items in source order between parse and processNodes; processNodes clears it,
	 * so the same instance can parse another file.
	 */
	private Vector sgmlNodeList = new Vector();
	private String srcFileName = "";

	public SgmlParser() {
	}

	public SgmlParser(FilterHandler h) {
		handler = h;
	}

	/**
	 * Pairs one node-type constant with the node's raw text, including any brackets and quotes.
	 */
	class SGMLNode {
		int     nodeType;
		String  data;
	}

	void setFilterHandlers(FilterHandler h) {
		handler = h;
	}

	boolean iEOF = false;
	private final static int IBUFFER_SIZE = 4096;
	private final static int MAX_TYPE_CHECKING_SIZE = 20;
	/**
	 * The buffer is twice the block size so a lookahead read of up to MAX_TYPE_CHECKING_SIZE chars
	 * can follow a full block without overflow; readInputFile moves the unread tail to the front
	 * once a read would start at IBUFFER_SIZE or beyond.
	 */
	char[]  ibuffer = new char[IBUFFER_SIZE*2];
	/**
	 * ibuffProcessed is the index of the next char to scan, and ibuffEnd is one past the last
	 * valid char.
	 */
	int		ibuffProcessed = 0;
	int		ibuffEnd = 0;
	/**
	 * Accumulates the chars of the node being scanned; addNodeToList copies it and then empties
	 * it.
	 */
	StringBuffer nodeBuffer = new StringBuffer();

	/**
	 * Searches the whole comment read so far for "-->". It is asked at each '>' inside a comment,
	 * so a bare '>' in comment text does not end it.
	 */
	boolean isClosingComment() {
		if(nodeBuffer.lastIndexOf(__COMMENT_CLOSE__) >= 0)
			return true;
		return false;
	}

	// returns the length of the entity reference starting at start, or 0 if there is none
	int isForEntity(int start) {
		// The count starts at 1 so the returned length includes the terminating ';'. For "&amp;"
		// it returns 5.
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

	/**
	 * Returns true only when a previous read already hit end of input. Reaching the end sets iEOF but
	 * still returns false, so the caller consumes the remaining chars first.
	 */
	boolean readInputFile(int buffPos, int size) throws EMXException {
		if(iEOF)
			return true;
		try {
			// A read at position 0 is a full refill, so the old contents are discarded.
			if(buffPos == 0)
				ibuffEnd = 0;
			// Keeps the chars from ibuffProcessed up to buffPos. With buffPos 4096 and
			// ibuffProcessed 4090, six chars move to 0..5, both indexes reset, and the read
			// appends at 6. Callers read ibuffProcessed again afterwards because it is now 0.
			if(buffPos >= IBUFFER_SIZE) {
				int restBuff = buffPos - ibuffProcessed;
				System.arraycopy(ibuffer, ibuffProcessed, ibuffer, 0, restBuff);
				ibuffProcessed = 0;
				ibuffEnd = restBuff;
				buffPos = ibuffEnd;
			}
			// Reader.read returns -1 at end of stream, which must not be added to ibuffEnd.
			int count = inputFile.read(ibuffer, buffPos, size);
			if(count == -1) {
				iEOF = true;
			} else {
				ibuffEnd += count;
			}
		} catch(IOException ex) {
			throw new EMXException("1115",
					new String[]{"__FILE__", srcFileName}, ex);
		}
		return false;
	}

	/**
	 * In IN_ELEMENT a '/' right after '<' marks an end tag, so "</p>" becomes END_ELEMENT and
	 * "<p>" becomes START_ELEMENT.
	 */
	void addNodeToList(int state) {
		SGMLNode sgmlNode = new SGMLNode();
		sgmlNode.data = new String(nodeBuffer);
		if(state == IN_TEXT)
			sgmlNode.nodeType = TEXT;
		else if(state == IN_DOCTYPE)
			sgmlNode.nodeType = DOCTYPE;
		else if(state == IN_ELEMENT)
			sgmlNode.nodeType = ((nodeBuffer.charAt(1) == '/') ? END_ELEMENT : START_ELEMENT);
		else if(state == IN_COMMENT)
			sgmlNode.nodeType = COMMENT;
		else if(state == IN_ENTITY)
			sgmlNode.nodeType = ENTITY;
		else if(state == IN_JAVA_SCRIPT_ELEMENT_OPEN)
			sgmlNode.nodeType = START_JAVA_SCRIPT;
		else if(state == IN_JAVA_SCRIPT)
			sgmlNode.nodeType = JAVA_SCRIPT;
		else if(state == IN_JAVA_SCRIPT_ELEMENT_CLOSE)
			sgmlNode.nodeType = END_JAVA_SCRIPT;
		else
			sgmlNode.nodeType = UNKNOW;
		sgmlNodeList.add(sgmlNode);
		nodeBuffer.setLength(0);
	}

	/**
	 * Lowercases the ASCII letters of the tag from start and stops at whitespace, '>', a NUL char
	 * or after maxLength chars, so "<SCRIPT type=x>" yields "<script".
	 */
	String normalizeTag(int start, int maxLength) {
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

	int checkingType(int start) {
		// Takes a fixed 20-char window; callers top up the buffer first so the window holds real
		// lookahead near a block end.
		String str = new String(ibuffer, start, MAX_TYPE_CHECKING_SIZE);
		if(str.startsWith(__DOCTYPE__)) {
			nodeBuffer.append(__DOCTYPE__);
			// Advances by the length minus one because the main loop adds the last one. For
			// "<!DOCTYPE " (10 chars) it skips 9, and the loop's increment lands on the char after
			// the space.
			ibuffProcessed += (DOCTYPE_LEN-1);;
			return IN_DOCTYPE;
		}
		if(str.startsWith(__COMMENT_OPEN__)) {
			nodeBuffer.append(__COMMENT_OPEN__);
			ibuffProcessed += (COMMENT_OPEN_LEN-1);
			return IN_COMMENT;
		}
		// For any other tag only the '<' is consumed here; the main loop appends the rest of the
		// tag.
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

	private void setSrcFileName(String fileName) {
		srcFileName = fileName;
		handler.setSrcFileName(srcFileName);
	}

	private void setSrcLanguage(String srcLan) {
		handler.setSrcLanguage(srcLan);
	}

	/**
	 * Tries encodings in order. With an autodetected encoding it tries that one, then
	 * suppliedEncoding, then CP1252; without one it tries suppliedEncoding, then CP1252. Only an
	 * unsupported encoding moves on to the next choice, and any other IOException becomes error
	 * 1110 at once.
	 */
	private InputStreamReader openFile(String fname, String encoding, String suppliedEncoding) throws EMXException {
		String enc = (encoding != null) ? encoding : suppliedEncoding;
		InputStreamReader inFile = null;
		try {
			if(encoding != null) LogPrint.println("Source File Autodetect Encoding", enc);
			else                 LogPrint.println("Source File Supplied Encoding",  enc);
			inFile = new InputStreamReader(new FileInputStream(fname), enc);
		} catch(UnsupportedEncodingException ex) {
			try {
				if(encoding != null) {
					enc = suppliedEncoding;
					LogPrint.println("Try Supplied Encoding", enc);
				} else {
					enc = "CP1252";
					LogPrint.println("Try Default Encoding", enc);
				}
				inFile = new InputStreamReader(new FileInputStream(fname), enc);
			} catch(UnsupportedEncodingException ex1) {
				try {
					// Without an autodetected encoding, CP1252 was already the second try, so this
					// failure is reported with CP1252 as the encoding.
					if(encoding == null) throw new EMXException("1810", new String[]{"__ENCODING__", enc});
					enc = "CP1252";
					LogPrint.println("Try Default Encoding", enc);
					inFile = new InputStreamReader(new FileInputStream(fname), enc);
				} catch(UnsupportedEncodingException ex2) {
					throw new EMXException("1810",
							new String[]{"__ENCODING__", enc}, ex2);
				} catch(IOException ex2) {
					throw new EMXException("1110",
							new String[]{"__FILE__", srcFileName}, ex2);
				}
			} catch(IOException ex1) {
				throw new EMXException("1110",
						new String[]{"__FILE__", srcFileName}, ex1);
			}
		} catch(IOException ex) {
			throw new EMXException("1110",
					new String[]{"__FILE__", srcFileName}, ex);
		}
		return inFile;
	}

	void parse(String fname, String srcLan, String encoding,
			String suppliedEncoding) throws EMXException {

		LogPrint.println("Starting Process Source File", fname);
		
		boolean inDQuote = false;
		boolean inQuote = false;
		// srcFileName must be set before openFile so that openFile's error messages name the file.
		setSrcFileName(fname);
		setSrcLanguage(srcLan);
		inputFile = openFile(fname, encoding, suppliedEncoding);
		// Clears scan state left by any earlier parse on this instance.
		iEOF = false;
		ibuffProcessed = 0;
		ibuffEnd = 0;
		ibuffer[0] = 0;
		nodeBuffer.setLength(0);

		int state = IN_TEXT;
		while(true) {
			// When the buffer is used up it is refilled from index 0. At end of input the
			// unfinished buffer becomes a trailing TEXT node, the file is closed and the queued
			// nodes are dispatched.
			if(ibuffProcessed >= ibuffEnd) {
				ibuffProcessed = 0;
				if(readInputFile(ibuffProcessed, IBUFFER_SIZE)) {
					if(nodeBuffer.length() != 0) {
						addNodeToList(IN_TEXT);
					}
					try {
						inputFile.close();
					} catch(IOException ex) {
						throw new EMXException("1215",
								new String[]{"__FILE__", srcFileName}, ex);
					}
					processNodes();
					return;
				}
				continue;
			}
			char bufChar = ibuffer[ibuffProcessed];
			switch(bufChar) {
			case '&':
				if(state == IN_TEXT) {
					// Tops up the buffer so the entity scan can see up to 20 chars even when the
					// '&' sits near the buffer end.
					if((ibuffEnd - ibuffProcessed) < 
							MAX_TYPE_CHECKING_SIZE) {
						readInputFile(ibuffEnd, MAX_TYPE_CHECKING_SIZE);
					}
					int len;
					if((len = isForEntity(ibuffProcessed)) != 0) {
						// Flushes the preceding text as its own node so the entity becomes a
						// separate ENTITY node; the index then moves to the ';' and the loop's
						// increment steps past it.
						addNodeToList(IN_TEXT);
						nodeBuffer.append(ibuffer, ibuffProcessed, len);
						ibuffProcessed += (len - 1);
						addNodeToList(IN_ENTITY);
						break; // encountered an entity
					}
				}
			// This case is reached directly, or by falling through from '&' when not in text or
			// when no entity follows. Quotes are tracked only inside a tag, and each quote kind is
			// ignored while the other is open, so "a'b" stays one attribute value.
			default:
				nodeBuffer.append(bufChar);
				if(bufChar == '"' && state == IN_ELEMENT && !inQuote) {
					inDQuote = !inDQuote;
				} else if(bufChar == '\'' && state == IN_ELEMENT && !inDQuote) {
					inQuote = !inQuote;
				}
				break;
			case '<':
				// Inside quotes or a comment, '<' is plain content.
				if(inDQuote || inQuote || state == IN_COMMENT) {
					nodeBuffer.append(bufChar);
					break;
				} else {
					if(nodeBuffer.length() != 0) {
						if(state == IN_JAVA_SCRIPT) {
							addNodeToList(IN_JAVA_SCRIPT);
						} else {
							addNodeToList(IN_TEXT);
							state = IN_TEXT;
						}
					}

					if((ibuffEnd - ibuffProcessed) < 
							MAX_TYPE_CHECKING_SIZE) {
						readInputFile(ibuffEnd, MAX_TYPE_CHECKING_SIZE);
					}
					int newState = checkingType(ibuffProcessed);
					// Inside a script only a closing script tag leaves script mode; any other tag,
					// such as "<b>" inside the code, stays part of the script text.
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
					addNodeToList(state);
					state = IN_TEXT;
				} else if(state == IN_JAVA_SCRIPT_ELEMENT_OPEN) {
					addNodeToList(state);
					state = IN_JAVA_SCRIPT;
				} else if(state == IN_JAVA_SCRIPT_ELEMENT_CLOSE) {
					addNodeToList(state);
					state = IN_TEXT;
				} else if(state == IN_COMMENT && isClosingComment()) {
					addNodeToList(state);
					state = IN_TEXT;
				}
				break;
			}
			ibuffProcessed++;
		}
	}

	/**
	 * Replays the nodes in source order. All three script node types go to handler.script, so the
	 * opening tag, the body and the closing tag arrive as separate script calls.
	 */
	void processNodes() throws EMXException {
		handler.startDocument();
		int size = sgmlNodeList.size();
		for(int i=0; i<size; i++) {
			SGMLNode sgmlNode = (SGMLNode) sgmlNodeList.elementAt(i);
			if(sgmlNode.nodeType == START_ELEMENT) {
				handler.startElement(sgmlNode.data);
			} else if(sgmlNode.nodeType == END_ELEMENT) {
				handler.endElement(sgmlNode.data);
			} else if(sgmlNode.nodeType == TEXT) {
				handler.characters(sgmlNode.data);
			} else if(sgmlNode.nodeType == COMMENT) {
				handler.comment(sgmlNode.data);
			} else if(sgmlNode.nodeType == DOCTYPE) {
				handler.doctype(sgmlNode.data);
			} else if(sgmlNode.nodeType == ENTITY) {
				handler.entity(sgmlNode.data);
			} else if(sgmlNode.nodeType == START_JAVA_SCRIPT ||
					sgmlNode.nodeType == JAVA_SCRIPT ||
					sgmlNode.nodeType == END_JAVA_SCRIPT) {
				handler.script(sgmlNode.data);
			} else {
				System.out.println("\nUNKNOW NODE\n");
			}
		}
		handler.endDocument();
		sgmlNodeList.clear();
	}
}
