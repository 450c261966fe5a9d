/*
 * Builds a details area with a button bar on top and a sliding container below, in which each view
 * button shows one panel that slides in from the left or right. setViewButtons stores parallel
 * arrays of buttons and panels, and initViewButtons builds one full-size SLConfig per panel, wires
 * the buttons into one ButtonGroup and a shared listener, and restores the previous selection by
 * identity. Clicks go through ViewButtonListener to handleViewSwitch and switchToNewView, which
 * track the shown view in currentConfig. The min and max toggles are kept mutually exclusive, and
 * each change of them is reported to the HierarchyPanelListener.
 */
package com.syrorio.shelp.tech.hierarchy.ui;

import aurelienribon.slidinglayout.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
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

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SHUI;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

public class AbstractDetailsPanel {

    private HierarchyPanelListener panelListener;
    /**
     * Keeps at most one view button selected; buttons are added once each and never removed here,
     * so buttons from earlier setViewButtons calls stay in the group.
     */
    private final ButtonGroup buttonGroup = new ButtonGroup();

    /**
     * Parallel to viewPanels and viewConfigs: button i shows panel i through config i.
     */
    private AbstractButton[] viewButtons;
    private JComponent[] viewPanels;
    private ViewButtonListener viewButtonListener = new ViewButtonListener();

    protected final JPanel rootComponent = new JPanel(new GridLayout(1, 1));
    protected final JPanel containerSingle = new JPanel();
    protected final SLPanel containerSliding = new SLPanel();

    protected JPanel buttonBar = new JPanel();
    protected JPanel buttonBarMiddle;
    private final JPanel viewsButtonPanel = new JPanel();
    protected JPanel buttonBarRight;

    private final MinMaxListener minMaxListener = new MinMaxListener();
    /**
     * Both toggles start unselected, so they start with the disabled-looking icon; setMinMaxIcon
     * swaps icons whenever their selection changes.
     */
    private final JToggleButton maxButton = new JToggleButton(ImageLoader.getImageIconDisabled("images/svg/technology/window-top.svg,12"));
    private final JToggleButton minButton = new JToggleButton(ImageLoader.getImageIconDisabled("images/svg/technology/window-bottom.svg,12"));

    private AbstractButton selectedView = null;


    public AbstractDetailsPanel(HierarchyPanelListener panelListener) {
        this.panelListener = panelListener;
    }

    public JPanel getRootComponent() {
        return rootComponent;
    }

    public AbstractButton[] getViewButtons() {
        return viewButtons;
    }

    public void setViewButtons(AbstractButton[] viewButtons, JComponent[] viewPanels) {
        // The same buttons in the same order (by equals) need no rebuild, and returning early
        // keeps the view that is currently shown.
        if (this.viewButtons != null && this.viewButtons.length == viewButtons.length && Arrays.equals(viewButtons, this.viewButtons)) {
            return;
        }

        // deselect previously defined buttons
        if (this.viewButtons != null) {
            for (AbstractButton b : this.viewButtons) {
                b.setSelected(false);
            }
        }

        // The index is looked up against the old viewButtons, so it must be read before the arrays
        // are replaced; for example, if the old third view was showing, index 2 yields the old
        // third button, which initViewButtons reselects if the new array contains it.
        int selectedIndex = getSelectedSLConfigIndex();
        AbstractButton selectedButton = null;
        if (selectedIndex >= 0) {
            selectedButton = this.viewButtons[selectedIndex];
        }

        this.viewButtons = viewButtons;
        this.viewPanels = viewPanels;

        initViewButtons(selectedButton);
    }

    /**
     * ButtonGroup has no contains check, so its elements are scanned by identity to avoid adding a
     * button twice when setViewButtons is called again with overlapping buttons.
     */
    private void addToButtonGroup(AbstractButton button) {
        Enumeration<AbstractButton> elements = buttonGroup.getElements();
        while (elements.hasMoreElements()) {
            if (elements.nextElement() == button) {
                return;
            }
        }
        buttonGroup.add(button);
    }

    /**
     * Needs viewPanels already set, because recreateViewConfigs sizes the configs from it; there
     * must be at least one button, and no more buttons than panels, since button i reads
     * viewConfigs[i].
     */
    protected void initViewButtons(AbstractButton selectedButton) {
        recreateViewConfigs();

        // draw view changing buttons
        boolean first = viewsButtonPanel.getComponentCount() == 0;
        viewsButtonPanel.removeAll();
        AbstractButton[] buttons = getViewButtons();
        SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(buttons);
        // Defaults to the first view; the loop below overrides this if the previous button is
        // among the new ones.
        currentConfig = viewConfigs[0];

        for (AbstractButton button : buttons) {
            addToButtonGroup(button);
            // Removing before adding leaves exactly one listener on a button reused across calls,
            // so a single click does not trigger two view switches.
            button.removeActionListener(viewButtonListener);
            button.addActionListener(viewButtonListener);
            viewsButtonPanel.add(button);
            SwingUtil.setHeight(button, getButtonHeight());
        }

        // mark selected if possible
        boolean selectionFound = false;
        for (int i = 0; i < buttons.length; i++) {
           AbstractButton button = buttons[i];
           if (selectedButton != null && selectedButton == button) {
               currentConfig = viewConfigs[i];
               button.setSelected(true);
               selectionFound = true;
           }
        }

        // Falls back to the first button when there was no previous selection or it is not among
        // the new buttons; currentConfig already points at viewConfigs[0] in that case.
        if (!selectionFound) {
            buttons[0].setSelected(true);
        }

        // Initializing jumps straight to currentConfig without any animation.
        containerSliding.initialize(currentConfig);

        viewsButtonPanel.revalidate();
        viewsButtonPanel.repaint();
    }

    protected int getButtonHeight() {
        // 23 pixels at base scale, scaled by the look and feel.
        return QuaneVikLookAndFeel.scale(23);
    }

    /**
     * initButtonBar must run before buttonBar is placed and measured; initSlidingConfigs reads
     * viewConfigs and viewPanels, so setViewButtons must already have run.
     */
    protected void initUI() {
        initButtonBar();

        containerSingle.setLayout(new BorderLayout());
        containerSingle.add(BorderLayout.NORTH, buttonBar);
        containerSingle.add(BorderLayout.CENTER, containerSliding);

        containerSingle.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        containerSliding.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

        initSlidingConfigs();
        // Keeps the details area from shrinking below the bar height plus 100 pixels of content.
        rootComponent.setMinimumSize(new Dimension(-1, buttonBar.getPreferredSize().height + 100));
    }

    protected void initButtonBar() {
        buttonBar.setLayout(new BorderLayout());
        buttonBar.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.DETAILS_CONTENT_BORDER));
        buttonBar.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

        viewsButtonPanel.setLayout(new GridLayout(1, 0));
        viewsButtonPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

        buttonBarMiddle = new JPanel(new FlowLayout());
        buttonBarMiddle.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        buttonBarMiddle.add(viewsButtonPanel);

        buttonBarRight = new JPanel(new FlowLayout());
        buttonBarRight.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

        GbPanel maxMinPanel = new GbPanel();

        maxMinPanel.add(maxButton, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        maxMinPanel.add(minButton, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        minButton.setContentAreaFilled(false);
        maxButton.setContentAreaFilled(false);

        maxButton.setMinimumSize(new Dimension(15, -1));
        minButton.setMinimumSize(new Dimension(15, -1));
        maxButton.setPreferredSize(new Dimension(15, -1));
        minButton.setPreferredSize(new Dimension(15, -1));

        maxButton.addActionListener(minMaxListener);
        minButton.addActionListener(minMaxListener);

        JPanel rightWrapper = new JPanel(new BorderLayout());
        rightWrapper.add(buttonBarRight, BorderLayout.WEST);
        // The min/max pair is always built and wired, but it is only added to the bar when this
        // switch is on.
        if(Switches.SH_detailsPanelMinMaxSupport)
            rightWrapper.add(maxMinPanel, BorderLayout.EAST);
        buttonBarRight.setBorder(SHBorderFactory.createMatteBorder(0, 0, 0, 1, SHUI.TRACK_LINE));
        buttonBar.add(buttonBarMiddle, BorderLayout.WEST);
        buttonBar.add(rightWrapper, BorderLayout.EAST);
    }

    public int getButtonBarHeight() {
        return buttonBar.getPreferredSize().height;
    }


    // if the user begins resizing the hierarchy panel and it was either at min or max, those states get removed, returning to normal
    public void userResizing() {
        setMinMax(false, false);
    }

    /**
     * Installs the tween manager that the sliding transitions need, then builds the configs and
     * shows the first view without animation.
     */
    private void initSlidingConfigs() {
        containerSliding.setTweenManager(SLAnimator.createTweenManager());
        currentConfig = viewConfigs[0];

        recreateViewConfigs();
        containerSliding.initialize(currentConfig);
    }

    private SLConfig[] viewConfigs;
    private SLConfig currentConfig;

    /**
     * Each config fills the whole container (one column, one row, no gap) with a single panel, so
     * changing configs replaces the visible panel; new objects are made on each call, so an older
     * currentConfig no longer matches any of them by identity.
     */
    private void recreateViewConfigs() {
        JComponent[] panels = viewPanels;
        viewConfigs = new SLConfig[panels.length];

        for (int i = 0; i < panels.length; i++) {
            viewConfigs[i] = new SLConfig(containerSliding)
                    .gap(0, 0)
                    .col(1.0f)
                    .row(1.0f)
                    .place(0, 0, panels[i]);
        }
    }

    /**
     * An index of -1 (current view not found) maps to the first view; any other index outside the
     * arrays throws.
     */
    protected void handleViewSwitch(int slConfigIndex) {
        if (slConfigIndex == -1) {
            slConfigIndex = 0;
        }

        switchToNewView(viewConfigs[slConfigIndex], viewPanels[slConfigIndex]);
    }

    /**
     * Matches the clicked button by identity; a source that is not in viewButtons does nothing.
     */
    protected void handleViewSwitch(AbstractButton source) {
        AbstractButton[] buttons = getViewButtons();
        for (int i = 0; i < buttons.length; i++) {
            if (source == buttons[i]) {
                switchToNewView(viewConfigs[i], viewPanels[i]);
            }
        }
    }

    public void setShowOnlyButtonBar(boolean showOnlyButtonBar) {
        // Hides only the sliding content; the button bar stays visible.
        containerSliding.setVisible(!showOnlyButtonBar);
    }


    /**
     * Identity lookup that returns -1 when the configs are not built yet or the config is not
     * among them.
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

    protected int getSelectedSLConfigIndex() {
        return getSLConfigIndex(currentConfig);
    }

    private void switchToNewView(SLConfig newConfig, Component myComponent) {
        if (currentConfig != newConfig) {
            // A higher target index slides the new panel in from the right and a lower one from
            // the left; for example, going from view 0 to view 2 compares 2 > 0 and picks RIGHT.
            SLSide mySide = getSLConfigIndex(newConfig) > getSLConfigIndex(currentConfig) ? SLSide.RIGHT : SLSide.LEFT;
            SLTransition trans = containerSliding.createTransition()
                    .push(new SLKeyframe(newConfig, 0.5f).setStartSide(mySide, myComponent));
            new DoTransition(trans).start();
            // Updated at once, not when the animation ends, so a quick second click compares
            // against the target view.
            currentConfig = newConfig;
        }
    }

    /**
     * Callers keep at most one flag true: MinMaxListener clears the other flag, and userResizing
     * clears both; the listener is told the resulting state even if nothing changed.
     */
    public void setMinMax(boolean min, boolean max)  {
        this.minButton.setSelected(min);
        this.maxButton.setSelected(max);
        setMinMaxIcon();
        panelListener.setDetailsPanelState(minButton.isSelected(), maxButton.isSelected());
    }

    /**
     * A selected toggle shows the normal icon and an unselected one shows the disabled-looking
     * icon.
     */
    private void setMinMaxIcon() {
        if(minButton.isSelected()) {
            minButton.setIcon(ImageLoader.getImageIcon("images/svg/technology/window-bottom.svg,12"));
        } else {
            minButton.setIcon(ImageLoader.getImageIconDisabled("images/svg/technology/window-bottom.svg,12"));
        }
        if(maxButton.isSelected()) {
            maxButton.setIcon(ImageLoader.getImageIcon("images/svg/technology/window-top.svg,12"));
        } else {
            maxButton.setIcon(ImageLoader.getImageIconDisabled("images/svg/technology/window-top.svg,12"));
        }
    }

    /**
     * Switches the view when one of the view buttons is clicked
     */
    class ViewButtonListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() instanceof AbstractButton) {
                handleViewSwitch((AbstractButton) e.getSource());
            }
        }
    }

    class MinMaxListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Pressing one toggle clears the other; for example, pressing max while min is
            // selected gives min=false, max=true, and pressing a selected toggle again deselects
            // it, giving false,false.
            if (e.getSource() == maxButton) {
                setMinMax(false, maxButton.isSelected());
            } else if (e.getSource() == minButton) {
                setMinMax(minButton.isSelected(), false);
           }
        }
    }
}
