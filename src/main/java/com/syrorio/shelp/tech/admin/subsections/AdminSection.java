/*
 * Builds one admin tab by stacking its subsections as rows of a GbPanel, each wrapped with an
 * optional title row and given an alternating background, plus a filler row unless a subsection
 * claims all vertical space. Load, save, force-save, save-complete and tech-client calls are
 * passed to every subsection in array order. setupSaveListeners walks the component tree and
 * attaches one shared RequestSaveListener, and each of its callbacks forwards to
 * adminPanel.requestASave with a short tag naming the kind of change. setAdminPanel must run
 * before any watched component fires. setSectionCell must run before setIsValidAndComplete or
 * setLargeIcon, since both use the cell.
 */
package com.syrorio.shelp.tech.admin.subsections;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.subsections.serversettings.IgnoreKeyListenerTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import dortanix.jwutils.swing.JWAutomatable;

import utils.loggingframework.ui.LogMappingRepositoryUI;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.listui.AbstractListUI;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.sectionproperties.AllSectionsPanel;
import utils.swing.sectionproperties.Section;

/**
 * Class containing all the subsections in an admin tab
 */
public final class AdminSection implements Section {

    /**
     * Subsections are contained in a rootComponent which is a GBPanel so they
     * can stack below one another as easily as possible
     */
    protected GbPanel rootComponent = new GbPanel();

    /**
     * Sections contained in this admin section
     */
    protected SubSection[] subSections;

    /**
     * The name of this admin section
     */
    private String name;

    /**
     * The large icon for this admin section
     */
    private Icon largeIcon;

    /**
     * The cell in all sections panel for this admin sction
     */
    private AllSectionsPanel.SectionCell cell;

    /**
     * Light and dark colour variants for each sub section (alternating)
     */
    private static final Color LIGHT = SHStyle.PANEL_BACKGROUND_LIGHT, DARK = SHStyle.PANEL_BACKGROUND_MEDIUM;

    /**
     * The admin panel that's backing all this up
     */
    private AdminPanel adminPanel;

    /**
     * This will track if we're over-all valid rather it's displayed or not (i.e.
     * responding to all hiddebn subsections in this section)
     */
    private boolean hasError = false;

    /**
     * This single instance is attached to every watched component and handed to every subsection,
     * so all edits in this tab reach the same adminPanel; an event arriving before setAdminPanel
     * would throw a NullPointerException.
     */
    protected RequestSaveListener saveListener = new RequestSaveListener();

    /**
     * Each callback turns one kind of UI event into a save request tagged with its source, such as
     * "focus", "list" or "httpHeaders"; focusGained, keyTyped and keyPressed do nothing.
     */
    public class RequestSaveListener implements FocusListener, ActionListener, ChangeListener,
            AbstractListUI.ListChangeListner, KeyListener, LogMappingRepositoryUI.MappingsChangeListener {

        public void focusGained(FocusEvent e) {

        }

        @Override
        public void mappingsChanged() {
            adminPanel.requestASave("loggingui");
        }

        public void focusLost(FocusEvent e) {
            // Text components get both this focus listener and the key listener, so a single edit
            // can produce a "keyReleased" request and then a "focus" request.
            adminPanel.requestASave("focus");
        }

        public void actionPerformed(ActionEvent e) {
            adminPanel.requestASave("action");
        }

        public void stateChanged(ChangeEvent e) {
            adminPanel.requestASave("change");
        }

        public void listChanged(AbstractListUI source) {
            adminPanel.requestASave("list");
        }

        public void keyTyped(KeyEvent e) {

        }

        public void keyPressed(KeyEvent e) {

        }

        public void keyReleased(KeyEvent e) {

            // Fires once per released key, so typing a five-character value issues five requests.
            adminPanel.requestASave("keyReleased");

        }

        public void detailsChanged() {
            adminPanel.requestASave("details");
        }

        public void filtersChanged() {
            adminPanel.requestASave("filters");
        }

        public void techChanged() {
            adminPanel.requestASave("tech");
        }

        public void requestImmediateSave() {
            // Unlike the other callbacks, this one passes true as the second argument.
            adminPanel.requestASave("immediate", true);
        }

        public void techGroupChanged() {
            adminPanel.requestASave("techgroup");
        }

        /**
         * With forceSave true this issues a "force" request and then the ordinary "techgroup"
         * request, so two requests go out; with false, only the second.
         */
        public void techGroupChanged(boolean forceSave) {
            if (forceSave) {
                forceSave();
            }
            techGroupChanged();
        }

        public void httpHeadersChanged() {
            adminPanel.requestASave("httpHeaders");
        }

        public void authenticationServicesChanged() {
            adminPanel.requestASave("authServices");
        }

        /** Saves at once rather than after the usual delay. */
        public void forceSave() {
            adminPanel.requestASave("force", true);
        }

    }

    /**
     * Reports an empty child array and declines screenshots of its children.
     */
    class JWAutomatablePanel extends ColorPropagatingPanel implements JWAutomatable {

        @Override
        public boolean grabScreenShotsOfChildren() {
            return false;
        }

        @Override
        public Component[] getChildComponents() {
            Component[] out = {};
            return out;
        }

    }

    /**
     * initUI runs here, so rows are built and each subsection is linked to this section during
     * construction, while adminPanel and cell are still null.
     */
    public AdminSection(SubSection[] subSections, Icon largeIcon,
            String name) {
        this.subSections = subSections;
        this.largeIcon = largeIcon;
        this.name = name;
        initUI(subSections);
    }

    /**
     * The lone subsection's title becomes the section name, and initUI leaves out its title row
     * because the array has one element.
     */
    public AdminSection(SubSection subSection, Icon largeIcon) {
        this(new SubSection[]{subSection}, largeIcon, subSection.getTitle());
    }

    public void setAdminPanel(AdminPanel panel) {

        this.adminPanel = panel;

    }

    private void initUI(SubSection[] subSections) {

        // Rows alternate starting with DARK: index 0 DARK, 1 LIGHT, 2 DARK. This initial LIGHT is
        // kept only when the array is empty, in which case just the filler row is added, coloured
        // LIGHT.
        Color lastBackground = LIGHT;


        boolean onlyOneSubsection = subSections.length == 1;

        boolean pad = true;
        for (int i = 0; i < subSections.length; i++) {

            SubSection subSection = subSections[i];

            // Linking the section first lets contentChanged on the subsection reach
            // setIsValidAndComplete here.
            subSection.setSection(this);

            JLabel leftTitle = subSection.getLeftTitleLabel();

            leftTitle.setText(subSection.getTitle());

            leftTitle.setFont(SHStyle.mediumFont);

            JPanel titlePanel = new JPanel(new BorderLayout());
            titlePanel.add(leftTitle, BorderLayout.WEST);

            JLabel rightTitle = subSection.getRightTitleLabel();

            rightTitle.setFont(SHStyle.mediumFont);

            titlePanel.add(rightTitle, BorderLayout.EAST);

            // The right label is always added to the title row; it only gets text when the
            // subsection supplies a non-null right title.
            if (subSection.getRightTitle() != null) {
                rightTitle.setText(subSection.getRightTitle());
            }

            titlePanel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 0, 10));

            JPanel subSectionPanel = new ColorPropagatingPanel(new BorderLayout());

            if (!onlyOneSubsection) {
                subSectionPanel.add(titlePanel, BorderLayout.NORTH);
            }

            subSectionPanel.add(subSection.getRootComponent(), BorderLayout.CENTER);

            if (i % 2 == 0) {
                lastBackground = DARK;
            } else {
                lastBackground = LIGHT;
            }

            // The default padding border goes on before overrideBorderForSubSection is called, so
            // a subsection can replace it there.
            if (subSection.insertDefaultPadding()) {

                subSection.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(10, 15, 10, 15));

            }

            subSection.overrideBorderForSubSection();

            // Every row after the first gets a one-pixel light-grey top line that separates it
            // from the row above.
            if (i > 0) {

                subSectionPanel.setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));

            }

            subSectionPanel.setBackground(lastBackground);

            // Using the current component count as the row index puts each new row directly below
            // the ones already added.
            rootComponent.add(subSectionPanel, 0, rootComponent.getComponentCount(), 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

            // Once any subsection reports that it grabs all vertical space, no filler row is added
            // at the end.
            if (pad && subSection.grabAllVerticalSpace()) {
                pad = false;
            }

        }

        if (pad) {

            PaddyPanel paddy = new PaddyPanel();

            paddy.setBackground(lastBackground);

            // The filler is added last and keeps the colour of the final row; it passes 0 and 1000
            // where subsection rows pass 1 and 1.
            rootComponent.add(paddy, 0, rootComponent.getComponentCount(), 1, 1, 0, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        }

    }

    /**
     * A marker type, so setTechClient can tell the filler row apart from subsection rows.
     */
    class PaddyPanel extends JPanel {

    }

    /** True when one of this section's subsections is of the given class. */
    public boolean contains(Class<? extends SubSection> subSectionClass) {
        for (SubSection subSection : subSections) {
            // isInstance also matches subclasses of the given class.
            if (subSectionClass.isInstance(subSection)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows or hides one subsection together with its title row.
     */
    public void setSubSectionVisible(SubSection subSection, boolean visible) {
        subSection.getRootComponent().setVisible(visible);
        if (subSection.getRootComponent().getParent() != null) {
            // The parent is the row panel built in initUI, so hiding it also hides the title row
            // and the grey separator. Row colours are not recomputed here.
            subSection.getRootComponent().getParent().setVisible(visible);
        }
        rootComponent.revalidate();
    }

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

    public void setTechClient(TechClient techClient) {

        // Stripes are recomputed over visible rows only, so hidden rows do not break the
        // alternation. For rows A visible, B hidden, C visible: A gets DARK (count 0), B is
        // skipped, C gets LIGHT (count 1), and the filler then takes LIGHT. With no visible rows
        // the filler gets DARK.
        Color lastBackground = DARK;

        for (SubSection subSection : subSections) {
            subSection.setTechClient(techClient);
        }

        int count = 0;

        //need to do this to check padding panels etc
        for (int i = 0; i < rootComponent.getComponentCount(); i++) {

            Component component = rootComponent.getComponent(i);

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

    public void loadFrom(ServerConfig currentProperties) {
        for (SubSection subSection : subSections) {
            
            // A failure in one subsection is printed and does not stop the others from loading.
            try{
                    subSection.loadFrom(currentProperties);
            }catch(Throwable t){
                t.printStackTrace();
            }

            // Runs even when loading failed, and before the next subsection loads, so subsection i
            // checks its state while later subsections still hold their old values.
            subSection.checkEnabled();
        }

        
        
    }

    public void saveTo(ServerConfig currentProperties) {
        for (SubSection subSection : subSections) {
            // There is no catch here, so an exception stops the remaining subsections from saving.
            subSection.saveTo(currentProperties);
        }
    }

    public boolean forceSave() {
        for (SubSection subSection : subSections) {
            // Stops at the first subsection that answers true; later subsections are not asked.
            if (subSection.forceSave()) {
                return true;
            }
        }

        return false;
    }

    public void saveComplete(ServerConfig currentProperties) {

        for (SubSection subSection : subSections) {
            subSection.saveComplete(currentProperties);
        }

    }

    public boolean hasError() {
        return hasError;
    }

    public void setIsValidAndComplete(boolean isValid) {

        // hasError is kept separately from the cell, so it stays available even when the tab is
        // not displayed.
        hasError = !isValid;

        // showError receives isValid itself, not hasError, along with the localized "INCOMPLETE"
        // text.
        cell.showError(isValid, Language.get("INCOMPLETE"));

        cell.updateCell();
        cell.repaint();
    }

    public void setLargeIcon(ImageIcon largeIcon) {

        this.largeIcon = largeIcon;

        cell.updateCell();
        cell.repaint();

    }

    public Icon getErrorIcon() {
        // The icon is fetched from ImageLoader on every call.
        return ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16");
    }

    /**
     * Covers three kinds of component: those in rootComponent's tree, hidden components that
     * HiddenPanelContainer subsections keep outside that tree, and custom widgets each subsection
     * wires itself through setRequestSaveListener. Swing keeps duplicate listeners, so calling
     * this twice doubles every request.
     */
    public void setupSaveListeners() {
        setupSaveListeners(rootComponent);
        
        for (SubSection s:subSections){
            if (s instanceof HiddenPanelContainer){
                Component[] comps=((HiddenPanelContainer)s).getHiddenComponents();
                for (Component c:comps){
                    addSaveListenerTo(c);
                }
            }
            s.setRequestSaveListener(saveListener);
        }
        
    }
    /**
     * Buttons and sliders get action or change listeners, text fields get key and focus listeners,
     * and list UIs get list-change listeners. Tabbed panes, panels and scroll panes are descended
     * into, while labels and lists are skipped. The filler row is a JPanel with no children, so
     * descending into it adds nothing.
     */
    private void addSaveListenerTo(Component c){
            if (c instanceof JCheckBox) {

                ((JCheckBox) c).addActionListener(saveListener);

            } else if (c instanceof JComboBox) {

                ((JComboBox) c).addActionListener(saveListener);

            } else if (c instanceof AbstractButton) {

                ((AbstractButton) c).addActionListener(saveListener);

            } else if (c instanceof JTextComponent) {
               
                if (!(c instanceof IgnoreKeyListenerTextField)){//IgnoreKeyListenerTextField gets no save listeners
                    ((JTextComponent) c).addKeyListener(saveListener);
                    ((JTextComponent) c).addFocusListener(saveListener);
                }

            } else if (c instanceof JSlider) {

                ((JSlider) c).addChangeListener(saveListener);

            }else if (c instanceof JTabbedPane){

                // Every tab's component is walked.
                for (int i = 0; i < ((JTabbedPane)c).getTabCount(); i++)
                    setupSaveListeners(((JComponent)((JTabbedPane)c).getComponentAt(i)));

            }else if (c instanceof AbstractListUI){
                ((AbstractListUI)c).addListChangeListener(saveListener);
            } else if (c instanceof JLabel) {

                //ignore
            } else if (c instanceof JList) {

                //ignore
            } else if (c.getClass().toString().contains("ArrowedProgressBar")) {

                //ignore
            } else if (c instanceof JPanel){
                // Row panels are JPanels, so this recursion reaches title rows and subsection
                // contents.
                setupSaveListeners(((JComponent)c));
            }else if (c instanceof JScrollPane){
                // Only the scroll pane's view is handled; its scroll bars are not walked.
                addSaveListenerTo(((JScrollPane)c).getViewport().getView());
            }else {
                // Components that match no case get no listener and are only printed to standard
                // output.
                System.out.println("UNKOWN TYPE " + c + " " + c.getParent());
            }
    }
    /**
     * Looks only at direct children; deeper levels are reached because addSaveListenerTo calls
     * back into this method for panels and tabs.
     */
    public void setupSaveListeners(JComponent parent){                               

        for (Component c : parent.getComponents()) {

            addSaveListenerTo(c);

        }

    }

}
