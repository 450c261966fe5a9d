/*
 * Sub-section that chooses what happens for the customer when a session ends. Combo indexes 0, 1
 * and 2 map to the stored strings "None", "URL" and "Survey". Only the URL choice shows extra
 * settings: a URL field, a "+" button that offers ${...} placeholders built from the configured
 * details plus Technician, and two checkboxes. loadFrom fills the widgets with saves suspended.
 * The combo listener rebuilds the settings area and reports validity. urlPanel is exposed as a
 * hidden component because it is detached whenever URL is not chosen.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.HiddenPanelContainer;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import utils.swing.SwingUtil;
import utils.swing.components.JComboBoxFixer;
import utils.swing.components.RoundBorderPanel;
import utils.swing.components.SHComboBox;
import utils.swing.cui.types.CUIField;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminEndOfSession extends SubSection implements HiddenPanelContainer {

    /**
     * The position of each entry is the contract: loadFrom and saveTo translate between index and
     * option string by position, so reordering the entries changes what is stored.
     */
    private SHComboBox endOfSessionCombo;
    /**
     * Emptied and refilled by changeUIForNewComboSelection every time the selection changes.
     */
    private GbPanel sessionConfigurationPanel;

    private JTextField urlField;
    private RoundBorderPanel urlPanel;
    private JCheckBox urlSupportBox;
    private JCheckBox urlAccessBox;
    private JButton addVariableButton;
    /**
     * Taken from the config on load; each label becomes both the menu text and the placeholder
     * name in the "+" popup. It may be null.
     */
    private CUIField[] details;

    /**
     * With null or empty details the button is disabled, so the popup, which would then offer only
     * Technician, cannot be opened.
     */
    private void setDetails(CUIField[] details) {
        this.details = details;
        if (details == null || details.length == 0) {
            addVariableButton.setEnabled(false);
        } else {
            addVariableButton.setEnabled(true);
        }
    }

    @Override
    protected void initUI() {
        initEndOfSessionPanel(rootComponent);
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_SESSION_END_CUSTOMER");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        // Loading is skipped entirely while no save listener is set, since the disable/enable pair
        // below needs it.
        if (saveListener == null) {
            return;
        }
        // Saves stay suspended while the widgets are set from code, and the finally block
        // re-enables them even if a setter throws.
        saveListener.disableSaves();
        try {
            String endOfSessionOption = config.endOfSessionOption;
            urlField.setText(config.endOfSessionURL);
            urlSupportBox.setSelected(config.endOfSessionURLSupport);
            urlAccessBox.setSelected(config.endOfSessionURLAccess);
            setDetails(config.getDetails());

            // A null option loads as "None". A string matching none of the three options, for
            // example "Foo", leaves the combo on whatever index it already had.
            if (endOfSessionOption == null || endOfSessionOption.equals("None")) {
                endOfSessionCombo.setSelectedIndex(0);
            } else if (endOfSessionOption.equals("URL")) {
                endOfSessionCombo.setSelectedIndex(1);
            } else if (endOfSessionOption.equals("Survey")) {
                endOfSessionCombo.setSelectedIndex(2);
            }
            // Called explicitly so the settings area matches the selection even when the index was
            // left unchanged.
            changeUIForNewComboSelection();
        } finally {
            saveListener.enableSaves();
        }
    }

    /**
     * Clears the area and adds urlPanel only for index 1. Indexes 0, 2 and -1 leave it empty.
     * revalidate and repaint are needed after removeAll and add so Swing lays the area out again
     * and redraws it.
     */
    private void changeUIForNewComboSelection() {
        int selectedIndex = endOfSessionCombo.getSelectedIndex();
        sessionConfigurationPanel.removeAll();
        switch (selectedIndex) {
            case 0:
                break;
            case 1:
                sessionConfigurationPanel.add(urlPanel, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 0, 0));
                break;
            case 2:
                break;
        }
        sessionConfigurationPanel.revalidate();
        sessionConfigurationPanel.repaint();
    }

    @Override
    public void saveTo(ServerConfig config) {
        int selIndex = endOfSessionCombo.getSelectedIndex();
        // Index -1 (nothing selected) is stored as "None".
        if (selIndex == 0 || selIndex == -1) {
            config.endOfSessionOption = "None";
        } else if (selIndex == 1) {
            config.endOfSessionOption = "URL";
            config.endOfSessionURL = urlField.getText().trim();
            config.endOfSessionURLSupport = urlSupportBox.isSelected();
            config.endOfSessionURLAccess = urlAccessBox.isSelected();
        } else if (selIndex == 2) {
            config.endOfSessionOption = "Survey";
        }
    }


    private void initEndOfSessionPanel(JPanel endOfSessionPanel) {
        GbPanelWrapper wrapper = new GbPanelWrapper(endOfSessionPanel);
        // The entry order fixes the index mapping: 0 nothing, 1 URL, 2 survey.
        endOfSessionCombo = new SHComboBox<>(new String[]{
                Language.get(Language.get("ADMIN_SESSION_END_NOTHING")),
                Language.get(Language.get("ADMIN_SESSION_END_URL")),
                Language.get(Language.get("ADMIN_SESSION_END_NPS"))
        });

        // Runs on every selection change, including those made by loadFrom: it rebuilds the
        // settings area first, then reports the result of checkIfValid through contentChanged.
        endOfSessionCombo.addActionListener(e -> {
            changeUIForNewComboSelection();
            contentChanged(checkIfValid());
        });
        sessionConfigurationPanel = new GbPanel();
        sessionConfigurationPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        JLabel urlLabel = new JLabel(Language.get("ADMIN_SESSION_URL_LABEL") + ":");
        urlField = new JTextField();
        urlField.addKeyListener(validateListener);
        urlSupportBox = new JCheckBox(Language.get("ADMIN_SESSION_END_SUPPORT"));
        urlAccessBox = new JCheckBox(Language.get("ADMIN_SESSION_END_ACCESS"));
        urlSupportBox.addActionListener(validateListener);
        urlAccessBox.addActionListener(validateListener);
        addVariableButton = new JButton("+");
        SHButtonUI.makeButtonSegmentedRight(addVariableButton);
        addVariableButton.addActionListener(new AddVariableActionListener());
        urlPanel = new RoundBorderPanel(false);
        GbPanelWrapper urlWrapper = new GbPanelWrapper(urlPanel, DEFAULT_INSETS);
        int YY = 0;
        // URL row 0 is laid out as the label in column 0, the stretching field in column 1 and the
        // right-segmented "+" button in column 2.
        urlWrapper.add(urlLabel, 0, YY, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(3, 30, 3, 10));
        urlWrapper.add(urlField, 1, YY, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 3, 3, 0));
        urlWrapper.add(addVariableButton, 2, YY++, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3, 0, 3, 3));
        // Matches the button's height to the field's preferred height so the two line up; the
        // field must already exist for its preferred size to be read.
        SwingUtil.setHeight(addVariableButton, urlField.getPreferredSize().height);
        // Each checkbox spans all three columns, in rows 1 and 2.
        urlWrapper.add(urlSupportBox, 0, YY++, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        urlWrapper.add(urlAccessBox, 0, YY++, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        wrapper.add(new JLabel(Language.get("ADMIN_SESSION_CHOICE_LABEL") + ": "), 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
        wrapper.add(endOfSessionCombo, 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        // The settings area sits in row 1 under the chooser and spans both columns.
        wrapper.add(sessionConfigurationPanel, 0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        // Brings the settings area into line with the initial selection, index 0, which leaves it
        // empty.
        changeUIForNewComboSelection();
    }

    /**
     * Collects the detail labels as placeholder keys. Null details give an empty array, so the
     * popup then holds only the Technician entry.
     */
    class AddVariableActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            String[] keys;
            if (details != null) {
                keys = new String[details.length];
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = details[i].getLabel();
                }
            } else {
                keys = new String[0];
            }
            JPopupMenu menu = getAddVariableMenu(keys);
            Rectangle bounds = addVariableButton.getBounds();
            // The popup is shown relative to the button at x -1 and y = bounds.y + bounds.height.
            menu.show(addVariableButton, -1, bounds.y + bounds.height);
        }
    }

    /**
     * Inserts ${id} at the caret. For example, with text "a?b", the caret at 2 and id
     * "Technician", the text becomes "a?${Technician}b" and the caret moves to 2 + 13 = 15.
     */
    class InsertVariableAction extends AbstractAction {
        private String id;

        public InsertVariableAction(String name, String id) {
            super(name);
            this.id = id;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String selectedVariable = "${" + id + "}";
            int pos = urlField.getCaretPosition();
            urlField.setText(urlField.getText().substring(0, pos) + selectedVariable + urlField.getText().substring(pos));
            urlField.setCaretPosition(pos + selectedVariable.length());
            // Because the text is changed by code rather than typed, the save listener and the
            // validity check are notified here directly.
            saveListener.actionPerformed(e);
            contentChanged(checkIfValid());
        }
    }

    /**
     * Adds one item per customer detail, with the same string as label and id, and always ends
     * with a Technician entry.
     */
    private JPopupMenu getAddVariableMenu(String[] customerDetails) {
        JPopupMenu variableAddressMenu = new JPopupMenu();
        JComboBoxFixer.fix(variableAddressMenu);

        JMenuItem item;
        for (String customerDetail : customerDetails) {
            item = new JMenuItem(new InsertVariableAction(customerDetail, customerDetail));
            variableAddressMenu.add(item);
        }
        item = new JMenuItem(new InsertVariableAction("Technician", "Technician"));
        variableAddressMenu.add(item);
        return variableAddressMenu;
    }

    /**
     * An empty list means valid. The URL field is flagged only when URL is chosen and the field is
     * empty; a whitespace-only value such as "  " has length 2 and passes. In every other case the
     * field's default border is restored.
     */
    @Override
    public ArrayList<JComponent> checkAndMarkValid() {
        ArrayList<JComponent> list = new ArrayList<>();
        if (endOfSessionCombo.getSelectedIndex() == 1 && urlField.getText().length() == 0) {
            list.add(urlField);
        } else {
            urlField.setBorder(defaultTextFieldBorder);
        }
        return list;
    }

    /**
     * urlPanel is listed because it is only attached while the URL choice is selected.
     */
    @Override
    public Component[] getHiddenComponents() {
        return new Component[]{urlPanel};
    }
}
