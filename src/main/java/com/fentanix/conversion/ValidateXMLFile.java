/*
 * Builds a modeless SWT dialog where the user types or browses to a file path; pressing the
 * validate button runs xmlvalidate.bValidate on that path. The dialog then writes the boolean
 * result and xmlvalidate.getMessage() into a read-only text box. The constructor creates every
 * widget and wires the anonymous listeners, which share the shell, the result box and fileName
 * with the public methods. show() clears the result box and opens the window. A non-empty
 * currentFile passed to the constructor prefills the path field.
 */
package com.fentanix.conversion;

import com.fentanix.util.Messages;
import com.fentanix.xmlvalidate.xmlvalidate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class verifies a file using xmlValidate
 */
//-----------------------------------------------------------------------------
//		Class ValidateXMLFile
//-----------------------------------------------------------------------------

public class ValidateXMLFile {

    //-------------------------------------------------------------------------------------------------
    private Shell                           shell;
    /**
     * Set from the path field when validation starts, or from currentFile when that is non-empty;
     * no other code in this class reads it.
     */
    private String                          fileName;
    /**
     * Platform separator, used to join the file dialog's directory and chosen file name into one
     * path.
     */
    private String                          separator;
    /**
     * Read-only box that holds the validation report text; getNumFragments parses whatever it
     * contains.
     */
    private Text                            numFragments;

    //-----------------------------------------------------------------------------
    //		Creates the file selection and validation dialog
    //-----------------------------------------------------------------------------

    public ValidateXMLFile(Shell currentShell, String currentFile) {
        super();
        //------------------------------------------------------------- Window configuration
        shell = new Shell(currentShell.getDisplay(), SWT.DIALOG_TRIM | SWT.MODELESS);
        shell.setLayout(new GridLayout(1, false));
        shell.setText(Messages.getString("XMLValidateDialog"));
        separator = System.getProperty("file.separator");
        //------------------------------------------------------------- Source file selection
        Composite filesComposite = new Composite(shell, SWT.NONE);
        // Three columns place the label, the path field and the browse button on one row.
        filesComposite.setLayout(new GridLayout(3, false));
        filesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // File name label
        Label sourceNameLabel = new Label(filesComposite, SWT.NONE);
        sourceNameLabel.setText(Messages.getString("XMLValidateDialog"));
        // File name text panel
        final StyledText sourceNameText = new StyledText(filesComposite, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        // Gives the path field a preferred width of 150 pixels, so pack() does not size it from
        // its empty text.
        data.widthHint = 150;
        sourceNameText.setLayoutData(data);
        // File browse button
        Button browseSource = new Button(filesComposite, SWT.PUSH);
        browseSource.setText(Messages.getString("countfiledialog.browse.text"));
        browseSource.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                FileDialog fd = new FileDialog(shell, SWT.OPEN);
                // The first filter groups several XML-based extensions; the second shows all
                // files.
                String extensions[] = {
                        "*.xml;*.tmx;*.xlf;*.xliff;*.tbx", "*.*"
                    };
                fd.setFilterExtensions(extensions);
                // Start in the user's home directory on Unix-like systems
                if (System.getProperty("file.separator").equals("/")) fd.setFilterPath(System.getProperty("user.home"));
                // Blocks until the user closes the dialog; on cancel getFileName() returns an
                // empty string, which the next check handles.
                fd.open();
                // Cancelling leaves the path field unchanged.
                if ("".equals(fd.getFileName())) {
                    fd = null;
                    extensions = null;
                    return;
                }
                // Joins directory, separator and name, e.g. "/home/u" + "/" + "a.tmx" gives
                // "/home/u/a.tmx".
                sourceNameText.setText(fd.getFilterPath() + separator + fd.getFileName());
                fd = null;
            }
        });
        //------------------------------------------------------------- Options
        Composite optionsComposite = new Composite(shell, SWT.NONE);
        optionsComposite.setLayout(new GridLayout(4, false));
        optionsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Result label
        Label scaleLabel = new Label(optionsComposite, SWT.NONE);
        scaleLabel.setText(Messages.getString("xmlvalidReturn"));
        // Result text box
        numFragments = new Text(optionsComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        numFragments.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The long dash line and eight newlines make pack() here, and the later shell.pack(), size
        // the box and the window wide and tall; show() clears this text before the window appears.
        numFragments.setText("------------------------------------------------------------------------------------------------------------\n\n\n\n\n\n\n\n");
        numFragments.setEditable(false);
        numFragments.pack();
        //------------------------------------------------------------- Buttons
        Composite bottom = new Composite(shell, SWT.BORDER);
        bottom.setLayout(new GridLayout(2, true));
        bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Validate Button
        Button splitButton = new Button(bottom, SWT.PUSH);
        splitButton.setText(Messages.getString("XMLValidateDialog"));
        splitButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        splitButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                shell.setText(Messages.getString("XMLValidateDialog"));
                fileName = sourceNameText.getText();
                // An empty path silently does nothing; no message is shown.
                if (fileName == null) return;
                if (fileName.equals(""))
                    return;
                else
                {
                    // Saves the current cursor so it can be restored once validation finishes.
                    Cursor cursor = shell.getCursor();
            		shell.setCursor(new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT));                    

                    try {
                        // Clears the old report first, so if validation throws, the box stays
                        // empty instead of showing the previous result.
                        numFragments.setText("");                    	
                    	boolean validate=xmlvalidate.bValidate(fileName);

                       	// The report reads "Valid = true" or "Valid = false", followed by the
                       	// message text on the next line.
                       	numFragments.setText("Valid = "+validate+"\n"+xmlvalidate.getMessage());                        
                        
                    } catch (Exception e1) {
                      // Exceptions are only printed to standard error; the dialog shows nothing
                      // about them.
                      e1.printStackTrace();
                    }
                    // Runs after both success and failure, because the catch above swallows the
                    // exception.
                    shell.setCursor(cursor);
                }
            }
        });
        // Close Button
        Button close = new Button(bottom, SWT.PUSH);
        close.setText(Messages.getString("countfiledialog.close.text"));
        close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        close.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                // By default, closing an SWT shell disposes it, so this instance's widgets cannot
                // be used afterwards.
                shell.close();
            }
        });
        //		-----------------------------------------------------------------------------
        //		Sizing the window
        //		-----------------------------------------------------------------------------
        shell.pack(); // Gets the size of the window derived from adding the components
        // The path is set after pack(), so a long prefilled path does not widen the window.
        if (currentFile != null && !currentFile.equals(""))
        {
            sourceNameText.setText(currentFile);
            fileName = currentFile;
        }
    } // Constructor

    //-----------------------------------------------------------------------------
    //		Show the dialog
    //-----------------------------------------------------------------------------

    public void show() {
        // Removes the sizing placeholder text; the window keeps the size computed by pack().
        numFragments.setText("");
        shell.open();
        // Brings the dialog to the front and gives it focus.
        shell.forceActive();
    }

    //-----------------------------------------------------------------------------
    //		Getters and setters
    //		These methods return the variables after the dialog is finished
    //-----------------------------------------------------------------------------

    public int getNumFragments() {
        // Succeeds only when the box holds nothing but a decimal integer, e.g. "12" gives 12; any
        // other text, including an empty box, makes new Integer throw NumberFormatException.
        return new Integer(numFragments.getText()).intValue();
    }
} //	Class ValidateXMLFile
