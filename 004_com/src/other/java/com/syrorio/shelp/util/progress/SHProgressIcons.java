/*
 * Builds circular progress icons, determinate or spinning, tuned to the size they are drawn at,
 * and wraps them in labels when a component is wanted. Each icon gets an SHColorProvider and a
 * background. The size decides its arc dimensions, ring count and inner spacing, through bands
 * bounded by the scaled size constants. The main method lays out plain and tuned icons side by
 * side in a test frame for comparison.
 */
package com.syrorio.shelp.util.progress;

import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.CircularProgressIcon;
import utils.swing.icons.CircularProgressIcon.LabeledIcon;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.icons.InfiniteCircularProgressIcon;
import utils.swing.icons.ProgressRef;

// helpers to get progress icons
public class SHProgressIcons {

	/**
	 * Thresholds are scaled by the look and feel, so a size argument is compared against the
	 * scaled value rather than the raw pixel count.
	 */
	public static final int SIZE_72 = QuaneVikLookAndFeel.scale(72);
	public static final int SIZE_56 = QuaneVikLookAndFeel.scale(56);
	public static final int SIZE_48 = QuaneVikLookAndFeel.scale(48);
	public static final int SIZE_24 = QuaneVikLookAndFeel.scale(24);
	public static final int SIZE_16 = QuaneVikLookAndFeel.scale(16);
	
	/**
	 * Delegates to getCircular, so the label's icon follows the same size bands.
	 */
	public static CircularProgressLabel getCircularLabel(int size) {
		return new CircularProgressLabel(getCircular(size));
	}
	
	public static CircularProgressLabel getCircularInfiniteLabel(int size) {
		return new CircularProgressLabel(getCircularInfinite(size));
	}

	
	/**
	 * Bands are tested from smallest upward and the first match wins. With a scale factor of 1,
	 * size 32 fails the 16 and 24 tests, lands in the band up to SIZE_56, and gets arc values 12
	 * and 2 with three rings.
	 */
	public static InfiniteCircularProgressIcon getCircularInfinite(int size) {
		InfiniteCircularProgressIcon icon = new InfiniteCircularProgressIcon(size, size, new SHColorProvider());
		
		if (size<=SIZE_16) {
			icon.setArcDimensions(QuaneVikLookAndFeel.scale(8), QuaneVikLookAndFeel.scale(0));
			icon.reinitRingCount(1);
			// Only the two smallest bands turn off forced inner space; larger icons keep the
			// icon's own default.
			icon.setForceInnerSpace(false);
		}
		
		else if (size<=SIZE_24) {
			icon.setArcDimensions(QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(2));
			icon.reinitRingCount(2);
			icon.setForceInnerSpace(false);
		}
		else if (size<=SIZE_56) {
			icon.setArcDimensions(QuaneVikLookAndFeel.scale(12), QuaneVikLookAndFeel.scale(2));
			icon.reinitRingCount(3);
		} else {
			icon.setArcDimensions(QuaneVikLookAndFeel.scale(14), QuaneVikLookAndFeel.scale(2));
			icon.reinitRingCount(3);
		}
		
		// Set after the band choice, so every size draws its background.
		icon.setDrawBackground(true);
		
		return icon;
	}
	
	/**
	 * Same bands as the infinite icon, but no ring count is set here; the smallest band passes a
	 * literal 0 instead of a scaled one.
	 */
	public static CircularProgressIcon getCircular(int size) {
		CircularProgressIcon icon = new CircularProgressIcon(size, size, new SHColorProvider());
		
		if (size<=SIZE_16) {
			icon.setArcDimensions(QuaneVikLookAndFeel.scale(8), 0);
			icon.setForceInnerSpace(false);
		}
		else if (size<=SIZE_24) {
			icon.setArcDimensions(QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(2));
			icon.setForceInnerSpace(false);
		}
		else if (size<=SIZE_56) {
			icon.setArcDimensions(QuaneVikLookAndFeel.scale(12), QuaneVikLookAndFeel.scale(2));
		} else {
			icon.setArcDimensions(QuaneVikLookAndFeel.scale(14), QuaneVikLookAndFeel.scale(2));
		}
		
		icon.setDrawBackground(true);
		
		return icon;
	}
	
	/**
	 * Adds the refs in array order. The check below compares against a literal 16, not SIZE_16:
	 * size 16 with three refs adds only refs[0], while size 24 adds all three. An empty array
	 * yields an icon with no refs, and a null array throws on refs.length.
	 */
	private static CircularProgressIcon getCircular(int size, ProgressRef[] refs) {
		CircularProgressIcon icons = getCircular(size);
		
		for (int i=0;i<refs.length;i++) {
			// size 16 only has one ring
			if (size==16 && i==1) break;
			
			icons.addProgressRef(refs[i]);
		}
		
		return icons;
	}
	
	public static void main(String[] args) throws Exception {
		
		JFrame frame = QuaneVikFrame.getTestFrame();
		// Sixteen cells: seven plain infinite icons, four tuned infinite ones and five determinate
		// ones fill the grid exactly.
		JPanel main = new JPanel(new GridLayout(4, 4));
		
		main.add(new LabeledIcon("Infinite 16px", new InfiniteCircularProgressIcon(16, 16)));
		main.add(new LabeledIcon("Infinite 24px", new InfiniteCircularProgressIcon(24, 24)));
		main.add(new LabeledIcon("Infinite 32px", new InfiniteCircularProgressIcon(32, 32)));
		main.add(new LabeledIcon("Infinite 48px", new InfiniteCircularProgressIcon(48, 48)));
	
		InfiniteCircularProgressIcon icon = new InfiniteCircularProgressIcon(48, 48);
		// Same size as the icon above, so the two show the effect of the outer buffer side by
		// side.
		icon.setOuterBuffer(4);
		main.add(new LabeledIcon("Infinite 48px - Border 4px", icon));
		
		main.add(new LabeledIcon("Infinite 56px", new InfiniteCircularProgressIcon(56, 56)));
		main.add(new LabeledIcon("Infinite 72px", new InfiniteCircularProgressIcon(72, 72)));
		
		main.add(new LabeledIcon("SH - Infinite 16px", getCircularInfinite(16)));
		main.add(new LabeledIcon("SH - Infinite 24px", getCircularInfinite(24)));
		main.add(new LabeledIcon("SH - Infinite 32px", getCircularInfinite(32)));
		main.add(new LabeledIcon("SH - Infinite 48px", getCircularInfinite(48)));
		
		// Built directly with unscaled arc values and kept on screen after completion, to compare
		// with the tuned icons below.
		CircularProgressIcon cpuLoadAverage = new CircularProgressIcon(56, 56);
		cpuLoadAverage.setRemoveWhenDone(false);
		cpuLoadAverage.setArcDimensions(12, 2);
		
		ProgressRef[] refs = new ProgressRef[3];
		for (int i=0;i<3;i++) {
			refs[i] = new ProgressRef();
			// Gives progress 0.5, 0.65 and 0.8 for i = 0, 1 and 2.
			refs[i].setProgress(0.5+i*0.15);
			cpuLoadAverage.addProgressRef(refs[i]);
			cpuLoadAverage.setDrawBackground(false);
		}
		
		main.add(new LabeledIcon("SH - Machine Details 56px", cpuLoadAverage));
		// The same three refs are handed to each of these icons, so they all start from the same
		// progress values.
		main.add(new LabeledIcon("SH - Circular 16px", getCircular(16, refs)));
		main.add(new LabeledIcon("SH - Circular 24px", getCircular(24, refs)));
		main.add(new LabeledIcon("SH - Circular 32px", getCircular(32, refs)));
		main.add(new LabeledIcon("SH - Circular 48px", getCircular(48, refs)));
		
		frame.getContentPane().add(main);
		frame.setVisible(true);
	}
	
}
