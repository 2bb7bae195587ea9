/*
 * Runs a modal dialog for editing a project file. Each project entry pairs a source file and its
 * encoding with an XLIFF file, a target file and its encoding. All state is held in static fields
 * shared by the constructor, the widget listeners and the static helpers. The table is the working
 * copy: saveFiles writes its rows as file elements to fileName, and loadFiles parses fileName back
 * into doc and root and rebuilds the rows, colouring each by file existence and timestamps.
 * saveFiles writes through doc and root, which only a successful loadFiles assigns, so a project
 * must have been loaded before any save.
 */
package com.fentanix.conversion;

import com.fentanix.editor.Editor;
import com.fentanix.editor.EditorConfiguration;
import com.fentanix.util.Messages;
import com.fentanix.util.TextUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import com.fentanix.xml.Attribute;
import com.fentanix.xml.Document;
import com.fentanix.xml.Element;
import com.fentanix.xml.SAXBuilder;
import com.fentanix.xml.XMLOutputter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.SAXException;

/**
 * All members are static, so a second dialog would share and overwrite the widgets, document and
 * file name of the first.
 */
public class ProjectConfiguration {
	/**
	 * Parser created on the first load and reused for later loads.
	 */
	private static SAXBuilder builder;

	/**
	 * Parsed project document, replaced on every successful load; saveFiles creates its new
	 * elements against it and writes it back out.
	 */
	private static Document doc;

	/**
	 * Path of the project file that is read and written; Save As replaces it, so later loads and
	 * saves use the new path.
	 */
	private static String fileName;

	private static String filesep;

	/**
	 * Column order is 0 source, 1 source encoding, 2 XLIFF, 3 target, 4 target encoding; every
	 * getText and setText index in this class relies on it.
	 */
	private static Table filesTable;

	/**
	 * Root element of doc; it supplies and receives the srcLanguage and tgtLanguage attributes and
	 * the list of file children.
	 */
	private static Element root;

	private static Combo srcCombo, tgtCombo, srcEncodingCombo, tgtEncodingCombo;

	private static Shell shell;

	/**
	 * Row and cell state colours are allocated once per dialog on its display.
	 */
	private static Color beige;

	private static Color lightBlue;

	private static Color lightBlue1;

	private static Color lightBlue2;

	private static Color lightBlue3;

	private static Color lightBlue4;

	private static Color green;

	private static Color black;

	private static Color brown;

	private static Color pink;

	private static Color red;

	private static Color yellow;

	private static Color white;

	/**
	 * Encodings last chosen when AddManyFiles ran; the constructor passes them to setText on the
	 * encoding combos before UTF-8 is selected.
	 */
	private static String _srcEnc = "";

	private static String _tgtEnc = "";

	public ProjectConfiguration(String projName) {
		// We want to open a shell containing the project configuration
		// file...
		fileName = projName;
		// PRIMARY_MODAL blocks input to the parent shell while the dialog is open.
		shell = new Shell(Editor.display, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		filesep = System.getProperty("file.separator");
		shell.setText(Messages.getString("Project_Configuration") + " - " + projName);
		shell.setLayout(new GridLayout(1, true));
		Group upperPanel = new Group(shell, SWT.NONE);
		upperPanel.setLayout(new GridLayout());
		GridData upperGroup = new GridData(GridData.FILL_BOTH);
		upperGroup.heightHint = 400;
		upperPanel.setLayoutData(upperGroup);
		filesTable = new Table(upperPanel, SWT.MULTI | SWT.V_SCROLL);
		filesTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		filesTable.setHeaderVisible(true);
		filesTable.setLinesVisible(true);
		filesTable.setLayout(new GridLayout(3, true));
		TableColumn source = new TableColumn(filesTable, SWT.NONE);
		source.setText(Messages.getString("Source_File"));
		TableColumn srcEncoding = new TableColumn(filesTable, SWT.NONE);
		srcEncoding.setText(Messages.getString("Source_Encoding"));
		TableColumn xliff = new TableColumn(filesTable, SWT.NONE);
		xliff.setText(Messages.getString("XLIFF_File"));
		TableColumn target = new TableColumn(filesTable, SWT.NONE);
		target.setText(Messages.getString("Target_File"));
		TableColumn tgtEncoding = new TableColumn(filesTable, SWT.NONE);
		tgtEncoding.setText(Messages.getString("Target_Encoding"));

		// Selecting a row opens the same details dialog as Edit. Note the argument order: source,
		// XLIFF, target, source encoding, target encoding, then the row index, which differs from
		// the column order.
		filesTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int index = filesTable.getSelectionIndex();
				if (index == -1) {
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
					box.setMessage(Messages.getString("Please_select_a_file_first."));
					box.open();
					return;
				}
				File file = new File(fileName);
				String startup = file.getParent();
				TableItem line = filesTable.getItem(index);
				ProjectDetails details = new ProjectDetails(shell, line.getText(0), line.getText(2), line
						.getText(3), line.getText(1), line.getText(4), index);
				details.show();
			}
		});

		Display display = shell.getDisplay();
		white = new Color(display, 255, 255, 255);
		black = new Color(display, 0, 0, 0);
		green = new Color(display, 0, 255, 0);
		red = new Color(display, 255, 0, 0);
		beige = new Color(display, 255, 255, 204);
		lightBlue = new Color(display, 37, 168, 204);
		lightBlue1 = new Color(display, 79, 185, 214);
		lightBlue2 = new Color(display, 114, 199, 222);
		lightBlue3 = new Color(display, 155, 215, 231);
		lightBlue4 = new Color(display, 194, 215, 231);
		pink = new Color(display, 255, 204, 204);
		brown = new Color(display, 255, 204, 51);
		yellow = new Color(display, 255, 255, 0);

		String curruser = Editor.getCurruser();
		String configfile = Editor.returnConfigFile();

		// Recently used languages are read per user from the editor configuration and only used to
		// preselect the combos below.
		String recentSourceLanguage = EditorConfiguration.loadValueForKey(shell, configfile, curruser,
				"recentSourceLanguage");
		String recentTargetLanguage = EditorConfiguration.loadValueForKey(shell, configfile, curruser,
				"recentTargetLanguage");
		String recentCodePage = EditorConfiguration.loadValueForKey(shell, configfile, curruser, "recenttCodePage");

		// We'll have comboboxes to choose the source and target languages
		Composite languages = new Composite(shell, SWT.NONE);
		languages.setLayout(new GridLayout(2, true));
		languages.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite leftSide = new Composite(languages, SWT.NONE);
		leftSide.setLayout(new GridLayout(2, false));
		Label sourceLabel = new Label(leftSide, SWT.NONE);
		sourceLabel.setText(Messages.getString("Source_Language"));
		srcCombo = new Combo(leftSide, SWT.DROP_DOWN | SWT.READ_ONLY);
		srcCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		srcCombo.setItems(TextUtil.getLanguageNames());

		// Choosing the same language on both sides clears this combo and skips the save. Otherwise
		// the project is saved at once, so the language attributes in the file follow the combo.
		srcCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (srcCombo.getText().equals(tgtCombo.getText())) {
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
					box.setMessage(Messages.getString("Please_select_different_language"));
					box.open();
					srcCombo.deselectAll();
					return;
				}
				saveFiles();
			}
		});

		int ipos2 = 0;
		String[] slangnames = TextUtil.getLanguageNames();
		boolean bPosChanged = false;

		for (int i = 0; i < slangnames.length; i++) {
			// The stored recent language is matched as a prefix of the display names. Without a
			// stored language or a match the first language stays selected.
			if (recentSourceLanguage != null && slangnames[i].startsWith(recentSourceLanguage)) {
				ipos2 = i;
				bPosChanged = true;
				break;
			}
		}

		// Guard against an empty language list, where no index can be selected.
		if (srcCombo.getItemCount() > 0) {
			srcCombo.select(ipos2);
		}

		Composite rightSide = new Composite(languages, SWT.NONE);
		rightSide.setLayout(new GridLayout(2, false));
		Label targetLabel = new Label(rightSide, SWT.NONE);
		targetLabel.setText(Messages.getString("Target_Language_1"));
		tgtCombo = new Combo(rightSide, SWT.DROP_DOWN | SWT.READ_ONLY);
		tgtCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tgtCombo.setItems(TextUtil.getLanguageNames());

		// Mirror of the source-language check, but it clears the target combo.
		tgtCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (srcCombo.getText().equals(tgtCombo.getText())) {
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
					box.setMessage(Messages.getString("Please_select_different_language"));
					box.open();
					tgtCombo.deselectAll();
					return;
				}
				saveFiles();
			}
		});
		// Reset so that a failed target match leaves -1 instead of the source index.
		bPosChanged = false;
		ipos2 = -1;

		// With no recent target the source language is tried. If neither is stored or nothing
		// matches, index -1 leaves the combo unselected, since SWT ignores out-of-range indexes.
		if (recentTargetLanguage == null || recentTargetLanguage.equals("")) {
			// Fallback, for example: no stored target but a stored source "French" makes the loop
			// below preselect French on the target side too.
			recentTargetLanguage = recentSourceLanguage;
		}

		for (int i = 0; i < slangnames.length; i++) {
			if (recentTargetLanguage != null && slangnames[i].startsWith(recentTargetLanguage)) {
				ipos2 = i;
				bPosChanged = true;
				break;
			}
		}
		if (tgtCombo.getItemCount() > 0) {
			tgtCombo.select(ipos2);
		}

		Composite compositepattern = new Composite(shell, SWT.BORDER);
		compositepattern.setLayout(new GridLayout(3, true));
		compositepattern.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		compositepattern.setToolTipText(Messages.getString("Change_file_patterns"));

		// The two fields are a search pattern and its replacement, applied to the paths in the
		// table by Apply.
		final Text sourcepatt = new Text(compositepattern, SWT.BORDER);
		sourcepatt.setToolTipText(Messages.getString("sourceChange_file_patterns"));
		sourcepatt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final Text targetpatt = new Text(compositepattern, SWT.BORDER);
		targetpatt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		targetpatt.setToolTipText(Messages.getString("targetChange_file_patterns"));
		Button apply = new Button(compositepattern, SWT.PUSH);
		apply.setText(Messages.getString("Apply"));
		// Rewrites columns 0, 2 and 3 of every row with String.replaceAll, so the pattern is a
		// regular expression and the replacement may use group references. For example, pattern
		// "en" and replacement "de" turn ./en/a.txt into ./de/a.txt. Each rewritten cell turns
		// green if the new path exists and pink if not; relative paths are checked against the
		// process working directory. Only the table changes here, since nothing is saved. A bad
		// pattern throws inside the try and is only printed, leaving later rows untouched.
		apply.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String sourcepat = sourcepatt.getText();
				String targetpat = targetpatt.getText();
				try {
					{
						for (int i = 0; i < filesTable.getItemCount(); i++) {
							TableItem item = filesTable.getItem(i);
							String sourcefile = item.getText(0);
							String xlffile = item.getText(2);
							String targetfile = item.getText(3);
							sourcefile = sourcefile.replaceAll(sourcepat, targetpat);
							File f = new File(sourcefile);
							item.setBackground(0, green);
							if (!f.exists()) {
								item.setBackground(0, pink);
							}
							xlffile = xlffile.replaceAll(sourcepat, targetpat);
							f = new File(xlffile);
							item.setBackground(2, green);
							if (!f.exists()) {
								item.setBackground(2, pink);
							}
							targetfile = targetfile.replaceAll(sourcepat, targetpat);
							f = new File(targetfile);
							item.setBackground(3, green);
							if (!f.exists()) {
								item.setBackground(3, pink);
							}

							// Cell texts are replaced only after all three existence checks, so a
							// row whose pattern fails part-way keeps its old text.
							item.setText(0, sourcefile);
							item.setText(2, xlffile);
							item.setText(3, targetfile);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		Composite composite = new Composite(shell, SWT.BORDER);
		composite.setLayout(new GridLayout(6, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Passes getItemCount() + 1 as the row index, which is always past the end of the table.
		// With 3 rows, for example, index 4 makes addFiles append.
		Button addButton = new Button(composite, SWT.PUSH);
		addButton.setText(Messages.getString("Add"));
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ProjectDetails details = new ProjectDetails(shell, "", "", "", "", "", filesTable
						.getItemCount() + 1);
				details.show();
			}
		});

		Button addManyButton = new Button(composite, SWT.PUSH);
		addManyButton.setText(Messages.getString("AddMany"));
		addManyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				AddManyFiles();
			}
		});

		Button editButton = new Button(composite, SWT.PUSH);
		editButton.setText(Messages.getString("Edit"));
		editButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the row reported by getSelectionIndex is edited, even though the table
				// allows multiple selection.
				int index = filesTable.getSelectionIndex();
				if (index == -1) {
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
					box.setMessage(Messages.getString("Please_select_a_file_first."));
					box.open();
					return;
				}
				File file = new File(fileName);
				String startup = file.getParent();

				TableItem line = filesTable.getItem(index);
				ProjectDetails details = new ProjectDetails(shell, line.getText(0), line.getText(2), line
						.getText(3), line.getText(1), line.getText(4), index);
				details.show();
			}
		});

		Button removeButton = new Button(composite, SWT.PUSH);
		removeButton.setText(Messages.getString("Remove"));
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// removeFile already saves and reloads; the following loadFiles parses the file
				// once more.
				int index = filesTable.getSelectionIndex();
				if (index == -1) {
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
					box.setMessage(Messages.getString("Please_select_a_file_first."));
					box.open();
					return;
				}
				removeFile(index);
				loadFiles();
			}
		});

		Button saveAsButton = new Button(composite, SWT.PUSH | SWT.CENTER);
		saveAsButton.setText(Messages.getString("Save_As"));
		saveAsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// On cancel the project path stays unchanged. Otherwise the current table is
				// written to the new path, which then becomes the project path.
				FileDialog fd = new FileDialog(shell, SWT.SAVE);
				String[] extensions = new String[] { "*.xlp", "*.*" };
				fd.setFilterExtensions(extensions);
				fd.setFileName(fileName);
				String name = fd.open();
				if (name == null) {
					fd = null;
					extensions = null;
					return;
				}
				fileName = name;
				fd = null;
				extensions = null;
				saveFiles();
			}
		});

		Button closeButton = new Button(composite, SWT.PUSH);
		closeButton.setText(Messages.getString("_&Close__10"));
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		// The encoding combos are read only by AddManyFiles, as the encodings for the rows it
		// adds.
		Composite encodings = new Composite(shell, SWT.BORDER);
		encodings.setLayout(new GridLayout(2, false));
		encodings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label label1 = new Label(encodings, SWT.NONE);
		label1.setText(Messages.getString("Source_Encoding"));
		srcEncodingCombo = new Combo(encodings, SWT.DROP_DOWN | SWT.READ_ONLY);
		srcEncodingCombo.setItems(TextUtil.getPageCodes());
		srcEncodingCombo.setText(_srcEnc);
		String[] scodepage = TextUtil.getPageCodes();

		ipos2 = 0;

		// Selects the first code page whose name starts with UTF-8, or index 0 when none does.
		for (int i = 0; i < scodepage.length; i++) {
			if (scodepage[i].startsWith("UTF-8")) {
				ipos2 = i;
				break;
			}
		}

		if (srcEncodingCombo.getItemCount() > 0) {
			srcEncodingCombo.select(ipos2);
		}

		Label label2 = new Label(encodings, SWT.NONE);
		label2.setText(Messages.getString("Target_Encoding"));
		tgtEncodingCombo = new Combo(encodings, SWT.DROP_DOWN | SWT.READ_ONLY);
		tgtEncodingCombo.setItems(TextUtil.getPageCodes());
		tgtEncodingCombo.setText(_tgtEnc);

		ipos2 = 0;

		for (int i = 0; i < scodepage.length; i++) {
			if (scodepage[i].startsWith("UTF-8")) {
				ipos2 = i;
				break;
			}
		}

		if (tgtEncodingCombo.getItemCount() > 0) {
			tgtEncodingCombo.select(ipos2);
		}

		// Rows are loaded before pack so the packed size reflects the table content.
		loadFiles();
		shell.layout();
		shell.pack();
		// The table width is known only after pack, and it is split equally between the five
		// columns.
		int width = filesTable.getSize().x;
		source.setWidth(width / 5);
		tgtEncoding.setWidth(width / 5);
		srcEncoding.setWidth(width / 5);
		xliff.setWidth(width / 5);
		target.setWidth(width / 5);
	}

	/**
	 * Writes one row and saves the project. An index inside the table replaces that row in place
	 * by removing it and inserting a new item at the same position. An index at or past the end
	 * appends the row instead. The parameters arrive as source, XLIFF, target and the two
	 * encodings, and are reordered into column order.
	 */
	protected static void addFiles(String source, String xliff, String target, String srcEnc, String tgtEnc,
			int index) {
		TableItem item = null;
		if (filesTable.getItemCount() > index) {
			filesTable.remove(index);
			item = new TableItem(filesTable, SWT.NONE, index);
		} else {
			item = new TableItem(filesTable, SWT.NONE);
		}
		String[] line = new String[] { source, srcEnc, xliff, target, tgtEnc };
		item.setText(line);
		saveFiles();
	}

	/**
	 * Turns an absolute path into one relative to the project file's directory. For example, with
	 * project /p/x.xlp, /p/a.txt becomes ./a.txt and /p/sub/a.txt becomes ./sub/a.txt, since
	 * substring keeps /sub after the /p prefix. A file outside that directory shows an error and
	 * yields an empty string.
	 */
	private static String fixPath(String file) {
		String result = "";
		File s = new File(fileName);
		String startup = s.getParent();

		File f = new File(file);
		String absolute = f.getParent();
		String name = f.getName();

		if (startup.equals(absolute)) {
			result = "." + filesep + name;
		} else if (absolute.startsWith(startup)) {
			result = "." + absolute.substring(startup.length()) + filesep + name;
		} else {
			// file lies outside the project tree: warn and return an empty path
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(Messages.getString("Wrong_Tree"));
			box.open();
		}

		// On a backslash-separator platform every backslash in the result is turned into a slash,
		// so ./sub\a.txt becomes ./sub/a.txt.
		if (filesep.equals("\\")) {
			byte[] bytes = result.getBytes();
			for (int i = 0; i < bytes.length; i++) {
				if (bytes[i] == '\\')
					bytes[i] = '/';
			}
			result = new String(bytes);
			return result;
		}
		return result;
	}

	/**
	 * Load the project file and refill the table with its file entries,
	 * colouring each row by the state of its files.
	 */
	protected static void loadFiles() {
		
		// Without a project path nothing is read, and the table keeps its rows.
		if (fileName == null || fileName.equals(""))
			return;
		if (builder == null) {
			builder = new SAXBuilder();
		}
		try {

			// A parse or read failure shows the message and returns before the table is cleared,
			// so the previous rows stay on screen.
			doc = builder.build(fileName);
		} catch (SAXException e1) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e1.getLocalizedMessage());
			box.open();
			return;
		} catch (IOException e1) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e1.getLocalizedMessage());
			box.open();
			return;
		} catch (ParserConfigurationException e1) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e1.getLocalizedMessage());
			box.open();
			return;
		}

		root = doc.getRootElement();
		// The file stores language codes, and the combos show names; saveFiles converts them back
		// with getLanguageCode.
		srcCombo.setText(TextUtil.getLanguageName(root.getAttributeValue("srcLanguage", "")));
		tgtCombo.setText(TextUtil.getLanguageName(root.getAttributeValue("tgtLanguage", "")));

		List content = root.getChildren("file");
		Iterator it = content.iterator();
		// The rows are rebuilt from scratch in document order, so table indexes match the order of
		// the file elements.
		filesTable.removeAll();
		while (it.hasNext()) {
			Element e = (Element) it.next();
			String[] values = new String[5];

			values[0] = e.getChild("source").getText();
			values[1] = e.getChild("srcenc").getText();
			values[2] = e.getChild("xliff").getText();
			values[3] = e.getChild("target").getText();
			values[4] = e.getChild("tgtenc").getText();

			Element sourcefile = e.getChild("source");

			// The row colour starts white and is refined below. Separately, each missing file
			// marks its own cell pink.
			Color color = white;
			Color sofiexist = null;
			Color xlfiexist = null;
			Color tafiexist = null;

			// check that source file exists
			if (sourcefile != null) {
				String filename = sourcefile.getText();
				File f = new File(filename);
				if (!f.exists())
					sofiexist = pink;
				// saveFiles stamps the source element with timewritten and datefile, the source
				// file's modification time at save. A later modification makes the row red; for
				// example, datefile 1000 and lastModified 2000 gives red. A value that is not a
				// number turns the row beige, and that beige blocks the yellow, brown and green
				// cases below.
				Attribute timewritten = sourcefile.getAttribute("timewritten");
				try {
					if (timewritten != null) {
						String val = timewritten.getValue();
						Long.parseLong(val);
						Attribute datefile = sourcefile.getAttribute("datefile");
						if (datefile != null) {
							val = datefile.getValue();
							long ldatefile = Long.parseLong(val);
							// check whether the source file has been changed
							// since the stored date (red case).

							File fd = new File(values[0]);
							long currfiletime = fd.lastModified();

							if (currfiletime > ldatefile)
								color = red;
						}
					}
				} catch (Exception ex) {
					// if NumberFormatException or NullPointerException
					// silently trapped here.
					color = beige;
				}
			}

			// check that xlf file exists
			Element xlifffile = e.getChild("xliff");
			if (xlifffile != null) {
				String filename = xlifffile.getText();
				File f = new File(filename);
				if (!f.exists())
					xlfiexist = pink;
			}

			// if the source file has changed, compare the xlf file date
			// (yellow, or brown if the xlf file changed too)
			if (xlifffile != null && color == red && color != beige) {
				// Applies only to red rows. The row turns yellow when the XLIFF file is not newer
				// than its stored datefile, and brown when it is. This needs a datefile attribute
				// on the xliff element, which saveFiles does not write.
				Attribute datefile = xlifffile.getAttribute("datefile");
				if (datefile != null) {
					String val = datefile.getValue();
					long ldatefile = Long.parseLong(val);

					try {
						File fd = new File(values[2]);
						long currfiletime = fd.lastModified();
						color = yellow;
						if (currfiletime > ldatefile)
							color = brown;
					} catch (Exception ex) {
						color = beige;
					}
				}
			}

			// check that target file exists
			Element targetfile = e.getChild("target");
			if (targetfile != null) {
				String filename = targetfile.getText();
				File f = new File(filename);
				if (!f.exists())
					tafiexist = pink;
			}

			// if target-language file has been written green case
			if (targetfile != null && color != red && color != brown && color != beige) {
				Attribute datefile = targetfile.getAttribute("datefile");
				if (datefile != null) {
					String val = datefile.getValue();
					Long.parseLong(val);
					color = green;
				}
			}

			// The whole row gets the state colour first, and then the cells of missing files are
			// overridden with pink.
			TableItem item = new TableItem(filesTable, SWT.NONE);
			item.setText(values);
			item.setBackground(color);
			if (sofiexist != null)
				item.setBackground(0, sofiexist);
			if (xlfiexist != null)
				item.setBackground(2, xlfiexist);
			if (tafiexist != null)
				item.setBackground(3, tafiexist);
		}
	}

	/**
	 * An out-of-range index is ignored. Otherwise the row is removed, the project saved, and the
	 * table reloaded to recompute colours.
	 */
	private static void removeFile(int index) {
		if (filesTable.getItemCount() > index) {
			filesTable.remove(index);
			saveFiles();
			loadFiles();
		}
	}

	/**
	 * Rebuilds one file element per table row, in row order, and sets the list as root's content.
	 * The languages are then stored as codes and the whole document is written to fileName, with
	 * errors shown in a message box. The source element's datefile is the source file's
	 * lastModified, which is 0 when the file does not exist, and loadFiles compares against that
	 * value later.
	 */
	private static void saveFiles() {
		ArrayList content = new ArrayList();
		for (int i = 0; i < filesTable.getItemCount(); i++) {
			TableItem it = filesTable.getItem(i);
			Element file = new Element("file", doc);
			Element src = new Element("source", doc);
			src.setText(it.getText(0));

			File filefd = new File(it.getText(0));
			if (filefd != null) {
				long time = System.currentTimeMillis(); // when
				src.setAttribute("timewritten", "" + time);
				time = System.currentTimeMillis(); // source file
				src.setAttribute("datefile", "" + filefd.lastModified());
			}

			file.addContent(src);
			Element srcenc = new Element("srcenc", doc);
			srcenc.setText(it.getText(1));
			file.addContent(srcenc);
			Element xlf = new Element("xliff", doc);
			xlf.setText(it.getText(2));
			file.addContent(xlf);
			Element tgt = new Element("target", doc);
			tgt.setText(it.getText(3));
			file.addContent(tgt);
			Element tgtenc = new Element("tgtenc", doc);
			tgtenc.setText(it.getText(4));
			file.addContent(tgtenc);
			content.add(file);
		}
		root.setContent(content);
		root.setAttribute("srcLanguage", TextUtil.getLanguageCode(srcCombo.getText()));
		root.setAttribute("tgtLanguage", TextUtil.getLanguageCode(tgtCombo.getText()));
		XMLOutputter outputter = new XMLOutputter();
		outputter.preserveSpace(true);
		// try-with-resources closes the stream whether or not output fails.
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			outputter.output(doc, out);
		} catch (FileNotFoundException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getLocalizedMessage());
			box.open();
		} catch (IOException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getLocalizedMessage());
			box.open();
		}
	}

	/**
	 * Adds one row for each file picked in a multi-select dialog, using the encodings currently
	 * chosen in the encoding combos. The paths are derived from the picked file. For example,
	 * /d/a.txt gives XLIFF /d/a.txt.xlf and target /d/a.txt.xlf.txt, because the extension is
	 * taken from the last dot. A name with no dot gives an empty extension, so the target equals
	 * the XLIFF path. Each file is appended, saved and reloaded in turn, so the project file is
	 * rewritten once per file.
	 */
	public void AddManyFiles() {
		_srcEnc = srcEncodingCombo.getText();
		_tgtEnc = tgtEncodingCombo.getText();
		FileDialog fd = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
		String[] extensions = new String[] { "*.*" };
		fd.setFilterExtensions(extensions);
		if (fd.open() == null) {
			fd = null;
			return;
		}
		String[] filenames = fd.getFileNames();
		for (int i = 0; i < filenames.length; i++) {
			String filename = filenames[i];
			String sourcepathname = fd.getFilterPath() + filesep + filename;
			String xliffpathname = sourcepathname + ".xlf";

			int extPosition = sourcepathname.lastIndexOf(".");
			String ext = extPosition >= 0 ? sourcepathname.substring(extPosition) : "";

			String targetpathname = sourcepathname + ".xlf" + ext;
			addFiles(sourcepathname, xliffpathname, targetpathname, _srcEnc, _tgtEnc, filesTable.getItemCount() + 1);
			loadFiles();
		}
		fd = null;
	}

	/**
	 * Opens the dialog and brings it to the front; it runs no event loop, so it returns at once
	 * while the dialog stays open.
	 */
	public void show() {
		shell.open();
		shell.forceActive();
	}
}
