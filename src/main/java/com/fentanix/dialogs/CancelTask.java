package com.fentanix.dialogs;

/**
 * A task that the user may cancel: a long run (such as a TMX import, see
 * WkTmxXmlReader.setCancelThread) asks it while it works and stops once it says so.
 */
public interface CancelTask
{
	/**
	 * Asked repeatedly while the run works; once true, the run stops.
	 */
	boolean isCancelled();
}
