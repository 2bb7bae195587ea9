/*
 * An SWT dialog that aligns, as a batch, every source/target file pair listed in an XML project
 * whose root is "alignment-project", and writes a TMX file for each pair. The constructor builds
 * the widgets and fills them with the current user's last-used values from the editor
 * configuration file. Choosing a project with Browse reads its stored segmentation settings
 * through readParamsOfProject and then applies them to the widgets through setDialogParams. The
 * Align button saves some choices and calls convert, which stamps the current options onto the
 * project root, runs align once per child entry and writes the project back to its own path. All
 * of these steps share their state through static fields rather than arguments.
 */
package com.fentanix.conversion;

import com.fentanix.converters.Converters;
import com.fentanix.dialogs.ProgressDialog;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.editor.Editor;
import com.fentanix.editor.EditorConfiguration;
import com.fentanix.term.TermDbLists;
import com.fentanix.tm.DatabaseLists;
import com.fentanix.util.Messages;

import de.misanor.models.applicationmodel.guimodel.support.StyledTextWithDragAndDropSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import com.fentanix.xml.Document;
import com.fentanix.xml.Element;
import com.fentanix.xml.SAXBuilder;
import com.fentanix.xml.XMLOutputter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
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
import org.xml.sax.SAXException;

/**
 * Every widget and option below is static, so all instances share them, and building a new dialog
 * replaces what the listeners of an earlier one refer to.
 */
public class AlignProjects{

	private static Display _display;

	private static Button ButtondoNotResolveEntities,  ButtonNormalAlignment;
	private static StyledTextWithDragAndDropSupport donotresolveentitiesfileNameText;
	private static Shell shell;
	/**
	 * stButtonNormalAlignment holds the text "true" or "false", kept in step with its checkbox by
	 * a listener, and is passed both to the project root and to the aligner.
	 */
	private static String sourceDocument, targetDocument, stButtonNormalAlignment;
	private static String language, tgtEncoding, encoding, tgtLanguage;
	private static String tmxoutputfile;
	/**
	 * Copied from the two checkboxes only when Align is pressed; convert writes both to the
	 * project and align reads segByCR.
	 */
	private static boolean segByElem, segByCR;
	private static String separator;
	/**
	 * Holds "yes" or "no", the exact text written to the project root and to the aligner's
	 * parameters.
	 */
	private static String donotresolveentities = "no";
	private static StyledText number;
	private static Button convertButton, tmxTranslate, termTranslate;
	private static Combo table, termdb;
	private static Vector tmxDatabases;
	private static Vector termDatabases;
	private static Combo minMatch;
	private static Combo maxMatch;
	
	private static String listLocation;
	private static ProgressDialog progressDialog;
	private static StyledTextWithDragAndDropSupport sourceNameText;
	private static Button segType, segCRLF;

	/**
	 * These three hold raw attribute text read from a project file by readParamsOfProject, and
	 * setDialogParams applies them; empty means unchecked and the CRLF count falls back to "1".
	 */
	private static String stringsegByCR     = "";
	private static String stringsegByElem   = "";
	private static String stringnumber      = "";


	private static String stringtmxdatabase = "";
	private static String stringminMatch    = "";
	private static String stringmaxMatch    = "";
	private static String stringtermdb      = "";
	private static String stringtmxTranslate = "";
	private static String stringtermTranslate = "";
	/**
	 * curruser and configfile together select the saved settings that EditorConfiguration loads
	 * and saves for this dialog.
	 */
	private static String curruser ="";

	
	public static String getCurruser() {
		return curruser;
	}
	public static void setCurruser(String curruser) {
		AlignProjects.curruser = curruser;
	}
	private static String configfile = "";

	public static String getConfigfile() {
		return configfile;
	}
	public static void setConfigfile(String configfile) {
		AlignProjects.configfile = configfile;
	}

	private static StyledTextWithDragAndDropSupport preferenceText;
	private static StyledTextWithDragAndDropSupport translationMapFileText;

	/**
	 * Only "true", in any letter case, gives true; null, empty or any other text gives false, so a
	 * key missing from the configuration leaves its checkbox cleared.
	 */
	private boolean StringToBoolean(String b){
		if ("true".equalsIgnoreCase(b))
			return true;
		return false;
	}

	/**
	 * Builds the whole dialog without opening it; show() opens it. The saved values are loaded
	 * before any widget exists and are then applied as each widget is created.
	 */
	public AlignProjects(Display display, String location) {
		_display = display;

		listLocation = location;
		tmxDatabases = DatabaseLists.getDatabaseNames(listLocation);
		termDatabases = TermDbLists.getDatabaseNames(listLocation);

		// A null user or configuration file from the editor leaves the empty default in place.
		String mycurruser = Editor.getCurruser();
		String myconfigfile = Editor.returnConfigFile(); 
		if (myconfigfile !=null)
			configfile = myconfigfile;
		if(mycurruser !=null)
			curruser = mycurruser;

		separator = System.getProperty("file.separator");
		Convert2xliff.rewriteResources(separator);
		// PRIMARY_MODAL blocks input to the parent window while this dialog is open.
		shell = new Shell(_display, SWT.PRIMARY_MODAL | SWT.DIALOG_TRIM);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(Messages.getString("AlignFiles"));
		
		/** Load previous */
		boolean brecentSegment =  StringToBoolean(
				EditorConfiguration.loadValueForKey(shell,
						configfile, curruser, "recentSegment"));
		

		boolean brecentCRLF =  StringToBoolean(
				EditorConfiguration.loadValueForKey(shell,
						configfile, curruser, "recentCRLF"));
		String recentCRLFCount  =  EditorConfiguration.loadValueForKey(shell,
				configfile, curruser, "recentCRLFCount");

		boolean bdoNotResolveEntities  = StringToBoolean(
				EditorConfiguration.loadValueForKey(shell,
						configfile, curruser, "doNotResolveEntities"));

		String donotresolveentitiesfile  = EditorConfiguration.loadValueForKey(shell,
				configfile, curruser, "donotresolveentitiesfile");

		boolean bButtonNormalAlignment   = StringToBoolean(
				EditorConfiguration.loadValueForKey(shell,
						configfile, curruser, "ButtonNormalAlignment"));

		StringToBoolean(
				EditorConfiguration.loadValueForKey(shell,
						configfile, curruser, "UseTranslateAttribute"));

		String AlignProjectFile   = EditorConfiguration.loadValueForKey(shell,
						configfile, curruser, "AlignProjectFile");

		String mymap = EditorConfiguration.loadValueForKey(shell, configfile, curruser, "translationMapFileText");
		String myprefer = EditorConfiguration.loadValueForKey(shell, configfile, curruser, "preferenceText");


		final Group filesComposite = new Group(shell, SWT.NONE);
		filesComposite.setLayout(new GridLayout(3, false));
		filesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		final Label sourceNameLabel = new Label(filesComposite, SWT.NULL);
		sourceNameLabel.setText(Messages.getString("Align_Project_File"));
		sourceNameText = new StyledTextWithDragAndDropSupport(filesComposite, SWT.BORDER);
		sourceNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// With no stored project path the field stays blank, and the local variable becomes "".
		if (AlignProjectFile != null)
			sourceNameText.setText(AlignProjectFile);
		else
			AlignProjectFile = "";

		final Button browseSource = new Button(filesComposite, SWT.PUSH);
		browseSource.setText(Messages.getString("Browse"));

		browseSource.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				// Only where the separator is "/" does the dialog start in the user's home
				// directory; elsewhere the platform picks the start folder.
				if (System.getProperty("file.separator").equals("/")) {
					fd.setFilterPath(System.getProperty("user.home"));
				}

				String[] extensions = {"*.xlp", "*.*"};
				fd.setFilterExtensions(extensions);
				// FileDialog.open returns null when the user cancels, and the field then stays
				// unchanged.
				String filename = fd.open();
				if (filename == null) {
					fd = null;
					extensions = null;
					return;
				}
				sourceNameText.setText(filename);
				// Order matters: setDialogParams reads the string fields that readParamsOfProject
				// fills. If the file can't be parsed, readParamsOfProject returns early, and the
				// fields keep their earlier values, which are applied again.
				readParamsOfProject(filename);
				setDialogParams();
				fd = null;


			}
		});



		final Group controlGroup = new Group(shell, SWT.NONE);
		GridData data = new GridData(GridData.FILL_BOTH);
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 5;
		layout.verticalSpacing = 5;
		controlGroup.setLayout(layout);
		controlGroup.setLayoutData(data);
		controlGroup.setText(Messages.getString("alignment.control.text"));

		final Label preferenceFile = new Label(controlGroup, SWT.LEFT);
		preferenceFile.setText(Messages.getString("alignment.preferenceFile.file"));
		preferenceText = new StyledTextWithDragAndDropSupport(controlGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		preferenceText.setLayoutData(data);
		if (myprefer !=null)
			preferenceText.setText(myprefer);

		final Button browseButton = new Button(controlGroup, SWT.PUSH);
		browseButton.setText(Messages.getString("Browse"));
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The SAVE style lets the user type the name of a file that does not exist yet.
				openFile(preferenceText, new String[] { "*.properties", "*.*" }, SWT.SAVE);
			}
		});

		final Label translationMapFile = new Label(controlGroup, SWT.LEFT);
		translationMapFile.setText(Messages.getString("alignment.translationMapFile.file"));
		translationMapFileText = new StyledTextWithDragAndDropSupport(controlGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		translationMapFileText.setLayoutData(data);
		if (mymap !=null)
			translationMapFileText.setText(mymap);

		final Button browseButton1 = new Button(controlGroup, SWT.PUSH);
		browseButton1.setText(Messages.getString("Browse"));
		browseButton1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openFile(translationMapFileText, new String[] { "*.properties", "*.*" }, SWT.SAVE);
			}
		});

		final Group options = new Group(shell, SWT.NONE);
		options.setText(Messages.getString("Conversion_options"));
		options.setLayout(new GridLayout(2, true));
		options.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		segType = new Button(options, SWT.CHECK);
		segType.setText(Messages.getString("Segmentation_by_Element"));
		segType.setSelection(brecentSegment);
		segCRLF = new Button(options, SWT.CHECK);
		segCRLF.setText(Messages.getString("Segmentation_by_CRLF"));

		// The CRLF count can only be edited while CRLF segmentation is checked.
		segCRLF.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				number.setEnabled(segCRLF.getSelection());
			}
		});
		segCRLF.setSelection(brecentCRLF);


		final Label emptyLabel = new Label(options, SWT.NONE);
		emptyLabel.setText("");
		final Composite optionsBottom = new Composite(options, SWT.NONE);
		optionsBottom.setLayout(new GridLayout(2, false));
		optionsBottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final Label numCRLFLabel = new Label(optionsBottom, SWT.NONE);
		numCRLFLabel.setText(Messages.getString("Number_of_CRLF"));
		number = new StyledText(optionsBottom, SWT.BORDER);
		GridData numberData = new GridData();
		numberData.widthHint = 40;
		number.setLayoutData(numberData);
		number.setText("1");

		// A missing or empty saved count falls back to "1"; any other saved text is used as it is.
		if(recentCRLFCount == null)
			number.setText("1");
		else
		 if(!recentCRLFCount.equals(""))
			 number.setText(recentCRLFCount);
		 else
			number.setText("1");

		// setSelection above does not fire the listener, so the enabled state of the count field
		// is set here to match the restored checkbox.
		if (segCRLF.getSelection())
			number.setEnabled(true);
		else
			number.setEnabled(false);
		
		ButtonNormalAlignment = new Button(options, SWT.CHECK);
		ButtonNormalAlignment.setSelection(bButtonNormalAlignment);
		ButtonNormalAlignment.setText(Messages.getString("ButtonNormalAlignment"));
		// Concatenating the boolean with "" gives "true" or "false", so the string matches the
		// checkbox before the user clicks it.
		stButtonNormalAlignment = bButtonNormalAlignment + "";
		ButtonNormalAlignment.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (ButtonNormalAlignment.getSelection()) {
					stButtonNormalAlignment = "true";
				} else {
					stButtonNormalAlignment = "false";
				}
			}
		});
		
		ButtondoNotResolveEntities = new Button(options, SWT.CHECK);
		ButtondoNotResolveEntities.setSelection(bdoNotResolveEntities);
		// Brings the "yes"/"no" string in line with the restored checkbox, because the listener
		// only runs on a click.
		if(bdoNotResolveEntities)
			donotresolveentities = "yes";
		else
			donotresolveentities = "no";
		ButtondoNotResolveEntities.setText(Messages.getString("doNotResolveEntities"));
		ButtondoNotResolveEntities.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (ButtondoNotResolveEntities.getSelection()) {
					donotresolveentities = "yes";
				} else {
					donotresolveentities = "no";
				}
			}
			});
		
		final Group optionsEntFileBottom = new Group(shell, SWT.NONE);
		optionsEntFileBottom.setLayout(new GridLayout(2, false));
		optionsEntFileBottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		optionsEntFileBottom.setText(Messages.getString("NoEntity_document"));
		donotresolveentitiesfileNameText = new StyledTextWithDragAndDropSupport(optionsEntFileBottom, SWT.BORDER);
		donotresolveentitiesfileNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if(donotresolveentitiesfile != null)
			donotresolveentitiesfileNameText.setText(donotresolveentitiesfile);

		final Button donotresolveentitiesfileSource = new Button(optionsEntFileBottom, SWT.PUSH);
		donotresolveentitiesfileSource.setText(Messages.getString("Browse"));
		
		donotresolveentitiesfileSource.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				// A single filter entry holds both patterns, separated by a semicolon.
				String[] extensions = {"*.txt; *.*"};
				fd.setFilterExtensions(extensions);

				if (System.getProperty("file.separator").equals("/")) {
					fd.setFilterPath(System.getProperty("user.home"));
				}

				// The returned path is ignored; a cancel is detected below through an empty file
				// name.
				fd.open();

				if ("".equals(fd.getFileName())){
					fd = null;
					extensions = null;
					return;
				}

				// Joins the chosen folder and name, e.g. "/home/u" + "/" + "ents.txt" gives
				// "/home/u/ents.txt".
				donotresolveentitiesfileNameText.setText(fd.getFilterPath() + separator + fd.getFileName());
				fd = null;
			}
		});
	
		
		/*
		 * convert, close
		 */
		final Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		convertButton = new Button(bottom, SWT.PUSH);
		convertButton.setText(Messages.getString("AlignFiles"));
		convertButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));


		// Saves four settings before the empty-path check, so an empty project path is saved too.
		// Segmentation, CRLF count and entity options are not saved here.
		convertButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {


				sourceDocument = sourceNameText.getText();

				segByCR =  segCRLF.getSelection();
				segByElem =  segType.getSelection();

				EditorConfiguration.saveKeyValuePair(shell, configfile,curruser, "ButtonNormalAlignment",stButtonNormalAlignment );
				EditorConfiguration.saveKeyValuePair(shell, configfile,curruser, "AlignProjectFile",sourceNameText.getText() );
				EditorConfiguration.saveKeyValuePair(shell, configfile, curruser,"translationMapFileText",translationMapFileText.getText() +"");
				EditorConfiguration.saveKeyValuePair(shell,configfile,curruser, "preferenceText",preferenceText.getText() +"");
				


				// An empty project path shows a warning and nothing runs.
				if (sourceDocument.equals("")) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("Please_select_a_project_for_conversion"));
					box.open();
					return;
				}
				convert();

			}
		});


		final Button close = new Button(bottom, SWT.PUSH);
		close.setText(Messages.getString("Cl&ose"));
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		shell.pack();

	}

	public void show() {
		shell.open();
		shell.forceActive();
	}

	/**
	 * Does the conversion
	 */
	private void convert() {
		SAXBuilder builder = new SAXBuilder();
		Document doc = null;

		File file = new File(sourceDocument);
		// A missing project file stops the run before parsing, and its path is shown in the
		// message.
		if (!file.exists()) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(Messages.getString("AlignProjectFileNotExist") + " \"" + sourceDocument + "\"");
			box.open();
			builder = null;
			return;
		}

		file.getParent();
		try {
			doc = builder.build(sourceDocument);
		} catch (SAXException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getLocalizedMessage());
			box.open();
			builder = null;
			return;
		} catch (IOException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getLocalizedMessage());
			box.open();
			builder = null;
			return;
		} catch (ParserConfigurationException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getLocalizedMessage());
			box.open();
			builder = null;
			return;
		}

		Element root = doc.getRootElement();
		// Only a file whose root element is "alignment-project" is processed.
		if (!root.getName().equals("alignment-project")) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(Messages.getString("Wrong_Alignment_File_Type"));
			box.open();
			builder = null;
			root = null;
			return;
		}
		// The list of failures is reset, so the log at the end covers only this run.
		notAlignedFiles = new Vector<String>();
		// These options are saved in the project when it is written back below, so reopening the
		// project restores the segmentation settings through readParamsOfProject.
		root.setAttribute("segByCR", segByCR + "");
		root.setAttribute("segByElem", segByElem + "");
		root.setAttribute("number", number.getText());
		root.setAttribute("donotresolveentities", donotresolveentities);
		root.setAttribute("donotresolveentitiesfile", donotresolveentitiesfileNameText.getText());
		root.setAttribute("NormalAlignment", stButtonNormalAlignment);

		progressDialog = new ProgressDialog(shell, Messages.getString("alignProject"), Messages.getString("alignProject"), ProgressDialog.SINGLE_BAR);
		progressDialog.open();

		// Each child element gives one pair (source, target, srcenc, tgtenc, tmx). Both languages
		// come from root attributes and are the same for every pair.
		List content = root.getChildren();
		int size = content.size(), count = 0;
		for ( Iterator it = content.iterator(); it.hasNext(); ) {
			Element e = (Element) it.next();
			sourceDocument = e.getChild("source").getText();
			targetDocument = e.getChild("target").getText();
			language = root.getAttributeValue("srcLanguage");
			encoding = e.getChild("srcenc").getText();
			tgtEncoding = e.getChild("tgtenc").getText();
			tgtLanguage = root.getAttributeValue("tgtLanguage");
			tmxoutputfile = e.getChild("tmx").getText();
			// align takes its inputs from the static fields just set, so they must be assigned
			// first.
			align();

			count++;
			// Integer percentage: with 3 entries the bar shows 33, 66 and then 100. With no
			// children the loop never runs, so there is no division by zero.
			progressDialog.updateProgress(100 * count / size);
			Element src = e.getChild("tmx");


			File filefd = new File(src.getText());


			if (filefd != null){
				/* Set attributes */
				long tt = System.currentTimeMillis();
				src.setAttribute("timewritten", tt + "");
				src.setAttribute("datefile", filefd.lastModified() +"");
			}

		}
		progressDialog.close();

		XMLOutputter outputter = new XMLOutputter();
		outputter.preserveSpace(true);

		try {
			// The path is read from the text field because sourceDocument was overwritten with
			// each pair's source inside the loop.
			String projectFile = sourceNameText.getText();
			FileOutputStream output = new FileOutputStream(projectFile);
			// The finally block closes the stream even when writing fails.
			try {
				outputter.output(doc, output);
			} finally {
				output.close();
			}
			output = null;
		} catch (FileNotFoundException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getLocalizedMessage());
			box.open();
		} catch (IOException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getLocalizedMessage());
			box.open();
		}
		outputter = null;

		// The completion message appears even after a write error or failed pairs; those pairs are
		// only listed in the log.
		MessageBox mbox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		mbox.setMessage(Messages.getString("Alignment_completed"));
		mbox.open();
		LogPrint.println("Files not aligned = " + notAlignedFiles.size());
		for (int i = 0; i < notAlignedFiles.size(); i++) {
			LogPrint.printPure(i + ": " + notAlignedFiles.get(i) + "\"");
		}
		builder = null;
		doc = null;
		root = null;
	}

	/** Files not aligned */
	private static Vector notAlignedFiles = new Vector<String>();

	/**
	 * Actually does the alignment
	 */
	private static void align() {
		new File(sourceDocument);

		progressDialog.updateProgressMessage(sourceDocument);

		File log = null;
		try {
			// Creates a temporary log in the relative folder "skl". If that fails, this pair is
			// skipped after a warning and is not recorded in notAlignedFiles.
			log = File.createTempFile("temp", ".log", new File("skl"));
			log.deleteOnExit();
		} catch (IOException e1) {
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(e1.getLocalizedMessage());
			box.open();
			return;
		}


		String map = translationMapFileText.getText();
		String prefer = preferenceText.getText() +"";

		Hashtable h = new Hashtable();
		h.put("sourcefile", sourceDocument);
		h.put("targetfile", targetDocument);
		h.put("donotresolveentities", donotresolveentities);
		h.put("donotresolveentitiesfile", donotresolveentitiesfileNameText.getText());
		h.put("sourcelang", language);
		h.put("targetlang", tgtLanguage);
		h.put("sourcecharset", encoding);
		h.put("targetcharset", tgtEncoding);
		h.put("donotresolveentities", donotresolveentities);
		h.put("donotresolveentitiesfile", donotresolveentitiesfileNameText.getText());
		h.put("outputfile", tmxoutputfile);
		h.put("preferencefile", prefer);
		h.put("translationmapfile", map);
		// Reads the checkbox directly at call time, unlike segByCR, which was copied when Align
		// was pressed.
		h.put("paraseg", (segType.getSelection()) ? "yes" : "no");
		h.put("logfile",LogPrint.returnLogFileName());
		h.put("loglevel","FINEST");

		h.put("alignouttype","TMX");
		h.put("propertiesfile",EMXProperties.getPropfileName());

		// With CRLF segmentation, a count of "1" gives "yes" and a count such as "3" gives "3n".
		// Text that is not a number (e.g. "x" or " 2") shows a warning and falls back to "yes".
		// Without CRLF segmentation the value is "no".
		if (segByCR) {
			String n = number.getText();
			if (n.equals("1")){
				h.put("breakoncrlf", "yes");
			}
			else{
				try{
					Integer i = new Integer(n);
					h.put("breakoncrlf",i.intValue()+"n");
				}
				catch(NumberFormatException nfe){
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("Invalid_number"));
					box.open();
					h.put("breakoncrlf", "yes");
				}
			}
			n = null;
		} else
			h.put("breakoncrlf", "no");


		h.put("normalalignment",  stButtonNormalAlignment);

		// The first element of the result is a status string; any value other than "0" marks the
		// pair as not aligned.
		Vector vec = Converters.callAlign( h);

		if (! vec.get(0).equals("0") ) {
			notAlignedFiles.add(sourceDocument + " " + targetDocument + " " + vec.get(0));
		} else{
			// a third entry, if present, tells whether the alignment succeeded
			if(vec.size() >=3 ){

				// Even with status "0", a third element equal to "false" in any case also marks
				// the pair as failed.
				String success = (String) vec.get(2);
				if(success.equalsIgnoreCase("false"))
					notAlignedFiles.add(sourceDocument + " " + targetDocument + " " + vec.get(0));
			}
		}
	}


	/**
	 * Parses the chosen project and copies three root attributes into the string fields. On a
	 * parse error or a wrong root it shows a message and leaves the fields unchanged. Missing
	 * attributes become "" for the checkboxes and "1" for the count.
	 */
	void readParamsOfProject(String filename){
		SAXBuilder builder = new SAXBuilder();
		Document doc = null;
		File file = new File(filename);
		file.getParent();

		try {
			doc = builder.build(filename);
		} catch (SAXException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getLocalizedMessage());
			box.open();
			builder = null;
			return;
		} catch (IOException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getLocalizedMessage());
			box.open();
			builder = null;
			return;
		} catch (ParserConfigurationException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getLocalizedMessage());
			box.open();
			builder = null;
			return;
		}

		Element root = doc.getRootElement();
		if (!root.getName().equals("alignment-project")) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(Messages.getString("Wrong_File_Type"));
			box.open();
			builder = null;
			root = null;
			return;
		}

		stringsegByCR     = root.getAttributeValue("segByCR");
		if (stringsegByCR == null)
			stringsegByCR = "";
		stringsegByElem     = root.getAttributeValue("segByElem");
		if (stringsegByElem == null)
			stringsegByElem = "";
		stringnumber     = root.getAttributeValue("number");
		if (stringnumber == null)
			stringnumber = "1";
	}

	void setDialogParams(){
		// Only "true", in any case, checks a box; anything else, including "", clears it.
		if (stringsegByElem.equalsIgnoreCase("true"))
			segType.setSelection(true);
		else
			segType.setSelection(false);

		// The count field's enabled state is set here because a programmatic setSelection does not
		// fire the CRLF listener.
		if (stringsegByCR.equalsIgnoreCase("true")){
			segCRLF.setSelection(true);
			number.setEnabled(true);
		}
		else{
			segCRLF.setSelection(false);
			number.setEnabled(false);
		}

		// The count is replaced even when CRLF segmentation is off, so it is already in place if
		// the user turns it on.
		number.setText(stringnumber );

	}

	/**
	 * Open a file dialog.
	 * @param	text	the StyledText that will be set to point to the selected file
	 * @param   extensions the list of extensions to list
	 * @param	mode	the style of the file dialog
	 */
	private void openFile(StyledTextWithDragAndDropSupport text, String[] extensions, int mode) {
		// Shared by the preference and translation-map browse buttons. mode is an SWT FileDialog
		// style such as SWT.OPEN or SWT.SAVE.
		FileDialog fileDialog = new FileDialog(shell, mode);
		fileDialog.setFilterExtensions(extensions);
		if (System.getProperty("file.separator").equals("/")) {
			fileDialog.setFilterPath(System.getProperty("user.home"));
		}
		String name = fileDialog.open();
		// A cancelled dialog returns null and the text field keeps its value.
		if (name != null) {
			text.setText(name);
		}
	}
}
