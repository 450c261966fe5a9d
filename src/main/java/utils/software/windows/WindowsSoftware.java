package utils.software.windows;

import java.util.ArrayList;
import java.util.Properties;

import utils.osstats.winutils.WMIRegistry;

/**
 * The updates installed on this Windows machine, read through WMI. Elsewhere the list is empty.
 */
public class WindowsSoftware {

    private final ArrayList<WindowsUpdate> updates = new ArrayList<WindowsUpdate>();

    public WindowsSoftware() {
        for (Properties p : WMIRegistry.getProvider().queryWMI("SELECT HotFixID,Description,Caption FROM Win32_QuickFixEngineering").getProperties()) {
            WindowsUpdate update = new WindowsUpdate();
            update.id = p.getProperty("HotFixID");
            update.name = p.getProperty("Description");
            update.description = p.getProperty("Caption");
            update.rebootBehaviour = 2;
            updates.add(update);
        }
    }

    public ArrayList<WindowsUpdate> getUpdatesArray() {
        return updates;
    }
}
