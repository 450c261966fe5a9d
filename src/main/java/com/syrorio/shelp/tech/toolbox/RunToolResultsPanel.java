/*
 * Lists the toolbox runs of the selected machine, one ToolBoxResultUI per run, with buttons to
 * start a new run or stop every listed run. runIdToUI maps each internal run ID to its views and
 * is read and changed only under LOCK. load reconciles the views with the runs the listener
 * reports, and updateResult refreshes a single view. Stopping cancels the runs on a background
 * thread, then reloads on the Swing event thread.
 */
package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;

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

public class RunToolResultsPanel implements ActionListener {
	private final AccessPanelListener accessPanelListener;
	private JPanel rootComponent = new JPanel(new BorderLayout());
	private JPanel titleBar = new JPanel(new BorderLayout(QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(5)));
	private JLabel titleLabel = new JLabel(Language.get("TOOL_RUN_TITLE"));
	private JWrapLabel desc = new JWrapLabel("<html>" + Language.get("TOOL_RUN_DESC"));
	private JButton runToolButton = new JButton(Language.get("RUN_TOOL_TARGET_NAME"),
			ImageLoader.getImageIcon("images/svg/users/runner.svg,16"));
	private GbPanel mainPanel = new GbPanel();
	private JButton stopAllButton;
	private StrippedContentPanel mainPanelWrapper;
	private final Object LOCK = new Object();
	private final HashMap<Long, ToolBoxUIs> runIdToUI = new HashMap<>();

	private Machine selectedMachine;

	@Override
	public void actionPerformed(ActionEvent e) {
		// A confirm dialog is needed only if some run is in a state other than 5 or 6; when all
		// runs have finished, stopping goes ahead without asking.
		if (e.getSource() == stopAllButton) {
			boolean showDialog = false;
			synchronized (LOCK) {
				for (ToolBoxUIs existingTools : runIdToUI.values()) {
					byte existingState = existingTools.panel.getLoadedWrapperResult().statusCode;
					// 5 = success, 6 = error
					if (existingState != 5 && existingState != 6) {
						showDialog = true;
						break;
					}
				}
			}
			// The dialog runs outside LOCK, so the map is not locked while the user decides.
			if (showDialog) {
				if (!SHGlassOptionPane.showConfirmDialog(SwingUtil.getRootPaneContainer(stopAllButton),
						Language.get("TOOLS_RUNNING_MSG"), Language.get("TOOLS_RUNNING_TITLE"),
						ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), Language.get("TERMINATE")))
					return;
			}
			// The wrappers are copied under LOCK into a new list so the thread works on a
			// snapshot; with no runs listed the list is empty and the thread only reselects and
			// reloads.
			ArrayList<ToolBoxResultWrapper> runsToTerminate = new ArrayList<>();
			synchronized (LOCK) {
				for (ToolBoxUIs existingTools : runIdToUI.values()) {
					ToolBoxResultWrapper loadedWrapperResult = existingTools.panel.getLoadedWrapperResult();
					runsToTerminate.add(loadedWrapperResult);
				}
			}

			new TerminateRunsThread(selectedMachine, runsToTerminate).start();
		} else {
			// Any other source is the run button, which opens the run dialog for the current
			// machine.
			accessPanelListener.showToolRunDialog(selectedMachine, runToolButton);
		}
	}

	class TerminateRunsThread extends Thread {
		/**
		 * Captured when the button is pressed, so switching machines afterwards does not redirect
		 * the cancels.
		 */
		private final Machine machine;
		private final ArrayList<ToolBoxResultWrapper> runsToTerminate;

		public TerminateRunsThread(Machine selectedMachine, ArrayList<ToolBoxResultWrapper> runsToTerminate) {
			this.machine = selectedMachine;
			this.runsToTerminate = runsToTerminate;
		}

		@Override
		public void run() {
			// The cancel calls work on the copied list only, so LOCK is not held. A failed cancel is
			// printed and the loop moves on to the next run.
			for (ToolBoxResultWrapper wrapper : runsToTerminate) {
				try {
					accessPanelListener.getTechClient().cancelToolboxRun(new Machine[] {machine},
							wrapper.getServerRunID(), 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs are removed only after every cancel has been attempted, failed ones included.
			for (ToolBoxResultWrapper wrapper : runsToTerminate) {
				accessPanelListener.removeToolRun(machine, wrapper);
			}
			accessPanelListener.ensureElementSelected(machine.getMachineID());
			// load changes Swing components, so it is queued on the event thread instead of being
			// called from this thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					load();
				}
			});
		}
	}

	/**
	 * Ties a run ID to its section and its result view, so load can remove both when the run is no
	 * longer reported.
	 */
	class ToolBoxUIs {
		long runID;
		StrippedContentPanel.TitledSection section;
		ToolBoxResultUI panel;

		@Override
		public boolean equals(Object o) {
			if (o instanceof ToolBoxUIs) {
				return ((ToolBoxUIs) o).runID == runID;
			}
			return false;
		}
	}

	/**
	 * Rebuilds the title bar on the event thread on each call; removeAll first keeps repeated
	 * calls from stacking components. The stop button appears only in the layout with contents.
	 */
	private void setHasContents(final boolean hasContents) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				titleBar.removeAll();
				JPanel buttons = new JPanel(new ScaledFlowLayout());
				buttons.add(runToolButton);
				if (!hasContents) {
					titleBar.setBorder(SHBorderFactory.createEmptyBorder(10, 5, 0, 0));
					titleBar.add(titleLabel, BorderLayout.NORTH);
					titleBar.add(desc, BorderLayout.CENTER);
					titleBar.add(buttons, BorderLayout.SOUTH);
				} else {
					buttons.add(stopAllButton);
					titleBar.setBorder(SHBorderFactory.createCompoundBorder(
							SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR),
							SHBorderFactory.createEmptyBorder(5, 5, 5, 0)));
					titleBar.add(titleLabel, BorderLayout.CENTER);
					titleBar.add(buttons, BorderLayout.EAST);
				}
				titleBar.revalidate();
				titleBar.repaint();
			}
		});
	}

	public RunToolResultsPanel(AccessPanelListener accessPanelListener) {
		this.accessPanelListener = accessPanelListener;
		initUI();
	}

	public void initUI() {
		stopAllButton = new JButton(Language.get("TOOLS_STOP_ALL"));
		stopAllButton.addActionListener(this);
		SwingUtil.setSizesToTallest(new JComponent[] { stopAllButton, runToolButton });
		titleLabel.setFont(SHStyle.largeFont);
		runToolButton.addActionListener(this);
		mainPanelWrapper = new SHStrippedContentPanel(mainPanel, false);
		JScrollPane sp = new JScrollPane(mainPanel);
		sp.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR));
		rootComponent.add(sp, BorderLayout.CENTER);
		rootComponent.add(titleBar, BorderLayout.NORTH);
		setHasContents(false);
	}

	public JComponent getRootComponent() {
		return rootComponent;
	}

	public void setSelectedMachine(Machine machine) {
		// Views are dropped only when the machine actually changes or none was set yet; choosing
		// the same machine again keeps them and refreshes them through load.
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
		// Remove the filler from virtual panel
		if (mainPanel.getComponentCount() > 0) {
			mainPanel.remove(mainPanel.getComponentCount() - 1);
		}
		boolean atLeastOneTool = false;
		if (selectedMachine != null) {
			synchronized (LOCK) {
				// Every known view starts as a removal candidate and leaves the set when its run
				// is still reported. For example, with views for runs 7 and 9 and reported runs 9
				// and 12, run 9 is reloaded, run 12 gets a new view, and run 7 leaves the panel
				// and the map.
				HashSet<ToolBoxUIs> uisToRemove = new HashSet<>(runIdToUI.values());
				ToolBoxResultWrapper[] toolRuns = accessPanelListener.getToolRuns(selectedMachine);
				for (ToolBoxResultWrapper wrapper : toolRuns) {
					atLeastOneTool = true;
					ToolBoxUIs uis = runIdToUI.get(wrapper.getInternalRunID());
					if (uis != null) {
						uisToRemove.remove(uis);
						uis.panel.load(wrapper);
					} else {
						ToolBoxResultUI panel = new ToolBoxResultUI(wrapper.tool);
						panel.load(wrapper);
						uis = new ToolBoxUIs();
						uis.panel = panel;
						uis.runID = wrapper.getInternalRunID();
						uis.section = mainPanelWrapper.addContent(panel.rootComponent, null);
						runIdToUI.put(uis.runID, uis);
					}
				}
				for (ToolBoxUIs uiToRemove : uisToRemove) {
					mainPanel.remove(uiToRemove.section);
					runIdToUI.remove(uiToRemove.runID);
				}
			}
		}
		// Add the filler again
		mainPanelWrapper.addVerticalFiller();
		mainPanelWrapper.setBackgroundColours();
		setHasContents(atLeastOneTool);
		mainPanel.revalidate();
		mainPanel.repaint();
	}

	public void updateResult(ToolBoxResultWrapper toolRun) {
		synchronized (LOCK) {
			// Only runs already shown are refreshed; an unknown ID is ignored until load creates
			// its view.
			ToolBoxUIs toolBoxUIs = runIdToUI.get(toolRun.getInternalRunID());
			if (toolBoxUIs != null) {
				toolBoxUIs.panel.load(toolRun);
			}
		}
	}
}
