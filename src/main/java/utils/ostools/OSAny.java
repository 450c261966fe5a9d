package utils.ostools;

import valriza.message.Message;
import valriza.ostools.OSArch;
import valriza.ostools.OSType;

/**
 * Stands for no particular operating system, e.g. settings that apply to every remote system.
 */
public class OSAny extends OS {

    public static final OSAny INSTANCE = new OSAny();

    private OSAny() {
        super(OSType.ALL, -1, OSArch.UNKNOWN, OSArch.UNKNOWN);
    }

    public OSAny(Message m) {
        super(m);
    }

    @Override
    public String getNameWithVariant() {
        return getBaseName();
    }

    @Override
    public String getVariantVersion() {
        return null;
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
