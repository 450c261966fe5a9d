package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Internal frame UI whose title bar (and so its decoration) can be hidden.
 */
public class SHInternalFrameUI extends BasicInternalFrameUI {

	public static ComponentUI createUI(JComponent c) {
		return new SHInternalFrameUI((JInternalFrame) c);
	}

	public SHInternalFrameUI(JInternalFrame frame) {
		super(frame);
	}

	public void setDecorated(boolean decorated) {
		if (getNorthPane() != null) {
			getNorthPane().setVisible(decorated);
		}
		frame.setBorder(decorated ? javax.swing.UIManager.getBorder("InternalFrame.border") : null);
		frame.revalidate();
	}
}
