package utils.ostools;

import valriza.message.Message;
import valriza.ostools.OSArch;
import valriza.ostools.OSType;

import utils.ostools.android.OSAndroid;
import utils.ostools.ios.OSiOS;
import utils.ostools.osx.OSMac;
import utils.ostools.unix.OSLin;
import utils.ostools.win32.OSWin;

/**
 * This performs essential operating system detection routines. This is done in
 * different ways depending on the underlying operating system. This doesn't
 * just detect Windows/Linux/MacOSX, it also keeps track of the variant and of
 * the architecture of both the system and the Java runtime.
 * <p>
 * The functionality to determine OS internals is stored in the sub-class.
 */
public abstract class OS {

    /**
     * The level of detail used when building the OS name.
     */
    public enum OSNameFormat {
        /**
         * Only the base operating system name.
         */
        BASE,
        /**
         * The name including the variant.
         */
        SHORT,
        /**
         * The name with the version and the bit count, no build.
         */
        MEDIUM,
        /**
         * The most information that we can provide about the system.
         */
        FULL
    }

    /**
     * Cache for detect(). It is read and replaced only while holding LOCAL_INSTANCE_LOCK.
     */
    private static OS LOCAL_INSTANCE = null;
    private static final Object LOCAL_INSTANCE_LOCK = new Object();

    /**
     * Legacy architecture code of the local Linux system, set by detect(): 1 for Intel, 2 for
     * ARM, 0 on any other system.
     */
    public static int linux_arch = 0;

    protected OSType base_type = OSType.ALL;
    protected int variant = -1;
    protected OSArch architectureJRE = OSArch.UNKNOWN;
    protected OSArch architectureSystem = OSArch.UNKNOWN;

    /**
     * Attempt to detect as much as possible about the system.
     */
    protected OS() {
        // Until a subclass assigns it, the system architecture equals the JRE's, so toString adds
        // no runtime suffix.
        this.architectureJRE = OSArch.detectJRE();
        this.architectureSystem = architectureJRE; // THIS SHOULD occur in the child classes
    }

    /**
     * Create an OS description from the given values.
     * 
     * @param baseType The OSType of the system, such as OSType.MACOS.
     * @param variant The flavor of the OS, such as macOS Intel.
     * @param architectureJRE The architecture of the Java Runtime Environment.
     * @param architectureSystem  The architecture of the system, not the JRE.
     */
    public OS(OSType baseType, int variant, OSArch architectureJRE, OSArch architectureSystem) {
    	this.base_type = baseType;
    	this.variant = variant;
    	this.architectureSystem = architectureSystem;
    	this.architectureJRE = architectureJRE;
    }

    /**
     * loadFromMessage may be overridden and runs here, before the subclass's own field
     * initializers. Those initializers then overwrite anything it assigned to an initialized
     * field.
     */
    public OS(Message m) {
    	byte version = m.getNextByte();
    	// The base implementation ignores the version. It is passed on for overrides.
    	loadFromMessage(m, version);
    }

    /**
     * Detect the underlying operating system information, as well as a bunch of
     * other interesting attributes about the system.
     * 
     * @return The most root-level class for accessing operating system
     * information. This could be a number of classes beneath this, such as
     * OSWin (Windows), OSLin (Linux) and OSMac (macOS).
     */
    public static OS detect() {
        return detect(false);
    }

    /**
     * Detect the underlying operating system information, as well as a bunch of
     * other interesting attributes about the system.
     * 
     * @param silent If set, no logging information is displayed.
     * 
     * @return The most root-level class for accessing operating system
     * information. This could be a number of classes beneath this, such as
     * OSWin (Windows), OSLin (Linux) and OSMac (macOS).
     */
    public static OS detect(boolean silent) {
        return detect(silent, false);
    }

    /**
     * Detect the underlying operating system information, as well as a bunch of
     * other interesting attributes about the system.
     * 
     * @param silent If set, no logging information is displayed.
     * 
     * @param redetect Even if the system has already been detected,
     * redetect.
     * 
     * @return The most root-level class for accessing operating system 
     * information. This could be a number of classes beneath this, such as 
     * OSWin (Windows), OSLin (Linux) and OSMac (macOS).
     */
    public static OS detect(boolean silent, boolean redetect) {
        // Replacing the cache with redetect does not affect instances already handed out. They
        // keep their old values.
        synchronized(LOCAL_INSTANCE_LOCK) {
            // Anything to do?  Currently using cached value.
            if (LOCAL_INSTANCE != null && !redetect) return LOCAL_INSTANCE;

            // Grab the operating system name.
            String osname = System.getProperty("os.name");
            if (osname == null) osname = "";
            // The order of the checks matters: "darwin" contains "win", so it is excluded from the
            // Windows test. A name matching none, including a missing property, gives OSUnknown.
            osname = osname.toLowerCase().trim();

            // Let's detect the OS itself.
            if (osname.contains("win") && !osname.contains("darwin")) {
                // WINDOWS DETECTION
                LOCAL_INSTANCE = new OSWin();
            } else if (osname.contains("mac") || osname.contains("darwin")) {
                // MAC OS X DETECTING
                LOCAL_INSTANCE = new OSMac();
            } else if (osname.contains("lin")) {
                // LINUX DETECTION
                LOCAL_INSTANCE = new OSLin();
            } else {
                // UNKNOWN OS
                LOCAL_INSTANCE = new OSUnknown();
            }

            linux_arch = LOCAL_INSTANCE instanceof OSLin ? (LOCAL_INSTANCE.architectureSystem.isArm() ? 2 : 1) : 0;

            // The log line goes through toString, so the subclass name methods run during
            // detection.
            if (!silent) System.out.println("[OS] Detected " + LOCAL_INSTANCE);

            return LOCAL_INSTANCE;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof OS) {
            OS o2 = (OS)o;
            // The JRE architecture is not compared, so two objects differing only in runtime
            // architecture are equal.
            return  o2.base_type == this.base_type &&
                    o2.variant == this.variant &&
                    o2.architectureSystem == this.architectureSystem;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(base_type, variant, architectureSystem);
    }

    /**
     * Get the formal name of the base type as well as the version and specific
     * internal details.
     * 
     * @param format The degree of specificity to apply to the string.
     * 
     * @return The full operating system name with details.
     */
    public String getName(OSNameFormat format) {
        // A null format throws NullPointerException here.
        switch(format) {
            case BASE:
                return getBaseName();

            case SHORT:
                return getNameWithVariant();

            case MEDIUM:
            // FULL adds the build and the full architecture name; MEDIUM shows only the bit
            // string. No current constant reaches default.
            case FULL:
            default: {
                // We'll build this up one part at a time, dropping any part
                // that is already contained in an earlier one.
                String name = getNameWithVariant();
                String version = getVariantVersion();
                String build = (format == OSNameFormat.FULL) ? getBuild() : null;
                // Example: name "Windows 10", version "10" and build "19045" give "Windows 10
                // (19045) " followed by the architecture for FULL, since the version is already in
                // the name.
                if (name != null && build != null && name.contains(build)) build = null;
                if (name != null && version != null && name.contains(version)) version = null;
                if (version != null && build != null && version.contains(build)) build = null;
                StringBuilder builder = new StringBuilder();
                // A null name is appended as the text "null".
                builder.append(name);
                // Version and build go in parentheses, followed by the
                // architecture.
                if (version != null || build != null) {
                    builder.append(" (");
                    if (version != null) {
                        builder.append(version);
                        if (build != null) builder.append(", ");
                    }
                    if (build != null) {
                        builder.append(build);
                    }
                    // The trailing space stays even when no architecture follows. The architecture
                    // appears only when a version or build does.
                    builder.append(") ");
                    if (architectureSystem != OSArch.UNKNOWN) {
                        if (format == OSNameFormat.FULL) {
                            builder.append(architectureSystem);
                        } else {
                            builder.append(architectureSystem.getBitString());
                        }
                    }
                }
                return builder.toString();
            }
        }
    }

    /**
     * Get the base operating system name, e.g., 'Windows', 'MACOS', 'Android'.
     * 
     * @return The root type of the system.
     */
    public String getBaseName() {
        return base_type.toString();
    }

    /**
     * The name of the OS including its variant, as presented for end-users.
     * 
     * @return The visual name of this OS.
     */
    public abstract String getNameWithVariant();

    /**
     * The version of the implementation of the OS. For example, Windows and
     * Linux generates version strings themselves, while Apple makes consumer
     * friendly names along the lines of 'Catalina'. So this detection code is
     * more designed to detect the OS as presented for end-users.
     * 
     * @return The visual version of this OS.
     */
    public abstract String getVariantVersion();

    /**
     * What is the build version of the operating system, if that is available
     * to us.
     * 
     * @return The build of the given operating system.
     */
    public abstract String getBuild();

    /**
     * Get the full OS name with all possible associated version information.
     */
    @Override
    public String toString() {
        // Example: a 32-bit runtime on a 64-bit system gives the full name followed by " (32
        // runtime)".
        if (architectureSystem == architectureJRE) {
            return getName(OSNameFormat.FULL);
        } else {
            return getName(OSNameFormat.FULL) + " (" + (is64BitJRE() ? "64" : "32") + " runtime)";
        }
    }

    /**
     * Helper function to check for whether or not this is Windows.
     * 
     * @return True if 'this' is a windows variant.
     */
    public static boolean isWindows() {
        // These static checks use the cached local instance, never one rebuilt from a message. Use
        // the instance methods for those.
        return detect() instanceof OSWin;
    }

    /**
     * Helper function to check for whether or not this is a Linux OS.
     * 
     * @return True if 'this' is a linux variant.
     */
    public static boolean isLinux() {
        return detect() instanceof OSLin;
    }

    /**
     * Helper function to check for whether or not this is a macOS Operating 
     * System.
     * 
     * @return True if this is a variant of the macOS OS Type (iOS not
     * included).
     */
    public static boolean isMacOS() {
        return detect() instanceof OSMac;
    }

    /**
     * @return True on Windows Vista (variant 6) or any later Windows.
     */
    public static boolean isWindowsVistaOrAbove() {
        return isWindows() && isVariantVistaOrAbove(detect().variant);
    }

    /**
     * Windows variants: 0 95/98/ME, 1 NT, 2 2000, 3 XP, 4 Server 2003, 5 Server 2003 R2, 6 Vista
     * or Server 2008, 7 Windows 7 or 2008 R2, 8 Windows 8 or 2012, 9 Windows 8.1 or 2012 R2,
     * 10 Windows 10 or Server 2016 and later, 11 Windows 11.
     */
    public static boolean isVariantVistaOrAbove(int variant) {
        return variant >= 6;
    }

    public static boolean isWindowsXpOr2003() {
        int v = detect().variant;
        return isWindows() && v >= 3 && v <= 5;
    }

    public static boolean isWindowsPreXp() {
        int v = detect().variant;
        return isWindows() && v >= 0 && v < 3;
    }

    public static boolean isLinux64bit() {
        return isLinux() && detect().is64BitSystem();
    }

    /**
     * @return True when the local Java runtime runs on ARM.
     */
    public static boolean isARM() {
        return detect().isARMJRE();
    }

    /**
     * @return True on macOS 10.7.3 or later.
     */
    public static boolean isMacOS1073OrLater() {
        if (!isMacOS()) return false;
        int[] v = asArray(System.getProperty("os.version", ""), 3);
        return v[0] > 10 || (v[0] == 10 && (v[1] > 7 || (v[1] == 7 && v[2] >= 3)));
    }

    /**
     * @return True on macOS when the default screen draws at twice (or more) its logical size.
     */
    public static boolean isOSXRetina() {
        if (!isMacOS() || java.awt.GraphicsEnvironment.isHeadless()) return false;
        try {
            return java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getDefaultConfiguration().getDefaultTransform().getScaleX() >= 2;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * @return True if this is an instance of Linux.
     */
    public boolean isLinuxInstance() {
        return this instanceof OSLin;
    }

    /**
     * @return True if this is an instance of Windows.
     */
    public boolean isWindowsInstance() {
        // Checks this object, which may describe another system rebuilt by fromMessage.
        return this instanceof OSWin;
    }

    /**
     * @return True if this is an instance of macOS.
     */
    public boolean isMacOSInstance() {
        return this instanceof OSMac;
    }

    /**
     * This will determine if the Java Runtime Environment (JRE) on this system
     * is using an ARM architecture.
     * 
     * @return True if the JRE is using ANY ARM environment.
     */
    public boolean isARMJRE() {
        return architectureJRE.isArm();
    }

    /**
     * This will determine if the architecture of the underlying system is Intel.
     * 
     * @return True if the system is using ANY Intel-based environment.
     */
    public boolean isIntelSystem() {
        return architectureSystem.isIntel();
    }

    /**
     * This will determine if ARCH is 64 bit or not.
     * 
     * @return True if the JRE is using ANY 64-bit environment.
     */
    public boolean is64BitJRE() { return architectureJRE.is64Bit(); }

    /**
     * @return True if this is a 64Bit system of ANY type.
     */
    public boolean is64BitSystem() {
        return architectureSystem.is64Bit();
    }


    /** The type of base operating system in use on this system. */
    public OSType getType() {
        return base_type;
    }

    /**
     * This will generate a sendable version of this OS process to be output
     * across ANY wire. Essentially, this outputs the bytes required to rebuild
     * the same object exactly as it appears.
     * 
     * @return A wire sendable representation of this object.
     */
    public Message toMessage() {
    	// Wire layout: version byte 0, then base type, system architecture, JRE architecture and
    	// variant as ints. loadFromMessage must read them in this order.
    	Message m = new Message();

    	m.append((byte) 0);
    	this.appendToMessage(m);

    	return m;
    }

    /**
     * Given the data from this message, this will return an OS object that
     * represents the data.
     * 
     * @param m The data that represents an OS object.
     * 
     * @return An OS object representation of the message.
     */
    public static OS fromMessage(Message m) {
    	// Skip the version byte to peek at the base type.
    	m.getNextByte();

    	// Peeks at the base type, then rewinds so the chosen constructor reads the message again
    	// from the version byte.
    	int baseType = m.getNextInt();

    	m.resetIndex();

    	OSType osType = OSType.fromIndex(baseType);

    	OS result;

    	switch(osType) {
	    	case WINDOWS:
	    		result = new OSWin(m);
	    		break;

		    case LINUX:
		    	result = new OSLin(m);
		    	break;

		    case MACOS:
		    	result = new OSMac(m);
		    	break;

		    case IOS:
		    	result = new OSiOS(m);
		    	break;

		    case ANDROID:
		    	result = new OSAndroid(m);
		    	break;

		    case ALL:
		    	result = new OSAny(m);
		    	break;

		    default:
		    	result = new OSUnknown(m);
		    	break;
    	}

    	return result;
    }

    protected void loadFromMessage(Message m, byte version) {
        this.base_type = OSType.fromIndex(m.getNextInt());

        this.architectureSystem = OSArch.fromIndex(m.getNextInt());
        this.architectureJRE = OSArch.fromIndex(m.getNextInt());

        this.variant = m.getNextInt();
    }

    protected void appendToMessage(Message m) {
        m.append(base_type.getIndex());

        m.append(architectureSystem.getIndex());
        m.append(architectureJRE.getIndex());

        m.append(variant);
    }

    /**
     * Generate an OS object of unknown type, variant and architecture.
     */
    public static OS generateUnknown() {
        // UNKNOWN matches no case in generate, so this always yields an OSUnknown.
        return generate(OSType.UNKNOWN, -1, OSArch.UNKNOWN,
                OSArch.UNKNOWN);
    }

    /**
     * Used to generate an OS object based on the old data format that provided
     * (base_type, variant, architecture).
     * @param osBase OSType, the base operating system type.
     * @param variant The variant attribute, found based on OSType.
     * @param arch 1 for a 32-bit architecture, anything else is 64-bit.
     * 
     * @return An OS object generated from the provided variables.
     */
    public static OS generateLegacy(int osBase, int variant, int arch) {
        if(arch == 1) {
            return generateLegacy(osBase, variant, false);
        } else {
            return generateLegacy(osBase, variant, true);
        }
    }
    
    /**
     * This will determine whether or not the operating system is currently 
     * configured in dark mode.
     * 
     * @return True if the system is in dark mode (or the operating system always
     * uses dark mode.)
     */
    public abstract boolean isDarkModeEnabled();

    /**
     * This will determine if the local instance of the current operating is
     * displaying in dark mode.
     * 
     * @return True if the OS is in dark mode.
     */
    public static boolean isDarkMode() {
    	return detect().isDarkModeEnabled();
    }

    /**
     * Attempt to detect the OS based on the old format.
     */
    public static OS generateLegacy(int osBase, int variant, boolean bit64) {
        // In the legacy format the variant carries the architecture. For macOS, 2 means Intel and
        // anything else ARM; for Linux, 1 means Intel and anything else ARM. Both then reset the
        // variant to 0. Other types keep their variant and are taken as Intel. JRE and system
        // always get the same architecture. Example: macOS, variant 2, 64-bit gives INTEL_64 with
        // variant 0.
        OSArch arch;
        OSType base_type = OSType.fromIndex(osBase);

        if(base_type == OSType.MACOS) {
            if(variant == 2) {
                arch = bit64 ? OSArch.INTEL_64 : OSArch.INTEL_32;
            } else {
                arch = bit64 ? OSArch.ARM_64 : OSArch.ARM_32;
            }

            variant = 0;
        } else if(base_type == OSType.LINUX) {
            if(variant == 1) {
                arch = bit64 ? OSArch.INTEL_64 : OSArch.INTEL_32;
            } else {
                arch = bit64 ? OSArch.ARM_64 : OSArch.ARM_32;
            }

            variant = 0;
        } else {
            arch = bit64 ? OSArch.INTEL_64 : OSArch.INTEL_32;
        }

        return generate(base_type, variant, arch, arch);
    }

    /**
     * iOS and Android ignore the given variant and architectures and are built from {0, 0, 0}. ALL
     * returns the shared OSAny instance, not a new object.
     */
    public static OS generate(OSType baseType, int variant,
                              OSArch architectureJRE, OSArch architectureSystem) {
    	OS result;

    	switch(baseType) {
	    	case WINDOWS:
	    		result = new OSWin(variant, architectureJRE, architectureSystem);
	    		break;

		    case LINUX:
		    	result = new OSLin(variant, architectureJRE, architectureSystem);
		    	break;

		    case MACOS:
		    	result = new OSMac(variant, architectureJRE, architectureSystem);
		    	break;

		    case IOS:
		    	result = new OSiOS(new int[] {0, 0, 0});
		    	break;

		    case ANDROID:
		    	result = new OSAndroid(new int[] {0, 0, 0});
		    	break;

		    case ALL:
		    	result = OSAny.INSTANCE;
		    	break;

		    default:
		    	result = new OSUnknown(variant, architectureJRE, architectureSystem);
		    	break;
    	}

    	return result;
    }

    /**
     * The variant of the operating system type.
     * 
     * @return The variant of the operating system that is in use.
     */
    public int getVariant() {
        return variant;
    }


    /**
     * Joins with dots: {10, 0, 15} gives "10.0.15". Null or an empty array gives "".
     */
    protected static String asString(int[] arr) {
        if (arr == null) return "";

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) builder.append(".");
            builder.append(arr[i]);
        }
        return builder.toString();
    }

    /**
     * Convert a string like "10.0.15" into {10, 0, 15}.
     */
    protected static int[] asArray(String versionString, int minLength) {
        // Null input throws. An empty string gives minLength zeros.
        if (versionString.length() == 0) return new int[minLength];
        String[] versionSplit = versionString.split("\\.");
        // Padded with zeros to at least minLength: "10.15" with minLength 3 gives {10, 15, 0}.
        int[] result = new int[Math.max(versionSplit.length, minLength)];
        // Parsing stops at the first non-number. Earlier parts are kept and the rest stay 0, so
        // "10.x.3" gives {10, 0, 0}.
        try {
            for (int i = 0; i < versionSplit.length; i++) {
                result[i] = Integer.parseInt(versionSplit[i]);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }
}
