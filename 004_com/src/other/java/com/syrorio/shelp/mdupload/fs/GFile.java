/*
 * Describes one remote or local file entry and carries it inside Messages. toMessage writes the
 * path with separators matching the target file system, followed by name, timestamp, size,
 * directory flag and hidden flag. fromMessage reads those fields back in the same order.
 * getFileRelativeTo rebases an entry from one directory tree onto another.
 */
package com.syrorio.shelp.mdupload.fs;

import java.io.IOException;

import utils.message.Message;

public class GFile
{
    private String path;

    public String name;
    public long lastmodified;
    public long size;
    public boolean dir;
    public boolean hidden = false;

    public String path() {return path;}

    /**
     * Used only by fromMessage, which fills every field itself.
     */
    private GFile() {}

    public GFile(String path, String name, long lastmod, long size, boolean dir, boolean hidden)
    {
        this.path = path;
        this.name = name;
        this.lastmodified = lastmod;
        this.size = size;
        this.dir = dir;
        this.hidden = hidden;
    }

    public Message toMessage(GenericFS associatedFS)
    {
        Message m = new Message(783731298);
        try
        {
            // Every separator is rewritten to the target's style, e.g. "a/b\c" becomes "a\b\c" for
            // Windows or "a/b/c" otherwise.
            if (associatedFS.isWindowsFS()) m.append(path.replace('/', '\\'));
            else m.append(path.replace('\\', '/'));
        } catch (IOException x)
        {
            x.printStackTrace(); //Fall back to the path as stored.
            m.append(path);
        }
        m.append(name);
        m.append(lastmodified);
        m.append(size);
        m.append(dir);
        m.append(hidden);
        return m;
    }

    public long getSize()
    {
        // Directories report -1 no matter what the size field holds.
        if (dir) return -1;
        else return size;
    }

    public static GFile fromMessage(Message m)
    {
        // A message of any other type is rejected before reading, so its fields are never read as
        // a GFile.
        if (m.getType() != 783731298) throw new NullPointerException("Message was wrong type for GFile: " + m.getType());
        GFile gf = new GFile();
        // Read order must stay identical to the append order in toMessage.
        gf.path = m.getNextString();
        gf.name = m.getNextString();
        gf.lastmodified = m.getNextLong();
        gf.size = m.getNextLong();
        gf.dir = m.getNextBoolean();
        gf.hidden = m.getNextBoolean();
        return gf;
    }

    @Override
    public String toString()
    {
        return "[GFile (" + path + ") " + dir + "/" + name + "/" + size + "/" + lastmodified + "]";
    }

    public static GFile getFileRelativeTo(GFile sourceDir, GFile sourceFile, GFile targetDir)
    {
        // Assumes sourceFile's path starts with sourceDir's path. For example, dir "/a" and file
        // "/a/b/c.txt" give diff "/b/c.txt"; target "C:\x" has no "/", so the result is
        // "C:\x\b\c.txt".
        String diff = sourceFile.path.substring(sourceDir.path.length());
        char sep = '\\';
        if (targetDir.path.indexOf("/") != -1) sep = '/';
        String npath = targetDir.path + diff;
        npath = npath.replace('\\', sep);
        npath = npath.replace('/', sep);
        GFile gf = new GFile(npath, sourceFile.name, sourceFile.lastmodified, sourceFile.size, sourceFile.dir, sourceFile.hidden);
        return gf;
    }
}
