package com.syrorio.shelp.proxy;

import com.syrorio.SafeResourceBundle;
import com.syrorio.sdesktop.VersionFiles;
import com.syrorio.shelp.common.Language;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.ResourceBundle;

import utils.site.StringEscaper;
import utils.stream.StreamUtils;

/**
 * Wraps a resource bundle which refers to a properties file on disk and 
 * caches the data within the properties file in binary form.
 */
public class TranslationWrapper {
  private final String languageCode;
  
  /**
   * The files from which the translations are read. The additionalTranslations
   * file holds customised entries that override the original ones.
   */
  private File additionalTranslations, originalTranslations;
  
  /**
   * Zero means not yet loaded, or the file did not exist when last loaded.
   */
  private long additionalLastModified = 0, originalLastModified = 0;
  
  private String additionalMD5, originalMD5;
  
  /**
   * The binary form of the translated properties file and of the custom file.
   */
  byte[] translationData = new byte[0], customData = new byte[0];
  
  private SafeResourceBundle bundle;

  private String embedJSTranslations;

  public String getEmbedJSTranslations()
  {
    reload();
    return this.embedJSTranslations;
  }
  
  /**
   * Records the location of this wrapper's properties files.
   */
  public TranslationWrapper(String languageCode, File originalTranslations, File additionalTranslations)
  {
    this.languageCode = languageCode;
    this.originalTranslations = originalTranslations;
    this.additionalTranslations = additionalTranslations;
  }
  
  /**
   * Provides the translation data for this wrapper.
   * @return A byte array presenting the translation data in the form of a valid
   * ResourceBundle stream
   */
  public synchronized byte[] getTranslationData()
  {
    reload();
    // A copy, so callers cannot alter the cached bytes.
    return translationData.clone();
  }

  /**
   * Provides the time stamp of the files for this bundle as of the last reload.
   * @return The time stamp which merits an update
   */
  public synchronized long getLastModified()
  {
    // The later of the two time stamps is reported. A missing additional file leaves zero,
    // which falls back to the original.
    if(additionalLastModified > originalLastModified) return additionalLastModified;
    else return originalLastModified;
  }
  
  /**
   * Checks whether the translation files differ from the ones last loaded.
   * @return True if one of the translation files has changed since the last
   * time they were loaded.
   */
  private synchronized boolean hasChanged()
  {
    // A null digest means no load has finished, which forces a reload. A reload that keeps failing
    // is retried on every call.
    if(originalMD5 == null || additionalMD5 == null)
    {
      return true;
    }
    // Existence and time stamps are a cheap first check. Digests are only compared when these
    // differ, so touching a file without changing its content does not reload it.
    if(!originalTranslations.exists() || originalTranslations.lastModified() != originalLastModified ||
      !additionalTranslations.exists() || additionalTranslations.lastModified() != additionalLastModified)
    {
      String newOriginalMD5 = VersionFiles.getMD5OfFile(originalTranslations);
      String newAdditionalMD5 = VersionFiles.getMD5OfFile(additionalTranslations);
      if(!newOriginalMD5.equals(originalMD5)) return true;
      if(!newAdditionalMD5.equals(additionalMD5)) return true;
      return false;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * An internal method which examines the state of the source files for this
   * wrapper and parses them if they have changed.
   */
  private synchronized void reload()
  {
    if(!hasChanged()) return;
      try
      {
        // The "gb" bundle is built from the original bytes after passing them through
        // Language.makeGB. Other languages parse the file directly.
        if(languageCode.equals("gb"))
        {
          BufferedInputStream fin = new BufferedInputStream(new FileInputStream(originalTranslations));
          byte[] languageFileBytes;
          try
          {
            languageFileBytes = StreamUtils.readAll(fin);
          }
          finally
          {
            fin.close();
          }
          bundle = new SafeResourceBundle(new ByteArrayInputStream(Language.makeGB(languageFileBytes)));
        }
        else
        {
          BufferedInputStream bin = new BufferedInputStream(new FileInputStream(originalTranslations));
          bundle = new SafeResourceBundle(bin);
          bin.close();
        }
        // Custom entries are set as the substitution bundle. If this step fails, the base bundle
        // is still used.
        if(this.additionalTranslations.exists())
        {
          try
          {
            BufferedInputStream bin = new BufferedInputStream(new FileInputStream(additionalTranslations));
            customData = StreamUtils.readAll(bin);
            bin.close();
            SafeResourceBundle additionalBundle = new SafeResourceBundle(new ByteArrayInputStream(customData));
            // Set the substitution bundle.
            bundle.setSubstitutionBundle(additionalBundle);
          }
          catch(Throwable t)
          {
            t.printStackTrace();
            System.out.println("[TranslationWrapper] Unable to update property list.");
          }
        }
        // Data, time stamps and digests are only recorded once the bundle is built. An exception
        // earlier keeps the old digests, so the next call tries again.
        translationData = serialise(bundle);
        originalLastModified = originalTranslations.lastModified();
        additionalLastModified = additionalTranslations.lastModified();
        originalMD5 = VersionFiles.getMD5OfFile(originalTranslations);
        additionalMD5 = VersionFiles.getMD5OfFile(additionalTranslations);
        
        // Maps fixed display labels to bundle keys. The last entry has no trailing comma.
        StringBuffer buffer = new StringBuffer();
        buffer.append("var translations =\n");
        buffer.append("{\n");
        buffer.append("\t'Download': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("DOWNLOAD"))).append("',\n");
        buffer.append("\t'All Downloads': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("ALL_DOWNLOADS"))).append("',\n");
        buffer.append("\t'Download Full Installer': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("DOWNLOAD_FULL_INSTALLER"))).append("',\n");
        buffer.append("\t'Launch using Java': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("LAUNCH_USING_JAVA"))).append("',\n");
        buffer.append("\t'Recommended': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("RECOMMENDED2"))).append("',\n");

        buffer.append("\t'All Online': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("ALL_ONLINE"))).append("',\n");
        buffer.append("\t'All Offline': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("ALL_OFFLINE"))).append("',\n");
        buffer.append("\t'Online': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("ONLINE"))).append("',\n");
        buffer.append("\t'Offline': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("OFFLINE"))).append("',\n");
        buffer.append("\t'Start': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("START"))).append("',\n");
        buffer.append("\t'Loading': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("LOADING"))).append("',\n");
        buffer.append("\t'All': '").append(StringEscaper.escapeToJavascriptString(bundle.getString("ALL"))).append("'\n");
        buffer.append("};\n");
        embedJSTranslations = buffer.toString();
      }
      catch(Throwable t)
      {
        t.printStackTrace();
        System.out.println("[TranslationWrapper] Unable to update property list.");
      }
  }

  /**
   * Serialises a resource bundle into UTF-8 properties text.
   * @param bundle The ResourceBundle to serialise
   * @return The textual ResourceBundle
   */
  private synchronized byte[] serialise(ResourceBundle bundle) {
    StringBuffer buffer = new StringBuffer();
    // A single charset line comes first; the bundle's own "charset" key is skipped so it is not
    // written twice.
    buffer.append("charset=UTF-8\n");
    Enumeration keyEnumeration = bundle.getKeys();
    while(keyEnumeration.hasMoreElements())
    {
      String key = (String)keyEnumeration.nextElement();
      String value = bundle.getString(key);
      if(key.equals("charset")) continue;
      // Example: key START with value Start is written as "START\t = \tStart".
      buffer.append(key).append("\t = \t").append(value).append("\n");
    }
    try
    {
      return buffer.toString().getBytes("UTF8");
    }
    catch(Throwable t)
    {
      t.printStackTrace();     
      // Falls back to the platform default encoding.
      return buffer.toString().getBytes();
    }
  }

  /**
   * @param translationFilename A translation filename such as "en.properties"
   * @return Whether the translation is suitable for this language bundle
   */
  public boolean isBasedOnTranslationFile(String translationFilename) {
    // For language code "en", both "en" and "en.properties" match, but "eng.properties" does not.
    if(languageCode.equals(translationFilename)) return true;
    if(translationFilename.startsWith(languageCode+".")) return true;
    return false;
  }

  /**
   * Gets the raw contents of the additional translations file.
   * @return The custom data as last loaded.
   */
  public byte[] getCustomData() {
    reload();
    return customData;
  }
}
