/*
 * Downloads the tech client package for the current OS from a server, unpacks it into the OS temp
 * directory and starts it with arguments that open a session to a given machine. launchSession
 * picks the package name, streams the download to a file and then prepares a launcher. On Windows
 * this is the downloaded file itself. On macOS the disk image is mounted, its .app is copied out,
 * and the image is detached. On Linux the tar is extracted into a timestamped folder. The launcher
 * is then run with its parent folder as working directory, and its output goes to stdout.
 */
package com.syrorio.tests;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import utils.files.FileUtil;
import utils.files.PathUtil;
import utils.ostools.OS;
import utils.ostools.OSDirs;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.ProcessPrinter;
import utils.progtools.arrays.ArrayUtils;
import valriza.stream.StreamPiper;
import utils.string.CharStack;

/**
 * Used to download and launch the tech client.
 */
public class TechLaunchUtility
{
    public static void main(String[] args) throws Exception
    {
        System.out.println("Usage: TechLaunchUtility <serverURL> <user> <pass> <sgid>");

        // Expects exactly four arguments in the usage order; fewer make args[i] throw before
        // anything is downloaded. Downloads the online package.
        launchSession(args[0], args[1], args[2], args[3], true);
    }


    /**
     * Launches a new technician session.
     * @param serverURL The server URL, e.g. http://192.168.1.15
     * @param username Tech username
     * @param password Tech password
     * @param sgid SGID to connect to
     * @param online Determines whether you are downloading the online executable or not
     */
    public static void launchSession(String serverURL, String username, String password, String sgid, boolean online) throws Exception
    {
        if (serverURL.startsWith("http") == false) throw new Exception("Server URL must be of the form http[s]://host[:port] and must not include /tech");

        String downloadPath;
        String downloadFilename;

        // The resulting URL is both the prefix for "technician/…" and, URL-encoded, the hostname
        // query parameter; it is also passed to the client as JW_serverurl.
        serverURL = PathUtil.ensureTrailingFwd(serverURL);

        // Chooses the "online" or "offline" part of the package file name.
        String type = online ? "online" : "offline";

        // software package to download
        if (OS.isWindows())
        {
            downloadPath = serverURL + "technician/QuaneVik%20Technician-windows64-" + type + ".exe?language=en&hostname=" + URLEncoder.encode(serverURL);
            downloadFilename = "tech.exe";
        } else if (OS.isMacOS())
        {
            downloadPath = serverURL + "technician/QuaneVik%20Technician-macos64-" + type + ".dmg?language=en&hostname=" + URLEncoder.encode(serverURL);
            downloadFilename = "tech.dmg";
        } else if (OS.isLinux64bit())
        {
            downloadPath = serverURL + "technician/QuaneVik%20Technician-linux64-" + type + ".tar?language=en&hostname=" + URLEncoder.encode(serverURL);
            downloadFilename = "tech.tar";
        } else if (OS.isLinux())
        {
            downloadPath = serverURL + "technician/QuaneVik%20Technician-linux32-" + type + ".tar?language=en&hostname=" + URLEncoder.encode(serverURL);
            downloadFilename = "tech.tar";
        } else
        {
            throw new Exception("We do not support this OS");
        }

        System.out.println("[TechLaunchUtility] Download path is " + downloadPath);
        URL url = new URL(downloadPath);

        // for now, assume the launcher will be in the OS temp dir
        File parentDir = OSDirs.getTempDir();
        // The name is fixed per OS, so an earlier download of the same name in the temp directory
        // is overwritten.
        File tmpDownload = new File(parentDir, downloadFilename);

        System.out.println("[TechLaunchUtility] Downloading to " + tmpDownload);

        // download it using URL
        InputStream in = url.openStream();
        FileOutputStream fout = new FileOutputStream(tmpDownload);
        StreamPiper.pipe(in, fout);
        in.close();
        fout.close();

        System.out.println("[TechLaunchUtility] Download finished, will extract (if necessary)");

        File launcher;

        // we just launch the downloaded windows exe directly
        if (OS.isWindows())
        {
            launcher = tmpDownload;
        } else if (OS.isMacOS())
        {
            // on OS X we perform the following:
                // hdiutil attach <path to DMG>
                // cp the contents of this to somewhere
                // hdiutil detach diskpath
            RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[]{"hdiutil", "attach", tmpDownload.getCanonicalPath()});

            if (response.returnCode != 0)
            {
                System.out.println("hdiutil output:\n" + response.stdout);
                System.out.println("hdiutil errors:\n" + response.stderr);
                throw new IOException("hdiutil returned non-zero return code");
            }

            String diskPath = null;
            String volumePath = null;

            String[] lines = response.stdout.trim().split("\n");
            for (String line : lines)
            {
                System.out.println("Line: " + line);
                // Math.max picks whichever of " /" or "\t/" was found, or the later if both were;
                // for a line such as "/dev/disk2s1\tApple_HFS\t/Volumes/Tech", the index points at
                // the tab, the increment moves it onto "/", and volumePath becomes
                // "/Volumes/Tech".
                int maxIndex = Math.max(line.indexOf(" /"), line.indexOf("\t/"));

                if (maxIndex != -1)
                {
                    maxIndex++;
                    volumePath = line.substring(maxIndex).trim();
                    // Values are overwritten on each matching line, so the last such line in the
                    // output decides both paths.
                    diskPath = new CharStack(line).popText(true);
                }
            }

            try
            {
                if (volumePath == null)
                {
                    System.out.println("hdiutil output:\n" + response.stdout);
                    System.out.println("hdiutil errors:\n" + response.stderr);
                    throw new IOException("unable to get volume path from hdiutil output");
                }

                // The trailing slash is removed so the path names the volume folder itself.
                if (volumePath.endsWith("/")) volumePath = volumePath.substring(0, volumePath.length() - 1);

                File target = PathUtil.replaceSuffix(tmpDownload, ".app");
                File volume = new File(volumePath);

                File[] files = volume.listFiles();

                if (files == null) throw new IOException("Unable to list volume provided by hdiutil " + volumePath);

                File source = null;
                // find the file that ends with .app
                for (File file : files)
                {
                    // With more than one .app on the volume, the last one listed is used.
                    if (file.getName().endsWith(".app")) source = file;
                }

                if (source == null) throw new IOException("Couldn't find .app file in volume provided by hdiutil " + volumePath);

                // The old copy is removed first because "cp -r" onto an existing folder would put
                // the bundle inside it instead of replacing it.
                FileUtil.deleteDir(target);

                System.out.println("Clearing " + target);
                System.out.println("Copying " + source + " to " + target);

                if (target.exists()) System.out.println("ERROR unable to delete " + target);

                RunCommandGetOutput.runCommand(new String[]
                        { "cp", "-r", source.getCanonicalPath(), target.getCanonicalPath() });

                System.out.println("Copying finished");
                System.out.println("chmodding " + target);

                RunCommandGetOutput.runCommand(new String[]{ "chmod", "777", target.getCanonicalPath() });

                // The launcher is the "osxwrapper" binary inside the copied bundle, at
                // Contents/MacOS.
                launcher = new File(target, "Contents");
                launcher = new File(launcher, "MacOS");
                launcher = new File(launcher, "osxwrapper");
            } finally
            {
                // Runs in finally so the image is detached even when finding or copying the .app
                // throws.
                RunCommandGetOutput.runCommand(new String[]{"hdiutil", "detach", diskPath});
            }
        } else if (OS.isLinux())
        {
            // on linux extract the tar in a temporary folder and move the extracted launcher next to it
            File subFolder = new File(parentDir, "tempExtract" + System.currentTimeMillis());
            subFolder.mkdirs();

            File subFile = new File(subFolder, tmpDownload.getName());

            RunCommandGetOutput.runCommand(new String[]{"mv", tmpDownload.getAbsolutePath(), subFile.getAbsolutePath()});

            // tar runs with subFolder as working directory and is given the bare file name, so the
            // contents land in subFolder.
            RunCommandGetOutput.runCommand(new String[]{"tar","-xf", subFile.getName()}, subFolder);

            // delete the archive
            subFile.delete();

            File[] files = subFolder.listFiles();
            launcher = null;

            // Each non-hidden entry is moved up into the temp directory and the extraction folder
            // is removed; launcher ends as the last entry moved.
            for (File file : files )
            {
                // we expect a single file,
                // hidden files are ignored
                if (!file.getName().startsWith("."))
                {
                    subFile = file;
                    launcher = new File(parentDir, file.getName());
                    RunCommandGetOutput.runCommand(new String[]{"mv", file.getAbsolutePath(), launcher.getAbsolutePath()});
                    FileUtil.deleteDir(subFolder);
                }
            }

            if (launcher == null)
            {
                throw new Exception("Unable to find executable file extracted from TAR");
            }
        } else
        {
            throw new Exception("We do not support this OS");
        }

        System.out.println("[TechLaunchUtility] Launcher is " + launcher);

        String command[] = new String[] {
                launcher.getCanonicalFile().getAbsolutePath(),
                "JWVAPP", "SessionUI",
                "JW_serverurl=" + serverURL,
                "JW_launchapi=yes",
                "JW_machine=" + sgid,
                "JW_technician=" + username,
                "JW_password=" + password
        };

        // print the command without the password
        String printable[] = command.clone();
        printable[printable.length - 1] = "JW_password=********";
        ArrayUtils.printArray(printable);

        // The launcher runs with its own folder as working directory, and its output is piped to
        // stdout.
        Process process = Runtime.getRuntime().exec(command, null, launcher.getParentFile());
        ProcessPrinter.printAllOutputToStdout(process);

        System.out.println("[TechLaunchUtility] Session launched");
    }
}
