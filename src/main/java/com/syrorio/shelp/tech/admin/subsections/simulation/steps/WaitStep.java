/*
 * Holds one wait length in minutes for a simulation step. The value is edited through a
 * single-field Swing panel and stored in a Message as one double. The panel's getComponent must
 * run before finishAndSave, which parses the field back into mins. getWaitTimeMillis converts the
 * stored minutes into milliseconds.
 */
package com.syrorio.shelp.tech.admin.subsections.simulation.steps;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.admin.subsections.simulation.SimulationStep;
import com.syrorio.shelp.tech.admin.subsections.simulation.SimulationStepConfigPanel;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import valriza.message.Message;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.VariableLinePanel;

public class WaitStep implements SimulationStep {

	double mins = 1;
	
	public WaitStep() {}

	public double getMins() { return mins; }

	public void setMins(double mins) { this.mins = mins; }
	
	@Override
	public String getTypeOverlayKeyNoSize() {
		return null;
	}

	@Override
	public String getTypeIconKeyNoSize() {
		return "images/svg/general/clock-simple.svg";
	}

	@Override
	public String getTypeNameKey() {
		return "STEP_WAIT_NAME";
	}

	@Override
	public String getTypeDescKey() {
		return "STEP_WAIT_DESC";
	}

	@Override
	@SuppressWarnings("rawtypes")
	public SimulationStepConfigPanel getTypeConfigurationPanel() {
		// Both panel methods read and write mins through getStep(), so edits reach the step only
		// when finishAndSave runs.
		return new SimulationStepConfigPanel<WaitStep>(this) {
			
			@SuppressWarnings("serial")
			JTextField field;
			
			@Override
			public JComponent getComponent() {
				BorderPanel squishy = new BorderPanel();
				
				VariableLinePanel vp = new VariableLinePanel(1,false,true);
				vp.setGridSpacing(new ScaledInsets(0,0,0,5));
				
				JLabel label = new JLabel(Language.get("STEP_WAIT_TIME"));
				field = new JTextField(8);
				// The panel edits the step returned by getStep().
				field.setText(getStep().mins + "");
				
				vp.add(label);
				vp.add(field);
				
				squishy.addNorth(vp);
				
				return squishy;
			}
			
			@Override
			public void finishAndSave() {
				// Text that does not parse as a double keeps the previous mins and prints the
				// stack trace.
				try {
					getStep().mins = Double.parseDouble(field.getText().trim());
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * The cast truncates toward zero after scaling. For example, 1.5 minutes gives 90000, and
	 * 0.00001 minutes gives 0.6, which truncates to 0.
	 */
	public long getWaitTimeMillis() {
		return (long)(mins * 60000);
	}

	@Override
	public String getSummary() {
		// Only exactly 1.0 takes the singular text; values such as 1.5 or 0 take the plural one.
		if (mins==1) return Language.get("STEP_WAIT_SUMMARY_SINGULAR", mins);
		return Language.get("STEP_WAIT_SUMMARY_PLURAL", mins);
	}
	
	@Override
	public Message toMessage() {
		// The message holds only mins, and fromMessage reads that single double back.
		Message m = new Message(1);
		m.append(mins);
		return m;
	}
	
	public static WaitStep fromMessage(Message m) {
		WaitStep ws = new WaitStep();
		ws.mins = m.getNextDouble();
		return ws;
	}

}
