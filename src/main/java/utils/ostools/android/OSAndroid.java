package utils.ostools.android;

import valriza.message.Message;
import valriza.ostools.OSArch;
import valriza.ostools.OSType;

import utils.ostools.OS;

/**
 * Android, described by its version numbers, e.g. {17, 2, 0}.
 */
public class OSAndroid extends OS {

    private int[] version;

    public OSAndroid(int[] version) {
        super(OSType.ANDROID, 0, OSArch.ARM_64, OSArch.ARM_64);
        this.version = version;
    }

    public OSAndroid(Message m) {
        super(m);
    }

    @Override
    public String getNameWithVariant() {
        return "Android";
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
