/*
 * Provides an SWT dialog and a command-line entry point that list the language codes used in a TMX
 * file and rewrite the ones TextUtil cannot name. The constructor builds the dialog and stores its
 * widgets in static fields, so the static check and recode methods act on the most recently built
 * dialog. Check asks TmxUtilities for the file's codes, shows one table row per code and attaches
 * a language combo to each unnamed code. Recode then turns changed combos into "old->new" patterns
 * and writes a .recode.tmx copy. Recode is enabled only after a check has found an unnamed code.
 * Main applies a pattern string from the command line to single files or to every tmx file in a
 * directory.
 */
package com.fentanix.conversion;

import com.fentanix.dialogs.ProgressDialog;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.editor.Editor;
import com.fentanix.editor.EditorConfiguration;
import com.fentanix.util.Messages;
import com.fentanix.util.TextUtil;
import com.fentanix.utilities.TmxUtilities;
import com.fentanix.xmlvalidate.xmlvalidate;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.TableEditor;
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
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TMXLanguageChecker {

	private static  Shell shell;
	private static  String sourceDocument;
	private static StyledText sourceNameText;
	private static StyledText recodedNameText;
	private static Color beige;
	private static Color green;
	private static  String separator;
	private static Button convertButton;
	/**
	 * One TableEditor per table row, created in the same order as the rows by check(), so recode()
	 * can pair the row at index i with editor[i]; null until the first check.
	 */
	private static TableEditor [] editor=null;
	private static Button OpenFile;
	private static  String listLocation;
	private static Display display;
	private static Button recode;
	private static Shell currentshell=null;
	private String curruser="";
	private String configfile="";
	private static List langlist;
	private static Table table;

	/**
	 * Display names offered in every recode combo, loaded once per dialog from
	 * TextUtil.getLanguageNames().
	 */
	private static String[] ArayaLanguages=null;


	private String BooleanToString(boolean b){
		if (b)
			return "true";
		else
			return "false";
	}

	/**
	 * Any text other than "true" in any letter case gives false; a null argument throws a
	 * NullPointerException.
	 */
	private boolean StringToBoolean(String b){
		if (b.equalsIgnoreCase("true"))
			return true;
		else
			return false;
	}



	/**
	 * Builds a second instance that reads the config file and user from Editor; that instance
	 * creates and opens the dialog, so this object holds no widgets of its own.
	 */
	public TMXLanguageChecker(Shell parent){
		currentshell=parent;
		@SuppressWarnings("unused")
		TMXLanguageChecker tmxlang=new TMXLanguageChecker(parent,Editor.returnConfigFile(),Editor.getCurruser());
	}

	/**
	 * Builds the whole dialog, fills the source field from the stored "recentTMXSourceDocument"
	 * value and opens it at the end; the config file and user are kept for saving that value again
	 * when a check starts.
	 */
	public TMXLanguageChecker(Shell parent,String _configfile, String _curruser) {

		currentshell=parent;
		ArayaLanguages=TextUtil.getLanguageNames();
		curruser=_curruser;
		configfile=_configfile;

		separator = System.getProperty("file.separator");
		shell = new Shell(parent,SWT.DIALOG_TRIM);
		shell.setLayout(new GridLayout(1,false));
		shell.setText(Messages.getString("CheckTMXLanguages"));
		display = shell.getDisplay();
		String recentSourceDocument = null;


		recentSourceDocument=EditorConfiguration.loadValueForKey(shell,_configfile,_curruser,"recentTMXSourceDocument");


		Group filesComposite = new Group(shell,SWT.NONE );
		GridLayout gridLayout3=new GridLayout(3,false);
		filesComposite.setLayout(gridLayout3);
		filesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		filesComposite.setText(Messages.getString("filesTMX"));
		int iGridData = GridData.FILL_BOTH;
		GridData nextGroup = new GridData(iGridData);
		nextGroup.widthHint = 500;

		filesComposite.setLayoutData(nextGroup);



		Label sourceNameLabel = new Label (filesComposite,  SWT.NONE);
		sourceNameLabel.setText(Messages.getString("Source_File"));
		sourceNameText = new StyledText (filesComposite, SWT.BORDER);
		sourceNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The long placeholder gives the field a wide preferred size before shell.pack(); a stored
		// recent document replaces it, otherwise it stays in the field.
		sourceNameText.setText("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
		if (recentSourceDocument!=null){
			sourceNameText.setText(recentSourceDocument);
		}
		Button browseSource = new Button(filesComposite, SWT.PUSH);
		browseSource.setText(Messages.getString("Browse"));
		browseSource.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd=new FileDialog(shell,SWT.OPEN);
				String [] extensions={"*.*"};
				fd.setFilterExtensions(extensions);
				// Only on systems with "/" as separator does the browser start in the user's home
				// directory; elsewhere the platform default is used.
				if (System.getProperty("file.separator").equals("/")){
					fd.setFilterPath(System.getProperty("user.home"));
				}



				fd.open();

				// An empty file name means the dialog was cancelled, so the source field keeps its
				// text.
				if (fd.getFileName().equals("")){
					fd=null;
					extensions=null;
					return;
				}
				sourceNameText.setText(fd.getFilterPath() + separator + fd.getFileName());
				fd=null;
			}
		});

		Label recodedNameLabel = new Label (filesComposite,  SWT.NONE);
		recodedNameLabel.setText(Messages.getString("Recoded_File"));
		recodedNameText = new StyledText (filesComposite, SWT.BORDER|SWT.READ_ONLY);
		recodedNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Filled only to widen the read-only field for pack(); it is cleared after packing and
		// later shows the output file of a recode.
		recodedNameText.setText("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");


//	create Table




		table = new
		Table(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		GridData data=new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint=600;
		table.setLayoutData(data);
		table.setHeaderVisible(true);


		TableColumn _nr = new TableColumn(table, SWT.NONE);
		_nr.setText("Nr");
		_nr.setWidth(100);

		TableColumn _tmxfilecode = new TableColumn(table, SWT.NONE);
		_tmxfilecode.setText(Messages.getString("OldTMXCode"));
		_tmxfilecode.setWidth(200);
		TableColumn _newtmxcode = new TableColumn(table, SWT.NONE);
		_newtmxcode.setText(Messages.getString("RecodeTo"));
		_newtmxcode.setWidth(200);


		 beige = new Color(display, 255, 255, 204);
		 green = new Color(display, 0, 255, 0);


		// Ten blank rows make pack() size the table for ten rows; they are removed again right
		// after packing.
		for (int i = 0; i < 10; i++) {
			String[] values = { "", "","" };
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(values);
			item.setGrayed(true);
			item.setBackground(beige);
		}

//		 create bottom composite
		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		convertButton = new Button(bottom, SWT.PUSH);
		convertButton.setText(Messages.getString("CheckTMX"));
		convertButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		convertButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				sourceDocument = sourceNameText.getText();
				if (sourceDocument.equals(""))	{
					MessageBox box = new MessageBox(shell,SWT.OK| SWT.ICON_WARNING);
					box.setMessage(Messages.getString("Please_select_a_document_for_tmxcheck"));
					box.open();
					return;
				}
				// The path is saved before the check runs, so it is remembered even if the check
				// fails.
				EditorConfiguration.saveKeyValuePair(currentshell, configfile,curruser,"recentTMXSourceDocument",sourceNameText.getText());
				check();
			}
		});
		recode = new Button(bottom,SWT.PUSH);
		recode.setText(Messages.getString("RecodeTMX"));
		recode.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		recode.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
			recode();
			}
		});

		// Stays disabled until check() finds at least one code with no known language name.
		recode.setEnabled(false);

		Button close = new Button(bottom,SWT.PUSH);
		close.setText(Messages.getString("Cl&ose"));
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				shell.close();

			}
		});


		// Packing must happen while the placeholders are present; clearing them afterwards keeps
		// the computed window size.
		shell.pack();
		table.clearAll();
		table.removeAll();
		recodedNameText.setText("");
		show();
	}


	public void show(){
			shell.open();
	}



	/**
	 * Rebuilds the table from scratch for the current source file, dropping the combos of any
	 * earlier check first.
	 */
	private static void check() {
		File log=null;
		table.clearAll();
		// Each old combo is disposed explicitly because removing table rows does not remove the
		// TableEditor controls placed over them.
		if (editor !=null){
			for (int i=0;i<editor.length;i++){
				Combo combo=(Combo)editor[i].getEditor();
				if (combo!=null)
					combo.dispose();
				editor[i].dispose();

			}
			editor=null;
			table.redraw();
		}
		table.removeAll();
		table.clearAll();


		// Uses the application log file when one is set, otherwise tries a temporary file in the
		// relative "log" folder; if that cannot be created, a warning is shown and the check
		// stops.
		String logfilename=LogPrint.returnLogFile();
		if (logfilename!=null && !logfilename.equals(""))
			log= new File(logfilename);
		else{
			 try {
				log=File.createTempFile("temp", ".log",new File("log"));
			} catch (IOException e1) {
				MessageBox box = new MessageBox(shell,SWT.OK| SWT.ICON_WARNING);
				box.setMessage(e1.getLocalizedMessage());
				box.open();
				return;
			}
		}



		sourceDocument = sourceNameText.getText();

		LogPrint.println("TMX Language Checker Start");
		LogPrint.println("sourceDocument="+sourceDocument);
		ProgressDialog progressDialog = new ProgressDialog(shell, Messages.getString("CheckLang_TMX_Database"),sourceDocument,ProgressDialog.SINGLE_BAR);

		progressDialog.open();
		@SuppressWarnings("unused")
		String catalogue="";
		try{
			String languages=TmxUtilities.listLanguages(sourceDocument,progressDialog);
			LogPrint.println("languages="+languages);
        	recode.setEnabled(false);
       		if (languages!=null){
				// The code list is split on ";", so a result such as "en-US;xx" gives two rows,
				// numbered 1 and 2.
				String [] langs=languages.split(";");
				editor=new TableEditor[langs.length];
				for (int i=0;i<langs.length;i++){
					editor[i]=new TableEditor(table);
					String[] values = { i+1+"", langs[i],"" };
					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(values);
					item.setGrayed(true);
                    // An empty name means TextUtil does not recognise the code: the row turns
                    // beige and gets a combo in the third column, while recognised codes turn
                    // green and get no combo.
                    if (TextUtil.getLanguageName(langs[i]).equals("")){
                    	item.setBackground(beige);

        				Combo combo = new Combo( table, SWT.READ_ONLY );
        				combo.setItems(ArayaLanguages);
        				// The original code is appended to the name list and preselected, so
        				// leaving the combo untouched yields no pattern for that row.
        				combo.add(langs[i]);
        				combo.setText(langs[i]);
        				editor[i].grabHorizontal = true;
        				editor[i].setEditor(combo, item, 2);
        				recode.setEnabled(true);
        				// The "code" marker tells recode() which rows to read combos from.
        				item.setData("code","recode");
                    }
                    else{
                    	item.setBackground(green);
                    	item.setData("code","norecode");
                    }
                }
       		}
		} catch (Exception ex){
			// Errors are only printed; the progress dialog is still closed below.
			ex.printStackTrace();
		}
		progressDialog.close();
		LogPrint.println("TMX Language Checker End");
	   }







		/**
		 * Collects a pattern for each changed combo and writes a recoded copy of the source file,
		 * depending on the rows and editors made by the last check().
		 */
		public static void recode() {
			File log=null;

			String logfilename=LogPrint.returnLogFile();
			if (logfilename!=null && !logfilename.equals(""))
				log= new File(logfilename);
			else{
				 try {
					log=File.createTempFile("temp", ".log",new File("log"));
				} catch (IOException e1) {
					MessageBox box = new MessageBox(shell,SWT.OK| SWT.ICON_WARNING);
					box.setMessage(e1.getLocalizedMessage());
					box.open();
					return;
				}
			}

			LogPrint.println("TMX Language Recoder Start");
			String patterns="";
			recodedNameText.setText("");
			String inputfile=sourceNameText.getText();
			// Every ".tmx" in the path is removed before ".recode.tmx" is appended, so "mem.tmx"
			// becomes "mem.recode.tmx".
			String outputfile=sourceNameText.getText();
			outputfile=outputfile.replaceAll("\\.tmx","");
			outputfile+=".recode.tmx";

			try{

				TableItem [] items=table.getItems();
        		for (int i=0;i<items.length;i++){
        			TableItem item=items[i];
        			String origlang=item.getText(1);
        			String mydata=(String)item.getData("code");
        			String recodelang="";
        			// Rows marked "norecode" are skipped, so only unnamed codes can take part in
        			// the rewrite.
        			if (mydata.equals("recode")){
        				if (editor[i]!=null){
        					Combo combo=(Combo)editor[i].getEditor();
        					 recodelang=combo.getText();
        					 if (recodelang!=null && !recodelang.equals("")){
        					 // Everything from the first space on is dropped, so only the leading
        					 // token of the chosen combo entry is used as the new code.
        					 recodelang=recodelang.replaceAll(" .*","");
        					 // A row whose choice equals its original code adds nothing; two
        					 // changed rows give "xx->en;yy->de".
        					 if (!recodelang.equals(origlang)){
        						 String recodepattern=origlang+"->"+recodelang;
        						 if (patterns.equals(""))
        							 patterns=recodepattern;
        						 else
        							 patterns+=";"+recodepattern;
        					 }
        					 }

        				}


        			}

        		}
        		LogPrint.println("inputfile="+inputfile);
        		LogPrint.println("outputfile="+outputfile);
        		LogPrint.println("patterns="+patterns);
        		ProgressDialog progressDialog = new ProgressDialog(shell, Messages.getString("Recoding_TMX_Database"),inputfile,ProgressDialog.SINGLE_BAR);


        		progressDialog.open();
			// With no patterns the file is not written and the output field stays empty.
			if (!patterns.equals("")){
				TmxUtilities.changeLanguages(inputfile,outputfile,patterns,progressDialog);
				recodedNameText.setText(outputfile);
			}
			progressDialog.close();
				}

			 catch (Exception ex){
				ex.printStackTrace();
			}


				LogPrint.println("TMX Language Recoder End");
			   }


		/**
		 * Runs without the dialog: args[0] holds the patterns, and each later argument is either a
		 * TMX file or "-d" followed by a directory.
		 */
		public static void main(String[] args){
			/*args[0]: recode patterns, prefixed with -e: for regular expressions;
			  further args: tmx files, or -d<directory>
			 */
		try{
			String patterns=args[0];
			boolean bRegexp=false;
			// The "-e:" prefix is removed and switches every file of this run to
			// changeRegExpLanguages.
			if (patterns.startsWith("-e:")){
				bRegexp=true;
				patterns=patterns.replaceFirst("\\-e\\:","");
			}

			 LogPrint.printlnPure("TMX Language Reg Exp / Exp Recoder "+"Regexp"+bRegexp+" "+patterns);
			 for (int i=1;i<args.length;i++){
			 	if (args[i].startsWith("-d")){
			 		args[i]=args[i].replaceFirst("\\-d", "");
			 		String[] files=xmlvalidate.getAllFiles(args[i]);
			        for (int j=0;j<files.length;j++){
			            // Only names ending in "tmx" are processed; other files found in the
			            // directory are ignored.
			            if (files[j].endsWith("tmx")){
			                 try{
			                	 // The optional group matches everything up to the last "/" or
			                	 // "\", so "rec_" goes before the file name: "/data/mem.tmx"
			                	 // becomes "/data/rec_mem.tmx" and "mem.tmx" becomes
			                	 // "rec_mem.tmx".
			                	 String outfile=files[j].replaceFirst("^(.*[\\\\/])?","$1rec_");
			                	 LogPrint.printlnPure(i+":"+j+"("+files.length+"): "+ "Replacing "+files[j]+" --> "+outfile);
			                	 if (bRegexp)
			                		 TmxUtilities.changeRegExpLanguages(files[j],outfile, patterns);
			                 	else
			                		 TmxUtilities.changeLanguages(files[j],outfile, patterns);
			                 }
			                 catch (Exception ex){
			                	 // A failing file is logged and skipped, so the remaining files of
			                	 // the directory are still processed.
			                	 LogPrint.println("Error in tmx file: "+files[j]);
			                	 ex.printStackTrace();
			                 }
			            }
			        }

			 	}
			 	else{
			 		// "rec_" goes before the file name, after any folders, as in the -d branch
			 		String recfile=args[i].replaceFirst("^(.*[\\\\/])?","$1rec_");
			 		 LogPrint.printlnPure(i+": "+ "Replacing "+args[i]+" --> "+recfile);
			 		if (bRegexp)
			 			TmxUtilities.changeRegExpLanguages(args[i],recfile, patterns);
			 		else
			 			TmxUtilities.changeLanguages(args[i],recfile, patterns);
			 	}

			 }
		} catch (Exception ex){
			// A failure on a single-file argument, or a missing args[0], lands here and ends the
			// whole run.
			ex.printStackTrace();
		}
   }
}
