package utils.ostools;

import valriza.message.Message;
import valriza.ostools.OSArch;
import valriza.ostools.OSType;

/**
 * An operating system that detection does not recognise; the local one keeps the name and
 * version Java reports.
 */
public class OSUnknown extends OS {

    private String name, version;

    public OSUnknown() {
        base_type = OSType.UNKNOWN;
        name = System.getProperty("os.name");
        version = System.getProperty("os.version");
    }

    public OSUnknown(int variant, OSArch architectureJRE, OSArch architectureSystem) {
        super(OSType.UNKNOWN, variant, architectureJRE, architectureSystem);
    }

    public OSUnknown(Message m) {
        super(m);
    }

    @Override
    public String getNameWithVariant() {
        return name != null && name.length() > 0 ? name : getBaseName();
    }

    @Override
    public String getVariantVersion() {
        return version;
    }

    @Override
    public String getBuild() {
        return null;
    }

    @Override
    public boolean isDarkModeEnabled() {
        return false;
    }
}
