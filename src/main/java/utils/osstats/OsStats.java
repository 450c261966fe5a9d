package utils.osstats;

import valriza.message.Message;

import utils.osstats.osx.OSXBasicInfo;
import utils.osstats.types.BasicInfo;
import utils.osstats.windows.WindowsBasicInfo;
import utils.ostools.OS;

/**
 * Gives the Stats implementation for this system, and rebuilds a Stats sent from another one.
 */
public class OsStats {

    private static Stats LOCAL;

    public static synchronized Stats getOsStats() {
        if (LOCAL == null) {
            if (OS.isWindows()) LOCAL = new WindowsStats();
            else if (OS.isMacOS()) LOCAL = new MacOSStats();
            else LOCAL = new LinuxStats();
        }
        return LOCAL;
    }

    /**
     * The platform is that of the basic info inside the message, which saveToMessage writes
     * after a version byte.
     */
    public static Stats fromMessage(Message m) {
        m.resetIndex();
        m.getNextByte();
        BasicInfo info = BasicInfo.fromMessage(m.getNextMessage());
        m.resetIndex();
        if (info instanceof WindowsBasicInfo) return new WindowsStats(m);
        if (info instanceof OSXBasicInfo) return new MacOSStats(m);
        return new LinuxStats(m);
    }
}
