/*
 * Loads email subject/body pairs and the recordings HTML page from template files into public
 * static fields, which other code reads after loadTemplates has run. For each template,
 * pickAppropriateFile chooses between a customized and a shipped directory, and processFile then
 * parses the chosen file into a subject line and a body. The recordings page is instead split
 * around a ${ScreenData} placeholder into a prefix and a suffix. Missing files and read errors are
 * logged to the console instead of being thrown.
 */
package com.syrorio.shelp.proxy;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import utils.stream.StreamUtils;

/**
 * Populates email templates and the recordings HTML template from template files,
 * preferring customized copies in the "configuration" directory.
 */
public class Templates {
    private static final File INVITATIONS = new File("lib/templates/invitations");
    private static final File INVITATIONS_CONFIGURATION = new File("configuration/templates/invitations");

    private static final File TWOTIER = new File("lib/templates/twotier");
    private static final File TWOTIER_CONFIGURATION = new File("configuration/templates/twotier");

    private static final File RECORDINGS = new File("DEPLOY/html");
    private static final File RECORDINGS_CONFIGURATION = new File("configuration/html");

    /**
     * Hold the last loaded subject and body for each email template. They start as empty strings,
     * so readers get "" rather than null when a template group was never loaded.
     */
    public static String invitationEmailSubject = "";
    public static String invitationEmailContent = "";
    public static String invitationQuickSubject = "";
    public static String invitationQuickContent = "";
    public static String twoTierActivationSubject = "";
    public static String twoTierActivationContent = "";

    public static String adminTwoTierActivationSubject = "";
    public static String adminTwoTierActivationContent = "";

    /**
     * Text before and after the ${ScreenData} placeholder in the recordings page. These have no
     * initializer, so they stay null until loadTemplates reads the page.
     */
    public static String recordingsHtmlPrefix;
    public static String recordingsHtmlSuffix;

    /**
     * Handle loading a single template file
     *
     * @param file File to load.
     * @return Array of two string elements, first for Subject, second for content
     */
    private static String[] processFile(File file) {
        // If the given path is missing, the same path with ".default" appended is tried. If that
        // is missing too, two empty strings are returned.
        if (!file.exists()) {
            file = new File(file.getAbsolutePath() + ".default");
        }

        String q[] = {"", ""};
        if (!file.exists()) {
            System.out.println("[Server Config] Email template not found: " + file);
            return q;
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            // Each line is trimmed, and lines starting with # are skipped. The first remaining
            // line, even a blank one, becomes the subject, and the rest are joined with newlines:
            // lines "# note", "Hello", "Line A", "", "Line B" give subject Hello and body "Line
            // A\n\nLine B".
            String c = in.readLine();
            boolean subjectLine = true;
            while (null != c) {
                c = c.trim();
                if (!c.startsWith("#")) {
                    if (subjectLine) {
                        subjectLine = false;
                        q[0] = c;
                    } else {
                        // A newline is added only once the body has text, so blank lines right
                        // after the subject are dropped while blank lines inside the body are
                        // kept.
                        if (q[1].length() > 0) {
                            q[1] = q[1] + "\n" + c;
                        } else {
                            q[1] = q[1] + c;
                        }
                    }
                }
                c = in.readLine();
            }
        } catch (Throwable t) {
            System.out.println("[Server Config] [ERROR] Error reading template '" + file + "' (" + t.getMessage() + ")");
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (Throwable t) {
                // ignore
            }
        }
        return q;
    }

    public static void main(String args[]) {
        loadTemplates();
    }

    /**
     * Determines which of many possible configuration files to load.
     *
     * @param original Containing directory where generic configuration could reside
     * @param configuration Containing directory where customized configuration could
     *   reside.
     * @param filename File to look for
     *
     * @return Either <filename> or <filename.default> from either <configuration>
     *   or <original>. These are tried in this order, picking the first that is
     *   found; if none exist, <filename.default> in <original> is returned.
     */
    private static File pickAppropriateFile(File original, File configuration, String filename) {
        // Only the last candidate is returned without an existence check, so the result may not
        // exist; processFile then logs it and returns empty strings. For example, if only
        // configuration/templates/invitations/invitation_quick_email.default exists, that copy
        // wins over both files in lib/templates/invitations.
        File test = new File(configuration, filename);
        if (test.exists()) {
            return test;
        }
        test = new File(configuration, filename + ".default");
        if (test.exists()) {
            return test;
        }
        test = new File(original, filename);
        if (test.exists()) {
            return test;
        }
        test = new File(original, filename + ".default");
        return test;
    }

    /**
     * Load all templates
     */
    public static void loadTemplates() {
        // Each group is loaded only when its shipped directory exists. If it does not, the
        // configuration directory is not consulted either and the fields keep their values.
        if (INVITATIONS.exists()) {
            String data[] = processFile(pickAppropriateFile(INVITATIONS, INVITATIONS_CONFIGURATION, "invitation_support_email"));
            if (null != data[0]) {
                invitationEmailSubject = data[0];
            }
            if (null != data[1]) {
                invitationEmailContent = data[1];
            }

            data = processFile(pickAppropriateFile(INVITATIONS, INVITATIONS_CONFIGURATION,  "invitation_quick_email"));
            if (null != data[0]) {
                invitationQuickSubject = data[0];
            }
            if (null != data[1]) {
                invitationQuickContent = data[1];
            }
        }
        // The user and admin authentication-code templates come from the same directory pair but
        // fill separate fields.
        if (TWOTIER.exists()) {
            String data[] = processFile(pickAppropriateFile(TWOTIER, TWOTIER_CONFIGURATION, "authenticationcode"));
            if (null != data[0]) {
                twoTierActivationSubject = data[0];
            }
            if (null != data[1]) {
                twoTierActivationContent = data[1];
            }
        }
        if (TWOTIER.exists()) {
            String data[] = processFile(pickAppropriateFile(TWOTIER, TWOTIER_CONFIGURATION, "admin_authenticationcode"));
            if (null != data[0]) {
                adminTwoTierActivationSubject = data[0];
            }
            if (null != data[1]) {
                adminTwoTierActivationContent = data[1];
            }
        }
        if (RECORDINGS.exists()) {
            File rf = pickAppropriateFile(RECORDINGS, RECORDINGS_CONFIGURATION, "video.html");
            System.out.println("[Server Config] Processed recordings template file: " + rf);
            InputStream in = null;         
            try {
                in = new BufferedInputStream(new FileInputStream(rf));
                String screenData = StreamUtils.readAllAsStringUTF8(in);
                // The whole page is read as one string and split on the literal ${ScreenData}, and
                // the first two pieces become the prefix and suffix. For example, a page
                // "a${ScreenData}b" gives prefix "a" and suffix "b".
                String data[] = screenData.split("\\$\\{ScreenData\\}");
                recordingsHtmlPrefix = data[0];
                recordingsHtmlSuffix = data[1];
            } catch (Throwable t) {
            	t.printStackTrace();
            } finally {
                try {
                    if (null != in) {
                        in.close();
                    }
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }
}
