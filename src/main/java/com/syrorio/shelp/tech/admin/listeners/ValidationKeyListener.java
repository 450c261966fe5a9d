/*
 * Re-runs validation after each key release or action event: checkEnabled is called first, then
 * the result of checkIfValid is handed to contentChanged. Key presses and typed keys are ignored.
 * The action path catches and prints any Throwable, while the key path lets exceptions propagate.
 */
package com.syrorio.shelp.tech.admin.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class ValidationKeyListener implements KeyListener, ActionListener {

	private ValidationInterface vi;

	public ValidationKeyListener(ValidationInterface vi) {
		this.vi = vi;
	}



	public interface ValidationInterface {

		boolean checkIfValid();
		void contentChanged(boolean isValid);
		void checkEnabled();
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
		vi.checkEnabled();
		vi.contentChanged(vi.checkIfValid());
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			vi.checkEnabled();
			vi.contentChanged(vi.checkIfValid());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}


}
