/*
 * Loads subject and body text for invitation and two-tier authentication emails, plus an HTML page
 * split around a screen-data marker, into public static fields. The email fields start empty and
 * the HTML parts start null. loadTemplates picks each source file with pickAppropriateFile, which
 * prefers the configuration folder over the lib or DEPLOY folder, and parses the email files
 * through processFile. Fields keep their last values until loadTemplates runs again.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.utils.Debugger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import utils.stream.StreamUtils;

public class Templates {
  public static String invitationEmailSubject = "";
  public static String invitationEmailContent = "";
  public static String invitationQuickSubject = "";
  public static String invitationQuickContent = "";

  public static String twoTierActivationSubject = "";
  public static String twoTierActivationContent = "";

  public static String adminTwoTierActivationSubject = "";
  public static String adminTwoTierActivationContent = "";

  public static String recordingsHtmlPrefix;
  public static String recordingsHtmlSuffix;

  /**
   * Returns a two-element array holding the first non-comment line as the subject and the
   * remaining lines joined with newlines as the body; both stay empty if the file is missing or
   * unreadable.
   */
  private static String[] processFile(File templateFile)
  {
    // A missing file is retried with a .default suffix, so a missing path x is read as x.default.
    if(!templateFile.exists()) templateFile = new File(templateFile.getAbsolutePath()+".default");
    String[] result = new String[]{"",""};
    if(!templateFile.exists())
    {
      Debugger.info("[Server Config] Email template not found: "+templateFile);
    }
    else
    {
      BufferedReader br = null;
      try
      {
        br = new BufferedReader(new InputStreamReader(new FileInputStream(templateFile), "UTF8"));
        String line = br.readLine();
        boolean processingFirstLine = true;
        while(line != null)
        {
          // Lines are trimmed before the # check, so indented comment lines are skipped too, while
          // a blank first line still becomes an empty subject.
          line = line.trim();
          if(!line.startsWith("#"))
          {
            if(processingFirstLine)
            {
              result[0] = line;
              processingFirstLine = false;
            }
            else
            {
              // Blank lines before any body text add nothing, because an empty line appended to an
              // empty body leaves it empty; later blank lines keep their newline, so body lines A,
              // blank, B give A\n\nB.
              if(result[1].length()>0) result[1]+="\n"+line;
              else result[1]+=line;
            }
          }
          line = br.readLine();
        }
        Debugger.info("[Server Config] Processed email template file: "+templateFile);
      }
      catch(Throwable t)
      {
        // On a read error, the subject and body gathered so far are kept and returned.
        Debugger.error("[Server Config] Error reading template '"+templateFile+"' ("+t.getMessage()+")");
      }
      finally
      {
        try
        {
          if(br != null) br.close();
        }
        catch(Throwable t)
        {
        }
      }
    }
    return result;
  }

  /**
   * Runs loadTemplates on its own, with paths resolved against the working directory.
   */
  public static void main(String[] args)
  {
    Templates.loadTemplates();
  }

  private final static File INVITATIONS = new File("lib/templates/invitations");
  private final static File INVITATIONS_CONFIGURATION = new File("configuration/templates/invitations");

  private final static File TWOTIER = new File("lib/templates/twotier");
  private final static File TWOTIER_CONFIGURATION = new File("configuration/templates/twotier");

  private static final File RECORDINGS = new File("DEPLOY/html");
  private static final File RECORDINGS_CONFIGURATION = new File("configuration/html");

  /**
   * Checks four candidates in order: configuration/name, configuration/name.default,
   * original/name, then original/name.default. The last one is returned even if it does not exist,
   * leaving the caller to handle that.
   */
  private static File pickAppropriateFile(File original, File configuration, String filename)
  {
    File file = new File(configuration, filename);
    if(file.exists()) return file;
    file = new File(configuration, filename+".default");
    if(file.exists()) return file;
    file = new File(original, filename);
    if(file.exists()) return file;
    file = new File(original, filename+".default");
    return file;
  }

  public static void loadTemplates() {
    // Each configuration folder is consulted only when the matching lib or DEPLOY folder exists.
    if(INVITATIONS.exists())
    {
      String []data = processFile(pickAppropriateFile(INVITATIONS, INVITATIONS_CONFIGURATION, "invitation_support_email"));
      if(data[0]!=null) invitationEmailSubject = data[0];
      if(data[1]!=null) invitationEmailContent = data[1];

      data = processFile(pickAppropriateFile(INVITATIONS, INVITATIONS_CONFIGURATION, "invitation_quick_email"));
      if(data[0]!=null) invitationQuickSubject = data[0];
      if(data[1]!=null) invitationQuickContent = data[1];
    }

    if(TWOTIER.exists())
    {
      String []data = processFile(pickAppropriateFile(TWOTIER, TWOTIER_CONFIGURATION, "authenticationcode"));
      if(data[0]!=null) 
      {
        twoTierActivationSubject = data[0];
      }
      if(data[1]!=null) 
      {
        twoTierActivationContent = data[1];
      }
    }
    if(TWOTIER.exists())
    {
      String []data = processFile(pickAppropriateFile(TWOTIER, TWOTIER_CONFIGURATION, "admin_authenticationcode"));
      if(data[0]!=null) 
      {
        adminTwoTierActivationSubject = data[0];
      }
      if(data[1]!=null) 
      {
        adminTwoTierActivationContent = data[1];
      }
    }
    if(RECORDINGS.exists())
    {
      File videoFile = pickAppropriateFile(RECORDINGS, RECORDINGS_CONFIGURATION, "video.html");
      System.out.println("[Server Config] Processed recordings template file: "+videoFile);
      InputStream in = null;
      try 
      {
       in = new BufferedInputStream(new FileInputStream(videoFile));
       String recordingsHtml = StreamUtils.readAllAsStringUTF8(in);
       // split drops trailing empty pieces, so a page without the marker, or with it only at the
       // very end, yields one piece. result[1] then throws, which is caught below after the prefix
       // has already been replaced. With the marker twice, as in aXbXc, the prefix is a, the
       // suffix is b, and c is not used.
       String []result = recordingsHtml.split("\\$\\{ScreenData\\}");
       recordingsHtmlPrefix = result[0];
       recordingsHtmlSuffix = result[1];
      }
      catch(Throwable t)
      {
        t.printStackTrace();
      }
      finally
      {
        try { if(in!=null) in.close();} catch(IOException ioe) {}
      }
    }
  }

}
