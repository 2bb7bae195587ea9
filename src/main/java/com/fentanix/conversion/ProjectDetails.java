/*
 * Builds a primary-modal dialog that edits one file entry: a source path, an XLIFF path, a target
 * path, and the source and target encodings. The constructor creates and lays out every widget but
 * does not open the shell, so show() must be called afterwards. Each Browse button opens a file
 * dialog and writes the chosen path into its text field. The source Browse button also fills an
 * empty XLIFF or target field with a derived name. Save checks that all five values are non-empty,
 * passes them with the index to ProjectConfiguration.addFiles, calls loadFiles and closes. Every
 * field is static, so all instances share one shell and one set of widgets.
 */
package com.fentanix.conversion;

import com.fentanix.util.Messages;
import com.fentanix.util.TextUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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
import org.eclipse.swt.widgets.Text;

public class ProjectDetails
{   private static Shell shell;
    /**
     * These values are copied from the widgets one by one during Save. If a later check fails, the
     * values already copied stay set.
     */
    private static String _source;
    private static String _xliff;
    private static String _target;
    private static String _srcEnc;
    private static String _tgtEnc;
    /**
     * Passed unchanged to ProjectConfiguration.addFiles; nothing else in this class reads or
     * changes it.
     */
    private static int _index;
    /**
     * Joins a file dialog's directory and file name in every Browse handler.
     */
    private static String filesep;
    private static Button srcBrowseFile;
    private static Button xliffBrowseFile;
    private static Button targetBrowseFile;
    private static Combo srcEncoding;
    private static Combo tgtEncoding;
    
    /**
     * The text fields are read and written across handlers; for example, the source Browse handler
     * fills this field when it is empty.
     */
    private static Text xliffFileText;
    private static Text srcFileText;
    private static Text targetFileText;

    /**
     * Must follow the constructor, which only builds the shell. forceActive asks for the dialog to
     * be brought to the front with focus.
     */
    public void show(){
        shell.open ();
        shell.forceActive();
    }   

    /**
     * Builds every widget from the given values without opening the shell. source, xliff and
     * target become both text and tooltip, and the tooltips keep these initial values because no
     * handler updates them. srcEnc and tgtEnc preselect the encoding combos.
     */
    ProjectDetails(Shell parent, String source, String xliff, String target, String srcEnc, String tgtEnc, int index){

        _index=index;
        
        //create the shell
        shell = new Shell(parent,SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        shell.setText(Messages.getString("Project_Details")); //$NON-NLS-1$
        shell.setLayout(new GridLayout(1,true));
        filesep=System.getProperty("file.separator"); //$NON-NLS-1$
        
        Group holder = new Group(shell, SWT.NULL);
        holder.setLayout(new GridLayout(2,false));
       

        // The composite is a three-column grid in which each row holds a label, a text field 400
        // pixels wide that stretches horizontally, and a Browse button.
        Composite top = new Composite(holder, SWT.NULL);
        top.setLayout (new GridLayout(3, false));
        top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Label srcNameLabel = new Label(top, SWT.NULL);
        srcNameLabel.setText(Messages.getString("Source_File")); //$NON-NLS-1$
        
        srcFileText = new Text(top, SWT.BORDER);
        GridData gDataSrcFileText = new GridData(GridData.FILL_HORIZONTAL);
        gDataSrcFileText.widthHint = 400;
        srcFileText.setLayoutData(gDataSrcFileText);
        srcFileText.setText(source);
        srcFileText.setFocus();
        srcFileText.setToolTipText(source);
 
        srcBrowseFile = new Button(top, SWT.PUSH);
        srcBrowseFile.setText(Messages.getString("Browse")); //$NON-NLS-1$
        srcBrowseFile.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e){
              
                // OPEN dialog, preselected with the current source path, that allows any
                // extension.
                FileDialog fd = new FileDialog(shell, SWT.OPEN);
                String [] extensions={"*.*"}; //$NON-NLS-1$
                fd.setFilterExtensions (extensions);
                fd.setFileName(srcFileText.getText());
                // open() returns null when the user cancels, and every field is then left
                // unchanged.
                if (fd.open() == null){
                    fd = null;
                    return;
                }
                String filename = fd.getFileName();
                // The full path is rebuilt from the dialog's directory and file name. For example,
                // directory /docs and name a.html give /docs/a.html where the separator is /.
                String pathname = fd.getFilterPath() + filesep + filename;
                srcFileText.setText(pathname);
                // Only an empty XLIFF field is filled, so a path already entered is kept;
                // /docs/a.html gives /docs/a.html.xlf.
                if(xliffFileText.getText().equals("")){ //$NON-NLS-1$
                    xliffFileText.setText(pathname+".xlf"); //$NON-NLS-1$
                   
                }
                if(srcFileText.getText().length()>0){
                    if(targetFileText.getText().equals("")){ //$NON-NLS-1$
                        // The extension is taken from the last dot, and that dot is kept. A source
                        // path with no dot gives an empty extension.
                        String ext = srcFileText.getText().lastIndexOf(".") < 0 ? "" : srcFileText.getText().substring(srcFileText.getText().lastIndexOf(".")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        targetFileText.setText(pathname+".xlf"+ext); //$NON-NLS-1$
                       
                    }
                }
                fd = null;
            }            
        });
 
        Label xliffNameLabel = new Label(top, SWT.NULL);
        xliffNameLabel.setText(Messages.getString("XLIFF_File")); //$NON-NLS-1$
        xliffFileText = new Text(top, SWT.BORDER);
        GridData gDataXliffFileText = new GridData(GridData.FILL_HORIZONTAL);
        gDataXliffFileText.widthHint = 400;
        xliffFileText.setLayoutData(gDataXliffFileText);
        xliffFileText.setText(xliff);
        xliffFileText.setToolTipText(xliff);
       
        xliffBrowseFile = new Button(top, SWT.PUSH);
        xliffBrowseFile.setText(Messages.getString("Browse")); //$NON-NLS-1$
        xliffBrowseFile.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e){
              
                // A SAVE dialog lets a file that does not exist yet be named; *.xlf is the first
                // filter offered.
                FileDialog fd = new FileDialog(shell, SWT.SAVE);
                String [] extensions={"*.xlf","*.xml","*.*"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                fd.setFilterExtensions (extensions);
                // The suggested name is the current XLIFF path, otherwise the source path plus
                // .xlf, otherwise nothing.
                if(xliffFileText.getText().length()>0){
                    fd.setFileName(xliffFileText.getText());
                }else{
                    if(srcFileText.getText().length()>0){
                        fd.setFileName(srcFileText.getText()+".xlf"); //$NON-NLS-1$
                    }
                }
                if (fd.open() == null){
                    fd = null;
                    return;
                }
                String filename = fd.getFileName();
                String pathname = fd.getFilterPath() + filesep + filename;
                xliffFileText.setText(pathname);
                fd = null;
            }            
        });
       
        Label targetNameLabel = new Label(top, SWT.NULL);
        targetNameLabel.setText(Messages.getString("Target_File")); //$NON-NLS-1$
       
        targetFileText = new Text(top, SWT.BORDER);
        GridData gDataTargetFileText = new GridData(GridData.FILL_HORIZONTAL);
        gDataTargetFileText.widthHint = 400;
        targetFileText.setLayoutData(gDataTargetFileText);
        targetFileText.setText(target);
        targetFileText.setToolTipText(target);
        targetBrowseFile = new Button(top, SWT.PUSH);
        targetBrowseFile.setText(Messages.getString("Browse")); //$NON-NLS-1$
        targetBrowseFile.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e){
              
                FileDialog fd = new FileDialog(shell, SWT.SAVE);
                String [] extensions={"*.*"}; //$NON-NLS-1$
                fd.setFilterExtensions (extensions);
                if(targetFileText.getText().length()>0){
                    fd.setFileName(targetFileText.getText());
                }else{
                    if(srcFileText.getText().length()>0){
                        // As in the source handler, a source path without a dot gives an empty
                        // extension here.
                        String ext = srcFileText.getText().lastIndexOf(".") < 0 ? "" : srcFileText.getText().substring(srcFileText.getText().lastIndexOf(".")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        // With an empty target field, the suggestion is the source path plus
                        // .trans plus its extension, e.g. /docs/a.html gives
                        // /docs/a.html.trans.html. This differs from the .xlf-based name that the
                        // source Browse handler fills in.
                        fd.setFileName(srcFileText.getText()+".trans"+ext); //$NON-NLS-1$
                    }
                }
                if (fd.open() == null){
                    fd = null;
                    return;
                }
                String filename = fd.getFileName();
                String pathname = fd.getFilterPath() + filesep + filename;
                targetFileText.setText(pathname);
                fd = null;
            }            
        });
       
       
        // The second row of the shell is a bordered two-column grid, each row a label and an
        // encoding combo.
        Composite encodings = new Composite(shell, SWT.BORDER);
        encodings.setLayout (new GridLayout(2, false));
        encodings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
       
        Label label1 = new Label(encodings, SWT.NULL);
        label1.setText(Messages.getString("Source_Encoding")); //$NON-NLS-1$
        // READ_ONLY limits the choice to the list returned by TextUtil.getPageCodes().
        srcEncoding = new Combo (encodings, SWT.DROP_DOWN | SWT.READ_ONLY);
        srcEncoding.setItems(TextUtil.getPageCodes());
        srcEncoding.setText(srcEnc);
       
        Label label2 = new Label(encodings, SWT.NULL);
        label2.setText(Messages.getString("Target_Encoding")); //$NON-NLS-1$
        tgtEncoding = new Combo (encodings, SWT.DROP_DOWN | SWT.READ_ONLY);
        tgtEncoding.setItems(TextUtil.getPageCodes());
        tgtEncoding.setText(tgtEnc);
       
        Composite composite = new Composite(shell, SWT.NULL);
        composite.setLayout (new GridLayout(2, true));
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
   
        Button okButton = new Button(composite, SWT.PUSH);
        okButton.setText(Messages.getString("Save")); //$NON-NLS-1$
        okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
     
        okButton.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e){
               
                // Fields are checked in this order: source, XLIFF, target, source encoding, target
                // encoding. The first empty one shows a warning and returns, which leaves the
                // dialog open for correction.
                if (srcFileText.getText().length()>0) {
                    _source=srcFileText.getText();
                }else{
                    MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                    box.setMessage(Messages.getString("Please_select_source_file")); //$NON-NLS-1$
                    box.open();
                    return;
                }
                
                if (xliffFileText.getText().length()>0) {
                    _xliff=xliffFileText.getText();
                }else{
                    MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                    box.setMessage(Messages.getString("Please_select_xliff_file")); //$NON-NLS-1$
                    box.open();
                    return;
                }
               
                if (targetFileText.getText().length()>0) {
                    _target=targetFileText.getText();
                }else{
                    MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                    box.setMessage(Messages.getString("Please_select_target_file")); //$NON-NLS-1$
                    box.open();
                    return;
                }
               
                if (srcEncoding.getText().length()>0) {
                    _srcEnc=srcEncoding.getText();
                }else{
                    MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                    box.setMessage(Messages.getString("Please_select_source_encoding")); //$NON-NLS-1$
                    box.open();
                    return;
                }
               
                if (tgtEncoding.getText().length()>0) {
                    _tgtEnc=tgtEncoding.getText();
                }else{
                    MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                    box.setMessage(Messages.getString("Please_select_target_encoding")); //$NON-NLS-1$
                    box.open();
                    return;
                }
               
                // Runs only after all five checks pass, in the order addFiles, then loadFiles,
                // then closing the shell.
                ProjectConfiguration.addFiles(_source,_xliff,_target,_srcEnc,_tgtEnc,_index);
                ProjectConfiguration.loadFiles();
                shell.close();
               
            }
        });

 
        Button cancelButton = new Button(composite, SWT.PUSH|SWT.CENTER);
        cancelButton.setText(Messages.getString("_&Close__10")); //$NON-NLS-1$
        cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Closes without calling ProjectConfiguration, so nothing entered is stored.
        cancelButton.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e){
                shell.close();
                }
        });
     
        // Pressing Enter triggers Save through the default button.
        shell.setDefaultButton(okButton);
        composite.layout();
        // Packing sizes the button row and then the shell to their preferred sizes, so the
        // 400-pixel width hints set the dialog's width.
        composite.pack();
        shell.pack();
    }
}
