/*
 * Swing panel that lets an administrator turn LDAP group authentication on, pick one of three LDAP
 * configuration styles, edit it in a matching sub-panel and test a login against the server. The
 * combo box index (0, 1 or 2) decides which sub-panel is shown and which LDAP type is written into
 * the settings' LDAPProperties, so the switches in initLDAPContentsPanel, setLDAPProperties and
 * saveLDAPSettings must stay in step. Key releases and combo changes go through updateEnabled,
 * then save, which writes the properties back and asks the owning AuthenticationPanel to save. The
 * isLoading flag blocks that write-back while stored values are being pushed into the widgets.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians.authentication.groups.ldap;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.utils.authentication.LDAPProperties;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.authentication.LDAPAuthenticationProvider;
import com.syrorio.shelp.proxy.config.authentication.group.LDAPGroupSettings;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.LoginDialogConfig;
import com.syrorio.shelp.tech.TechServerConfigListener;
import com.syrorio.shelp.tech.TechUiLoginGlassDialog;
import com.syrorio.shelp.tech.admin.AuthenticationPanel;
import com.syrorio.shelp.tech.admin.subsections.technicians.authentication.groups.AbstractAuthenticationPanel;
import com.syrorio.shelp.util.PleaseWaitDialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

@SuppressWarnings("serial")
public class LDAPAuthPanel extends AbstractAuthenticationPanel implements TechServerConfigListener, ActionListener, KeyListener
{
	/**
	 * Settings object edited in place; save writes its enabled flag and its LDAPProperties.
	 */
	private final LDAPGroupSettings authenticationSettings;
	
	/**
	 * Offered as the defaults in the test login dialog; testLogin overwrites its username and
	 * password with the last ones entered, so the caller's object sees them too.
	 */
	private TechCredentials cachedTestLoginCredentials;
	
	private JComboBox<String> ldapTypeBox;
	private LDAPAdvancedTypePanel ldapAdvancedPanel;
	private LDAPSimpleTypePanel ldapSimplePanel;
	private LDAPAttributeFilterTypePanel ldapFilterPanel;
	
	private ColorPropagatingPanel ldapContents;
	private JPanel ldapTypePanel;
	
	/**
	 * True while initUI, setLDAPProperties or setUseLDAP fill the widgets; saveLDAPSettings then
	 * returns at once and save skips the outer save, so loading values causes no write-back.
	 */
	private boolean isLoading;
	
	public LDAPAuthPanel(TechClient techClient, AuthenticationPanel authenticationPanel, 
							LDAPGroupSettings authenticationSettings, TechCredentials cachedTestLoginCredentials)
	{
		super(techClient, authenticationPanel, null, true);
		
		this.authenticationSettings = authenticationSettings;
		this.cachedTestLoginCredentials = cachedTestLoginCredentials;
		
		// loadedNewConfig runs for each new server config so the fields can be refreshed from the
		// settings.
		techClient.addNewServerConfigListener(this);
		
		initUI();
	}
		
	protected void initUI() 
	{
		super.initUI();
		isLoading = true;
		try
		{
			ldapAdvancedPanel = new LDAPAdvancedTypePanel(this, this);
			ldapSimplePanel = new LDAPSimpleTypePanel(this, this);
			ldapFilterPanel = new LDAPAttributeFilterTypePanel(this, this);
	
			// Item order fixes the index meanings used below: 0 simple (GROUP type), 1 attribute
			// filter, 2 advanced.
			ldapTypeBox = new JComboBox<String>(new String[] {
					Language.get("LDAP_SIMPLE"),
					Language.get("LDAP_FILTER_TYPE"),
					Language.get("LDAP_ADVANCED")
					});
			ldapTypeBox.setSelectedIndex(0);
			ldapTypeBox.addActionListener(this);
			
			// Rows start at 1; Y++ puts the type chooser and the content area on consecutive grid
			// rows.
			int Y = 1;
			
			ldapTypePanel = new JPanel(new BorderLayout(SHLF.scale(10), SHLF.scale(10)));
			ldapTypePanel.add(new JLabel(Language.get("LDAP_TYPE")), BorderLayout.WEST);
			ldapTypePanel.add(ldapTypeBox, BorderLayout.EAST);
			rootComponent.add(ldapTypePanel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new ScaledInsets(10,0,0,0));
	
			ldapContents = new ColorPropagatingPanel(new GridLayout(1,1));
			ldapContents.setVisible(false);
			// Puts the sub-panel for the current index into the content area; updateEnabled later
			// sets the final visibility.
			initLDAPContentsPanel();
			rootComponent.add(ldapContents, 0, Y++, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0,0,0,0));
	
			// Enabled state goes in before the properties. Selecting a combo index in
			// setLDAPProperties fires actionPerformed, but isLoading keeps that from saving.
			setUseLDAP(authenticationSettings.isEnabled());
			setLDAPProperties(authenticationSettings.getLDAPProperties());
		}
		finally
		{
			isLoading = false;
		}
	}

	@Override
	protected void testLogin()
	{
		// Flushes pending edits in all three sub-panels so the thread's saveLDAPSettings reads
		// current values.
		finishEditing();
		
		LoginDialogConfig loginRequest = new LoginDialogConfig(cachedTestLoginCredentials, false, false, null, false, null);
		loginRequest.setTestLogin(true);
		
		TechUiLoginGlassDialog dialog = new TechUiLoginGlassDialog(SwingUtil.getRootPaneContainer(rootComponent), loginRequest);
		dialog.setVisible(true);
		TechCredentials credentials = dialog.getCredentials();
		// Cancelling, or leaving the username or password empty, ends the test without contacting
		// the server.
		if (credentials == null || !credentials.hasUsername() || !credentials.hasPassword())
			return;
		
		cachedTestLoginCredentials.setUsername(credentials.getUsername());
		cachedTestLoginCredentials.setPassword(credentials.getPassword());
		
		// The LDAP call runs off the event thread; the thread's constructor builds the please-wait
		// dialog here, on the caller's thread.
		TestLDAPConnectThread testLDAPConnectThread = new TestLDAPConnectThread(credentials.getUsername(), credentials.getPassword());
		testLDAPConnectThread.start();
	}

	public void keyTyped(KeyEvent e)
	{
	}

	public void keyPressed(KeyEvent e)
	{
	}

	/**
	 * Each key release reported to this listener saves at once, so no separate apply step exists.
	 */
	public void keyReleased(KeyEvent e)
	{
		updateEnabled();
		save();
	}
	
	protected void save()
	{
		// The enabled flag is written even while loading; only the property write and the outer
		// save wait for isLoading to be false.
		authenticationSettings.setEnabled(getIsEnabled());
		if (!isLoading)
		{
			saveLDAPSettings(authenticationSettings.getLDAPProperties());
			authenticationPanel.save();
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == ldapTypeBox)
		{
			updateEnabled();
			save();
		}
	}
	
	protected void updateEnabled()
	{
		boolean isLDAP = getIsEnabled();
		
		// Both the type chooser and the content area follow the enabled state.
		ldapTypePanel.setVisible(isLDAP);
		
		initLDAPContentsPanel();
		ldapContents.setVisible(isLDAP);
	}
	
	private void initLDAPContentsPanel()
	{
		JPanel panelToShow = null;
		switch (ldapTypeBox.getSelectedIndex())
		{
			case 0:
			{
				panelToShow = ldapSimplePanel;
				break;
			}
			case 1:
			{
				panelToShow = ldapFilterPanel;
				break;
			}
			case 2:
			{
				panelToShow = ldapAdvancedPanel;
				break;
			}
		}
		// Swaps the child only when a different panel is selected, avoiding needless relayout; an
		// index outside 0 to 2 leaves panelToShow null and empties the area.
		if (ldapContents.getComponentCount() <= 0 || !ldapContents.getComponent(0).equals(panelToShow))
		{
			ldapContents.removeAll();
			if (panelToShow != null )
			{
				// The sub-panel takes the container's background when it is added.
				panelToShow.setBackground(ldapContents.getBackground());
				ldapContents.add(panelToShow);
			}
			ldapContents.revalidate();
			ldapContents.repaint();
		}
		
		// Always ends visible; updateEnabled sets the real visibility right after calling this.
		ldapContents.setVisible(true);
	}
		
	private void setLDAPProperties(LDAPProperties ldapProperties)
	{
		isLoading = true;
		try
		{
			// Maps the stored type to a combo index, e.g. GROUP selects 0, the simple panel; a
			// type not listed leaves the selection as it was.
			LDAPProperties.LDAPType ldapType = ldapProperties.getLDAPType();
			switch (ldapType)
			{
				case ATTRIBUTE_FILTER:
				{
					ldapTypeBox.setSelectedIndex(1);
					break;
				}
				case GROUP:
				{
					ldapTypeBox.setSelectedIndex(0);
					break;
				}
				case ADVANCED:
				{
					ldapTypeBox.setSelectedIndex(2);
					break;
				}
			}
			
			// Defaults from the authentication panel are handed to every sub-panel with the stored
			// properties.
			String defaultLDAPBaseDN = authenticationPanel.getDefaultLDAPBaseDN();
			String defaultLDAPSearch = authenticationPanel.getDefaultLDAPSearch();
			
			// All three sub-panels are filled, not only the selected one, so switching type shows
			// the stored values.
			ldapAdvancedPanel.setLDAPProperties(ldapProperties, defaultLDAPBaseDN, defaultLDAPSearch);
			ldapSimplePanel.setLDAPProperties(ldapProperties, defaultLDAPBaseDN, defaultLDAPSearch);
			ldapFilterPanel.setLDAPProperties(ldapProperties, defaultLDAPBaseDN, defaultLDAPSearch);
		}
		finally
		{
			isLoading = false;
		}
	}
	
	private void setUseLDAP(boolean ldap)
	{
		isLoading = true;
		try
		{
			setEnabled(ldap);
			updateEnabled();
		}
		finally
		{
			isLoading = false;
		}
	}

	/**
	 * Stamps the LDAP type, then lets the selected sub-panel fill in its fields; for example index
	 * 1 calls setFilterByAttributeLDAPType and then the filter panel. While loading it changes
	 * nothing.
	 */
	public void saveLDAPSettings(LDAPProperties ldapProperties)
	{
		if (isLoading)
			return;
		
		switch (ldapTypeBox.getSelectedIndex())
		{
			case 0:
			{
				ldapProperties.setGroupLDAPType();
				ldapSimplePanel.saveLDAPSettings(ldapProperties);
				break;
			}
			case 1:
			{
				ldapProperties.setFilterByAttributeLDAPType();
				ldapFilterPanel.saveLDAPSettings(ldapProperties);
				break;
			}
			case 2:
			{
				ldapProperties.setAdvancedLDAPType();
				ldapAdvancedPanel.saveLDAPSettings(ldapProperties);
				break;
			}
		}
	}

	public void loadedNewConfig(ServerConfig config)
	{
		// Refreshes only when the new config has a default LDAP or AD provider, and then rereads
		// authenticationSettings rather than the config itself.
		LDAPAuthenticationProvider defaultLDAPorADAuthenticationProvider = config.getDefaultLDAPorADAuthenticationProvider();
		if (defaultLDAPorADAuthenticationProvider != null)
			setLDAPProperties(authenticationSettings.getLDAPProperties());
	}
	
	public void finishEditing()
	{
		// Each sub-panel is finished, whichever one is showing.
		ldapAdvancedPanel.finishEditing();
		ldapSimplePanel.finishEditing();
		ldapFilterPanel.finishEditing();
	}
	
	/**
	 * Runs one test login on a background thread, then reports success or the error in a dialog.
	 */
	private class TestLDAPConnectThread extends Thread
	{
		private final LDAPAuthPanel authPanel;
		private PleaseWaitDialog pleaseWaitDialog;
		private String username;
		private String password;
		
		TestLDAPConnectThread(String username, String password)
		{
			super("TestLDAPConnectThread");
			this.authPanel = LDAPAuthPanel.this;
			
			this.username = username;
			this.password = password;
			
			pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("PLEASE_WAIT_TITLE"), Language.get("PLEASE_WAIT_LDAP"));
		}
		
		public void run()
		{
			try
			{
				// A fresh properties object lets the test use the form's current values without
				// touching the stored settings.
				LDAPProperties ldapProperties = new LDAPProperties();
				authPanel.saveLDAPSettings(ldapProperties);
				
				// Any Throwable from building or testing the settings lands in the catch block;
				// the success message is shown only if this returns normally.
				authPanel.techClient.testLDAPLogin(username, password, ldapProperties);
				
				if (pleaseWaitDialog != null)
					pleaseWaitDialog.setVisible(false);
				SHGlassOptionPane.showMessageDialog(SwingUtil.getRootPaneContainer(rootComponent), 
												Language.get("ADMIN_LDAP_OK_MSG"), 
												Language.get("ADMIN_TEST_LDAP_TITLE"), 
												ImageLoader.getImageIcon(TechnicianIcons.SUCCESS_DIALOG), 
												Language.get("CLOSE"));
			}
			catch (Throwable t)
			{
				// The error dialog appends the throwable's message to the localized error text.
				t.printStackTrace();
				if (pleaseWaitDialog != null)
					pleaseWaitDialog.setVisible(false);
				SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), 
												Language.get("ADMIN_LDAP_SEARCH_ERR_MSG") + ": " + t.getMessage(), 
												Language.get("ADMIN_TEST_LDAP_TITLE"), 
												ImageLoader.getImageIcon(Icons.ERROR_DIALOG), 
												Language.get("CLOSE"));
			}
		}
	}
}
