/*
 * Type codes for parsed RTF tokens, stored in RTFNode and switched on by the filter handler.
 */
package com.fentanix.eaglememex.rtf2xliff;

interface RtfNodeType {

	int NONE = 0;

    int OPEN_GROUP = 1;

    int CLOSE_GROUP = 2;

	int TAG = 3;

	int TEXT = 4;

	int START_TEXT = 5;

    int SPECIAL_CHAR = 6;

	int IGNORE_GROUP = 7;

	int ESCAPE_CHAR = 8;
}
