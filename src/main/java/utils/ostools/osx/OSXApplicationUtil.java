package utils.ostools.osx;

import utils.ostools.DesktopUtil;

/**
 * Connects the macOS application menu to an OSXApplicationInterface.
 */
public class OSXApplicationUtil {

    /**
     * @param showPreferences whether the menu offers Preferences.
     */
    public static void macOSXRegistration(final OSXApplicationInterface app, boolean showPreferences) {
        DesktopUtil.setAboutHandler(() -> {
            app.about();
            return true;
        });
        if (showPreferences) {
            DesktopUtil.setPreferencesHandler(() -> {
                app.preferences();
                return true;
            });
        }
        DesktopUtil.setQuitHandler(() -> app.quit());
    }
}
