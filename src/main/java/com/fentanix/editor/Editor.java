package com.fentanix.editor;

import java.io.File;

import org.eclipse.swt.widgets.Display;

/**
 * The editor application. So far only the static members the conversion dialogs use: the
 * display their shells open on, the current user and the per-user settings file.
 */
public class Editor {

	/**
	 * The display of the editor window; null until the editor sets it, and a Shell built on a
	 * null display uses the default display.
	 */
	public static Display display = null;

	/**
	 * @return the name of the operating system user running the program
	 */
	public static String getCurruser() {
		return System.getProperty("user.name");
	}

	/**
	 * The settings of the dialogs (recent files, code pages, languages) are kept in the file
	 * ".fentanix-editor.xml" in the user's home folder, so they do not depend on the working
	 * directory. EditorConfiguration reads and writes it.
	 * 
	 * @return the path of the per-user settings file
	 */
	public static String returnConfigFile() {
		return System.getProperty("user.home") + File.separator + ".fentanix-editor.xml";
	}
}
