package com.syrorio.shelp.images;

import com.syrorio.shelp.image.ClientServerSharedIcons;

import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.images.transofmspecs.TransformedImage;

/**
 * Icon specs shared by the technician programs (the technician UI and the gateway UI).
 */
public interface ClientSharedIcons extends ClientServerSharedIcons {
	TransformedImage CANCEL = new ImageSpec(CANCEL_INTERNAL, 16);
	TransformedImage OK_LIGHT = new ImageSpec("images/svg/general/ok-white.svg", 16);
	TransformedImage TECHNICIAN = new ImageSpec(TECHNICIAN_INTERNAL, 16);
	TransformedImage MACHINE = new ImageSpec(SCREEN_INTERNAL, 16);
	TransformedImage ACCESS_GROUP = new ImageSpec("images/svg/general/machine-group.svg", 16);
	TransformedImage ADMIN_PASSWORD_DIALOG = new ImageSpec(LOCK_INTERNAL, 48);
	TransformedImage SERVICE_REFRESH = new ImageSpec(REFRESH_INTERNAL, 16);
	TransformedImage SERVER_DOWN = new ImageSpec(ERROR_INTERNAL, 48);
	TransformedImage GLYPH_DOWN_ARROW = new ImageSpec("images/svg/glyph/down-arrow.svg", 12);

	// Tool options
	TransformedImage TOOL_OPTION_ITEM = SPANNER_INTERNAL;
	TransformedImage TOOL_OPTION_SCRIPT = new ImageSpec("images/svg/files-folders/code.svg");
	TransformedImage TOOL_OPTION_BOX = new ImageSpec("images/svg/general/box.svg");

	// Gateway configuration
	TransformedImage SG_TEST = new ImageSpec(QUESTION_INTERNAL, 16);
	TransformedImage SG_REMOVE = REMOVE;
	TransformedImage SG_PREFERENCES = new ImageSpec("images/svg/computing/sliders.svg", 16);
	TransformedImage SG_PASSWORD = new ImageSpec(LOCK_INTERNAL, 16);
	TransformedImage SG_ADVANCED = new ImageSpec("images/svg/general/gear.svg", 16);
}
