/*
 * Holds one entry of a file or directory listing with its size, modification time and flags, plus
 * an alias that defaults to the name. Equality and ordering use only name, size, lastmod and the
 * three flags. Ordering goes through an OS-chosen comparator: on Windows and Linux folders sort
 * before files, elsewhere everything is mixed. Filtering matches on the name.
 */
package com.syrorio.sdesktop.util;

import java.util.Comparator;

import utils.files.RemoteFile;
import utils.ostools.OS;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

/**
*		Class used to store the result of a file/directory listing.
*/

public class FileEntry implements Comparable, FilterWrapper.Filterable
{
	public String name;
	public long size;
	public long lastmod;
	public boolean folder;
	public boolean isHidden;
	public boolean isRoot;
	public RemoteFile parentFile;
	public String alias;
	
	public FileEntry(String name,long size,long lastmod,boolean folder,boolean isHidden,boolean isRoot,RemoteFile parentFile)
	{
		// The alias defaults to the real name.
		this(name,size,lastmod,folder,isHidden,isRoot,parentFile,name);
	}
	
	public FileEntry(String name,long size,long lastmod,boolean folder,boolean isHidden,boolean isRoot,RemoteFile parentFile,String alias)
	{
		this.name=name;
		this.size=size;
		this.lastmod=lastmod;
		this.folder=folder;
		this.isHidden=isHidden;
		this.isRoot=isRoot;
		this.parentFile=parentFile;
		this.alias=alias;
	}
	
	/**
	 * parentFile and alias take no part in equality.
	 */
	public boolean equals(Object o)
	{
		if(!(o instanceof FileEntry)) return false;
		
		FileEntry fe=(FileEntry)o;

		if(this.name.equals(fe.name)
			&& this.size==fe.size
			&& this.lastmod==fe.lastmod
			&& this.folder==fe.folder
			&& this.isHidden==fe.isHidden
			&& this.isRoot==fe.isRoot)
				return true;
				
		return false;
	}
	
	public String toString()
	{
		return name+" size="+size+" lastmod="+lastmod+" folder="+folder+" isHidden="+isHidden+" isRoot="+isRoot;	
	}
	
	/**
	 * Non-FileEntry arguments fall back to comparing toString texts.
	 */
	public int compareTo(Object o)
	{				
		if(o instanceof FileEntry)
		{
			return getOSDependentComparator().compare(this,(FileEntry)o);
		}
		return toString().compareTo(o.toString());	
	}
	
	public String getFilterString()
	{
		return name;	
	}
	
	/**
	 * The choice is made on each call, so sorting always follows the running OS.
	 */
	public final static Comparator<FileEntry> getOSDependentComparator()
	{
		if(OS.isWindows() || OS.isLinux())
		return FILE_ENTRY_WINDOWS;
		else
		return FILE_ENTRY_OTHER;
	}
	
	public final static Comparator<FileEntry> FILE_ENTRY_WINDOWS=new Comparator<FileEntry>()
	{
		public int compare(FileEntry o1,FileEntry o2)
		{
			if(o1==null && o2==null)
			{
				return 0;	
			}
			
			if(o1==null)
			{
				return -1;
			}
			
			if(o2==null)
			{
				return 1;
			}
			
			// Entries of the same kind compare by lowercased toString, which begins with the name;
			// equal names are then ordered by the size text and the rest.
			if((o1.folder && o2.folder) || (!o1.folder && !o2.folder))
			{
				String s1=o1.toString().toLowerCase();
				String s2=o2.toString().toLowerCase();
				int c=s1.compareTo(s2);
				return c;
			}
			
			// Mixed kinds put the folder first, e.g. a folder "b" sorts before a file "A.txt".
			if(o1.folder)
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
	};
	
	/**
	 * Compares the lowercased toString only, with no folder grouping and no null checks.
	 */
	public final static Comparator<FileEntry> FILE_ENTRY_OTHER=new Comparator<FileEntry>()
	{
		public int compare(FileEntry o1,FileEntry o2)
		{
			String s1=o1.toString().toLowerCase();
			String s2=o2.toString().toLowerCase();
			int c=s1.compareTo(s2);
			return c;
		}
	};
}
