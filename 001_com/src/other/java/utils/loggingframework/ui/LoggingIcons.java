/*
 * Shared icon constants for the logging UI, each an ImageSpec built from an SVG resource path; the
 * five target and blank icons pass 24 as a second argument, the warning dialog passes 48, and the
 * delete-filter icon passes none.
 */
package utils.loggingframework.ui;

import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.images.transofmspecs.TransformedImage;

public interface LoggingIcons {

    TransformedImage DELETE_FILTER = new ImageSpec("images/svg/general/remove.svg");
    TransformedImage TARGET_HTTP_POST = new ImageSpec("images/svg/computing/cloud.svg", 24);
    TransformedImage TARGET_COMMAND = new ImageSpec("images/svg/computing/terminal.svg", 24);
    TransformedImage TARGET_FILE = new ImageSpec("images/svg/files-folders/files.svg", 24);
    TransformedImage TARGET_EMAIL = new ImageSpec("images/svg/computing/email.svg", 24);

    TransformedImage TARGET_NOTHING = new ImageSpec("images/svg/blank.svg", 24);
    TransformedImage WARNING_DIALOG = new ImageSpec("images/svg/dialogs/warning.svg", 48);
}
