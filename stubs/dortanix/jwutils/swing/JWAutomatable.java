package dortanix.jwutils.swing;

import java.awt.Component;

/**
 * Stand-in for the launcher test framework's marker of a component whose parts get their own
 * screenshots (see JWAutomate.dumpScreenshots).
 */
public interface JWAutomatable {

	boolean grabScreenShotsOfChildren();

	Component[] getChildComponents();
}
