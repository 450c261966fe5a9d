package com.syrorio.shelp.common;

import java.awt.Color;

/**
 * Fixed layout values for client windows. Only the north background colour can change after
 * construction.
 */
public class ClientBrandingOptions {	
	
	// the unscaled border width of the title
	public final int titlePaddingUnscaled = 10;
	
	/** the unscaled padding of the south panel */
	public final int southPanelPaddingUnscaled = 5;
	
	public final Color southPanelBackgroundColor = Color.WHITE;

	/** the padding of the header */
	public final int northPanelPaddingUnscaled = 10;		
	
	
	public Color northPanelBackgroundColor = Color.WHITE;
	
}
