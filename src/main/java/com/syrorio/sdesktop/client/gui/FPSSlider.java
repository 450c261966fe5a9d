/*
 * Pairs a slider with a label to choose a screen update rate, and converts between slider ticks,
 * updates per second and a delay in milliseconds. Ticks 1 to 4 are rates below one per second, and
 * each higher tick adds one update per second. The slider's own listener keeps the label text
 * current. setMinDelay lowers the slider maximum so that no tick offers a delay shorter than the
 * given minimum.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.shelp.common.Language;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

public class FPSSlider implements ChangeListener {
	
	private GbPanel rootComponent = new ColorPropagatingGBPanel( new ScaledInsets(3,3,3,3) );

	public GbPanel getRootComponent() {
		return rootComponent;
	}

	private JLabel framesLabel = new JLabel("",JLabel.CENTER);

	// Values 1 to 4 mean one update every 5, 4, 3 and 2 seconds;
	// higher values mean (value - 4) updates per second.
	private JSlider fpsSlider = new JSlider(1, 29,29 );

	public FPSSlider() {

		rootComponent.add(fpsSlider, 0,1, 2,1, 100,10, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		rootComponent.add(framesLabel, 0,2, 2,1, 100,10, GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);

		// Registered before the first updateLabel call so that each later change of value,
		// including one from setValue, refreshes the text.
		fpsSlider.addChangeListener(this);
		updateLabel();
	}

	/**
	 * These listeners receive the slider's own events, so callers read the new rate through
	 * getAppropriateDelay.
	 */
	public void addChangeListener(ChangeListener listener) {
		fpsSlider.addChangeListener(listener);
	}

		private double getFps() {

			int videoUpdateSpeed = fpsSlider.getValue();

			if (videoUpdateSpeed == 1) {
				return 0.2;
			} else if (videoUpdateSpeed == 2) {
				return 0.25;
			} else if (videoUpdateSpeed == 3) {
				return 0.33;
			} else if (videoUpdateSpeed == 4) {
				return 0.5;
			} else {
				return videoUpdateSpeed - 4;
			}
		}

		private String  getFpsString() {

			int videoUpdateSpeed = fpsSlider.getValue();

			if (videoUpdateSpeed == 1) {
				return Language.get("UPDATE_EVERY") + " 5 " + Language.get("SECONDS")     ;
			} else if (videoUpdateSpeed == 2) {
				return Language.get("UPDATE_EVERY") + " 4 " + Language.get("SECONDS")     ;
			} else if (videoUpdateSpeed == 3) {
				return Language.get("UPDATE_EVERY") + " 3 " + Language.get("SECONDS")     ;
			} else if (videoUpdateSpeed == 4) {
				return Language.get("UPDATE_EVERY") + " 2 " + Language.get("SECONDS")     ;
			} else if( videoUpdateSpeed == fpsSlider.getMaximum() ){
				// Maximum...
				if( Switches.SH_TuneDialogSaysMax ){
					// A minDelay above zero means setMinDelay has capped the slider, so the top
					// tick is a limit set from outside and not the true maximum.
					if( minDelay <= 0 )
						return Language.get("MAXIMUM");
					else
						return Language.get("GROUP_LIMIT");
				}else
					return ""+(videoUpdateSpeed-4)+" "+Language.get("UPDATES_PER_SECOND");
			}else{
				return ""+(videoUpdateSpeed-4)+" "+Language.get("UPDATES_PER_SECOND");
			}

		}

		private long minDelay = 0;

		public long getAppropriateDelay(){

			double fps = getFps();

			// Example: tick 29 gives 25 per second and 1000/25 = 40 ms, while tick 1 gives 0.2 per
			// second and 5000 ms.
			double delay = 1000/fps;

			return (long)delay;

		}

		public void setAppropriateDelay( long delayMS ){

			// Inverse of getAppropriateDelay: 40 ms gives 25 per second and tick 4+25 = 29, and a
			// rate between ticks is rounded down, so 300 ms (3.33 per second) gives tick 7.
			double fps = getFPSFromDelay(delayMS);

			if (fps <= 0.2) {
				fpsSlider.setValue(1);
			} else if (fps <= 0.25) {
				fpsSlider.setValue(2);
			} else if (fps <= 0.333) {
				fpsSlider.setValue(3);
			} else if (fps <= 0.5) {
				fpsSlider.setValue(4);
			} else
				fpsSlider.setValue( 4+(int)fps );

		}

		public static double getFPSFromDelay( long delayMS ){
			return 1000.0/delayMS;
		}

		@Override
	 	public void stateChanged(ChangeEvent e) {
			updateLabel();
		}

		private void updateLabel(){

			framesLabel.setText( getFpsString() );

		}

		public void setEnabled( boolean enabled ){
			rootComponent.setEnabled(enabled);
			framesLabel.setEnabled( enabled );
			fpsSlider.setEnabled(enabled);
		}

		public void setMinDelay( long minDelay ){

			this.minDelay = minDelay;

			// Limit the slider maximum to the tick matching the minimum delay.
			if( minDelay > 0 ){

				// Example: a minimum delay of 100 ms is 10 per second, so maxTick is 14 and a
				// slider value above 14 is pulled down to it.
				double fps = getFPSFromDelay(minDelay);

				int maxTick;
				if (fps <= 0.2) {
					maxTick = 1;
				} else if (fps <= 0.25) {
					maxTick = 2;
				} else if (fps <= 0.333) {
					maxTick = 3;
				} else if (fps <= 0.5) {
					maxTick = 4;
				} else
					maxTick = 4+(int)fps;
				fpsSlider.setMaximum( maxTick );

			}

		}

	}
