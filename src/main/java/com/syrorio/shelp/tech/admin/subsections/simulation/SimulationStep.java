/*
 * Contract for one step kind: icon, name and description keys, a configuration panel, a summary
 * line, and its Message form.
 */
package com.syrorio.shelp.tech.admin.subsections.simulation;

import valriza.message.Message;

public interface SimulationStep {

	public String getTypeOverlayKeyNoSize();
	
	public String getTypeIconKeyNoSize();
	
	public String getTypeNameKey();
	
	public String getTypeDescKey();
	
	public SimulationStepConfigPanel getTypeConfigurationPanel();
	
	public String getSummary();
	
	public Message toMessage();
	
}
