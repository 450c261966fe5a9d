/*
 * Writes single XML elements into a StringBuffer and reads a flat XML fragment back, handing each
 * child element's name, content and attribute value to an XMLListener. The append overloads indent
 * each element with one tab per level and end it with a newline. The String overloads write
 * nothing for a null value and pass the value through XML14Util.escape. The boolean and long
 * overloads always write an element. fromXML walks a CharStack, optionally skipping a root tag
 * first.
 */
package com.syrorio.shelp.proxy.types;

import utils.string.CharStack;
import utils.xml.XML14Util;

public class TypeUtil
{
	interface XMLListener
	{
		public void handleXMLElement(String element,String value,String attribute);
	}

	public static void append(StringBuffer xml,String name,String value,int indentLevel)
	{
		// A null value produces no element at all, not even an empty one.
		if (value!=null)
		{
			for (int i=0;i<indentLevel;i++)
			{
				xml.append("\t");
			}
			xml.append("<").append(name).append(">").append(XML14Util.escape(value)).append("</").append(name).append(">\n");
		}
	}

	public static void append(StringBuffer xml,String name,boolean value,int indentLevel)
	{
		for (int i=0;i<indentLevel;i++)
		{
			xml.append("\t");
		}
		xml.append("<").append(name).append(">").append(Boolean.toString(value)).append("</")
				.append(name).append(">\n");
	}

	public static void append(StringBuffer xml,String name,String value,String id,int indentLevel)
	{
		if (value!=null)
		{
			for (int i=0;i<indentLevel;i++)
			{
				xml.append("\t");
			}
			// Only the value is escaped; the element name and the id are written as given, with
			// the id placed inside double quotes.
			xml.append("<").append(name).append(" id=\"").append(id).append("\">").append(XML14Util.escape(value))
					.append("</").append(name).append(">\n");
		}
	}

	public static void append(StringBuffer xml,String name,long value,int indentLevel)
	{
		for (int i=0;i<indentLevel;i++)
		{
			xml.append("\t");
		}
		xml.append("<").append(name).append(">").append(Long.toString(value)).append("</")
				.append(name).append(">\n");
	}

	public static void fromXML(String xml,XMLListener listener)
	{
		// The one-argument form always treats the first tag as a root to skip.
		fromXML(xml,listener,true);
	}

	public static void fromXML(String xml,XMLListener listener,boolean popRoot)
	{

		// get all elements
		CharStack stack=new CharStack(xml);

		// extract root
		String rootTag=null;
		// The first tag is taken as the root, and its name is kept so the loop below stops when it
		// reads an element with that name.
		if (popRoot)
		{
			rootTag=stack.popXmlElementStart();
			stack.popXmlElementEnd();
		}

		// immediately past root (or at start if no root)
		// expect to be below elements here
		String element=stack.popXmlElementStart();

		// Optional attribute
		String attributeName=stack.popXmlAttributeName();
		String attributeValue=null;
		// An attribute value is read only when a non-empty attribute name was found.
		if (attributeName!=null&&attributeName.length()>0) attributeValue=stack.popXmlAttributeValue();

		stack.popXmlElementEnd();
		while (!stack.isEmpty()&&element!=null&&!element.equals(rootTag))
		{
			// Names starting with "/" are closing tags and are skipped. Any other element hands
			// its subtree content to the listener.
			if (!element.startsWith("/"))
			{
				if (attributeName==null) listener.handleXMLElement(element,stack.popXmlSubTree(true),null);
				else listener.handleXMLElement(element,stack.popXmlSubTree(true),attributeValue);
			}

			// next element marks either subtree or its start
			element=stack.popXmlElementStart();

			// Optional attribute
			attributeName=stack.popXmlAttributeName();
			// Once the stack runs out, this skips the remaining pops, and the loop condition then
			// ends the parse.
			if (stack.isEmpty()) continue;
			if (attributeName!=null&&attributeName.length()>0) attributeValue=stack.popXmlAttributeValue();

			stack.popXmlElementEnd();
		}
	}

	public static String getTabString(int tabCount)
	{
		// A count of zero returns the empty string, and a negative count also gives an empty
		// string because the loop never runs.
		if (tabCount==0) return "";
		StringBuffer buffer=new StringBuffer();
		for (int i=0;i<tabCount;i++)
		{
			buffer.append("\t");
		}
		return buffer.toString();
	}

}
