package com.fentanix.conversion;

import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.util.Messages;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/**
 * A window showing a log file. While it is open, LogPrint appends every new log line to its text
 * (see getStyledText).
 */
public class DisplayLog {

	/**
	 * The text of the window shown last, null when no log window is open.
	 */
	private static StyledText styledText = null;

	private Shell shell;
	private StyledText text;

	/**
	 * Builds the window with the content of the log file (UTF-8, as LogPrint writes it).
	 */
	public DisplayLog(Shell parent, String logFile) {
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(logFile);

		text = new StyledText(shell, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 700;
		data.heightHint = 400;
		text.setLayoutData(data);
		// An unreadable file is only logged, and the window still opens with an empty text.
		try {
			InputStreamReader input = new InputStreamReader(new FileInputStream(logFile), "UTF-8");
			StringBuffer log = new StringBuffer();
			int ch;
			while ((ch = input.read()) != -1) log.append((char) ch);
			input.close();
			text.setText(log.toString());
		} catch (IOException e) {
			LogPrint.println("Cannot read log file " + logFile + ": " + e.getLocalizedMessage());
		}

		Button close = new Button(shell, SWT.PUSH);
		close.setText(Messages.getString("Cl&ose"));
		close.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		close.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		// The window may be closed by its Close button or by the title bar; both end in this
		// dispose.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// Clears the shared field only if it still holds this window's text, so closing an
				// older window does not detach LogPrint from a newer one that is open.
				if (styledText == text) styledText = null;
			}
		});
	}

	public void setTitle(String title) {
		shell.setText(title);
	}

	/**
	 * Opens the window, scrolled to the end of the log, and returns at once.
	 */
	public void show() {
		shell.pack();
		// The caret goes to the end and showSelection scrolls there, so the newest log lines are
		// visible.
		text.setCaretOffset(text.getCharCount());
		text.showSelection();
		shell.open();
		// Set only after open, so LogPrint appends only to a window that is shown; the last window
		// opened takes the log.
		styledText = text;
	}

	/**
	 * @return the text of the open log window, null when none is open
	 */
	public static StyledText getStyledText() {
		return styledText;
	}
}
