/*
 * Keeps one process-wide translation bundle in static fields, loaded from a per-language text file
 * and read through the static get methods. getSelectedLanguage picks the language code,
 * loadTranslationsFrom reads translations/<code>.txt (or English) into DEFLANG, and "gb" is
 * produced by respelling the English text. The three secondary loaders then attach an extra bundle
 * to the current DEFLANG, read either from a cached <code>_alt.txt file or from a server copy
 * cached on disk with the server's last-modified time. The main load must therefore run first,
 * because reloading builds a new DEFLANG object and this code does not carry the earlier
 * attachment over to it.
 */
package com.syrorio.shelp.common;

import com.syrorio.SafeResourceBundle;
import utils.stream.StreamUtils;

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

import dortanix.jwutils.JWInstallApp;
import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;

public class Language {
    
    /**
     * Comma-separated codes; the is* checks below test membership with String.contains on these
     * lists.
     */
    private static final String ALL_LANGUAGES="en,gb,de,da,es,fr,it,nl,pt,sv";
    
    private static final String UTF8_LANGUAGE="it,de,nl,pt,sv,fr";
    private static final String ISO88591_LANGUAGE="da,es";

    /**
     * Starts as an empty bundle so get can be called before any file is loaded.
     */
    public static SafeResourceBundle DEFLANG=SafeResourceBundle.getEmptyBundle();
    public static byte[] DEFLANG_SRC=null;
    /**
     * Holds the code as requested, so after loading "gb" this stays "gb" although en.txt was read.
     */
    public static String DEFLANG_ID="en";

    public static String get(String key) {
        return DEFLANG.getString(key);
    }
    public static String get(String key, Object... arguments) {
        return DEFLANG.getString(key,arguments);
    }

    /**
     * The code of the loaded language, such as "en" or "gb".
     */
    public static String getLanguageID() {
        return DEFLANG_ID;
    }

    public static SafeResourceBundle getBundle() {
        return DEFLANG;
    }

    /**
     * The bytes the current bundle was read from, or null before translations are loaded.
     */
    public static byte[] getBundleSource() {
        return DEFLANG_SRC;
    }

    /**
     * The translation, or defaultValue when the key has none.
     */
    public static String getWithDefault(String key, String defaultValue) {
        // Example: if get("title") returns "title" itself, exists is false and defaultValue is
        // returned.
        return exists(key) ? get(key) : defaultValue;
    }

    public static boolean isUTF8(String language) {
        if (language==null) return false;
        return UTF8_LANGUAGE.contains(language);
    }
        
    public static boolean isISO88591(String language) {
        if (language==null) return false;
        return ISO88591_LANGUAGE.contains(language);
    }
    
    public static boolean isSupportedLanguage(String language){
        if (language==null) return false;
        return ALL_LANGUAGES.contains(language);
    }

    /**
     * Returns "en" outside a DortaNix setup; otherwise falls back to a single supported language,
     * then "en" if supported, then the first supported entry.
     */
    public static String getSelectedLanguage() throws IOException {

        // Without that setup, English is used and the chosen or system languages are never
        // consulted.
        if (!JWLaunchProperties.isDortaNixSetup()) return "en";

        String requestedLanguage= JWInstallApp.getChosenLanguage();
        System.out.println("[Language] Chosen language is "+requestedLanguage);
        if (requestedLanguage!=null) {
            requestedLanguage = requestedLanguage.trim();
            if (!isSupportedLanguage(requestedLanguage)){
                System.out.println("[Language] Language "+requestedLanguage+" is not supported.");
                requestedLanguage=null;
            }
        }
        if (requestedLanguage==null){
            String[] supportedLanguages = JWSystem.getSupportedLanguages();
            String defaultLanguage="en";
            // Example: system languages ["de"] gives "de"; ["de","fr"] keeps "en", which is in
            // ALL_LANGUAGES and is returned.
            if (supportedLanguages.length==1) defaultLanguage=supportedLanguages[0];

            if (isSupportedLanguage(defaultLanguage)) {
                requestedLanguage=defaultLanguage;
            } else if (supportedLanguages.length>0){
                requestedLanguage=supportedLanguages[0];
            } else {
                requestedLanguage="en";
            }
        }
        
        System.out.println("[Language] Got requested language: "+requestedLanguage);

        return requestedLanguage;
    }
    
    
    
    public static void loadTranslations() throws IOException{
        
        // Uses the application folder and the language picked above; a "gb" choice reaches
        // loadTranslationsFrom unchanged.
        File appFolder = JWSystem.getAppFolder();
        loadTranslationsFrom(appFolder,getSelectedLanguage());
    }
    
    public static void loadCachedSecondaryTranslations() throws IOException {
        
        System.out.println("[Language] Loading alternative translations from disk");

        File altFile=getAlternativeLanguageFile();
        // A missing file attaches nothing and raises no error; an empty file is still read and
        // attached.
        if (altFile.exists()){
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(altFile));
            try {
                byte[] languageFileBytes=StreamUtils.readAll(bis);

                SafeResourceBundle customBundle = new SafeResourceBundle(
                        new ByteArrayInputStream(languageFileBytes));

                // Attaches to whatever DEFLANG is now, so call this after loadTranslations.
                DEFLANG.setSubstitutionBundle(customBundle);
            } finally {
                bis.close();
            }
        }
        
    }
    
    public static void loadTranslationsFrom(File appFolder, String requestedLanguageCode) throws IOException {
        String requestedLanguage=requestedLanguageCode;

        // requestedLanguageCode must be non-null; "gb" is read from the English file and respelled
        // below.
        boolean isGB=requestedLanguage.equals("gb");
        
        if (isGB){
           requestedLanguage="en";
           isGB=true;
        }
        
        System.out.println("[Language] Loading language: "
                +requestedLanguage+" from: "+appFolder.getName());

        // Try to get folder that contains language
        File translationsFolder = new File(appFolder,"translations");
        // Fallback folders are relative to the working directory and tried in order; the last is
        // used even if it does not exist.
        if (!translationsFolder.exists()) translationsFolder = new File("../Branding/quanevik/lib/translations");
        if (!translationsFolder.exists()) translationsFolder = new File("Branding/quanevik/lib/translations");
        if (!translationsFolder.exists()) translationsFolder = new File("./lib/translations");
        File desiredTranslation = new File(translationsFolder,requestedLanguage+".txt");

        // If en.txt is also missing, the FileInputStream below throws FileNotFoundException and
        // the static fields keep their old values.
        if (!desiredTranslation.exists()){
            // revert to English
            requestedLanguage="en";
            desiredTranslation = new File(translationsFolder,requestedLanguage+".txt");
        }

        BufferedInputStream fin = new BufferedInputStream(
                new FileInputStream(desiredTranslation));
        byte [] languageFileBytes;
        
        try {
            languageFileBytes=StreamUtils.readAll(fin);
        } finally {
            fin.close();
        }

        if (isGB) {
            // Applied after the English fallback, so gb text is always derived from en.txt.
            languageFileBytes=makeGB(languageFileBytes);
        }
        
        System.out.println("[Language] Processing language file (size= "+languageFileBytes.length+") ...");

        // All three fields are set only after the file was fully read and converted.
        DEFLANG = new SafeResourceBundle(new ByteArrayInputStream(languageFileBytes));
        DEFLANG_SRC = languageFileBytes;
        DEFLANG_ID = requestedLanguageCode;

    }
    
    public static boolean exists(String key){
        // A key counts as present only when the bundle returns something other than the key
        // itself.
        return !get(key).equals(key);
    }

    public static byte[] makeGB(byte[] enLanguageBytes) throws UnsupportedEncodingException {

        // Case-sensitive substring replacement on the UTF-8 text: "Customized Colors" becomes
        // "Customised Colours", while "COLOR" is left unchanged.
        String source=new String(enLanguageBytes,"UTF-8");
        source=source.replace("rganization","rganisation");
        source=source.replace("ustomized","ustomised");
        source=source.replace("avorite","avourite");
        source=source.replace("Color","Colour");
        source=source.replace("color","colour");
        
        return source.getBytes("UTF-8");
        
    }

    public static String getAllSupportedLanguages() {
        return ALL_LANGUAGES;
    }

    private static File getAlternativeLanguageFile() throws IOException {
        File appFolder = JWSystem.getAppFolder();
        
        String selectedLanguage = getSelectedLanguage();

        // Example: language "fr" gives <appFolder>/translations/fr_alt.txt, and "gb" gives
        // gb_alt.txt.
        File altFile = new File(appFolder,"translations/"+selectedLanguage+"_alt.txt");

        return altFile;
        
    }

    public static void justLoadSecondaryTranslations() throws IOException{
        
        File altFile=getAlternativeLanguageFile();
        // Unlike loadCachedSecondaryTranslations, a zero-length file is skipped here.
        if (altFile.exists() && altFile.length()>0) {
            // perhaps better to read as UTF-8 if it is a string
            byte[] languageFileBytes = FileUtil.readFile(altFile);

            SafeResourceBundle customBundle = new SafeResourceBundle(
                    new ByteArrayInputStream(languageFileBytes));

            DEFLANG.setSubstitutionBundle(customBundle);

        }
        
    }
    
    public static void downloadSecondaryTranslations(String codebase) throws IOException {

        // Ensures the relative path below is appended after a separator.
        if (!codebase.endsWith("/")) codebase+="/";
        
        System.out.println("[CommonHelpUtil] Retrieving customised language file");
        
        // Useful fields for determining whether to download the file;
        final String url=codebase+"translations_user/"+getSelectedLanguage()+".txt";
        System.out.println("[CommonHelpUtil] Querying "+url);
        
        // Download updated translations file
        System.out.println("[Language] Querying for updated user translations from "+url);

        File altFile=getAlternativeLanguageFile();
        // The URL uses getSelectedLanguage, so it resolves to the same language code as the cache
        // file name.
        URL urlobj = new URL(url);
        URLConnection urlobjc = urlobj.openConnection();
        // Bypasses any URL cache so the length and last-modified values come from the server.
        urlobjc.setUseCaches(false);
        int length = urlobjc.getContentLength();
        // A length of 0, or -1 when the server sends none, removes the cached file and leaves the
        // current substitution bundle unchanged.
        if (length<=0) {
            // Server returned a file not found or empty
            if (altFile.exists()){
                altFile.delete();
            }
            return;
        }
        long lastModified = urlobjc.getLastModified();
        
        byte[] languageFileBytes;
        
        // The cache counts as current only when the server time equals the file time, which
        // setLastModified below stores after each save.
        if (altFile.exists() && lastModified==altFile.lastModified()) {
            System.out.println("[Language] Loading alternative translations from disk");
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(altFile));
            try {
                languageFileBytes=StreamUtils.readAll(bis);
            } finally {
                bis.close();
            }
            
            
        } else {
            
            System.out.println("[Language] Need to redownload alternative translations");
            // Any IOException from opening or reading the stream propagates after the cleanup
            // below.
            InputStream urlin = urlobjc.getInputStream();
            
            try {
            
                languageFileBytes = StreamUtils.readAll(urlin);
            
            } finally {
                try {
                    // Cleanup errors are swallowed so they cannot replace an exception from the
                    // read.
                    if (urlobjc instanceof HttpURLConnection) {
                        ((HttpURLConnection)urlobjc).disconnect();
                    }
                } catch(Throwable e) {}
                try {
                    urlin.close();
                } catch (Throwable e){}
            }
            
            System.out.println("[Language] Downloaded "+languageFileBytes.length+" bytes");
            
            // An empty download deletes the stale cache and attaches nothing.
            if (languageFileBytes==null || languageFileBytes.length==0) {
                if (altFile.exists()){
                    altFile.delete();
                }
                return;
            }

            try {
                System.out.println("[Language] Saving to "+altFile);
                // Write failures are only printed; the downloaded bytes are still applied below.
                BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(altFile));
                try {
                    fout.write(languageFileBytes);
                } finally {
                    fout.close();
                }
                // Stamps the file with the server time so the comparison above matches on the next
                // call.
                altFile.setLastModified(lastModified);
            } catch (Throwable t){
                // Just allows app to continue if file cannot be saved
                // for some reason
                t.printStackTrace();
            }
            
        }
        
        // Built from the bytes just read, whether they came from the cache file or from the
        // network.
        SafeResourceBundle customBundle = new SafeResourceBundle(
                new ByteArrayInputStream(languageFileBytes));

        DEFLANG.setSubstitutionBundle(customBundle);
        
    }
}
