package de.misanor.models.applicationmodel.guimodel.support;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;

/**
 * A text field for a file name that also takes a file dropped on it: the text becomes the path of
 * the (first) file dropped.
 */
public class StyledTextWithDragAndDropSupport extends StyledText {

	public StyledTextWithDragAndDropSupport(Composite parent, int style) {
		super(parent, style);
		// Every operation is accepted here so the drag is not refused outright; dragEnter then
		// narrows it.
		DropTarget target = new DropTarget(this, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT);
		// Only file lists are taken, so event.data in drop is a String[] of paths.
		target.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		target.addDropListener(new DropTargetAdapter() {
			public void dragEnter(DropTargetEvent event) {
				// the file is only named, never moved
				if (event.detail == DND.DROP_DEFAULT || event.detail == DND.DROP_MOVE)
					event.detail = DND.DROP_COPY;
			}

			// The operation can change mid-drag, for instance by a modifier key, so the same
			// narrowing runs again.
			public void dragOperationChanged(DropTargetEvent event) {
				dragEnter(event);
			}

			public void drop(DropTargetEvent event) {
				// Files after the first one are ignored.
				String[] files = (String[]) event.data;
				if (files != null && files.length > 0)
					setText(files[0]);
			}
		});
	}
}
