/*
 * Describes a file or folder by path together with name, modification time, size, folder and
 * hidden flags, and is equal to another GFile by path alone. toMessage and fromMessage carry it in
 * a Message with a fixed type tag and field order. getFileRelativeTo rebases a path from one
 * directory onto another.
 */
package com.syrorio.shelp.mdupload.fs;

import java.io.IOException;

import valriza.message.Message;

/** A file object which can be passed between GenericFS implementations*/
public class GFile {
	private String path;
	public String name;
	public long lastmodified;
	public long size;
	public boolean dir;
	public boolean hidden=false;
	
	public String path() {return path;}
	@Override
	public boolean equals(Object o) {
		if (o instanceof GFile){
			GFile other = (GFile)o;
			return other.path.equals(this.path);
		}
		return false;
	}
	/**
	 * Used only by fromMessage, which fills every field.
	 */
	private GFile() {}
	public GFile(String path, String name, long lastmod, long size, boolean dir, boolean hidden) {
		super();
		this.path=path;
		this.name=name;
		this.lastmodified=lastmod;
		this.size=size;
		this.dir=dir;
		this.hidden=hidden;
	}
	public Message toMessage(GenericFS associatedFS) {
		// The tag must match the check in fromMessage.
		Message m = new Message(783731298);
		if (associatedFS==null) {
			m.append(path);
		}else {
			try {
				// Separators are converted to the associated file system's style; if isWindowsFS
				// throws, the path is sent unchanged.
				if (associatedFS.isWindowsFS()) {
					m.append(path.replace('/', '\\'));
				}else {
					m.append(path.replace('\\', '/'));
				}
			}catch(IOException x) {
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
	public long getSize() {
		// Folders report -1 whatever the size field holds.
		if (dir){return -1;}
		return size;
	}
	public static GFile fromMessage(Message m) {
		// Fields are read in the order toMessage appended them; any other message type throws.
		if (m.getType()!=783731298) {throw new NullPointerException("Message was wrong type for GFile: "+m.getType());}
		GFile gf = new GFile();
		gf.path = m.getNextString();
		gf.name = m.getNextString();
		gf.lastmodified = m.getNextLong();
		gf.size = m.getNextLong();
		gf.dir = m.getNextBoolean();
		gf.hidden = m.getNextBoolean();
		return gf;
	}
	@Override
	public String toString() {
		return "[GFile ("+path+") "+dir+"/"+name+"/"+size+"/"+lastmodified+"]";
	}
	public static GFile getFileRelativeTo(GFile sourceDir, GFile sourceFile, GFile targetDir) {
		// strip the sourceDir path from the sourceFile path to leave the relative path
		String diff = sourceFile.path.substring(sourceDir.path.length());
		char sep = '\\';
		// The target uses '/' if its path contains any '/', otherwise '\'.
		if (targetDir.path.contains("/")) {sep='/';}
		// the resultant path is the target dir + the diff
		String npath = targetDir.path + diff;
		npath = npath.replace('\\', sep);
		npath = npath.replace('/', sep);
		GFile gf = new GFile(npath,sourceFile.name,sourceFile.lastmodified,sourceFile.size,sourceFile.dir,sourceFile.hidden);
		return gf;
	}
	public long getLastModified() {return lastmodified;}
}
