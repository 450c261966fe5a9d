/*
 * A preferences page with two checkboxes, for UDP and for direct connections, stored in Properties
 * as "true"/"false". The direct box can only be changed while UDP is checked. Both boxes are
 * disabled when a tech user whose permissions deny UDP has been set. initUI, load and every
 * checkbox action call updateEnabled to reapply this rule. setTechClient only stores the user, so
 * its effect shows at the next load or click.
 */
package com.syrorio.shelp.tech.properties;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.swing.pagedproperties.PageListener;
import utils.swing.pagedproperties.PropertiesPage;

public class SessionPreferencesPanel extends PropertiesPage implements ActionListener{
	JLabel description;
	JLabel note;
	JCheckBox useUDPBox;
	JCheckBox useDirectBox;
	
	/**
	 * Null until setTechClient is called; while null, updateEnabled treats UDP as permitted.
	 */
	private TransientTechUser user;	
	
	public SessionPreferencesPanel(PageListener listener) {
		super(listener);
		initUI();
	}
	
	public void setTechClient(TechClient client) {
		// Does not refresh the enabled state itself; the permission check takes effect at the next
		// updateEnabled call.
		user = client.getTechUser();
	}
	
	private void initUI() {
		GbPanel panel = new GbPanel();
		StrippedContentPanel contentsPanel = new StrippedContentPanel(panel);
		
		// create GbPanel with weights, forcing the content to the top of the
		// window
		GbPanel mainWrapper = new GbPanel();
		mainWrapper.add(panel, 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);

		JScrollPane pane = new JScrollPane(mainWrapper);
		pane.setBorder(SHBorderFactory.createEmptyBorder());

		setLayout(new GridLayout(1, 1));
		add(pane);

		JPanel mainPanel = new ColorPropagatingPanel();
		GbPanelWrapper borderWrapper = new GbPanelWrapper(mainPanel);
		description = new JLabel(Language.get("TECH_PROP_DESC"));
		note = new JLabel(Language.get("TECH_PROP_NOTE"));
		useUDPBox = new JCheckBox(Language.get("TECH_PROP_USE_UDP"));
		useDirectBox = new JCheckBox(Language.get("TECH_PROP_USE_DIRECT"));		
		
		// The four components take rows 0 to 3 in a single column. The direct box has a 20 left
		// inset so it appears indented under the UDP box.
		int Y = 0;
		
		useUDPBox.addActionListener(this);
		useDirectBox.addActionListener(this);
		
		// Add the components
		borderWrapper.add(description,0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
				new Insets(3, 3, 10, 3));
		
		borderWrapper.add(useUDPBox,0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
				new Insets(3, 3, 3, 3));		

		borderWrapper.add(useDirectBox,0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
				new Insets(0, 20, 3, 3));
		
		borderWrapper.add(note,0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
				new Insets(10, 3, 3, 3));		
		
		Y = 0;
		
		// At build time the user is still null and UDP starts unchecked, so UDP is enabled and
		// direct is disabled.
		updateEnabled();
		
		contentsPanel.addContent(mainPanel,Language.get("TECH_SESSION_TITLE"));
		contentsPanel.addVerticalFiller();
		contentsPanel.setBackgroundColours();
	}
	
	private void updateEnabled() {
		// Denied users get both boxes disabled, but their checked states are kept, so save still
		// writes them.
		if (user != null && !user.getPermissions().canUseUDP()) {
			useUDPBox.setEnabled(false);
			useDirectBox.setEnabled(false);
		} else {
			// Direct connections can only be chosen while UDP is selected
			useUDPBox.setEnabled(true);
			useDirectBox.setEnabled(useUDPBox.isSelected());
		}
	}
	
	@Override
	public void load(Object loadFromObject) {
		Properties props = (Properties) loadFromObject;
		// A missing key defaults to "true". Boolean.parseBoolean returns true only for "true"
		// ignoring case, so a stored "yes" reads as false. updateEnabled then matches the direct
		// box to the loaded UDP state.
		useUDPBox.setSelected(Boolean.parseBoolean(props
				.getProperty(TechProperties.PROP_UDP, "true")));
		useDirectBox.setSelected(Boolean.parseBoolean(props.getProperty(TechProperties.PROP_DIRECT, "true")));		
		updateEnabled();
	}

	@Override
	public void save(Object saveToObject) {
		Properties props = (Properties) saveToObject;
		// Writes the current selections even for disabled boxes. Direct can be saved as true with
		// UDP false if UDP was unchecked after direct was checked.
		props.setProperty(TechProperties.PROP_UDP, Boolean.toString(useUDPBox
				.isSelected()));
		props.setProperty(TechProperties.PROP_DIRECT, Boolean.toString(useDirectBox
				.isSelected()));		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	      // The change is reported first, then the enabled state is recomputed, so unchecking UDP
	      // disables the direct box at once.
	      super.contentChanged(true);
	      updateEnabled();
	}

	@Override
	public boolean checkIfValid() {
		return true;
	}
}
