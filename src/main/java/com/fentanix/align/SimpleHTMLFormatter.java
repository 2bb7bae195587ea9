/*
 * Writes each log record as its raw message plus a newline, with no level, time or HTML markup.
 */
package com.fentanix.align;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SimpleHTMLFormatter extends Formatter
{

	public SimpleHTMLFormatter()
	{
	}

	@Override
	public String format(LogRecord record)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(record.getMessage() + "\n");
		return buffer.toString();
	}

}
