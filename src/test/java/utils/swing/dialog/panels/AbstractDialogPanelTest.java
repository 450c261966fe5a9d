package utils.swing.dialog.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.jdialog.AbstractDialog;

/**
 * A dialog laid out again (shown again, or resized after its contents changed) keeps its height; a closed dialog
 * shows again; a form's field that changes has the dialog laid out again, whatever the form holds. Needs a display
 * (Xvfb).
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

	@Test(timeout = 30000)
	public void fieldChangedWhileARequiredOneIsEmptyLaysTheDialogOutAgain() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			FixedWidthCUIPanel content = new FixedWidthCUIPanel();
			TextField name = new TextField("Name", null);
			name.setRequired(true);
			content.setFields(new CUIField[] { name });
			JFrame frame = new JFrame();
			try {
				frame.add(content);
				frame.pack();
				// what a field's revalidate does first, e.g. when its text grows
				name.getComponent().invalidate();
				assertFalse(frame.getContentPane().isValid());
			} finally {
				frame.dispose();
			}
		});
	}

	@Test(timeout = 30000)
	public void closedDialogShowsAgain() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			AbstractDialog dialog = new AbstractDialog(null, 300, new AbstractDialogPanel());
			dialog.setModal(false);
			try {
				dialog.showDialog();
				dialog.closeDialog();
				dialog.showDialog();
				assertTrue(dialog.isShowing());
			} finally {
				dialog.dispose();
			}
		});
	}
}
