/*
 * Shows a modal glass dialog hosting a DetailsPanel pre-filled from the connection settings'
 * customer details and queue password. It acts as that panel's listener: on accept or reject it
 * hides itself, stops watching the root pane and forwards the call to the outer listener. While
 * open it tracks root pane resizes and recomputes its size. Width defaults to 400 and height to
 * the panel's preferred height plus 40, each replaceable by a launch property and capped to the
 * frame.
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

public class DetailsPanelGlassDialog extends ScaledGlassDialog implements DetailsListener, ComponentListener
{
	DetailsListener detailsListener;
	JPanel main = new JPanel();
	private DetailsPanel detailsPanel;

	/**
	 * Pairs keys[i] with values[i] by index, so values must be at least as long as keys; a null
	 * customer yields an empty array.
	 */
	private ResultPair[] getResultPairFrom(Customer customer)
	{
		if (customer == null)
			return new ResultPair[0];

		ArrayList<ResultPair> pairs = new ArrayList<ResultPair>();

		String[] keys = customer.getDetailsKeys();
		String[] values = customer.getDetailsValues();
		for (int i = 0; i < keys.length; i++)
		{
			pairs.add(new ResultPair(keys[i], values[i]));
		}

		ResultPair[] res = new ResultPair[pairs.size()];
		pairs.toArray(res);
		return res;
	}

	/**
	 * Opens the dialog over a test frame with no fields and a password field.
	 */
	public static void main(String[] args) throws IOException
	{
		Language.loadTranslations();

		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);

		new DetailsPanelGlassDialog(Language.DEFLANG, frame, null, null, true, new ConnectionSettings(null));
	}

	public DetailsPanelGlassDialog(ResourceBundle lang, RootPaneContainer frame, DetailsListener detailsListener,
			CUIField[] config, boolean requiresPassword, ConnectionSettings settings)
	{

		// Width is 400 unless overridden, capped at root width minus 10: a 350-wide root gives
		// 340.
		super(frame, checkWidth(400, frame.getRootPane().getSize().width - 10), 50, true, true, false);
		setModal(true);
		this.detailsListener = detailsListener;
		main.setLayout(new BorderLayout());
		// Removed again in detailsAccepted and detailsRejected so a closed dialog stops resizing.
		frame.getRootPane().addComponentListener(this);
		detailsPanel = new DetailsPanel(this, config, requiresPassword, getResultPairFrom(settings.getCustomer()),
				settings.queuePassword);

		// Must come after the DetailsPanel is created, since the height uses its preferred size.
		int height = getAdjustedHeight();

		setHeight(height);

		main.add("Center", detailsPanel);
		getContentPane().add(main);
		setTitle(lang.getString("INPUT_DETAILS_TITLE"));
		setFocusComponent(detailsPanel.getFocusComponent());
		setVisible(true);

	}

	/**
	 * A preferred height of 300 gives 340; with a 250-high root the cap is 240, so 240 is used,
	 * and any details_height override is capped to 240 as well.
	 */
	private int getAdjustedHeight()
	{
		int max = src_rootPane.getRootPane().getSize().height - 10;

		int height = detailsPanel.getPreferredSize().height + 40;

		if (height > max)
			height = max;

		height = checkHeight(height, src_rootPane.getRootPane().getSize().height - 10);
		return height;
	}

	/**
	 * A parsable details_width launch property replaces the desired width, and unparsable values
	 * are ignored; the result never exceeds max.
	 */
	private static int checkWidth(int desiredWidth, int max)
	{
		String prop = JWSystem.getAppLaunchProperty("details_width");
		if (prop != null && prop.length() > 0)
		{
			try
			{
				desiredWidth = Integer.parseInt(prop);
			}
			catch (Throwable t)
			{
				;
			}
		}
		return Math.min(desiredWidth, max);
	}

	private static int checkHeight(int desiredHeight, int max)
	{
		String prop = JWSystem.getAppLaunchProperty("details_height");
		if (prop != null && prop.length() > 0)
		{
			try
			{
				desiredHeight = Integer.parseInt(prop);
			}
			catch (Throwable t)
			{
				;
			}
		}
		return Math.min(desiredHeight, max);
	}

	@Override
	public void detailsAccepted(ResultPair[] results, String queuePassword)
	{
		setVisible(false);
		src_rootPane.getRootPane().removeComponentListener(this);
		detailsListener.detailsAccepted(results, queuePassword);
	}

	@Override
	public void detailsRejected()
	{
		setVisible(false);
		src_rootPane.getRootPane().removeComponentListener(this);
		detailsListener.detailsRejected();
	}

	@Override
	public void componentResized(ComponentEvent arg0)
	{

		int currentWidth = getWidth();
		// On resize the width cap is root width minus 20, tighter than the minus 10 used at
		// construction.
		int newWidth = checkWidth(400, src_rootPane.getRootPane().getSize().width - 20);

		boolean repaint = false;

		if (currentWidth != newWidth)
		{
			setWidth(newWidth);
			repaint = true;
		}

		int currentHeight = getHeight();
		int newHeight = getAdjustedHeight();

		if (currentHeight != newHeight)
		{
			setHeight(newHeight);
			repaint = true;
		}

		// Repaints only when the width or height actually changed.
		if (repaint)
			repaint();
	}

	@Override
	public void componentMoved(ComponentEvent arg0)
	{
	}

	@Override
	public void componentShown(ComponentEvent arg0)
	{
	}

	@Override
	public void componentHidden(ComponentEvent arg0)
	{
	}

}
