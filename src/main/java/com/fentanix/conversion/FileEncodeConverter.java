/*
 * Shows an SWT dialog that re-encodes one file from a chosen source code page to a chosen target
 * code page, and offers static helpers that detect, write and strip Unicode byte order marks. The
 * constructor builds the widgets, prefills the source name and both code-page combos from values
 * stored per user in the editor configuration, and wires listeners that re-detect the source
 * encoding whenever a source file is picked or typed. The Convert button checks the names, saves
 * them back to the configuration, then calls convert, which copies the widget state into static
 * fields and hands it to convertFile. Detection is a chain: determineBOMFromFile tests the first
 * four bytes, then falls through checkUTF8Normal, checkUTF16Normal, checkUTF16LE and checkUTF16BE,
 * each searching a decoded prefix for an XML encoding declaration. Widgets and settings live in
 * static fields, so all instances share them and the most recently built dialog owns them.
 */
package com.fentanix.conversion;

import com.fentanix.dialogs.ProgressDialog;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.editor.Editor;
import com.fentanix.editor.EditorConfiguration;
import com.fentanix.util.Messages;
import com.fentanix.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * FileEncodeConverter is a dialog that takes a single
 * file, converts its encoding to the desired format
 * then stores the outcome in a separate file.
 * 
 */

public class FileEncodeConverter {
	/**
	 * Static, so convert, the listeners and every message box use the shell of the most recently
	 * constructed dialog.
	 */
	private static Shell shell;
	private static String sourceDocument;
	private static String targetDocument;
	private static StyledText sourceNameText;
	private static String separator;
	private static StyledText targetNameText;
	private static Button convertButton;
	private static Button OpenFile;
	private static String listLocation;
	private static Display display;
	/**
	 * Parent shell given to the constructor; configuration values are saved with it as owner,
	 * while loading uses the dialog's own shell.
	 */
	private static Shell currentshell = null;
	private String curruser = "";
	private String configfile = "";
	private static String donotresolveentities = "no";
	/**
	 * Defaults only; convert and the Convert listener overwrite both encodings from the combos
	 * before each run.
	 */
	private static String targetencoding = "UTF-8";
	private static String sourceencoding = "UTF-8";
	private static Combo sourceencCombo;
	private static Combo targetencCombo;
	/**
	 * Number of leading bytes removeBOMFromFile inspects, enough for the four-byte UTF-32 marks.
	 */
	private static final int BOM_SIZE = 4;

	private String BooleanToString(boolean b) {
		if (b) return "true";
		return "false";
	}

	/**
	 * Matches "true" in any letter case; every other string gives false, and a null argument
	 * throws NullPointerException.
	 */
	private boolean StringToBoolean(String b) {
		if (b.equalsIgnoreCase("true")) return true;
		return false;
	}

	/**
	 * Construct an instance of the dialog.
	 */
	public FileEncodeConverter(Shell parent) {
		// The user and configuration file come from Editor; the three-argument constructor then
		// builds and opens the dialog, while the object created here keeps only these two strings.
		curruser = Editor.getCurruser();
		configfile = Editor.returnConfigFile();
		new FileEncodeConverter(parent, configfile, curruser);
	}

	public FileEncodeConverter(Shell parent, String configother, String user) {
		this.currentshell = parent;
		this.curruser = user;
		this.configfile = configother;
		// 
		// Set up GUI components
		//
		separator = System.getProperty("file.separator");
		shell = new Shell(parent, SWT.CLOSE | SWT.TITLE | SWT.BORDER);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(Messages.getString("DocumentEncoder_conversion"));
		display = shell.getDisplay();

		// Retrieve information from previous uses
		// and load into appropriate fields
		String recentSourceDocument = EditorConfiguration.loadValueForKey(shell, configfile, curruser, "recentSourceDocument");
		// Each lookup may return null when nothing was stored; the code below checks for null
		// before using a value.
		String recentSourceCodePage = EditorConfiguration.loadValueForKey(shell, configfile, curruser, "recentSourceCodePage");
		String recentTargetCodePage = EditorConfiguration.loadValueForKey(shell, configfile, curruser, "recentTargetCodePage");

		// Source and target file group
		Group filesComposite = new Group(shell, SWT.NONE);
		filesComposite.setLayout(new GridLayout(3, false));
		filesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		filesComposite.setText(Messages.getString("filesComposite"));

		int iGridData = GridData.FILL_BOTH;
		// This GridData replaces the FILL_HORIZONTAL data set just above; the 500 width hint is
		// the preferred width that pack uses.
		GridData nextGroup = new GridData(iGridData);
		nextGroup.widthHint = 500;
		filesComposite.setLayoutData(nextGroup);

		Label sourceNameLabel = new Label(filesComposite, SWT.NONE);
		sourceNameLabel.setText(Messages.getString("Source_File"));

		sourceNameText = new StyledText(filesComposite, SWT.BORDER);
		sourceNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sourceNameText.setText("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
		// A stored path from an earlier conversion replaces the initial text.
		if (recentSourceDocument != null) sourceNameText.setText(recentSourceDocument);

		Button browseSource = new Button(filesComposite, SWT.PUSH);
		browseSource.setText(Messages.getString("Browse"));
		browseSource.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.OPEN);

				String[] extensions = { "*.*" };

				fd.setFilterExtensions(extensions); 

				// Only where the path separator is "/" does the dialog start in the home
				// directory; elsewhere the dialog's default folder is used.
				if (System.getProperty("file.separator").equals("/")) {
					fd.setFilterPath(System.getProperty("user.home"));
				}

				fd.open(); 

				if (fd.getFileName() == "") {
					fd = null;
					extensions = null;

					return;
				}

				// Joins the chosen folder and name with the platform separator. Setting the text
				// also fires the modify listener added at the end of the constructor, which
				// repeats the detection done below.
				sourceNameText.setText(fd.getFilterPath() + separator + fd.getFileName());

				fd = null;
				String bomformat = determineBOMFromFile(sourceNameText.getText());
				// The detected name is put into the target field only for a moment: the branch
				// below overwrites it unless the target combo is empty and the name is neither
				// empty nor "nobom" in any case.
				targetNameText.setText(bomformat);
				// "UTF-8-Nobom" is mapped to "UTF-8" so the prefix search finds the UTF-8 entry.
				// Other results such as "UTF-16LE-Nobom" or "Exception" go through the search
				// unchanged; if no entry starts with them, ipos stays 0 and the first code page is
				// selected. A "Nobom" result selects the last code page instead.
				if (bomformat.equalsIgnoreCase("UTF-8-Nobom")) bomformat = "UTF-8";
				if (!bomformat.equalsIgnoreCase("nobom")) {
					String[] scodepage = TextUtil.getPageCodes();
					int ipos = 0;
					for (int i = 0; i < scodepage.length; i++) {
						// Takes the first entry, in list order, whose name begins with the
						// detected name.
						if (scodepage[i].startsWith(bomformat)) {
							ipos = i;
							break;
						}
					}
					// Guards select against an empty code-page list.
					if (sourceencCombo.getItemCount() > 0) sourceencCombo.select(ipos);
				}
				else
					sourceencCombo.select(sourceencCombo.getItemCount() - 1);
				// Set target name
				if (!targetencCombo.getText().equals("")) {
					// Example: source "/home/a/doc.xml" with target "UTF-16LE" gives
					// "/home/a/doc.xml.UTF-16LE".
					targetNameText.setText(sourceNameText.getText() + "." + targetencCombo.getText());
				} // target encoding is specified
				else {
					if (targetNameText.getText().length() == 0) targetNameText.setText(sourceNameText.getText() + ".enc");
					else {
						if (targetNameText.getText().equalsIgnoreCase("nobom")) targetNameText.setText(sourceNameText.getText() + ".enc");
					}
				}
			} // widgetSelected
		}); // browseSource listener

		Label xliffNameLabel = new Label(filesComposite, SWT.PUSH);
		xliffNameLabel.setText(Messages.getString("Target_File"));

		targetNameText = new StyledText(filesComposite, SWT.BORDER);
		targetNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Derived from the source name as it stands during construction; a stored target code page
		// then replaces the ".enc" suffix with its own name.
		targetNameText.setText(sourceNameText.getText() + ".enc");

		if (recentTargetCodePage != null) {
			if (!recentTargetCodePage.equals("")) targetNameText.setText(sourceNameText.getText() + "." + recentTargetCodePage);
		}

		// Group with fields that specify the properties
		// of the file to be converted
		Group langComposite = new Group(shell, SWT.NONE);
		langComposite.setText(Messages.getString("All_Document_Properties"));
		langComposite.setLayout(new GridLayout(2, false)); // false = not
															// necessarily
															// of equal
															// width
		langComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label encLabel = new Label(langComposite, SWT.NONE);
		encLabel.setText(Messages.getString("Source_Code_Page"));

		// READ_ONLY limits the user to the listed code pages.
		sourceencCombo = new Combo(langComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		sourceencCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				sourceencoding = sourceencCombo.getText();
			}
		}); // addSelectionListener()

		sourceencCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sourceencCombo.setItems(TextUtil.getPageCodes());

		// Two passes pick the initial selection: the first entry starting with "UTF-8" is the
		// default, and an exact match of the stored code page overrides it; if neither is found,
		// index 0 is used. A null stored value never matches equals, so the default stays.
		String[] scodepage = TextUtil.getPageCodes();
		int ipos = 0;
		for (int i = 0; i < scodepage.length; i++) {
			if (scodepage[i].startsWith("UTF-8")) {
				ipos = i;
				break;
			}
		}
		for (int i = 0; i < scodepage.length; i++) {
			if (scodepage[i].equals(recentSourceCodePage)) {
				ipos = i;
				break;
			}
		}
		if (sourceencCombo.getItemCount() > 0) sourceencCombo.select(ipos);

		Label tencLabel = new Label(langComposite, SWT.NONE);
		tencLabel.setText(Messages.getString("Target_Code_Page"));

		targetencCombo = new Combo(langComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		targetencCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				targetencoding = targetencCombo.getText();
				// Keeps the target name in step with the chosen encoding, replacing any name the
				// user typed.
				if (!sourceNameText.getText().equals("")) targetNameText.setText(sourceNameText.getText() + "." + targetencoding);
			}
		}); // addSelectionListener()

		targetencCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		targetencCombo.setItems(TextUtil.getPageCodes());

		String[] tcodepage = TextUtil.getPageCodes();
		ipos = 0;
		for (int i = 0; i < tcodepage.length; i++) {
			if (tcodepage[i].startsWith("UTF-8")) {
				ipos = i;
				break;
			}
		}
		for (int i = 0; i < tcodepage.length; i++) {
			if (tcodepage[i].equals(recentTargetCodePage)) {
				ipos = i;
				break;
			}
		}
		if (targetencCombo.getItemCount() > 0) targetencCombo.select(ipos);

		// Bar at the bottom displaying buttons

		Composite bottom = new Composite(shell, SWT.BORDER);
		// Two equal-width columns, one for each button.
		bottom.setLayout(new GridLayout(2, true)); // amount of controls to
													// display
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		convertButton = new Button(bottom, SWT.PUSH);
		convertButton.setText(Messages.getString("Convert_to_encoding"));
		convertButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		convertButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The checks run in order; the first that fails shows a warning and returns before
				// anything is saved or converted.
				sourceDocument = sourceNameText.getText();
				targetDocument = targetNameText.getText();
				sourceencoding = sourceencCombo.getText();
				targetencoding = targetencCombo.getText();
				// Check for the presence of files and their
				// equality and if non-existence occurs,
				// send a message to that effect.
				if (sourceDocument.equals("")) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);

					box.setMessage(Messages.getString("Please_select_a_document_for_conversion"));
					box.open();
					return;
				}

				if (targetDocument.equals("")) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);

					box.setMessage(Messages.getString("Please_select_a_name_for_converted_document"));
					box.open();
					return;
				}

				// Compared as plain strings.
				if (sourceDocument.equals(targetDocument)) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);

					box.setMessage(Messages.getString("Please_select_a_different_name_for_converted_document"));
					box.open();
					return;
				}

				// Only the source must exist; convertFile opens the target with FileOutputStream,
				// which replaces an existing file.
				File f = new File(sourceNameText.getText());

				if (!f.exists()) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);

					box.setMessage(Messages.getString("CheckFormatNoFile") + ": " + sourceNameText.getText());
					box.open();
					return;
				}

				// Save all fields used for future use.

				EditorConfiguration.saveKeyValuePair(currentshell, configfile, curruser, "recentSourceDocument", sourceNameText.getText());
				// These values are saved before converting, so they are kept even if the
				// conversion fails, and the constructor loads them on the next opening.
				EditorConfiguration.saveKeyValuePair(currentshell, configfile, curruser, "recentSourceCodePage", sourceencCombo.getText());
				EditorConfiguration.saveKeyValuePair(currentshell, configfile, curruser, "recentTargetCodePage", targetencCombo.getText());

				// Run the conversion

				convert();
			} // widgetSelected
		}); // convert listener

		Button close = new Button(bottom, SWT.PUSH);
		close.setText(Messages.getString("Cl&ose"));
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			} // widgetSelected
		}); // close listener

		// Registered after all setText calls of the constructor, so those do not trigger it. It
		// runs on every edit and returns early while the text does not name an existing file.
		sourceNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				File f = new File(sourceNameText.getText());

				if (!f.exists()) {
					return;
				}

				String bomformat = determineBOMFromFile(sourceNameText.getText());
				// Same selection rule as the browse listener, except that this listener does not
				// touch the target name.
				if (!bomformat.equalsIgnoreCase("nobom")) {
					if (bomformat.equalsIgnoreCase("UTF-8-Nobom")) bomformat = "UTF-8";
					String[] scodepage = TextUtil.getPageCodes();
					int ipos = 0;
					for (int i = 0; i < scodepage.length; i++) {
						if (scodepage[i].startsWith(bomformat)) {
							ipos = i;
							break;
						}
					}
					if (sourceencCombo.getItemCount() > 0) sourceencCombo.select(ipos);
				}
				else
					sourceencCombo.select(sourceencCombo.getItemCount() - 1);
			}
		}); // modifyListener

		// ================================================================================
		shell.pack(); // ---------------pack() sets the length and width based
						// on what is entered---------------------------------
		// --------------------------------------------------------------------------------

		show();
	} // Constructor

	/**
	 * Shell.open makes the dialog visible and returns at once; the caller's event loop drives it
	 * from then on.
	 */
	public void show() {
		shell.open();
	} // show()

	private static void convert() {
		File log = null;
		// Uses the application's log file name when one is set; otherwise creates a temporary file
		// in the relative "log" folder, and a failure there shows the error and stops the
		// conversion.
		String logfilename = LogPrint.returnLogFile();
		if (logfilename != null && !logfilename.equals("")) {
			log = new File(logfilename);
		}
		else {
			try {
				log = File.createTempFile("temp", ".log", new File("log"));
			} catch (IOException e1) {
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				box.setMessage(e1.getLocalizedMessage());
				box.open();
				return;
			}
		}

		// Re-reads the widgets so the static fields match what is on screen.
		sourceDocument = sourceNameText.getText();
		targetDocument = targetNameText.getText();
		sourceencoding = sourceencCombo.getText();
		targetencoding = targetencCombo.getText();
		LogPrint.println("File Encode Conversion Start");
		LogPrint.println("sourceDocument=" + sourceDocument);
		LogPrint.println("targetDocument=" + targetDocument);
		LogPrint.println("sourceencoding=" + sourceencoding);
		LogPrint.println("targetencoding=" + targetencoding);
		// The progress dialog stays open while convertFile runs on the UI thread.
		ProgressDialog progressbar = new ProgressDialog(shell, Messages.getString("convertBetweenEncodings"),
				Messages.getString("convertBetweenEncodings") + " " + sourceDocument, ProgressDialog.SINGLE_BAR);
		progressbar.open();

		// convertFile catches its own exceptions, so the dialog is closed and the end line is
		// logged even when the conversion fails.
		convertFile(sourceDocument, targetDocument, sourceencoding, targetencoding);

		progressbar.close();

		LogPrint.println("File Encode Conversion End");
	} // convert()

	/**
	 * Rewrites the file in place: the whole content is decoded with the given encoding, then the
	 * mark and the re-encoded text are written back. Nothing happens when no mark is defined for
	 * the encoding; through this one-argument lookup that includes "UTF-8". Exceptions are printed
	 * and swallowed.
	 */
	public static void addBOMToFile(String file, String encoding) {
		try {
			byte[] bom = returnBOMForEncoding(encoding);
			if (bom == null) return;
			File f = new File(file);

			if (!f.exists()) {
				return;
			}

			int iFileLength = (int) f.length();

			FileInputStream fiin = new FileInputStream(file);

			byte[] bBuffer = new byte[iFileLength];
			fiin.read(bBuffer);
			String line = new String(bBuffer, encoding);
			fiin.close();
			bBuffer = null;
			FileOutputStream output = new FileOutputStream(file);
			output.write(bom);
			output.write(line.getBytes(encoding));
			line = null;
			bom = null;
			output.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Decodes the whole source file with the source charset into one String and encodes it with
	 * the target charset into the target path. Java's String constructor and getBytes replace
	 * bytes or characters they cannot map rather than throwing, while an unknown charset name
	 * throws UnsupportedEncodingException, which is printed and swallowed.
	 */
	public static void convertFile(String sourceDocument, String targetDocument, String sourceencoding, String targetencoding) {
		try {
			File f = new File(sourceDocument);

			if (!f.exists()) {
				return;
			}

			// The file length is narrowed to int to size a single read buffer.
			int iFileLength = (int) f.length();

			FileInputStream fiin = new FileInputStream(sourceDocument);

			byte[] bBuffer = new byte[iFileLength];
			String line = "";
			fiin.read(bBuffer);
			line = new String(bBuffer, sourceencoding);
			fiin.close();
			bBuffer = null;
			FileOutputStream output = new FileOutputStream(targetDocument);
			output.write(line.getBytes(targetencoding));
			line = null;
			output.close();
			// Writes a mark-free copy next to the target; the target keeps its mark. Example:
			// Java's "UTF-16" encoder writes FE FF first, so converting to "UTF-16" leaves both
			// "out.txt" with the mark and "out.txt.nobom" without it. The returned name is not
			// used here.
			removeBOMFromFile(targetDocument);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// ----------------------------------------------------------------
	// Writes a copy of the file without its BOM to <file>.nobom
	// ----------------------------------------------------------------
	public static String removeBOMFromFile(String file) {
		// Returns the file name unchanged when the file is missing, has no recognised mark or an
		// exception occurs; otherwise writes everything after the mark to file + ".nobom" and
		// returns that name.
		byte[] bom = new byte[BOM_SIZE];
		File f = new File(file);

		if (!f.exists()) {
			return file;
		}

		int iFileLength = (int) f.length();
		try {
			FileInputStream fiin = new FileInputStream(file);
			// Bytes not filled by a short file stay zero, since a new array starts zeroed.
			int n = fiin.read(bom, 0, bom.length);
			String encoding;
			int unread;
			if ((bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB) && (bom[2] == (byte) 0xBF)) {
				encoding = "UTF-8";
				unread = 3;
			}
			else if ((bom[0] == (byte) 0xFE) && (bom[1] == (byte) 0xFF)) {
				encoding = "UTF-16BE";
				unread = 2;
			}
			else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)) {
				encoding = "UTF-16LE";
				unread = 2;
			}
			else if ((bom[0] == (byte) 0x00) && (bom[1] == (byte) 0x00) && (bom[2] == (byte) 0xFE) && (bom[3] == (byte) 0xFF)) {
				encoding = "UTF-32BE";
				unread = 4;
			}
			else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE) && (bom[2] == (byte) 0x00) && (bom[3] == (byte) 0x00)) {
				encoding = "UTF-32LE";
				unread = 4;
			}
			else {
				unread = n;
				fiin.close();
				return file; // Does not even have a BOM
			}
			fiin.close();
			// Reopening starts again at offset 0, so exactly the mark length is skipped before the
			// rest is copied.
			fiin = new FileInputStream(file);
			fiin.read(bom, 0, unread);
			// Example: a 10-byte file with the three-byte UTF-8 mark gives a 7-byte copy.
			iFileLength = iFileLength - unread;
			byte[] bByteBuffer = new byte[iFileLength];
			fiin.read(bByteBuffer, 0, iFileLength);

			FileOutputStream fiout = new FileOutputStream(file + ".nobom");
			fiout.write(bByteBuffer);
			fiin.close();
			fiout.close();
			return file + ".nobom";
		} catch (Exception ex) {
			ex.printStackTrace();
			return file;
		}
	}

	// -----------------------------------------------------------
	// Returns a BOM code for a file according to the encoding
	// ------------------------------------------------------------
	public static byte[] returnBOMForEncoding(String encoding) {
		// Passes false, so "UTF-8" yields no mark through this overload.
		return returnBOMForEncoding(encoding, false);
	}

	/**
	 * Names are matched exactly and case-sensitively; "UTF-8" yields a mark only when the flag is
	 * true, and any other name, including "UTF-16" without a byte order, returns null.
	 */
	public static byte[] returnBOMForEncoding(String encoding, boolean bWriteUTF8Encoding) {
		byte[] bom = (byte[]) null;
		if (encoding.equals("UTF-8") && bWriteUTF8Encoding) {
			bom = new byte[3];
			// UTF-8 BOM
			bom[0] = (byte) 0xEF;
			bom[1] = (byte) 0xBB;
			bom[2] = (byte) 0xBF;
			return bom;
		}
		else if (encoding.equals("UTF-16BE")) {
			bom = new byte[2];
			// UTF-16 BOM Big Endian
			bom[0] = (byte) 0xFE;
			bom[1] = (byte) 0xFF;
			return bom;
		}
		else if (encoding.equals("UTF-16LE")) {
			bom = new byte[2];
			// UTF-16 BOM Little Endian
			bom[0] = (byte) 0xFF;
			bom[1] = (byte) 0xFE;
			return bom;
		}
		else if (encoding.equals("UTF-32BE")) {
			bom = new byte[4];
			// UTF-32 BOM Big Endian
			bom[0] = (byte) 0x00;
			bom[1] = (byte) 0x00;
			bom[2] = (byte) 0xFE;
			bom[3] = (byte) 0xFF;
			return bom;
		}
		else if (encoding.equals("UTF-32LE")) {
			bom = new byte[4];
			// UTF-32 BOM Little Endian
			bom[0] = (byte) 0xFF;
			bom[1] = (byte) 0xFE;
			bom[2] = (byte) 0x00;
			bom[3] = (byte) 0x00;
			return bom;
		}
		return bom;
	} // return BOM for encoding

	// -----------------------------------------------------------
	// Determines whether file already has a BOM
	// ------------------------------------------------------------
	public static String determineBOMFromFile(String file) {
		// Applies the same byte tests as removeBOMFromFile but returns the encoding name. Without
		// a mark it defers to the content checks, so the result is a mark name, "UTF-8-Nobom",
		// "UTF-16-Nobom", "UTF-16LE-Nobom", "UTF-16BE", "Nobom", or "Exception" when the file
		// cannot be read.
		byte[] bom = new byte[4];

		try {
			FileInputStream fiin = new FileInputStream(file);
			int n = fiin.read(bom, 0, bom.length);
			String encoding;
			int unread;
			if ((bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB) && (bom[2] == (byte) 0xBF)) {
				encoding = "UTF-8";
				unread = 3;
			}
			else if ((bom[0] == (byte) 0xFE) && (bom[1] == (byte) 0xFF)) {
				encoding = "UTF-16BE";
				unread = 2;
			}
			else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)) {
				encoding = "UTF-16LE";
				unread = 2;
			}
			else if ((bom[0] == (byte) 0x00) && (bom[1] == (byte) 0x00) && (bom[2] == (byte) 0xFE) && (bom[3] == (byte) 0xFF)) {
				encoding = "UTF-32BE";
				unread = 4;
			}
			else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE) && (bom[2] == (byte) 0x00) && (bom[3] == (byte) 0x00)) {
				encoding = "UTF-32LE";
				unread = 4;
			}
			else {
				unread = n;
				fiin.close();
				return checkUTF8Normal(file);
			}
			fiin.close();
			return encoding;
		} catch (Exception ex) {
			ex.printStackTrace();
			return "Exception";
		}
	} // determineBOMFromFile()

	// -----------------------------------------------------------
	// If no BOM present, determines whether file is in UTF-8
	// format
	// ------------------------------------------------------------
	public static String checkUTF8Normal(String file) {
		// Decodes at most the first 1000 bytes as UTF-8 and looks for the double-quoted
		// declaration, matched case-sensitively. Zero bytes left in an unfilled buffer decode as
		// NUL characters and do not affect the search.
		String encoding = "Nobom";
		int iReadsize = 1000;
		byte[] bom = new byte[iReadsize];
		try {
			FileInputStream fiin = new FileInputStream(file);

			fiin.read(bom, 0, bom.length);

			String string = new String(bom, "UTF-8");
			int iPos = string.indexOf("encoding=\"UTF-8\"");
			if (iPos > -1) {
				fiin.close();
				return "UTF-8-Nobom";
			}
			fiin.close();
			return checkUTF16Normal(file);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "Exception";
		}
	} // checkUTF8Normal()

	// -----------------------------------------------------------
	// Checks if file is in UTF-16 format but it couldn't
	// figure out the endianness, such as the case for a
	// normal text file
	// ------------------------------------------------------------
	public static String checkUTF16Normal(String file) {
		// Java's "UTF-16" decoder reads big-endian when no mark is present. For a
		// one-byte-per-character file, byte pairs merge into unrelated characters, so the search
		// fails and the chain moves on; malformed input is replaced, not thrown.
		String encoding = "Nobom";
		int iReadsize = 3000;
		char[] bom = new char[iReadsize];

		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-16"));
			in.read(bom);
			String string = new String(bom);
			int iPos = string.indexOf("encoding=\"UTF-16\"");
			if (iPos > -1) {
				in.close();
				return "UTF-16-Nobom";
			}
			in.close();
			return checkUTF16LE(file);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "Exception";
		}
	} // checkUTF16Normal()

	// -----------------------------------------------------------
	// Checks for UTF-16 Little Endian
	// ------------------------------------------------------------
	public static String checkUTF16LE(String file) {
		String encoding = "Nobom";
		int iReadsize = 3000;
		char[] bom = new char[iReadsize];

		try {
			// Reads up to 3000 characters as little-endian; unlike the other checks, this one also
			// accepts a single-quoted declaration.
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-16LE"));
			in.read(bom);
			String string = new String(bom);
			int iPos = string.indexOf("encoding=\"UTF-16\"");
			if (iPos == -1) iPos = string.indexOf("encoding='UTF-16'");
			if (iPos > -1) {
				in.close();
				return "UTF-16LE-Nobom";
			}
			in.close();
			return checkUTF16BE(file);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "Exception";
		}
	} // checkUTF16LE()

	// -----------------------------------------------------------
	// Checks for UTF-16 Big Endian
	// ------------------------------------------------------------
	public static String checkUTF16BE(String file) {
		String encoding = "Nobom";
		int iReadsize = 3000;
		char[] bom = new char[iReadsize];

		try {
			// Reads up to 3000 characters as big-endian and searches only for the double-quoted
			// declaration.
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-16BE"));
			in.read(bom);
			String string = new String(bom);
			int iPos = string.indexOf("encoding=\"UTF-16\"");
			if (iPos > -1) {
				in.close();
				// Returned without a "-Nobom" suffix, so the callers' prefix search treats it like
				// the name of a detected mark.
				return "UTF-16BE";
			}
			in.close();
			// Final fallback of the chain; both listeners select the last code page for it.
			return encoding; // Nobom
		} catch (Exception ex) {
			ex.printStackTrace();
			return "Exception";
		}
	} // checkUTF16BE()

}
