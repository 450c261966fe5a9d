package utils.ostools.win32;

import valriza.message.Message;
import valriza.ostools.OSArch;
import valriza.ostools.OSType;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

/**
 * Windows. The variant numbers are listed at OS.isVariantVistaOrAbove.
 */
public class OSWin extends OS {

    private static final String[] NAMES = {"Windows 95", "Windows NT", "Windows 2000", "Windows XP",
            "Windows Server 2003", "Windows Server 2003 R2", "Windows Vista", "Windows 7", "Windows 8",
            "Windows 8.1", "Windows 10", "Windows 11"};

    /** Only known for the local system. */
    private String localName, localVersion;

    public OSWin() {
        base_type = OSType.WINDOWS;
        localName = System.getProperty("os.name");
        localVersion = System.getProperty("os.version", "");
        int[] v = asArray(localVersion, 2);
        String name = localName.toLowerCase();
        if (v[0] == 4) variant = (name.contains("nt") ? 1 : 0);
        else if (v[0] == 5) variant = Math.min(v[1], 2) + 2;
        else if (v[0] == 6) variant = Math.min(v[1], 3) + 6;
        else if (v[0] >= 10) variant = name.contains("11") ? 11 : 10;
        // A 32-bit runtime on 64-bit Windows sees this variable.
        if (System.getenv("PROCESSOR_ARCHITEW6432") != null && !architectureJRE.is64Bit()) {
            architectureSystem = architectureJRE.isArm() ? OSArch.ARM_64 : OSArch.INTEL_64;
        }
    }

    public OSWin(int variant, OSArch architectureJRE, OSArch architectureSystem) {
        super(OSType.WINDOWS, variant, architectureJRE, architectureSystem);
    }

    public OSWin(Message m) {
        super(m);
    }

    public static boolean isWindows7OrAbove() {
        return isWindows() && ((OSWin) detect()).is7OrAbove();
    }

    public static boolean isWindows10OrAbove() {
        return isWindows() && detect().getVariant() >= 10;
    }

    public boolean isVistaOrAbove() {
        return isVariantVistaOrAbove(variant);
    }

    public boolean is7OrAbove() {
        return variant >= 7;
    }

    public boolean is8OrAbove() {
        return variant >= 8;
    }

    @Override
    public String getNameWithVariant() {
        if (localName != null && localName.startsWith("Windows")) return localName;
        return (variant >= 0 && variant < NAMES.length) ? NAMES[variant] : "Windows";
    }

    @Override
    public String getVariantVersion() {
        return localVersion;
    }

    @Override
    public String getBuild() {
        return null;
    }

    /**
     * Windows keeps the app theme in the user's registry: AppsUseLightTheme 0 means dark.
     */
    @Override
    public boolean isDarkModeEnabled() {
        if (localName == null) return false;
        String out = RunCommandGetOutput.runCommandGetOutput(new String[] {"reg", "query",
                "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "/v", "AppsUseLightTheme"})[0];
        return out.contains("AppsUseLightTheme") && out.trim().endsWith("0x0");
    }
}
