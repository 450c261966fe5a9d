/*
 * Base for one include rule: a field name interpreted by subclasses, one of six check actions, and
 * the text that action compares with. A subclass's include extracts a value and
 * checkIsIncludedByFilter applies the action to it; the two match actions use a Pattern that
 * reloadPattern compiles from the text with SimpleRegex. setState stores the rule and runs that
 * compile, and both constructors and loadFromXML go through it. saveToXML and loadFromXML must
 * agree on tag names, with getRootTag naming the wrapping element.
 */
package com.syrorio.shelp.proxy.types.filters;

import com.syrorio.shelp.proxy.types.AbstractMachine;
import utils.string.SimpleRegex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.xml.XML14Util;

public abstract class Filter {
	public static final int CHECK_ACTION_EQUALS = 0;
	public static final int CHECK_ACTION_NEQUALS = 1;
	public static final int CHECK_ACTION_CONTAINS = 2;
	public static final int CHECK_ACTION_NCONTAINS = 3;
	public static final int CHECK_ACTION_MATCHES = 4;
	public static final int CHECK_ACTION_NMATCHES = 5;

	/**
	 * Fixed by each subclass constructor and written to XML; loadFromXML overwrites it with the
	 * saved value.
	 */
	private boolean isRemoteAccess = false;

	private boolean isShow = true;

	private String fieldNameToFilter;
	private int checkAction;
	private String checkActionText;

	/**
	 * Only compiled for the two match actions; while it is null, both match actions exclude every
	 * value.
	 */
	private Pattern checkActionPattern = null;
	/**
	 * Text of the last compile attempt, recorded before compiling, so the same text is not tried
	 * twice.
	 */
	private String attemptedActionText = null;

	protected Filter(boolean isRemoteAccess) {
		this.isRemoteAccess = isRemoteAccess;
	}

	public Filter(boolean isRemoteAccess, boolean isShow, String fieldNameToFilter, int checkAction,
			String checkActionText) {
		this(isRemoteAccess);
		setState(isShow, fieldNameToFilter, checkAction, checkActionText);
	}

	/**
	 * Both constructors, loadFromXML and MachineFilter.filterFromMessage store state here, so
	 * reloadPattern runs after each full change of the rule.
	 */
	protected void setState(boolean isShow, String fieldNameToFilter, int checkAction, String checkActionText) {
		this.isShow = isShow;
		this.fieldNameToFilter = fieldNameToFilter;
		this.checkAction = checkAction;
		this.checkActionText = checkActionText;
		reloadPattern();
	}

	private void reloadPattern() {
		try {
			if (checkAction != CHECK_ACTION_NMATCHES && checkAction != CHECK_ACTION_MATCHES) {
				return;
			}
			// A pattern that is already compiled is kept, and the guards below stop repeated
			// attempts at a text that was already tried.
			if (checkActionPattern != null) {
				return;
			}
			if (checkActionText == null) {
				return;
			}
			// Skip texts that were already tried and failed to compile
			if (this.attemptedActionText != null && this.attemptedActionText.equals(checkActionText)) {
				return;
			}
			attemptedActionText = checkActionText;
			checkActionPattern = SimpleRegex.simpleToPattern(checkActionText, false);
		} catch (Throwable t) {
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
	 * Null handling differs by action: EQUALS includes null only for an empty text; NEQUALS and
	 * NCONTAINS include null; CONTAINS includes any value, null too, when the text is empty; both
	 * match actions exclude null. Example: CONTAINS with text "lab" includes "lab-03" and excludes
	 * null. An unknown action excludes everything.
	 */
	protected boolean checkIsIncludedByFilter(String variableValue) {
		switch (checkAction) {
		case CHECK_ACTION_EQUALS:
			if (variableValue == null) {
				if (checkActionText.length() == 0) {
					return true;
				}
				return false;
			}
			if (variableValue.equals(checkActionText)) {
				return true;
			}
			return false;
		case CHECK_ACTION_NEQUALS:
			if (variableValue == null) {
				return true;
			}
			if (variableValue.equals(checkActionText) == false) {
				return true;
			}
			return false;
		case CHECK_ACTION_CONTAINS: {
			if (checkActionText.length() == 0) {
				return true;
			}
			if (variableValue == null) {
				return false;
			}
			if (variableValue.contains(checkActionText)) {
				return true;
			}
			return false;
		}
		case CHECK_ACTION_NCONTAINS: {
			if (variableValue == null) {
				return true;
			}
			if (variableValue.contains(checkActionText) == false) {
				return true;
			}
			return false;
		}
		case CHECK_ACTION_MATCHES: {
			if (variableValue == null) {
				return false;
			}
			if (checkActionPattern == null) {
				return false;
			}
			Matcher matcher = checkActionPattern.matcher(variableValue);
			if (matcher.matches()) {
				return true;
			}
			return false;
		}
		case CHECK_ACTION_NMATCHES: {
			if (variableValue == null) {
				return false;
			}
			if (checkActionPattern == null) {
				return false;
			}
			Matcher matcher = checkActionPattern.matcher(variableValue);
			// A null pattern excludes here as well, so NMATCHES does not include everything when
			// its text failed to compile.
			return !matcher.matches();
		}
		}
		return false;
	}

	private String indentation(int size) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < size; i++) {
			buffer.append("\t");
		}
		return buffer.toString();
	}
	
	protected abstract String getRootTag();

	/**
	 * The field name and the text are escaped before insertion; the booleans and the numeric
	 * action are written as they are.
	 */
	public void saveToXML(StringBuffer buffer, int indentationTabs) {
		buffer.append(this.indentation(indentationTabs)).append("<" + getRootTag() + ">\n");
		buffer.append(this.indentation(indentationTabs + 1))
				.append("<RemoteAccess>" + Boolean.toString(isRemoteAccess) + "</RemoteAccess>\n");
		buffer.append(this.indentation(indentationTabs + 1)).append("<IsShow>" + Boolean.toString(isShow) + "</IsShow>\n");
		buffer.append(this.indentation(indentationTabs + 1))
				.append("<FieldNameToFilter>" + XML14Util.escape(fieldNameToFilter) + "</FieldNameToFilter>\n");
		buffer.append(this.indentation(indentationTabs + 1))
				.append("<CheckAction>" + checkAction + "</CheckAction>\n");
		buffer.append(this.indentation(indentationTabs + 1))
				.append("<CheckActionText>" + XML14Util.escape(checkActionText) + "</CheckActionText>\n");
		buffer.append(this.indentation(indentationTabs)).append("</" + getRootTag() + ">\n");
	}

	/**
	 * FieldNameToFilter may be absent and is then read as null; RemoteAccess, IsShow, CheckAction
	 * and CheckActionText must each be present, and CheckAction must parse as an int, or this
	 * throws.
	 */
	public void loadFromXML(Element childElement) {
		String fieldNameToFilter;
		this.isRemoteAccess = Boolean
				.parseBoolean(childElement.getElementsByTagName("RemoteAccess").item(0).getTextContent());
		boolean isShow = Boolean.parseBoolean(childElement.getElementsByTagName("IsShow").item(0).getTextContent());
		NodeList childList = childElement.getElementsByTagName("FieldNameToFilter");
		if (childList.getLength() > 0) {
			fieldNameToFilter = childList.item(0).getTextContent();
		} else {
			fieldNameToFilter = null;
		}
		String checkActionText = childElement.getElementsByTagName("CheckActionText").item(0).getTextContent();
		int checkAction = Integer.parseInt(childElement.getElementsByTagName("CheckAction").item(0).getTextContent());
		setState(isShow, fieldNameToFilter, checkAction, checkActionText);
	}

	public abstract boolean include(AbstractMachine customerOrMachine);

}
