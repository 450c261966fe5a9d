package com.syrorio.shelp.util.progress;

import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.InfiniteCircularProgressIcon;

/**
 * The small (16 pixel) spinning progress icon shown beside text while something loads.
 */
public class SHProgressAnimatedIcon extends InfiniteCircularProgressIcon {
	public SHProgressAnimatedIcon() {
		super(SHProgressIcons.SIZE_16, SHProgressIcons.SIZE_16, new SHColorProvider());
		setArcDimensions(QuaneVikLookAndFeel.scale(6), 0);
		reinitRingCount(1);
		setForceInnerSpace(false);
		setDrawBackground(true);
	}
}
