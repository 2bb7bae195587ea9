/*
 * One parsed RTF token: its text, copied from the buffer, and its RtfNodeType code.
 */
package com.fentanix.eaglememex.rtf2xliff;

class RTFNode {

        protected int nodeType;

        protected String data;

        public RTFNode(StringBuffer value, int type) {

                data = new String(value);

                nodeType = type;

        }
	
}
