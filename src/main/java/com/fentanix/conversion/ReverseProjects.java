/*
 * Builds a modal dialog that turns a project file of translated XLIFF documents back into
 * target-language files, optionally storing the translations in a chosen TM database. The
 * constructor lays out the widgets and restores the user's last project path, store option and
 * database. The two action buttons call convert, which parses the project and walks its entries.
 * For each entry, convert copies the entry's paths, language and encoding into static fields and
 * then calls conversion, which reads those fields. State moves between the methods only through
 * these static fields, so convert must set them before each conversion call.
 */
package com.fentanix.conversion;

import com.fentanix.converters.Converters;
import com.fentanix.dialogs.ProgressDialog;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.editor.Editor;
import com.fentanix.editor.EditorConfiguration;
import com.fentanix.tm.DatabaseLists;
import com.fentanix.util.Messages;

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
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.xml.sax.SAXException;

public class ReverseProjects 
{
  /**
   * Static so that the static convert and conversion methods can reach the widgets and per-entry
   * values; a second dialog instance would overwrite them.
   */
  private static Shell shell;
  /**
   * Per-entry values that convert sets before each conversion call, which reads them when building
   * the converter parameters.
   */
  private static String targetDocument;
  /**
   * Holds the project path while a button handler runs; convert then overwrites it with each
   * entry's XLIFF path.
   */
  private static String xliffDocument;
  private static String language;
  private static String encoding;
  private static String separator;
  private static Button store;
  private static Combo table;
  /**
   * Database names from DatabaseLists; they fill the TMX database combo, and their count decides
   * whether storing is possible at all.
   */
  private static Vector databases;
  private static Button appSegs;
  private static StyledText sourceNameText;
  private static Combo matchQ;
  /**
   * Location passed to DatabaseLists and later to ReverseConversion.importFile, so names and
   * imports use the same list.
   */
  private static String listLocation;
  private static String curruser = "";
  private static String configfile = "";
  private static Button saveToTMButton;
  /**
   * Only builds and packs the shell; the dialog appears when show is called.
   */
  public ReverseProjects(String location)
  {
    listLocation = location;
	separator = System.getProperty("file.separator");
    Convert2xliff.rewriteResources(separator);
    databases = DatabaseLists.getDatabaseNames(listLocation);
    
    curruser = Editor.getCurruser();
    configfile = Editor.returnConfigFile();

    
    shell = new Shell(Editor.display, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
    shell.setLayout(new GridLayout(1, false));
    shell.setText(Messages.getString("Reverse_convert_Project"));

    Composite content1 = new Composite(shell, SWT.NONE);
    content1.setLayout(new GridLayout(3, false));
    content1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Label prompt = new Label(content1, SWT.NONE);
    prompt.setText(Messages.getString("Project_File"));
    // The recent values are read before the widgets exist and may be null, for instance on first
    // use, so each one is checked before it is used.
    String recentProjectFile = EditorConfiguration.loadValueForKey(shell, configfile, curruser, "recentProjectFile");
    String recentsaveTMXorig = EditorConfiguration.loadValueForKey(shell, configfile, curruser, "recentsaveTMX");
    String recentsaveTMXOrigDatabase = EditorConfiguration.loadValueForKey(shell, configfile, curruser, "recentsaveTMXDatabase");
    boolean saveTMXorig = false;
    // Any value other than a case-insensitive "true", including null, leaves the store option off.
    if (recentsaveTMXorig  != null) {
    	if (recentsaveTMXorig .equalsIgnoreCase("true")) {
    		saveTMXorig  = true;
    	}
    }
    sourceNameText = new StyledText(content1, SWT.BORDER);
    sourceNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    if (recentProjectFile != null)
      sourceNameText.setText(recentProjectFile);
    
    
    Button button = new Button(content1, SWT.PUSH);
    button.setText(Messages.getString("Browse"));
    button.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Create the file dialog
        FileDialog fd = new FileDialog(shell, SWT.OPEN);
        // Project files are offered first, with "*.*" as a fallback filter.
        String[] extensions = {"*.xlp", "*.xml", "*.*"};

        // A '/' separator is taken as a Unix-like system, where the dialog starts in the home
        // directory; elsewhere the platform default is kept.
        if (System.getProperty("file.separator").equals("/"))
          fd.setFilterPath(System.getProperty("user.home"));
        fd.setFilterExtensions(extensions);
        String filename = fd.open();
        // Cancelling returns null and leaves the current path in the text field unchanged.
        if (filename == null) {
          fd = null;
          extensions = null;
          return;
        }

        sourceNameText.setText(filename);
        fd = null;
      }
    });

    
    Group content2 = new Group(shell, SWT.NONE);
    content2.setLayout(new GridLayout(2, false));
    content2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    appSegs = new Button(content2, SWT.CHECK);
    appSegs.setText(Messages.getString("Use_Matching_Translations"));
    appSegs.setSelection(false);
    GridData data = new GridData(SWT.NONE);
    data.horizontalSpan = 2;
    appSegs.setLayoutData(data);

    
    Label pText = new Label(content2, SWT.NONE);
    pText.setText(Messages.getString("Minimum_Match_Percentage"));
    matchQ = new Combo(content2, SWT.DROP_DOWN | SWT.READ_ONLY);
    matchQ.setEnabled(false);
    matchQ.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Percentages from 100 down to 30 in steps of 5; the read-only combo means only these values
    // can reach the converter.
    String[] minData = { "100","95","90","85","80","75","70","65","60","55","50","45","40","35","30"};
    matchQ.setItems(minData);
    matchQ.setText("100");


    
    appSegs.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Match quality can only be chosen when matching translations are used
        if (!appSegs.getSelection()) {
          matchQ.setEnabled(false);
          // Resetting to "100" means the matchquality parameter is always "100" while matching
          // translations are off, since conversion reads this combo regardless of the checkbox.
          matchQ.setText("100");
        }
        else
        {
           matchQ.setEnabled(true); 
        }
      }
    });

    
    Group content3 = new Group(shell, SWT.NONE);
    content3.setLayout(new GridLayout(2, false));
    content3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    store = new Button(content3, SWT.CHECK);
    store.setText(Messages.getString("Store_Translation"));
    // Reuses the GridData with horizontalSpan 2 made for appSegs, so the checkbox spans both
    // columns of this group too.
    store.setLayoutData(data);

    
    store.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          // The database list and the TM-only button follow the store option
          if (!store.getSelection()) {
            table.setEnabled(false);
            // The TM-only button is enabled exactly when storing is selected, because that mode is
            // useful only when translations are imported.
            saveToTMButton.setEnabled(store.getSelection());
          }
          else
          {
             table.setEnabled(true); 
             saveToTMButton.setEnabled(store.getSelection());
          }
        }
      });

    prompt = new Label(content3, SWT.NONE);
    prompt.setText(Messages.getString("TMX_Database"));
    table = new Combo(content3, SWT.DROP_DOWN | SWT.READ_ONLY);
    data = new GridData(GridData.FILL_HORIZONTAL);
    table.setLayoutData(data);
    int size = databases.size();
    for (int i=0; i<size; i++) {
      String name = (String)databases.get(i);
      table.add(name);
    }
    // Selects the remembered database only if it is still in the list; otherwise the combo stays
    // empty and storing needs a fresh choice.
    if (recentsaveTMXOrigDatabase != null) {
        for (int i=0; i<size; i++) {
          String name = (String)databases.get(i);
          if (name.equals(recentsaveTMXOrigDatabase)) {
            table.setText( recentsaveTMXOrigDatabase );
            table.select( i );
          }
        }
    }

    // Option buttons
    Composite content4 = new Composite(shell, SWT.BORDER);
    content4.setLayout(new GridLayout(3, true));
    content4.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    //convertButton
    button = new Button(content4, SWT.PUSH);
    button.setText(Messages.getString("Reverse_Project_Files"));
    data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
    button.setLayoutData(data);
    
    button.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
    	  // The preferences are saved before the checks, so even a rejected attempt remembers the
    	  // path and options.
    	  xliffDocument = sourceNameText.getText();
    	  EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentProjectFile", sourceNameText.getText());
    	  EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentsaveTMX", store.getSelection()+"");
    	  EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentsaveTMXDatabase", table.getText());
          if (xliffDocument.equals("")) {
            MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
            box.setMessage(Messages.getString("Please_select_a_project_for_conversion"));
            box.open();
            return;
          }
          //save translation
          if (store.getSelection() && table.getText().equals("")) {
        	  MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
              box.setMessage(Messages.getString("Please_select_tmx_database"));
              box.open();
              return;
          }
          // false means full reverse conversion: target files are written and, if store is
          // checked, the TM is also updated.
          convert(false);
      }
    });
    
    // Stores the translations in the TM without writing the target files
    saveToTMButton = new Button(content4, SWT.PUSH);
    saveToTMButton.setText(Messages.getString("saveToTMButton"));
    data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
    saveToTMButton.setLayoutData(data);
    
    saveToTMButton.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
      	  xliffDocument = sourceNameText.getText();
    	  EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentProjectFile", sourceNameText.getText());
    	  EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentsaveTMX", store.getSelection()+"");
    	  // Unlike the convert button, an empty database name is not saved here, so the remembered
    	  // database survives.
    	  if (!table.getText().equals("") ) {
    		  EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentsaveTMXDatabase", table.getText());
    	  }
          if (xliffDocument.equals("")) {
              MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
              box.setMessage(Messages.getString("Please_select_a_project_for_conversion"));
              box.open();
              return;
            }
              //save translation
              if (store.getSelection() && table.getText().equals("")) {
            	  MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                  box.setMessage(Messages.getString("Please_select_tmx_database"));
                  box.open();
                  return;
              }
              // true skips writing target files; only the TM import in conversion runs.
              convert(true);
        }
      });
    
    Button close = new Button(content4, SWT.PUSH);
    close.setText(Messages.getString("Cl&ose"));
    data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
    close.setLayoutData(data);
    close.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
        	EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentProjectFile", sourceNameText.getText());
      	  	EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentsaveTMX", store.getSelection()+"");
      	  	if (!table.getText().equals("") ) {
      	  		EditorConfiguration.saveKeyValuePair(shell, configfile, curruser, "recentsaveTMXDatabase", table.getText());
      	  	}
          shell.close();
      }
    });

    // With no databases, storing is turned off and locked, which also keeps the TM-only button
    // disabled through the call below.
    if (databases.size() == 0) {
      store.setSelection(false);
      store.setEnabled(false);
      table.setEnabled(false);
      table.setText(Messages.getString("No_Database"));
    } else {
    	store.setSelection(saveTMXorig);
    }
    // Sets the starting state of the TM-only button; later changes come from the store listener.
    saveToTMButton.setEnabled(store.getSelection());
    
    shell.pack();
    
  }

  /**
   * Every parse or type error ends the method before the progress dialog opens, and the project
   * file is only rewritten after all entries are processed.
   */
  private static void convert(boolean bSaveTMXOnly)
  {
    // Do the conversion
    SAXBuilder builder = new SAXBuilder();
    Document doc = null;
    File file = new File(sourceNameText.getText());
    file.getParent();

    try {
      // The project file is read from the text field again, not from xliffDocument.
      doc = builder.build(sourceNameText.getText());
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
    // Only a root named xlfedit-project is accepted; any other XML stops here with a wrong-type
    // message.
    if (!root.getName().equals("xlfedit-project")) {
      MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      box.setMessage(Messages.getString("Wrong_File_Type"));
      box.open();
      builder = null;
      root = null;
      return;
    }
    
    String mess  = Messages.getString("Reverse_project_convertion");
    if (bSaveTMXOnly) {
    	mess = Messages.getString("Reverse_project_convertionTMX");
    }
    
    ProgressDialog progressDialog = new ProgressDialog(shell, mess, Messages.getString("Reverse_Project_Process"),ProgressDialog.SINGLE_BAR);
    progressDialog.open();

    // Each child of the root is one project entry, and its xliff, target and tgtenc children give
    // the per-file values.
    List content = root.getChildren();
    Iterator it = content.iterator();
    int size = content.size();
    int count = 0;
    while (it.hasNext()) {
      Element e = (Element) it.next();

      // The xliff child names the translated XLIFF file to read; target names the file to produce.
      xliffDocument = e.getChild("xliff").getText();
      
      File f = new File(xliffDocument);
      // A missing XLIFF file is logged and still counted, so the progress bar still reaches 100
      // percent.
      if ( !f.exists() ) {
    	  LogPrint.println("File "+xliffDocument+" not found!");
    	  count++;
          // Integer percentage: with 3 entries, after the first it is 100*1/3 = 33, then 66, then
          // 100. An empty project never enters the loop, so size 0 is never divided by.
          progressDialog.updateProgress(100 * count / size,
                  count + "/" + size + " (" + xliffDocument + ")");
    	  continue;
      }
      
      targetDocument = e.getChild("target").getText();
      // The target language comes from the root element and is the same for all entries; the
      // encoding is read per entry.
      language = root.getAttributeValue("tgtLanguage");
      encoding = e.getChild("tgtenc").getText();
      // conversion reads targetDocument, language, encoding and xliffDocument, so they must be set
      // just above.
      conversion(bSaveTMXOnly); 
      
      count++;
      progressDialog.updateProgress(100 * count / size,
                                    count + "/" + size + " " + xliffDocument);

      // After a full conversion, the entry's target element records when it was written and the
      // output file's modification time; these attributes are saved when the project file is
      // rewritten below.
      if ( !bSaveTMXOnly ) {
 	      	Element src = e.getChild("target");
		      	File filefd = new File(src.getText());
		      	if (filefd != null) {
			      	long time = System.currentTimeMillis();
			      	src.setAttribute("timewritten", ""+time);
			      	System.currentTimeMillis();
			      	src.setAttribute("datefile", ""+filefd.lastModified());      	
		      	}
      }

    }
    
    progressDialog.close();
    
    // The parsed document, now carrying the new timestamp attributes, is written back over the
    // project file.
    XMLOutputter outputter = new XMLOutputter();
    outputter.preserveSpace(true);
    try {
      String projectFile = sourceNameText.getText();
      FileOutputStream output = new FileOutputStream(projectFile);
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

    // The final message differs by mode, and the dialog stays open for further runs.
    mess  = Messages.getString("Conversion_completed");
    if (bSaveTMXOnly) {
    	mess = Messages.getString("Reverse_project_convertionTMX");
    }
      MessageBox mbox = new MessageBox(shell, SWT.ICON_INFORMATION|SWT.OK);
      mbox = new MessageBox(shell, SWT.ICON_INFORMATION|SWT.OK);
      mbox.setMessage(mess);
    mbox.open();

    builder = null;
    doc = null;
    root = null;

  }


  /**
   * forceActive brings the modal dialog to the front after opening.
   */
  public void show()
  {
    shell.open();
    shell.forceActive();
  }

  /**
   * Converts one entry described by the static fields: finds a log file, gets the skeleton, runs
   * the converter unless in TM-only mode, then imports into the TM if storing is selected. Every
   * return path restores the arrow cursor.
   */
  private static void conversion(boolean bSaveTMXOnly)
  {
    Cursor hglass = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
    Cursor arrow = new Cursor(shell.getDisplay(), SWT.CURSOR_ARROW);
    shell.setCursor(hglass);
    
    File log = null;
    // The conversion writes into the log already set (LogPrint uses no other file while one is
    // open), so DisplayLog shows that one after a failure.
    String logfilename = LogPrint.returnLogFile();
    if (logfilename != null && !logfilename.equals("")) {
      log = new File(logfilename);
    } else {
      //Temp file to catch the errors
      try {
        // The temp log is created in a relative skl directory, so it depends on the working
        // directory; creation failure stops this entry with a warning.
        log = File.createTempFile("temp", ".log",
                                  new File("skl"));
        log.deleteOnExit();
      } catch (IOException e) {
        MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
        box.setMessage(e.getLocalizedMessage());
        box.open();
        shell.setCursor(arrow);
        return;
      }
    }

    String skl;
    try {
      // The skeleton comes from the XLIFF file and is passed to the converter as sklfile.
      skl = ReverseConversion.getSkeleton(xliffDocument);
    } catch (SAXException e) {
      MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
      box.setMessage(e.getLocalizedMessage());
      box.open();
      shell.setCursor(arrow);
      return;
    } catch (IOException e) {
      MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
      box.setMessage(e.getLocalizedMessage());
      box.open();
      shell.setCursor(arrow);
      return;
    } catch (ParserConfigurationException e) {
      MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
      box.setMessage(e.getLocalizedMessage());
      box.open();
      shell.setCursor(arrow);
      return;
    } catch (Exception e) {
      e.printStackTrace();
      MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
      box.setMessage(e.getMessage());
      box.open();
      shell.setCursor(arrow);
      return;
    }

    // Parameters for Converters.run: the XLIFF path is the sourcefile, and the target path is
    // given as both xlifffile and backfile.
    Hashtable h = new Hashtable();
    h.put("message", "TranslateDocument");
    h.put("sourcefile", xliffDocument);
    h.put("xlifffile", targetDocument);
    h.put("backfile", targetDocument);
    h.put("sklfile", skl);
    h.put("targetlang", language);
    h.put("targetcharset", encoding);
    // The value is "100" unless matching translations are enabled, since the checkbox listener
    // resets the combo.
    h.put("matchquality", matchQ.getText());
    h.put("phase","BACK");

    h.put("logfile", log.getAbsolutePath());
    // Optional
    h.put("tmxfile", "");

    try {
    	// In TM-only mode the target files are not written
    	if (!bSaveTMXOnly) {
	    	// In TM-only mode this block is skipped, so no target file is written and no converter
	    	// result is checked.
	    	Vector result = Converters.run(h);
	
	    	// The first element "0" means success; any other value opens the log in DisplayLog and
	    	// skips the TM import for this entry.
	    	if (!"0".equals((String)result.get(0))) {
	    		DisplayLog disp = new DisplayLog(shell, log.getAbsolutePath());
	    		disp.setTitle(Messages.getString("Error_Converting_Document"));
	    		disp.show();
	    		disp = null;
	    		shell.setCursor(arrow);
	    		return;
	    	}
    	}

    	// The import reads the XLIFF file, not the generated target, so it works in both modes.
    	if (store.getSelection()) { 
    		ReverseConversion.importFile(table.getText(), xliffDocument, listLocation); 
    	}
    } catch (Exception e) {
      MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
      String error = e.getLocalizedMessage();
      // Falls back from the localized message to the plain message, then to a generic text with a
      // stack trace when both are null.
      if (error == null) {
        error = e.getMessage();
      }
      if (error == null) {
        error  = Messages.getString("Error_Converting_Document");
        e.printStackTrace();
      }
      box.setMessage(error);
      box.open();
    }

    // Reached after success or after the catch block above, so the wait cursor never stays on.
    shell.setCursor(arrow);
  } //conversion
}
