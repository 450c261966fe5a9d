/*
 * Base editor panel for a step of type E; it stores the step and centres the subclass's component
 * inside 5-pixel insets.
 */
package com.syrorio.shelp.tech.admin.subsections.simulation;

import java.awt.Insets;

import javax.swing.JComponent;

import utils.swing.layout.BorderPanel;

public abstract class SimulationStepConfigPanel<E> extends BorderPanel {

	E step;
	
	public SimulationStepConfigPanel(E step){
		super(new Insets(5, 5, 5, 5));
		this.step = step;
		// Called from this constructor, before subclass fields are initialised.
		addCenter(getComponent());
	}
	
	public E getStep(){
		return step;
	}
	
	public abstract JComponent getComponent();
	
	public abstract void finishAndSave();
	
}
