/*
 * Swing panel for viewing and editing one server-event alert, with three views (event info,
 * filters and run-tool actions) switched by toggle buttons. The events selected in the info panel
 * drive both the filter UI and the target UI, and they decide whether the timeout row is shown.
 * Filter edits, keystrokes in the timeout field and target changes all lead to alertModified,
 * which copies the UI state into the ServerEvent before the superclass handles it.
 * initUIForSingleAlert does the reverse and loads a ServerEvent's events, targets, filters and
 * timeout into the views. setTechClient calls into infoPanel, so initUI must already have built
 * it.
 */
package com.syrorio.shelp.tech.alerts.events.server;

import com.syrorio.sgateway.ui.SimpleMachineGroupList;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOfflineExtended;
import com.syrorio.shelp.proxy.logging.targets.runtool.RunToolTarget;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.alerts.AbstractAlertsDetailsPanel;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.events.server.details.ServerEventsInfoPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUIListener;
import utils.loggingframework.ui.MultipleSelectTargetComponent;
import utils.loggingframework.ui.SpecifyFiltersUI;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ServerEventsDetailsPanel extends AbstractAlertsDetailsPanel implements SimpleMachineGroupList.ButtonClickListener, TargetUIListener {

	private GbPanel filtersPanel; // actual panel containing the filters ui
									// component
	private GbPanel actionsPanel; // actual panel containing the action ui
									// component

	private JScrollPane infoPanelScrollPane;
	private JScrollPane filtersScrollPane;
	private JScrollPane actionsScrollPane;

	private JToggleButton infoViewButton;
	private JToggleButton filterButton;
	private JToggleButton actionButton;

	private ServerEventsInfoPanel infoPanel;

	private SpecifyFiltersUI filterUI;

	private MultipleSelectTargetComponent targetUI;

	private GbPanel bottomFiltersPanel;
	private JTextField remoteAccessExtendedField;

	/**
	 * Gives the client and the superclass's machine tree model to the info panel. The delete, save
	 * and active controls are shown only when the client's permissions allow managing server
	 * events.
	 */
	public void setTechClient(TechClient techClient) {
		super.setTechClient(techClient);
		infoPanel.setTechClient(techClient);
		infoPanel.setMachineTreeModel(machineModel);
		boolean canManageAlerts = techClient.getPermissions().canManageServerEvents();
		deleteButton.setVisible(canManageAlerts);
		saveButton.setVisible(canManageAlerts);
		activeButton.setVisible(canManageAlerts);
		activeLabel.setVisible(canManageAlerts);
	}
	
	/**
	 * Only stores the model and listener through the superclass; the child components are created
	 * later, in initUI.
	 */
	public ServerEventsDetailsPanel(MachineTreeModel machineModel, AlertPanelListener alertPanelListener) {
		super(machineModel, alertPanelListener);
	}

	@Override
	public void initUI() {
		initInfoPanel();
		initFiltersPane();
		initActionsPanel();

		infoViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/spanner-dark.svg,16"));
		filterButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/funnel.svg,16"));
		actionButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/users/runner.svg,16"));
		
		infoViewButton.setToolTipText(Language.get("SERVER_EVENT_VIEW_TOOLTIP"));
		filterButton.setToolTipText(Language.get("SERVER_EVENT_FILTER_TOOLTIP"));
		actionButton.setToolTipText(Language.get("SERVER_EVENT_ACTION_TOOLTIP"));
		
		infoPanelScrollPane = new JScrollPane(infoPanel);
		infoPanelScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		infoPanelScrollPane.setBorder(SHBorderFactory.createEmptyBorder());
		filtersScrollPane = new JScrollPane(filtersPanel);
		filtersScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		filtersScrollPane.setBorder(SHBorderFactory.createEmptyBorder());
		actionsScrollPane = new JScrollPane(actionsPanel);
		actionsScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		actionsScrollPane.setBorder(SHBorderFactory.createEmptyBorder());
		
		infoPanelScrollPane.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		infoPanelScrollPane.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		filtersScrollPane.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		filtersScrollPane.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		actionsScrollPane.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		actionsScrollPane.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		
		// Buttons and components are matched by position, so button i shows component i; keeping
		// both arrays in the same order keeps each icon paired with its view.
		setViewButtons(new AbstractButton[] { infoViewButton, filterButton, actionButton }, new JComponent[] {
				infoPanelScrollPane, filtersScrollPane, actionsScrollPane });
		super.initUI();
	}

	/**
	 * Refreshes the dependent UI from the current event selection, then writes the filters,
	 * targets and timeout into the alert. It assumes the inherited alert is a ServerEvent. For
	 * example, typing "5" stores 5 * 60000 = 300000 ms.
	 */
	public void alertModified() {
		selectedEventsChanged();
		ServerEvent se = (ServerEvent) alert;
		se.setFilters(filterUI.getFilters());
		// The list is copied into a new AbstractTarget array, so the alert gets a snapshot of the
		// current targets.
		se.setTargets(targetUI.getTargets().toArray(new AbstractTarget[0]));
		if (se.includesRemoteAccessOfflineExtendedEvent()) {
			// timeout is entered in minutes; an empty or non-numeric entry leaves the stored value alone
			try {
				se.setRemoteAccessExtendedTimeout(
						Integer.parseInt(remoteAccessExtendedField.getText().trim()) * 60000L);
			} catch (NumberFormatException e) {
				// keep the previous timeout until the field holds a number
			}
		}
		super.alertModified();
	}

	/**
	 * Pushes the info panel's selected events into the filter and target UIs. The timeout row is
	 * visible only when at least one selected event is a RemoteMachineOfflineExtended, and the
	 * loop stops at the first match.
	 */
	private void selectedEventsChanged() {
		filterUI.setEvents(infoPanel.getSelectedEvents());
		targetUI.setLogEventsToTarget(infoPanel.getSelectedEvents());
		LogEvent[] selectedEvents = infoPanel.getSelectedEvents();
		boolean containsRemoteMachineOfflineExtendedEvent = false;
		for (LogEvent event : selectedEvents) {
			if (event instanceof RemoteMachineOfflineExtended) {
				containsRemoteMachineOfflineExtendedEvent = true;
				break;
			}
		}
		bottomFiltersPanel.setVisible(containsRemoteMachineOfflineExtendedEvent);
		bottomFiltersPanel.repaint();
	}

	private void initFiltersPane() {
		filtersPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		// Every change in the filter UI goes straight to alertModified, so the alert follows the
		// filters as they are edited.
		filterUI = new SpecifyFiltersUI(Language.DEFLANG, SHStyle.INSTANCE, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				alertModified();
			}
		});

		bottomFiltersPanel = new GbPanel(new ScaledInsets(0, 3, 3, 3));

		JLabel label = new JLabel(Language.get("REMOTE_MACHINE_TIMEOUT"));
		remoteAccessExtendedField = new JTextField(3);
		// Because the listener fires on keyReleased, each keystroke rewrites the alert, including
		// while the field briefly holds a non-numeric value.
		remoteAccessExtendedField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				alertModified();
			}
		});
		JLabel mins = new JLabel(Language.get("UNIT_MINUTES"));
		// The field width is scaled through the look and feel so it tracks the display scaling.
		SwingUtil.setWidth(remoteAccessExtendedField, QuaneVikLookAndFeel.scale(50));
		
		bottomFiltersPanel.add(label, 0, 0, 1, 1, 0, 1, 10, 1);
		bottomFiltersPanel.add(remoteAccessExtendedField, 1, 0, 1, 1, 0, 1, 10, 1);
		bottomFiltersPanel.add(mins, 2, 0, 1, 1, 1, 1, 17, 1);
		
		JLabel nameLabel = new JLabel(Language.get("LOGGING_UI_FILTER_EVENTS_DESC"));
		nameLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/funnel.svg,24"));
		nameLabel.setIconTextGap(QuaneVikLookAndFeel.scale(8));

		// Header in row 0, filter UI in row 1 and the timeout row in row 2, all in one column.
		filtersPanel.add(nameLabel, 0, 0, 1, 1, 1, 0, 17, 0, new ScaledInsets(10, 3, 10, 3));
		filtersPanel.add(filterUI.getRootComponent(), 0, 1, 1, 1, 1, 1, 10, 1);
		filtersPanel.add(bottomFiltersPanel, 0, 2, 1, 1, 1, 0, 10, 1);
	}

	private void initInfoPanel() {
		infoPanel = new ServerEventsInfoPanel(this);
	}

	/**
	 * Only RunToolTarget is offered as a target type. This panel, which implements
	 * TargetUIListener, is handed to the component, and its targetChanged routes edits to
	 * alertModified.
	 */
	private void initActionsPanel() {
		targetUI = new MultipleSelectTargetComponent(Language.DEFLANG, this, SHStyle.INSTANCE, false,
				new Class[] { RunToolTarget.class });
		actionsPanel = new GbPanel();
		JLabel desc = new JLabel(Language.get("LOGGING_UI_SELECT_TARGET_DESC"));
		desc.setIcon(ImageLoader.getImageIcon("images/svg/users/runner.svg,24"));
		desc.setIconTextGap(8);
		actionsPanel.add(desc, 0, 0, 1, 1, 0, 0, 17, 0, new ScaledInsets(10, 3, 10, 3));
		actionsPanel.add(targetUI.getRootComponent(), 0, 1, 1, 1, 1, 1, 10, 1, new ScaledInsets(3, 3, 3, 3));
	}

	/**
	 * The info panel is loaded first so that selectedEventsChanged reads the new event's
	 * selection. A null target array becomes an empty list. The stored milliseconds are shown as
	 * whole minutes, so 90000 ms shows as 1.
	 */
	protected void initUIForSingleAlert(ResourceContainer alert) {
		super.initUIForSingleAlert(alert);
		if (alert instanceof ServerEvent) {
			ServerEvent se = (ServerEvent) alert;
			infoPanel.initPanelWith(se);
			selectedEventsChanged();
			if (se.getTargets() != null) {
				targetUI.setTargets(new ArrayList<>(Arrays.asList(se.getTargets())));
			} else {
				targetUI.setTargets(new ArrayList<AbstractTarget>());
			}
			filterUI.loadFromExistingFilters(se.getFilters());
			// When the event has no offline-extended event, the field is left with whatever text
			// it already held.
			if (se.includesRemoteAccessOfflineExtendedEvent()) {
				remoteAccessExtendedField
						.setText(String.valueOf(se.getRemoteAccessMachineExtendedTimeout() / 60000L));
			}
		}
	}

	@Override
	public void buttonClicked(Object machineID) {
		alertPanelListener.showMachineInUI((String) machineID);
	}

	@Override
	public void targetUIComplete() {
		// Do Nothing
	}

	@Override
	public void targetUIIncomplete() {
		// Do Nothing  

	}

	@Override
	public void targetChanged() {
		alertModified();
	}

	@Override
	public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {

	}

}
