package com.fentanix.eaglememex.rtf2xliff;

import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Splits an RTF file into RTFNode tokens and hands the list to the RtfFilterHandler, which must be
 * set before parse.
 */
class RtfParser implements RtfNodeType {

	private InputStreamReader inputFile;
	private RtfFilterHandler handler ;
	private Vector<RTFNode> rtfNodeList;
	private String srcFileName;

	public RtfParser() {
		inputFile = null;
		handler = null;
		rtfNodeList = new Vector<RTFNode>();
		srcFileName = "";
	}

	public RtfParser(RtfFilterHandler h) {
		inputFile = null;
		rtfNodeList = new Vector<RTFNode>();
		srcFileName = "";
		handler = h;
	}

	void setFilterHandlers(RtfFilterHandler h) {
		handler = h;
	}

	boolean iEOF = false;
	/**
	 * The array is twice this size so the five-char lookahead past a full block still fits before
	 * the tail is moved down.
	 */
	private static final int IBUFFER_SIZE = 4096; // Input File Read Buffer
	                                              // Size
	private static final int MAX_TYPE_CHECKING_SIZE = 5; // The maximum number
	                                                     // byte read form the
	                                                     // file to detect the
	                                                     // node type
	char ibuffer[] = new char[IBUFFER_SIZE * 2]; // character buffer to
	                                                // hold readed RTF
	                                                // infomation
	int ibuffProcessed = 0; // Current buffer position in processing
	int ibuffEnd = 0; // Buffer length of current buffer
	StringBuffer nodeBuffer = new StringBuffer(); // Hold current RTF node

	int state; // State of current processed node

	/**
	 * An empty buffer adds no node, but the buffer is always cleared.
	 */
	void addNodeToList(int state) {
		if (nodeBuffer.length() != 0) {
			RTFNode rtfNode = new RTFNode(nodeBuffer, state);
			rtfNodeList.add(rtfNode);
		}
		nodeBuffer.setLength(0);
	}

	private void setSrcFileName(String fileName) {
		srcFileName = fileName;
		handler.setSrcFileName(srcFileName);
	}

	private void setSrcLanguage(String srcLan) {
		handler.setSrcLanguage(srcLan);
	}

	
	/**
	 * Read a buffer from file for processing, and set the iEOF flag is end of
	 * the file is reached
	 * 
	 * @return True if End Of File is reached
	 */

	boolean readInputFile(int buffPos, int size) throws EMXException {
		// Only the call after the end was seen returns true. The call that reaches the end returns
		// false, so its last chars are still parsed.
		if (iEOF) {
			return true;
		}
		try {
			if (buffPos == 0) {
				ibuffEnd = 0;
			}
			// Past the first half, the unprocessed tail from ibuffProcessed to buffPos moves to
			// the front and positions are rebased, so the next read cannot run off the array.
			if (buffPos >= IBUFFER_SIZE) {
				int restBuff = buffPos - ibuffProcessed;
				System.arraycopy(ibuffer, ibuffProcessed, ibuffer, 0, restBuff);

				ibuffProcessed = 0;
				ibuffEnd = restBuff;
				buffPos = ibuffEnd;
			}
			int count = 0;
			while (count < size) {
				int n = inputFile.read(ibuffer, buffPos + count, size - count);
				if (n < 0) {
					iEOF = true;
					break;
				}
				count += n;
			}
			ibuffEnd += count;
			return false;
		} catch (IOException ex) {
			throw new EMXException("1115", new String[] { "__FILE__", srcFileName }, ex);
		}
	}

	/**
	 * Child function to check the next node's type, and process it accordingly
	 * Paramter is the start position to process
	 * 
	 * @return The type of the node just started
	 * 
	 */

	int checkingType(int start) {
		// start is the backslash and charAt(1) picks the type. Each branch moves ibuffProcessed
		// onto the last char it consumed, and parse adds the final 1. So "\'e9" consumes 4 chars:
		// 3 here and 1 there.
		String str = new String(ibuffer, start, MAX_TYPE_CHECKING_SIZE);
		char ch = str.charAt(1);
		if (ch == '*') {
			nodeBuffer.append("\\*");
			ibuffProcessed++;
			return IGNORE_GROUP;
		} else if (ch == '\\' || ch == '{' || ch == '}') {
			nodeBuffer.append(str.substring(0, 2));
			ibuffProcessed++;
			return ESCAPE_CHAR;
		} else if (ch == '\'') {
			nodeBuffer.append(str.substring(0, 4));
			ibuffProcessed += 3;
			return SPECIAL_CHAR;
		} else {
			// Only the backslash and first letter are taken here. The rest of the control word,
			// numeric parameter included, is added by the default case while state stays TAG.
			nodeBuffer.append(str.substring(0, 2));
			ibuffProcessed++;
			return TAG;
		}
	}

	/**
	 * == Main function to parse the input RTF source file ==
	 * The source file is read with the given encoding.
	 * 
	 */
	
	void parse(	String fname,
			String srcLan,
			String encoding) throws EMXException {

		LogPrint.println("Starting Process Source File",fname);
		setSrcFileName(fname);
		setSrcLanguage(srcLan);

		try {
			inputFile = new InputStreamReader(new FileInputStream(fname),
					encoding);
		} catch (UnsupportedEncodingException ex) {
			throw new EMXException("1810", new String[] { "__ENCODING__", encoding }, ex);
		} catch (IOException ex) {
			throw new EMXException("1110", new String[] { "__FILE__", srcFileName }, ex);
		}

		// buffer processed initially
		iEOF = false;
		ibuffProcessed = 0;
		ibuffEnd = 0;
		ibuffer[0] = '\0';
		nodeBuffer.setLength(0);
		state = 0;
		
		while (true) {
			// Check the buffer available
			if (ibuffProcessed >= ibuffEnd) {
				ibuffProcessed = 0;
				// Read file
				if (readInputFile(ibuffProcessed, IBUFFER_SIZE)) {
					if (nodeBuffer.length() != 0)
						addNodeToList(this.state);
					try {
						inputFile.close();
					} catch (IOException ex) {
						throw new EMXException("1215", new String[] { "__FILE__", srcFileName }, ex);
					}
					processNodes();
					break;
				} // end if
				continue;
			} // end if

			// Processed a node
			char bufChar = ibuffer[ibuffProcessed];
			switch (bufChar) {
			case '\\':
				addNodeToList(state); // Add previous node
				// Read addition characters if necessary
				// to check node's type
				if (ibuffEnd - ibuffProcessed < MAX_TYPE_CHECKING_SIZE)
					readInputFile(ibuffEnd, MAX_TYPE_CHECKING_SIZE);
				// Add the next node
				state = checkingType(ibuffProcessed);
				break;

			case ' ':
			case '\r':
			case '\n':
				// If it is a TEXT gather after the TAG
				if (state == TAG) {
					addNodeToList(state);
					state = START_TEXT;
				} else if (state == START_TEXT && bufChar == ' ') {
					// Start Text allow first space character
					addNodeToList(state);
					state = TEXT;
				} else if (state != START_TEXT) {
					if (state != TEXT) {
						addNodeToList(state);
					}
					state = TEXT;
				}
				// Append the character to the current node
				nodeBuffer.append(bufChar);
				break;

			case '{':
				addNodeToList(state);
				state = OPEN_GROUP;
				nodeBuffer.append(bufChar);
				break;

			case '}':
				addNodeToList(state);
				state = CLOSE_GROUP;
				nodeBuffer.append(bufChar);
				break;

			// NUL chars are dropped without ending the current node.
			case 0:
				// Skip null character
				break;

			default:
				if ((state != TEXT) && (state != TAG)) {
					addNodeToList(state);
					state = TEXT;
				}
				nodeBuffer.append(bufChar);
				break;
			}
			ibuffProcessed++; // Increase buffer position
		}
	}		

	void processNodes() throws EMXException {
		handler.setRtfNodeList(rtfNodeList);
		handler.startDocument();
		handler.filterElement();
		handler.endDocument();
		// Cleared after endDocument so another parse starts with an empty list.
		rtfNodeList.clear();
	}

	void printNodeList() {
		FileOutputStream fw;
		try {
			fw = new FileOutputStream("parse.txt");
			OutputStreamWriter wout = new OutputStreamWriter(fw);
			Enumeration<RTFNode> e = rtfNodeList.elements();
			while (e.hasMoreElements()) {
				RTFNode rtfNode = e.nextElement();
				wout.write("\nTYPE = ");
				if (rtfNode.nodeType == OPEN_GROUP)
					wout.write("OPEN GROUP\n");
				else if (rtfNode.nodeType == TAG)
					wout.write("TAG\n");
				else if (rtfNode.nodeType == CLOSE_GROUP)
					wout.write("CLOSE GROUP\n");
				else if (rtfNode.nodeType == START_TEXT)
					wout.write("START TEXT\n");
				else if (rtfNode.nodeType == IGNORE_GROUP)
					wout.write("IGNORE GROUP\n");
				else if (rtfNode.nodeType == SPECIAL_CHAR)
					wout.write("SEPECIAL CHAR\n");
				else if (rtfNode.nodeType == ESCAPE_CHAR)
					wout.write("ESCAPE CHAR\n");
				else if (rtfNode.nodeType == TEXT)
					wout.write("TEXT\n");
				else
					wout.write("UNKNOW TYPE\n");
				wout.write(rtfNode.data);
			}
			wout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
