/*
 * Builds the full list of session settings once and keeps it for the life of the cache.
 * getAllSettingsNoUI creates each setting on its first call, leaving out recording when the
 * trimmed UI is in use, and returns the same array on every later call. getToolsAndInitUI builds
 * the list if needed and then gives every setting the controller and GUI, but only when both are
 * non-null. getSettingByClass searches that array by exact class and finds nothing until the list
 * has been built.
 */
package com.syrorio.sdesktop.client.settings.api;

import com.syrorio.profiles.keysets.GroupAccessKeyset;
import com.syrorio.sdesktop.client.settings.AudioSessionSetting;
import com.syrorio.sdesktop.client.settings.BlankDesktopSetting;
import com.syrorio.sdesktop.client.settings.CaptureCursor;
import com.syrorio.sdesktop.client.settings.CaptureKeys;
import com.syrorio.sdesktop.client.settings.CaptureModeSessionSetting;
import com.syrorio.sdesktop.client.settings.CompressionLevelSetting;
import com.syrorio.sdesktop.client.settings.DisableAeroSetting;
import com.syrorio.sdesktop.client.settings.DisableGraphicsDriver;
import com.syrorio.sdesktop.client.settings.DisableNumlockSetting;
import com.syrorio.sdesktop.client.settings.LegacyCaptureSetting;
import com.syrorio.sdesktop.client.settings.LockSetting;
import com.syrorio.sdesktop.client.settings.LogoutSetting;
import com.syrorio.sdesktop.client.settings.PreventControl;
import com.syrorio.sdesktop.client.settings.RLESessionSetting;
import com.syrorio.sdesktop.client.settings.RecordSessionSetting;
import com.syrorio.sdesktop.client.settings.RemotePrintingSetting;
import com.syrorio.sdesktop.client.settings.ScreenCacheSessionSetting;
import com.syrorio.sdesktop.client.settings.SendAllHotkeysSetting;
import com.syrorio.sdesktop.client.settings.ShowDebugSessionSetting;
import com.syrorio.sdesktop.client.settings.WallpaperSetting;
import com.syrorio.sdesktop.client.settings.ZStdSetting;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.ReconnectableClientController;

import java.util.ArrayList;

/**
 *
 * A cache of session settings.
 */
public class SessionSettingCache {

    /**
     * Null until the first build; after that, all three methods share it, and callers receive this
     * array itself rather than a copy.
     */
    private SessionSetting[] cachedSessionSettings = null;

    /**
     * @return the list of tools available without creating UI for the tools.
     */
    public SessionSetting[] getAllSettingsNoUI() {

        // Later calls return the same instances, so each setting keeps its state. The trimmed-UI
        // check is made only on the first call.
        if (cachedSessionSettings != null)
            return cachedSessionSettings;

        ArrayList<SessionSetting> sessionSettings = new ArrayList<>();

        sessionSettings.add(new RemotePrintingSetting());
        sessionSettings.add(new WallpaperSetting());
        sessionSettings.add(new DisableGraphicsDriver());
        sessionSettings.add(new DisableAeroSetting());

        sessionSettings.add(new LegacyCaptureSetting());

        // Unlike the other settings, this one is given the cache itself.
        sessionSettings.add(new BlankDesktopSetting(this));
        sessionSettings.add(new PreventControl());
        sessionSettings.add(new LockSetting());
        sessionSettings.add(new LogoutSetting());
        sessionSettings.add(new CaptureCursor());
        sessionSettings.add(new SendAllHotkeysSetting());
        sessionSettings.add(new CaptureKeys());
        sessionSettings.add(new DisableNumlockSetting());

        // Recording is left out of the trimmed UI.
        if (!GroupAccessKeyset.useTrimmedUI()) {
            sessionSettings.add(new RecordSessionSetting());
        }

        sessionSettings.add(new AudioSessionSetting());
        sessionSettings.add(new CaptureModeSessionSetting());
        sessionSettings.add(new ShowDebugSessionSetting());
        sessionSettings.add(new ScreenCacheSessionSetting());
        sessionSettings.add(new RLESessionSetting());
        sessionSettings.add(new CompressionLevelSetting());
        sessionSettings.add(new ZStdSetting());

        // The array keeps the order of the add calls above, and callers iterate in that order.
        cachedSessionSettings = sessionSettings.toArray(new SessionSetting[]{});

        return cachedSessionSettings;

    }

    /**
     * Matches getClass with ==, so a subclass of the requested class does not match.
     */
    public SessionSetting getSettingByClass(Class<? extends SessionSetting> setting) {
        // Returns null before either list method has run, and also when the class is absent, e.g.
        // RecordSessionSetting under the trimmed UI.
        if (cachedSessionSettings == null)
            return null;

        for (SessionSetting sessionSetting : cachedSessionSettings) {
            if (sessionSetting.getClass() == setting)
                return sessionSetting;
        }

        return null;
    }

    /**
     * @return the list of tools available, giving every tool its running context when a UI is present.
     */
    public SessionSetting[] getToolsAndInitUI(ReconnectableClientController controller, ClientUserInterface gui) {

        // Called only to fill the cache; the field is read directly afterwards.
        getAllSettingsNoUI();

        // When running with a UI, give each tool its running context.
        if (controller != null && gui != null) {
            // If either argument is null, the settings keep whatever context they had before,
            // which may be none.
            for (SessionSetting tool : cachedSessionSettings)
                tool.setRunningContext(controller, gui);
        }

        return cachedSessionSettings;

    }

}
