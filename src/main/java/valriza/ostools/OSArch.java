package valriza.ostools;

/**
 * A processor architecture, of a system or of the Java runtime. The index is what goes over the
 * wire.
 */
public enum OSArch {
    UNKNOWN(0, "Unknown", false, false, false),
    INTEL_32(1, "Intel 32-bit", true, false, false),
    INTEL_64(2, "Intel 64-bit", true, false, true),
    ARM_32(3, "ARM 32-bit", false, true, false),
    ARM_64(4, "ARM 64-bit", false, true, true);

    private final int index;
    private final String name;
    private final boolean intel, arm, bit64;

    OSArch(int index, String name, boolean intel, boolean arm, boolean bit64) {
        this.index = index;
        this.name = name;
        this.intel = intel;
        this.arm = arm;
        this.bit64 = bit64;
    }

    /**
     * The architecture of this Java runtime, from os.arch (e.g. "amd64", "x86", "aarch64").
     */
    public static OSArch detectJRE() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        boolean is64 = arch.contains("64") || "64".equals(System.getProperty("sun.arch.data.model"));
        if (arch.startsWith("arm") || arch.startsWith("aarch")) return is64 ? ARM_64 : ARM_32;
        if (arch.contains("86") || arch.startsWith("amd") || arch.startsWith("x")) return is64 ? INTEL_64 : INTEL_32;
        return UNKNOWN;
    }

    public static OSArch fromIndex(int index) {
        for (OSArch arch : values()) {
            if (arch.index == index) return arch;
        }
        return UNKNOWN;
    }

    public int getIndex() {
        return index;
    }

    public boolean isIntel() {
        return intel;
    }

    public boolean isArm() {
        return arm;
    }

    public boolean is64Bit() {
        return bit64;
    }

    /**
     * "64-bit" or "32-bit"; empty when unknown.
     */
    public String getBitString() {
        if (this == UNKNOWN) return "";
        return bit64 ? "64-bit" : "32-bit";
    }

    @Override
    public String toString() {
        return name;
    }
}
