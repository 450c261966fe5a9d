/*
 * Edits one located alert through five views that slide in and out of a single container: a
 * summary page, then editors for trigger and reset conditions, target machines, trigger actions
 * and reset actions. The constructor builds every view once and turns each into a sliding layout
 * config. Each switch pushes the chosen config in from the right or the left, depending on the
 * order of the views. initInfoPanelWith must run before any summary refresh or save, because it
 * stores the alert that both of those read. It also fills each editor. saveConfiguredAlert reads
 * the editors back into that same alert.
 */
package com.syrorio.shelp.tech.alerts.alerts.details;

import aurelienribon.slidinglayout.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.AlertLocation;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.alertlocs.AllMachinesAloc;
import com.syrorio.shelp.proxy.types.alertlocs.MachineFilterAloc;
import com.syrorio.shelp.proxy.types.alerts.BasicAlert;
import com.syrorio.shelp.proxy.types.filters.CombinedMachineFilter;
import com.syrorio.shelp.proxy.types.filters.Filter;
import com.syrorio.shelp.proxy.types.filters.MachineFilter;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.alerts.AlertIcons;
import com.syrorio.shelp.tech.alerts.alerts.AlertDetailsPanel;
import com.syrorio.shelp.tech.alerts.alerts.details.triggers.TriggersListPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.ui.SelectTargetComponent;
import utils.swing.SwingUtil;
import utils.swing.components.AlertGradientPanel;
import utils.swing.components.JEditableLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.ScalingUtil;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.FadeOnHoverPanel;
import utils.swing.layout.GbPanel;

public class AlertConfigPanel extends GbPanel {
  
  
  
  
  /**
   * Set only by initInfoPanelWith. The BackContentPanel buttons, updateSummaries and
   * getConfiguredAlert all dereference it, so an alert must be loaded before any of them runs.
   */
  private LocatedAlert alert;
  private AlertDetailsPanel detailsPanel;
  /**
   * Hosts every view. Each config in viewConfigs places one view so that it fills this container
   * on its own.
   */
  protected SLPanel containerSliding = new SLPanel();
  /**
   * Parallel to viewPanels by index: 0 summary, 1 triggers and resets, 2 machines, 3 trigger
   * actions, 4 reset actions. switchToNewView compares these indices to choose the slide
   * direction.
   */
  private SLConfig[] viewConfigs;
  private JComponent[] viewPanels;
  private GbPanel summaryPanel;
  private JEditableLabel title = new JEditableLabel(true);
  private JLabel alertIconLabel;
  private AlertTriggersPanel alertTriggersPanel;

  /**
   * initMachinesPanel replaces this instance before the views are built. switchToNext therefore
   * matches against the replacement, which is the one wrapped in a view.
   */
  private GbPanel contentMachines = new GbPanel(new ScaledInsets(3, 3, 3, 3));

  private AlertMachinePickerPanel machinePickerPanel;
  private GbPanel triggerActionsPanel;
  private GbPanel resetActionsPanel;

  /**
   * Action target editors. Each is loaded from the alert's trigger or reset target in
   * initInfoPanelWith and read back in saveConfiguredAlert.
   */
  private SelectTargetComponent triggerActionsUI;
  private SelectTargetComponent resetActionsUI;

  
  /**
   * Builds one single-cell config per view, with no gaps and one row and one column of weight 1,
   * so the placed view fills the container. It then shows view 0. Setting currentConfig here gives
   * the first switch an index to compare against.
   */
  protected void initSlidingConfigs() {
    JComponent[] panels = getViewPanels();
    viewConfigs = new SLConfig[panels.length];
    for (int i = 0; i < panels.length; i++) {
      viewConfigs[i] = new SLConfig(containerSliding)
          .gap(0, 0)
          .col(1f)
          .row(1f)
          .place(0, 0, panels[i]);
    }
    // The transitions created later in switchToNewView animate through this tween manager.
    containerSliding.setTweenManager(SLAnimator.createTweenManager());
    containerSliding.initialize(viewConfigs[0]);
    currentConfig = viewConfigs[0];
  }


  /**
   * Builds the views lazily and caches them. The summary, machines and action panels are created
   * before the triggers panel. The order of the returned array fixes the indices that the switchTo
   * methods use. Only the reset actions view passes isLast, so its forward button reads as done.
   */
  private JComponent[] getViewPanels() {
    if (viewPanels != null)
      return viewPanels;
    initSummaryPanel();
    initMachinesPanel();
    initTriggerActionsPanel();
    initResetActionsPanel();
    alertTriggersPanel = new AlertTriggersPanel(detailsPanel);
    JScrollPane summaryScoller = new JScrollPane(summaryPanel);
    summaryScoller.setBorder(SHBorderFactory.createEmptyBorder());
    viewPanels = new JComponent[] { summaryScoller,
        new BackContentPanel(alertTriggersPanel.getRootComponent(), 
            Language.get("ALERT_TRIGGERS_TITLE"), Language.get("ALERT_TRIGGERS_DESC")),
        new BackContentPanel(contentMachines, 
            Language.get("ALERT_MACHINES_TITLE"), 
            Language.get("MACHINE_PICKER_DESCRIPTION_ALERTS")),
        new BackContentPanel(triggerActionsPanel, 
            Language.get("ALERT_TRIGGER_ACTIONS_TITLE"), Language.get("ALERT_TRIGGER_ACTIONS_DESC")),
        new BackContentPanel(resetActionsPanel, 
            Language.get("ALERT_RESET_ACTIONS_TITLE"), Language.get("ALERT_RESET_ACTIONS_DESC"), true) };
    return viewPanels;
  }

  /**
   * Matches the editor content by identity and moves one step along the chain triggers, machines,
   * trigger actions, reset actions, and then back to the summary. Content that matches none of
   * these leaves the view unchanged.
   */
  private void switchToNext(JComponent currentContentPanel) {
    if (currentContentPanel == alertTriggersPanel.getRootComponent()) {
      switchToConfigureMachines();
    }
    else if (currentContentPanel == contentMachines) {
      switchToConfigureTriggerActions();
    }
    else if (currentContentPanel == triggerActionsPanel) {
      switchToConfigureResetActions();
    }
    else if (currentContentPanel == resetActionsPanel) {
      switchToSummary();
    }
  }

  /**
   * Wraps one editor below a header row. The header holds a back button, the title with an
   * optional description, and a next or done button. Both buttons share this class as their one
   * listener.
   */
  class BackContentPanel extends JPanel implements ActionListener {
    private JComponent content;
    private JButton backButton;
    private JButton nextButton;
    private String description;
    private String title;
    private boolean isLast;

    public BackContentPanel(JComponent content, String title, String description) {
      this(content, title, description, false);
    }

    public BackContentPanel(JComponent content, String title, String description, boolean isLast) {
      super(new BorderLayout());
      this.isLast = isLast;
      this.description = description;
      this.content = content;
      this.title = title;
      initUI();
    }

    private void initUI() {
      if (isLast)
        nextButton = new JButton(Language.get("DONE"));
      else
        nextButton = new JButton(Language.get("NEXT"));
      backButton = new JButton(Language.get("ALERT_BACK"));
      nextButton.setFont(SHStyle.smallerFont);
      backButton.setFont(SHStyle.smallerFont);
      JLabel titleLabel = new JLabel(title);
      titleLabel.setFont(SHStyle.largeFont);
      GbPanel topPanel = new GbPanel();
      topPanel.setBackground(Color.white);
      topPanel.setBorder(SHBorderFactory.createCompoundBorder(
          SHBorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
          SHBorderFactory.createEmptyBorder(0, 5, 0, 5)));
      GbPanel titlePanel = new GbPanel();
      titlePanel.setBackground(Color.white);
      titlePanel.add(titleLabel, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
          new Insets(10, 3, 5, 3));
      
      // With a null description, only the title appears in the header.
      if (description != null) {
        JLabel descriptionLabel = new JLabel(description);
        descriptionLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        titlePanel.add(descriptionLabel, 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 3, 5, 3));
      }
      topPanel.add(backButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 3, 5, 3));
      topPanel.add(titlePanel, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
          new Insets(0, 3, 0, 3));
      topPanel.add(nextButton, 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 3, 5, 3));
      add(topPanel, BorderLayout.NORTH);
      add(content, BorderLayout.CENTER);
      backButton.addActionListener(this);
      nextButton.addActionListener(this);
    }

    /**
     * Refreshes every summary label from the current alert before switching. Whichever button is
     * pressed, the summary page therefore already shows current values by the time it is shown
     * again. The cast throws ClassCastException if the alert's Alert is not a BasicAlert.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      // Back always returns to the summary. Next or done follows the fixed chain in switchToNext.
      BasicAlert ba = (BasicAlert)alert.getAlert();
      updateSummaries(ba);
      summaryPanel.repaint();
      if (e.getSource() == backButton) {
        switchToSummary();
      }
      else {
        switchToNext(content);
      }
    }
  }


  /**
   * Puts the trigger action editor in a borderless scroll pane that fills the panel inside 3-pixel
   * insets. initResetActionsPanel does the same for the reset editor.
   */
  private void initTriggerActionsPanel() {
    triggerActionsUI = new SelectTargetComponent(Language.DEFLANG, detailsPanel, SHStyle.INSTANCE, true);
    JScrollPane pane = new JScrollPane(triggerActionsUI.getComponent());
    pane.setBorder(SHBorderFactory.createEmptyBorder());
    triggerActionsPanel = new GbPanel();
    triggerActionsPanel.add(pane, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, 
        GridBagConstraints.BOTH, new Insets(3, 3, 3, 3));
  }  
  
  private void initResetActionsPanel() {
    resetActionsUI = new SelectTargetComponent(Language.DEFLANG, detailsPanel, SHStyle.INSTANCE, true);
    JScrollPane pane = new JScrollPane(resetActionsUI.getComponent());
    pane.setBorder(SHBorderFactory.createEmptyBorder());

    resetActionsPanel = new GbPanel();
    resetActionsPanel.add(pane, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, 
        GridBagConstraints.BOTH, new Insets(3, 3, 3, 3));
  }


  /**
   * The picker receives machineModel, so the constructor has to assign that field before initUI
   * builds the views.
   */
  private void initMachinesPanel() {
    contentMachines = new GbPanel(new ScaledInsets(3, 3, 3, 3));
    machinePickerPanel = new AlertMachinePickerPanel(detailsPanel, machineModel);
    contentMachines.add(machinePickerPanel.getRootComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, 
        GridBagConstraints.BOTH);
  }


  /**
   * Draws a 1-pixel light gray line along the top with padding inside it. It returns the component
   * so it can be used inline, as it is for the filler panel in initSummaryPanel.
   */
  private JComponent setPanelBorder(JComponent comp) {
    comp.setBorder(
        SHBorderFactory.createCompoundBorder(
            SHBorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY),
            SHBorderFactory.createEmptyBorder(4, 5, 0, 5)));
    return comp;
  }

  private void setPanelLight(JComponent comp) {
    comp.setBackground(Color.white);
  }

  /**
   * smaller selects the lighter description style, and otherwise the darker heading style. Both
   * styles center the text.
   */
  private JLabel createTitleLabel(JLabel jl, boolean smaller) {
    if (smaller) {
      jl.setFont(SHStyle.normalFont);
      jl.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    }
    else {
      jl.setFont(SHStyle.mediumFont);
      jl.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
    }
    jl.setHorizontalAlignment(JLabel.CENTER);
    return jl;
  }
  
  /**
   * Registers the label in labelsList so that all row titles share one width. The text is a
   * translation key, not display text.
   */
  private JLabel summaryLabel(String text, String icon) {
    SummaryLabel jl = new SummaryLabel();
    jl.setText(Language.get(text));
    jl.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    jl.setIcon(ImageLoader.getImageIcon(icon));
    labelsList.add(jl);
    return jl;
  }

  
  /**
   * Same as the two-argument version, except the icon is composed from a main icon with a small
   * overlay icon.
   */
  private JLabel summaryLabel(String text, String icon, String overlay) {
    SummaryLabel jl = new SummaryLabel();
    jl.setText(Language.get(text));
    jl.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    jl.setIcon(ImageLoader.getImageIcon(Icons.overlay(icon, overlay)));
    
    labelsList.add(jl);
    return jl;
  }
  
  /**
   * initSummaryPanel replaces this list, so only the row titles created during that call take part
   * in the shared width.
   */
  ArrayList<SummaryLabel> labelsList = new ArrayList<>();
  private JComponent[] configureButtons;
  
  /**
   * Shows a hand cursor while hovering. On release it opens the editor for the clicked summary.
   * The trigger and reset summaries both open view 1, because that view edits both kinds of
   * condition.
   */
  private MouseListener summaryLabelMouseListener = new MouseAdapter() {
    public void mouseEntered(MouseEvent e) {
      ((JLabel)e.getSource()).setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
    }
    
    public void mouseExited(MouseEvent e) {
      ((JLabel)e.getSource()).setCursor(java.awt.Cursor.getDefaultCursor());
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
      if (e.getSource() == triggerSummary) {
        switchToConfigureTriggersAndResets();
      }
      else if (e.getSource() == resetSummary) {
        switchToConfigureTriggersAndResets();
      }
      else if (e.getSource() == machinesSummary) {
        switchToConfigureMachines();        
      }
      else if (e.getSource() == triggerActionsSummary) {
        switchToConfigureTriggerActions();
      }
      else if (e.getSource() == triggerResetsSummary) {
        switchToConfigureResetActions();        
      }
    }
  };
  private JLabel[] summaryLabels;
  private JLabel triggersTitle;
  private JLabel resetsTitle;
  private JLabel machinesTitle;
  private JLabel triggerActionTitle;
  private JLabel resetActionTitle;
  private AlertGradientPanel titleGradientPanel;
  
  /**
   * The preferred width is forced to 1 so that long text never widens its panel. The label
   * takes only the width the layout gives it; its height is left as computed.
   */
  public static class TruncatingLabel extends JLabel {
    public TruncatingLabel(String text, int alignment) {
      super(text, alignment);
    }

    public TruncatingLabel() {
    }

    @Override
    public Dimension getPreferredSize() {
      final Dimension d = super.getPreferredSize();
      d.width = 1;
      return d;
    }
  }

  /**
   * Aligns the row titles into a column. getInternalSize exposes the unaltered preferred size, and
   * getPreferredSize widens to the widest registered label plus 10.
   */
  class SummaryLabel extends JLabel {
    public Dimension getInternalSize() {
      return super.getPreferredSize();
    }
    
    @Override
    public Dimension getPreferredSize() {
      // The loop includes this label itself. For natural widths 80, 120 and 95, every label
      // reports 130: the widest label, 120, plus 10.
      Dimension d = super.getPreferredSize();
      for (SummaryLabel jl : labelsList) {
        Dimension tmp = jl.getInternalSize();
        tmp.width += 10;
        if (tmp.width > d.width) {
          d.width = tmp.width;
        }
      }
      return d;
    }
  }

  /**
   * A non-null, non-empty list of triggered machines shows the grey flag with the warning
   * gradient. A null or empty list shows the blue-down flag and clears the gradient.
   * initInfoPanelWith applies the same rule when it loads.
   */
  public void reloadChanges(ArrayList<String> triggeredMachines) {
    if (triggeredMachines != null && triggeredMachines.size() > 0) {
      alertIconLabel.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/grey.svg,24"));
      titleGradientPanel.setWarningBackground(SHStyle.WARNING_GRADIENT_COLOR);
    }
    else {
      alertIconLabel.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/blue-down.svg,24"));
      titleGradientPanel.setWarningBackground(null);
    }
    repaint();
  }
  
  
  /**
   * Builds the summary page. It has a title bar with the flag icon and the editable name, three
   * bordered sections (conditions, machines, actions) and a filler. Each section puts a
   * hover-fading heading across its first row. Each later row then holds a row title, a clickable
   * summary, and a configure button on the right.
   */
  private void initSummaryPanel() {
    labelsList = new ArrayList<>();
    titleGradientPanel = new AlertGradientPanel();
    GbPanel condp = new GbPanel(new ScaledInsets(0, 2, 0, 2));
    GbPanel machp = new GbPanel(new ScaledInsets(0, 2, 0, 2));
    GbPanel actp = new GbPanel(new ScaledInsets(0, 2, 0, 2));
    titleGradientPanel.setOpaque(false);
    title.setOpaque(false);
    
    setPanelBorder(condp); 
    setPanelBorder(machp);    
    setPanelBorder(actp);
    setPanelLight(condp);
    setPanelLight(actp);
    triggerButton = new JButton(Language.get("ACP_SET_TRIGGER"));
    machinesButton = new JButton(Language.get("ACP_PICK_MACHINES"));
    triggerActionsButton =  new JButton(Language.get("ACP_CREATE_TRIGGER_ACTIONS"));
    resetActionsButton =  new JButton(Language.get("ACP_CREATE_RESET_ACTIONS"));
    configureButtons = new JComponent[] {
      triggerButton, machinesButton, triggerActionsButton, resetActionsButton
    };
    // Every configure button gets the same padding, a fixed height of 20 scaled for the display,
    // and the small font. Each also gets a release listener that routes to an editor view, the
    // same way the summary labels do.
    for (JComponent button : configureButtons) {
      button.setBorder(SHBorderFactory.createEmptyBorder(4, 4, 4, 4));
      SwingUtil.setHeight(button, QuaneVikLookAndFeel.scale(20));
      button.setFont(SHStyle.smallerFont);
      button.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseReleased(MouseEvent e) {
          simulateExit(e.getSource());
          if (e.getSource() == triggerButton) {
            switchToConfigureTriggersAndResets();
          }
          else if (e.getSource() == resetButton) {
            switchToConfigureTriggersAndResets();
          }
          else if (e.getSource() == machinesButton) {
            switchToConfigureMachines();        
          }
          else if (e.getSource() == triggerActionsButton) {
            switchToConfigureTriggerActions();
          }
          else if (e.getSource() == resetActionsButton) {
            switchToConfigureResetActions();        
          }
        }
        
        private void simulateExit(Object source) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }
      });
    }
    
    // Runs after the loop has set the heights, and makes all four buttons as wide as the widest
    // one.
    SwingUtil.setSizesToWidest(new JComponent[] {
        triggerButton, machinesButton,triggerActionsButton, resetActionsButton});
    
    triggerSummary = new JLabel();
    resetSummary = new JLabel();
    machinesSummary = new JLabel();
    triggerActionsSummary = new JLabel();
    triggerResetsSummary = new JLabel();
    // The order of this array matters: initSummaryPanel places labels by index 0 to 4 into the
    // trigger, reset, machines, trigger action and reset action rows.
    summaryLabels = new JLabel[] {
      triggerSummary,
      resetSummary, 
      machinesSummary,
      triggerActionsSummary,
      triggerResetsSummary
    };
    // The summary labels become clickable here. setTechClient later adds or removes this same
    // listener, depending on permissions.
    for (JLabel label : summaryLabels) {
      label.setBorder(SHBorderFactory.createEmptyBorder(4, 0, 4, 0));
      label.addMouseListener(summaryLabelMouseListener);
    }
    title.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 3, 3));
    alertIconLabel = new JLabel(ImageLoader.getImageIcon("images/svg/alert-flags/blue-down.svg,24"));
    titleGradientPanel.add(alertIconLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, 
        GridBagConstraints.HORIZONTAL, new Insets(4, 5, 0, 2));
    titleGradientPanel.add(title, 1, 0, 3, 1, 1, 0, GridBagConstraints.NORTH, 
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
    triggersTitle = summaryLabel("ALERTS_TRIGGER_CONDITIONS", "images/svg/alert-flags/yellow.svg,16");
    resetsTitle = summaryLabel("ALERTS_RESET_CONDITIONS", "images/svg/alert-flags/blue.svg,16");
    machinesTitle = summaryLabel("ALERTS_MACHINES_CONDITIONS", "images/svg/technology/screen.svg,16");
    triggerActionTitle = summaryLabel("ALERTS_TRIGGER_ACTIONS", 
        "images/svg/users/runner.svg,16",
        "images/svg/alert-flags/yellow.svg,8");
    resetActionTitle = summaryLabel("ALERTS_RESET_ACTIONS", "images/svg/users/runner.svg,16", 
        "images/svg/alert-flags/blue.svg,8");
    
    // Y counts rows within one section. It advances after the last cell of a row and restarts at 0
    // for each section panel.
    int Y = 0;
    FadeOnHoverPanel fadep = new FadeOnHoverPanel();
    fadep.addBoth(
        createTitleLabel(new JLabel(Language.get("ALERT_CONDITIONS_TITLE")), false), 
        createTitleLabel(new JLabel(Language.get("ALERT_CONDITIONS_DESC")), true));
    fadep.setOpaque(false);
    condp.add(fadep, 0, Y++, 3, 1, 1, 1, GridBagConstraints.CENTER, 
        GridBagConstraints.NONE, new Insets(7, 2, 10, 2));
    
    // The trigger button takes a span of two rows so that it sits beside both the trigger and
    // reset lines.
    condp.add(triggerButton, 2, Y, 1, 2, 1, 1, GridBagConstraints.EAST, 
        GridBagConstraints.NONE);
    
    condp.add(triggersTitle, 0, Y, 1, 1, 0, 0, GridBagConstraints.WEST, 
        GridBagConstraints.HORIZONTAL);
    condp.add(summaryLabels[0], 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, 
        GridBagConstraints.HORIZONTAL);
    
    condp.add(resetsTitle, 0, Y, 1, 1, 0, 0, GridBagConstraints.WEST, 
        GridBagConstraints.HORIZONTAL);
    condp.add(summaryLabels[1], 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, 
        GridBagConstraints.HORIZONTAL);
    
    Y = 0;
    FadeOnHoverPanel fadep1 = new FadeOnHoverPanel();
    fadep1.addBoth(
        createTitleLabel(new JLabel(Language.get("ALERT_MACHINES_TITLE")), false), 
        createTitleLabel(new JLabel(Language.get("ALERT_MACHINES_DESC")), true));
    fadep1.setOpaque(false);
    
    machp.add(fadep1, 0, Y++, 3, 1, 1, 1, GridBagConstraints.CENTER, 
        GridBagConstraints.NONE, new Insets(7, 2, 10, 2));
    machp.add(machinesButton, 2, Y, 1, 1, 1, 1, GridBagConstraints.EAST, 
        GridBagConstraints.NONE);
    machp.add(machinesTitle, 0, Y, 1, 1, 0, 0, GridBagConstraints.WEST, 
        GridBagConstraints.HORIZONTAL);
    machp.add(summaryLabels[2], 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, 
        GridBagConstraints.HORIZONTAL);
    
    Y = 0;
    FadeOnHoverPanel fadep2 = new FadeOnHoverPanel();
    fadep2.addBoth(
        createTitleLabel(new JLabel(Language.get("ALERT_ACTIONS_TITLE")), false), 
        createTitleLabel(new JLabel(Language.get("ALERT_ACTIONS_DESC")), true));
    fadep2.setOpaque(false);
    
    actp.add(fadep2, 0, Y++, 3, 1, 1, 1, GridBagConstraints.CENTER, 
        GridBagConstraints.NONE, new Insets(7, 2, 10, 2));
    actp.add(triggerActionsButton, 2, Y, 1, 1, 1, 1, GridBagConstraints.EAST, 
        GridBagConstraints.NONE);
    actp.add(triggerActionTitle, 0, Y, 1, 1, 0, 0, GridBagConstraints.WEST, 
        GridBagConstraints.HORIZONTAL);
    actp.add(summaryLabels[3], 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, 
        GridBagConstraints.HORIZONTAL);
    actp.add(resetActionsButton, 2, Y, 1, 1, 1, 1, GridBagConstraints.EAST, 
        GridBagConstraints.NONE);
    actp.add(resetActionTitle, 0, Y, 1, 1, 0, 0, GridBagConstraints.WEST, 
        GridBagConstraints.HORIZONTAL);
    actp.add(summaryLabels[4], 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, 
        GridBagConstraints.HORIZONTAL);
    
    Y = 0;
    summaryPanel = new GbPanel();
    summaryPanel.add(titleGradientPanel, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL);
    summaryPanel.add(condp, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL);
    summaryPanel.add(machp, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL);
    summaryPanel.add(actp, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL);
    // The filler has a very large vertical weight, so it takes nearly all spare height and keeps
    // the sections packed at the top.
    summaryPanel.add(setPanelBorder(new JPanel()), 0, Y++, 1, 1, 0, 1000, 
        GridBagConstraints.CENTER, GridBagConstraints.BOTH);
  }
  
  float modeTime = 0.5f;
  /**
   * The config last switched to, compared by identity. It changes as soon as a transition starts,
   * not when the transition finishes.
   */
  private SLConfig currentConfig;
  private JLabel triggerSummary;
  private JLabel resetSummary;
  private JLabel machinesSummary;
  private JLabel triggerActionsSummary;
  private JLabel triggerResetsSummary;
  private JComponent triggerButton;
  private JComponent resetButton;
  private JComponent resetActionsButton;
  private JComponent triggerActionsButton;
  private JComponent machinesButton;
  private MachineTreeModel machineModel;
  

  /**
   * Linear search by identity. It returns -1 for a config that is not one of viewConfigs.
   */
  private int getSLConfigIndex(SLConfig config) {
    for (int i = 0; i < viewConfigs.length; i++) {
      if (viewConfigs[i] == config)
        return i;
    }
    return -1;
  }

  /**
   * Does nothing if the requested view is already current. A view with a higher index slides in
   * from the right, and a lower one from the left. For example, going from the summary (0) to
   * machines (2) gives RIGHT, and going back gives LEFT. The keyframe lasts 0.5.
   */
  private void switchToNewView(SLConfig newConfig, Component myComponent) {
    if (currentConfig != newConfig) {
      SLSide mySide = getSLConfigIndex(newConfig) > 
          getSLConfigIndex(currentConfig) ? 
              SLSide.RIGHT : SLSide.LEFT;
      SLTransition trans = containerSliding.createTransition()
        .push(new SLKeyframe(newConfig, 0.5f).setStartSide(mySide, myComponent));
        new DoTransition(trans).start();
      
      currentConfig = newConfig;
    }
    
  }

  /**
   * Standalone preview. It forces 150% scaling, loads translations, and builds the panel with a
   * null details panel and a null machine model, then loads a test alert. Turning off the
   * horizontal scrollbar makes the panel follow the viewport width.
   */
  public static void main(String[] args) throws IOException {
    ScalingUtil.forceScalingPercentage(150);
    Language.loadTranslations();
    QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
    AlertConfigPanel configPanel = new AlertConfigPanel(null, null);
    configPanel.initInfoPanelWith(LocatedAlert.createTestAlert(), null);
    JScrollPane scrollContent = new JScrollPane(configPanel);
    scrollContent.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollContent.setBorder(SHBorderFactory.createEmptyBorder());
    frame.getContentPane().add(scrollContent);
    frame.setVisible(true);
  }


  /**
   * Passes the client to the triggers panel. The alert-management permission then decides whether
   * the configure buttons are visible, whether the title is editable, and whether the summary
   * labels respond to clicks.
   */
  public void setTechClient(TechClient client) {
    alertTriggersPanel.setTechClient(client);
    boolean canManage = client.getPermissions().canManageAlerts();
    for (JComponent label : configureButtons) {
      label.setVisible(canManage);
    }
    title.setIsEditable(canManage);
    if (canManage) {
      for (JLabel label : summaryLabels) {
        label.addMouseListener(summaryLabelMouseListener);
      }
    }
    else {
      for (JLabel label : summaryLabels) {
        label.removeMouseListener(summaryLabelMouseListener);
      }      
    }
  }

  /**
   * Forwards the model only to the triggers panel. The machine picker keeps the model it received
   * from the constructor.
   */
  public void setMachineTreeModel(MachineTreeModel machines) {
    alertTriggersPanel.setMachineTreeModel(machines);
  }

  /**
   * Both fields are assigned before initUI, because building the views hands them to the
   * sub-panels. The title listener is registered only when a details panel is given; main passes
   * null.
   */
  public AlertConfigPanel(AlertDetailsPanel detailsPanel, MachineTreeModel machineModel) {
    super(new Insets(0, 0, 0, 0));
    this.machineModel = machineModel;
    this.detailsPanel = detailsPanel;
    initUI();
    if (detailsPanel != null) {
      title.addListener(detailsPanel);
    }
    title.setFont(SHStyle.largeFont);
  }


  /**
   * The sliding container is the only child. It spans four columns with full weight, so it takes
   * the whole panel.
   */
  private void initUI() {
    initSlidingConfigs();
    int Y = 0;
    add(containerSliding, 0, Y++, 4, 1, 1, 1, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH);
  }


  /**
   * Each switch method pairs viewConfigs[i] with viewPanels[i], using the index order set in
   * getViewPanels. The panel is the component that the keyframe slides in.
   */
  protected void switchToConfigureResetActions() {
    switchToNewView(viewConfigs[4], viewPanels[4]);
  }


  protected void switchToConfigureTriggerActions() {
    switchToNewView(viewConfigs[3], viewPanels[3]);
  }


  protected void switchToConfigureMachines() {
    switchToNewView(viewConfigs[2], viewPanels[2]);
  }


  protected void switchToConfigureTriggersAndResets() {
    switchToNewView(viewConfigs[1], viewPanels[1]);
  }


  protected void switchToSummary() {
    switchToNewView(viewConfigs[0], viewPanels[0]);
  }


  
  /**
   * Writes the triggers panel configuration into the alert's own BasicAlert and returns that same
   * instance. The debug prints show the object before and after the write.
   */
  public BasicAlert getConfiguredAlert() {
    BasicAlert ba = (BasicAlert)alert.getAlert();
    if (CentralDebugging.ALERT_ROUND_TRIPPING) {
      System.out.println("Pre conf alert: " + ba);
    }
    alertTriggersPanel.saveConfigurationTo(ba);
    if (CentralDebugging.ALERT_ROUND_TRIPPING) {
      System.out.println("Post conf alert: " + ba);
    }
    return ba;
  }
  
  /**
   * Stores the configured conditions first, then replaces the location using the machine picker,
   * and finally stores both action targets.
   */
  public void saveConfiguredAlert() {
    alert.setAlert(getConfiguredAlert());
    LocatedAlert locatedAlert = alert;
    AlertLocation aloc = null;
    
    CombinedMachineFilter filter = machinePickerPanel.getMachineFilter();
    // Showing all machines gives an AllMachinesAloc. Otherwise the location holds either the
    // simple filter or the advanced array, and the other argument is null. In the simple case the
    // array is empty and unused.
    if (filter.showAllMachines()) {
      aloc = new AllMachinesAloc();
    }
    else {
      aloc = new MachineFilterAloc();
      Filter[] filters = filter.useSimpleFilter() ? new Filter[0] : filter.getAdvancedFilters();
      MachineFilter[] mf = new MachineFilter[filters.length];
      for (int i = 0; i < filters.length; i++) {
        // Each advanced filter is cast on its own. A filter that is not a MachineFilter throws
        // ClassCastException at this point.
        mf[i] = (MachineFilter)filters[i];
      }
      ((MachineFilterAloc)aloc).setFilters(filter.useSimpleFilter() ? null : mf, filter.useSimpleFilter() ? filter.getSimpleMachineFilter() : null);
    }
    locatedAlert.setLocation(aloc, null);
    
    System.out.println("Selected trigger: " + triggerActionsUI.getSelectedAbstractTarget());
    System.out.println("Selected reset: " + resetActionsUI.getSelectedAbstractTarget());
    locatedAlert.setTriggerTarget(triggerActionsUI.getSelectedAbstractTarget());
    locatedAlert.setResetTarget(resetActionsUI.getSelectedAbstractTarget());
    if (CentralDebugging.ALERT_ROUND_TRIPPING) {
      System.out.println("Saved alert: " + alert.getAlert());  
    }
  }
  
  /**
   * Makes one TriggerGroup per inner list. Each group's triggers are copied into a new list, so
   * groups do not share the input lists. An empty input gives an empty result.
   */
  private ArrayList<TriggersListPanel.TriggerGroup> buildGroups(ArrayList<ArrayList<Alert>> all) {
    ArrayList<TriggersListPanel.TriggerGroup> groups = new ArrayList<>();
    ArrayList<ArrayList<Alert>> alerts = all;
    for (ArrayList<Alert> list : alerts) {
      TriggersListPanel.TriggerGroup tg = new TriggersListPanel.TriggerGroup();
      tg.triggers = new ArrayList<>();
      tg.triggers.addAll(list);
      groups.add(tg);
    }
    return groups;
  }


  
  public void initInfoPanelWith(LocatedAlert alert, ArrayList<String> triggeredMachines) {
    // The alert has to be stored first, because updateSummaries reads this field instead of its
    // argument.
    this.alert = alert;
    if (CentralDebugging.ALERT_ROUND_TRIPPING) {
      System.out.println("Loading alert: " + alert.getAlert());
    }
    
    if (triggeredMachines != null && triggeredMachines.size() > 0) {
      alertIconLabel.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/grey.svg,24"));
      titleGradientPanel.setWarningBackground(SHStyle.WARNING_GRADIENT_COLOR);
    }
    else {
      alertIconLabel.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/blue-down.svg,24"));
      titleGradientPanel.setWarningBackground(null);
    }
    alertIconLabel.repaint();
    
    // The html prefix makes Swing render the name as HTML.
    title.setText("<html>" + alert.getName().getName());
    BasicAlert ba = (BasicAlert)alert.getAlert();
    updateSummaries(ba);
    alertTriggersPanel.initInfoPanelWith(alert, triggeredMachines);
    System.out.println("Init trigger actions ui...");
    // Each action editor is given its log event before its target is loaded. The trigger editor
    // gets the event built with true, and the reset editor the one built with false.
    triggerActionsUI.setLogEventsToTarget(new LogEvent[] {
      new LocatedAlertLogEvent(null, null, true)
    });
    System.out.println("Init reset actions ui...");
    resetActionsUI.setLogEventsToTarget(new LogEvent[] {
      new LocatedAlertLogEvent(null, null, false)
    });
    System.out.println("Loading trigger actions...");
    triggerActionsUI.load(alert.getTriggerTarget());
    System.out.println("Loading reset actions...");
    resetActionsUI.load(alert.getResetTarget());
    AlertLocation aloc = alert.getLocation();
    CombinedMachineFilter filter = new CombinedMachineFilter();
    // Only a MachineFilterAloc fills the filter. The type is advanced when advanced filters exist
    // and simple otherwise, and the simple filter is copied either way. Any other location loads
    // the default CombinedMachineFilter.
    if (aloc instanceof MachineFilterAloc) {
      MachineFilterAloc mfilt = (MachineFilterAloc)aloc;
      filter.setType(mfilt.getFiltersAdvanced() != null ? CombinedMachineFilter.TYPE_ADVANCED : CombinedMachineFilter.TYPE_SIMPLE);
      if (mfilt.getFiltersAdvanced() != null)
        filter.setAdvancedFilters(mfilt.getFiltersAdvanced());
      filter.setSimpleMachineFilter(mfilt.getFilterSimple());
    }
    machinePickerPanel.load(filter);
    repaint();
  }


  /**
   * Each row shows text from the alert, or a translated placeholder in the lightest gray. For
   * example, an alert with no trigger target shows the no-actions text in the trigger action row.
   * The machines row calls the location directly, so the alert's location must be non-null.
   */
  private void updateSummaries(BasicAlert ba) {
    if (ba.getTriggers().size() > 0) {
      triggerSummary.setIcon(AlertIcons.getIcon(ba, 16));
      triggerSummary.setText(ba.getTriggersAsString());
      triggerSummary.setForeground(Color.black);      
    }
    else {
      triggerSummary.setIcon(AlertIcons.getIcon(ba, 16));
      triggerSummary.setText(Language.get("ALERTS_NO_TRIGGER_SUMMARY"));
      triggerSummary.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
    }
    if (ba.getTriggers().size() > 0) {
      resetSummary.setIcon(AlertIcons.getIcon(ba, 16));
      resetSummary.setText(ba.getResetsAsString());
      resetSummary.setForeground(Color.black);      
    }
    else {
      resetSummary.setIcon(AlertIcons.getIcon(ba, 16));
      resetSummary.setText(Language.get("ALERTS_NO_RESET_SUMMARY"));
      resetSummary.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
    }
    machinesSummary.setText(alert.getLocation().getMachineSummary());
    if (alert.getTriggerTarget() == null) {
      triggerActionsSummary.setText(Language.get("NO_ACTIONS"));
      triggerActionsSummary.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
    }
    else {
      triggerActionsSummary.setText(alert.getTriggerTarget().getTargetSummary());
      triggerActionsSummary.setForeground(Color.BLACK);
    }
    if (alert.getResetTarget() == null) {
      triggerResetsSummary.setText(Language.get("NO_ACTIONS"));
      triggerResetsSummary.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
    }
    else {
      triggerResetsSummary.setText(alert.getResetTarget().getTargetSummary());
      triggerResetsSummary.setForeground(Color.BLACK);
    }
  }
}
