/*
 * Builds one admin settings page from an ordered list of subsections and connects their controls
 * to automatic saving. initUI stacks each visible subsection in a shaded band, and a filler panel
 * takes any leftover height when no subsection does. The shared RequestSaveListener sends control
 * events to the AdminPanel as save requests, tagged with their kind. Load, save, visibility,
 * license and navigation calls go to every subsection in array order. Validation results go back
 * through this section to its sidebar cell. setAdminPanel must be called before controls fire
 * events, and setSectionCell before any validation or icon change.
 */
package com.syrorio.shelp.tech.admin.subsections;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.subsections.serversettings.IgnoreKeyListenerTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.listui.AbstractListUI;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;
import utils.swing.sectionproperties.AllSectionsPanel;
import utils.swing.sectionproperties.Section;
import utils.switches.oem.OEMSwitches;

public final class AdminSection implements Section {

    /**
     * Background shades for the bands. The pair depends on OEMSwitches.DARK_THEME, and bands
     * alternate between them, starting with DARK.
     */
    private static final Color LIGHT =
            !OEMSwitches.DARK_THEME ? SHStyle.PANEL_BACKGROUND_LIGHT :
                    SHStyle.PANEL_BACKGROUND_WHITE;

    private static final Color DARK =
            !OEMSwitches.DARK_THEME ? SHStyle.PANEL_BACKGROUND_MEDIUM :
                    UIManager.getColor("panel.background");

    protected GbPanel rootComponent = new GbPanel();

    /**
     * Fixed at construction. Every loop in this class walks it in this order, including the hidden
     * subsections.
     */
    protected SubSection[] subSections;

    private String name;

    private Icon largeIcon;

    private AllSectionsPanel.SectionCell cell;

    private AdminPanel adminPanel;

    /**
     * Holds the inverse of the last value passed to setIsValidAndComplete.
     */
    private boolean hasError = false;

    /**
     * Each subsection's contentChanged reaches setIsValidAndComplete and overwrites hasError. So
     * after this loop the flag and the cell show only the last subsection's result.
     */
    public void checkIsValid() {
        for (SubSection section : subSections) {
            section.checkEnabled();
            section.contentChanged(section.checkIfValid());
        }
    }

    /**
     * One shared instance passes every kind of control event to the AdminPanel as a save request.
     * The string tag names the source. adminPanel must already be set, or these calls dereference
     * null.
     */
    public class RequestSaveListener implements ActionListener, FocusListener,
                                                KeyListener, ChangeListener,
                                                AbstractListUI.ListChangeListner {

        public void focusGained(FocusEvent focusEvent) {

        }

        /**
         * Text fields request a save when they lose focus or a key is released. Focus gain and key
         * typed/pressed do nothing, so each keystroke gives a single request.
         */
        public void focusLost(FocusEvent focusEvent) {
            adminPanel.requestASave("focus");
        }

        public void actionPerformed(ActionEvent actionEvent) {
            adminPanel.requestASave("action");
        }

        public void stateChanged(ChangeEvent changeEvent) {
            adminPanel.requestASave("change");
        }

        public void listChanged(AbstractListUI source) {
            adminPanel.requestASave("list");
        }

        public void keyTyped(KeyEvent keyEvent) {

        }

        public void keyPressed(KeyEvent keyEvent) {

        }

        public void keyReleased(KeyEvent keyEvent) {
            adminPanel.requestASave("keyReleased");
        }

        public void detailsChanged() {
            adminPanel.requestASave("details");
        }

        public void filtersChanged() { adminPanel.requestASave("filters"); }
        /**
         * When forceSave is true, the AdminPanel's forceSave runs before the ordinary tagged
         * request is queued.
         */
        public void techChanged(boolean forceSave) {
            if (forceSave) {
                forceSave();
            }
            adminPanel.requestASave("tech");
        }
        public void statusPageChanged() { adminPanel.requestASave("statusPage"); }

        /**
         * The only request made with the extra true argument.
         */
        public void requestImmediateSave() {
            adminPanel.requestASave("immediate", true);
        }

        public void techGroupChanged(boolean forceSave) {
            if (forceSave) {
                forceSave();
            }
            adminPanel.requestASave("techgroup");
        }

        public void techRestrictionsChanged() {
            adminPanel.requestASave("techRestrictions");
        }

        public void httpHeadersChanged() {
            adminPanel.requestASave("httpHeaders");
        }

        public void forceSave() { adminPanel.forceSave(); }
        public void disableSaves() { adminPanel.disableSaves(); }
        public void enableSaves() { adminPanel.enableSaves(); }
        public void authenticationServicesChanged() {
            adminPanel.requestASave("authServices");
        }

        public void enterpriseChanged() {
            adminPanel.requestASave("enterprise");
        }
    }

    /**
     * Field initialisers run before the constructor body, so this exists before initUI or
     * setupSaveListeners can use it.
     */
    protected RequestSaveListener saveListener = new RequestSaveListener();


    public AdminSection(SubSection[] subSections, Icon largeIcon, String name) {
        this.subSections = subSections;
        this.largeIcon = largeIcon;
        this.name = name;
        initUI(subSections);
    }

    /**
     * Convenience for a single-subsection page. The section name is taken from the subsection's
     * title.
     */
    public AdminSection(SubSection subSection, Icon largeIcon) {
        this(new SubSection[]{ subSection }, largeIcon, subSection.getTitle());
    }

    public void setAdminPanel(AdminPanel panel) {
        this.adminPanel = panel;
    }

    /**
     * Can be rerun: it clears the panel first and rebuilds from the current visibility of each
     * subsection.
     */
    private void initUI(SubSection[] subSections) {
        this.rootComponent.removeAll();
        Color lastBackground = LIGHT;
        // With one subsection the title panel is built but not added, so the page shows no inner
        // heading.
        boolean onlyOneSubsection = subSections.length == 1;
        // Stays true until a visible subsection asks for all the vertical space, and decides
        // whether the filler panel is added.
        boolean pad = true;

        for (SubSection ss : subSections) {
            // Runs for hidden subsections too, so their validation calls still reach this section.
            ss.setSection(this);
            if (ss.getRootComponent().isVisible()) {
                JLabel leftTitle = ss.getLeftTitleLabel();
                leftTitle.setText(ss.getTitle());
                leftTitle.setFont(SHStyle.largeFont);
                JPanel titlePanel = new JPanel(new BorderLayout());
                titlePanel.add(leftTitle, BorderLayout.WEST);
                JLabel rightTitle = ss.getRightTitleLabel();
                rightTitle.setFont(SHStyle.largeFont);
                titlePanel.add(rightTitle, BorderLayout.EAST);
                if (ss.getRightTitle() != null) {
                    rightTitle.setText(ss.getRightTitle());
                }
                titlePanel.setBorder(SHBorderFactory.createEmptyBorder(10,
                        10, 0, 10));
                JPanel subSectionPanel =
                        new ColorPropagatingPanel(new BorderLayout());
                if (!onlyOneSubsection) {
                    subSectionPanel.add(titlePanel, BorderLayout.NORTH);
                }
                subSectionPanel.add(ss.getRootComponent(), BorderLayout.CENTER);
                // Shade comes from how many panels are already present. An even count gives DARK,
                // so the first band is DARK, the second LIGHT, and so on.
                if (this.rootComponent.getComponentCount() % 2 == 0) {
                    lastBackground = DARK;
                } else {
                    lastBackground = LIGHT;
                }
                // The default padding is set first so that overrideBorderForSubSection can replace
                // it afterwards.
                if (ss.insertDefaultPadding()) {
                    ss.getRootComponent()
                            .setBorder(SHBorderFactory.createEmptyBorder(10, 15, 10, 15));
                }
                ss.overrideBorderForSubSection();
                // Every band except the first gets a one-pixel top line that separates it from the
                // band above.
                if (this.rootComponent.getComponentCount() > 0) {
                    subSectionPanel.setBorder(SHBorderFactory
                            .createMatteBorder(1, 0, 0, 0,
                                    SHStyle.BORDER_COLOR));
                }
                subSectionPanel.setBackground(lastBackground);
                // The row index is the current component count, so bands stack in array order.
                // Only subsections that grab vertical space get a vertical weight of 1.
                this.rootComponent.add(subSectionPanel,
                        0, this.rootComponent.getComponentCount(), 1, 1,
                        1, ss.grabAllVerticalSpace() ? 1 : 0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH);
                if (pad && ss.grabAllVerticalSpace()) {
                    pad = false;
                }
            }
        }
        // With no band taking spare height, the weighted filler sits below the bands and keeps
        // them at the top. It shares the last band's shade.
        if (pad) {
            PaddyPanel paddy = new PaddyPanel();
            paddy.setBackground(lastBackground);
            rootComponent.add(paddy,
                    0, this.rootComponent.getComponentCount(), 1, 1,
                    0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        }
        this.rootComponent.revalidate();
    }

    /**
     * Marker type so that setTechClient can tell the filler apart from subsection bands.
     */
    class PaddyPanel extends JPanel {}

    public Icon getLargeIcon() {
        return largeIcon;
    }

    public String getSectionName() {
        return name;
    }

    public JComponent getRootComponent() {
        return rootComponent;
    }

    public void setSectionCell(AllSectionsPanel.SectionCell cell) {
        this.cell = cell;
    }

    /**
     * After passing the client on, it recolours the bands. The count covers only visible
     * non-filler components, so the shades alternate DARK, LIGHT, and so on. The filler takes the
     * shade of the band just before it.
     */
    public void setTechClient(TechClient client) {
        Color lastBackground = DARK;
        for (SubSection subSection : subSections) {
            subSection.setTechClient(client);
        }
        int count = 0;
        for (int i=0;i<this.rootComponent.getComponentCount();i++) {
            Component component = this.rootComponent.getComponent(i);
            if (component instanceof PaddyPanel) {
                component.setBackground(lastBackground);
            } else if (component.isVisible()) {
                if (count % 2 == 0) {
                    lastBackground = DARK;
                } else {
                    lastBackground = LIGHT;
                }
                count++;
                component.setBackground(lastBackground);
            } else if (component instanceof PaddyPanel) {

            }
        }
    }

    /**
     * A failure in one subsection is printed and skipped, so the others still load. checkEnabled
     * runs for every subsection either way.
     */
    public void loadFrom(ServerConfig currentProperties) {
        for (SubSection section : subSections) {
            try {
                section.loadFrom(currentProperties);
            } catch(Throwable t) {
                t.printStackTrace();
            }
            section.checkEnabled();
        }
    }

    public void saveTo(ServerConfig currentProperties) {
        for (SubSection section : subSections) {
            section.saveTo(currentProperties);
        }
    }

    public void saveComplete(ServerConfig currentProperties) {
        for (SubSection section : subSections) {
            section.saveComplete(currentProperties);
        }
    }

    public boolean hasError() {
        return hasError;
    }

    /**
     * Needs setSectionCell to have been called, because the cell is used without a null check.
     */
    public void setIsValidAndComplete(boolean isValid) {
        hasError = !isValid;
        cell.showError(isValid, Language.get("INCOMPLETE"));
        cell.updateCell();
        cell.repaint();
    }

    public void setLargeIcon(Icon largeIcon) {
        this.largeIcon = largeIcon;
        cell.updateCell();
        cell.repaint();
    }

    public void switchedTo() {
        for (SubSection s : subSections) {
            s.switchedTo();
        }
    }

    public void switchedAway() {
        for (SubSection s : subSections) {
            s.switchedAway();
        }
    }

    /**
     * Walks the visible component tree and then each HiddenPanelContainer's extra components,
     * which are not in that tree. Swing keeps duplicate listener registrations, so each further
     * call adds another save request per event.
     */
    public void setupSaveListeners() {
        setupSaveListeners(rootComponent);
        for (SubSection s : subSections) {
            if (s instanceof HiddenPanelContainer) {
                Component comps[] = ((HiddenPanelContainer)s).getHiddenComponents();
                for (Component c : comps) {
                    addSaveListenerTo(c);
                }
            }
            // Lets a subsection make its own save requests, for example through detailsChanged or
            // techChanged.
            s.setRequestSaveListener(saveListener);
        }

    }

    /**
     * The checks run in order, so the first matching type decides. Containers are searched
     * recursively, and any type not listed gets no listener.
     */
    private void addSaveListenerTo(Component c) {
        if (c == null) {
            return;
        }
        if (c instanceof JCheckBox) {
            ((JCheckBox) c).addActionListener(saveListener);
        } else if (c instanceof JComboBox) {
            ((JComboBox) c).addActionListener(saveListener);
        } else if (c instanceof AbstractButton) {
            ((AbstractButton) c).addActionListener(saveListener);
        } else if (c instanceof JTextComponent) {
            // Text fields of this type get neither the key listener nor the focus listener.
            if (!(c instanceof IgnoreKeyListenerTextField)) {
                c.addKeyListener(saveListener);
                c.addFocusListener(saveListener);
            }
        } else if (c instanceof JSlider) {
            ((JSlider) c).addChangeListener(saveListener);
        } else if (c instanceof JTabbedPane) {
            // Only the children of each tab component are visited, not the tab component itself.
            JTabbedPane pane = (JTabbedPane) c;
            for (Component child : pane.getComponents()) {
                if (child instanceof JComponent) {
                    setupSaveListeners((JComponent) child);
                }
            }
        } else if (c instanceof AbstractListUI) {
            ((AbstractListUI) c).addListChangeListener(saveListener);
        } else if (c instanceof JLabel) {
            // no-op;
        } else if (c instanceof JList) {
        } else if (c.getClass().toString().contains("ArrowedProgressBar")) {
            // no listener is added here
        } else if (c instanceof JPanel) {
            // Panels are searched through their children, so nested forms are covered at any
            // depth.
            setupSaveListeners((JComponent)c);
        } else if (c instanceof JScrollPane) {
            // Only the scroll pane's view is visited. A null view is ignored by the check at the
            // top.
            addSaveListenerTo(((JScrollPane)c).getViewport().getView());
        }
    }


    /**
     * Discovers all components held under the given parent that should have
     * a listener added to save any content / setting changes it may have
     * to the settings, and adds the listeners.
     *
     * @param parent Parent JComponent.
     */
    public void setupSaveListeners(JComponent parent) {
        for (Component c : parent.getComponents()) {
            addSaveListenerTo(c);
        }
    }

    /**
     * initUI skips invisible subsections, so changing visibility requires a full rebuild, which
     * also reshades the bands.
     */
    public void setSubSectionVisible(SubSection subSection, boolean visible) {
        subSection.getRootComponent().setVisible(visible);
        initUI(this.subSections);
    }

    public void scrollTo(SubSection section) {
        // Deferred to the event dispatch thread, behind events already queued, so positions are
        // read later than the call.
        SwingUtilities.invokeLater(() -> {
            JScrollPane pane = (JScrollPane) SwingUtilities
                    .getAncestorOfClass(JScrollPane.class, section.getRootComponent());
            // Nothing happens if the subsection is not inside a scroll pane.
            if (pane == null) {
                return;
            }
            Point point =
                    SwingUtilities.convertPoint(section.getRootComponent(), 0, 0,
                            pane.getViewport());
            // The subsection's top-left corner is converted to viewport coordinates. A 100-by-100
            // area at that y is then made visible, which brings the subsection's top into view.
            pane.getViewport().scrollRectToVisible(new Rectangle(0, point.y, 100, 100));
        });
    }

    /**
     * Needs an exact class match, so a subclass of the requested type is not found. Returns the
     * first match, or null.
     */
    public SubSection getSection(Class<? extends SubSection> section) {
        for (SubSection subSection : subSections) {
            if (subSection.getClass().equals(section)) {
                return subSection;
            }
        }
        return null;
    }

    /**
     * Every subsection is told, including hidden ones.
     */
    public void notifyLicenseChange(LicenseSet licenseSet) {
        for (SubSection subSection : subSections) {
            subSection.licenseChanged(licenseSet);
        }
    }
}
