package utils.ostools.unix;

import java.io.File;
import java.nio.file.Files;

import valriza.message.Message;
import valriza.ostools.OSArch;
import valriza.ostools.OSType;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

/**
 * Linux. The distribution name comes from /etc/os-release and the system architecture from
 * uname -m; both are only known for the local system.
 */
public class OSLin extends OS {

    private String distribution, kernel;

    public OSLin() {
        base_type = OSType.LINUX;
        variant = 0;
        kernel = System.getProperty("os.version");
        try {
            for (String line : Files.readAllLines(new File("/etc/os-release").toPath())) {
                if (line.startsWith("PRETTY_NAME=")) distribution = line.substring(12).replace("\"", "").trim();
            }
        } catch (Exception x) {
        }
        String machine = RunCommandGetOutput.runCommandGetOutput("uname", "-m")[0].trim();
        if (machine.equals("x86_64") || machine.equals("amd64")) architectureSystem = OSArch.INTEL_64;
        else if (machine.matches("i[3-6]86")) architectureSystem = OSArch.INTEL_32;
        else if (machine.equals("aarch64") || machine.equals("arm64")) architectureSystem = OSArch.ARM_64;
        else if (machine.startsWith("arm")) architectureSystem = OSArch.ARM_32;
    }

    public OSLin(int variant, OSArch architectureJRE, OSArch architectureSystem) {
        super(OSType.LINUX, variant, architectureJRE, architectureSystem);
    }

    public OSLin(Message m) {
        super(m);
    }

    @Override
    public String getNameWithVariant() {
        return distribution != null ? distribution : "Linux";
    }

    @Override
    public String getVariantVersion() {
        return kernel;
    }

    @Override
    public String getBuild() {
        return null;
    }

    /**
     * GTK desktops name a dark theme in GTK_THEME, e.g. "Adwaita:dark".
     */
    @Override
    public boolean isDarkModeEnabled() {
        String theme = System.getenv("GTK_THEME");
        return theme != null && theme.toLowerCase().contains("dark");
    }
}
