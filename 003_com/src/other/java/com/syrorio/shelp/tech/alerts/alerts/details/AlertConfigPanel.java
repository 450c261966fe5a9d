/*
 * A Swing panel that shows one located alert as a summary page plus four configuration pages:
 * triggers, machines, trigger actions and reset actions. The pages sit in a sliding container and
 * animate between each other. initInfoPanelWith loads the alert into the summary and into every
 * sub-panel, and saveConfiguredAlert writes the sub-panels back into that same LocatedAlert.
 * Summary labels and configure buttons jump straight to a page. Each page's next button steps
 * through the fixed order triggers, machines, trigger actions, reset actions, summary, and its
 * back button returns to the summary. Leaving the summary turns saving off on the details panel,
 * and returning turns it back on. The constructor builds every view, so setTechClient,
 * setMachineTreeModel and the load and save methods can assume the sub-panels exist.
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
import com.syrorio.shelp.tech.alerts.alerts.details.triggers.TriggersListPanel.TriggerGroup;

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

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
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
import utils.swing.layout.FadeOnHoverPanel;
import utils.swing.layout.GbPanel;
import utils.switches.oem.OEMSwitches;

;

public class AlertConfigPanel extends GbPanel{
	/**
	 * Set only by initInfoPanelWith; getConfiguredAlert, saveConfiguredAlert, updateSummaries and
	 * the page buttons read it and cast its inner alert to BasicAlert, so they need a loaded alert
	 * first.
	 */
	private LocatedAlert alert;
	/**
	 * Receives the title edits and the saving on/off switch, and is handed to the sub-panels; the
	 * switch methods call it without a null check.
	 */
	private AlertDetailsPanel detailsPanel;

	/**
	 * Shows exactly one of viewPanels at a time, each placed full size by its matching SLConfig.
	 */
	protected SLPanel containerSliding = new SLPanel();
	/**
	 * Parallel to viewPanels: index 0 is the summary, 1 triggers, 2 machines, 3 trigger actions, 4
	 * reset actions; the switch methods hard-code these indices and switchToNewView uses their
	 * order for slide direction.
	 */
	private SLConfig[] viewConfigs;
	private JComponent[] viewPanels;
	private GbPanel summaryPanel;
	private JEditableLabel title = new JEditableLabel(true);
	private JLabel alertIconLabel;


	private AlertTriggersPanel alertTriggersPanel;
	private GbPanel contentMachines= new GbPanel(new ScaledInsets(3,3,3,3));
	private AlertMachinePickerPanel machinePickerPanel;
	private MultipleSelectTargetComponent triggerActions;
	private MultipleSelectTargetComponent resetActions;

	/**
	 * Builds one single-cell grid config per view, with no gap and with that view filling the
	 * whole container, then starts on the summary.
	 */
	protected void initSlidingConfigs() {
		JComponent[]panels = getViewPanels();

		viewConfigs = new SLConfig[panels.length];
		for (int i=0;i<panels.length;i++) {
			viewConfigs[i]= new SLConfig(containerSliding)
					.gap(0,0)
					.col(1f)
					.row(1f)
					.place(0, 0, panels[i]);
		}
		// Installs the tween manager that drives the transitions before the first config is shown.
		containerSliding.setTweenManager(SLAnimator.createTweenManager());
		containerSliding.initialize(viewConfigs[0]);
		// Recording the summary as current lets a later switchToSummary be a no-op and gives
		// getSLConfigIndex a valid starting index.
		currentConfig = viewConfigs[0];
	}

	/**
	 * Builds the views once and caches them. The summary, machines and both action components are
	 * created before the array is filled, because the array wraps their root components.
	 */
	private JComponent[] getViewPanels() {
		if (viewPanels != null)
			return viewPanels;
		initSummaryPanel();

		initMachinesPanel();
		initTriggerActionsPanel();
		initResetActionsPanel();

		alertTriggersPanel = new AlertTriggersPanel(detailsPanel);

		// The summary never scrolls sideways; its TruncatingLabels report a width of 1 so long
		// texts are cut rather than widening the page.
		JScrollPane summaryScoller = new JScrollPane(summaryPanel);
		summaryScoller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		summaryScoller.setBorder(SHBorderFactory.createEmptyBorder());
		// The order here is the index contract used by viewConfigs and the switch methods. Only
		// the last page passes isLast, which changes its button to DONE.
		viewPanels = new JComponent[] {
				summaryScoller,
				new BackContentPanel(alertTriggersPanel.getRootComponent(), Language.get("ALERT_TRIGGERS_TITLE"),Language.get("ALERT_TRIGGERS_DESC")),
				new BackContentPanel(contentMachines, Language.get("ALERT_MACHINES_TITLE"),Language.get("MACHINE_PICKER_DESCRIPTION_ALERTS")),
				new BackContentPanel(triggerActions.getRootComponent(), Language.get("ALERT_TRIGGER_ACTIONS_TITLE"),Language.get("ALERT_TRIGGER_ACTIONS_DESC")),
				new BackContentPanel(resetActions.getRootComponent(), Language.get("ALERT_RESET_ACTIONS_TITLE"),Language.get("ALERT_RESET_ACTIONS_DESC"),true),
		};
		return viewPanels;
	}

	/**
	 * Finds the next page by identity comparison against each page's root component: triggers go
	 * to machines, then trigger actions, then reset actions, and reset actions go back to the
	 * summary; an unknown component does nothing.
	 */
	private void switchToNext(JComponent currentContentPanel) {
		if (currentContentPanel == alertTriggersPanel.getRootComponent()) {
			switchToConfigureMachines();
		} else if (currentContentPanel == contentMachines) {
			switchToConfigureTriggerActions();
		} else if (currentContentPanel == triggerActions.getRootComponent()) {
			switchToConfigureResetActions();
		} else if (currentContentPanel == resetActions.getRootComponent()) {
			switchToSummary();
		}
	}

	/**
	 * Wraps one configuration page with a header row holding a back button, the page title and
	 * optional description, and a next or done button. The page content fills the rest of the
	 * panel.
	 */
	class BackContentPanel extends JPanel implements ActionListener{
		private JComponent content;
		private JButton backButton;
		private JButton nextButton;
		private String description;
		private String title;
		private boolean isLast;
		public BackContentPanel(JComponent content,String title, String description) {
			this(content,title,description,false);
		}
		/**
		 * isLast is stored before initUI runs because initUI picks the next button's text from it.
		 */
		public BackContentPanel(JComponent content,String title, String description,boolean isLast) {
			super(new BorderLayout());
			this.isLast=isLast;
			this.description = description;
			this.content = content;
			this.title = title;
			initUI();
		}
		/**
		 * A null description leaves out the second header line entirely.
		 */
		private void initUI() {

			if (isLast)
				nextButton = new JButton(Language.get("DONE"));
			else
				nextButton = new JButton(Language.get("NEXT"));
			
			backButton = new JButton(Language.get("ADMIN_SERVER_OVERVIEW"));
			nextButton.setFont(SHStyle.smallerFont);
			backButton.setFont(SHStyle.smallerFont);
			JLabel titleLabel = new JLabel(title);
			titleLabel.setFont(SHStyle.largeFont);
			GbPanel topPanel = new GbPanel();
			topPanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
			topPanel.setBorder(SHBorderFactory.createCompoundBorder(
					SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR),
					SHBorderFactory.createEmptyBorder(0,5,0,5)
					));
			
			GbPanel titlePanel = new GbPanel();
			titlePanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
			titlePanel.add(titleLabel, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,new ScaledInsets(10,3,3,3));
			if (description!=null) {
				JLabel descriptionLabel = new JLabel(description);
				descriptionLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
				titlePanel.add(descriptionLabel, 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,new ScaledInsets(1,3,5,3));
			}
			
			// Columns are back button (0), title block (1, the only one with horizontal weight, so
			// it takes the spare width) and next button (2).
			topPanel.add(backButton, 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,new ScaledInsets(1,3,0,3));
			topPanel.add(titlePanel, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,new ScaledInsets(0,3,0,3));
			topPanel.add(nextButton, 2, 0, 1,1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,new ScaledInsets(1,3,0,3));
			add(topPanel,BorderLayout.NORTH);
			add(content,BorderLayout.CENTER);
			backButton.addActionListener(this);
			nextButton.addActionListener(this);
		}
		/**
		 * Both buttons first recompute the summary texts from the alert's current state, so the
		 * summary is up to date whichever page comes next.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			BasicAlert ba = (BasicAlert) alert.getAlert();
			updateSummaries(ba);
			summaryPanel.repaint();
			if (e.getSource()==backButton)
				switchToSummary();
			else
				switchToNext(content);
		}
		
	}

	/**
	 * Trigger and reset actions use two separate target components built the same way, so each
	 * keeps its own list of targets.
	 */
	private void initTriggerActionsPanel() {
		triggerActions = new MultipleSelectTargetComponent(Language.DEFLANG,detailsPanel,SHStyle.INSTANCE,true,null);
	}

	private void initResetActionsPanel() {
		resetActions = new MultipleSelectTargetComponent(Language.DEFLANG,detailsPanel,SHStyle.INSTANCE,true,null);
	}

	/**
	 * Reads machineModel, which the constructor assigns before initUI so the picker gets it here.
	 */
	private void initMachinesPanel() {
		contentMachines= new GbPanel(new ScaledInsets(3,3,3,3));
		machinePickerPanel = new AlertMachinePickerPanel(detailsPanel,machineModel);
		contentMachines.add(machinePickerPanel.getRootComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	}

	/**
	 * Adds a one-pixel light grey line on top plus padding, and returns the component so it can be
	 * used inline, as with the summary's filler panel.
	 */
	private JComponent setPanelBorder(JComponent comp) {
		comp.setBorder(SHBorderFactory.createCompoundBorder(
				SHBorderFactory.createMatteBorder(1,0,0,0, Color.LIGHT_GRAY),
				SHBorderFactory.createEmptyBorder(4,5,5,5)

				));
		return comp;
	}
	private void setPanelLight(JComponent comp) {
		comp.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
	}
	/**
	 * smaller=true styles a light description line; false styles the darker section heading; both
	 * are centred.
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
		jl.setHorizontalAlignment(SwingConstants.CENTER);
		return jl;
	}

	/**
	 * Every label made here is added to labelsList, which is what SummaryLabel.getPreferredSize
	 * measures to line up the heading column.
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
	 * Same as the two-argument version, but the icon is the given icon composed with an overlay
	 * icon through Icons.overlay.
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
	 * Shared by every SummaryLabel for width alignment; initSummaryPanel replaces it with a fresh
	 * list before creating the labels.
	 */
	private ArrayList<SummaryLabel> labelsList = new ArrayList<SummaryLabel>();
	private JComponent[] configureButtons;
	/**
	 * Maps a released click on a summary text to its page; the trigger and reset summaries both
	 * open the combined triggers page. Hovering shows a hand cursor.
	 */
	private MouseListener summaryLabelMouseListener = new MouseAdapter() {
		@Override
		public void mouseReleased(MouseEvent e) {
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
		public void mouseEntered(MouseEvent ev) {
			((Component) ev.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		@Override
		public void mouseExited(MouseEvent e) {
			((Component)e.getSource()).setCursor(Cursor.getDefaultCursor());
		}
	};


	private JComponent[] summaryLabels;
	/**
	 * Reports as its preferred width the widest natural width in labelsList plus 10, so all
	 * headings form one equal-width column. For example, natural widths 90 and 120 make every
	 * heading report 130. getInternalSize reads the natural size directly, so the loop does not
	 * call back into this method.
	 */
	class SummaryLabel extends JLabel{
		public Dimension getInternalSize() {
			return super.getPreferredSize();
		}
		@Override
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			for (SummaryLabel jl:labelsList) {
				Dimension tmp = jl.getInternalSize();
				tmp.width+=10; // add some space to align things in the summary panel.
				if (tmp.width>d.width)
					d.width=tmp.width;
			}
			return d;

		}
	}

	private JLabel triggersTitle;
	private JLabel resetsTitle;
	private JLabel machinesTitle;
	private JLabel triggerActionTitle;
	private JLabel resetActionTitle;
	private AlertGradientPanel titleGradientPanel;
	/**
	 * An empty or null list of triggered machines shows the blue flag with no warning gradient;
	 * otherwise it shows the grey flag over the warning gradient. Under the dark theme the title
	 * turns black on the gradient and goes back to the look-and-feel label colour without it.
	 */
	public void reloadChanges(ArrayList<String> triggeredMachines) {
		if (triggeredMachines==null||triggeredMachines.size()<=0) {
			alertIconLabel.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/blue-down.svg,24"));
			titleGradientPanel.setWarningBackground(null);
			if (OEMSwitches.DARK_THEME)
				title.setForeground(UIManager.getColor("Label.foreground"));
		} else {
			alertIconLabel.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/grey.svg,24"));
			titleGradientPanel.setWarningBackground(SHStyle.WARNING_GRADIENT_COLOR);
			if (OEMSwitches.DARK_THEME)
				title.setForeground(Color.BLACK);
		}
		
		repaint();
	}
	/**
	 * Builds the summary page as one column: the gradient title strip, then the conditions,
	 * machines and actions sections, then a filler. The summary components are created first
	 * because summaryLabels and the layout below refer to them.
	 */
	private void initSummaryPanel() {
		triggerSummary = new TruncatingLabel();
		resetSummary  = new TruncatingLabel();
		machinesSummary = new TruncatingLabel();
		triggerActionsSummary = new ActionsSummaryPanel();
		resetActionsSummary = new ActionsSummaryPanel();

		labelsList = new ArrayList<AlertConfigPanel.SummaryLabel>();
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
		setPanelLight(triggerActionsSummary);
		setPanelLight(resetActionsSummary);

		triggerButton = new JButton(Language.get("ACP_SET_TRIGGER"));
		machinesButton = new JButton(Language.get("ACP_PICK_MACHINES"));
		triggerActionsButton = new JButton(Language.get("ACP_CREATE_TRIGGER_ACTIONS"));
		resetActionsButton = new JButton(Language.get("ACP_CREATE_RESET_ACTIONS"));;
		// Kept so setTechClient can show or hide all four buttons together.
		configureButtons = new JComponent[]{triggerButton,machinesButton,triggerActionsButton,resetActionsButton};
		for (JComponent button:configureButtons) {
			button.setBorder(SHBorderFactory.createEmptyBorder(4,4,4,4));
			SwingUtil.setHeight(button,QuaneVikLookAndFeel.scale(20) );
			button.setFont(SHStyle.smallerFont);
			// Each button opens its page on mouse release, using the same mapping as the summary
			// labels.
			button.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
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
		// Gives the four configure buttons the size of the widest one.
		SwingUtil.setSizesToWidest(new JComponent[] { triggerButton, machinesButton, triggerActionsButton, resetActionsButton });
		// Order matters: the layout below places these by index 0 to 4.
		summaryLabels = new JComponent[] { triggerSummary, resetSummary, machinesSummary,
				triggerActionsSummary, resetActionsSummary};

		title.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 3, 3));
		// Starts as the blue flag; initInfoPanelWith and reloadChanges swap it according to the
		// triggered machines.
		alertIconLabel = new JLabel(ImageLoader.getImageIcon("images/svg/alert-flags/blue-down.svg,24"));
		titleGradientPanel.add(alertIconLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,new ScaledInsets(4, 5, 0, 2) );
		titleGradientPanel.add(title, 1, 0, 3, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,new ScaledInsets(0, 0, 0, 0) );
		triggersTitle = this.summaryLabel("ALERTS_TRIGGER_CONDITIONS", Icons.ALERT_STATUS_TAB_BAD);
		resetsTitle = this.summaryLabel("ALERTS_RESET_CONDITIONS", Icons.ALERT_STATUS_TAB_BLUE);
		machinesTitle = this.summaryLabel("ALERTS_MACHINES_CONDITIONS", "images/svg/technology/screen.svg,16");
		triggerActionTitle = this.summaryLabel("ALERTS_TRIGGER_ACTIONS", "images/svg/users/runner.svg,16", Icons.ALERT_STATUS_TAB_BAD_TINY);
		resetActionTitle = this.summaryLabel("ALERTS_RESET_ACTIONS", "images/svg/users/runner.svg,16", Icons.ALERT_STATUS_TAB_BLUE_TINY);

		Border labelBorder = SHBorderFactory.createEmptyBorder(4, 0, 4, 0);
		// Each summary gets the vertical padding and the click listener. On an ActionsSummaryPanel
		// the border goes to its rows, not to the panel.
		for (JComponent label:summaryLabels) {
			label.setBorder(labelBorder);
			label.addMouseListener(summaryLabelMouseListener);
		}
		triggerActionTitle.setBorder(labelBorder);
		resetActionTitle.setBorder(labelBorder);

		// The row counter restarts for each section because each section is its own grid panel.
		int Y=0;
		FadeOnHoverPanel fadep = new FadeOnHoverPanel();
		fadep.addBoth(createTitleLabel(new JLabel(Language.get("ALERT_CONDITIONS_TITLE")), false),
				createTitleLabel(new JLabel(Language.get("ALERT_CONDITIONS_DESC")),true));
		fadep.setOpaque(false);
		// The heading spans all three columns of the section; the rows below use column 0 for the
		// heading label, 1 for the summary and 2 for the button.
		condp.add(fadep, 0, Y++, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(7, 2, 10, 2));

		// gridheight 2 lets the single trigger button sit beside both the trigger row and the
		// reset row.
		condp.add(triggerButton, 2, Y, 1, 2, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
		condp.add(triggersTitle,  0, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		condp.add(summaryLabels[0], 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		condp.add(resetsTitle,  0, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		condp.add(summaryLabels[1], 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		Y=0;
		FadeOnHoverPanel fadep1 = new FadeOnHoverPanel();
		fadep1.addBoth(createTitleLabel(new JLabel(Language.get("ALERT_MACHINES_TITLE")), false),
				createTitleLabel(new JLabel(Language.get("ALERT_MACHINES_DESC")),true));
		fadep1.setOpaque(false);
		machp.add(fadep1, 0, Y++, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(7, 2, 10, 2));

		machp.add(machinesButton, 2, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
		machp.add(machinesTitle, 0, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		machp.add(summaryLabels[2], 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		Y=0;
		FadeOnHoverPanel fadep2 = new FadeOnHoverPanel();
		fadep2.addBoth(createTitleLabel(new JLabel(Language.get("ALERT_ACTIONS_TITLE")), false),
				createTitleLabel(new JLabel(Language.get("ALERT_ACTIONS_DESC")),true));
		fadep2.setOpaque(false);
		actp.add(fadep2, 0, Y++, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(7, 2, 10, 2));

		// Action rows are anchored to the top so the heading and button stay level with the first
		// line when the action summary grows to several rows.
		actp.add(triggerActionsButton,2, Y, 1, 1, 0, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE);
		actp.add(triggerActionTitle,0, Y, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL);
		actp.add(summaryLabels[3],1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		actp.add(resetActionsButton,2, Y, 1, 1, 0, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE);
		actp.add(resetActionTitle, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL);
		actp.add(summaryLabels[4], 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);


		Y=0;

		summaryPanel = new GbPanel();

		summaryPanel.add(titleGradientPanel, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		summaryPanel.add(condp, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		summaryPanel.add(machp, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		summaryPanel.add(actp, 0, Y++, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		// The filler's vertical weight of 1000 outweighs the sections' weight of 1, so nearly all
		// spare height goes to it and the sections stay packed at the top.
		summaryPanel.add(setPanelBorder(new JPanel()), 0, Y++, 1, 1, 0, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	}

	/**
	 * Matches by reference and returns -1 when the config is not one of viewConfigs.
	 */
	private int getSLConfigIndex(SLConfig newConfig) {
		for  (int i=0;i<viewConfigs.length;i++) {
			if (viewConfigs[i] == newConfig)
				return i;
		}
		return -1;
	}

	/**
	 * Does nothing if the target is already current. A page with a higher index slides in from the
	 * right and a lower one from the left; for example, summary (0) to machines (2) enters from
	 * the right, and the way back enters from the left. currentConfig is updated as soon as the
	 * animation starts, so a second click compares against the target.
	 */
	private void switchToNewView(SLConfig newConfig, Component myComponent) {
		if (currentConfig!=newConfig) {	
			SLSide mySide = getSLConfigIndex(newConfig)>getSLConfigIndex(currentConfig)?SLSide.RIGHT:SLSide.LEFT;
			SLTransition trans = containerSliding.createTransition()
					.push(new SLKeyframe(newConfig, 0.5f).setStartSide(mySide,myComponent));
			new DoTransition(trans).start();
			currentConfig = newConfig;
		}
	}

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
	 * Alert management permission decides whether the configure buttons show, whether the title
	 * can be edited, and whether the summary texts react to clicks.
	 */
	public void setTechClient(TechClient client) {
		alertTriggersPanel.setTechClient(client);
		boolean canManage = client.getPermissions().canManageAlerts();
		for (JComponent label:configureButtons)
			label.setVisible(canManage);
		title.setIsEditable(canManage);

		if (canManage) {
			for (JComponent label:summaryLabels)
				label.addMouseListener(summaryLabelMouseListener);
		}
		else {
			for (JComponent label:summaryLabels)
				label.removeMouseListener(summaryLabelMouseListener);
		}

	}

	/**
	 * Only the triggers panel gets the new model; the machine picker keeps the model passed to the
	 * constructor.
	 */
	public void setMachineTreeModel(MachineTreeModel machines) {
		alertTriggersPanel.setMachineTreeModel(machines);		
	}
	/**
	 * machineModel and detailsPanel must be assigned before initUI, because building the views
	 * passes them to the sub-panels. The title listener is registered only when a details panel is
	 * given.
	 */
	public AlertConfigPanel(AlertDetailsPanel detailsPanel, MachineTreeModel machineModel) {
		super(new ScaledInsets(0,0,0,0));
		this.machineModel=machineModel;
		this.detailsPanel = detailsPanel;
		initUI();
		
		if (detailsPanel!=null)
			title.addListener(detailsPanel);
		title.setFont(SHStyle.largeFont);
	}

	private void initUI() {
		initSlidingConfigs();
		int Y=0;
		add(containerSliding,0,Y++,4,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);	
	}

	/**
	 * The configuration pages turn saving off; only switchToSummary turns it back on.
	 */
	protected void switchToConfigureResetActions() {
		detailsPanel.setAllowSaving(false);
		switchToNewView(viewConfigs[4], viewPanels[4]);
	}

	protected void switchToConfigureTriggerActions() {
		detailsPanel.setAllowSaving(false);
		switchToNewView(viewConfigs[3], viewPanels[3]);
	}

	protected void switchToConfigureMachines() {
		detailsPanel.setAllowSaving(false);
		switchToNewView(viewConfigs[2], viewPanels[2]);
	}

	protected void switchToConfigureTriggersAndResets() {
		detailsPanel.setAllowSaving(false);
		switchToNewView(viewConfigs[1], viewPanels[1]);
	}

	/**
	 * Returning to the summary is the only step that allows saving again.
	 */
	protected void switchToSummary() {
		detailsPanel.setAllowSaving(true);
		switchToNewView(viewConfigs[0], viewPanels[0]);
	}

	/**
	 * Writes the triggers panel's state into the alert's own BasicAlert in place and returns that
	 * same object. When the round-trip debug flag is set, it prints the alert before and after.
	 */
	public BasicAlert getConfiguredAlert() {
		BasicAlert ba = (BasicAlert)alert.getAlert();
		if (CentralDebugging.ALERT_ROUND_TRIPPING)
			System.out.println("Pre conf alert: "+ba);
		alertTriggersPanel.saveConfigurationTo(ba);
		
		if (CentralDebugging.ALERT_ROUND_TRIPPING)
			System.out.println("Post conf alert: "+ba);
		return ba;
	}

	/**
	 * Writes back in this order: the trigger configuration, the machine location, then the two
	 * action target lists.
	 */
	public void saveConfiguredAlert() {		
		alert.setAlert(getConfiguredAlert());
		LocatedAlert locatedAlert = alert;
		CombinedMachineFilter filter = machinePickerPanel.getMachineFilter();
		AlertLocation aloc;		
		// Show-all becomes an AllMachinesAloc. Otherwise a MachineFilterAloc gets either only the
		// simple filter or only the advanced filters, which mirrors how initInfoPanelWith picks
		// the filter type.
		if (filter.showAllMachines())
			aloc = new AllMachinesAloc();
		else {
			aloc = new MachineFilterAloc();
			if (filter.useSimpleFilter()) {
				((MachineFilterAloc)aloc).setFilters(null, filter.getSimpleMachineFilter());
			} else {
				Filter[] filters = machinePickerPanel.getMachineFilter().getAdvancedFilters();
				MachineFilter[] mf = null;
				if (filters != null) { 
					mf = new MachineFilter[filters.length];
					// Each advanced filter is cast to MachineFilter, so any other Filter type
					// throws ClassCastException here; a null filter array stays null.
					for (int i=0;i<filters.length;i++)
						mf[i] = (MachineFilter)filters[i];
				}
				((MachineFilterAloc)aloc).setFilters(mf, null);
			}
		}
		locatedAlert.setLocation(aloc, null);

		// toArray with an empty array yields an AbstractTarget array sized to the list.
		locatedAlert.setTriggerTargets(triggerActions.getTargets().toArray(new AbstractTarget[0]));
		locatedAlert.setResetTargets(resetActions.getTargets().toArray(new AbstractTarget[0]));
		if (CentralDebugging.ALERT_ROUND_TRIPPING)
			System.out.println("Saved alert: "+alert.getAlert());
	}

	/**
	 * Makes one TriggerGroup per inner list, each holding its own new list filled with that list's
	 * alerts.
	 */
	private ArrayList<TriggerGroup> buildGroups(ArrayList<ArrayList<Alert>> all) {
		ArrayList<TriggerGroup> groups = new ArrayList<TriggersListPanel.TriggerGroup>();
		for ( ArrayList<Alert> list:all) {
			TriggerGroup tg = new TriggerGroup();
			tg.triggers = new ArrayList<Alert>();
			tg.triggers.addAll(list);
			groups.add(tg);
		}
		return groups;
	}


	// Loads the alert into the summary and all configuration views.
	public void initInfoPanelWith(LocatedAlert alert, ArrayList<String> triggeredMachines) {
		this.alert = alert;
		if (CentralDebugging.ALERT_ROUND_TRIPPING)
			System.out.println("Loading alert: "+alert.getAlert());
		// Uses the same icon and gradient rule as reloadChanges, without changing the title
		// colour.
		if (triggeredMachines==null||triggeredMachines.size()<=0) {
			alertIconLabel.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/blue-down.svg,24"));
			titleGradientPanel.setWarningBackground(null);
		} else {
			alertIconLabel.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/grey.svg,24"));
			titleGradientPanel.setWarningBackground(SHStyle.WARNING_GRADIENT_COLOR);
		}
		alertIconLabel.repaint();
		// The html prefix makes the label render the alert name as HTML.
		title.setText("<html>"+alert.getName().getName());
		BasicAlert ba = (BasicAlert) alert.getAlert();

		updateSummaries(ba);
		alertTriggersPanel.initInfoPanelWith(alert, triggeredMachines);

		triggerActions.setLogEventsToTarget(new LogEvent[]{new LocatedAlertLogEvent(null, null, true, null)});
		resetActions.setLogEventsToTarget(new LogEvent[]{new LocatedAlertLogEvent(null, null, true, null)});
		// Each component gets a new mutable ArrayList built from the alert's arrays.
		triggerActions.setTargets(new ArrayList<AbstractTarget>(Arrays.asList(alert.getTriggerTargets())));
		resetActions.setTargets(new ArrayList<AbstractTarget>(Arrays.asList(alert.getResetTargets())));

		// Filter type codes: 0 for all machines and for any other location type, 2 when advanced
		// filters exist, otherwise 1 with the simple filter.
		AlertLocation aloc = alert.getLocation();
		CombinedMachineFilter filter = new CombinedMachineFilter();
		if (aloc instanceof AllMachinesAloc)
			filter.setType(0);
		else if (aloc instanceof MachineFilterAloc) {
			MachineFilterAloc mfilt = (MachineFilterAloc)aloc;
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
	}

	/**
	 * With no triggers, both the trigger and reset summaries show a placeholder in the lightest
	 * text colour. With triggers, nobr keeps each on one line, to be cut by the TruncatingLabel.
	 */
	private void updateSummaries(BasicAlert ba) {
		if (ba.getTriggers().size()>0) {
			triggerSummary.setIcon(AlertIcons.getIcon(ba,16));
			triggerSummary.setText("<html><nobr>"+ba.getTriggersAsString(true));
			triggerSummary.setForeground(UIManager.getColor("textText"));
		} else  {
			triggerSummary.setIcon(AlertIcons.getIcon(ba,16));
			triggerSummary.setText(Language.get("ALERTS_NO_TRIGGER_SUMMARY"));
			triggerSummary.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
		}
		if (ba.getTriggers().size()>0) {
			resetSummary.setIcon(AlertIcons.getIcon(ba,16));
			resetSummary.setText("<html><nobr>"+ba.getResetsAsString(true));
			resetSummary.setForeground(UIManager.getColor("textText"));
		} else  {
			resetSummary.setIcon(AlertIcons.getIcon(ba,16));
			resetSummary.setText(Language.get("ALERTS_NO_RESET_SUMMARY"));
			resetSummary.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
		}
		// The machine and action summaries come from the LocatedAlert itself, not from the
		// BasicAlert passed in.
		machinesSummary.setText(alert.getLocation().getMachineSummary());
		triggerActionsSummary.setTexts(getActionSummary(alert.getTriggerTargets()));
		resetActionsSummary.setTexts(getActionSummary(alert.getResetTargets()));
	}

	/**
	 * A null array gives an empty result, which ActionsSummaryPanel shows as NO_ACTIONS. DoNothing
	 * targets are skipped, so [DoNothing, X] gives just X's summary.
	 */
	private String[] getActionSummary(AbstractTarget[] resetTargets) {
		if (resetTargets == null)
			return new String[0];
		ArrayList<String> summaries = new ArrayList<String>();
		for (AbstractTarget t:resetTargets) {
			if (t instanceof DoNothing)
				continue; // Don't add do nothings, these don't actually do anything.
			summaries.add(t.getTargetSummary());
		}
		return summaries.toArray(new String[0]);
	}

	/**
	 * Reporting a preferred width of 1 means the layout gives the label only the width it has to
	 * spare, so long text is cut instead of widening the summary.
	 */
	public static class TruncatingLabel extends JLabel {

		public TruncatingLabel(String text, int alignment) {
			super(text,alignment);
		}

		public TruncatingLabel() {
			super();
		}

		@Override
		public Dimension getPreferredSize() {			
			Dimension d = super.getPreferredSize();
			d.width=1;
			return d;
		}
	}

	/**
	 * Shows one TruncatingLabel per action summary, stacked in a single column; GridLayout(-1,1)
	 * sets the row count from the number of labels.
	 */
	class ActionsSummaryPanel extends ColorPropagatingPanel {
		private Border border;

		public ActionsSummaryPanel() {
			setLayout(new GridLayout(-1,1));
		}
		@Override
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			// Keeps at least one scaled 16-pixel row of height even when the panel holds no
			// labels.
			d.height = Math.max(d.height, QuaneVikLookAndFeel.scale(16));
			return d;
		}

		/**
		 * Null or empty input shows one NO_ACTIONS row in the lightest colour. The foreground is
		 * set before resizing because new rows copy the panel's current foreground.
		 */
		public void setTexts(String... texts) {
			if (texts==null||texts.length==0) {
				texts= new String[]{Language.get("NO_ACTIONS")};
				setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
			} else {
				setForeground(UIManager.getColor("textText"));
			}

			setSize(texts.length);
			for (int i=0;i<texts.length;i++) {
				((TruncatingLabel)getComponent(i)).setText(texts[i]);
			}
			revalidate();
			repaint();
		}
		/**
		 * Pushes the colour to the existing rows; rows added later copy it in setSize.
		 */
		@Override
		public void setForeground(Color col) {
			super.setForeground(col);
			for (Component c:getComponents())
				c.setForeground(col);
		}
		/**
		 * Stores the border and applies it to each row; the panel itself gets no border because
		 * the superclass method is not called.
		 */
		@Override
		public void setBorder(Border border) {
			this.border=border;
			for (Component c:getComponents())
			{
				if (c instanceof JComponent)
					((JComponent)c).setBorder(border);
			}
		}

		/**
		 * Adds or removes rows at the end until there are count rows, leaving existing rows' text
		 * for setTexts to overwrite. For example, 3 rows with count 1 removes the rows at index 2
		 * and then 1.
		 */
		public void setSize(int count) {
			if (getComponentCount()==count)
				return;
			if (getComponentCount()<count) {
				while (getComponentCount()<count) {
					// New rows take the stored border and the current foreground so they match the
					// existing ones.
					TruncatingLabel truncatingLabel = new TruncatingLabel();
					truncatingLabel.setBorder(border);
					truncatingLabel.setForeground(getForeground());
					add(truncatingLabel);
				}
			} else {
				while (getComponentCount()>count)
					remove(getComponentCount()-1);
			}
		}
	}
}
