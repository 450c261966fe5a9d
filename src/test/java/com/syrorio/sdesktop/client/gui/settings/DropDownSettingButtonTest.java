package com.syrorio.sdesktop.client.gui.settings;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.syrorio.sdesktop.client.settings.CompressionLevelSetting;

/**
 * The session window's drop-down setting buttons (the compression level). Needs a display (Xvfb).
 */
public class DropDownSettingButtonTest {

	@Test(timeout = 30000)
	public void disabledButtonOpensNoMenuWhenClicked() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			DropDownSettingButton<Integer> button = new DropDownSettingButton<Integer>(new CompressionLevelSetting(), null, new Integer[] { 0, 5, 9 });
			JFrame frame = new JFrame();
			frame.add(button.getRootComponent());
			frame.pack();
			frame.setVisible(true);
			try {
				button.setEnabled(false);
				button.buttonContent.dispatchEvent(new MouseEvent(button.buttonContent, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
				assertEquals(0, MenuSelectionManager.defaultManager().getSelectedPath().length);
			} finally {
				MenuSelectionManager.defaultManager().clearSelectedPath();
				frame.dispose();
			}
		});
	}

	@Test(timeout = 30000)
	public void pickingAnOptionTellsTheListener() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			CompressionLevelSetting setting = new CompressionLevelSetting();
			setting.setSimulateTool(true);
			AtomicInteger changes = new AtomicInteger();
			DropDownSettingButton<Integer> button = new DropDownSettingButton<Integer>(setting, e -> changes.incrementAndGet(), new Integer[] { 0, 5, 9 });
			JFrame frame = new JFrame();
			frame.add(button.getRootComponent());
			frame.pack();
			frame.setVisible(true);
			try {
				button.buttonContent.dispatchEvent(new MouseEvent(button.buttonContent, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
				JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
				((JMenuItem) menu.getComponent(1)).doClick();
				assertEquals(1, changes.get());
			} finally {
				MenuSelectionManager.defaultManager().clearSelectedPath();
				frame.dispose();
			}
		});
	}
}
