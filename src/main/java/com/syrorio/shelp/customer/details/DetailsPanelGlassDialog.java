/*
 * Shows the DetailsPanel in a modal glass dialog over a frame and relays its accept or reject
 * result to the caller's DetailsListener. The constructor prefills the panel from the customer in
 * the connection settings and sizes the dialog to the panel's preferred height within the frame's
 * root pane. It then registers for resize events on that root pane. Each resize recomputes width
 * and height under the same limits, and either outcome hides the dialog and removes that resize
 * listener before forwarding.
 */
package com.syrorio.shelp.customer.details;

import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Customer;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import dortanix.jwutils.JWSystem;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;

public class DetailsPanelGlassDialog extends ScaledGlassDialog implements DetailsListener, ComponentListener  {	
	JPanel main = new JPanel();
	DetailsListener dl;
		
	private DetailsPanel dp;
	
	/**
	 * Pairs each detail key with the value at the same index, so the values array must be at least
	 * as long as the keys. A null customer yields no defaults.
	 */
	private ResultPair[] getResultPairFrom(Customer c) {
		if(c == null) return new ResultPair[0];
		ArrayList pairs = new ArrayList();
		String[] keys = c.getDetailsKeys();
		String[] values = c.getDetailsValues();
		for(int i = 0; i < keys.length; i++) {
			pairs.add(new ResultPair(keys[i], values[i]));
		}		
		ResultPair[] res = new ResultPair[pairs.size()];
		pairs.toArray(res);
		return res;
	}
	
	public static void main(String[] args) throws IOException {
		Language.loadTranslations();
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);

		new DetailsPanelGlassDialog(Language.DEFLANG, frame, null, null, true, new ConnectionSettings(null));
	}
	
	public DetailsPanelGlassDialog(ResourceBundle lang, RootPaneContainer frame, DetailsListener dl, CUIField[] config, boolean requiresPassword, ConnectionSettings settings) {
		// The width is computed before the object exists, hence the static helper. The starting
		// height of 50 is replaced by setHeight once the panel's preferred size is known.
		super(frame, checkWidth(400, frame.getRootPane().getSize().width - 10), 50, true, true, false);	
		
		setModal(true);
		this.dl = dl;
		
		main.setLayout(new BorderLayout());
		
		// Registered before the modal dialog is shown so that resizes while it is open reflow it.
		// detailsAccepted and detailsRejected remove it again.
		frame.getRootPane().addComponentListener(this);
		
		dp = new DetailsPanel(lang, this, config, requiresPassword, getResultPairFrom(settings.getCustomer()), settings.queuePassword);
		int height = getAdjustedHeight();
		setHeight(height);
		
		main.add("Center", dp);
		
		getContentPane().add(main);
		setTitle(lang.getString("INPUT_DETAILS_TITLE"));		
		setFocusComponent(dp.getFocusComponent());		
		setVisible(true);
	}
	
	/**
	 * Adds 40 to the panel's preferred height and caps it at the root pane height minus 10. A
	 * preferred height of 260 in a root pane 250 high gives 300, capped to 240. checkHeight may
	 * then substitute a launch property value, still capped.
	 */
	private int getAdjustedHeight() {
		int max = src_rootPane.getRootPane().getSize().height-10;
		int height = dp.getPreferredSize().height+ 40;
		if(height > max)
			height = max;
		height = checkHeight(height, src_rootPane.getRootPane().getSize().height-10);
		return height;
	}
	
	/**
	 * A parseable details_width launch property overrides the desired width, an unparseable one is
	 * ignored, and the result never exceeds max. With the default 400 and a root pane 300 wide,
	 * the constructor's max of 290 gives 290.
	 */
	private static int checkWidth(int desiredWidth, int max) {
		String prop = JWSystem.getAppLaunchProperty("details_width");
		if(prop != null && prop.length() > 0) {
			try {
				desiredWidth = Integer.parseInt(prop);
			} catch (Throwable t) {}
		}		
		return Math.min(desiredWidth, max);
	}

	private static int checkHeight(int desiredHeight, int max) {
		String prop = JWSystem.getAppLaunchProperty("details_height");
		if(prop != null && prop.length() > 0) {
			try {
				desiredHeight = Integer.parseInt(prop);
			} catch (Throwable t) {}
		}		
		return Math.min(desiredHeight, max);
	}

	/**
	 * Hides the dialog and detaches it from resize events before the caller is told.
	 */
	public void detailsAccepted(ResultPair[] results, String queuePassword) {
		setVisible(false);
		src_rootPane.getRootPane().removeComponentListener(this);
		dl.detailsAccepted(results, queuePassword);
	}

	public void detailsRejected() {
		setVisible(false);
		src_rootPane.getRootPane().removeComponentListener(this);
		dl.detailsRejected();
	}

	/**
	 * Recomputes the size against the current root pane, with width capped at its width minus 20,
	 * and repaints only when either dimension changed.
	 */
	public void componentResized(ComponentEvent e) {		
		int currentWidth = getWidth();
		int newWidth = checkWidth(400, src_rootPane.getRootPane().getSize().width - 20);
		boolean repaint = false;
		if(currentWidth != newWidth) {
			setWidth(newWidth);
			repaint = true;
		}

		int currentHeight = getHeight();
		int newHeight = getAdjustedHeight();
		if(currentHeight != newHeight) {
			setHeight(newHeight);
			repaint = true;
		}
		
		if(repaint) {
			repaint();
		}		
	}
	public void componentMoved(ComponentEvent e) {
	}
	public void componentShown(ComponentEvent e) {		
	}
	public void componentHidden(ComponentEvent e) {		
	}
}
