package utils.swing.customlaf;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToggleButtonUI;

/**
 * Toggle buttons painted like SHButtonUI buttons; a selected toggle shows the selected fill.
 */
public class SHToggleButtonUI extends BasicToggleButtonUI {

	public static ComponentUI createUI(JComponent c) {
		return new SHToggleButtonUI();
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		c.setOpaque(false);
		if (((AbstractButton) c).isContentAreaFilled()) {
			SHButtonUI.paintButtonBackground(g, (AbstractButton) c);
		}
		super.paint(g, c);
	}
}
