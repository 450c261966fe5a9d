package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;

import java.io.IOException;

import javax.swing.JLabel;

import utils.progtools.SingleThreadNotifier;
import utils.swing.SwingUtil;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.images.ImageLoader;

/** 
 *	Simple visual indicator label for displaying "saving" and/or "saved",
 *	which disappears again after {@value #SHOW_SAVED_TIME}ms. 
 *
 */
public class SavingLabel {

	//******  UI Components //

	private SHProgressAnimatedIcon icon = new SHProgressAnimatedIcon();

	private JLabel rootComponent = 
			new JLabel(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));

	//****** Config //

	/** How long "saved" remains displayed before being removed. */
	private static final int SHOW_SAVED_TIME = 3000; // ms
	
	
	//********************************************//
	//******************  API  *******************//
	//********************************************//
	
	/** Constructs the SavingLabel with LaF-specific dimensions (roughly computed). */
	public SavingLabel() {
		// Stays hidden until saving() or saved() is called.
		rootComponent.setVisible(false);
		// Applies the width measured in the static block, which has already run because static
		// initialization precedes any instance.
		SwingUtil.setWidth(rootComponent, maxWidth);
	}
	
	/**
	 * Must stay above the static block. Static initializers run in textual order, so placed after
	 * it, this -1 would overwrite the measured width.
	 */
	private static int maxWidth = -1;
	
	/** Computes missing dimension upfront (roughly) for GUI building. */
	static {
		// Measured once, when the class loads, from the translated texts, so translations must be
		// loaded before first use, as main does. Neither the icon nor the trailing "..." is
		// included in the measurement.
		JLabel test = new JLabel(Language.get("SAVING"));
		maxWidth = test.getPreferredSize().width;
		test =  new JLabel(Language.get("SAVED"));
		maxWidth = Math.max(test.getPreferredSize().width, maxWidth);
	}
	
	/** Gets the computed ideal max width */
	public int getMaxWidth() {
		return maxWidth;
	}
	
	/** Gets the JComponent for embedding in a parent container. */
	public JLabel getRootComponent() {
		return rootComponent;
	}
	
	//********************************************//
	//******************  LOGIC  *****************//
	//********************************************//
	
	/** Instantly displays "saving" with animated progress indicator. */
	public void saving() {
		rootComponent.setIcon(icon);
		rootComponent.setText(Language.get("SAVING") + "...");
		rootComponent.setVisible(true);
		rootComponent.repaint();
	}

	/** Displays checkmark "saved" indicator for a few seconds after which removed again. */
	public void saved() {
		// Replaces the animated icon that saving() installed.
		rootComponent.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
		rootComponent.setText(Language.get("SAVED"));
		rootComponent.setVisible(true);
		rootComponent.repaint();
		// The hide is scheduled only here. saving() schedules nothing, so its text stays until
		// saved() is called.
		SingleThreadNotifier.runMe(HIDERUNNER, SHOW_SAVED_TIME, false);
	}
	
	/** Hides the "saved" indicator after a while. */
	private final Runnable HIDERUNNER = new Runnable(){
		@Override public void run() {
			// Only hides the label. Text and icon stay as they were until the next saving() or
			// saved().
			rootComponent.setVisible(false);
			rootComponent.repaint();
		}
	};
	
	////**********************************************//
	////******************  TEST  *******************//
	////**********************************************//
	
	/** TEST */
	public static void main(String[] args) throws InterruptedException, IOException {
		// Must come before SavingLabel is first used, since its static block reads the
		// translations.
		Language.loadTranslations();
		
		// show test frame (QuaneVik theme)
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		SavingLabel label = new SavingLabel();
		System.out.println(label.getMaxWidth());
		System.out.println(label.getRootComponent().getPreferredSize().width);
		
		frame.getContentPane().add(label.getRootComponent());
		
		frame.setVisible(true);
		
		Thread.sleep(1000);
		
		label.saving();
		System.out.println(label.getRootComponent().getPreferredSize().width);
		
		Thread.sleep(1000);
		
		label.saved();
		System.out.println(label.getRootComponent().getPreferredSize().width);
		
	}

}
