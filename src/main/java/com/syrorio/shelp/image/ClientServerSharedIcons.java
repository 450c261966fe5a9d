package com.syrorio.shelp.image;

import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.images.transofmspecs.TransformedImage;

/**
 * Icon specs shared by the technician side and the customer side programs.
 */
public interface ClientServerSharedIcons extends ClientBaseIcons {
	TransformedImage CANCEL_SMALL = new ImageSpec(CANCEL_INTERNAL, 16);
	TransformedImage SH_BLUE_48 = new ImageSpec(SH_LOGO_INTERNAL, 48);
}
