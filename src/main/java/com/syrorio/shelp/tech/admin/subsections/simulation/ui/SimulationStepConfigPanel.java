/*
 * Base for a panel that edits one simulation step of type E, placing the subclass's editor
 * component in the center with 5 px padding.
 */
package com.syrorio.shelp.tech.admin.subsections.simulation.ui;

import java.awt.Insets;

import javax.swing.JComponent;

import utils.swing.layout.BorderPanel;

public abstract class SimulationStepConfigPanel<E> extends BorderPanel {
    E step;
    public SimulationStepConfigPanel(E step) {
        super(new Insets(5,5,5,5));
        this.step = step;
        // Called from this constructor before any subclass fields are initialized, so getComponent
        // may rely on step but not on the subclass's own fields.
        addCenter(getComponent());
    }
    public E getStep() {return this.step;}
    public abstract JComponent getComponent();
    public abstract void finishAndSave();
}
