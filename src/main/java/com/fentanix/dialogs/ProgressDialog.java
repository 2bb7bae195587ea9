package com.fentanix.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * A window with a message and a progress bar (0-100). open() does not block: the caller keeps
 * working on the UI thread and reports with updateProgress, and each update dispatches the
 * pending events so the window repaints while the caller is busy.
 */
public class ProgressDialog {

	/**
	 * One message line and one bar, the only mode.
	 */
	public static final int SINGLE_BAR = 0;

	private Shell shell;
	private Label messageLabel;
	private ProgressBar progressBar;

	/**
	 * @param parent the window to centre on; with null the dialog opens on the default display
	 * @param mode SINGLE_BAR
	 */
	public ProgressDialog(Shell parent, String title, String message, int mode) {
		// Without SWT.CLOSE the title bar gives the user no way to close it; only close() does.
		// The dialog is modal to the application.
		int style = SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL;
		if (parent != null) shell = new Shell(parent, style);
		else shell = new Shell(Display.getDefault(), style);
		shell.setText(title);
		shell.setLayout(new GridLayout(1, false));

		messageLabel = new Label(shell, SWT.NONE);
		messageLabel.setText(message);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// The width is fixed when open packs the window; later, longer messages do not widen it.
		data.widthHint = 450;
		messageLabel.setLayoutData(data);

		progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.SMOOTH);
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		progressBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * Shows the window, centred on the parent or the screen, and returns at once.
	 */
	public void open() {
		shell.pack();
		Rectangle area;
		if (shell.getParent() != null) area = shell.getParent().getBounds();
		else area = shell.getDisplay().getPrimaryMonitor().getBounds();
		Rectangle size = shell.getBounds();
		// Centred: a parent at 100,100 of 800x600 and a dialog of 460x100 give 270,350.
		shell.setLocation(area.x + (area.width - size.width) / 2, area.y + (area.height - size.height) / 2);
		shell.open();
		update();
	}

	public void close() {
		// May be called more than once, and after the window was disposed.
		if (!shell.isDisposed()) shell.dispose();
	}

	/**
	 * @param percent 0 to 100
	 */
	public void updateProgress(int percent) {
		// After the window is gone, updates are ignored, so the caller can keep reporting without
		// checking.
		if (shell.isDisposed()) return;
		progressBar.setSelection(percent);
		update();
	}

	public void updateProgress(int percent, String message) {
		if (shell.isDisposed()) return;
		messageLabel.setText(message);
		updateProgress(percent);
	}

	public void updateProgressMessage(String message) {
		if (shell.isDisposed()) return;
		messageLabel.setText(message);
		update();
	}

	/**
	 * Paints the window and handles the waiting events, since the caller holds the UI thread.
	 */
	private void update() {
		Display display = shell.getDisplay();
		shell.update();
		// readAndDispatch is false once no event is waiting; the loop also stops if a dispatched
		// event disposed the shell.
		while (!shell.isDisposed() && display.readAndDispatch()) {
		}
	}
}
