package com.syrorio.shelp.tech.hierarchy.ui;

import aurelienribon.slidinglayout.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

import utils.swing.SwingUtil;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHScrollBarUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SHUI;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * The details panel in a details group panel. This has the view switching button
 * bar as well as the main contents. This is the base class with functionality for
 * both models with trees and models with tables of contents.
 */
public abstract class AbstractDetailsPanel {

    private HierarchyPanelListener panelListener;
    private final ButtonGroup buttonGroup = new ButtonGroup();
    private AbstractButton[] viewButtons;
    private JComponent[] viewPanels;

    private ViewButtonListener viewButtonListener = new ViewButtonListener();
    /** The no contents info panel shown when there are no contents. */
    protected NoContentsInfoPanel noContentsInfoPanel;
    /** The panel containing the main buttons and currently shown panel. */
    protected final JPanel mainContentsPanel = new JPanel(new GridLayout(1, 1));
    /** This panel contains both the button bar and the containerSliding panel.  */
    protected final JPanel containerSingle = new JPanel();
    /** Alternative to the CardLayout to show one panel at a time, but with transition
     * object, so you can move from one panel to another. */
    protected final SLPanel containerSliding = new SLPanel();

    // Button bar
    /** The button bar panel that will have a border line below it. */
    protected JPanel buttonBar = new JPanel();
    /** The buttonBarMiddle is showing the view buttons. */
    protected JPanel buttonBarMiddle;
    /** The panel containing the view switching buttons. */
    private final JPanel viewsButtonPanel = new JPanel();
    /** The panel on the right side of the buttonBarMiddle. */
    protected JPanel buttonBarRight;

    /** Listener for the minimize / maximize buttons. */
    private final MinMaxListener minMaxListener = new MinMaxListener();
    /** The button for maximizing the panel. */
    private final JToggleButton maxButton = new JToggleButton(ImageLoader.getImageIconDisabled(TechnicianIcons.ACCESS_WINDOW_TOP));
    /** The button for minimizing the panel. */
    private final JToggleButton minButton = new JToggleButton(ImageLoader.getImageIconDisabled(TechnicianIcons.ACCESS_WINDOW_BOTTOM));

    /** The selected view button. */
    private AbstractButton selectedView = null;

    // Sliding config
    /** Sliding configuration array. */
    private SLConfig[] viewConfigs;
    /** The current sliding config. */
    private SLConfig currentConfig;

    /**
     * Create the panel instance.
     * @param panelListener the listener for the panel events.
     */
    public AbstractDetailsPanel(HierarchyPanelListener panelListener) {
        // Every setMinMax call reports to this listener, so it has to be non-null before either
        // min/max button is used or userResizing is called.
        this.panelListener = panelListener;
    }

    /**
     * Get the root component of this panel.
     * @return the root generic JPanel for this whole accordion panel.
     */
    public JPanel getRootComponent() {
        // Null until initUI has run, because noContentsInfoPanel is only created there.
        return noContentsInfoPanel;
    }

    /**
     * @return the viewButtons
     */
    public AbstractButton[] getViewButtons() {
        return viewButtons;
    }

    /**
     * @param viewButtons the viewButtons to set
     */
    public void setViewButtons(AbstractButton[] viewButtons, JComponent[] viewPanels) {

        // don't do anything if you don't have to
        if (this.viewButtons != null && this.viewButtons.length == viewButtons.length
            && Arrays.equals(viewButtons, this.viewButtons))
        {
            return;
        }

        // unselect all buttons
        if (this.viewButtons != null) {
            for (AbstractButton b : this.viewButtons) {
                b.setSelected(false);
            }
        }

        // Read the selected index before the arrays are replaced, because it is looked up in the
        // old viewConfigs and must pick the old button.
        int selectedIndex = getSelectedSLConfigIndex();
        AbstractButton selectedButton = null;
        if (selectedIndex >= 0) {
            selectedButton = this.viewButtons[selectedIndex];
        }

        // set the new buttons
        this.viewButtons = viewButtons;
        this.viewPanels = viewPanels;

        // The old selected button is selected again only if the very same instance is in the new
        // array; otherwise the first view is selected.
        initViewButtons(selectedButton);
    }

    private void addToButtonGroup(AbstractButton button) {
        // Checks by identity so that a button kept across calls is not added to the group a second
        // time.
        Enumeration<AbstractButton> elements = buttonGroup.getElements();
        while (elements.hasMoreElements()) {
            if (elements.nextElement() == button) {
                return;
            }
        }
        buttonGroup.add(button);
    }

    /**
     * Initialize the view buttons by removing the old ones and creating the
     * new ones based on the new view button array.
     */
    protected void initViewButtons(AbstractButton selectedButton) {
        // Rebuilds the configs first so index i of viewConfigs matches index i of the new buttons
        // and panels. viewPanels must be at least as long as the buttons.
        recreateViewConfigs();

        boolean first = viewsButtonPanel.getComponentCount() == 0;
        viewsButtonPanel.removeAll();

        AbstractButton[] buttons = getViewButtons();

        ///////////////////
        // Create the segmented buttons.
        //
        SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(buttons);

        // current config should be none, so the first selection is put
        if (viewConfigs.length > 0) {
            currentConfig = viewConfigs[0];
        }

        for (AbstractButton button : buttons)
        {
            addToButtonGroup(button);

            // Remove before add, so a button reused from an earlier call keeps a single view
            // listener and switches the view only once per click.
            button.removeActionListener(viewButtonListener);
            button.addActionListener(viewButtonListener);
            viewsButtonPanel.add(button);

            // set height based on SHLF scale
            SwingUtil.setHeight(button, getButtonHeight());
        }

        boolean selectionFound = false;
        // Matched by identity. currentConfig is set from the same index, which keeps the visible
        // panel and the selected button in step.
        for (int i = 0; i < buttons.length; i++) {
            AbstractButton button = buttons[i];

            // set selected button
            if (selectedButton != null && selectedButton == button) {
                currentConfig = viewConfigs[i];
                button.setSelected(true);
                selectionFound = true;
            }
        }

        // nothing found, select the 0th
        if (!selectionFound && buttons.length > 0) {
            buttons[0].setSelected(true);
        }

        // Shows the chosen config at once without animation, so replacing the buttons never
        // slides.
        containerSliding.initialize(currentConfig);

        viewsButtonPanel.revalidate();
        viewsButtonPanel.repaint();
    }


    /**  @return the height you need for the view buttons. You can overwrite this value. */
    protected int getButtonHeight() {
        // 24 pixels before look-and-feel scaling.
        return QuaneVikLookAndFeel.scale(24);
    }

    protected void initUI() {
        noContentsInfoPanel = new NoContentsInfoPanel(getNoContentMessage(), null, false, false);
        noContentsInfoPanel.setNoContentsBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
        noContentsInfoPanel.setTitleColor(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
        noContentsInfoPanel.setContentsPanel(mainContentsPanel);

        // button bar for sliding out and in the panels
        initButtonBar();

        // view switching container, where you switch between the tree and table model, for example
        containerSingle.setLayout(new BorderLayout());
        containerSingle.add("North", buttonBar);
        containerSingle.add("Center", containerSliding);

        // containers colour
        containerSingle.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        containerSliding.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

        initSlidingConfigs();

        // Width -1 leaves only the height set. For example, a 30-pixel button bar and a scale of 1
        // give a minimum height of 130.
        mainContentsPanel.setMinimumSize(new Dimension(-1, buttonBar.getPreferredSize().height + SHLF.scale(100)));
    }

    protected void setHasContents(boolean hasContents) {
        noContentsInfoPanel.setHasContents(hasContents);
    }

    protected abstract String getNoContentMessage();

    /**
     * Init the button bar
     */
    protected void initButtonBar() {
        buttonBar.setLayout(new BorderLayout());
        MatteBorder matteBorder = SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.DETAILS_CONTENT_BORDER);
        Border buffer = SHBorderFactory.createEmptyBorder(1, 1, 1, 1);
        buttonBar.setBorder(SHBorderFactory.createCompoundBorder(matteBorder, buffer));
        buttonBar.setBackground(SHStyle.PANEL_BACKGROUND_DARK);

        // One row with as many equal-width columns as there are view buttons.
        viewsButtonPanel.setLayout(new GridLayout(1, 0));
        viewsButtonPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARK);
        viewsButtonPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 6, 0, 0));

        buttonBarMiddle = new JPanel(new ScaledFlowLayout());
        buttonBarMiddle.setBackground(SHStyle.PANEL_BACKGROUND_DARK);
        buttonBarMiddle.add(viewsButtonPanel);

        buttonBarRight = new JPanel(new ScaledFlowLayout());
        buttonBarRight.setBackground(SHStyle.PANEL_BACKGROUND_DARK);

        // Create min and max buttons
        //
        GbPanel maxMinPanel = new GbPanel();
        // Max button in row 0 above the min button in row 1, both stretched to fill their cells.
        maxMinPanel.add(maxButton, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        maxMinPanel.add(minButton, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        minButton.setContentAreaFilled(false);
        maxButton.setContentAreaFilled(false);
        // Width one pixel less than SHScrollBarUI.WIDTH; the height is -1.
        maxButton.setMinimumSize(new Dimension(SHScrollBarUI.WIDTH - 1, -1));
        minButton.setMinimumSize(new Dimension(SHScrollBarUI.WIDTH - 1, -1));
        maxButton.setPreferredSize(new Dimension(SHScrollBarUI.WIDTH - 1, -1));
        minButton.setPreferredSize(new Dimension(SHScrollBarUI.WIDTH - 1, -1));
        maxButton.addActionListener(minMaxListener);
        minButton.addActionListener(minMaxListener);

        JPanel rightWrapper = new JPanel(new BorderLayout());
        rightWrapper.add(buttonBarRight, BorderLayout.WEST);
        rightWrapper.add(maxMinPanel, BorderLayout.EAST);

        // Line between the actions panel and the min-max buttons
        buttonBarRight.setBorder(SHBorderFactory.createMatteBorder(0, 0, 0, 1, SHUI.TRACK_LINE));

        ////////////////////
        // Add the panels to the main button bar
        //
        buttonBar.add(buttonBarMiddle, BorderLayout.WEST);
        buttonBar.add(rightWrapper, BorderLayout.EAST);
    }

    public int getButtonBarHeight() {
        return buttonBar.getPreferredSize().height;
    }

    public void userResizing() {
        // Any manual resize clears both the minimized and maximized states and notifies the panel
        // listener.
        setMinMax(false, false);
    }

    /**
     * Initialize the containerSliding sliding panel with the necessary configs.
     */
    private void initSlidingConfigs() {
        containerSliding.setTweenManager(SLAnimator.createTweenManager());

        // viewConfigs must already exist here, so setViewButtons has to run before initUI; it is
        // also rebuilt on the next line.
        currentConfig = viewConfigs.length > 0 ? viewConfigs[0] : null;

        recreateViewConfigs();
        containerSliding.initialize(currentConfig);
    }

    /**
     * Recreates the sliding configs based on the view panels.
     * The view panels are the panels that show up in the center.
     */
    private void recreateViewConfigs() {
        JComponent[] panels = viewPanels;
        viewConfigs = new SLConfig[panels.length];

        // Add all the view panels to the containerSliding panel, but only one is visible at a time
        for (int i = 0; i < panels.length; i++) {
            // One config per panel, each filling the single cell with no gap. Only the current
            // config's panel is shown.
            viewConfigs[i] = (new SLConfig(containerSliding)).gap(0, 0).col(1f).row(1f).place(0, 0, panels[i]);
        }
    }


    /**
     * Dynamically switches to a new view.
     */
    protected void handleViewSwitch(AbstractButton source) {
        AbstractButton[] buttons = getViewButtons();
        // Buttons, viewConfigs and viewPanels are index-aligned; the source is matched by
        // identity.
        for (int i = 0; i < buttons.length; i++) {
            if (source == buttons[i]) {
                switchToNewView(viewConfigs[i], viewPanels[i]);
                notifyViewChange(source, viewPanels[i]);
            }
        }
    }

    protected void notifyViewChange(AbstractButton source, JComponent viewPanel) {
        // Do nothing by default. Do your stuff on the fly, when a view is changed.
    }

    public void setShowOnlyButtonBar(boolean showOnlyButtonBar) {
        containerSliding.setVisible(!showOnlyButtonBar);
    }

    /**
     * Get the index of the SLConfig in the configs array.
     *
     * @param config
     * @return -1 if not found, otherwise the index.
     */
    private int getSLConfigIndex(SLConfig config) {
        if (viewConfigs != null) {
            for (int i = 0; i < viewConfigs.length; i++) {
                if (viewConfigs[i] == config) {
                    return i;
                }
            }
        }

        return -1;
    }

    /** @return the currently selected SLConfig index. -1 if none selected. */
    protected int getSelectedSLConfigIndex() {
        return getSLConfigIndex(currentConfig);
    }


    /**
     * Sliding switcher for view panels.
     *
     * @param newConfig
     * @param myComponent
     */
    private void switchToNewView(SLConfig newConfig, Component myComponent) {
        if (currentConfig != newConfig) {
            // determine the side for the sliding switches
            SLSide mySide = getSLConfigIndex(newConfig) > getSLConfigIndex(currentConfig) ? SLSide.RIGHT : SLSide.LEFT;

            // Keyframe duration 0.5.
            SLTransition trans = containerSliding.createTransition().push(new SLKeyframe(newConfig, .5f).setStartSide(mySide, myComponent));
            (new DoTransition(trans)).start();
            // Updated as soon as the transition starts, so getSelectedSLConfigIndex already
            // returns the target while the slide is running.
            currentConfig = newConfig;
        }
    }

    ////////////////////
    // Minimize / Maximize listeners
    //

    /**
     * Set the min/max options
     * @param min
     * @param max
     */
    public void setMinMax(boolean min, boolean max) {
        minButton.setSelected(min);
        maxButton.setSelected(max);
        setMinMaxIcon();

        // notify on change, so you can do other visuals
        panelListener.setDetailsPanelState(minButton.isSelected(), maxButton.isSelected());
    }

    private void setMinMaxIcon() {
        // A selected toggle shows the normal icon and an unselected one shows the disabled icon.
        if (minButton.isSelected()) {
            minButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_WINDOW_BOTTOM));
        } else {
            minButton.setIcon(ImageLoader.getImageIconDisabled(TechnicianIcons.ACCESS_WINDOW_BOTTOM));
        }

        if (maxButton.isSelected()) {
            maxButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_WINDOW_TOP));
        } else {
            maxButton.setIcon(ImageLoader.getImageIconDisabled(TechnicianIcons.ACCESS_WINDOW_TOP));
        }
    }

    ////////////////////
    // Listeners
    //

    class ViewButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() instanceof AbstractButton) {
                handleViewSwitch((AbstractButton)e.getSource());
            }
        }
    }

    /** Listener for minimizing and maximizing the groups details panel. */
    class MinMaxListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {

            // Min and max exclude each other: selecting one always clears the other.
            if(e.getSource() == maxButton) {
                setMinMax(false, maxButton.isSelected());
            } else if(e.getSource() == minButton) {
                    setMinMax(minButton.isSelected(), false);
            }
        }
    }
}
