/*
 * Provides a status label that shows an animated arrow with "saving" text, then an ok icon with
 * "saved" text that hides itself after SHOW_SAVED_TIME. A static block measures both translated
 * texts once, when the class is first used, and every label's width is pinned to the wider one so
 * switching states does not reflow the layout. Because that block calls Language.get, translations
 * must be loaded before the class is first touched, as main does.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;

import java.io.IOException;

import javax.swing.JLabel;

import utils.progtools.SingleThreadNotifier;
import utils.swing.SwingUtil;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.images.ImageLoader;

public class SavingLabel
{
	
	private ArrowAnimatedIcon icon = new ArrowAnimatedIcon();
	private JLabel rootComponent = new JLabel(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
	
	/**
	 * Delay passed to SingleThreadNotifier before the saved label is hidden again.
	 */
	private static final int SHOW_SAVED_TIME = 3000;
	
	private static int maxWidth = -1;
	static
	{
		JLabel test = new JLabel(Language.get("SAVING"));
		maxWidth = test.getPreferredSize().width;
		test = new JLabel(Language.get("SAVED"));
		maxWidth = Math.max(test.getPreferredSize().width,maxWidth);
	}
	
	public SavingLabel()
	{
		// Starts hidden and reserves the measured width at once, so surrounding components do not
		// shift when it first appears.
		rootComponent.setVisible(false);
		SwingUtil.setWidth(rootComponent, maxWidth);
	}
	
	public int getMaxWidth()
	{
		return maxWidth;
	}
	
	public JLabel getRootComponent()
	{
		return rootComponent;
	}
	
	public void saving()
	{
		rootComponent.setIcon(icon);
		rootComponent.setText(Language.get("SAVING")+"...");
		rootComponent.setVisible(true);
		rootComponent.repaint();
	}
	
	public void saved()
	{
		rootComponent.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
		rootComponent.setText(Language.get("SAVED"));
		rootComponent.setVisible(true);
		rootComponent.repaint();
		
		// Hands the hide task to SingleThreadNotifier with the saved-display delay, so the label
		// disappears on its own after showing "saved".
		SingleThreadNotifier.runMe(HIDERUNNER, SHOW_SAVED_TIME, false);
	}
	
	/**
	 * Declared after the methods but initialized with the instance, so it exists before saved()
	 * can run.
	 */
	private final Runnable HIDERUNNER = new Runnable()
	{

		@Override
		public void run()
		{
			rootComponent.setVisible(false);
			rootComponent.repaint();
		}
		
	};

	public static void main(String[] args) throws InterruptedException, IOException
	{
		// Must come before the first use of SavingLabel so the static width measurement sees
		// translated text.
		Language.loadTranslations();
		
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
