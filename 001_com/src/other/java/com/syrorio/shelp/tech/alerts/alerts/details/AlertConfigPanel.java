/*
 * Edits one located alert in a sliding, wizard-like panel. It has a summary view and four
 * configuration views: triggers and resets, machines, trigger actions and reset actions.
 * initInfoPanelWith must run first: it stores the alert and fills every view while loadingAlert
 * holds back modification events. Buttons and summary rows slide between the views; each Back or
 * Next click rebuilds the summary rows from the held alert. saveConfiguredAlert writes the
 * triggers, machine location, actions and severity back into that alert. The summary view lets
 * detailsPanel save, and every configuration view stops it.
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
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;
import com.syrorio.shelp.proxy.techclient.TechClient;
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
import com.syrorio.shelp.tech.alerts.alerts.AlertUIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.donothing.DoNothing;
import utils.loggingframework.ui.MultipleSelectTargetComponent;
import utils.swing.SwingUtil;
import utils.swing.components.AlertGradientPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JEditableLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.images.transofmspecs.OverlaySpec;
import utils.swing.images.transofmspecs.TransformedImage;
import utils.swing.layout.FadeOnHoverPanel;
import utils.swing.layout.GbPanel;

/**
 * Holds only the sliding container. Its views keep fixed indices: 0 summary, 1 triggers and
 * resets, 2 machines, 3 trigger actions, 4 reset actions, and the switchTo methods rely on these
 * indices.
 */
public class AlertConfigPanel extends GbPanel
{
  /**
   * Set only by initInfoPanelWith; the Back and Next handlers, the severity listener and the save
   * methods all read it, so they need a prior load.
   */
  private LocatedAlert alert;
  /**
   * True only while initInfoPanelWith fills the widgets, so the severity listener does not report
   * that filling as a user change.
   */
  private boolean loadingAlert;
  /**
   * Receives alertModified and setAllowSaving calls, title edits and the callbacks of the
   * subpanels it is passed to.
   */
  private AlertDetailsPanel detailsPanel;
  protected SLPanel containerSliding = new SLPanel();
  /**
   * Parallel to viewPanels: the config at index i shows the panel at index i, and the slide
   * direction comes from these indices.
   */
  private SLConfig[] viewConfigs;
  private JComponent[] viewPanels;
  private GbPanel summaryPanel;
  private JEditableLabel title = new JEditableLabel(true);
  private JLabel alertIconLabel;
  private JComboBox<LocatedAlert.AlertSeverity> severityBox = new JComboBox<>(new LocatedAlert.AlertSeverity[] { LocatedAlert.AlertSeverity.INFO, LocatedAlert.AlertSeverity.WARNING, LocatedAlert.AlertSeverity.SEVERE,
      LocatedAlert.AlertSeverity.CRITICAL });
  private AlertTriggersPanel alertTriggersPanel;
  /**
   * Replaced by initMachinesPanel during construction; the replacement is the instance wrapped in
   * view 2 and compared by identity in switchToNext.
   */
  private GbPanel contentMachines = new GbPanel(new ScaledInsets(3, 3, 3, 3));
  private AlertMachinePickerPanel machinePickerPanel;
  private MultipleSelectTargetComponent triggerActions;
  private MultipleSelectTargetComponent resetActions;

  /**
   * Builds one single-cell layout per view and shows the summary first. currentConfig must start
   * on that same config, because switchToNewView compares against it and uses its index for
   * direction.
   */
  protected void initSlidingConfigs()
  {
    final JComponent panels[] = getViewPanels();
    viewConfigs = new SLConfig[panels.length];
    for (int i = 0; i < panels.length; i++) {
      // A 1x1 grid with no gap, so each config fills the container with exactly one view and a
      // transition replaces the whole view.
      viewConfigs[i] = new SLConfig(containerSliding).gap(0, 0).col(1).row(1).place(0, 0, panels[i]);
    }
    containerSliding.setTweenManager(SLAnimator.createTweenManager());
    containerSliding.initialize(viewConfigs[0]);
    currentConfig = viewConfigs[0];
  }

  /**
   * Builds the views once and caches them; later calls return the same array. The init calls must
   * come before the array is built because they create the components it wraps.
   */
  private JComponent getViewPanels()[]
  {
    if (viewPanels != null) {
      return viewPanels;
    }
    initSummaryPanel();
    initMachinesPanel();
    initTriggerActionsPanel();
    initResetActionsPanel();
    alertTriggersPanel = new AlertTriggersPanel(detailsPanel);
    final JScrollPane summaryScoller = new JScrollPane(summaryPanel);
    summaryScoller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    summaryScoller.setBorder(SHBorderFactory.createEmptyBorder());
    viewPanels = new JComponent[] { summaryScoller,
        new BackContentPanel(alertTriggersPanel.getRootComponent(), Language.get("ALERT_TRIGGERS_TITLE"), Language.get("ALERT_TRIGGERS_DESC")),
        new BackContentPanel(contentMachines, Language.get("ALERT_MACHINES_TITLE"), Language.get("MACHINE_PICKER_DESCRIPTION_ALERTS")),
        new BackContentPanel(triggerActions.getRootComponent(), Language.get("ALERT_TRIGGER_ACTIONS_TITLE"), Language.get("ALERT_TRIGGER_ACTIONS_DESC")),
        new BackContentPanel(resetActions.getRootComponent(), Language.get("ALERT_RESET_ACTIONS_TITLE"), Language.get("ALERT_RESET_ACTIONS_DESC"), true) };
    return viewPanels;
  }

  /**
   * Steps through the views in the order triggers, machines, trigger actions, reset actions, then
   * back to summary. Matching is by component identity, and a source that matches nothing leaves
   * the view unchanged.
   */
  private void switchToNext(JComponent source)
  {
    if (source == alertTriggersPanel.getRootComponent()) {
      switchToConfigureMachines();
    } else if (source == contentMachines) {
      switchToConfigureTriggerActions();
    } else if (source == triggerActions.getRootComponent()) {
      switchToConfigureResetActions();
    } else if (source == resetActions.getRootComponent()) {
      switchToSummary();
    }
  }

  /**
   * Wraps one configuration view with a header row: a back button, a title with an optional
   * description, and a next or done button.
   */
  class BackContentPanel extends JPanel implements ActionListener
  {
    private JComponent content;
    private JButton backButton;
    private JButton nextButton;
    private String description;
    private String title;
    private boolean isLast;

    public BackContentPanel(JComponent content, String title, String description)
    {
      this(content, title, description, false);
    }

    public BackContentPanel(JComponent content, String title, String description, boolean isLast)
    {
      super(new BorderLayout());
      this.isLast = isLast;
      this.description = description;
      this.content = content;
      this.title = title;
      initUI();
    }

    /**
     * The header is a three-column grid: back button at x 0, title block at x 1 taking all extra
     * width, next button at x 2.
     */
    private void initUI()
    {
      if (isLast) {
        nextButton = new JButton(Language.get("DONE"));
      } else {
        nextButton = new JButton(Language.get("NEXT"));
      }
      backButton = new JButton(Language.get("ADMIN_SERVER_OVERVIEW"));
      nextButton.setFont(SHStyle.smallerFont);
      backButton.setFont(SHStyle.smallerFont);
      final JLabel titleLabel = new JLabel(title);
      titleLabel.setFont(SHStyle.largeFont);
      final GbPanel topPanel = new GbPanel();
      topPanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
      topPanel.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR), SHBorderFactory.createEmptyBorder(0, 5, 0, 5)));
      final GbPanel titlePanel = new GbPanel();
      titlePanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
      titlePanel.add(titleLabel, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 3, 3, 3));
      // With a null description the title block has one row only.
      if (description != null) {
        final JLabel descriptionLabel = new JLabel(description);
        descriptionLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        titlePanel.add(descriptionLabel, 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(1, 3, 5, 3));
      }
      topPanel.add(backButton, 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0, new ScaledInsets(1, 3, 0, 3));
      topPanel.add(titlePanel, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new ScaledInsets(0, 3, 0, 3));
      topPanel.add(nextButton, 2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0, new ScaledInsets(1, 3, 0, 3));
      add(topPanel, BorderLayout.NORTH);
      add(content, BorderLayout.CENTER);
      backButton.addActionListener(this);
      nextButton.addActionListener(this);
    }

    /**
     * Rebuilds the summary rows from the held alert before any slide, so the summary is current
     * when it comes into view. Back always returns to the summary; the other button moves to the
     * view after this wrapper's content.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
      final BasicAlert ba = (BasicAlert) alert.getAlert();
      updateSummaries(ba);
      summaryPanel.repaint();
      if (e.getSource() == backButton) {
        switchToSummary();
      } else {
        switchToNext(content);
      }
    }
  }

  /**
   * Trigger and reset actions use two separate target components, so their target lists stay
   * apart.
   */
  private void initTriggerActionsPanel()
  {
    this.triggerActions = new MultipleSelectTargetComponent(Language.getBundle() , detailsPanel, true, null);
  }

  private void initResetActionsPanel()
  {
    this.resetActions = new MultipleSelectTargetComponent(Language.getBundle() , detailsPanel, true, null);
  }

  /**
   * Both the machine picker and the triggers panel receive detailsPanel; the picker also gets the
   * tree model given to the constructor.
   */
  private void initMachinesPanel()
  {
    contentMachines = new GbPanel(new ScaledInsets(3, 3, 3, 3));
    machinePickerPanel = new AlertMachinePickerPanel(detailsPanel, machineModel);
    contentMachines.add(machinePickerPanel.getRootComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
  }

  /**
   * Draws a light rule on top plus padding, and returns the component so it can be used inline, as
   * with the filler panel below.
   */
  private JComponent setPanelBorder(JComponent comp)
  {
    comp.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR_LIGHTER), SHBorderFactory.createEmptyBorder(4, 5, 5, 5)));
    return comp;
  }

  private void setPanelLight(JComponent comp)
  {
    comp.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
  }

  /**
   * The small style is a normal-size font in the example colour; the large style is a medium font
   * in the darker example colour. Both are centred, for the two faces of a hover-fade header.
   */
  private JLabel createTitleLabel(JLabel jl, boolean smaller)
  {
    if (smaller) {
      jl.setFont(SHStyle.normalFont);
      jl.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    } else {
      jl.setFont(SHStyle.mediumFont);
      jl.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
    }
    jl.setHorizontalAlignment(SwingConstants.CENTER);
    return jl;
  }

  /**
   * Registers each new label in labelsList so every SummaryLabel shares one width; the text
   * argument is a Language key, not display text.
   */
  private JLabel summaryLabel(String text, TransformedImage icon)
  {
    final SummaryLabel jl = new SummaryLabel();
    jl.setText(Language.get(text));
    jl.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    jl.setIcon(ImageLoader.getImageIcon(icon));
    labelsList.add(jl);
    return jl;
  }

  /**
   * Same as the one-icon form, but draws the second image over the first through an OverlaySpec.
   */
  private JLabel summaryLabel(String text, TransformedImage icon, TransformedImage overlay)
  {
    final SummaryLabel jl = new SummaryLabel();
    jl.setText(Language.get(text));
    jl.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    jl.setIcon(ImageLoader.getImageIcon(new OverlaySpec(icon, overlay)));
    labelsList.add(jl);
    return jl;
  }

  /**
   * Every SummaryLabel built by summaryLabel, read by SummaryLabel.getPreferredSize;
   * initSummaryPanel starts it anew before adding labels.
   */
  private ArrayList<SummaryLabel> labelsList = new ArrayList<>();
  private JComponent configureButtons[];
  /**
   * Clicking a summary row opens the view that edits it; the trigger and reset rows both open view
   * 1. Hovering shows a hand cursor as a clickability hint.
   */
  private MouseListener summaryLabelMouseListener = new MouseAdapter() {
    @Override
    public void mouseReleased(MouseEvent e)
    {
      if (e.getSource() == triggerSummary) {
        switchToConfigureTriggersAndResets();
      } else if (e.getSource() == resetSummary) {
        switchToConfigureTriggersAndResets();
      } else if (e.getSource() == machinesSummary) {
        switchToConfigureMachines();
      } else if (e.getSource() == triggerActionsSummary) {
        switchToConfigureTriggerActions();
      } else if (e.getSource() == resetActionsSummary) {
        switchToConfigureResetActions();
      }
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
      ((Component) e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
      ((Component) e.getSource()).setCursor(Cursor.getDefaultCursor());
    }
  };
  private JComponent[] summaryLabels;
  private JLabel triggersTitle;
  private JLabel resetsTitle;
  private JLabel machinesTitle;
  private JLabel triggerActionTitle;
  private JLabel resetActionTitle;
  private AlertGradientPanel titleGradientPanel;
  private SLConfig currentConfig;
  private JLabel triggerSummary;
  private JLabel resetSummary;
  private JLabel machinesSummary;
  private ActionsSummaryPanel triggerActionsSummary;
  private ActionsSummaryPanel resetActionsSummary;
  private JComponent triggerButton;
  private JComponent resetButton;
  private JComponent resetActionsButton;
  private JComponent triggerActionsButton;
  private JComponent machinesButton;
  private MachineTreeModel machineModel;

  /**
   * Makes the left title column the same width in the three section panels, which are separate
   * grids. Each label reports the widest natural width among all registered labels plus 10; for
   * example, natural widths 80 and 120 both report 130.
   */
  class SummaryLabel extends JLabel
  {
    /**
     * Gives the unadjusted size. The loop below must call this rather than getPreferredSize, or
     * each label would call the others endlessly.
     */
    public Dimension getInternalSize()
    {
      return super.getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize()
    {
      final Dimension d = super.getPreferredSize();
      for (SummaryLabel jl : labelsList) {
        final Dimension tmp = jl.getInternalSize();
        tmp.width = tmp.width + 10;
        if (tmp.width > d.width) {
          d.width = tmp.width;
        }
      }
      return d;
    }
  }

  /**
   * Refreshes only the header icon and gradient. The alert counts as triggered when the list is
   * non-null and non-empty; the severity box is left unchanged.
   */
  public void reloadChanges(LocatedAlert.AlertSeverity severity, ArrayList<String> triggeredMachines)
  {
    final boolean triggered = triggeredMachines != null && triggeredMachines.size() > 0;
    setIconForSeverity(severity, triggered);
    repaint();
  }

  /**
   * Builds the summary view: a gradient header with icon, editable title and severity box, then
   * sections for conditions, machines and actions, then a filler.
   */
  private void initSummaryPanel()
  {
    triggerSummary = new TruncatingLabel();
    resetSummary = new TruncatingLabel();
    machinesSummary = new TruncatingLabel();
    triggerActionsSummary = new ActionsSummaryPanel();
    resetActionsSummary = new ActionsSummaryPanel();
    // Starts a fresh list before the summaryLabel calls below add to it.
    labelsList = new ArrayList<>();
    titleGradientPanel = new AlertGradientPanel();
    final GbPanel condp = new GbPanel(new ScaledInsets(0, 2, 0, 2));
    final GbPanel machp = new GbPanel(new ScaledInsets(0, 2, 0, 2));
    final GbPanel actp = new GbPanel(new ScaledInsets(0, 2, 0, 2));
    titleGradientPanel.setOpaque(false);
    title.setOpaque(false);
    setPanelBorder(condp);
    setPanelBorder(machp);
    setPanelBorder(actp);
    setPanelLight(condp);
    setPanelLight(actp);
    setPanelLight(triggerActionsSummary);
    setPanelLight(resetActionsSummary);
    triggerButton = new JButton(Language.get("ACP_SET_TRIGGER"));
    machinesButton = new JButton(Language.get("ACP_PICK_MACHINES"));
    triggerActionsButton = new JButton(Language.get("ACP_CREATE_TRIGGER_ACTIONS"));
    resetActionsButton = new JButton(Language.get("ACP_CREATE_RESET_ACTIONS"));
    // Kept together so setTechClient can hide all of them for users without manage rights.
    configureButtons = new JComponent[] { triggerButton, machinesButton, triggerActionsButton, resetActionsButton };
    for (JComponent button : configureButtons) {
      button.setBorder(SHBorderFactory.createEmptyBorder(4, 4, 4, 4));
      SwingUtil.setHeight(button, QuaneVikLookAndFeel.scale(20));
      button.setFont(SHStyle.smallerFont);
      // Same dispatch as the summary-row listener, but for the configure buttons.
      button.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseReleased(MouseEvent e)
        {
          simulateExit(e.getSource());
          if (e.getSource() == triggerButton) {
            switchToConfigureTriggersAndResets();
          } else if (e.getSource() == resetButton) {
            switchToConfigureTriggersAndResets();
          } else if (e.getSource() == machinesButton) {
            switchToConfigureMachines();
          } else if (e.getSource() == triggerActionsButton) {
            switchToConfigureTriggerActions();
          } else if (e.getSource() == resetActionsButton) {
            switchToConfigureResetActions();
          }
        }

        private void simulateExit(Object source)
        {
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
        }
      });
    }
    // Gives the four buttons one size so the right-hand button column lines up across sections.
    SwingUtil.setSizesToWidest(triggerButton, machinesButton, triggerActionsButton, resetActionsButton);
    // Positions are used below: 0 triggers, 1 resets, 2 machines, 3 trigger actions, 4 reset
    // actions.
    summaryLabels = new JComponent[] { triggerSummary, resetSummary, machinesSummary, triggerActionsSummary, resetActionsSummary };
    title.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 3, 3));
    alertIconLabel = new JLabel(ImageLoader.getImageIcon(TechnicianIcons.ALERT_NAME_RESET_YELLOW));
    titleGradientPanel.add(alertIconLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 10, 5, 0));
    titleGradientPanel.add(title, 1, 0, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 0, 5, 5));
    titleGradientPanel.add(severityBox, 3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 0, 5, 5));
    severityBox.setRenderer(new SeverityBoxRenderer());
    triggersTitle = summaryLabel("ALERTS_TRIGGER_CONDITIONS", TechnicianIcons.ALERT_TRIGGERED_YELLOW);
    resetsTitle = summaryLabel("ALERTS_RESET_CONDITIONS", TechnicianIcons.ALERT_RESET_BLUE);
    machinesTitle = summaryLabel("ALERTS_MACHINES_CONDITIONS", ClientSharedIcons.MACHINE);
    triggerActionTitle = summaryLabel("ALERTS_TRIGGER_ACTIONS", TechnicianIcons.ALERT_ACTIONS, TechnicianIcons.ALERT_TRIGGERED_YELLOW_TINY);
    resetActionTitle = summaryLabel("ALERTS_RESET_ACTIONS", TechnicianIcons.ALERT_ACTIONS, TechnicianIcons.ALERT_RESET_BLUE_TINY);
    final Border labelBorder = SHBorderFactory.createEmptyBorder(4, 0, 4, 0);
    for (JComponent label : summaryLabels) {
      label.setBorder(labelBorder);
      label.addMouseListener(summaryLabelMouseListener);
    }
    triggerActionTitle.setBorder(labelBorder);
    resetActionTitle.setBorder(labelBorder);
    // Y is the next free grid row and is reset to 0 per section panel. In the conditions section:
    // row 0 is the header across three columns, row 1 is triggers, row 2 is resets.
    int Y = 0;
    final FadeOnHoverPanel fadep = new FadeOnHoverPanel();
    fadep.addBoth(createTitleLabel(new JLabel(Language.get("ALERT_CONDITIONS_TITLE")), false), createTitleLabel(new JLabel(Language.get("ALERT_CONDITIONS_DESC")), true));
    fadep.setOpaque(false);
    condp.add(fadep, 0, Y++, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(7, 2, 10, 2));
    // The button spans two rows, so one button serves both the trigger row and the reset row.
    condp.add(triggerButton, 2, Y, 1, 2, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
    condp.add(triggersTitle, 0, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    condp.add(summaryLabels[0], 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    condp.add(resetsTitle, 0, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    condp.add(summaryLabels[1], 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    Y = 0;
    final FadeOnHoverPanel fadep1 = new FadeOnHoverPanel();
    fadep1.addBoth(createTitleLabel(new JLabel(Language.get("ALERT_MACHINES_TITLE")), false), createTitleLabel(new JLabel(Language.get("ALERT_MACHINES_DESC")), true));
    fadep1.setOpaque(false);
    machp.add(fadep1, 0, Y++, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(7, 2, 10, 2));
    machp.add(machinesButton, 2, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
    machp.add(machinesTitle, 0, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    machp.add(summaryLabels[2], 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    Y = 0;
    final FadeOnHoverPanel fadep2 = new FadeOnHoverPanel();
    fadep2.addBoth(createTitleLabel(new JLabel(Language.get("ALERT_ACTIONS_TITLE")), false), createTitleLabel(new JLabel(Language.get("ALERT_ACTIONS_DESC")), true));
    fadep2.setOpaque(false);
    actp.add(fadep2, 0, Y++, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(7, 2, 10, 2));
    // Each action row has its own button. The button and title are anchored to the top, so they
    // stay level with the first line of a multi-line action list.
    actp.add(triggerActionsButton, 2, Y, 1, 1, 0, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE);
    actp.add(triggerActionTitle, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL);
    actp.add(summaryLabels[3], 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    actp.add(resetActionsButton, 2, Y, 1, 1, 0, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE);
    actp.add(resetActionTitle, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL);
    actp.add(summaryLabels[4], 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    Y = 0;
    summaryPanel = new GbPanel();
    summaryPanel.add(titleGradientPanel, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
    summaryPanel.add(condp, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
    summaryPanel.add(machp, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
    summaryPanel.add(actp, 0, Y++, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
    // Filler with vertical weight 1000, so it takes nearly all extra height and the sections stay
    // packed at the top.
    summaryPanel.add(setPanelBorder(new JPanel()), 0, Y++, 1, 1, 0, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
    // A user change repaints the header using the alert's triggered state and marks the alert
    // modified. During loading only the header is updated.
    severityBox.addActionListener(e -> {
      setIconForSeverity(severityBox.getItemAt(severityBox.getSelectedIndex()), alert.isTriggered());
      if (!loadingAlert) {
        detailsPanel.alertModified();
      }
    });
  }

  /**
   * Identity search over the views; returns -1 when the config is not one of them.
   */
  private int getSLConfigIndex(SLConfig config)
  {
    for (int i = 0; i < viewConfigs.length; i++) {
      if (viewConfigs[i] == config) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Does nothing if the target is already shown. A higher index slides in from the right and a
   * lower one from the left. For example, summary (0) to machines (2) uses RIGHT, and returning
   * from 2 to 0 uses LEFT.
   */
  private void switchToNewView(SLConfig newConfig, Component myComponent)
  {
    if (currentConfig != newConfig) {
      SLSide mySide = SLSide.LEFT;
      if (getSLConfigIndex(newConfig) > getSLConfigIndex(currentConfig)) {
        mySide = SLSide.RIGHT;
      }
      final SLTransition trans = containerSliding.createTransition().push(new SLKeyframe(newConfig, 0.5f).setStartSide(mySide, myComponent));
      new DoTransition(trans).start();
      currentConfig = newConfig;
    }
  }

  /**
   * Applies the client's permissions: without manage rights the configure buttons are hidden, the
   * title is read-only, the severity box is disabled and summary rows lose their click listener.
   * Call it after construction, since it uses built components.
   */
  public void setTechClient(TechClient client)
  {
    alertTriggersPanel.setTechClient(client);
    boolean canManage = client.getPermissions().canManageMonitoringAlerts();
    for (JComponent label : configureButtons) {
      label.setVisible(canManage);
    }
    title.setIsEditable(canManage);
    severityBox.setEnabled(canManage);
    if (canManage) {
      for (JComponent label : summaryLabels) {
        label.addMouseListener(summaryLabelMouseListener);
      }
    } else {
      for (JComponent label : summaryLabels) {
        label.removeMouseListener(summaryLabelMouseListener);
      }
    }
  }

  /**
   * Only the triggers panel gets the new model; the machine picker keeps the model from the
   * constructor.
   */
  public void setMachineTreeModel(MachineTreeModel machineTreeModel)
  {
    alertTriggersPanel.setMachineTreeModel(machineTreeModel);
  }

  /**
   * Builds all views before attaching detailsPanel as title listener. A null detailsPanel only
   * skips that listener.
   */
  public AlertConfigPanel(AlertDetailsPanel detailsPanel, MachineTreeModel machineModel)
  {
    super(new ScaledInsets(0, 0, 0, 0));
    this.machineModel = machineModel;
    this.detailsPanel = detailsPanel;
    initUI();
    if (detailsPanel != null) {
      title.addListener(detailsPanel);
    }
    title.setFont(SHStyle.largeFont);
  }

  private void initUI()
  {
    initSlidingConfigs();
    int Y = 0;
    // The sliding container spans four columns and fills the panel in both directions.
    add(containerSliding, 0, Y++, 4, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
  }

  /**
   * Each configuration view turns saving off, and only switchToSummary turns it back on, so a save
   * is possible only from the summary.
   */
  protected void switchToConfigureResetActions()
  {
    detailsPanel.setAllowSaving(false);
    switchToNewView(viewConfigs[4], viewPanels[4]);
  }

  protected void switchToConfigureTriggerActions()
  {
    detailsPanel.setAllowSaving(false);
    switchToNewView(viewConfigs[3], viewPanels[3]);
  }

  protected void switchToConfigureMachines()
  {
    detailsPanel.setAllowSaving(false);
    switchToNewView(viewConfigs[2], viewPanels[2]);
  }

  protected void switchToConfigureTriggersAndResets()
  {
    detailsPanel.setAllowSaving(false);
    switchToNewView(viewConfigs[1], viewPanels[1]);
  }

  protected void switchToSummary()
  {
    detailsPanel.setAllowSaving(true);
    switchToNewView(viewConfigs[0], viewPanels[0]);
  }

  /**
   * Writes the trigger and reset settings from the triggers panel into the alert's BasicAlert and
   * returns it. When round-trip debugging is on, it prints the alert before and after.
   */
  public BasicAlert getConfiguredAlert()
  {
    BasicAlert ba = (BasicAlert) alert.getAlert();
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
   * Writes all edits into the held alert: conditions first, then location, both action lists and
   * severity. A null picker filter or one showing all machines maps to AllMachinesAloc; otherwise
   * a MachineFilterAloc gets either the simple filter or the advanced list.
   */
  public void saveConfiguredAlert()
  {
    alert.setAlert(getConfiguredAlert());
    CombinedMachineFilter filter = machinePickerPanel.getMachineFilter();
    AlertLocation aloc;
    if (filter != null) {
      if (filter.showAllMachines()) {
        aloc = new AllMachinesAloc();
      } else {
        aloc = new MachineFilterAloc();
        if (filter.useSimpleFilter()) {
          ((MachineFilterAloc) aloc).setFilters(null, filter.getSimpleMachineFilter());
        } else {
          // Each advanced Filter is cast to MachineFilter, so a filter of another type throws
          // ClassCastException. A null array is passed on as null.
          Filter filters[] = machinePickerPanel.getMachineFilter().getAdvancedFilters();
          MachineFilter mf[] = null;
          if (filters != null) {
            mf = new MachineFilter[filters.length];
            for (int i = 0; i < filters.length; i++) {
              mf[i] = (MachineFilter) filters[i];
            }
          }
          ((MachineFilterAloc) aloc).setFilters(mf, null);
        }
      }
    } else {
      aloc = new AllMachinesAloc();
    }
    alert.setLocation(aloc, null);
    // The zero-length array only sets the element type; toArray returns a new array sized to the
    // list.
    alert.setTriggerTargets(triggerActions.getTargets().toArray(new AbstractTarget[0]));
    alert.setResetTargets(resetActions.getTargets().toArray(new AbstractTarget[0]));
    alert.setSeverity(severityBox.getItemAt(severityBox.getSelectedIndex()));
    if (CentralDebugging.ALERT_ROUND_TRIPPING) {
      System.out.println("Saved alert: " + alert.getAlert());
    }
  }

  /**
   * Sets both the flag icon and the header gradient from the same severity and triggered pair, so
   * they always match.
   */
  private void setIconForSeverity(LocatedAlert.AlertSeverity severity, boolean triggered)
  {
    alertIconLabel.setIcon(AlertUIUtil.getFlagIconFor(severity, triggered, true));
    titleGradientPanel.setWarningBackground(AlertUIUtil.getGradientColourFor(severity, triggered));
    alertIconLabel.repaint();
  }

  /**
   * Loads an alert into every view. The alert counts as triggered when triggeredMachines is
   * non-null and non-empty. The title text is given an html prefix before display.
   */
  public void initInfoPanelWith(LocatedAlert alert, ArrayList<String> triggeredMachines)
  {
    this.alert = alert;
    loadingAlert = true;
    try {
      if (CentralDebugging.ALERT_ROUND_TRIPPING) {
        System.out.println("Loading alert: " + alert.getAlert());
      }
      setIconForSeverity(alert.getSeverity(), (triggeredMachines == null || triggeredMachines.size() <= 0) ? false : true);
      title.setText("<html>" + alert.getName().getName());
      // Runs while loadingAlert is true, so the severity listener updates the header but does not
      // mark the alert modified.
      severityBox.setSelectedItem(alert.getSeverity());
      BasicAlert ba = (BasicAlert) alert.getAlert();
      updateSummaries(ba);
      alertTriggersPanel.initInfoPanelWith(alert, triggeredMachines);
      triggerActions.setLogEventsToTarget(new LogEvent[] { new LocatedAlertLogEvent(null, null, null, true, null) });
      resetActions.setLogEventsToTarget(new LogEvent[] { new LocatedAlertLogEvent(null, null, null, true, null) });
      // The targets go into new ArrayLists, giving each component a growable list rather than the
      // fixed-size Arrays.asList view.
      triggerActions.setTargets(new ArrayList<AbstractTarget>(Arrays.asList(alert.getTriggerTargets())));
      resetActions.setTargets(new ArrayList<AbstractTarget>(Arrays.asList(alert.getResetTargets())));
      // The reverse of the mapping in saveConfiguredAlert: a non-null advanced array selects type
      // 2, otherwise the simple filter selects type 1. Unknown location types fall back to all
      // machines.
      AlertLocation aloc = alert.getLocation();
      CombinedMachineFilter filter = new CombinedMachineFilter();
      // Filter types: 0 = all machines, 1 = simple filter, 2 = advanced filters
      if (aloc instanceof AllMachinesAloc) {
        filter.setType(0);
      } else if (aloc instanceof MachineFilterAloc) {
        MachineFilterAloc mfilt = ((MachineFilterAloc) aloc);
        MachineFilter[] filtersAdvanced = mfilt.getFiltersAdvanced();
        if (filtersAdvanced != null) {
          filter.setType(2);
          filter.setAdvancedFilters(filtersAdvanced);
        } else {
          filter.setType(1);
          filter.setSimpleMachineFilter(mfilt.getFilterSimple());
        }
      } else {
        filter.setType(0);
      }
      machinePickerPanel.load(filter);
      repaint();
    } finally {
      loadingAlert = false;
    }
  }

  /**
   * Fills the five summary rows from the alert. An alert with no triggers gets placeholder text in
   * the lightest colour instead of the trigger and reset strings.
   */
  private void updateSummaries(BasicAlert ba)
  {
    if (ba.getTriggers().size() > 0) {
      triggerSummary.setIcon(AlertIcons.getIcon(ba, 16));
      // The html prefix with nobr keeps the text on one line so the TruncatingLabel clips it
      // rather than wrapping.
      triggerSummary.setText("<html><nobr>" + ba.getTriggersAsString(true));
      triggerSummary.setForeground(UIManager.getColor("textText"));
    } else {
      triggerSummary.setIcon(AlertIcons.getIcon(ba, 16));
      triggerSummary.setText(Language.get("ALERTS_NO_TRIGGER_SUMMARY"));
      // Apply a different font color to make it clear that data is missing.
      triggerSummary.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
    }
    // Uses the same trigger-count test as above, so the two rows switch between summary text and
    // placeholder together.
    if (ba.getTriggers().size() > 0) {
      resetSummary.setIcon(AlertIcons.getIcon(ba, 16));
      resetSummary.setText("<html><nobr>" + ba.getResetsAsString(true));
      resetSummary.setForeground(UIManager.getColor("textText"));
    } else {
      resetSummary.setIcon(AlertIcons.getIcon(ba, 16));
      resetSummary.setText(Language.get("ALERTS_NO_RESET_SUMMARY"));
      resetSummary.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
    }
    machinesSummary.setText(alert.getLocation().getMachineSummary());
    triggerActionsSummary.setTexts(getActionSummary(alert.getTriggerTargets()));
    resetActionsSummary.setTexts(getActionSummary(alert.getResetTargets()));
  }

  /**
   * Turns targets into display lines, skipping null and DoNothing entries. For example,
   * [DoNothing, t, null] gives one line, t's summary; a null array gives an empty one, which
   * setTexts shows as NO_ACTIONS.
   */
  private String[] getActionSummary(AbstractTarget[] resetTargets)
  {
    if (resetTargets == null) {
      return new String[0];
    }
    final ArrayList<String> summaries = new ArrayList<>();
    for (AbstractTarget t : resetTargets) {
      if (t != null && !(t instanceof DoNothing)) {
        summaries.add(t.getTargetSummary());
      }
    }
    return summaries.toArray(new String[0]);
  }

  /**
   * Reports a preferred width of 1. A horizontal weight then decides its width, and long text is
   * clipped instead of widening its container.
   */
  public static class TruncatingLabel extends JLabel
  {
    public TruncatingLabel(String text, int alignment)
    {
      super(text, alignment);
    }

    public TruncatingLabel()
    {
    }

    @Override
    public Dimension getPreferredSize()
    {
      final Dimension d = super.getPreferredSize();
      d.width = 1;
      return d;
    }
  }

  /**
   * Shows one TruncatingLabel per action line in a single column. GridLayout gets a non-positive
   * row count, so the rows follow the number of labels.
   */
  class ActionsSummaryPanel extends ColorPropagatingPanel
  {
    /**
     * Kept so labels added later by setSize get the same border as existing ones.
     */
    private Border border;

    public ActionsSummaryPanel()
    {
      super();
      setLayout(new GridLayout(-1, 1));
    }

    @Override
    public Dimension getPreferredSize()
    {
      final Dimension d = super.getPreferredSize();
      // A scaled minimum height of 16 keeps the row from collapsing when its labels are short or
      // absent.
      d.height = Math.max(d.height, QuaneVikLookAndFeel.scale(16));
      return d;
    }

    /**
     * With no texts it shows one NO_ACTIONS line in the lightest colour. The colour is set before
     * setSize so new labels copy it. For example, going from three texts to one removes the last
     * two labels.
     */
    public void setTexts(String... texts)
    {
      if (texts == null || texts.length == 0) {
        texts = new String[] { Language.get("NO_ACTIONS") };
        setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
      } else {
        setForeground(UIManager.getColor("textText"));
      }
      setSize(texts.length);
      for (int i = 0; i < texts.length; i++) {
        ((TruncatingLabel) getComponent(i)).setText(texts[i]);
      }
      revalidate();
      repaint();
    }

    /**
     * Passes the colour to every current label; labels added later copy it through getForeground.
     */
    @Override
    public void setForeground(Color col)
    {
      super.setForeground(col);
      for (Component c : getComponents()) {
        c.setForeground(col);
      }
    }

    /**
     * The border is stored and applied to each label rather than to the panel itself.
     */
    @Override
    public void setBorder(Border border)
    {
      this.border = border;
      for (Component c : getComponents()) {
        if (c instanceof JComponent) {
          ((JComponent) c).setBorder(border);
        }
      }
    }

    /**
     * Overloads setSize with a label count rather than a size: it adds labels or removes them from
     * the end until there are exactly count.
     */
    public void setSize(final int count)
    {
      if (getComponentCount() == count) {
        return;
      }
      if (getComponentCount() < count) {
        while (getComponentCount() < count) {
          final TruncatingLabel truncatingLabel = new TruncatingLabel();
          truncatingLabel.setBorder(border);
          truncatingLabel.setForeground(getForeground());
          add(truncatingLabel);
        }
      } else {
        while (getComponentCount() > count) {
          remove(getComponentCount() - 1);
        }
      }
    }
  }

  /**
   * Shows each severity with its triggered-style flag icon, a localised name and extra padding.
   */
  class SeverityBoxRenderer extends DefaultListCellRenderer
  {
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      // The super call sets the selection and focus colours first; the icon, text and border below
      // replace its defaults.
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      LocatedAlert.AlertSeverity severity = (LocatedAlert.AlertSeverity) value;
      setIcon(AlertUIUtil.getFlagIconFor(severity, true, false));
      switch (severity) {
      case INFO:
        setText(Language.get("INFORMATION"));
        break;
      case WARNING:
        setText(Language.get("WARNING"));
        break;
      case SEVERE:
        setText(Language.get("SEVERE"));
        break;
      case CRITICAL:
        setText(Language.get("CRITICAL"));
        break;
      }
      setBorder(SHBorderFactory.createEmptyBorder(6, 4, 6, 4));
      return this;
    }
  }
}
