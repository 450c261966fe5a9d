/*
 * Runs a simulation on its own thread while showing its progress in a Swing panel. The constructor
 * copies the simulation's steps, builds a title, a scrolling column of step rows and a Cancel
 * button, then starts the thread. run() adds one row per step and executes the steps in order. A
 * wait step sleeps. A session step launches sessions to machines taken in rotation from a shuffled
 * group that matches its pattern, spaced evenly over the step's minutes. The aborted flag is
 * checked before each step and before each launch; when the loop ends, Cancel is replaced by
 * Finish, which reports back to adminSimulation.
 */
package com.syrorio.shelp.tech.admin.subsections.simulation;

import com.syrorio.StyleUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.TechUi;
import com.syrorio.shelp.tech.admin.subsections.simulation.steps.SessionsStep;
import com.syrorio.shelp.tech.admin.subsections.simulation.steps.WaitStep;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import utils.string.SimpleRegex;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.icons.CircularProgressIcon;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.VariableLinePanel;

/**
 * Construction starts the run at once, so the panel from getPanel shows a simulation that is
 * already executing.
 */
public class SimulationRun extends Thread {

	AdminSimulation adminSimulation;
	
	Simulation sim;
	
	JLabel title;
	BorderPanel main;
	VariableLinePanel line;
	VariableLinePanel buttons;
	
	ArrayList<SimulationStep> steps;
	
	/**
	 * Written by the Cancel handler on the Swing event thread or by getMachinesFor, and read by
	 * the run thread between steps and launches.
	 */
	boolean aborted = false;
	
	public SimulationRun(AdminSimulation adminSimulation, Simulation sim){
		this.adminSimulation = adminSimulation;
		this.sim = sim;
		DefaultListModel<SimulationStep> list = sim.getList();
		
		// Copies the model into a new list, so steps added to the model after construction are not
		// run.
		steps = new ArrayList<SimulationStep>();
		for(int i=0;i<list.size();i++){
			steps.add(list.get(i));
		}
		
		title = new JLabel();
		line = new VariableLinePanel(0, false, true);
		StyleUtil.applyPanelSpacingBorder(line);
		
		buttons = new VariableLinePanel(1, true, false);
		StyleUtil.makeButtonPanel(buttons);
		JButton abort = new JButton(Language.get("CANCEL"));
		buttons.add(abort);
		abort.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean isOK = SHGlassOptionPane.showOkCancelDialog(
						SwingUtil.getRootPaneContainer(main),
						Language.get("SIM_ABORT_MSG"),
						Language.get("SIM_ABORT_TITLE"),
						ImageLoader.getImageIcon("images/svg/general/trash.svg,48"),
						Language.get("OK"), Language.get("CANCEL")
					);
				// Declining the confirmation leaves the run going unchanged.
				if(!isOK)return;
				abort(Language.get("CANCELLED_BY_USER"));
			}
		});
		
		main = new BorderPanel();
		main.addNorth(StyleUtil.makeTitlePanel("images/svg/computing/design-color_code-editor.svg", Language.get("SIM_RUNNING_TITLE", sim.getName()), title));
		main.addCenter(new JScrollPane(line, 
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
		main.addSouth(buttons);
		
		// Called last, so run() only starts once main, line, buttons and steps have all been
		// built.
		start();
	}
	
	/**
	 * Only sets a flag after notifying adminSimulation, so a sleep already in progress still runs
	 * to its end before the loop stops.
	 */
	private void abort(String abortReason){
		System.out.println("[Simulation] Simulation aborted: "+abortReason);
		adminSimulation.finishedRunning(sim);
		aborted = true;
	}

	private TechUi getTechUI(){
		return TechUi.INSTANCE;
	}
	
	public JComponent getPanel(){
		return main;
	}
	
	/**
	 * One row per step: its icon is disabled until the step starts, becomes a spinner while it
	 * runs, and becomes the normal icon when it finishes.
	 */
	class StepLabel extends BorderPanel{
		SimulationStep step;
		JLabel label;
		BorderPanel east;
		CircularProgressIcon circ;
		
		public StepLabel(SimulationStep step){
			this.step = step;
			label = new JLabel();
			label.setIcon(ImageLoader.getImageIconDisabled(step.getTypeIconKeyNoSize()+","+StyleUtil.getLargeListIconSize()));
			label.setText(step.getSummary());
			east = new BorderPanel();
			addWest(label);
			addEast(east);
		}
		
		public BorderPanel getEastPanel(){
			return east;
		}
		
		public void setActive(){
			circ = SHProgressIcons.getCircularInfinite(StyleUtil.getLargeListIconSize());
			circ.setUpdateComponent(label);
			label.setIcon(circ);
		}
		
		public void setFinished(){
			// circ stays null if the row is finished without ever being activated.
			if(circ != null){
				circ.switchOff();
			}
			label.setIcon(ImageLoader.getImageIcon(step.getTypeIconKeyNoSize()+","+StyleUtil.getLargeListIconSize()));
		}
		
		public void setText(String text){
			label.setText(text);
		}
		
		public Dimension getPreferredSize(){
			Dimension d = super.getPreferredSize();
			d.height = SHStyle.ROW_HEIGHT;
			return d;
		}
		
	}
	
	/**
	 * Keyed by the raw match text, so later session steps with the same text reuse the same
	 * shuffled rotation and continue where the earlier step left off.
	 */
	HashMap<String, CircularFixedList<Machine>> machineGroups = new HashMap<String, CircularFixedList<Machine>>();
	
	public CircularFixedList<Machine> getMachinesFor(String match){
		CircularFixedList<Machine> list = machineGroups.get(match);
		if(list == null){
			Pattern pattern = SimpleRegex.simpleToPattern(match, false);
			list = new CircularFixedList<Machine>(getTechUI().simulationGetMachinesMatching(pattern));
			list.shuffle();
			machineGroups.put(match, list);
		}
		// Checked on every call, cached lists included. Setting aborted makes the launch loop in
		// run() exit before it ever calls nextItem.
		if(list.size() == 0){
			abort(Language.get("MATCHED_NO_MACHNES"));
		}
		return list;
	}
	
	@Override
	public void run(){
		ArrayList<StepLabel> labels = new ArrayList<StepLabel>();
		for(int i=0;i<steps.size();i++){
			StepLabel label = new StepLabel(steps.get(i));
			labels.add(label);
			line.add(label);
		}
		
		for(int i=0;i<steps.size();i++){
			SimulationStep step = steps.get(i);
			StepLabel label = labels.get(i);
			
			if(aborted)break;
			
			label.setActive();
			
			if(step instanceof WaitStep){
				WaitStep waitStep = (WaitStep)step;
				try{
					System.out.println("[Simulation] Waiting for "+waitStep.getWaitTimeMillis());
					Thread.sleep(waitStep.getWaitTimeMillis());
				}catch(Exception e){
				}
				
			} else if(step instanceof SessionsStep){
				SessionsStep sessionsStep = (SessionsStep)step;
				String match = sessionsStep.getMatch();
				int count = sessionsStep.getCount();
				// Spreads the launches evenly, e.g. mins 2 and count 4 give 120000 ms and a sleep
				// of 30000 ms between launches.
				double millis = sessionsStep.getMins()*60*1000;
				long sleep = (long)(millis / count);
				
				CircularFixedList<Machine> machines = getMachinesFor(match);
				
				for(int m=0;m<count && !aborted;m++){
					Machine machine = machines.nextItem();
					System.out.println("[Simulation] Launching session "+(m+1)+"/"+count+" to "+machine);
					getTechUI().simulationLaunchOneSession(machine, sessionsStep.toMessage());
					if(sleep > 0){
						try{
							System.out.println("[Simulation] Sleeping for "+sleep+"ms");
							Thread.sleep(sleep);
						}catch(Exception e){
						}
					}
				}
			}
			// A fixed 15-second pause follows every step that started, before its row is marked
			// finished.
			try{ Thread.sleep(15000); }catch(Exception e){}
			label.setFinished();
		}

		// Reached both after the last step and after an abort break, so the finished title and
		// Finish button appear in either case.
		title.setIcon(ImageLoader.getImageIcon("images/svg/computing/design-color_code-editor.svg,"+StyleUtil.getTitleIconSize()));
		title.setText(Language.get("SIM_FINISHED"));
		
		buttons.removeAll();
		JButton finish = new JButton(Language.get("FINISH"));
		buttons.add(finish);
		finish.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				adminSimulation.finishedRunning(sim);
			}
		});
		
	}
	
}
