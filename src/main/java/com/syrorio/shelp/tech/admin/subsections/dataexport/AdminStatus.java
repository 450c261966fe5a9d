/*
 * Admin subsection for the status page settings: an enable checkbox, two include checkboxes, and a
 * list of restriction patterns. loadFrom copies the ServerConfig fields into the widgets, and
 * saveTo writes them back, wrapping each list string in a PatternWrapper. checkEnabled disables
 * the dependent controls while the page is switched off. Checkbox clicks go to the inherited
 * validateListener and list edits go to contentChanged, so the surrounding panel learns of
 * changes. setTechClient builds example URLs from the client's host and port and writes them into
 * labels that only exist after initUI has run.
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
import java.awt.Insets;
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
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

public class AdminStatus extends SubSection implements ValidationKeyListener.ValidationInterface {
    /**
     * Master switch: checkEnabled enables the restriction list and both include boxes only while
     * this is selected.
     */
    private JCheckBox enableStatusPage;
    private JCheckBox includeMachinesInStatusPageBox;
    private JCheckBox includeSessionsInStatusPageBox;

    private StatusPageList statusPageList;
    /**
     * Base URL ending in a slash, to which the endpoint names statuspage and techsloggedin are
     * appended.
     */
    private Object currentServerExampleUrl;
    private int currentServerPort;
    private String currentServerHost;
    /**
     * Shows the techsloggedin example URL, while ports1 shows the statuspage one; both stay empty
     * until setTechClient runs.
     */
    private JWrapLabel ports2;
    private JWrapLabel ports1;

    protected void initUI() {
        rootComponent.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));

        // Description label at the top
        JLabel desc = new JWrapLabel(
                "<html>" + Language.get("ADMIN_NOTIFY_STATUS_DESC") + "</html>");
        ports1 = new JWrapLabel();
        ports2 = new JWrapLabel();

        enableStatusPage = new JCheckBox(Language.get("ADMIN_NOTIFY_STATUS_ENABLE"));
        // Starts empty and uses the default language bundle; loadFrom fills it with the stored
        // restrictions.
        statusPageList = new StatusPageList(Language.DEFLANG, new String[0]);
        includeMachinesInStatusPageBox = new JCheckBox(
                Language.get("ADMIN_NOTIFY_STATUS_INCLUDE_MACHINES"));
        includeSessionsInStatusPageBox = new JCheckBox(
                Language.get("ADMIN_NOTIFY_STATUS_INCLUDE_SESSIONS"));

        JLabel techrestrictionDesc = new JWrapLabel(
                "<html>" + Language.get("ADMIN_NOTIFY_STATUS_REST_DESC") + "</html>");

        JPanel panel = new JPanel();

        JPanel connectToPanel = new JPanel();
        connectToPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        connectToPanel.setLayout(new GridLayout(2, 1, 10, 10));
        connectToPanel.add(ports1);
        connectToPanel.add(ports2);

        // Details panel
        JPanel detailsPanel = new RoundBorderPanel();
        GridBagLayout detailsLayout = new GridBagLayout();
        detailsPanel.setLayout(detailsLayout);
        // The post-increment puts each component on the next row, giving rows 0 through 4 inside
        // the details panel.
        int detailsRow = 0;
        detailsLayout.setConstraints(techrestrictionDesc, new GridBagConstraints(0, detailsRow++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 0, 0, 0), 0, 0));
        detailsLayout.setConstraints(statusPageList, new GridBagConstraints(0, detailsRow++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
        detailsLayout.setConstraints(includeMachinesInStatusPageBox, new GridBagConstraints(0, detailsRow++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
        detailsLayout.setConstraints(includeSessionsInStatusPageBox, new GridBagConstraints(0, detailsRow++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
        detailsLayout.setConstraints(connectToPanel, new GridBagConstraints(0, detailsRow++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
        detailsPanel.add(techrestrictionDesc);
        detailsPanel.add(statusPageList);
        detailsPanel.add(includeMachinesInStatusPageBox);
        detailsPanel.add(includeSessionsInStatusPageBox);
        detailsPanel.add(connectToPanel);

        GridBagLayout rootLayout = new GridBagLayout();
        rootComponent.setLayout(rootLayout);
        int rootRow = 0;
        rootLayout.setConstraints(desc, new GridBagConstraints(0, rootRow++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 10, 0), 0, 0));
        rootLayout.setConstraints(enableStatusPage, new GridBagConstraints(0, rootRow++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        rootLayout.setConstraints(detailsPanel, new GridBagConstraints(0, rootRow++, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // The filler panel's weighty of 1000, against 1.0 for each of the three rows above, gives
        // it 1000 of every 1003 parts of spare height. This keeps the settings packed at the top.
        rootLayout.setConstraints(panel, new GridBagConstraints(0, rootRow++, 1, 1, 1.0, 1000.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        rootComponent.add(desc);
        rootComponent.add(enableStatusPage);
        rootComponent.add(detailsPanel);
        rootComponent.add(panel);

        // Triggers validation
        enableStatusPage.addActionListener(validateListener);
        includeMachinesInStatusPageBox.addActionListener(validateListener);
        includeSessionsInStatusPageBox.addActionListener(validateListener);
    }

    public String getTitle() {
        return Language.get("ADMIN_NOTIFY_STATUSPAGE_TAB");
    }

    public void loadFrom(final ServerConfig config) {
        enableStatusPage.setSelected(config.statusPage);
        includeMachinesInStatusPageBox.setSelected(config.statusPageIncludeMachines);
        includeSessionsInStatusPageBox.setSelected(config.statusPageIncludeSessions);
        // A null restriction array leaves the list as it was, while an empty array clears it.
        if (config.statusPageRestrictions != null) {
            String[] restrictions = new String[config.statusPageRestrictions.length];
            for (int i = 0; i < restrictions.length; i++) {
                // Each stored pattern is shown as its toString text, which saveTo later wraps back
                // into a new PatternWrapper.
                restrictions[i] = config.statusPageRestrictions[i].toString();
            }
            statusPageList.setObjects(restrictions);
        }
    }

    public void saveTo(final ServerConfig config) {
        config.statusPage = enableStatusPage.isSelected();
        config.statusPageIncludeMachines = includeMachinesInStatusPageBox.isSelected();
        config.statusPageIncludeSessions = includeSessionsInStatusPageBox.isSelected();

        String[] objects = statusPageList.getObjects(new String[0]);
        // The restrictions are always replaced by a new array: zero length when the list is empty,
        // never null.
        config.statusPageRestrictions = new PatternWrapper[objects.length];
        for (int i = 0; i < objects.length; i++) {
            config.statusPageRestrictions[i] = new PatternWrapper(objects[i], false);
        }
    }

    /**
     * Only the dependent controls are toggled; the enable checkbox itself always stays editable.
     */
    public void checkEnabled() {
        statusPageList.setEnabled(enableStatusPage.isSelected());
        includeMachinesInStatusPageBox.setEnabled(enableStatusPage.isSelected());
        includeSessionsInStatusPageBox.setEnabled(enableStatusPage.isSelected());
    }

    /**
     * Editable list of restriction strings with the same network icon on every entry. Adding an
     * entry prompts the user, and every change revalidates the whole subsection.
     */
    class StatusPageList extends IconedAbstractListUI<String> {
        public StatusPageList(ResourceBundle lang, String[] initialList) {
            super(lang, initialList, false, false);
            setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        }

        @Override
        protected Icon getIconForObject(String element) {
            return ImageLoader.getImageIcon("images/svg/computing/network.svg,16");
        }

        @Override
        protected String getNewObject() {
            // The prompt opens over this subsection's root pane with an asterisk prefilled.
            // Whatever the dialog returns is used as the new list element without further checks
            // here.
            final String str = SHGlassOptionPane.showInputDialog(
                    SwingUtil.getRootPaneContainer(AdminStatus.this.rootComponent),
                    "<html>" + lang.getString("ADMIN_NOTIFY_STATUS_NEW_MSG")
                            + "<br><br>" + lang.getString("ADMIN_IP_RESTRICTION_1")
                            + "<br>" + lang.getString("ADMIN_IP_RESTRICTION_2")
                            + "</html>",
                    lang.getString("ADMIN_NOTIFY_STATUS_NEW_TITLE"),
                    ImageLoader.getImageIcon("images/svg/general/lock-open.svg,48"),
                    lang.getString("OK"),
                    "*");

            return str;
        }

        @Override
        protected void listChanged() {
            // checkIfValid is evaluated first, and its result is passed to contentChanged, so the
            // owner gets both the change and the current validity.
            AdminStatus.this.contentChanged(AdminStatus.this.checkIfValid());
        }
    }

    public void setTechClient(TechClient techClient) {
        super.setTechClient(techClient);

        currentServerHost = "";
        currentServerPort = 0;
        if (techClient != null) {
            currentServerHost = techClient.getHost();
            currentServerPort = techClient.getPort();
        }
        currentServerExampleUrl = SHJWUtil.getUpdateURLProtocol() + "://"
                + currentServerHost + ":" + currentServerPort + "/";
        ports1.setText(
                "<html><b>" + currentServerExampleUrl + "statuspage</b> - ("
                        + Language.get("ADMIN_NOTIFY_STATUS_XML_URL")
                        + ")</html>");
        ports2.setText("<html><b>" + currentServerExampleUrl + "techsloggedin</b> - ("
                + Language.get("ADMIN_NOTIFY_STATUS_TECH_URL")
                + ")</html>");
    }

}
