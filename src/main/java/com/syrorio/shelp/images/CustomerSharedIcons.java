package com.syrorio.shelp.images;

import com.syrorio.shelp.image.ClientServerSharedIcons;

import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.images.transofmspecs.TransformedImage;

/**
 * Icon specs of the customer side programs.
 */
public interface CustomerSharedIcons extends ClientServerSharedIcons {
	TransformedImage SH_GREEN_48 = new ImageSpec("images/svg/logos/quanevik-green.svg", 48);
}
