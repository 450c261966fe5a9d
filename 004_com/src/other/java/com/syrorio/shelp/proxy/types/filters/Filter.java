/*
 * Decides whether a machine passes a user-defined test that compares one text value against a
 * stored text using one of five check modes, and writes and reads that test as XML. Subclasses
 * choose which value is tested in include and pass it to checkIsIncludedByFilter, and they also
 * supply the XML root tag. For the matches mode the text is compiled into a Pattern through
 * SimpleRegex when the filter is built or loaded, so that later checks reuse it.
 */
package com.syrorio.shelp.proxy.types.filters;

import com.syrorio.shelp.proxy.types.AbstractMachine;
import com.syrorio.shelp.util.SimpleRegex;

import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.xml.XML14Util;

public abstract class Filter
{
	/**
	 * Check mode codes held in checkAction. They are written as plain integers to XML and
	 * messages, so a saved value must keep meaning the same mode.
	 */
	public static final int CHECK_ACTION_EQUALS = 0;
	public static final int CHECK_ACTION_NEQUALS = 1;
	public static final int CHECK_ACTION_CONTAINS = 2;
	public static final int CHECK_ACTION_NCONTAINS = 3;
	public static final int CHECK_ACTION_MATCHES = 4;
	
	protected boolean isRemoteAccess = false;
	
	protected boolean isShow = true;
	
	protected String fieldNameToFilter;
	
	protected int checkAction;
	
	protected String checkActionText;
	
	/**
	 * Compiled form of checkActionText, set only in the matches mode. It stays null in other modes
	 * or when compiling threw, and then the matches check returns false.
	 */
	private Pattern checkActionPattern = null;
	
	
	public abstract boolean include(AbstractMachine cust);
	
	/**
	 * Leaves isShow true and the field, mode and text unset until loadFromXML fills them.
	 */
	protected Filter(boolean isRemoteAccess)
	{		
		this.isRemoteAccess = isRemoteAccess;
	}
	
	public Filter(boolean isRemoteAccess, boolean isShow, String fieldNameToFilter, int checkAction, String checkActionText)
	{			
		this.isShow = isShow;
		this.isRemoteAccess = isRemoteAccess;
		this.fieldNameToFilter = fieldNameToFilter;
		this.checkAction = checkAction;
		this.checkActionText = checkActionText;
		// Must come after the field assignments, since it reads checkAction and checkActionText.
		reloadPattern();
	}
	
	private void reloadPattern()
	{
		try
		{
			if (checkAction==CHECK_ACTION_MATCHES)
				checkActionPattern = SimpleRegex.simpleToPattern(checkActionText, false); 
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			checkActionPattern = null;
		}
	}
	
	
	public boolean isShow() {
		return isShow;
	}

	public String getFieldNameToFilter() {
		return fieldNameToFilter;
	}

	public int getCheckAction() {
		return checkAction;
	}

	public String getCheckActionText() {
		return checkActionText;
	}

	/**
	 * A null value means the tested property is absent. For example, equals with text "" accepts
	 * null, contains with text "" accepts everything including null, not-equals and not-contains
	 * accept null, and matches rejects null. An unknown mode code falls through to false.
	 */
	protected boolean checkIsIncludedByFilter(String variableValue)
	{
		switch (checkAction)
		{
			case CHECK_ACTION_EQUALS:
				if (variableValue==null)
					if (checkActionText.length()==0)
						return true;
					else
						return false;
				else
					return variableValue.equals(checkActionText);
			case CHECK_ACTION_NEQUALS:
				if (variableValue==null) return true;
				return !variableValue.equals(checkActionText);
			case CHECK_ACTION_CONTAINS:
				if (checkActionText.length() == 0) return true; //its contained
				if (variableValue == null) return false;
				return variableValue.indexOf(checkActionText)!=-1;
			case CHECK_ACTION_NCONTAINS:
				if (variableValue==null) return true;
				return variableValue.indexOf(checkActionText)==-1;
			case CHECK_ACTION_MATCHES:
				if (variableValue==null) return false; //it cannot be matched
				if (checkActionPattern==null) return false;
				// matches() requires the whole value to fit the pattern, not only a substring of
				// it.
				return checkActionPattern.matcher(variableValue).matches();
				
		}
		return false;
	}
	
	//-----------------------------------------------
	
	private String indentation(int size)
	{
		// Builds a string of size tab characters; zero or a negative size gives an empty string.
		StringBuffer buffer = new StringBuffer();
		for (int i=0;i<size;i++)
			buffer.append("\t");
		return buffer.toString();
	}
	
	abstract protected String getRootTag();
	

	// Saves this object inside an xml document, including nested elements used.
	public void saveToXML(StringBuffer buffer, int indentationTabs)
	{
		// Each child element is nested one tab deeper than the root. For example, indentationTabs
		// 1 puts the root tag after one tab and each child after two. Text fields are XML-escaped.
		buffer.append(indentation(indentationTabs)).append("<"+getRootTag()+">\n");							
		buffer.append(indentation(indentationTabs+1)).append("<RemoteAccess>"+Boolean.toString(this.isRemoteAccess)+"</RemoteAccess>\n");
		buffer.append(indentation(indentationTabs+1)).append("<IsShow>"+Boolean.toString(this.isShow)+"</IsShow>\n");
		buffer.append(indentation(indentationTabs+1)).append("<FieldNameToFilter>"+XML14Util.escape(this.fieldNameToFilter)+"</FieldNameToFilter>\n");
		buffer.append(indentation(indentationTabs+1)).append("<CheckAction>"+this.checkAction+"</CheckAction>\n");
		buffer.append(indentation(indentationTabs+1)).append("<CheckActionText>"+XML14Util.escape(this.checkActionText)+"</CheckActionText>\n");					
		buffer.append(indentation(indentationTabs)).append("</"+getRootTag()+">\n");
	}


	// load this filter from xml				
	public void loadFromXML(Element childElement)
	{
		// RemoteAccess, IsShow, CheckActionText and CheckAction must be present, because item(0)
		// is dereferenced directly. Only FieldNameToFilter may be missing, which leaves the field
		// null.
		this.isRemoteAccess = Boolean.parseBoolean(childElement.getElementsByTagName("RemoteAccess").item(0).getTextContent());
		this.isShow = Boolean.parseBoolean(childElement.getElementsByTagName("IsShow").item(0).getTextContent());
		NodeList childList = childElement.getElementsByTagName("FieldNameToFilter");
		if (childList.getLength()>0)
			this.fieldNameToFilter = childList.item(0).getTextContent();
		else
			this.fieldNameToFilter = null;
		this.checkActionText = childElement.getElementsByTagName("CheckActionText").item(0).getTextContent();
		this.checkAction = Integer.parseInt(childElement.getElementsByTagName("CheckAction").item(0).getTextContent());
		
		try
		{
			// Same compile step as in the constructor, repeated here because loading replaces
			// checkAction and checkActionText.
			if (checkAction==CHECK_ACTION_MATCHES)
				checkActionPattern = SimpleRegex.simpleToPattern(checkActionText, false); 
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			checkActionPattern = null;
		}
	}
}
