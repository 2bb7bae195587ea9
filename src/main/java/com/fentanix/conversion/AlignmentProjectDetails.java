/*
 * Builds a modal dialog that collects a source path, a second path shown under the Target_File
 * label, a TMX output path and two encodings for one entry of an alignment project, and passes
 * them to AlignmentProjectConfiguration. The constructor creates and packs every widget, and
 * show() opens the dialog. Widgets and values are held in static fields, so the browse and Save
 * listeners read whichever dialog was constructed last. On Save each field is checked in turn, and
 * then addFiles and loadFiles are called before the shell closes.
 */
package com.fentanix.conversion;

import com.fentanix.editor.Editor;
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

public class AlignmentProjectDetails {

  /**
   * Static fields are shared by all instances, and the listeners read them when clicked, not when
   * they are created.
   */
  private static Shell        shell;
  private static String       _source;
  private static String       _xliff;
  private static String       _target;
  private static String       _srcEnc;
  private static String       _tgtEnc;
  /**
   * The index is not used here except to be passed on to addFiles unchanged.
   */
  private static int          _index;
  private static String       filesep;
  private static Button       srcBrowseFile;
  private static Button       xliffBrowseFile;
  private static Button       targetBrowseFile;
  private static Combo        srcEncoding;
  private static Combo        tgtEncoding;
  private static Text         xliffFileText;
  private static Text         srcFileText;
  private static Text         targetFileText;

  /**
   * SWT's Text.setText rejects null, so source, xliff and target must be non-null strings.
   */
  AlignmentProjectDetails(String source, String xliff, String target,
    String srcEnc, String tgtEnc, int index) {

    _index      = index;

    // A null or empty encoding falls back to UTF-8 so that the read-only combo can show a
    // selection.
    if(srcEnc == null || srcEnc.equals("")) {
      srcEnc = "UTF-8";
    }
    
    if(tgtEnc == null || tgtEnc.equals("")) {
      tgtEnc = "UTF-8";
    }
    
    // PRIMARY_MODAL blocks input to the parent shell while this dialog is open.
    shell = new Shell(Editor.display, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);

    shell.setText(Messages.getString("Alignment_Project_Details"));
    shell.setLayout(new GridLayout(1, true));
    // The separator is used to join a FileDialog's filter path to the chosen file name.
    filesep = System.getProperty("file.separator");

    Group holder  = new Group(shell, 0);
    holder.setLayout (new GridLayout(2, false));

    Composite c1 = new Composite(holder, 0);
    // The three columns hold a label, a text field and a Browse button for each of the three rows.
    c1.setLayout (new GridLayout(3, false));
    c1.setLayoutData (new GridData(GridData.FILL_HORIZONTAL));

    Label label1 = new Label (c1, 0);
    label1.setText(Messages.getString("Source_File"));
    srcFileText = new Text (c1, SWT.BORDER);
    GridData gDataSrcFileText = new GridData(GridData.FILL_HORIZONTAL);
    gDataSrcFileText.widthHint = 400;
    srcFileText.setLayoutData (gDataSrcFileText);
    srcFileText.setText(source);
    srcFileText.setFocus();

    srcBrowseFile = new Button(c1, SWT.PUSH);
    srcBrowseFile.setText(Messages.getString("Browse"));
    srcBrowseFile.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        FileDialog fd = new FileDialog(shell, SWT.OPEN);
        String[] extensions = {"*.*"};
        fd.setFilterExtensions(extensions);
        fd.setFileName(srcFileText.getText());

        // FileDialog.open returns null when the user cancels, so the field keeps its old text.
        if(fd.open() == null) {
          fd = null;
          return;
        }
        String filename = fd.getFileName();
        // For example, a filter path of /data and a file name of a.txt give /data/a.txt.
        String pathname = fd.getFilterPath() + filesep + filename;
        srcFileText.setText(pathname);

        // Only an empty TMX field is filled in, so a TMX path the user already set is never
        // replaced; picking /data/a.txt would give /data/a.txt.tmx.
        if(targetFileText != null && targetFileText.getText().equals("")) {
          String tmxfilename = pathname + ".tmx";
          targetFileText.setText(tmxfilename);
        }
        fd = null;
      }
    });

    Label label2 = new Label (c1, 0);
    label2.setText(Messages.getString("Target_File"));
    xliffFileText = new Text (c1, SWT.BORDER);
    GridData gDataXliffFileText = new GridData(GridData.FILL_HORIZONTAL);
    gDataXliffFileText.widthHint = 400;
    xliffFileText.setLayoutData (gDataXliffFileText);
    xliffFileText.setText(xliff);

    xliffBrowseFile = new Button(c1, SWT.PUSH);
    xliffBrowseFile.setText(Messages.getString("Browse"));
    xliffBrowseFile.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // SAVE mode allows a file name that does not exist yet.
        FileDialog fd = new FileDialog(shell, SWT.SAVE);
        String[] extensions = {"*.*"};
        fd.setFilterExtensions(extensions);
        fd.setFileName(xliffFileText.getText());

        if(fd.open() == null) {
          fd = null;
          return;
        }
        String filename = fd.getFileName();
        String pathname = fd.getFilterPath() + filesep + filename;
        xliffFileText.setText(pathname);

        // This is the same auto-fill as for the source file; whichever browse first runs while the
        // TMX field is empty sets its name, and later picks leave it alone.
        if(targetFileText != null && targetFileText.getText().equals("")) {
          String tmxfilename = pathname + ".tmx";
          targetFileText.setText(tmxfilename);
        }
        fd = null;
      }
    });

    Label label3 = new Label (c1, 0);
    label3.setText(Messages.getString("TMX_File"));
    targetFileText = new Text (c1, SWT.BORDER);
    GridData gDataTargetFileText = new GridData(GridData.FILL_HORIZONTAL);
    gDataTargetFileText.widthHint = 400;
    targetFileText.setLayoutData (gDataTargetFileText);
    targetFileText.setText(target);

    targetBrowseFile = new Button(c1, SWT.PUSH);
    targetBrowseFile.setText(Messages.getString("Browse"));
    targetBrowseFile.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        FileDialog fd = new FileDialog(shell, SWT.SAVE);
        // The filter shows only .tmx files, and the chosen name is stored as returned.
        String[] extensions = {"*.tmx"};
        fd.setFilterExtensions(extensions);
        fd.setFileName(targetFileText.getText());
        if(fd.open() == null) {
          fd = null;
          return;
        }
        String filename = fd.getFileName();
        String pathname = fd.getFilterPath() + filesep + filename;
        targetFileText.setText(pathname);
        fd = null;
      }
    });

//  Encodings
    Composite c2 = new Composite (shell, SWT.BORDER);
    // The encoding pane has two columns, one for the label and one for the combo.
    c2.setLayout (new GridLayout(2, false));
    c2.setLayoutData (new GridData(GridData.FILL_HORIZONTAL));

    Label srcEncLabel = new Label(c2, 0);
    srcEncLabel.setText(Messages.getString("Source_Encoding"));

    srcEncoding = new Combo(c2, SWT.DROP_DOWN | SWT.READ_ONLY);
    // Both combos are filled from the same TextUtil.getPageCodes() list; setText on a read-only
    // combo only selects a value that is already in the list.
    srcEncoding.setItems(TextUtil.getPageCodes());
    srcEncoding.setText(srcEnc);

    Label tgtEncLabel = new Label(c2, 0);
    tgtEncLabel.setText(Messages.getString("Target_Encoding"));

    tgtEncoding = new Combo(c2, SWT.DROP_DOWN | SWT.READ_ONLY);
    tgtEncoding.setItems(TextUtil.getPageCodes());
    tgtEncoding.setText(tgtEnc);

    Composite c3 = new Composite(shell, 0);
    c3.setLayout (new GridLayout(2, true));
    c3.setLayoutData (new GridData(GridData.FILL_HORIZONTAL));

    Button okButton = new Button(c3, SWT.PUSH);
    okButton.setText (Messages.getString("Save"));
    okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    okButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // The checks run in a fixed order; the first empty field shows a warning and returns with
        // the dialog still open, while values copied before it stay in the static fields.
        if(srcFileText.getText().length() > 0) {
          _source = srcFileText.getText();
        }
        else {
          MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
          box.setMessage(Messages.getString("Please_select_source_file"));
          box.open();
          return;
        }
        if(xliffFileText.getText().length() > 0) {
          _xliff = xliffFileText.getText();
        }
        else {
          MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
          box.setMessage(Messages.getString("Please_select_xliff_file"));
          box.open();
          return;
        }
        if(targetFileText.getText().length() > 0) {
          _target = targetFileText.getText();
        }
        else {
          MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
          box.setMessage(Messages.getString("Please_select_target_file"));
          box.open();
          return;
        }
        // A read-only combo's text is empty only when no item is selected, for example when the
        // initial encoding was not found in the list.
        if(srcEncoding.getText().length() > 0) {
          _srcEnc = srcEncoding.getText();
        }
        else {
          MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
          box.setMessage(Messages.getString("Please_select_source_encoding"));
          box.open();
          return;
        }
        if(tgtEncoding.getText().length() > 0) {
          _tgtEnc = tgtEncoding.getText();
        }
        else {
          MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
          box.setMessage(Messages.getString("Please_select_target_encoding"));
          box.open();
          return;
        }
        // This line is reached only after all five checks pass; loadFiles is called after
        // addFiles, and then the dialog closes.
        AlignmentProjectConfiguration.addFiles(_source, _xliff, _target, _srcEnc,
          _tgtEnc, _index);
        AlignmentProjectConfiguration.loadFiles();
        shell.close();
      }
    });

    Button cancelButton = new Button(c3, SWT.PUSH | SWT.CENTER);
    // Close discards the edits without calling addFiles, and the static fields keep the values
    // from the last Save.
    cancelButton.setText(Messages.getString("_&Close__10"));
    cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    cancelButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        shell.close();
      }
    });

    // Pressing Enter in the dialog triggers the Save button.
    shell.setDefaultButton(okButton);

    c3.layout();
    c3.pack();
    // Packing sizes the shell to its preferred size, and the widthHint of 400 sets the width of
    // each path field.
    shell.pack();
  }

  /**
   * Opening the shell does not block, and no event loop runs here; results leave only through the
   * Save listener.
   */
  public void show() {
    shell.open();
    shell.forceActive();
  }
}
