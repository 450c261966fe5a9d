/*
 * A property-file bundle whose lookups return the key itself when no value is found, so callers
 * always get a usable string. Values are re-decoded with a charset named in the file's own
 * "charset" entry, then passed through static replacement rules that every instance shares. A
 * bundle set with setSubstitutionBundle is consulted before this bundle's own entries.
 */
package com.syrorio;

import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.shelp.common.Language;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.Set;

/**
 * This is an extension to PropertyResourceBundle that returns the key if the value was not found.
 * 
 */
@SuppressWarnings("unchecked")
public class SafeResourceBundle extends PropertyResourceBundle
  {
    
    /**
     * Maps each search string to its replacement text; replaceAll applies every entry to each
     * string value that any bundle returns.
     */
    private static Map REPLACE_MAP = Collections.synchronizedMap(new HashMap());
    
    /**
     * Substrings that exempt a value: a string containing any of them is returned by replaceAll
     * unchanged.
     */
    private static List IGNORE_LIST =  Collections.synchronizedList(new ArrayList());
    
    /**
     * Its values take precedence over this bundle's values; null means only this bundle is used.
     */
    private SafeResourceBundle substitutionBundle = null;
    
    // Used for testing
    public static void main(String[] args) throws IOException {
      File f = new File("lib/translations/en.txt");
      FileInputStream fin = new FileInputStream(f);
      SafeResourceBundle bundle1 = new SafeResourceBundle(fin);
      f = new File("configuration/translations/en.txt");
      fin = new FileInputStream(f);
      SafeResourceBundle bundle2 = new SafeResourceBundle(fin);
      bundle1.setSubstitutionBundle(bundle2);
      System.out.println(bundle1.getString("ALLTIME"));
    }
    
    public static void addReplaceString(String key,String target,String[] ignore) {
      // A null key or target also discards the ignore entries, since the method returns before
      // adding them.
      if (key == null || target == null) return;
      REPLACE_MAP.put(key, target);
      if (ignore != null) {
        for (int i = 0; i < ignore.length; i++) {
          // Entries are appended even when already present, so repeated calls grow the list.
          IGNORE_LIST.add(ignore[i]);
        }
      }
    }

    
    public static String replaceAll(String original)
      {
        // With no rules registered, the ignore list is not even checked.
        if (REPLACE_MAP.size() == 0) return original;
        for (int i = 0; i < IGNORE_LIST.size(); i++) {
          String ignoreKey = (String) IGNORE_LIST.get(i);
          if (original.indexOf(ignoreKey) != -1) return original;
        }
        StringBuffer buffer = new StringBuffer(original);
        Set set = REPLACE_MAP.keySet();
        Iterator it = set.iterator();
        while (it.hasNext())
          {
            String key = (String) it.next();
            String value = (String) REPLACE_MAP.get(key);
            // A rule whose target equals its key would leave the text unchanged, so it is skipped.
            if (value != null && !key.equals(value))
              {
                int startIndex = buffer.indexOf(key);
                while (startIndex != -1)
                  {
                    buffer = buffer.replace(startIndex, startIndex + key.length(), value);
                    // Searching resumes after the inserted value, so a value that contains its own
                    // key is not rewritten again: with key "a" and value "aa", "a" becomes "aa"
                    // rather than looping.
                    startIndex = buffer.indexOf(key, startIndex + value.length());
                  }
              }
          }
        return buffer.toString();
      }
    
    public SafeResourceBundle(InputStream stream) throws IOException
    {
        super(stream);
        try {
          // Field initialisers run after super(), so this overwrites the "UTF-8" default; a
          // missing or blank entry leaves null, which turns re-decoding off.
          charset = (String)super.handleGetObject("charset");
          if (charset != null) {
            charset = charset.trim();
            if (charset.length() == 0) charset = null;
          }
        } catch (Exception e) {
          charset = "UTF-8";
        }
    }

    private SafeResourceBundle() throws IOException
      {
        // An empty stream gives a bundle with no entries, so every lookup returns its key.
        super(new ByteArrayInputStream(new byte[0]));
      }

    public static SafeResourceBundle getEmptyBundle()
      {
        // Returns null if construction fails.
        try { return new SafeResourceBundle(); } catch (Exception e) { return null; }
      }
    
    public static void loadTestBundle() throws IOException
      {
        loadTestBundle("en");
      }

    public static void loadTestBundle(String lang) throws IOException
      {
        try {
          InputStream urlin = new FileInputStream("lib/translations/"+lang+".txt");
          byte[] tmp = DataUtils.readAll(urlin);
          urlin.close();
          SafeResourceBundle language = new SafeResourceBundle(new ByteArrayInputStream(tmp));
          Language.DEFLANG = language;
          Language.DEFLANG_ID = lang;
        } catch (Throwable t) {
          // Any failure is printed and the default language keeps its previous value.
          t.printStackTrace();
        }
      }

    String charset = "UTF-8";
    
    /* Looks the key up in the substitution bundle first, then in this bundle (re-decoded with
       the bundle's charset). If the value is not found, the key is returned. String values have
       the registered replacement strings applied. */
    @Override
    public Object handleGetObject(String key)
    {
      Object result = null;
      if (substitutionBundle != null) {
        // getString routes through the other bundle's handleGetObject, which returns the key when
        // it has no value, so equality with the key means not found.
        result = substitutionBundle.getString(key);
        // A value found there already had the replacements applied, so it is returned as it is.
        if (!result.equals(key)) return result;
      }
      if ((result == null || result.equals(key))) {
        Object o = super.handleGetObject(key);
        if(o==null) return key;
        try {
          if (charset == null) {
            result = o;
          } else {
            // Each char is turned back into its ISO-8859-1 byte and re-decoded with charset; a
            // UTF-8 "é" stored as two bytes comes back as one character.
            result = new String(((String)o).getBytes("ISO-8859-1"),charset);
          }
        } catch (UnsupportedEncodingException e) {
          System.out.println("Warning - charset "+charset+" not supported");
          // Clearing the charset makes later lookups skip re-decoding, so the warning is printed
          // once.
          charset=null;
          result = o;
        } catch (Exception e) {
          result = o;
        }
      }
      // Only a value from this bundle gets here, so the replacements are applied once.
      if(result instanceof String) return replaceAll((String)result);
      return result;
    }
    
    public String getString(String key,Object[] arguments)
    {
        // TODO: cache formatters
        String value = super.getString(key);
        // Doubling single quotes keeps apostrophes as literal text, which MessageFormat would
        // otherwise treat as quoting; "It's {0}" still fills {0}.
        value=value.replace("'","''");
        return MessageFormat.format(value,arguments);
    }

    public void setSubstitutionBundle(SafeResourceBundle additionalBundle) {
      substitutionBundle = additionalBundle;
    }

}
