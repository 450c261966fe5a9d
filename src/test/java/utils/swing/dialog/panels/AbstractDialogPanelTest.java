package utils.swing.dialog.panels;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.junit.Test;

/**
 * A dialog laid out again (shown again, or resized after its contents changed) keeps its height.
 */
public class AbstractDialogPanelTest {

	@Test
	public void dialogWithIconAndButtonKeepsItsHeightWhenLaidOutAgain() {
		AbstractDialogPanel panel = new AbstractDialogPanel();
		panel.setIcon(new ImageIcon(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB)));
		panel.addRightButton("OK", false, null);
		panel.prepareToShow(400);
		int height = panel.getRootComponent().getPreferredSize().height;
		panel.prepareToShow(400);
		panel.prepareToShow(400);
		assertEquals(height, panel.getRootComponent().getPreferredSize().height);
	}
}
