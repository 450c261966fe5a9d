/*
 * Starts a Swing drag-and-drop COPY export from the pressed component the first time the mouse is
 * dragged after a press. mousePressed records the source and arms the drag; mouseReleased disarms
 * it and clears the exported flag, so each press-and-drag exports only once. The source component
 * must have a TransferHandler, since mouseDragged calls it directly.
 */
package utils.swing.components.reorderablepanel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

class DraggableMouseListener implements MouseMotionListener, MouseListener {

	private boolean drag = false;
	private boolean exportedAsDrag = false;

	private JComponent sourceComponent;

	@Override
	public void mouseDragged(MouseEvent e) {

		if (drag && !exportedAsDrag) {
			exportedAsDrag = true;

			TransferHandler handler = sourceComponent.getTransferHandler();
			handler.exportAsDrag(sourceComponent, e, TransferHandler.COPY);
		}

	}

	@Override
	public void mouseMoved(MouseEvent e) {}

	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {
		drag = true;
		sourceComponent = (JComponent) e.getSource();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		drag = false;
		exportedAsDrag = false;
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

}
