/*
 * Lets an administrator restrict LDAP sign-in to chosen directory groups, or leave it open to all
 * users. The panel adds a description, a two-card summary area and a pick button below the base
 * panel's rows. The button runs a group-picker dialog off the event thread, stores the chosen DNs
 * in ldapGroupDNs and saves through the owning auth panel. setLDAPProperties fills ldapGroupDNs
 * from stored settings, and saveLDAPSettings writes it back. The summary card is refreshed on the
 * event thread whenever ldapGroupDNs changes.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians.authentication.groups.ldap;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.utils.authentication.LDAPProperties;
import com.syrorio.shelp.tech.admin.LDAPGroupPickerDialog;
import com.syrorio.shelp.tech.utils.TechGroupSummaryLabel;
import com.syrorio.shelp.util.ErrorDialogs;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import utils.swing.SwingThreadPools;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.CardPanel;

public class LDAPSimpleTypePanel extends LDAPBasePanel implements ActionListener
{
	private TechGroupSummaryLabel groupSummaryLabel;
	private JLabel allGroupsLabel;
	
	private JButton selectGroupsButton;
	/**
	 * Selected group DNs; null or empty means no group filter, and the panel then shows the
	 * all-users card.
	 */
	private String[] ldapGroupDNs = null;
	
	/**
	 * Card 0 holds the group summary and card 1 holds the all-users label.
	 */
	private CardPanel cardPanel;
	private ColorPropagatingGBPanel wrapperPanel;
	
	public LDAPSimpleTypePanel(LDAPAuthPanel authenticationPanel, KeyListener changeKeyListener)
	{
		super(authenticationPanel);
		
		init(changeKeyListener);
	}
	
	@Override
	protected int init(KeyListener changeKeyListener)
	{
		// Rows continue below the ones the base panel laid out, starting at the grid row it
		// returns.
		int Y = super.init(changeKeyListener);
		
		
		JLabel desc = new JLabel(Language.get("LDAP_PICK_GROUPS_DESC"));
		desc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
		
		groupSummaryLabel = new TechGroupSummaryLabel(false);
		allGroupsLabel = new JLabel(Language.get("LDAP_ALL_USERS"));
		allGroupsLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.GREEN_SMALL));
		
		selectGroupsButton = new JButton(Language.get("LDAP_FILTER_BUTTON"));
		selectGroupsButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_SEARCH));
		selectGroupsButton.addActionListener(this);
		
		wrapperPanel = new ColorPropagatingGBPanel();
		
		// Background changes are passed on to both cards so they match whatever colour the wrapper
		// panel propagates.
		cardPanel = new CardPanel() {
			@Override
			public void setBackground(Color c)
			{
				super.setBackground(c);
				groupSummaryLabel.getRootComponent().setBackground(c);
				allGroupsLabel.setBackground(c);
			}
		};
		
		cardPanel.add(groupSummaryLabel.getRootComponent());
		cardPanel.add(allGroupsLabel);
		cardPanel.showCard(0);
		
		wrapperPanel.add(cardPanel, 0,0,1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		wrapperPanel.add(selectGroupsButton, 1,0,1,1, 0,1, GridBagConstraints.NORTH, GridBagConstraints.NONE);
		
		
		add(desc, 				0,Y++, 2,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(10,0,0,0));
		add(wrapperPanel, 				0,Y,    2,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5,0,0,5));
		
		groupSummaryLabel.getRootComponent().setVisible(false);
		
		return Y;
	}
	
	@Override
	public void saveLDAPSettings(LDAPProperties ldapProperties)
	{
		super.saveLDAPSettings(ldapProperties);
		
		// The groups written here are whatever ldapGroupDNs holds, so a panel that never loaded or
		// picked groups saves null.
		ldapProperties.setGroupLDAPType();
		ldapProperties.groups = ldapGroupDNs;
	}
	
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// The button stays disabled with a progress icon until the finally block in
		// selectLDAPGroups restores it, which blocks a second concurrent search.
		selectGroupsButton.setIcon(new SHProgressAnimatedIcon());
		selectGroupsButton.setEnabled(false);
		
		SwingThreadPools.UI_THREAD_POOL.runImmediately(this::selectLDAPGroups);
	}
	
	private void selectLDAPGroups()
	{
		try {
			// An empty or null configured base falls back to the field's example DN, so the picker
			// always gets some search base.
			String baseDN = ldapSearchBaseField.getDefaultValue();
			
			//If the baseDN is null or empty, then use the example DN.
			if (baseDN == null || baseDN.length() == 0)
				baseDN = ldapSearchBaseField.getExampleValue();
				
			System.out.println("[LDAPSimpleTypePanel] Requesting LDAP groups (baseDN: " + baseDN + ")");
		
			// The current selection is passed in so the picker can start from the groups already
			// chosen.
			final LDAPGroupPickerDialog dialog = new LDAPGroupPickerDialog(
				//Choose the RootPaneContainer for the parent dialog.
				SwingUtil.getRootPaneContainer(this),
				getTechClient(),
				baseDN,
				ldapGroupDNs
			);
		
			//Get the resulting groups from the dialog.
			this.ldapGroupDNs = dialog.getSelectedGroupDNs();
			
			// The saved settings take the new selection at once, with no separate save step by the
			// user.
			updateLDAPSummaryLabels();
			
			//Save the new group selection.
			authenticationPanel.save();
			
		} catch (Exception e) {
			// Any failure in building the dialog, reading its result or saving ends up here, and
			// the message is shown to the user.
			e.printStackTrace();
		
			//Report the error in an error dialog.
			ErrorDialogs.ErrorGlassDialog egd = new ErrorDialogs.ErrorGlassDialog(
				SwingUtil.getRootPaneContainer(this),
				Language.get("ADMIN_LDAP_SEARCH_ERR_MSG")
			);
			egd.setText(Language.get("ADMIN_LDAP_SEARCH_ERR_MSG"),
						Language.get("ADMIN_LDAP_SEARCH_ERR_MSG") + ": " + e.getMessage(),
						e.getMessage());
			egd.showDialog();
		} finally {
			// This runs on the pool thread, so the button reset is posted to the event thread,
			// whether or not the search failed.
			SwingUtilities.invokeLater(()->{
				selectGroupsButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_SEARCH));
				selectGroupsButton.setEnabled(true);
			});
		}
	}
	
	@Override
	public void setLDAPProperties(LDAPProperties ldapProperties, 
							final String defaultLDAPBaseDN,
							final String defaultLDAPSearch)
	{
		super.setLDAPProperties(ldapProperties, defaultLDAPBaseDN, defaultLDAPSearch);
		// The legacy base-DN row is shown only when the stored settings already carry a non-empty
		// baseDN, so new configurations never see it.
		boolean showLegacyBaseDNField = ldapProperties.baseDN != null && ldapProperties.baseDN.length() > 0;
		searchBasePanel.setVisible(showLegacyBaseDNField);
		baseLabel.setVisible(showLegacyBaseDNField);
		baseEg.setVisible(showLegacyBaseDNField);
		
		ldapGroupDNs = ldapProperties.groups;
		updateLDAPSummaryLabels();
		repaint();
	}
	
	private void updateLDAPSummaryLabels()
	{
		SwingUtilities.invokeLater(()->{
		// An empty array is turned into null here, so an empty selection is stored in the same
		// form as no selection.
		if (ldapGroupDNs == null || ldapGroupDNs.length == 0)
		{
			ldapGroupDNs = null;
			cardPanel.showCard(1);
		} else {
			//Get the names for the group DNs.
			String[] labels = new String[ldapGroupDNs.length];
			for (int i = 0; i < labels.length; i++) {
				// Each label is the first element returned by getDNParts for the DN, not the full
				// DN string.
				final String[] parts = LDAPGroupPickerDialog.getDNParts(ldapGroupDNs[i], true);
				labels[i] = parts[0];
			}
			
			groupSummaryLabel.setPickedTechsAndGroups(labels, null);
			cardPanel.showCard(0);
		}
		
		repaint();});
	}
}
