/*
 * Edits the disclaimer text in ServerConfig through an editable text area inside a scroll pane,
 * under a wrapped description. loadFrom copies config.disclaimer into the area, and saveTo copies
 * the text back exactly as typed, without trimming or checks. Key presses in the area go to a
 * ValidationKeyListener that reports to this subsection.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class AdminDisclaimer extends SubSection implements ValidationKeyListener.ValidationInterface
{
	private JScrollPane pane;
	private JTextArea		disclaimer;
	
	private ValidationKeyListener keyListener;
	
	@Override
	protected void initUI()
	{
		// Must be created before initDisclaimerPanel, which registers it on the text area; done in
		// the other order, the area would get no working listener.
		keyListener = new ValidationKeyListener(this);
		
		initDisclaimerPanel(rootComponent);
	}
	
	private void initDisclaimerPanel(JPanel disclaimerPanel)
	{
		disclaimerPanel.setBorder(SHBorderFactory.createEmptyBorder(3,3,3,3));
		GridBagLayout gbl = new GridBagLayout();
		disclaimerPanel.setLayout(gbl);
		
		disclaimer = new JTextArea();
		disclaimer.setEditable(true);
		disclaimer.addKeyListener(keyListener);
		
		pane = new JScrollPane(disclaimer);
		// Sets the scroll pane's height to a scaled 200, so long text scrolls inside it.
		SwingUtil.setHeight(pane, QuaneVikLookAndFeel.scale(200));
		
		JLabel desc = new JWrapLabel("<html>" + Language.get("ADMIN_DISCLAIMER_DESC") + "</html>");
		
		gbl.setConstraints(desc, 		new GridBagConstraints(0,0,1,1,  1.0,   1.0,  GridBagConstraints.WEST,   GridBagConstraints.HORIZONTAL,	new ScaledInsets(0,0,0,0),0,0));
		// A weighty of 100 against the description's 1 gives the pane nearly all extra vertical
		// space, and the top inset of 10 separates it from the description.
		gbl.setConstraints(pane, 		new GridBagConstraints(0,1,1,1,  1.0, 100.0,  GridBagConstraints.CENTER, GridBagConstraints.BOTH,		   	new ScaledInsets(10,0,0,0),0,0)); 
		 
		disclaimerPanel.add(desc);
		disclaimerPanel.add(pane);
	}

	@Override
	public String getTitle()
	{
		return Language.get("DISCLAIMER_TAB");
	}

	@Override
	public void loadFrom(ServerConfig config)
	{
		disclaimer.setText(config.disclaimer);
	}
	
	@Override
	public void saveTo(ServerConfig config)
	{
		config.disclaimer = disclaimer.getText();
	}

	/**
	 * No control here depends on another, so there is nothing to enable or disable.
	 */
	@Override
	public void checkEnabled()
	{
	}
}
