package com.fentanix.editor;

import com.fentanix.conversion.AlignProjects;
import com.fentanix.conversion.AlignmentProjectConfiguration;
import com.fentanix.conversion.FileEncodeConverter;
import com.fentanix.conversion.ProjectConfiguration;
import com.fentanix.conversion.ReverseConversion;
import com.fentanix.conversion.ReverseDirectory;
import com.fentanix.conversion.ReverseProjects;
import com.fentanix.conversion.TMXLanguageChecker;
import com.fentanix.conversion.ValidateXMLFile;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.ErrorHandler;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.tm.DatabaseLists;
import com.fentanix.tm.wktm.TMXImportRunnable;
import com.fentanix.tm.wktm.WkTmxDb;
import com.fentanix.util.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The desktop program: a main window whose Tools menu opens the conversion dialogs. Besides the
 * start, the static members the dialogs use: the display their shells open on, the current user
 * and the per-user settings file.
 */
public class Editor {

	/**
	 * The display of the editor window; null until the editor sets it, and a Shell built on a
	 * null display uses the default display.
	 */
	public static Display display = null;

	/**
	 * Starts the program from the project folder (the working directory): the log of the
	 * conversions in the log folder of the settings, then the main window until it is closed.
	 * 
	 * @param args [0] the folder of the lists of the memories and term databases (DatabaseLists,
	 * TermDbLists); the working directory when not given
	 */
	public static void main(String[] args) {
		// The display must be set before createWindow, because the window and all menu listeners
		// use this static field.
		display = new Display();
		// The log folder is created first so that setLogFile has a folder to open the log in.
		new File(EMXProperties.getInstance().getEMXProperty("eaglememex.log.dir")).mkdirs();
		LogPrint.setLogFile();
		// An empty location stands for the working directory.
		Shell shell = createWindow(args.length > 0 ? args[0] : "");
		shell.open();
		// The loop runs until the main window is closed. Disposing the display then also disposes
		// any dialog still open.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
		LogPrint.close();
	}

	/**
	 * @param location the folder of the lists of the memories and term databases
	 * @return the main window on display, not yet open
	 */
	static Shell createWindow(final String location) {
		// Every listener below captures location as it is now, so all dialogs share the same list
		// folder.
		final Shell shell = new Shell(display);
		shell.setText(Messages.getString("Editor"));
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);
		MenuItem tools = new MenuItem(bar, SWT.CASCADE);
		tools.setText(Messages.getString("Tools"));
		Menu menu = new Menu(shell, SWT.DROP_DOWN);
		tools.setMenu(menu);

		addItem(menu, "AlignFiles", new Listener() {
			public void handleEvent(Event e) {
				new AlignProjects(display, location).show();
			}
		});
		addItem(menu, "Alignment_Project_Configuration", new Listener() {
			public void handleEvent(Event e) {
				// A save dialog lets the user name a project file that does not exist yet;
				// createProject then writes it.
				String file = askProjectFile(shell);
				if (file != null)
					alignmentProjectConfiguration(file);
			}
		});
		addItem(menu, "Project_Configuration", new Listener() {
			public void handleEvent(Event e) {
				String file = askProjectFile(shell);
				if (file != null)
					projectConfiguration(file);
			}
		});
		addItem(menu, "Reverse_convert_Project", new Listener() {
			public void handleEvent(Event e) {
				new ReverseProjects(location).show();
			}
		});
		addItem(menu, "Reverse_convert_Directory", new Listener() {
			public void handleEvent(Event e) {
				new ReverseDirectory(location).show();
			}
		});
		addItem(menu, "Import_TMX", new Listener() {
			public void handleEvent(Event e) {
				importTmx(shell, location);
			}
		});
		// these two open themselves
		addItem(menu, "DocumentEncoder_conversion", new Listener() {
			public void handleEvent(Event e) {
				new FileEncodeConverter(shell);
			}
		});
		addItem(menu, "CheckTMXLanguages", new Listener() {
			public void handleEvent(Event e) {
				new TMXLanguageChecker(shell);
			}
		});
		addItem(menu, "XMLValidateDialog", new Listener() {
			public void handleEvent(Event e) {
				new ValidateXMLFile(shell, "").show();
			}
		});

		shell.setSize(640, 400);
		return shell;
	}

	private static void addItem(Menu menu, String key, Listener listener) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		// The key serves both as the Messages key and, through it, as the item text.
		item.setText(Messages.getString(key));
		item.addListener(SWT.Selection, listener);
	}

	/**
	 * @return the project file the user names (it may not exist yet), null when cancelled
	 */
	private static String askProjectFile(Shell shell) {
		FileDialog fd = new FileDialog(shell, SWT.SAVE);
		fd.setFilterExtensions(new String[] { "*.xlp", "*.*" });
		return fd.open();
	}

	/**
	 * Opens the dialog that imports a TMX file into a memory of the list at location
	 * (TMXImportRunnable) and shows what the import reports: the units read and stored, or the
	 * error.
	 */
	private static void importTmx(Shell parent, final String location) {
		// PRIMARY_MODAL blocks only the main window. The method returns right after open, and the
		// main event loop drives the dialog.
		final Shell dialog = new Shell(parent, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		dialog.setText(Messages.getString("Import_TMX"));
		dialog.setLayout(new GridLayout(3, false));
		new Label(dialog, SWT.NONE).setText(Messages.getString("TMX_File"));
		final Text file = new Text(dialog, SWT.BORDER);
		file.setLayoutData(new GridData(300, SWT.DEFAULT));
		Button browse = new Button(dialog, SWT.PUSH);
		browse.setText(Messages.getString("Browse"));
		browse.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				FileDialog fd = new FileDialog(dialog, SWT.OPEN);
				fd.setFilterExtensions(new String[] { "*.tmx", "*.*" });
				String name = fd.open();
				if (name != null)
					file.setText(name);
			}
		});
		new Label(dialog, SWT.NONE).setText(Messages.getString("TMX_Database"));
		final Combo memory = new Combo(dialog, SWT.DROP_DOWN | SWT.READ_ONLY);
		memory.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// With no databases in the list the combo stays empty, and Start then shows the prompt
		// below.
		memory.setItems((String[]) DatabaseLists.getDatabaseNames(location).toArray(new String[0]));
		Button start = new Button(dialog, SWT.PUSH);
		start.setText(Messages.getString("Import_TMX"));
		start.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				MessageBox box = new MessageBox(dialog, SWT.ICON_INFORMATION | SWT.OK);
				// A READ_ONLY combo has the text "" until an item is chosen.
				if (memory.getText().equals("")) {
					box.setMessage(Messages.getString("Please_select_tmx_database"));
					box.open();
					return;
				}
				try {
					WkTmxDb db = ReverseConversion.openMemory(memory.getText(), location);
					TMXImportRunnable tmxImport = new TMXImportRunnable(file.getText(), 2, true, true, false, db);
					// showWhile runs the import on the UI thread with a busy cursor, so the dialog
					// does not respond until it ends.
					BusyIndicator.showWhile(display, tmxImport);
					db.close();
					Vector result = tmxImport.returnVector();
					// none when the import ended on an exception: told as the memory tells a file
					// it cannot parse
					if (result == null)
						result = new ErrorHandler("001").vecExceptionError(new EMXException("1110",
								new String[] { "__FILE__", file.getText() }));
					// Element 0 is the code and element 1 the message, for success and for error
					// alike.
					box.setMessage((String) result.get(1));
				} catch (Exception ex) {
					box.setMessage(ex.getLocalizedMessage());
				}
				box.open();
			}
		});
		dialog.pack();
		dialog.open();
	}

	/**
	 * Opens the dialog of a translation project; a file that does not exist yet gets an empty
	 * project first.
	 */
	static void projectConfiguration(String file) {
		// The file is created before the dialog, which needs a file it can read.
		createProject(file, "xlfedit-project");
		new ProjectConfiguration(file).show();
	}

	/**
	 * Opens the dialog of an alignment project; a file that does not exist yet gets an empty
	 * project first.
	 */
	static void alignmentProjectConfiguration(String file) {
		createProject(file, "alignment-project");
		new AlignmentProjectConfiguration(file).show();
	}

	/**
	 * Writes a project of the root element alone, unless the file exists. A failure is logged;
	 * the dialog then reports the file it cannot read.
	 */
	private static void createProject(String file, String root) {
		// An existing file is never overwritten, whatever it holds.
		if (new File(file).exists())
			return;
		try {
			OutputStream out = new FileOutputStream(file);
			// The result is, e.g., <?xml version="1.0" encoding="UTF-8"?> followed by
			// <alignment-project/>.
			out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + "/>\n").getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			LogPrint.println("Cannot write project file " + file + ": " + e.getLocalizedMessage());
		}
	}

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
		// E.g. /home/jdoe/.fentanix-editor.xml. The file is the same whatever the working
		// directory.
		return System.getProperty("user.home") + File.separator + ".fentanix-editor.xml";
	}
}
