package com.syrorio.shelp.mdupload.fs;

import java.io.IOException;

import valriza.message.Message;

/**
 * Equality uses the path only. Name, size, dates and flags are ignored.
 */
public class GFile {
    private String path;
    public String name;
    public long lastmodified,size;
    public boolean dir;
    public boolean hidden=false;

    public String path() { return path; }

    public boolean equals(Object o) {
        if(o instanceof GFile) {
            GFile other=(GFile)o;
            return other.path.equals(path);
        }
        else return false;
    }

    /**
     * Used only by fromMessage, which fills every field from the message.
     */
    private GFile() { }

    public GFile(String path, String name, long lastmod, long size, boolean dir, boolean hidden) {
        this.path=path;
        this.name=name;
        this.lastmodified=lastmod;
        this.size=size;
        this.dir=dir;
        this.hidden=hidden;
    }

    /**
     * Fields are written in the order fromMessage reads them, so both methods must change
     * together.
     */
    public Message toMessage(GenericFS associatedFS) {
        Message m=new Message(783731298);
        //If a file system is given, convert the separators to its style
        if(associatedFS==null) m.append(path);
        else {
            try {
                // Separators are turned to the target's style. If that check fails, the path goes
                // out unchanged.
                if(associatedFS.isWindowsFS()) m.append(path.replace('/','\\'));
                else m.append(path.replace('\\','/'));
            } catch(IOException x) { x.printStackTrace(); m.append(path); /*Will go with the original path*/ }
        }
        m.append(name);
        m.append(lastmodified);
        m.append(size);
        m.append(dir);
        m.append(hidden);
        return m;
    }

    public static GFile fromMessage(Message m) {
        // A message of another type is rejected before any field is read.
        if(m.getType()!=783731298) throw new NullPointerException("Message was wrong type for GFile: "+m.getType());
        GFile gf=new GFile();
        gf.path=m.getNextString();
        gf.name=m.getNextString();
        gf.lastmodified=m.getNextLong();
        gf.size=m.getNextLong();
        gf.dir=m.getNextBoolean();
        gf.hidden=m.getNextBoolean();
        return gf;
    }

    public String toString() { return "[GFile ("+path+") "+dir+"/"+name+"/"+size+"/"+lastmodified+"]"; }

    /**
     * If sourceFile refers to a file below sourceDir, this method returns a GFile for a file with the same name under
     * targetDir. i.e. <br>
     * C:\Source\folder2\folder3\file1.txt relative to C:\Source --> T:\Target\folder2\folder3\file1.txt
     *
     * @param sourceDir - must be an ancestor of sourceFile
     */
    public static GFile getFileRelativeTo(GFile sourceDir, GFile sourceFile, GFile targetDir) {
        // The tail of sourceFile below sourceDir, usually starting with a separator.
        String diff=sourceFile.path.substring(sourceDir.path.length());
        char sep='\\';
        // The target style is '/' if the target path contains any '/', else '\'. For example, "/r"
        // plus "\a\b.txt" becomes "/r/a/b.txt".
        if(targetDir.path.contains("/")) sep='/';
        String npath=targetDir.path+diff;
        npath=npath.replace('\\',sep);
        npath=npath.replace('/',sep);
        GFile gf=new GFile(npath,sourceFile.name,sourceFile.lastmodified,sourceFile.size,sourceFile.dir,sourceFile.hidden);
        return gf;
    }
}
