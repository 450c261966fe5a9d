package utils.swing.customlaf;

import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane UI that lets a caller listen to mouse events on the divider.
 */
public class SHSplitPaneUI extends BasicSplitPaneUI {

	private MouseListener dividerMouseListener;

	public static ComponentUI createUI(JComponent c) {
		return new SHSplitPaneUI();
	}

	/**
	 * Replaces the listener set before, if any.
	 */
	public void setDividerMouseListener(MouseListener listener) {
		if (getDivider() != null) {
			getDivider().removeMouseListener(dividerMouseListener);
			getDivider().addMouseListener(listener);
		}
		dividerMouseListener = listener;
	}
}
