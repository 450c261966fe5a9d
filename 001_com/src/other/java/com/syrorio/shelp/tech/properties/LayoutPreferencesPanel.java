/*
 * Builds a preferences page of checkboxes, combo boxes and a text area for session window and
 * console options, and moves their values to and from a Properties object. load fills the controls
 * from the Properties, but reads dark mode and both scaling settings from LocalProperties. save
 * writes them back, storing checkboxes as "on"/"off" and combo boxes as their selected index; dark
 * mode and scaling go through LocalProperties instead. actionPerformed marks the page changed on
 * any edit, and for dark mode or the scaling box it offers to restart the application. The loading
 * flag, shared by load and actionPerformed, keeps events fired during load from counting as edits.
 */
package com.syrorio.shelp.tech.properties;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.LocalProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import dortanix.jwutils.JWSystem;

import utils.progtools.SafeSystem;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.cui.types.fields.TextAreaField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.pagedproperties.PageListener;
import utils.swing.pagedproperties.PropertiesPage;

/**
 * One page of a paged properties dialog. It registers itself as the ActionListener of every
 * checkbox and combo box but not of the request access text area, so typing in that area never
 * reaches actionPerformed.
 */
public class LayoutPreferencesPanel extends PropertiesPage implements
        ActionListener {

    /**
     * Checkbox states are stored as "on" or "off" under property keys, except darkMode, which
     * lives in LocalProperties.
     */
    private JCheckBox showChat, enableEcho, enableControl, useTabs,
            showButtonBar, showRecording, darkMode, allowReconnect, showEndOfAccessSessionDialog;

    /**
     * Each combo box is saved as its selected index, not its text, so the order of the items is
     * part of the stored format: inserting or reordering entries changes what already saved
     * indexes mean.
     */
    private JComboBox<String> sizeBox, zoomBox, defaultConnectBox, scalingBox, osScalingBox, northPanelDropDownDelay;

    /**
     * The text area is owned by the TextAreaField wrapper; only the area itself, inside a scroll
     * pane, is placed on this page.
     */
    private final JTextArea requestAccessField;
    private final TextAreaField requestAccessCUIField;
    /**
     * True only while load runs; actionPerformed returns at once while it is set.
     */
    private boolean loading = false;

    public LayoutPreferencesPanel(PageListener listener) {
        super(listener);

        enableEcho = new JCheckBox(Language.get("ENABLE_TEXT_ECHOING"));
        enableControl = new JCheckBox(Language.get("ENABLE_CONTROL"));
        showChat = new JCheckBox(Language.get("SHOW_CHAT_OPTION"));
        useTabs = new JCheckBox(Language.get("USE_TABBED_SESSIONS"));
        showButtonBar = new JCheckBox(Language.get("SHOW_BUTTON_OPTION"));
        showRecording = new JCheckBox(Language.get("SHOW_RECORDING_SHORTCUTS"));
        darkMode = new JCheckBox(Language.get("USE_DARK_MODE"));
        allowReconnect = new JCheckBox(Language.get("ALLOW_RECONNECT"));
        showEndOfAccessSessionDialog = new JCheckBox(Language.get("SHOW_END_ACCESS"));

        // Indexes 0 to 2 are what PROP_ZOOM holds.
        zoomBox = new JComboBox<>(new String[] {Language.get("TECH_UI_FIT_NO_ZOOM"),
                Language.get("TECH_UI_FIT_ALL"), Language.get("TECH_UI_FIT_HEIGHT")});

        // Seven entries, indexes 0 to 6, saved under PROP_WINDOW_SIZE; index 1 is the 80 % entry.
        sizeBox = new JComboBox<>(new String[] {Language.get("MAXIMIZED"),
                "80 % " + Language.get("PERCENT_OF_THE_SCREEN"),
                "70 % " + Language.get("PERCENT_OF_THE_SCREEN"),
                "60 % " + Language.get("PERCENT_OF_THE_SCREEN"),
                "50 % " + Language.get("PERCENT_OF_THE_SCREEN"),
                        Language.get("SAME_AS_LAST_SIZE"),
                        Language.get("SAME_AS_LAST_SIZE_LOCATION")});

        // Starts on 80 % so the page shows a choice before load replaces it.
        sizeBox.setSelectedIndex(1);

        // Indexes 0, 1 and 2 map to AUTODETECT, YES and NO in both load and save.
        osScalingBox = new JComboBox<>(new String[] {
                Language.get("AUTODETECT"),
                Language.get("YES"),
                Language.get("NO")
        });

        osScalingBox.setSelectedIndex(0);

        // Each percentage item must read exactly "<number> %", because load selects it by building
        // that same string and saveScalingOverride parses the number before the '%'. Index 0
        // stands for no override, stored as 0.
        scalingBox = new JComboBox<>(new String[] {
                Language.get("AUTODETECT"),
                "50 %",
                "75 %",
                "100 %",
                "125 %",
                "150 %",
                "200 %",
                "250 %",
                "300 %",
                "400 %"
        });

        scalingBox.setSelectedIndex(0);

        // Indexes 0 to 4 are what PROP_DEFAULT_CONNECT holds.
        defaultConnectBox = new JComboBox<>(new String[] {
                Language.get("REMOTE_SCREEN_MODE"), Language.get("FILE_TRANSFER_MODE"),
                        Language.get("DIAGNOSTICS_MODE"), Language.get("TERMINAL_MODE"),
                        Language.get("RA_MODE")
        });

        // Indexes 0 to 3 are what PROP_DROP_DELAY holds; load falls back to index 1, the 250 ms
        // entry.
        northPanelDropDownDelay = new JComboBox<>(new String[] {
                Language.get("NONE"), "250 " + Language.get("UNIT_MILLISECONDS"),
                        "500 " + Language.get("UNIT_MILLISECONDS"),
                        "1 " + Language.get("UNIT_SECOND")
        });

        JLabel defaultConnectLabel = new JLabel(Language.get("CONNECT_MODE"));
        JLabel scalingLabel = new JLabel(Language.get("TECH_PROPERTIES_SCALING"));
        JLabel osScalingLabel = new JLabel(Language.getWithDefault("FORCE_SCALE", "Use operating system scaling"));
        JLabel osScaleLabel2 = new JLabel(Language.get("FORCE_SCALE2", "May address display issues on Windows"));

        JLabel sizeLabel = new JLabel(Language.get("TECH_PROPERTIES_SIZE"));
        JLabel zoomLabel = new JLabel(Language.get("TECH_PROPERTIES_ZOOM"));
        // Wrapping the text in html lets the label break long text over several lines.
        JLabel descLabel = new JWrapLabel(
                "<html>" + Language.get("VISUAL_NEW_SESSION_DESC") + "</html>");
        JLabel descTCLabel = new JWrapLabel(
                "<html>" + Language.get("VISUAL_NEW_TC") + "</html>");

        JLabel delayLabel = new JLabel(Language.get("TECH_PROPERTIES_DELAY"));
        JLabel requestAccessLabel = new JLabel(Language.get("TECH_PROP_RA"));

        requestAccessCUIField = new TextAreaField(null, null);
        requestAccessField = requestAccessCUIField.getTextArea();

        // A JComboBox fires an ActionEvent when its selection is changed in code, so the combo
        // boxes registered here also fire during load; the loading flag exists for that reason.
        showChat.addActionListener(this);
        useTabs.addActionListener(this);
        showButtonBar.addActionListener(this);
        showRecording.addActionListener(this);
        darkMode.addActionListener(this);
        allowReconnect.addActionListener(this);
        showEndOfAccessSessionDialog.addActionListener(this);
        sizeBox.addActionListener(this);
        scalingBox.addActionListener(this);
        osScalingBox.addActionListener(this);
        zoomBox.addActionListener(this);
        enableEcho.addActionListener(this);
        enableControl.addActionListener(this);
        defaultConnectBox.addActionListener(this);
        northPanelDropDownDelay.addActionListener(this);

        // Sections are added to this panel through the stripped content panel; the panel itself is
        // what goes into the outer scroll pane.
        GbPanel panel = new GbPanel();

        StrippedContentPanel contentsPanel = new SHStrippedContentPanel(panel);

        // session ui contents
        ColorPropagatingGBPanel sessionUIPreferences = new ColorPropagatingGBPanel();

        // Y is the running row. In label and control rows the label is placed at Y and only the
        // control increments it, so both share one row.
        int Y = 0;
        sessionUIPreferences.add(descLabel, 0, Y++, 2, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 10, 5, 0));
        sessionUIPreferences.add(useTabs, 0, Y++, 2, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 20, 0, 0));
        sessionUIPreferences.add(showChat, 0, Y++, 2, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 20, 0, 0));
        sessionUIPreferences.add(showButtonBar, 0, Y++, 2, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 20, 0, 0));
        sessionUIPreferences.add(delayLabel, 0, Y, 1, 1, 0, 1,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));
        sessionUIPreferences.add(northPanelDropDownDelay, 1, Y++, 1, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));
        sessionUIPreferences.add(enableControl, 0, Y++, 2, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 20, 0, 0));
        sessionUIPreferences.add(enableEcho, 0, Y++, 2, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 20, 0, 0));
        sessionUIPreferences.add(showRecording, 0, Y++, 2, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 20, 0, 0));
        sessionUIPreferences.add(sizeLabel, 0, Y, 1, 1, 0, 1,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));
        sessionUIPreferences.add(sizeBox, 1, Y++, 1, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));
        sessionUIPreferences.add(zoomLabel, 0, Y, 1, 1, 0, 1,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));
        sessionUIPreferences.add(zoomBox, 1, Y++, 1, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));
        sessionUIPreferences.add(defaultConnectLabel, 0, Y, 1, 1, 0, 1,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));
        sessionUIPreferences.add(defaultConnectBox, 1, Y++, 1, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));

        contentsPanel.addContent(sessionUIPreferences, Language.get("SESSION_UI"));

        // TC options

        ColorPropagatingGBPanel techConsolePreferences = new ColorPropagatingGBPanel();

        int Y1 = 0;
        // This section spans three columns because the OS scaling row has a third cell for its
        // hint label.
        techConsolePreferences.add(descTCLabel, 0, Y1++, 3, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 10, 5, 0));
        techConsolePreferences.add(darkMode, 0, Y1++, 3, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 20, 5, 0));
        techConsolePreferences.add(scalingLabel, 0, Y1, 1, 1, 0, 1,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));
        techConsolePreferences.add(scalingBox, 1, Y1++, 2, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));

        osScaleLabel2.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        techConsolePreferences.add(osScalingLabel, 0, Y1, 1, 1, 0, 1,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));
        // The box does not increment Y1; the hint label placed next in column 2 ends the row.
        techConsolePreferences.add(osScalingBox, 1, Y1, 1, 1, 0, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));
        techConsolePreferences.add(osScaleLabel2, 2, Y1++, 1, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));

        contentsPanel.addContent(techConsolePreferences, Language.get("LAYOUT_PREFERENCE_TITLE"));

        // advanced options
        int Y2 = 0;
        ColorPropagatingGBPanel advancedPreferences = new ColorPropagatingGBPanel();

        advancedPreferences.add(allowReconnect, 0, Y2++, 2, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 20, 0, 0));
        advancedPreferences.add(showEndOfAccessSessionDialog, 0, Y2++, 2, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 20, 0, 0));

        // The request access area gets its own scroll pane so long text scrolls instead of growing
        // the section.
        JScrollPane pane = new JScrollPane(requestAccessField);
        advancedPreferences.add(requestAccessLabel, 0, Y2, 1, 1, 0, 1,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));
        advancedPreferences.add(pane, 1, Y2++, 1, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 5, 0));

        contentsPanel.addContent(advancedPreferences, Language.get("ADVANCED"));

        // Filler and colours are applied after the last section, so sections added later would
        // fall below the filler.
        contentsPanel.addVerticalFiller();
        contentsPanel.setBackgroundColours();

        // The whole content scrolls as one, and the 1x1 GridLayout makes the scroll pane fill the
        // page.
        JScrollPane pane1 = new JScrollPane(panel);
        pane1.setBorder(SHBorderFactory.createEmptyBorder());

        this.setLayout(new GridLayout(1, 1));
        this.add(pane1);
    }

    @Override
    public void load(Object loadFromObject) {
        // Set first so combo box selection events fired below are ignored by actionPerformed;
        // without it, loading a scaling override would pop up the restart dialog.
        loading = true;

        try {
            Properties props = (Properties) loadFromObject;

            // Only "on" checks a box, in any letter case; a missing key uses the given default.
            // For example "ON" checks the box, while "yes" or "true" leaves it unchecked.
            showChat.setSelected(props.getProperty(
                    TechProperties.PROP_SHOW_CHAT, "on").equalsIgnoreCase("on"));
            useTabs.setSelected(props.getProperty(
                    TechProperties.PROP_TABBED_SESSIONS, "on")
                    .equalsIgnoreCase("on"));
            showButtonBar.setSelected(props.getProperty(
                    TechProperties.PROP_SHOW_MENU, "on").equalsIgnoreCase("on"));
            // Text echo is the only checkbox that defaults to off when its key is missing.
            enableEcho
                    .setSelected(props.getProperty(TechProperties.PROP_ENABLE_TEXT_ECHO,
                            "off").equalsIgnoreCase("on"));

            enableControl.setSelected(props.getProperty(
                    TechProperties.PROP_ENABLE_CONTROL, "on").equalsIgnoreCase("on"));
            showRecording.setSelected(props.getProperty(
                    TechProperties.PROP_SHOW_RECORDING, "on").equalsIgnoreCase("on"));
            // These literal keys must match the ones save writes, since no shared constant ties
            // them together.
            allowReconnect.setSelected(props.getProperty("tc_reconnect", "on")
                    .equalsIgnoreCase("on"));

            showEndOfAccessSessionDialog.setSelected(props.getProperty("eos", "on")
                    .equalsIgnoreCase("on"));

            // Dark mode is read from LocalProperties, not from the Properties argument.
            darkMode.setSelected(LocalProperties.isDarkMode());

            LocalProperties.YesNoDefault osScaling = LocalProperties.enableJavaUIScaling();

            // A null result leaves the box on whatever it showed before.
            if (osScaling != null) {
                switch (osScaling) {
                    case YES:
                        osScalingBox.setSelectedIndex(1);
                        break;
                    case NO:
                        osScalingBox.setSelectedIndex(2);
                        break;
                    default:
                        osScalingBox.setSelectedIndex(0);
                        break;
                }
            }

            // Zero or less means no override and selects Autodetect. For example 150 builds "150
            // %" and selects index 6. A value with no matching entry, such as 110, is ignored by a
            // non-editable JComboBox, which keeps its current selection.
            int scaling = LocalProperties.getScalingPercentageOverride();

            if (scaling <= 0) {
                scalingBox.setSelectedIndex(0);
            } else {
                try {
                    String percentage = scaling + " %";
                    scalingBox.setSelectedItem(percentage);
                } catch (Throwable t) {
                    scalingBox.setSelectedItem(0);
                }
            }

            try {
                // A non-numeric value throws NumberFormatException and an index past the end
                // throws IllegalArgumentException; both fall back to index 0. A stored -1 is
                // accepted and clears the selection.
                defaultConnectBox.setSelectedIndex(Integer.parseInt(props
                        .getProperty(TechProperties.PROP_DEFAULT_CONNECT, "0")));
            } catch (Throwable t) {
                defaultConnectBox.setSelectedIndex(0);
            }

            try {
                // Same parsing as the connect mode, falling back to index 1.
                northPanelDropDownDelay.setSelectedIndex(Integer.parseInt(props
                        .getProperty(TechProperties.PROP_DROP_DELAY, "1")));
            } catch (Throwable t) {
                northPanelDropDownDelay.setSelectedIndex(1);
            }

            try {
                System.out.println("[LayoutPreferencesPanel] Loading windows size option: " + props
                        .getProperty(TechProperties.PROP_WINDOW_SIZE));
                // A missing key gives "1", the 80 % entry, while an unparsable or out-of-range
                // value falls to the catch, which selects index 3, the 60 % entry.
                sizeBox.setSelectedIndex(Integer.parseInt(props
                        .getProperty(TechProperties.PROP_WINDOW_SIZE, "1")));
            } catch (Throwable t) {
                t.printStackTrace();
                sizeBox.setSelectedIndex(3);
            }

            try {
                zoomBox.setSelectedIndex(Integer.parseInt(props
                        .getProperty(TechProperties.PROP_ZOOM, "0")));
            } catch (Throwable t) {
                t.printStackTrace();
                zoomBox.setSelectedIndex(0);
            }

            try {
                // An absent key gives null, and JTextArea.setText(null) empties the area.
                String raMessage = props.getProperty(TechProperties.PROP_RA_MSG,
                        null);
                requestAccessField.setText(raMessage);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } finally {
            // Cleared in finally so that a failure above, such as a ClassCastException from the
            // cast, still lets later edits mark the page changed.
            loading = false;
        }
    }

    @Override
    public void save(Object saveToObject) {
        // The caller must pass a Properties object; any other type throws ClassCastException
        // before anything is written.
        Properties props = (Properties) saveToObject;

        // Checkbox states are written as "on" or "off", the only forms load reads back as checked
        // or unchecked.
        props.setProperty(TechProperties.PROP_SHOW_CHAT,
                showChat.isSelected() ? "on" : "off");
        props.setProperty(TechProperties.PROP_TABBED_SESSIONS,
                useTabs.isSelected() ? "on" : "off");
        props.setProperty(TechProperties.PROP_SHOW_MENU,
                showButtonBar.isSelected() ? "on" : "off");
        props.setProperty(TechProperties.PROP_ENABLE_TEXT_ECHO,
                enableEcho.isSelected() ? "on" : "off");
        props.setProperty(TechProperties.PROP_ENABLE_CONTROL,
                enableControl.isSelected() ? "on" : "off");
        props.setProperty(TechProperties.PROP_SHOW_RECORDING,
                showRecording.isSelected() ? "on" : "off");

        // These literal keys must stay identical to the ones load reads.
        props.setProperty("tc_reconnect",
                allowReconnect.isSelected() ? "on" : "off");
        props.setProperty("eos",
                showEndOfAccessSessionDialog.isSelected() ? "on" : "off");

        String text = requestAccessField.getText();

        // Blank or whitespace-only text removes the key, so load later sees null and empties the
        // area; other text is stored untrimmed.
        if (text.trim().length() == 0) {
            props.remove(TechProperties.PROP_RA_MSG);
        } else {
            props.setProperty(TechProperties.PROP_RA_MSG, text);
        }

        System.out.println("[LayoutPreferencesPanel] Saving windows size option: " + sizeBox.getSelectedIndex());

        // The index is stored as text; for example the 50 % entry is saved as "4".
        props.setProperty(TechProperties.PROP_WINDOW_SIZE,
                Integer.toString(sizeBox.getSelectedIndex()));
        props.setProperty(TechProperties.PROP_ZOOM,
                Integer.toString(zoomBox.getSelectedIndex()));

        // Dark mode takes effect in LocalProperties as soon as save runs, not through the
        // Properties argument.
        LocalProperties.setDarkMode(darkMode.isSelected());

        try {
            props.setProperty(TechProperties.PROP_DEFAULT_CONNECT,
                    Integer.toString(defaultConnectBox.getSelectedIndex()));
        } catch (Throwable t) {
            props.setProperty(TechProperties.PROP_DEFAULT_CONNECT, "0");
            t.printStackTrace();
        }

        try {
            props.setProperty(TechProperties.PROP_DROP_DELAY,
                    Integer.toString(northPanelDropDownDelay.getSelectedIndex()));
        } catch (Throwable t) {
            props.setProperty(TechProperties.PROP_DROP_DELAY, "1");
            t.printStackTrace();
        }

        try {
            // An index of -1, meaning no selection, matches no case and leaves the stored scaling
            // setting unchanged.
            switch (osScalingBox.getSelectedIndex()) {
                case 0:
                    LocalProperties.setJavaUIScaling(LocalProperties.YesNoDefault.AUTODETECT);
                    break;
                case 1:
                    LocalProperties.setJavaUIScaling(LocalProperties.YesNoDefault.YES);
                    break;
                case 2:
                    LocalProperties.setJavaUIScaling(LocalProperties.YesNoDefault.NO);
                    break;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            LocalProperties.setJavaUIScaling(LocalProperties.YesNoDefault.AUTODETECT);
        }

        // Also called from actionPerformed, so a restart from the scaling box stores the override
        // before the new process starts.
        saveScalingOverride();
    }

    /**
     * Stores the scaling box's choice straight to LocalProperties, as save() does for dark mode.
     */
    private void saveScalingOverride() {
        try {
            // Autodetect is stored as 0, which load reads back as no override.
            if (scalingBox.getSelectedIndex() == 0) {
                LocalProperties.setScalingPercentageOverride(0);
            } else {
                String item = String.valueOf(scalingBox.getSelectedItem());

                // For example "125 %" is cut to "125 " before the '%', trimmed and stored as 125.
                // An item without '%' leaves the stored override unchanged, and a parse failure
                // resets it to 0.
                if (item.contains("%")) {
                    item = item.substring(0, item.indexOf('%')).trim();
                    LocalProperties.setScalingPercentageOverride(Integer.parseInt(item));
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            LocalProperties.setScalingPercentageOverride(0);
        }
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        // Events fired while load sets the controls must not count as user edits.
        if (loading) {
            return;
        }

        // Runs before the restart checks, so dark mode and scaling changes count as edits even
        // when the user restarts later.
        super.contentChanged(true);

        // Dark mode needs a restart to take effect, so the user is asked whether to restart now.
        if (arg0.getSource() == darkMode) {
            // ask if we can restart now...

            boolean restartNow = SHGlassOptionPane.showOkCancelDialog(
                    SwingUtil.getRootPaneContainer(this),
                    Language.get("DARK_RESTART_M"),
                    Language.get("DARK_RESTART_T"),
                    ImageLoader.getImageIcon(TechnicianIcons.DARK_MODE_RESTART),
                    Language.get("RESTART_NOW"), Language.get("RESTART_LATER"));

            if (restartNow) {
                try {
                    // Only the dark mode value is written before the fork; other edits on this
                    // page are not saved on this path. The new process reads dark mode from
                    // LocalProperties.
                    LocalProperties.setDarkMode(darkMode.isSelected());
                    JWSystem.forkVirtualApp(JWSystem.getMyAppName(), null, null, false, true);
                    // Waits a second after forking the new instance before this one exits. If the
                    // fork or the sleep throws, the error is printed and the current application
                    // keeps running.
                    Thread.sleep(1000);
                    SafeSystem.exit(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (arg0.getSource() == scalingBox) {
            // ask if we can restart now...

            boolean restartNow = SHGlassOptionPane.showOkCancelDialog(
                    SwingUtil.getRootPaneContainer(this),
                    Language.get("DARK_RESTART_M"),
                    Language.get("DARK_RESTART_T"),
                    ImageLoader.getImageIcon(TechnicianIcons.DARK_MODE_RESTART),
                    Language.get("RESTART_NOW"), Language.get("RESTART_LATER"));

            // Same restart flow as dark mode, except that only the scaling override is written
            // first.
            if (restartNow) {
                try {
                    saveScalingOverride();
                    JWSystem.forkVirtualApp(JWSystem.getMyAppName(), null, null, false, true);
                    Thread.sleep(1000);
                    SafeSystem.exit(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean checkIfValid() {
        // No control can hold an invalid value, so the page always reports itself valid.
        return true;
    }
}
