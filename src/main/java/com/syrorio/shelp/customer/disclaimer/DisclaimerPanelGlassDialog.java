/*
 * Shows a DisclaimerPanel in a modal glass dialog sized from defaults and launch properties, and
 * passes the user's accept or reject decision to the caller's DisclaimerListener. The dialog
 * serves as both the panel's listener and its key listener, so Enter in the text counts as
 * acceptance. It listens for resize events on the frame's glass pane and recomputes its width and
 * height from the root pane's size. It unregisters before forwarding either decision.
 */
package com.syrorio.shelp.customer.disclaimer;

import com.syrorio.CentralDebugging;
import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import dortanix.jwutils.JWSystem;

import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;

public class DisclaimerPanelGlassDialog extends ScaledGlassDialog implements DisclaimerListener, KeyListener, ComponentListener  {	
	JPanel main = new JPanel();
	DisclaimerListener dl;

	
	public DisclaimerPanelGlassDialog(ResourceBundle lang, RootPaneContainer frame, DisclaimerListener dl, String disclaimer, JPanel options) {
		// Both dimensions are limited to the root pane size minus 20. A root pane 200 wide and 480
		// high gives width min(400, 180) = 180 and height min(300, 460) = 300, unless launch
		// properties override them.
		super(frame, checkWidth(400, frame.getRootPane().getSize().width - 20), checkHeight(300, frame.getRootPane().getSize().height - 20), true, true, false);	
		
		setModal(true);
		this.dl = dl;
		
		main.setLayout(new BorderLayout());
		
		DisclaimerPanel dp = new DisclaimerPanel(lang, disclaimer, this, options, this);
		main.addKeyListener(this);
		
		main.add("Center", dp);
		getContentPane().add(main);
		setTitle(lang.getString("DISCLAIMER_TITLE"));		
		
		frame.getGlassPane().addComponentListener(this);
		
		if(CentralDebugging.GLASS_DIALOGS_VERBOSE)
			System.out.println("Setting glass disclaimer visible");
		setVisible(true);
		if(CentralDebugging.GLASS_DIALOGS_VERBOSE)
			System.out.println("Set glass disclaimer visible");
	}
	
	public static void main(String[] args) throws IOException {
		JFrame frame = new QuaneVikFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(200, 500);
		frame.setVisible(true);
		SafeResourceBundle.loadTestBundle();
		new DisclaimerPanelGlassDialog(Language.DEFLANG, frame, null, "asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd asd ", new JPanel());

	}
	
	/**
	 * A parseable disclaimer_width launch property replaces desiredWidth, unparseable text is
	 * ignored, and the result is always capped at max.
	 */
	private static int checkWidth(int desiredWidth, int max) {
		String prop = JWSystem.getAppLaunchProperty("disclaimer_width");
		if(prop != null && prop.length() > 0) {
			try {
				desiredWidth = Integer.parseInt(prop);
			} catch (Throwable t) {}
		}
		return Math.min(desiredWidth, max);
	}
	
	/**
	 * Reads disclaimer_height the same way and applies it to the height.
	 */
	private static int checkHeight(int desiredWidth, int max) {
		String prop = JWSystem.getAppLaunchProperty("disclaimer_height");
		if(prop != null && prop.length() > 0) {
			try {
				desiredWidth = Integer.parseInt(prop);
			} catch (Throwable t) {}
		}		
		return Math.min(desiredWidth, max);
	}

	/**
	 * Hides the dialog and stops following glass pane resizes before the caller's listener is
	 * notified.
	 */
	public void disclaimerAccepted() {
		setVisible(false);
		src_rootPane.getGlassPane().removeComponentListener(this);
		dl.disclaimerAccepted();
	}

	public void disclaimerRejected() {
		setVisible(false);
		src_rootPane.getGlassPane().removeComponentListener(this);
		dl.disclaimerRejected();		
	}

	/**
	 * Enter accepts at once, with no further check, through the same path as the accept button.
	 */
	public void keyPressed(KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_ENTER) {
			disclaimerAccepted();
		}		
	}

	public void keyReleased(KeyEvent e) {		
	}

	public void keyTyped(KeyEvent e) {		
	}

	/**
	 * Recomputes against the current root pane with a margin of 10 rather than the constructor's
	 * 20, and repaints only when a dimension changed.
	 */
	public void componentResized(ComponentEvent e) {
		int currentWidth = getWidth();
		int newWidth = checkWidth(400, src_rootPane.getRootPane().getSize().width - 10);
		boolean repaint = false;
		if(currentWidth != newWidth) {
			setWidth(newWidth);
			repaint = true;
		}

		int currentHeight = getHeight();
		int newHeight = checkHeight(300, src_rootPane.getRootPane().getSize().height - 10);
		if(currentHeight != newHeight) {
			setHeight(newHeight);			
			repaint = true;
		}
		
		if(repaint)
			repaint();		
	}
	
	public void componentMoved(ComponentEvent e) {
	}
	public void componentShown(ComponentEvent e) {		
	}
	public void componentHidden(ComponentEvent e) {		
	}
}
