package utils.ostools.osx;

import valriza.message.Message;
import valriza.ostools.OSArch;
import valriza.ostools.OSType;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

/**
 * macOS. The version is only known for the local system.
 */
public class OSMac extends OS {

    private String version;

    public OSMac() {
        base_type = OSType.MACOS;
        variant = 0;
        version = System.getProperty("os.version");
    }

    public OSMac(int variant, OSArch architectureJRE, OSArch architectureSystem) {
        super(OSType.MACOS, variant, architectureJRE, architectureSystem);
    }

    public OSMac(Message m) {
        super(m);
    }

    /**
     * A macOS description with the architecture of this runtime.
     */
    public static OSMac generateMacOS() {
        return new OSMac(0, OSArch.detectJRE(), OSArch.detectJRE());
    }

    @Override
    public String getNameWithVariant() {
        return "macOS";
    }

    @Override
    public String getVariantVersion() {
        return version;
    }

    @Override
    public String getBuild() {
        return null;
    }

    /**
     * The global AppleInterfaceStyle default reads "Dark" in dark mode and is absent otherwise.
     */
    @Override
    public boolean isDarkModeEnabled() {
        if (version == null) return false;
        return RunCommandGetOutput.runCommandGetOutput("defaults", "read", "-g", "AppleInterfaceStyle")[0].trim().equals("Dark");
    }
}
