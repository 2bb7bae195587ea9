package com.fentanix.editor;

import com.fentanix.eaglememex.util.LogPrint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Key/value settings of the dialogs, per user, in a configuration file (see
 * Editor.returnConfigFile). The file is a plain Java properties XML file; each entry is stored
 * under "user.key", for example
 * 
 * <pre>
 * &lt;entry key="jdoe.recentSourceDocument"&gt;/home/jdoe/a.txt&lt;/entry&gt;
 * </pre>
 */
public class EditorConfiguration {

	/**
	 * @return the value stored for the user and key, null when the file or the key is missing
	 */
	public static String loadValueForKey(Shell shell, String configFile, String user, String key) {
		// Keys are "user.key", so a value saved under another user name is never returned.
		return load(configFile).getProperty(user + "." + key);
	}

	/**
	 * Stores the value for the user and key, keeping all other entries of the file. A failure is
	 * logged and, when a shell is given, shown to the user.
	 */
	public static void saveKeyValuePair(Shell shell, String configFile, String user, String key, String value) {
		// The whole file is read and rewritten, so the entries of other users and keys are kept.
		// When the file cannot be read, it is rewritten with this entry alone.
		Properties props = load(configFile);
		// value must not be null: Properties rejects it before the try, so the exception is not
		// caught here.
		props.setProperty(user + "." + key, value);
		try {
			OutputStream out = new FileOutputStream(configFile);
			// storeToXML writes the properties DTD format, the one loadFromXML reads back.
			props.storeToXML(out, null, "UTF-8");
			out.close();
		} catch (Exception e) {
			LogPrint.println("Cannot save \"" + key + "\" to " + configFile + ": " + e.getLocalizedMessage());
			if (shell != null) {
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				box.setMessage(e.getLocalizedMessage());
				box.open();
			}
		}
	}

	/**
	 * @return the entries of the file; none when it does not exist or cannot be read
	 */
	private static Properties load(String configFile) {
		Properties props = new Properties();
		// A missing file is the normal first-run case and is not logged.
		if (!new File(configFile).exists()) return props;
		try {
			InputStream in = new FileInputStream(configFile);
			props.loadFromXML(in);
			in.close();
		} catch (Exception e) {
			LogPrint.println("Cannot read settings file " + configFile + ": " + e.getLocalizedMessage());
		}
		return props;
	}
}
