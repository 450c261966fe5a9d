/*
 * Builds the status-page settings sub-section: an enable checkbox above a details panel that holds
 * a list of restriction patterns, two include checkboxes and two labels showing example URLs.
 * loadFrom copies the ServerConfig flags and the restriction patterns, as strings, into these
 * controls. saveTo writes them back, wrapping each string in a new PatternWrapper. checkEnabled
 * hides and disables the details whenever the status page is unchecked. setTechClient builds the
 * example URLs from the client's host and port, and it uses the labels created in initUI.
 */
package com.syrorio.shelp.tech.admin.subsections.dataexport;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.PatternWrapper;
import com.syrorio.shelp.util.swing.IconedAbstractListUI;
import com.jw.SHJWUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

public class AdminStatus extends SubSection implements ValidationKeyListener.ValidationInterface {
	private JCheckBox enableStatusPage;
	private JCheckBox includeMachinesInStatusPageBox;
	private JCheckBox includeSessionsInStatusPageBox;
	private StatusPageList statusPageList;
	private Object currentServerExampleUrl;
	private int currentServerPort;
	private String currentServerHost;
	private JWrapLabel ports2;
	private JWrapLabel ports1;
	private RoundBorderPanel detailsPanel;

	@Override
	protected void initUI() {
		rootComponent.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));

		final JLabel desc = new JWrapLabel("<html>" + Language.get("ADMIN_NOTIFY_STATUS_DESC") + "</html>");

		ports1 = new JWrapLabel();
		ports2 = new JWrapLabel();

		enableStatusPage = new JCheckBox(Language.get("ADMIN_NOTIFY_STATUS_ENABLE"));
		// The list starts empty and is filled by loadFrom; its dialog texts come from the bundle
		// passed here.
		statusPageList = new StatusPageList(Language.DEFLANG, new String[]{});
		includeMachinesInStatusPageBox = new JCheckBox(Language.get("ADMIN_NOTIFY_STATUS_INCLUDE_MACHINES"));
		includeSessionsInStatusPageBox = new JCheckBox(Language.get("ADMIN_NOTIFY_STATUS_INCLUDE_SESSIONS"));

		final JLabel techrestrictionDesc = new JWrapLabel(""
				+ "<html>" + Language.get("ADMIN_NOTIFY_STATUS_REST_DESC") + "</html>");
		// This empty panel fills the last row with weighty 1000, taking nearly all leftover height
		// so the rows above stay packed at the top.
		final JPanel panel = new JPanel();

		final JPanel connectToPanel = new JPanel();
		connectToPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		connectToPanel.setLayout(new GridLayout(2, 1, QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(10)));
		connectToPanel.add(ports1);
		connectToPanel.add(ports2);

		detailsPanel = new RoundBorderPanel();
		final GridBagLayout gbl3 = new GridBagLayout();
		detailsPanel.setLayout(gbl3);
		{
			// Constraints are registered before the add calls below, and add without constraints
			// picks up these registered ones. Y grows by one per row, so the order is description,
			// list, machines box, sessions box, URL panel.
			int Y = 0;
			gbl3.setConstraints(techrestrictionDesc, new GridBagConstraints(0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(2, 0, 0, 0), 0, 0));
			gbl3.setConstraints(statusPageList, new GridBagConstraints(0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 0, 0, 0), 0, 0));
			gbl3.setConstraints(includeMachinesInStatusPageBox, new GridBagConstraints(0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 0, 0, 0), 0, 0));
			gbl3.setConstraints(includeSessionsInStatusPageBox, new GridBagConstraints(0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 0, 0, 0), 0, 0));
			gbl3.setConstraints(connectToPanel, new GridBagConstraints(0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 0, 0, 0), 0, 0));
		}
		detailsPanel.add(techrestrictionDesc);
		detailsPanel.add(statusPageList);
		detailsPanel.add(includeMachinesInStatusPageBox);
		detailsPanel.add(includeSessionsInStatusPageBox);
		detailsPanel.add(connectToPanel);

		final GridBagLayout gbl = new GridBagLayout();
		rootComponent.setLayout(gbl);
		{
			int Y = 0;
			gbl.setConstraints(desc, new GridBagConstraints(0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0), 0, 0));
			gbl.setConstraints(enableStatusPage, new GridBagConstraints(0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0), 0, 0));
			gbl.setConstraints(detailsPanel, new GridBagConstraints(0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0), 0, 0));
			gbl.setConstraints(panel, new GridBagConstraints(0, Y++, 1, 1, 1, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 0), 0, 0));
		}
		rootComponent.add(desc);
		rootComponent.add(enableStatusPage);
		rootComponent.add(detailsPanel);
		rootComponent.add(panel);

		// The three checkboxes report to the shared validate listener, while list edits go through
		// StatusPageList.listChanged instead.
		enableStatusPage.addActionListener(validateListener);
		includeMachinesInStatusPageBox.addActionListener(validateListener);
		includeSessionsInStatusPageBox.addActionListener(validateListener);
	}

	@Override
	public String getTitle() {
		return Language.get("ADMIN_NOTIFY_STATUSPAGE_TAB");
	}

	@Override
	public void loadFrom(ServerConfig config) {
		enableStatusPage.setSelected(config.statusPage);
		includeMachinesInStatusPageBox.setSelected(config.statusPageIncludeMachines);
		includeSessionsInStatusPageBox.setSelected(config.statusPageIncludeSessions);
		// When the config has no restrictions the list is left as it was, not cleared.
		if (config.statusPageRestrictions != null) {
			final String[] restrictions = new String[config.statusPageRestrictions.length];
			for (int i = 0; i < restrictions.length; i++) {
				restrictions[i] = config.statusPageRestrictions[i].toString();
			}
			statusPageList.setObjects(restrictions);
		}
	}

	@Override
	public void saveTo(ServerConfig config) {
		config.statusPage = enableStatusPage.isSelected();
		config.statusPageIncludeMachines = includeMachinesInStatusPageBox.isSelected();
		config.statusPageIncludeSessions = includeSessionsInStatusPageBox.isSelected();
		// An empty list gives a zero-length array, so the config ends up with an empty array
		// rather than null.
		final String[] objects = statusPageList.getObjects(new String[]{});
		config.statusPageRestrictions = new PatternWrapper[objects.length];
		for (int i = 0; i < objects.length; i++) {
			config.statusPageRestrictions[i] = new PatternWrapper(objects[i], false);
		}
	}

	@Override
	public void checkEnabled() {
		// When unchecked, the details are both hidden and disabled, so the list and boxes cannot
		// be edited while the panel is out of view.
		detailsPanel.setVisible(enableStatusPage.isSelected());
		statusPageList.setEnabled(enableStatusPage.isSelected());
		includeMachinesInStatusPageBox.setEnabled(enableStatusPage.isSelected());
		includeSessionsInStatusPageBox.setEnabled(enableStatusPage.isSelected());
	}

	class StatusPageList extends IconedAbstractListUI<String> {
		public StatusPageList(ResourceBundle lang, String[] initialList) {
			super(lang, initialList, false, false);
			this.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		}

		@Override
		protected Icon getIconForObject(final String element) {
			// Every entry shows the same network icon, whatever its text.
			return ImageLoader.getImageIcon("images/svg/computing/network.svg,16");
		}

		@Override
		protected String getNewObject() {
			// The input dialog opens pre-filled with "*", and whatever it returns becomes the new
			// list entry.
			return SHGlassOptionPane.showInputDialog(SwingUtil.getRootPaneContainer(rootComponent),
					"<html>"
							+ lang.getString("ADMIN_NOTIFY_STATUS_NEW_MSG")
							+ "<br><br>"
							+ lang.getString("ADMIN_IP_RESTRICTION_1")
							+ "<br>"
							+ lang.getString("ADMIN_IP_RESTRICTION_2")
							+ "</html>",
					lang.getString("ADMIN_NOTIFY_STATUS_NEW_TITLE"),
					ImageLoader.getImageIcon("images/svg/general/lock-open.svg,48"),
					lang.getString("OK"),
					"*");
		}

		@Override
		protected void listChanged() {
			// After any edit the section is revalidated, and the save listener is told the status
			// page changed.
			contentChanged(checkIfValid());
			saveListener.statusPageChanged();
		}
	}

	@Override
	public void setTechClient(TechClient techClient) {
		super.setTechClient(techClient);
		// Reset first so that a null client gives a URL with an empty host and port 0, and values
		// from an earlier client do not linger.
		currentServerHost = "";
		currentServerPort = 0;
		if (techClient != null) {
			currentServerHost = techClient.getHost();
			currentServerPort = techClient.getPort();
		}
		currentServerExampleUrl = SHJWUtil.getUpdateURLProtocol() + "://" + currentServerHost + ":" + currentServerPort + "/";
		ports1.setText("<html><b>" + currentServerExampleUrl + "statuspage</b> - (" + Language.get("ADMIN_NOTIFY_STATUS_XML_URL") + ")</html>");
		ports2.setText("<html><b>" + currentServerExampleUrl + "techsloggedin</b> - (" + Language.get("ADMIN_NOTIFY_STATUS_TECH_URL") + ")</html>");
	}
}
