/*
 * Builds a modal SWT dialog that converts every .xlf file in a chosen directory back into target
 * documents and can import each converted file into a TMX database. The constructor builds the
 * widgets and fills them with the last-used values from the editor configuration for the current
 * user. The Convert and save-to-TM buttons write those values back and then call convert(boolean),
 * which lists the files with getAllFiles and runs convert(String) on each one under a progress
 * dialog. All widgets and settings are static fields, so building a new instance replaces them,
 * and the listeners and convert methods read whichever dialog was built last. convert(String)
 * picks the output extension from the XLIFF datatype, fills a parameter table and hands it to
 * Converters.run.
 */
package com.fentanix.conversion;

import com.fentanix.converters.Converters;
import com.fentanix.dialogs.ProgressDialog;
import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.util.FormatDetector;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.editor.Editor;
import com.fentanix.editor.EditorConfiguration;
import com.fentanix.openoffice.openOfficeConverter;
import com.fentanix.tm.DatabaseLists;
import com.fentanix.util.Messages;
import com.fentanix.util.TextUtil;
import com.fentanix.winword.winWordConverter;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.xml.sax.SAXException;

public class ReverseDirectory {
	private static Shell shell;
	private static String targetDocument;
	/**
	 * Holds the directory text inside the button handlers, then the path of the file being
	 * converted while convert(String) runs.
	 */
	private static String xliffDocument;
	private static String encoding;
	private static String separator;
	private static Button store;
	private static Combo table;
	/**
	 * Database names from DatabaseLists, in the order used to fill the table combo; an empty
	 * vector turns storing off in the constructor.
	 */
	private static Vector databases;
	private static Button appSegs;
	private static StyledText sourceNameText;
	private static Combo matchQ;
	private static String listLocation;
	/**
	 * The current user and the config file together key every load and save of remembered values.
	 */
	private static String curruser = "";
	private static String configfile = "";
	private static Button saveToTMButton;
	private static Combo langCombo;
	private static Combo encCombo;
	/**
	 * Reset by each convert(boolean) run; stays null when the path is not a directory.
	 */
	private static String[] filesToConvert = null;
	
	/**
	 * Every static field is replaced here, so this must run before show() and before any listener
	 * fires.
	 */
	public ReverseDirectory(String location) {
		listLocation = location;
		separator = System.getProperty("file.separator");
		Convert2xliff.rewriteResources(separator);
		databases = DatabaseLists.getDatabaseNames(listLocation);
		curruser = Editor.getCurruser();
		configfile = Editor.returnConfigFile();
		
		shell = new Shell(Editor.display, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(Messages.getString("Reverse_convert_Directory"));
		
		Label sourceNameLabel;
		Button browseSource;
		Composite filesComposite = new Composite(shell, SWT.NONE);
		filesComposite.setLayout(new GridLayout(3, false));
		filesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sourceNameLabel = new Label(filesComposite, SWT.NULL);
		sourceNameLabel.setText(Messages.getString("Directory_File"));
		// Each remembered value may be null when it has never been saved; every use below checks
		// for null first.
		String recentProjectFile = EditorConfiguration.loadValueForKey(shell, configfile, curruser, "recentReverseDirectory");
		String recentsaveTMX = EditorConfiguration.loadValueForKey(shell, configfile, curruser, "recentsaveTMX");
		String recentsaveTMXDatabase = EditorConfiguration.loadValueForKey(shell, configfile, curruser, "recentsaveTMXDatabase");
		String revLanguage = EditorConfiguration.loadValueForKey(shell, configfile, curruser, "revLanguage");
		String revCodepage = EditorConfiguration.loadValueForKey(shell, configfile, curruser, "revCodepage");
		boolean bStoreToTMX = false;
		if (recentsaveTMX != null && recentsaveTMX.equalsIgnoreCase("true")) bStoreToTMX = true;
		sourceNameText = new StyledText(filesComposite, SWT.BORDER);
		sourceNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (recentProjectFile != null)
			sourceNameText.setText(recentProjectFile);
		browseSource = new Button(filesComposite, SWT.PUSH);
		browseSource.setText(Messages.getString("Browse"));
		browseSource.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dirDialog = new DirectoryDialog(shell, SWT.SAVE);
				dirDialog.setText(Messages.getString("Select_Source_Directory"));
				dirDialog.setMessage(Messages.getString("SelectDir"));
				String sourcedir = dirDialog.open();
				// null when the dialog was cancelled
				if (sourcedir != null)
					sourceNameText.setText(sourcedir);
			}	
		});
		
		Group langComposite = new Group(shell, SWT.NONE);
		langComposite.setText(Messages.getString("Target_Document_Properties"));
		langComposite.setLayout(new GridLayout(2, false));
		langComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
		Label langLabel = new Label(langComposite, SWT.NULL);
		langLabel.setText(Messages.getString("Language"));
		langCombo = new Combo(langComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		langCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		langCombo.setItems(TextUtil.getLanguageNames());
		if (revLanguage != null && !revLanguage.equals("")) {
			langCombo.setText(revLanguage);
		}
		Label encLabel = new Label(langComposite, SWT.NULL);
		encLabel.setText(Messages.getString("Code_Page"));
		encCombo = new Combo(langComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		encCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		encCombo.setItems(TextUtil.getPageCodes());
		if (revCodepage != null && !revCodepage.equals("")) {
			encCombo.setText(revCodepage);
		}
		
		Group optComposite = new Group(shell, SWT.NONE);
		optComposite.setLayout(new GridLayout(2, false));
		optComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		appSegs = new Button(optComposite, SWT.CHECK);
		appSegs.setText(Messages.getString("Use_Matching_Translations"));
		appSegs.setSelection(false);
		GridData data=new GridData(SWT.NULL);
        data.horizontalSpan=2;
        appSegs.setLayoutData(data);
        Label minMatchLabel = new Label(optComposite, SWT.NULL);
        minMatchLabel.setText(Messages.getString("Minimum_Match_Percentage"));
        matchQ = new Combo(optComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        matchQ.setEnabled(false);
        matchQ.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Minimum match choices run from 100 down to 30 in steps of 5; the combo stays disabled at
        // 100 until matching translations are ticked.
        String[] minData = {"100", "95", "90", "85", "80", "75", "70", "65", "60", "55", "50", "45", "40", "35", "30"};
        matchQ.setItems(minData);
        matchQ.setText("100");
        appSegs.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Unticking resets the value to 100, and convert(String) ignores this combo unless
				// appSegs is ticked.
				if(!appSegs.getSelection()) {
					matchQ.setEnabled(false);
					matchQ.setText("100");
				}
				else {
					matchQ.setEnabled(true);
				}
			}
		});
        
		Group tgtGroup = new Group(shell, SWT.NONE);
		tgtGroup.setLayout(new GridLayout(2, false));
		tgtGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        store = new Button(tgtGroup, SWT.CHECK);
        store.setText(Messages.getString("Store_Translation"));
        store.setLayoutData(data);
        store.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Both branches give saveToTMButton the same state as the store box, so that
				// button works only while storing is ticked.
				if(!store.getSelection()) {
					table.setEnabled(false);
					saveToTMButton.setEnabled(store.getSelection());
				}
				else {
					table.setEnabled(true);
					saveToTMButton.setEnabled(store.getSelection());
				}
			}
		});
        Label prompt = new Label(tgtGroup, SWT.NULL);
        prompt.setText(Messages.getString("TMX_Database"));
        table = new Combo(tgtGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        data=new GridData(GridData.FILL_HORIZONTAL);
        table.setLayoutData(data);
        int size = databases.size();
        for(int i=0; i<size; i++){
            String name = (String)databases.get(i);
            table.add(name);
        }
        // A remembered database is selected only when its name matches a current database;
        // otherwise nothing is selected, and running with store ticked then shows the database
        // warning.
        if (recentsaveTMXDatabase != null) {
        	for(int i=0; i<size; i++){
                String name = (String)databases.get(i);
                if (name.equals(recentsaveTMXDatabase)) {
                    table.setText(recentsaveTMXDatabase);
                    table.select(i);
                }
            }        
        }
        
		Composite bottom = new Composite(shell,SWT.BORDER);
		bottom.setLayout(new GridLayout(3,true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button convertButton=new Button(bottom,SWT.PUSH);
        convertButton.setText(Messages.getString("Reverse_Directory_Files"));
        convertButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL|GridData.VERTICAL_ALIGN_BEGINNING));
        convertButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// The remembered values are saved before the checks below, so they persist even
				// when a warning stops the run.
				xliffDocument=sourceNameText.getText();
				if (xliffDocument == null) return;
				if (xliffDocument.equals("")) return;
				EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentReverseDirectory", sourceNameText.getText());
				EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentsaveTMX", ""+store.getSelection());
				EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "revLanguage", langCombo.getText());
				EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "revCodepage", encCombo.getText());
				if (!table.getText().equals(""))
					EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentsaveTMXDatabase", table.getText());
				if(xliffDocument.equals("")){
					MessageBox box = new MessageBox(shell,SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("Please_select_a_project_for_conversion"));
					box.open();
					return;
				}
				// Storing to the TM requires a chosen database; without one the run stops before
				// any file is touched.
				if(store.getSelection() && table.getText().equals("")){
					MessageBox box = new MessageBox(shell,SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("Please_select_tmx_database"));
					box.open();
					return;

				}
				convert(false);
			}
		});

        saveToTMButton = new Button(bottom, SWT.PUSH);
        saveToTMButton.setText(Messages.getString("saveToTMButton"));
        saveToTMButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
        saveToTMButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Same steps as Convert, except the path is also saved as recentProjectFile, an
				// empty path reaches the warning instead of returning silently, and convert(true)
				// changes only the closing message.
				xliffDocument=sourceNameText.getText();
				if (xliffDocument == null) return;
				EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentReverseDirectory", sourceNameText.getText());
				EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentProjectFile", sourceNameText.getText());
				EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentsaveTMX", ""+store.getSelection());
				EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "revLanguage", langCombo.getText());
				EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "revCodepage", encCombo.getText());
				if (!table.getText().equals(""))
					EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentsaveTMXDatabase", table.getText());
				if(xliffDocument.equals("")){
					MessageBox box = new MessageBox(shell,SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("Please_select_a_directoy_for_conversion"));
					box.open();
					return;
				}
				if(store.getSelection() && table.getText().equals("")){
					MessageBox box = new MessageBox(shell,SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("Please_select_tmx_database"));
					box.open();
					return;

				}
				convert(true);
			}
		});

		Button close=new Button(bottom, SWT.PUSH);
        close.setText(Messages.getString("Cl&ose"));
        close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
        close.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Close saves the path, store flag and database before closing; language and code
				// page are saved only by the two run buttons.
				EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentProjectFile", sourceNameText.getText());
				EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentsaveTMX", ""+store.getSelection());
				if (!table.getText().equals(""))
					EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentsaveTMXDatabase", table.getText());
				shell.close();
			}
		});
        if (databases.size() == 0) {
        	store.setSelection(false);
        	store.setEnabled(false);
        	table.setEnabled(false);
        	table.setText(Messages.getString("No_Database"));
        } else {
        	store.setSelection(bStoreToTMX);
        }
        saveToTMButton.setEnabled(store.getSelection());
        shell.pack();
	}
	
	/**
	 * Returns the full paths of the .xlf files in the given directory,
	 * or null if it is not a directory.
	 */
	public static String[] getAllFiles(String directory) {
		File dir = new File(directory);
		String filesep = System.getProperty("file.separator");
		if (dir.isDirectory()) {
			// list() returns bare names; matches get the directory and separator in front, and
			// every other entry is blanked to "" so the second pass can copy only the matches.
			String[] children=dir.list();
			int iNum = 0;
			for (int i=0; i<children.length; i++) {
				// The suffix test is case-sensitive, so "A.XLF" is skipped; for
				// {"a.xlf","b.txt","c.xlf"} iNum ends at 2 and the result is {dir/a.xlf,
				// dir/c.xlf}.
				if (children[i].endsWith(".xlf")) {
					children[i] = directory + filesep + children[i];
					iNum++;
				}
				else {
					children[i] = "";
				}
			}
			// An existing directory with no .xlf files gives an empty array rather than null.
			String[] retChildren = new String[iNum];
			iNum = 0;
			for (int i=0; i<children.length; i++) {
				if (!children[i].equals("")) {
					retChildren[iNum] = children[i];
					iNum++;
				}
			}
			return retChildren;
		}
		return null;
	}
	
	/**
	 * The flag only chooses the closing message; both buttons run the same per-file conversion.
	 */
	private static void convert(boolean bSaveTMXOnly) {
		String directory = sourceNameText.getText();
		filesToConvert = getAllFiles(directory);
		// A path that is not a directory returns here without a progress dialog or any message.
		if (filesToConvert == null)
			return;
		final ProgressDialog progressDialog = new ProgressDialog(shell, 
				Messages.getString("Reverse_convert_Directory"),Messages.getString("Reverse_Process"), ProgressDialog.SINGLE_BAR);
		progressDialog.open();
		boolean bFailed = false;
		for (int i=0; i < filesToConvert.length; i++) {
			// A failure in one file does not stop the run; the remaining files are still processed,
			// and the closing message tells of the failure.
			try {
				progressDialog.updateProgressMessage(Messages.getString("RevConv")+ " " + (i+1) + "/" + filesToConvert.length + ": " + filesToConvert[i]);
				// Progress is set before each file: with 4 files it shows 0, 25, 50 and 75, and
				// the dialog closes without reaching 100.
				progressDialog.updateProgress(i*100/filesToConvert.length);
				if (!convert(filesToConvert[i]))
					bFailed = true;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				bFailed = true;
			}
		}
		progressDialog.close();
		String mess = Messages.getString("Conversion_completed");
		if (bSaveTMXOnly)
			mess = Messages.getString("Reverse_project_convertionTMX");
		// A failure in any file replaces both success messages.
		if (bFailed)
			mess = Messages.getString("Error_Converting_Document");
		MessageBox mbox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		// This second MessageBox replaces the first one, so the icon is a warning when a file
		// failed and information otherwise.
		mbox = new MessageBox(shell,(bFailed ? SWT.ICON_WARNING : SWT.ICON_INFORMATION) | SWT.OK);
		mbox.setMessage(mess);
		mbox.open();
	}
	
	/**
	 * Opens the shell built by the constructor and brings it to the front; this method runs no
	 * event loop of its own.
	 */
	public void show(){
		shell.open();
		shell.forceActive();
	}
	
	/**
	 * Converts one XLIFF file back to its target document. Every failure prints or shows the error
	 * and returns false, which skips this file only.
	 */
	private static boolean convert(String filename) {
		// Uses LogPrint's log file when one is set, otherwise a temp file in the relative "skl"
		// directory that is deleted when the JVM exits; if creating it fails, the error is shown
		// and this file fails.
		File log = null;
		String logfilename = LogPrint.returnLogFile();
		if(logfilename != null && !logfilename.equals("")){
			log = new File(logfilename);
		}
		else{
			try {
				log = File.createTempFile("temp", ".log", new File("skl"));
				log.deleteOnExit();
			} catch (IOException e1) {
				MessageBox box = new MessageBox(shell,SWT.ICON_WARNING | SWT.OK);
				box.setMessage(e1.getLocalizedMessage());
				box.open();
				return false;
			}
		}
		// Overwrites the static field with the current file, so after a run it holds the last file
		// processed.
		xliffDocument = filename;
		String skl = "";
		if(skl.equals("")){
			try {
				// ReverseConversion reads the skeleton path out of the XLIFF file; any parse or
				// read error fails only this file.
				skl = ReverseConversion.getSkeleton(xliffDocument);
			} catch (SAXException e2) {
				e2.printStackTrace();
				return false;
			} catch (IOException e2) {
				e2.printStackTrace();
				return false;
			} catch (ParserConfigurationException e2) {
				e2.printStackTrace();
				return false;
			} catch (Exception e2) {
				e2.printStackTrace();
				return false;
			}
		}
		Hashtable h=new Hashtable();
        h.put("message","TranslateDocument");
        h.put("sourcefile",xliffDocument);
        try {
        	XliffDocument transXliff = null;
    		// The detector reads the file as UTF-8 to get its XliffDocument; a null datatype
    		// throws on the first equals call and is caught below, failing the file.
    		FormatDetector fmDetect = new FormatDetector(true);
    		fmDetect.setEncoding("UTF-8");
    		fmDetect.detection(xliffDocument);
    		transXliff = fmDetect.getXliffDocument();
    		String datatype = transXliff.getDataType();
        	// The extension is appended to the full XLIFF name, so "dir/a.xlf" with datatype "rtf"
        	// becomes "dir/a.xlf.rtf".
        	if(datatype.equals("PHP2XLIFF")) {
        		targetDocument = xliffDocument + ".php";
        	}
        	else if(datatype.equals("HTML2XLIFF")) {
        		targetDocument = xliffDocument + ".html";
        	}
        	else if(datatype.equals("html")) {
        		targetDocument = xliffDocument + ".html";
        	}
        	else if(datatype.equals("rtf")) {
        		targetDocument = xliffDocument + ".rtf";
        	}
        	else if(datatype.equals("mif")) {
        		targetDocument = xliffDocument + ".mif";
        	}
        	else if(datatype.equals("PLAINTEXT2XLIFF")) {
        		targetDocument = xliffDocument + ".txt";
        	}
        	else if(datatype.equals("plaintext")) {
        		targetDocument = xliffDocument + ".txt";
        	}
        	else {
        		// For other datatypes, OpenOffice files take their original format as extension,
        		// with "OpenOffice" mapped to "odt" and a missing format giving "odt"; Word files
        		// get "docx"; everything else gets "xml".
        		boolean bIsOpenOffice = openOfficeConverter.isOpenOfficeDocument(xliffDocument);
        		if (bIsOpenOffice) {
        			String origformat = transXliff.getOrigFormat();
        			if ("OpenOffice".equals(origformat))
        				origformat = "odt";
        			if (origformat != null && !origformat.equals("")) {
        				targetDocument = xliffDocument + "." + origformat;
        			} else {
        				targetDocument = xliffDocument + ".odt";
        			}
        		} else if (winWordConverter.isWinWordDocument(xliffDocument)) {
        			targetDocument = xliffDocument + ".docx";
        		} else {
        			targetDocument = xliffDocument + ".xml";
        		}
        	}
        } catch(Exception ex) {
			ex.printStackTrace();
			return false;
        }
        // The same target path goes under both the xlifffile and backfile keys.
        h.put("xlifffile", targetDocument);
        h.put("backfile",targetDocument);
        h.put("sklfile",skl);
        
        String language=langCombo.getText();
        // The combo shows language names; the converter gets the code TextUtil maps each name to.
        language = TextUtil.getLanguageCode(language);
      
        h.put("targetlang",language);
        h.put("targetcharset", encCombo.getText());
        // When matching is unticked, 110 is sent, a value above every offered choice from 30 to
        // 100.
        if(appSegs.getSelection()){
        	h.put("matchquality",matchQ.getText());
        }else{
        	h.put("matchquality","110");
        }
        // BACK selects the reverse phase; no TMX file is passed and source text is not added.
        h.put("phase","BACK");
        h.put("logfile",log.getAbsolutePath());
        h.put("tmxfile","");
        h.put("addsource","false");
        LogPrint.println(xliffDocument + " >>> " + targetDocument);
	    try
		{
			Vector result = Converters.run(h);
			// The database import runs only when the first result entry is "0"; any other result
			// skips it, and the file counts as failed.
			if(!"0".equals((String)result.get(0))){
				return false;
			}
			// The import uses the XLIFF file, not the generated target document, together with the
			// chosen database name and the list location.
			if(store.getSelection()){
				ReverseConversion.importFile(table.getText(), xliffDocument, listLocation);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}


}
