/*
 * Base for text formatters: it tracks group nesting depth and group names, and leaves the output
 * syntax to subclasses. The total indent is the base set by setIndent plus the current depth.
 * closeGroup pops the innermost name into lastGroupName so a subclass can write the matching
 * closing tag.
 */
package utils.serialize.eventformatter;

import java.util.LinkedList;

public abstract class TextDataFormatter implements DataFormatter {
	final private LinkedList<String> groupStack = new LinkedList<>();
	protected StringBuilder result = new StringBuilder();
	protected int indentCount;
	private int additionalIndent = 0;
	protected String lastGroupName;

	@Override
	public void openGroup(String groupName) {
		indentCount ++;
		groupStack.add(groupName);
	}

	protected int getTotalIndent() { 
		return additionalIndent + indentCount;
	}

	@Override
	public void closeGroup() {
		indentCount --;
		// Calling closeGroup with no open group makes removeLast throw NoSuchElementException.
		lastGroupName = groupStack.removeLast();
	}

	public String getResult() {
		return result.toString();
	}

	public void setIndent(int indent) {
		additionalIndent = indent;
	}

	@Override
	public boolean supportLegacy() {
		return false;
	}
}
