package utils.swing.customlaf;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;

/**
 * Table header of a fixed (scaled) height.
 */
public class SHTableHeaderUI extends BasicTableHeaderUI {

	public static final int HEADER_HEIGHT = QuaneVikLookAndFeel.scale(24);

	public static ComponentUI createUI(JComponent c) {
		return new SHTableHeaderUI();
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		Dimension d = super.getPreferredSize(c);
		d.height = HEADER_HEIGHT;
		return d;
	}
}
