/*
 * Edits an alignment project kept as an XML file whose root carries source and target language
 * codes and holds one file entry per row, each naming a source path, source encoding, target path,
 * target encoding and TMX path. All state is static: the constructor builds the dialog and fills
 * every shared field, and the static methods need that to have happened first. loadFiles parses
 * the project into doc and root and rebuilds the table, colouring each row by comparing recorded
 * modification dates with the files on disk. Every change goes through saveFiles, which rebuilds
 * root from the table and rewrites the whole file at fileName.
 */
package com.fentanix.conversion;

import com.fentanix.editor.Editor;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.xml.sax.SAXException;

public class AlignmentProjectConfiguration {

	/**
	 * Holds the last successful parse; saveFiles writes into it, so a save needs an earlier
	 * loadFiles to have set doc and root.
	 */
	private static Document doc;
	private static Element root;
	private static Table filesTable;
	private static Combo srcCombo, tgtCombo, srcEncodingCombo, tgtEncodingCombo;
	/**
	 * Path of the project file, both read and written; Save As points it at a new file.
	 */
	private static String fileName;
	private static Shell shell;
	/**
	 * Created on the first loadFiles and reused after that.
	 */
	private static SAXBuilder builder;
	private static String filesep;
	private static Color beige; // entry whose recorded dates could not be read
	private static Color lightBlue; // background, currently unused
	private static Color lightBlue1; // background, currently unused
	private static Color lightBlue2; // background, currently unused
	private static Color lightBlue3; // background, currently unused
	private static Color lightBlue4; // background, currently unused
	private static Color green; // done.
	private static Color black;
	private static Color brown; // target changed since it was recorded
	private static Color pink;
	private static Color red; // source changed since it was recorded
	private static Color yellow; // target unchanged since it was recorded
	private static Color white;

	/**
	 * Being static, these outlive a dialog; AddManyFiles copies the combo choices here, so the
	 * next dialog in the same run opens with the last encodings used.
	 */
	private static String _srcEnc = "UTF-8";
	private static String _tgtEnc = "UTF-8";

	/**
	 * Sets every shared static field, so building a second dialog rebinds the static methods to
	 * the new widgets and project.
	 */
	public AlignmentProjectConfiguration(String projName) {
		fileName = projName;
		shell = new Shell(Editor.display, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		filesep = System.getProperty("file.separator");
		shell.setText(Messages.getString("Alignment_Project_Configuration")+" - "+projName);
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
		filesTable.setLayout(new GridLayout(3,true));
		TableColumn source = new TableColumn(filesTable, SWT.NONE);
		source.setText(Messages.getString("Source_File"));
		TableColumn srcEncoding = new TableColumn(filesTable, SWT.NONE);
		srcEncoding.setText(Messages.getString("Source_Encoding"));
		TableColumn target = new TableColumn(filesTable, SWT.NONE);
		target.setText(Messages.getString("Target_File"));
		TableColumn tgtEncoding = new TableColumn(filesTable, SWT.NONE);
		tgtEncoding.setText(Messages.getString("Target_Encoding"));
		TableColumn tmx = new TableColumn(filesTable, SWT.NONE);
		tmx.setText(Messages.getString("TMX_File"));
		Display display = shell.getDisplay();
		white = new Color(display, 0xFF, 0xFF, 0xFF);
		black = new Color(display, 0x00, 0x00, 0x00);
		green = new Color(display, 0x00, 0xFF, 0x00);
		red = new Color(display, 0xFF, 0x00, 0x00);
		beige = new Color(display, 0xff, 0xff, 0xcc);
		lightBlue = new Color(display, 0x25, 0xA8, 0xCC);
		lightBlue1 = new Color(display, 0x4F, 0xB9, 0xD6);
		lightBlue2 = new Color(display, 0x72, 0xC7, 0xDE);
		lightBlue3 = new Color(display, 0x9B, 0xD7, 0xE7);
		lightBlue4 = new Color(display, 0xC2, 0xD7, 0xE7);
		pink = new Color(display, 0xff, 0xcc, 0xcc);
		brown = new Color(display, 0xff, 0xcc, 0x33);
		yellow = new Color(display, 0xff, 0xff, 0x00);
		Composite languages = new Composite(shell, SWT.NONE);
		languages.setLayout(new GridLayout(2, true));
		languages.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite leftSide = new Composite(languages, SWT.NONE);
		leftSide.setLayout(new GridLayout(2,false));
		Label sourceLabel = new Label(leftSide, SWT.NONE);
		sourceLabel.setText(Messages.getString("Source_Language"));
		srcCombo = new Combo(leftSide, SWT.DROP_DOWN | SWT.READ_ONLY);
		srcCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		srcCombo.setItems(TextUtil.getLanguageNames());
		srcCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// When both combos name the same language, the combo just changed is cleared and
				// nothing is saved; otherwise the new code is written at once.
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
		Composite rightSide = new Composite(languages, SWT.NONE);
		rightSide.setLayout(new GridLayout(2, false));
		Label targetLabel = new Label(rightSide, SWT.NONE);
		targetLabel.setText(Messages.getString("Target_Language_1"));
		tgtCombo = new Combo(rightSide, SWT.DROP_DOWN | SWT.READ_ONLY);
		tgtCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tgtCombo.setItems(TextUtil.getLanguageNames());
		tgtCombo.addSelectionListener(new SelectionAdapter() {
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
		Composite composite = new Composite(shell, SWT.BORDER);
		composite.setLayout(new GridLayout(6, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button addButton = new Button(composite, SWT.PUSH);
		addButton.setText(Messages.getString("Add"));
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A row index of count plus one is always past the last row, so the row that
				// reaches addFiles is appended.
				AlignmentProjectDetails details = new AlignmentProjectDetails("", "", "","","", filesTable.getItemCount()+1);
				details.show();
			}
		});
		Button addManyButton = new Button(composite, SWT.PUSH);
		addManyButton.setText(Messages.getString("AddMany"));
		addManyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				AddManyFiles();
			}
		});
		Button editButton = new Button(composite, SWT.PUSH);
		editButton.setText(Messages.getString("Edit"));
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int index = filesTable.getSelectionIndex();
				if (index == -1) {
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
					box.setMessage(Messages.getString("Please_select_a_file_first."));
					box.open();
					return;
				}
				TableItem line = filesTable.getItem(index);
				// The cells hold the paths as AlignmentProjectDetails gave them.
				String sdoc = line.getText(0);
				String tdoc = line.getText(2);
				String tmxdoc = line.getText(4);
				String senc = line.getText(1);
				String tenc = line.getText(3);
				// The arguments follow the same order Add uses, with the selected row's own index
				// instead of count plus one, an index addFiles treats as a replacement.
				AlignmentProjectDetails details = new AlignmentProjectDetails(sdoc, tdoc, tmxdoc, senc, tenc, index);
				details.show();
			}
		});
		Button removeButton = new Button(composite, SWT.PUSH);
		removeButton.setText(Messages.getString("Remove"));
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int index = filesTable.getSelectionIndex();
				if (index == -1) {
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
					box.setMessage(Messages.getString("Please_select_a_file_first."));
					box.open();
					return;
				}
				// removeFile already saves and reloads; this reload rebuilds the table again from
				// the file just written.
				removeFile(index);
				loadFiles();
			}
		});
		Button saveAsButton = new Button(composite, SWT.PUSH | SWT.CENTER);
		saveAsButton.setText(Messages.getString("Save_As"));
		saveAsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.SAVE);
				String[] extensions = {"*.xlp", "*.*"};
				fd.setFilterExtensions(extensions);
				fd.setFileName(fileName);
				String name = fd.open();
				// Cancelling leaves fileName as it was and writes nothing.
				if(name==null){
					fd = null;
					extensions = null;
					return;
				}
				// The new path gets the whole current table; the previous file keeps whatever it
				// held at its last save.
				fileName = name;
				fd = null;
				extensions = null;				
				saveFiles();
			}
		});
		Button closeButton = new Button(composite, SWT.PUSH);
		closeButton.setText(Messages.getString( "_&Close__10"));
		closeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		Composite encodings = new Composite(shell, SWT.BORDER);
		encodings.setLayout(new GridLayout(2, false));
		encodings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label1 = new Label(encodings, SWT.NONE);
		label1.setText(Messages.getString("Source_Encoding"));
		srcEncodingCombo = new Combo(encodings, SWT.DROP_DOWN | SWT.READ_ONLY);
		srcEncodingCombo.setItems(TextUtil.getPageCodes());
		srcEncodingCombo.setText(_srcEnc);

		Label label2 = new Label(encodings, SWT.NONE);
		label2.setText(Messages.getString("Target_Encoding"));
		tgtEncodingCombo = new Combo(encodings, SWT.DROP_DOWN | SWT.READ_ONLY);
		tgtEncodingCombo.setItems(TextUtil.getPageCodes());
		tgtEncodingCombo.setText(_tgtEnc);

		// Filling the table before packing lets the packed size account for the rows.
		loadFiles();
		shell.layout();
		shell.pack();
		int width = filesTable.getSize().x;
		// The packed table width is split evenly over the five columns, so a width of 600 gives
		// 120 each.
		source.setWidth(width/5);
		tgtEncoding.setWidth(width/5);
		srcEncoding.setWidth(width/5);
		tmx.setWidth(width/5);
		target.setWidth(width/5);
	}
	
	/**
	 * Replaces the row at index when it exists, else appends. With three rows, index 1 removes row
	 * 1 and inserts the new row in its place, while index 4 appends it as the fourth row. The row
	 * is saved to the project file straight away.
	 */
	protected static void addFiles(String source, String xliff, String target, String srcEnc, String tgtEnc, int index) {
		TableItem item = null;
		if (filesTable.getItemCount() > index) {
			filesTable.remove(index);
			item = new TableItem(filesTable, SWT.NONE, index);
		}
		else
			item = new TableItem(filesTable, SWT.NONE);
		// Table column order: 0 source, 1 source encoding, 2 the second path argument, 3 target
		// encoding, 4 the third path argument.
		String[] line = {source, srcEnc, xliff, tgtEnc, target};
		item.setText(line);
		saveFiles();
	}

	/**
	 * Turns a path into one relative to the project file's folder. With the project at
	 * /p/proj.xlp, /p/a.txt becomes ./a.txt and /p/docs/a.txt becomes ./docs/a.txt; a file outside
	 * that folder shows the error box and yields an empty string.
	 */
	private static String fixPath(String file) {
		String result = "";
		File projectFile = new File(fileName);
		String startup = projectFile.getParent();
		File pathFile = new File(file);
		String absolute = pathFile.getParent(); 
		// Insert the bit in front of the file.
		String name = pathFile.getName();
		if (startup.equals(absolute)) {
			result = "." + filesep + name;
		}
		else if (absolute.startsWith(startup)) {
			result = "." + absolute.substring(startup.length())+ filesep + name;
		}
		else {
			MessageBox box =  new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("Wrong_Tree"));
			box.open();
		}
		// Where the separator is a backslash, it is replaced by a forward slash so the stored form
		// matches other systems.
		if (filesep.equals("\\")) {
			byte[] bytes = result.getBytes();
			for (int i=0; i<bytes.length; i++) {
				if (bytes[i]=='\\')
					bytes[i] = '/';
			}
			result = new String(bytes);
		  return result;
		}
		else
			return result;
	}
	
	/**
	 * Returns quietly when no project name is set. The table is cleared only after a successful
	 * parse, so a parse error shows its message and leaves the current rows on screen.
	 */
	protected static void loadFiles() {
		if(fileName==null || fileName.equals(""))
			return;
		if (builder==null)
			builder = new SAXBuilder();
		try {
			doc = builder.build(fileName);			
		} catch (SAXException e1) {
			MessageBox box =  new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(e1.getLocalizedMessage());
			box.open();
			return;
		} catch (IOException e1) {
			MessageBox box =  new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(e1.getLocalizedMessage());
			box.open();
			return;
		} catch (ParserConfigurationException e1) {
			MessageBox box =  new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(e1.getLocalizedMessage());
			box.open();
			return;
		}
		root = doc.getRootElement();
		// The file stores language codes; the combos show the matching names.
		srcCombo.setText(TextUtil.getLanguageName(root.getAttributeValue("srcLanguage", "")));
		tgtCombo.setText(TextUtil.getLanguageName(root.getAttributeValue("tgtLanguage", "")));
		List content = root.getChildren("file");
		Iterator it = content.iterator();
		filesTable.removeAll();
		while (it.hasNext()) {
			Element e = (Element) it.next();
			String[] values = new String[5];
			// Children are found by name, so each file element is expected to hold source, srcenc,
			// target, tgtenc and tmx.
			values[0] = e.getChild("source").getText();
			values[1] = e.getChild("srcenc").getText();
			values[2] = e.getChild("target").getText();
			values[3] = e.getChild("tgtenc").getText();
			values[4] = e.getChild("tmx").getText();
			Element sourcefile = e.getChild("source");
			// Rows start white. A source modified after its recorded datefile turns red, and
			// unreadable source dates turn beige.
			Color color =  white;
			if (sourcefile!=null){
				Attribute timewritten = sourcefile.getAttribute("timewritten");
				try{
					if (timewritten!=null){
						String val = timewritten.getValue();
						long ltimewritten = Long.parseLong(val);
						Attribute datefile = sourcefile.getAttribute("datefile");
						if (datefile!=null) {
							val = datefile.getValue();
							long ldatefile = Long.parseLong(val);
							File fd = new File(values[0]);
							// File.lastModified gives 0 for a missing file, so a missing source
							// never counts as changed.
							long currfiletime = fd.lastModified();
							if (currfiletime>ldatefile)
								color = red;
						}
					}
				} catch (Exception ex) {color = beige;}
			}
			Element xlifffile = e.getChild("target");
			// Only red rows get the target test, which replaces red with yellow when the target is
			// unchanged and brown when it changed. Example: source recorded 1000 and now 2000
			// gives red; target recorded 1500 and now 1800 gives brown.
			if(xlifffile!=null && color==red && color!=beige){
				Attribute datefile = xlifffile.getAttribute("datefile");
				if(datefile!=null){
						String val = datefile.getValue();
						long ldatefile = Long.parseLong(val);
					try{
						File fd = new File(values[2]);
						long currfiletime = fd.lastModified();
						color = yellow;
						if(currfiletime>ldatefile)
							color = brown;
					} catch (Exception ex) {color = beige;}
				}
			}
			Element targetfile = e.getChild("tmx");
			// Any white or yellow row whose tmx element has a datefile attribute ends green.
			if(targetfile!=null && color!=red && color!=brown && color!=beige){
				Attribute datefile = targetfile.getAttribute("datefile");
				if(datefile!=null){
							String val = datefile.getValue();
							long ldatefile = Long.parseLong(val);
						color = green;          // this is not a true =, as user may have re-saved it without overwriting
				}
			}
			TableItem item = new TableItem(filesTable, SWT.NONE);
			item.setText(values);
			item.setBackground(color);
		}
	}

	/**
	 * An index past the last row is ignored, with no save or reload.
	 */
	private static void removeFile(int index) {
		if (filesTable.getItemCount() > index) {
			filesTable.remove(index);
			saveFiles();
			loadFiles();
		}
	}
	
	/**
	 * Builds one file element per table row, in table order, and makes that list the root's
	 * content, then writes the language codes and the document.
	 */
	private static void saveFiles() {
		ArrayList content = new ArrayList();
		for (int i=0; i<filesTable.getItemCount(); i++) {
			TableItem it = filesTable.getItem(i);
			Element file = new Element("file", doc);
			Element src  = new Element("source", doc);
			src.setText(it.getText(0));
			File filefd = new File(it.getText(0));
			long time;
			if(filefd != null){
				// Each save records the current time and each file's present modification date, so
				// every row reads as unchanged at the next load until its files change again.
				time = System.currentTimeMillis();
				src.setAttribute("timewritten",""+time);
				time = System.currentTimeMillis();
				src.setAttribute("datefile",""+(filefd.lastModified()));
			}
			file.addContent(src);
			Element srcenc  = new Element("srcenc", doc);
			srcenc.setText(it.getText(1));
			file.addContent(srcenc);
			Element xlf  = new Element("target", doc);
			xlf.setText(it.getText(2));
			file.addContent(xlf);
			filefd = new File(it.getText(2));
			// The tmx element gets only its text; no dates are recorded for it.
			if(filefd != null){
				time = System.currentTimeMillis();
				xlf.setAttribute("timewritten",""+time);
				time = System.currentTimeMillis();
				xlf.setAttribute("datefile",""+(filefd.lastModified()));
			}
			Element tgtenc  = new Element("tgtenc", doc);
			tgtenc.setText(it.getText(3));
			file.addContent(tgtenc);
			Element tgt  = new Element("tmx", doc);
			tgt.setText(it.getText(4));
			file.addContent(tgt);
			content.add(file);
		}
		root.setContent(content);
		root.setAttribute("srcLanguage", TextUtil.getLanguageCode(srcCombo.getText()));
		root.setAttribute("tgtLanguage", TextUtil.getLanguageCode(tgtCombo.getText()));
		XMLOutputter outputter = new XMLOutputter();
		outputter.preserveSpace(true);
		try {
			// The stream is closed even if writing fails; errors are shown in a message box and
			// not passed on.
			FileOutputStream out = new FileOutputStream(fileName);
			try {
				outputter.output(doc, out);
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			MessageBox box =  new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(e.getLocalizedMessage());
			box.open();
		} catch (IOException e) {
			MessageBox box =  new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(e.getLocalizedMessage());
			box.open();
		}
	}

	/**
	 * Adds one row per file pair from two folders chosen in turn, using the encodings picked in
	 * the encoding combos.
	 */
	public void AddManyFiles() {
		_srcEnc = srcEncodingCombo.getText();
		_tgtEnc = tgtEncodingCombo.getText();
		DirectoryDialog dirDialog = new DirectoryDialog(shell, SWT.OPEN | SWT.MODELESS);
		dirDialog.setText(Messages.getString("Select_Source_Directory"));
		dirDialog.setMessage(Messages.getString("SelectDir"));
		String sourcedir = dirDialog.open();
		dirDialog = new DirectoryDialog(shell, SWT.OPEN | SWT.MODELESS);
		dirDialog.setText(Messages.getString("Select_Target_Directory"));
		dirDialog.setMessage(Messages.getString("SelectDir"));
		String targetdir = dirDialog.open();
		// Both folder dialogs open before any check; cancelling either, or picking the same folder
		// twice, adds nothing.
		if(sourcedir==null)
				      return;
		if (targetdir==null)
				      return;
		if (sourcedir.equals(targetdir))
				      return;
		String sourceFiles[] = getAllFiles(sourcedir);
		String targetFiles[] = getAllFiles(targetdir);
		// Files are paired by position in the arrays File.list returns, and nothing is added
		// unless both folders hold the same number of entries.
		if (sourceFiles.length != targetFiles.length)
			return;
		String srclan = srcCombo.getText();
		String tgtlan = tgtCombo.getText();
		String langext = "";
		if (!(srclan.equals("") || tgtlan.equals(""))) {
			// Each language text is cut at its first space: texts "xx yy" and "zz" give ".xx.zz".
			// If either combo is empty, no language part is added.
			srclan = srclan.replaceAll(" .*","");
			tgtlan = tgtlan.replaceAll(" .*","");
			langext = "." + srclan + "." + tgtlan;
		}
		for (int i = 0; i < sourceFiles.length; i++) {
			String noPathSource = sourceFiles[i];
			// The entry already carries its folder, so the TMX path sits beside the source:
			// /src/a.txt gives /src/a.txt.xx.zz.tmx.
			String target = noPathSource + langext + ".tmx";
			// Each pair is appended after the rows already listed, and each call rewrites the
			// project file.
			addFiles(sourceFiles[i], targetFiles[i], target, _srcEnc  , _tgtEnc, filesTable.getItemCount() + 1);
		}
		// addFiles has already saved after each pair; this writes the finished table once more.
		saveFiles();
	}
	
	/**
	 * Returns each entry of the folder, subfolders included, joined to the folder path, so /data
	 * with a.txt gives /data/a.txt. Returns null when the path is not a folder. Falls back to "/"
	 * when no dialog has set the separator.
	 */
	public static String[] getAllFiles(String directory){
		File dir = new File(directory);
		if(filesep==null)
				      filesep="/";
		if(dir.isDirectory()){
				      String[] children = dir.list();
				      for ( int i=0; i<children.length; i++ )
				      children[i] = directory + filesep + children[i]; 
				      return children;
		}
		return null;
	}

	/**
	 * Opens the shell built by the constructor and brings it to the front.
	 */
	public void show(){
		shell.open();
		shell.forceActive();
	}

	public static String getFilesep() {
		return filesep;
	}

	/**
	 * Changes the separator used by fixPath and getAllFiles for every dialog, since the field is
	 * static.
	 */
	public static void setFilesep(String filesep) {
		AlignmentProjectConfiguration.filesep = filesep;
	}
}
