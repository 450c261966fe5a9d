/*
 * Builds the base DN rows shared by the LDAP type panels: a text field, a search button that opens
 * a base DN picker, a description popup and an example label. init lays out these rows and returns
 * the next free row, so the calling panel can add its own rows below. The search button hands the
 * picker off to a UI thread pool. A chosen base is written into the field and then saved through
 * the owning LDAPAuthPanel. saveLDAPSettings and setLDAPProperties move the base DN between the
 * field and an LDAPProperties object.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians.authentication.groups.ldap;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.utils.authentication.LDAPProperties;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.LDAPBasePickerDialog;
import com.syrorio.shelp.tech.utils.DescriptionPopup;
import com.syrorio.shelp.util.ErrorDialogs;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;
import com.syrorio.shelp.util.swing.ExampleLabel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.swing.SwingThreadPools;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class LDAPBasePanel extends ColorPropagatingGBPanel
{
	/**
	 * Owning LDAPAuthPanel: it supplies the TechClient for the picker, and its save persists the
	 * whole LDAP configuration after a base DN is picked.
	 */
	protected final LDAPAuthPanel authenticationPanel;
	
	DescriptionPopup baseDNDesc = new DescriptionPopup(Language.get("GROUP_LDAP_SEARCH_DESCRIPTION"));

	/**
	 * The example text depends on OemBranding.OEM_IS_SH and is shown on row 1, under the search
	 * field.
	 */
	JLabel baseEg = new ExampleLabel(Language.get("EXAMPLE") + ": " + (OemBranding.OEM_IS_SH?"dc=domain,dc=supportdesk,dc=example":"dc=domain,dc=remotedesk,dc=example"));
	
	/**
	 * Keeps the label at least 75 scaled pixels wide, so a short translated label does not shrink
	 * the label column.
	 */
	JLabel baseLabel = new JLabel(Language.get("GROUP_LDAP_BASE_LABEL")) {
		public Dimension getPreferredSize() {
			Dimension size = super.getPreferredSize();
			size.width = Math.max(SHLF.scale(75), size.width);
			return size;
		}
	};
	protected TextField ldapSearchBaseField;
	private JButton searchBaseDN;
	protected GbPanel searchBasePanel;
	
	LDAPBasePanel(LDAPAuthPanel authenticationPanel)
	{
		this.authenticationPanel = authenticationPanel;
	}
	
	protected TechClient getTechClient()
	{
		return authenticationPanel.getTechClient();
	}
	
	/**
	 * Returns the next free grid row (2), so subclasses append their own rows below the base DN
	 * rows.
	 */
	protected int init(KeyListener changeKeyListener)
	{
		ldapSearchBaseField = new TextField(null, null, 0);
		SwingUtil.setWidth(ldapSearchBaseField.getComponent(), QuaneVikLookAndFeel.scale(250));
		// Each key event in the field reaches changeKeyListener, which lets typed edits reach the
		// listener's save step without a separate apply action.
		ldapSearchBaseField.getComponent().addKeyListener(changeKeyListener);

		baseLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		
		searchBaseDN = new JButton(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_SEARCH));
		SHButtonUI.makeButtonSegmentedRight(searchBaseDN);

		searchBasePanel = new GbPanel();
		// The field has horizontal weight 1 and the button weight 0, so any extra width goes to
		// the field and the button stays its icon size.
		searchBasePanel.add(ldapSearchBaseField.getComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		searchBasePanel.add(searchBaseDN,       1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		searchBasePanel.add(baseDNDesc,         2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,new ScaledInsets(0,15,0,0));
		
		// show progress while the base DN picker loads off the UI thread
		searchBaseDN.addActionListener(e -> {
			// The spinner icon and the disabled state together block a second click while a picker
			// is still being opened.
			searchBaseDN.setIcon(new SHProgressAnimatedIcon());
			searchBaseDN.setEnabled(false);
			
			SwingThreadPools.UI_THREAD_POOL.runImmediately(this::selectLDAPBase);
		});
		
		// Rows run from 0: the label and field are on row 0 and the example on row 1, so Y ends at
		// 2.
		int Y = 0;
		add(baseLabel,        0, Y,   1,  1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new ScaledInsets(15, 0, 0, 5));
		add(searchBasePanel,  1, Y++, 1,  1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(15,  0, 0, 0));
		add(baseEg,           1, Y++, 1,  1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3,  0, 0, 0));
		baseDNDesc.setHorizontalAlignment(SwingConstants.LEFT);
		
		return Y;
	}

	/**
	 * Runs on a pool thread, not the event thread. A null base means the picker was dismissed, so
	 * nothing is changed or saved.
	 */
	private void selectLDAPBase()
	{
		try
		{
			LDAPBasePickerDialog dialog = new LDAPBasePickerDialog(SwingUtil.getRootPaneContainer(this), getTechClient());
			String base = dialog.getBaseDN();
			if (base != null)
			{
				setLDAPBase(base);
				authenticationPanel.save();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A failure while the picker is created or read is reported in an error dialog with
			// the exception message, and the field and settings are left unchanged.
			ErrorDialogs.ErrorGlassDialog egd = new ErrorDialogs.ErrorGlassDialog(SwingUtil.getRootPaneContainer(this), Language.get("ADMIN_LDAP_SEARCH_ERR_MSG"));
			egd.setText(Language.get("ADMIN_LDAP_SEARCH_ERR_MSG"), Language.get("ADMIN_LDAP_SEARCH_ERR_MSG") + ": " + e.getMessage(), e.getMessage());
			egd.showDialog();
		}
		finally
		{
			// Restores the button on the event thread whether the picker succeeded, failed or was
			// cancelled.
			SwingUtilities.invokeLater(() -> {
				searchBaseDN.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_SEARCH));
				searchBaseDN.setEnabled(true);
			});
		}
	}

	protected void saveLDAPSettings(LDAPProperties ldapProperties)
	{
		// The value is read straight from the field, so no finishEditing step is needed for the
		// base DN.
		ldapProperties.baseDN = ldapSearchBaseField.getTextFieldValue();
		// An empty field is stored as null, so a blank entry means no base DN rather than an empty
		// one.
		if (ldapProperties.baseDN != null && ldapProperties.baseDN.length() == 0)
			ldapProperties.baseDN = null;
	}

	protected void setLDAPProperties(LDAPProperties ldapProperties, String defaultLDAPBaseDN, String defaultLDAPSearch)
	{
		// The stored base DN becomes the field's value; a null baseDN leaves the field to show
		// only the example hint.
		ldapSearchBaseField.setDefaultValue(ldapProperties.baseDN);
		// The panel-wide default base DN appears only as an example hint. The stored value stays
		// whatever ldapProperties holds.
		ldapSearchBaseField.setExampleValue(defaultLDAPBaseDN);
	}
	
	public void setLDAPBase(String base)
	{
		// Sets the field through its default value, the same path setLDAPProperties uses. The
		// repaint makes the new text appear when this runs off the event thread after the picker.
		ldapSearchBaseField.setDefaultValue(base);
		ldapSearchBaseField.getComponent().repaint();
	}

	/**
	 * Empty in this class because the base DN field needs no commit step before its value is read.
	 */
	public void finishEditing()
	{
	}
}
