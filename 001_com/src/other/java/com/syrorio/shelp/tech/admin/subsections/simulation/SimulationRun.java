/*
 * Runs one simulation on its own thread and shows its progress in a Swing panel. The constructor
 * copies the steps and builds a title bar, a scrolling column of step rows and a cancel bar, then
 * starts the thread. run() adds one StepLabel per step and works through them in order. It sleeps
 * for wait steps, and for sessions steps it launches sessions spread evenly over the step's
 * minutes, on machines taken from getMachinesFor. The aborted flag, set by the cancel button or by
 * a match with no machines, stops the walk. The title and buttons then switch to a finished state.
 */
package com.syrorio.shelp.tech.admin.subsections.simulation;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.TechUi;
import com.syrorio.shelp.tech.simulation.Simulation;
import com.syrorio.shelp.tech.simulation.SimulationStep;
import com.syrorio.shelp.tech.simulation.steps.SessionsStep;
import com.syrorio.shelp.tech.simulation.steps.WaitStep;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import utils.progtools.arrays.CircularFixedList;
import utils.progtools.threads.ThreadUtils;
import utils.string.SimpleRegex;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.icons.CircularProgressIcon;
import utils.swing.images.ImageLoader;
import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.VariableLinePanel;

public class SimulationRun extends Thread {
	
	AdminSimulation adminSimulation;
	Simulation sim;
	JLabel title;
	BorderPanel main;
	VariableLinePanel line;
	VariableLinePanel buttons;
	ArrayList<SimulationStep> steps;
	boolean aborted = false;
	
	public SimulationRun(AdminSimulation adminSimulation, Simulation sim) {
		this.adminSimulation = adminSimulation;
		this.sim = sim;
		// The steps are copied out of the list model, so later edits to the simulation's list
		// don't change the steps or their order in a run already under way.
		DefaultListModel<SimulationStep> list = sim.getList();
		this.steps = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) steps.add(list.get(i));
		
		title = new JLabel();
		line = new VariableLinePanel(0, false, true);
		StyleUtil.applyPanelSpacingBorder(line);
		buttons = new VariableLinePanel(1, true, false);
		StyleUtil.makeButtonPanel(buttons);
		
		JButton abort = new JButton(Language.get("CANCEL"));
		buttons.add(abort);
		
		abort.addActionListener(e->{
			boolean isOK = SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(main),
					Language.get("SIM_ABORT_MSG"), Language.get("SIM_ABORT_TITLE"), 
					ImageLoader.getImageIcon(TechnicianIcons.TRASH_DIALOG), 
					Language.get("OK"), Language.get("CANCEL")
			);
			// Dismissing the confirmation leaves the run going.
			if (!isOK) return ;
			abort(Language.get("CANCELLED_BY_USER"));
		});
		
		this.main = new BorderPanel();
		this.main.addNorth(StyleUtil.makeTitlePanel(TechnicianIcons.ADMIN_V2_SIMULATION_NOSIZE, 
				Language.get("SIM_RUNNING_TITLE", sim.getName()), 
				title)
		);
		this.main.addCenter(new JScrollPane(line, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
		this.main.addSouth(buttons);
		// Called last, because run() adds rows to line and later changes title and buttons, and
		// all of them must already exist.
		start();
	}
	
	/**
	 * Reports the run as finished right away; the flag is checked before each step and before each
	 * session of a sessions step, so a wait already in progress runs to its end.
	 */
	private void abort(String abortReason) {
		System.out.println("[Simulation] Simulation aborted: " + abortReason);
		this.adminSimulation.finishedRunning(this.sim);
		aborted = true;
	}
	
	private TechUi getTechUI() {return TechUi.INSTANCE;}
	
	public JComponent getPanel() {return main;}
	
	/**
	 * One row per step. The step's icon is shown disabled while the step waits, replaced by a
	 * spinning progress icon while it is active, and shown in full when it is finished.
	 */
	class StepLabel extends BorderPanel {
		
		SimulationStep step;
		JLabel label;
		BorderPanel east;
		CircularProgressIcon circ;
		
		public StepLabel(SimulationStep step) {
			this.step = step;
			label = new JLabel();
			label.setIcon(ImageLoader.getImageIconDisabled(new ImageSpec(step.getTypeIconKeyNoSize(), StyleUtil.getLargeListIconSize())));
			label.setText(step.getSummary());
			
			east = new BorderPanel();
			addWest(label); addEast(east);
		}
		
		public void setActive() {
			this.circ = SHProgressIcons.getCircularInfinite(StyleUtil.getLargeListIconSize());
			this.circ.setUpdateComponent(label);
			this.label.setIcon(circ);
		}
		
		public void setFinished() {
			if (circ != null) circ.switchOff();
			label.setIcon(ImageLoader.getImageIcon(new ImageSpec(step.getTypeIconKeyNoSize(), StyleUtil.getLargeListIconSize())));
		}
		
		@Override
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			// Only the height is forced, to the shared row height, so all rows line up while the
			// width still follows the label.
			d.height = SHStyle.ROW_HEIGHT;
			return d;
		}
	}
	
	/**
	 * Keyed by the raw match text, so steps with the same text share one list that was shuffled
	 * once and draw from it in turn instead of shuffling again.
	 */
	HashMap<String, CircularFixedList<Machine>> machineGroups = new HashMap<>();
	
	public CircularFixedList<Machine> getMachinesFor(String match) {
		CircularFixedList<Machine> list = this.machineGroups.get(match);
		if (list == null) {
			Pattern pattern = SimpleRegex.simpleToPattern(match, false);
			list = new CircularFixedList<>(getTechUI().simulationGetMachinesMatching(pattern));
			list.shuffle();
			this.machineGroups.put(match,list);
		}
		// An empty result aborts the run but is still returned; the caller's loop checks aborted
		// before each draw, so nextItem is never reached on the empty list.
		if (list.size() == 0) {
			abort(Language.get("MATCHED_NO_MACHNES"));
		}
		return list;
	}
	
	@Override
	public void run() {
		ArrayList<StepLabel> labels = new ArrayList<>();
		for (SimulationStep simulationStep : this.steps){
			StepLabel label = new StepLabel(simulationStep);
			labels.add(label);
			this.line.add(label);
		}
		
		for (int i = 0; i < this.steps.size(); i++) {
			SimulationStep step = this.steps.get(i);
			StepLabel label = labels.get(i);
			// Checked before setActive, so steps skipped after an abort keep their disabled icon.
			if (aborted) break;
			label.setActive();
			
			if (step instanceof WaitStep) {
				WaitStep waitStep = (WaitStep) step;
				try {
					System.out.println("[Simulation] Waiting for " + waitStep.getWaitTimeMillis());
					// An interrupted sleep is ignored and the run moves on to the next step.
					Thread.sleep(waitStep.getWaitTimeMillis());
				} catch (Exception ignored) {}
				
			} else if (step instanceof SessionsStep) {
				SessionsStep sessionsStep = (SessionsStep) step;
				String match = sessionsStep.getMatch();
				int count = sessionsStep.getCount();
				double millis = sessionsStep.getMins() * 60_000.0;
				// Spreads the sessions evenly over the step's duration, cut down to whole
				// milliseconds: 1 minute and 7 sessions gives 60000 / 7 = 8571 ms after each
				// launch. With a count of zero the loop below never runs, and zero minutes gives
				// no pause.
				long sleep = (long) (millis / (double) count);
				
				CircularFixedList<Machine> machines =  getMachinesFor(match);
				for (int m = 0; m <  count && !aborted; m++) {
					Machine machine = machines.nextItem();
					System.out.println("[Simulation] Launching session " + (m+1) + "/" + count + " to " + machine);
					getTechUI().simulationLaunchOneSession(machine, sessionsStep.toMessage());
					if (sleep > 0) {
						try {
							System.out.println("[Simulation] Sleeping for " + sleep + "ms");
							Thread.sleep(sleep);
						} catch (Exception ignored){}
					}
				}
				
			}
			// delayed finish update
			ThreadUtils.delayCurrentThreadAndThenRun(15000L, label::setFinished);
		}
		
		// Reached both on normal completion and after an abort; the finish button then reports the
		// run as finished, which abort has already done itself.
		this.title.setIcon(ImageLoader.getImageIcon(new ImageSpec(TechnicianIcons.ADMIN_V2_SIMULATION_NOSIZE, StyleUtil.getTitleIconSize())));
		this.title.setText(Language.get("SIM_FINISHED"));
		this.buttons.removeAll();
		JButton finish = new JButton(Language.get("FINISH"));
		this.buttons.add(finish);
		finish.addActionListener(e-> {
			this.adminSimulation.finishedRunning(this.sim);
		});
	}
}
