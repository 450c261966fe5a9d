package com.syrorio.shelp.proxy.types;

import java.util.Arrays;
import java.util.regex.Pattern;

import valriza.message.Message;
import utils.string.SafeCmp;

/**
 * When machines are in a group their group name will form part of their identity
 */
public class MachineName implements Comparable<MachineName>
{
	private String name;
	/**
	 * Null and empty group arrays are treated alike by equals, isInGroup and toString, and both
	 * mean the machine has no group path.
	 */
	private String[] group=new String[0];

	/**
	 * Or this constructor
	 * 
	 * @param name
	 */
	public MachineName(String name)
	{
		this.name=name;
	}

	/**
	 * Use this constructor to create named groups/event names
	 * 
	 * @param name
	 * @param group array of strings to indicate the group path.
	 */
	public MachineName(String name,String[] group)
	{
		this.name=name;
		this.group=group;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String[] getGroup()
	{
		return group;
	}
	
	/**
	 * The last path element is the immediate parent, so ["a","b"] gives "b". Returns null when the
	 * machine is not grouped.
	 */
	public String getParentGroup()
	{
		if (group==null||group.length==0) return null;
		return group[group.length-1];
	}
	
	public boolean equals(Object o)
	{
		if (o==null) return false;
		if (o instanceof MachineName)
		{
			MachineName mName=(MachineName)o;
			
			// if names are different abort
			if (!mName.name.equals(this.name)) return false;
			
			// nulls or empty array is equivalent
			boolean firstEmpty=mName.group==null||mName.group.length==0;
			boolean secondEmpty=this.group==null||this.group.length==0;
			if (firstEmpty&&secondEmpty) return true;
			
			// If one is empty and not the other then return false (array test will fall over otherwise).
			if (firstEmpty||secondEmpty) return false;
			
			return SafeCmp.equal(mName.group,this.group);
		}
		return false;
	}
	
	public int hashCode()
	{
		int h=name==null?0:name.hashCode();
		// nulls or empty array is equivalent, matching equals
		if (group!=null&&group.length>0) h=31*h+Arrays.hashCode(group);
		return h;
	}
	
	/**
	 * Parse a string representing servergroups in the format: "foo/bar/baz"
	 * into an array of strings
	 * @param groupString
	 * @return all group parts were they delimited by a '/' and not an escaped '\/' char. 
	 * If groupString is null, returns null. Escapes are removed
	 */
	public static String[] parseGroups(String groupString)
	{
		if (groupString==null) return null;
		String delim="/";
		String esc="\\";
		// Splits on '/' only where it is not preceded by '\', then unescapes, so "a\/b/c" gives
		// ["a/b","c"].
		String regex="(?<!"+Pattern.quote(esc)+")"+Pattern.quote(delim);
		String[] result=groupString.split(regex);
		for (int i=0;i<result.length;i++)
			result[i]=result[i].replace(esc+delim,delim);
		return result;}
	
	/**
	 * Given a string that represents a group path and hostname, return
	 * the equivalent machine name object.
	 * @param nameWithGroup
	 * @return
	 */
	public static MachineName extractFromNameWithGroup(String nameWithGroup)
	{
		if (nameWithGroup==null) return null;
		int lastSlash=nameWithGroup.lastIndexOf('/');
		// A string with no slash at all is a plain name with a null group.
		if (lastSlash==-1) return new MachineName(nameWithGroup,null);
		String delim="/";
		String esc="\\";
		String regex="(?<!"+Pattern.quote(esc)+")"+Pattern.quote(delim);
		// The last part becomes the name as it stands; only the group parts are unescaped.
		// "a/b\/c/host" gives group ["a","b/c"] and name "host".
		String[] result=nameWithGroup.split(regex);
		String[] group=new String[result.length-1];
		for (int i=0;i<group.length;i++)
			group[i]=result[i].replace(esc+delim,delim);
		return new MachineName(result[result.length-1],group);
	}
	
	/**
	 * Make a string representing the group information and server name
	 */
	public String toString()
	{
		if (group==null||group.length==0) return name;
		
		StringBuilder buffer=new StringBuilder();
		for (String g:group)
		{
			// Group parts have '/' escaped so extractFromNameWithGroup can split the path back.
			// The name is appended as is.
			buffer.append(g.replace("/","\\/")).append("/");
		}
		buffer.append(name);
		return buffer.toString();
	}

	/**
	 * Given a message object, parses the machine name
	 * back from the underlying message
	 */
	
	public static MachineName fromMessage(Message m)
	{
		String name=m.getNextString();
	
		// and its group path
		int groupCount=m.getNextByte()&0xFF;
		String[] group=new String[groupCount];
		for (int i=0;i<groupCount;i++)
			group[i]=m.getNextString();
	
		return new MachineName(name,group);
	}

	/**
	 * Used to store this machine within other messages
	 * @param m
	 */
	public void toMessage(Message m)
	{
		// Field order (name, group count, group parts) must match fromMessage.
		m.append(name);
		if (group==null) m.append((byte)0);
		else
		{
			// The cast keeps only the low eight bits, so only paths of up to 255 entries
			// round-trip.
			m.append((byte)group.length);
			for (String aGroup : group)
				m.append(aGroup);
		}
	}

	/**
	 * Compares machine names based on the case insensitive full path
	 */
	public int compareTo(MachineName o)
	{
		// This is case-insensitive, while equals is case-sensitive: "A/x" and "a/x" compare as 0
		// but are not equal.
		return toString().toLowerCase().compareTo(o.toString().toLowerCase());
	}

	/**
	 * @return whether is group reference or just a normal name
	 */
	public boolean isInGroup()
	{
		return (group!=null&&group.length>0);
	}

	public void setGroup(String[] groupPath)
	{
		group=groupPath;
	}

	/**
	 * @return the entire group path concatenated with '/' separators
	 */
	public String getGroupString()
	{
		return toGroupString(group);
	}

	/**
	 * @param group
	 * @return given an array of group path elements, returns them in string path format
	 */
	public static String toGroupString(String[] group)
	{
		if (group==null) return null;
		return toGroupString(group,group.length);
	}
	
	/**
	 * Takes the first numberOfGroupsToUse items from the groupPathArray and renders
	 * it out as a string array
	 * @param group
	 * @param numberOfGroupsToUse
	 * @return groups used encoded into path format
	 */
	public static String toGroupString(String[] group,int numberOfGroupsToUse)
	{
		// numberOfGroupsToUse must not exceed group.length. An empty array gives null, not "".
		// ["a","b/c"] with 2 gives "a/b\/c".
		if (group==null||group.length==0) return null;
		StringBuilder buffer=new StringBuilder();
		for (int i=0;i<numberOfGroupsToUse;i++)
		{
			if (i>0) buffer.append("/");
			buffer.append(group[i].replace("/","\\/"));
		}
		return buffer.toString();
	}

	public void setName(String name)
	{
		this.name=name;
	}

	/**
	 * @param groupPath the group path of the potential parent group.
	 * @return whether this machine is a direct child of the passed group path.
	 */
	public boolean isInGroup(String[] groupPath)
	{
		// Null and empty both mean top level, so two ungrouped paths match.
		if ((groupPath==null||groupPath.length==0)&&(group==null||group.length==0)) return true;
		
		// if one but not both are null
		if (groupPath==null||group==null)
			return false;
		
		return Arrays.equals(group,groupPath);
	}

	/**
	 * @param groupPath the upper group (group check for)
	 * @return true if the this element is in a group that begins the same as the passed
	 * group path and has more elements/depth. Indicates whether the element should be
	 * hidden for the location it is being directly considered for
	 */
	public boolean isInDescendentGroup(String[] groupPath)
	{
		// True only when the group path starts with groupPath and is strictly deeper. ["a","b"]
		// against ["a"] is true; against ["a","b"] it is false. A null groupPath means top level,
		// so any grouped machine is a descendant.
		if (group==null||group.length==0) return false;
		int groupPathLength=0;
		if (groupPath!=null) groupPathLength=groupPath.length;
		if (group.length<=groupPathLength) return false;
		for (int i=0;i<groupPathLength;i++)
			if (!groupPath[i].equals(group[i])) return false;
		return true;
	}
}
