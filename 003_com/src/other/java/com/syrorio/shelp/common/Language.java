/*
 * Loads the active translation table into the shared static DEFLANG bundle, which get and exists
 * read from. getSelectedLanguage picks a code from the installer choice or the system's language
 * list. loadTranslationsFrom reads the matching text file, with a British-spelling pass for "gb",
 * and replaces DEFLANG, DEFLANG_SRC and DEFLANG_ID together. The secondary methods attach an
 * "_alt" file as a substitution bundle on whatever DEFLANG currently holds, so they belong after
 * the main load; that file is read from the app folder, or fetched from a server and cached there.
 */
package com.syrorio.shelp.common;

import com.syrorio.SafeResourceBundle;
import com.syrorio.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import dortanix.jwutils.JWInstallApp;
import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;

public class Language {

    /**
     * Comma-separated codes; the is... checks below test plain text containment on these strings
     * rather than splitting them into a list.
     */
    private static final String ALL_LANGUAGES = "en,gb,de,da,es,fr,it,nl,pt,sv";
    private static final String UTF8_LANGUAGE = "it,de,nl,pt,sv,fr";
    private static final String ISO88591_LANGUAGE = "da,es";

    /**
     * Starts as an empty bundle so get works before any load; loadTranslationsFrom replaces the
     * object rather than changing it.
     */
    public static SafeResourceBundle DEFLANG = SafeResourceBundle.getEmptyBundle();
    /**
     * Raw bytes the current DEFLANG was parsed from, after any "gb" rewriting; null until the
     * first load.
     */
    public static byte[] DEFLANG_SRC = null;
    /**
     * Holds the requested code, so after loading "gb" it reads "gb" even though en.txt was the
     * file read.
     */
    public static String DEFLANG_ID = "en";

    public static String get(String key) {
        return DEFLANG.getString(key);
    }

    public static String get(String key, Object... args) {
        return DEFLANG.getString(key, args);
    }

    public static boolean isUTF8(String languageCode) {
        if (languageCode == null) {
            return false;
        }
        return UTF8_LANGUAGE.contains(languageCode);
    }

    public static boolean isISO88591(String languageCode) {
        if (languageCode == null) {
            return false;
        }
        return ISO88591_LANGUAGE.contains(languageCode);
    }

    public static boolean isSupportedLanguage(String languageCode) {
        if (languageCode == null) {
            return false;
        }
        return ALL_LANGUAGES.contains(languageCode);
    }

    public static String getSelectedLanguage() throws IOException {
        // Outside a DortaNix setup the language is always "en".
        if (!JWLaunchProperties.isDortaNixSetup()) {
            return "en";
        }

        String lng = JWInstallApp.getChosenLanguage(); // may be null
        System.out.println("[Language] Chosen language is " + lng);
        if (lng != null) {
            lng = lng.trim();
            if (!isSupportedLanguage(lng)) {
                System.out.println("[Language] Language " + lng + " is not supported.");
                lng = null;
            }
        }

        // Example traces: an installer choice of "xx" is unsupported and was dropped above; if the
        // system then lists only "de", that entry becomes the choice; if it lists "de" and "fr",
        // "en" is tried and, being supported, wins.
        if (lng == null) {
            String[] supportedLanguages = JWSystem.getSupportedLanguages();
            String desiredLanguage = "en";
            // Only a single-entry list overrides the "en" default; with several entries "en" is
            // kept as long as it is supported here.
            if (supportedLanguages.length == 1) {
                desiredLanguage = supportedLanguages[0];
            }
            // if it is supported here then pick it
            if (isSupportedLanguage(desiredLanguage)) {
                lng = desiredLanguage;
            } else {
                // use the first one, if available. Else the en
                if (supportedLanguages.length > 0) {
                    lng = supportedLanguages[0];
                } else {
                    lng = "en";
                }
            }
        }

        System.out.println("[Language] Got requested language: " + lng);
        return lng;
    }

    /**
     * Throws IOException if no translation file can be opened, leaving the previous DEFLANG in
     * place.
     */
    public static void loadTranslations() throws IOException {
        File rootFolder = JWSystem.getAppFolder();
        String lng = Language.getSelectedLanguage();

        loadTranslationsFrom(rootFolder, lng);
    }

    /**
     * Reads the cached "_alt" file without contacting the server and does nothing when it is
     * absent; unlike justLoadSecondaryTranslations it also parses a zero-length file.
     */
    public static void loadCachedSecondaryTranslations() throws IOException {
        System.out.println("[Language] Loading alternative translations from disk");
        File altFile = getAlternativeLanguageFile();
        if (altFile.exists()) {
            BufferedInputStream fin = new BufferedInputStream(new FileInputStream(altFile));
            try {
                byte[] langData = StreamUtils.readAll(fin);
                SafeResourceBundle bundle = new SafeResourceBundle(new ByteArrayInputStream(langData));
                DEFLANG.setSubstitutionBundle(bundle);
            } finally {
                fin.close();
            }
        }
    }

    /**
     * "gb" has no file of its own: en.txt is read and rewritten by makeGB, while DEFLANG_ID still
     * records "gb".
     */
    public static void loadTranslationsFrom(File rootFolder, String lng) throws IOException {
        String requestedLng = lng;

        // Special handling for 'gb'
        boolean gbTrans = lng.equals("gb");
        if (gbTrans) {
            gbTrans = true;
            lng = "en";
        }
        System.out.println("[Language] Loading language: " + lng + " from: " + rootFolder.getName());

        // Folders are tried in order: rootFolder/translations, then three paths relative to the
        // working directory; the last is used even if it does not exist, in which case opening the
        // file throws.
        File translationsFolder = new File(rootFolder, "translations");
        if (!translationsFolder.exists()) {
            // try other location
            translationsFolder = new File("../Branding/quanevik/lib/translations");
        }
        if (!translationsFolder.exists()) {
            translationsFolder = new File("Branding/quanevik/lib/translations");
        }
        if (!translationsFolder.exists()) {
            translationsFolder = new File("./lib/translations");
        }
        File translationFile = new File(translationsFolder, lng + ".txt");
        // A missing language file falls back to en.txt; if that is missing too, FileInputStream
        // throws FileNotFoundException.
        if (!translationFile.exists()) {
            lng = "en"; // reduce it back to 'en'
            translationFile = new File(translationsFolder, lng + ".txt");
        }

        BufferedInputStream fin = new BufferedInputStream(new FileInputStream(translationFile));
        byte[] langData = null;
        try {
            langData = StreamUtils.readAll(fin);
        } finally {
            fin.close();
        }

        if (gbTrans) {
            // Apply British spellings on the fly.
            langData = makeGB(langData);
        }

        System.out.println("[Language] Processing language file (size= " + langData.length + ") ...");

        // The three statics are assigned only after reading and parsing succeed, so a failure
        // earlier leaves the old values.
        DEFLANG = new SafeResourceBundle(new ByteArrayInputStream(langData));
        DEFLANG_SRC = langData;
        DEFLANG_ID = requestedLng;
    }

    /**
     * Make the necessary replacements to the text...
     */
    public static byte[] makeGB(byte[] enLang) throws UnsupportedEncodingException {
        String s = new String(enLang, StandardCharsets.UTF_8);
        s = s.replace("rganization", "rganisation");
        s = s.replace("ustomized", "ustomised");
        s = s.replace("avorite", "avourite");
        s = s.replace("Color", "Colour");
        s = s.replace("color", "colour");
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String getAllSupportedLanguages() {
        return ALL_LANGUAGES;
    }

    /**
     * Path is appFolder/translations/<code>_alt.txt, e.g. translations/de_alt.txt;
     * getSelectedLanguage is re-run on each call.
     */
    private static File getAlternativeLanguageFile() throws IOException {
        File appFolder = JWSystem.getAppFolder();
        String lng = getSelectedLanguage();
        File altFile = new File(appFolder, "translations/" + lng + "_alt.txt");
        return altFile;
    }

    /**
     * Skips a zero-length file, so an empty cache adds no substitution.
     */
    public static void justLoadSecondaryTranslations() throws IOException {
        File altFile = getAlternativeLanguageFile();
        if (altFile.exists() && altFile.length() > 0) {
            byte[] langData = null;
            langData = FileUtil.readFile(altFile);
            SafeResourceBundle bundle = new SafeResourceBundle(new ByteArrayInputStream(langData));
            DEFLANG.setSubstitutionBundle(bundle);
        }
    }

    /**
     * Downloads customised translations from the server, caches them on disk and applies them as substitutions to the
     * current language.
     */
    public static void downloadSecondaryTranslations(String codebase_) throws IOException {
        String codebase = codebase_;
        if (!codebase.endsWith("/")) {
            codebase = codebase + "/";
        }
        System.out.println("[CommonHelpUtil] Retrieving customised language file");
        String url = codebase + "translations_user/" + getSelectedLanguage() + ".txt";
        System.out.println("[CommonHelpUtil] Querying " + url);

        System.out.println("[Language] Querying for updated user translations from " + url);
        File altFile = getAlternativeLanguageFile();
        URL urlobj = new URL(url);
        URLConnection urlobjc = urlobj.openConnection();
        urlobjc.setUseCaches(false);

        // A non-positive length, including -1 for an unknown length, is treated as no customised
        // file: the cache is deleted and DEFLANG is left unchanged.
        int length = urlobjc.getContentLength();
        if (length <= 0) {
            if (altFile.exists()) {
                altFile.delete(); // remove it since no customised file on the server
            }
            return;
        }

        byte[] langData = null;
        long lastMod = urlobjc.getLastModified();
        // The cache counts as current only when its file timestamp equals the server's
        // last-modified value, which the save step below copies onto the file; any mismatch
        // downloads again.
        if (altFile.exists() && lastMod == altFile.lastModified()) {
            System.out.println("[Language] Loading alternative translations from disk");
            BufferedInputStream fin = new BufferedInputStream(new FileInputStream(altFile));
            try {
                langData = StreamUtils.readAll(fin);
            } finally {
                fin.close();
            }
        } else {
            // download from server
            System.out.println("[Language] Need to redownload alternative translations");
            InputStream urlin = urlobjc.getInputStream();
            try {
                langData = StreamUtils.readAll(urlin);
            } finally {
                // Each cleanup step has its own catch so a failed disconnect does not skip closing
                // the stream.
                try {
                    if (urlobjc instanceof HttpURLConnection) {
                        ((HttpURLConnection) urlobjc).disconnect();
                    }
                } catch (Throwable t2) {
                }
                try {
                    urlin.close();
                } catch (Throwable t) {
                }
            }

            System.out.println("[Language] Downloaded " + langData.length + " bytes");
            if (langData == null || langData.length == 0) {
                if (altFile.exists()) {
                    altFile.delete();
                }
                return;
            }
            // A failed save is only printed; the downloaded bytes are still applied below.
            try {
                // save it
                System.out.println("[Language] Saving to " + altFile);
                BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(altFile));
                try {
                    fout.write(langData);
                } finally {
                    fout.close();
                }
                altFile.setLastModified(lastMod);
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }
        SafeResourceBundle bundle = new SafeResourceBundle(new ByteArrayInputStream(langData));
        DEFLANG.setSubstitutionBundle(bundle);
    }

    /**
     * A lookup that returns the key itself is treated as a missing entry.
     */
    public static boolean exists(String key) {
        String s = get(key);
        return !s.equals(key);
    }


}
