/*
 * Builds the list of shortcut folders offered as file-transfer volumes on the local machine,
 * chosen by operating system, and adds each folder only if it exists on disk. On Windows the paths
 * come from the native special-folder lookup keyed by CSIDL id; on macOS and Linux the same fixed
 * list under the user home is checked. An empty array comes back when no folder exists or the OS
 * is none of the three.
 */
package com.syrorio.sdesktop.common;

import java.io.File;
import java.util.ArrayList;

import dortanix.jwutils.JWWindowsOS;

import utils.ostools.OS;
import utils.swing.components.path.elements.FTPVolume;

public class SpecialFolderUtil {

    // CSIDL ids used below: 16 desktop directory, 5 documents, 38 program files, 42 program files (x86)

    public static void appendCSIDLShortcut(int csidlID, ArrayList<FTPVolume> volumes) {
        // Adds the folder for one CSIDL id, named after its last path component, and adds nothing
        // if the lookup yields null, an empty path or a missing folder.
        String path = JWWindowsOS.getWindowsInstance().getSpecialFolderPath(csidlID);
        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                volumes.add(new FTPVolume(f.getName(), f.getPath(), false, true));
            }
        }
    }

    public static FTPVolume[] getSpecialFTPVolumes() {
        ArrayList<FTPVolume> volumes = new ArrayList<FTPVolume>();


        if (OS.isWindows()) {


           // The parent of the desktop folder is added first, then its Downloads subfolder; if the
           // desktop folder is missing, f stays on it and Downloads is looked for inside that
           // missing path, so neither is added.
           String path = JWWindowsOS.getWindowsInstance().getSpecialFolderPath(16);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    f = f.getParentFile();
                }

                if (f.exists()) {
                    volumes.add(new FTPVolume(f.getName(), f.getPath(), false, true));
                }

                f = new File(f, "Downloads");
                if (f.exists()) {
                    volumes.add(new FTPVolume(f.getName(), f.getPath(), false, true));
                }
            }



            appendCSIDLShortcut(16, volumes);
            appendCSIDLShortcut(5, volumes);
            appendCSIDLShortcut(38, volumes);


            String programFiles = JWWindowsOS.getWindowsInstance().getSpecialFolderPath(38);
            String programFilesx86 = JWWindowsOS.getWindowsInstance().getSpecialFolderPath(42);
            // If the program files and program files (x86) paths differ, the x86 folder is added
            // too; if they match and contain " (x86)", the suffix is cut, e.g. C:\Program Files
            // (x86) becomes C:\Program Files, and that folder is added if present.
            if (!programFiles.equals(programFilesx86)) {
                appendCSIDLShortcut(42, volumes);
            } else {
                if (programFiles.contains(" (x86)")) {
                    programFiles = programFiles.substring(0, programFiles.indexOf(" (x86)"));
                    File f = new File(programFiles);
                    if (f.exists()) {
                        volumes.add(new FTPVolume(f.getName(), f.getPath(), false, true));
                    }
                }
            }

        } else if (OS.isMacOS()) {

            File[] specials = new File[] {
                    new File(System.getProperty("user.home")),
                    new File(System.getProperty("user.home") + "/Desktop"),
                    new File(System.getProperty("user.home") + "/Downloads"),
                    new File(System.getProperty("user.home") + "/Documents"),
                    new File("/Applications")
            };
            for (File f : specials) {
                if (f.exists()){
                    volumes.add(new FTPVolume(f.getName(), f.getPath(), false, true));
                }
            }


        } else if (OS.isLinux()) {

            // Same list as the macOS branch, so /Applications is added on Linux only where such a
            // folder exists.
            File[] specials = new File[] {
                    new File(System.getProperty("user.home")),
                    new File(System.getProperty("user.home") + "/Desktop"),
                    new File(System.getProperty("user.home") + "/Downloads"),
                    new File(System.getProperty("user.home") + "/Documents"),
                    new File("/Applications")
            };
            for (File f : specials) {
                if (f.exists()){
                    volumes.add(new FTPVolume(f.getName(), f.getPath(), false, true));
                }
            }

        }

        return volumes.toArray(new FTPVolume[0]);
    }
}
