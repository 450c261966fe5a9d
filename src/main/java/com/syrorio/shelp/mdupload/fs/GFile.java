/*
 * Holds a file's path, name, timestamp, size and flags, and converts them to and from a Message
 * with a fixed type id. toMessage writes the fields in one order and fromMessage reads them back
 * in that same order, so the two must change together. getFileRelativeTo maps a file under one
 * directory to the same relative spot under another.
 */
package com.syrorio.shelp.mdupload.fs;

import java.io.IOException;

import valriza.message.Message;

/**
 * Abstraction of a generic file
 */
public class GFile {
	/**
	 * Private and set only by the constructor or fromMessage; read through path().
	 */
	private String path;
	public String name;
	public long lastmodified;
	public long size;
	public boolean dir;
	public boolean hidden = false;
	
	public String path() {
		return path;
	}
	
	private GFile() {
		
	}
	public GFile(String path, String name, long lastmod, long size, boolean dir, boolean hidden) {
		this.path = path;
		this.name = name;
		lastmodified = lastmod;
		this.size = size;
		this.dir = dir;
		this.hidden = hidden;
	}
	
	public Message toMessage(GenericFS associatedFS) {
		// Message type id for a serialized GFile
		Message m = new Message(783731298);
		if (associatedFS == null) {
			m.append(path);
		} else {
			try {
				// The path is rewritten with the associated filesystem's separator style before
				// being sent.
				if (associatedFS.isWindowsFS()) {
					m.append(path.replace('/', '\\'));
				} else {
					m.append(path.replace('\\', '/'));
				}
			} catch (IOException x) {
				x.printStackTrace();
				m.append(path);
			}
		}
		m.append(name);
		m.append(lastmodified);
		m.append(size);
		m.append(dir);
		m.append(hidden);
		return m;
	}
	
	public long getLastModified() {
		return lastmodified;
	}

	public long getSize() {
		// Directories report -1 whatever size is stored.
		if (dir) {
			return -1;
		}
		return size;
	}
	public static GFile fromMessage(Message m) {
		if (m.getType() != 783731298) {
			throw new NullPointerException("Message was wrong type for GFile: "+m.getType());
		}
		GFile gf = new GFile();
		gf.path = m.getNextString();
		gf.name = m.getNextString();
		gf.lastmodified = m.getNextLong();
		gf.size = m.getNextLong();
		gf.dir = m.getNextBoolean();
		gf.hidden = m.getNextBoolean(); 
		return gf;
	}
	
	public String toString() {
		return "[GFile ("+path+") "+dir+"/"+name+"/"+size+"/"+lastmodified+"]";
	}
	
	public static GFile getFileRelativeTo(GFile sourceDir, GFile sourceFile, GFile targetDir) {
		// Calc equivalent path under targetDir
		String diff = sourceFile.path.substring(sourceDir.path.length());
		char sep = '\\';
		if (targetDir.path.indexOf("/") != -1) {
			sep = '/';
		}
		String npath = targetDir.path+diff;
		npath = npath.replace('\\', sep);
		npath = npath.replace('/', sep);
		GFile gf = new GFile(npath, sourceFile.name, sourceFile.lastmodified, sourceFile.size, sourceFile.dir, sourceFile.hidden);
		return gf;
	}

}
