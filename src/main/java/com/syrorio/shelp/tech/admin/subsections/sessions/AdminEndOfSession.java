/*
 * Lets the admin choose what happens for the customer when a session ends. The choice is stored in
 * ServerConfig.endOfSessionOption as the strings "None", "URL", "Survey" or "Rating". Combo
 * indexes map to those strings in loadFrom and saveTo. Only the URL choice shows extra controls: a
 * URL field, two checkboxes and a "+" button. The "+" button opens a popup of variables taken from
 * the configured customer details, and picking one inserts a ${name} placeholder at the caret.
 * changeUIForNewComboSelection rebuilds the option panel on every selection change, and
 * checkAndMarkValid flags an empty URL.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.HiddenPanelContainer;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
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

import utils.swing.JComboBoxFixer;
import utils.swing.SwingUtil;
import utils.swing.components.RoundBorderPanel;
import utils.swing.components.SHComboBox;
import utils.swing.cui.types.CUIField;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.switches.Switches;

public class AdminEndOfSession extends SubSection implements ValidationKeyListener.ValidationInterface, HiddenPanelContainer {
    /**
     * These values are combo item indexes, so they must match the order of the strings passed to
     * SHComboBox in initEndOfSessionPanel.
     */
    public static final int OPTION_NONE = 0, OPTION_URL = 1, OPTION_SURVEY = 2, OPTION_RATING = 3;

    private SHComboBox endOfSessionCombo;
    private GbPanel sessionConfigurationPanel;
    private JTextField urlField;
    private JLabel urlLabel;
    private RoundBorderPanel urlPanel;
    private JCheckBox urlSupportBox, urlAccessBox;
    private JButton addVariableButton;
    private CUIField[] details;

    /**
     * The "+" button is enabled only when at least one detail exists. A null or empty array
     * disables it.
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
        initEndOfSessionPanel(this.rootComponent);
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_SESSION_END_CUSTOMER");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        // The URL field and both checkboxes are filled whatever the stored option is, so switching
        // to URL later shows the saved values.
        String endOfSessionOption = config.endOfSessionOption;
        urlField.setText(config.endOfSessionURL);
        urlSupportBox.setSelected(config.endOfSessionURLSupport);
        urlAccessBox.setSelected(config.endOfSessionURLAccess);
        setDetails(config.getDetails());

        // Null counts as "None". A string matching none of the four options leaves the combo's
        // current selection unchanged.
        if ((endOfSessionOption == null) || endOfSessionOption.equals("None")) {
            endOfSessionCombo.setSelectedIndex(OPTION_NONE);
        } else if (endOfSessionOption.equals("URL")) {
            endOfSessionCombo.setSelectedIndex(OPTION_URL);
        } else if (endOfSessionOption.equals("Survey")) {
            endOfSessionCombo.setSelectedIndex(OPTION_SURVEY);
        } else if (endOfSessionOption.equals("Rating")) {
            endOfSessionCombo.setSelectedIndex(OPTION_RATING);
        }
        // setSelectedIndex may already have fired the combo listener. Calling this again makes
        // sure the panel matches the loaded option.
        changeUIForNewComboSelection();
    }

    /**
     * Rebuilds the option area from the current selection. It clears the panel, adds urlPanel only
     * for OPTION_URL, and then relayouts.
     */
    private void changeUIForNewComboSelection() {
        int selectedIndex = endOfSessionCombo.getSelectedIndex();

        // The panel is cleared first so an earlier urlPanel is not left on screen when the
        // selection moves away from URL.
        sessionConfigurationPanel.removeAll(); // remove all components.

        // -1 means no selection and is treated like None. Survey and Rating also leave the panel
        // empty.
        if ((selectedIndex == OPTION_NONE) || (selectedIndex == -1)) {
            // nothing to do here.
        } else if (selectedIndex == OPTION_URL) {
            // show an URL fields.
            sessionConfigurationPanel.add(urlPanel, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0));
        }

        // revalidate and repaint are needed after removeAll and add, or the panel keeps its stale
        // layout on screen.
        sessionConfigurationPanel.revalidate();
        sessionConfigurationPanel.repaint();
    }

    @Override
    public void saveTo(ServerConfig config) {
        // The index is translated back to the option string, using the same mapping as loadFrom.
        int selIndex = endOfSessionCombo.getSelectedIndex();
        if ((selIndex == OPTION_NONE) || (selIndex == -1)) {
            config.endOfSessionOption = "None";
        } else if (selIndex == OPTION_URL) {
            config.endOfSessionOption = "URL";
            // The URL is trimmed before saving. For any other option the stored URL and its two
            // flags are left as they were.
            config.endOfSessionURL = urlField.getText().trim();
            config.endOfSessionURLSupport = urlSupportBox.isSelected();
            config.endOfSessionURLAccess = urlAccessBox.isSelected();
        } else if (selIndex == OPTION_SURVEY) {
            config.endOfSessionOption = "Survey";
        } else if (selIndex == OPTION_RATING) {
            config.endOfSessionOption = "Rating";
        }
    }

    private void initEndOfSessionPanel(JPanel endOfSessionPanel) {
        GbPanelWrapper wrapper = new GbPanelWrapper(endOfSessionPanel);

        // The Survey and Rating entries exist only when this switch is on. Otherwise the combo
        // holds just indexes 0 and 1.
        if (Switches.SH_endOfSessionRatings) {
            endOfSessionCombo = new SHComboBox(new String[]{
                    Language.get(Language.get("ADMIN_SESSION_END_NOTHING")),
                    Language.get(Language.get("ADMIN_SESSION_END_URL")),
                    Language.get(Language.get("ADMIN_SESSION_END_NPS")),
                    Language.get(Language.get("ADMIN_SESSION_END_RATING"))
            });
        } else {
            endOfSessionCombo = new SHComboBox(new String[]{
                    Language.get(Language.get("ADMIN_SESSION_END_NOTHING")),
                    Language.get(Language.get("ADMIN_SESSION_END_URL"))
            });
        }
        // A change of selection rebuilds the option panel before validation runs, so validation
        // sees the new state.
        endOfSessionCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                changeUIForNewComboSelection();
                contentChanged(checkIfValid());
            }
        });
        sessionConfigurationPanel = new GbPanel();
        sessionConfigurationPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        // URL option panel.
        JLabel urlLabel = new JLabel(Language.get("ADMIN_SESSION_URL_LABEL") + ":");
        urlField = new JTextField();
        // The URL field and checkboxes report to the inherited validateListener rather than a
        // ValidationKeyListener of their own.
        urlField.addKeyListener(this.validateListener);
        urlSupportBox = new JCheckBox(Language.get("ADMIN_SESSION_END_SUPPORT"));
        urlAccessBox = new JCheckBox(Language.get("ADMIN_SESSION_END_ACCESS"));
        urlSupportBox.addActionListener(this.validateListener);
        urlAccessBox.addActionListener(this.validateListener);

        // The "+" button is styled as the right-hand segment joined to the URL field.
        addVariableButton = new JButton("+");
        SHButtonUI.makeButtonSegmentedRight(addVariableButton);
        addVariableButton.addActionListener(new AddVariableActionListener());
        
        urlPanel = new RoundBorderPanel(false);
        GbPanelWrapper urlWrapper = new GbPanelWrapper(urlPanel, new Insets(3, 3, 3, 3));
        int YY = 0;
        urlWrapper.add(urlLabel, 0, YY, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 30, 3, 10));
        urlWrapper.add(urlField, 1, YY, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 0));
        urlWrapper.add(addVariableButton, 2, YY++, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,
                      new Insets(3, 0, 3, 3));
        // The button's height is matched to the field's preferred height so the two line up as one
        // control.
        SwingUtil.setHeight(addVariableButton, urlField.getPreferredSize().height);
        
        // The checkboxes span all three columns under the label, field and button.
        urlWrapper.add(urlSupportBox, 0, YY++, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        urlWrapper.add(urlAccessBox, 0, YY++, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        //
        // Arrange the UI:
        //
        wrapper.add(new JLabel(Language.get("ADMIN_SESSION_CHOICE_LABEL") + ": "), 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
        wrapper.add(endOfSessionCombo, 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        // The option panel spans both columns below the combo and fills the space it is given.
        wrapper.add(sessionConfigurationPanel, 0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        // Runs once at build time so the panel matches the combo's initial selection.
        changeUIForNewComboSelection();
    }

    /**
     * Builds the variable popup from the labels of the current details array; a null array gives
     * an empty key list.
     */
    class AddVariableActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            String[] keys;
            // Get the customer details keys.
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
            // The menu is shown relative to the button at x -1, with y set to the button bounds' y
            // plus its height.
            menu.show(addVariableButton, -1, bounds.y + bounds.height);
        }
    }

      /**
       * Each menu item inserts ${id} into the URL field at the caret, then notifies the save
       * listener and re-runs validation.
       */
      class InsertVariableAction extends AbstractAction {
        private String id;
        public InsertVariableAction(String name, String id) {
               super(name);
               this.id = id;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
               String selectedVariable =  "${" + id + "}";
               int pos = urlField.getCaretPosition();
               // Text before and after the caret is kept. For example, with "a/b", the caret at 2
               // and id Technician, the result is "a/${Technician}b".
               urlField.setText(urlField.getText().substring(0, pos)+ selectedVariable + urlField.getText().substring(pos));
               // The caret moves to just after the insert. In that example it goes to 2 + 13 = 15.
               urlField.setCaretPosition(pos + selectedVariable.length());
               saveListener.actionPerformed(e);
               contentChanged(checkIfValid());
        }
      }

    /**
     * Each variable becomes a menu item whose label and inserted id are the same string.
     */
    private JPopupMenu getAddVariableMenu(String[] variables) {
            JPopupMenu variableAddressMenu = new JPopupMenu();
            JComboBoxFixer.fix(variableAddressMenu);
            for (int i = 0; i < variables.length; i++) {
                  JMenuItem item = new JMenuItem(new InsertVariableAction(variables[i], variables[i]));
                  variableAddressMenu.add(item);
            }
            // "Technician" is always added last, so the menu has it even when no details exist.
            JMenuItem item = new JMenuItem(new InsertVariableAction("Technician", "Technician"));
            variableAddressMenu.add(item);
            return variableAddressMenu;
      }

    @Override
    public ArrayList<JComponent> checkAndMarkValid() {
        ArrayList<JComponent> list = new ArrayList<JComponent>();
        if (endOfSessionCombo.getSelectedIndex() == OPTION_URL && urlField.getText().length() == 0) {
            list.add(urlField);
        } else {
            urlField.setBorder(defaultTextFieldBorder);
        }
        return list;
    }

    @Override
    public Component[] getHiddenComponents() {
        // urlPanel is reported as hidden because it is only on screen while URL is selected.
        return new Component[]{ urlPanel };
    }

}
