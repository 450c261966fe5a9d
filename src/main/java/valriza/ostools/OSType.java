package valriza.ostools;

/**
 * The base type of an operating system. The index is what goes over the wire and into stored
 * machine data: 0 Windows, 1 macOS, 2 Linux.
 */
public enum OSType {
    WINDOWS(0, "Windows"),
    MACOS(1, "macOS"),
    LINUX(2, "Linux"),
    IOS(3, "iOS"),
    ANDROID(4, "Android"),
    /** Any operating system. */
    ALL(5, "Any"),
    UNKNOWN(-1, "Unknown");

    private final int index;
    private final String name;

    OSType(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    /**
     * An index that no type has gives UNKNOWN.
     */
    public static OSType fromIndex(int index) {
        for (OSType type : values()) {
            if (type.index == index) return type;
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return name;
    }
}
