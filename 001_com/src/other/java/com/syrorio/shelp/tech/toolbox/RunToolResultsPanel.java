/*
 * Shows one panel per tool run for the selected machine, under a title bar that holds a run button
 * and a stop-all button. load() asks the AccessPanelListener for the machine's runs and keeps one
 * ToolBoxResultUI per internal run ID in runIdToUI: it reuses panels that already exist, creates
 * panels for new runs and drops panels for runs no longer listed. updateResult() pushes a fresh
 * result into a panel that already exists. runIdToUI is guarded by LOCK. Stop-all asks for
 * confirmation if a run is unfinished, cancels every run on a background thread, then removes the
 * runs and reloads on the Swing thread.
 */
package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxStatus;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;
import com.syrorio.tests.Acculog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.LocalSwitches;

/**
 * Both runToolButton and stopAllButton register this object as their listener, and actionPerformed
 * picks its branch by the event source.
 */
public class RunToolResultsPanel implements ActionListener {

	private final AccessPanelListener accessPanelListener;
	
	private JPanel rootComponent = new JPanel(new BorderLayout());
	
	/**
	 * This bar is emptied and refilled by setHasContents() whenever load() finishes, so its
	 * children are not fixed here.
	 */
	private JPanel titleBar = new JPanel(new BorderLayout(QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(5)));
	private JLabel titleLabel = new JLabel(Language.get("TOOL_RUN_TITLE"));
	/**
	 * The "<html>" prefix makes Swing render the text as HTML.
	 */
	private JWrapLabel desc = new JWrapLabel("<html>" + Language.get("TOOL_RUN_DESC"));
	private JButton runToolButton = new JButton(Language.get("RUN_TOOL_TARGET_NAME"), ImageLoader.getImageIcon(TechnicianIcons.TOOLBOX_RUN));
	
	private GbPanel mainPanel = new GbPanel();

	private JButton stopAllButton;
	/**
	 * New sections are added through this wrapper, which places them into mainPanel; the scroll
	 * pane shows mainPanel itself.
	 */
	private StrippedContentPanel mainPanelWrapper;
	
	/**
	 * Guards runIdToUI, which load(), updateResult(), setSelectedMachine() and the stop-all
	 * handler all read or change.
	 */
	private final Object LOCK = new Object();
	/**
	 * Keyed by the wrapper's internal run ID, not by the server run ID used for cancelling.
	 */
	private final HashMap<Long, ToolBoxUIs> runIdToUI = new HashMap<>();
	
	private Machine selectedMachine;

	private TechGroupPermissions permissions;
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == stopAllButton) {
			// First pass: the dialog is needed only if some run is neither SUCCESS nor ERROR. For
			// example, one RUNNING run and one SUCCESS run give a prompt, while two finished runs
			// terminate without asking.
			boolean showDialog = false;
			synchronized (LOCK) {
				for (ToolBoxUIs existingTools : runIdToUI.values()) {
					ToolBoxStatus.ToolBoxStatusEnum existingState = existingTools.panel.getLoadedWrapperResult().statusCode;
					if (existingState != ToolBoxStatus.ToolBoxStatusEnum.SUCCESS
							&& existingState != ToolBoxStatus.ToolBoxStatusEnum.ERROR) {
						showDialog = true;
						break;
					}
				}
			}
			
			// The modal dialog runs after LOCK is released, so updates from other threads are not
			// held up while the user decides; declining leaves every run untouched.
			if (showDialog
					&& !SHGlassOptionPane.showConfirmDialog(SwingUtil.getRootPaneContainer(stopAllButton), Language.get("TOOLS_RUNNING_MSG"), Language.get("TOOLS_RUNNING_TITLE"), ImageLoader.getImageIcon(ClientBaseIcons.WARNING_DIALOG), Language.get("TERMINATE"))) {
				return;
			}
			
			// The snapshot includes finished runs too, so every run is sent a cancel and removed
			// from the view.
			ArrayList<ToolBoxResultWrapper> runsToTerminate = new ArrayList<>();
			synchronized (LOCK) {
				for (ToolBoxUIs existingTools : runIdToUI.values()) {
					ToolBoxResultWrapper loadedWrapperResult = existingTools.panel.getLoadedWrapperResult();
					runsToTerminate.add(loadedWrapperResult);
				}
			}
			// The cancel calls go to the server, so they run on their own thread rather than on
			// the Swing thread that delivered the click.
			new TerminateRunsThread(selectedMachine, runsToTerminate).start();
		} else {
			// Any other source, which here can only be runToolButton, opens the run dialog for the
			// current machine, anchored on that button.
			accessPanelListener.showToolRunDialog(selectedMachine, runToolButton);
		}
	}

	public void setPermissions(TechGroupPermissions permissions) {
		this.permissions = permissions;
	}
	
	/**
	 * The machine is captured when the thread is built, so the runs are cancelled against that
	 * machine even if the selection changes meanwhile.
	 */
	class TerminateRunsThread extends Thread {
		
		private final Machine machine;
		private final ArrayList<ToolBoxResultWrapper> runsToTerminate;

		public TerminateRunsThread(Machine selectedMachine, ArrayList<ToolBoxResultWrapper> runsToTerminate) {
			machine = selectedMachine;
			this.runsToTerminate = runsToTerminate;
		}

		@Override
		public void run() {
			// The cancel calls work on the snapshot only, so LOCK is not held and load() and
			// updateResult() are not kept waiting.
			for (ToolBoxResultWrapper wrapper : runsToTerminate) {
				try {
					accessPanelListener.getTechClient().cancelToolboxRun(new Machine[] {machine}, wrapper.getServerRunID());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// After the runs are removed from the listener, load() no longer receives them, so it
			// puts their panels in its removal set and drops them.
			SwingUtilities.invokeLater(()->{
				for (ToolBoxResultWrapper wrapper : runsToTerminate) {
					accessPanelListener.removeToolRun(machine, wrapper);
				}
				accessPanelListener.ensureElementSelected(machine.getMachineID());
				load();
			});
		}

		
	}

	/**
	 * Holds one run's result panel and the section the wrapper created for it. Equality depends
	 * only on runID.
	 */
	class ToolBoxUIs {
		long runID;
		StrippedContentPanel.TitledSection section;
		ToolBoxResultUI panel;
		@Override
		public boolean equals(Object o) {
			if (o instanceof ToolBoxUIs) {
				return ((ToolBoxUIs) o).runID == this.runID;
			}
			return false;
		}
	}

	/**
	 * Rebuilds the title bar on the Swing thread. With no runs, it stacks the title, the
	 * description and the run button. With runs, it shows the title in one bordered row with both
	 * buttons to its right, and the description is left out.
	 */
	private void setHasContents(boolean hasContents) {
		SwingUtilities.invokeLater(()->{
			titleBar.removeAll();
			// A new button panel is built each time because removeAll() has just detached the old
			// one.
			JPanel buttons = new JPanel(new ScaledFlowLayout());
			buttons.add(runToolButton);
			
			
			if (!hasContents) {
				// Only showing run tool, put all on one layout
				titleBar.setBorder(SHBorderFactory.createEmptyBorder(10, 5, 0, 0));
				titleBar.add(titleLabel, BorderLayout.NORTH);
				titleBar.add(desc, BorderLayout.CENTER);
				titleBar.add(buttons, BorderLayout.SOUTH);
			} else {
				buttons.add(stopAllButton);

				titleBar.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR), SHBorderFactory.createEmptyBorder(5, 5, 5, 0)));
				titleBar.add(titleLabel, BorderLayout.CENTER);
				titleBar.add(buttons, BorderLayout.EAST);
			}
			titleBar.revalidate();
			titleBar.repaint();
		});
	}

	public RunToolResultsPanel(AccessPanelListener accessPanelListener) {
		this.accessPanelListener = accessPanelListener;
		initUI();
	}
	
	public void initUI() {
		
		stopAllButton = new JButton(Language.get("TOOLS_STOP_ALL"));
		stopAllButton.addActionListener(RunToolResultsPanel.this);
		// Gives the two buttons the same height.
		SwingUtil.setHeightToTallest(stopAllButton, runToolButton);
		
		titleLabel.setFont(SHStyle.largeFont);
		
		runToolButton.addActionListener(this);
		
		mainPanelWrapper = new SHStrippedContentPanel(mainPanel, false);
		mainPanelWrapper.setReverseOrder(true);
		
		JScrollPane sp = new JScrollPane(mainPanel);
		sp.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR));
		rootComponent.add(sp, BorderLayout.CENTER);
		rootComponent.add(titleBar, BorderLayout.NORTH);
		
		// Starts in the empty layout until load() reports at least one run.
		setHasContents(false);
	}

	public JComponent getRootComponent() {
		return rootComponent;
	}

	/**
	 * A first selection or a different machine discards every panel. Selecting the same machine
	 * again keeps the panels and only refreshes them. load() runs in every case.
	 */
	public void setSelectedMachine(Machine machine) {
		if (this.selectedMachine == null || !this.selectedMachine.equals(machine)) {
			this.selectedMachine = machine;
			synchronized (LOCK) {
				runIdToUI.clear();
			}
			mainPanel.removeAll();
		}
		load();
	}
	
	private void load() {
		// Drops the last component before sections change, because addVerticalFiller() below adds
		// one again at the end of every load.
		if (mainPanel.getComponentCount() > 0) {
			mainPanel.remove(mainPanel.getComponentCount() - 1);
		}
		boolean atLeastOneTool = false;
		if (selectedMachine != null) {
			synchronized (LOCK) {
				// Every existing UI starts marked for removal, and each run the listener still
				// reports is taken back out. For example, with panels for runs 1 and 2 and
				// reported runs 2 and 3, run 2 is reloaded, run 3 is created and run 1 is removed.
				HashSet<ToolBoxUIs> uisToRemove = new HashSet<>(runIdToUI.values());
				ToolBoxResultWrapper[] toolRuns = accessPanelListener.getToolRuns(selectedMachine);
				
				for (ToolBoxResultWrapper wrapper : toolRuns) {
					atLeastOneTool = true;
					ToolBoxUIs uis = runIdToUI.get(wrapper.getInternalRunID());
					if (uis != null) {
						// Already in a UI
						uisToRemove.remove(uis);
						uis.panel.load(wrapper);
					} else {
						// UI doesn't exist, need to create and add it
						ToolBoxResultUI panel = new ToolBoxResultUI(wrapper.tool);
						panel.load(wrapper);
						uis = new ToolBoxUIs();
						uis.panel = panel;
						uis.runID = wrapper.getInternalRunID();
						// The section returned by addContent() is kept so the removal loop below
						// can take it out of mainPanel later.
						uis.section = mainPanelWrapper.addContent(panel.rootComponent, null);
						runIdToUI.put(uis.runID, uis);
					}
				}

				// Remove any UIs that shouldn't be in the view now
				for (ToolBoxUIs uiToRemove : uisToRemove) {
					mainPanel.remove(uiToRemove.section);
					runIdToUI.remove(uiToRemove.runID);
				}
			}
		}
		
		mainPanelWrapper.addVerticalFiller();
		mainPanelWrapper.setBackgroundColours();
		// If there is no machine or no reported run, this stays false and the title bar returns to
		// its empty layout.
		setHasContents(atLeastOneTool);
		mainPanel.revalidate();
		mainPanel.repaint();
	}

	/**
	 * Only updates panels that load() already created. An unknown run ID is skipped and is logged
	 * only when the dev switch is on. ToolBoxResultUI.load() moves itself to the Swing thread, so
	 * calling it under LOCK only posts the work.
	 */
	public void updateResult(ToolBoxResultWrapper toolRun) {
		synchronized (LOCK) {
			ToolBoxUIs toolBoxUIs = runIdToUI.get(toolRun.getInternalRunID());
			if (toolBoxUIs != null) {
				toolBoxUIs.panel.load(toolRun);
			} else {
				if (LocalSwitches.DEV_acculogToolsAndScriptingAPI) {
					Acculog.log("[RunResponse] Unable to update ToolBoxUI status - null for ID " + toolRun.getInternalRunID());
				}
			}
		}
	}
	
}
