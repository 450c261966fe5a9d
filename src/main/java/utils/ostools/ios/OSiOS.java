package utils.ostools.ios;

import valriza.message.Message;
import valriza.ostools.OSArch;
import valriza.ostools.OSType;

import utils.ostools.OS;

/**
 * iOS, described by its version numbers, e.g. {17, 2, 0}.
 */
public class OSiOS extends OS {

    private int[] version;

    public OSiOS(int[] version) {
        super(OSType.IOS, 0, OSArch.ARM_64, OSArch.ARM_64);
        this.version = version;
    }

    public OSiOS(Message m) {
        super(m);
    }

    @Override
    public String getNameWithVariant() {
        return "iOS";
    }

    @Override
    public String getVariantVersion() {
        return version == null ? null : asString(version);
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
