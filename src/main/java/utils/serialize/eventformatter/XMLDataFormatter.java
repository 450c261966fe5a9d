/*
 * Writes groups as XML elements and values as indented text nodes. Null values are skipped. An
 * opening tag is left unterminated ("<name") until content arrives or the group closes, so an
 * empty group becomes "<name/>".
 */
package utils.serialize.eventformatter;

import utils.xml.XML14Util;

public class XMLDataFormatter extends TextDataFormatter {
	private boolean openGroupTag = false;

	@Override
	public void append(String key, String value) {
		if (value != null) {
			closeGroupIfNecessary();
			XML14Util.appendTextNode(result, getTotalIndent(), key, value);
		}
	}

	@Override
	public void append(String key, Number value) {
		if (value != null) {
			closeGroupIfNecessary();
			XML14Util.appendTextNode(result, getTotalIndent(), key, value.toString());
		}
	}

	private void closeGroupIfNecessary() {
		if (openGroupTag) {
			result.append(">\n");
			openGroupTag = false;
		}
	}
	
	@Override
	public void openGroup(String groupName) {
		closeGroupIfNecessary();
		// The indent is taken before super.openGroup raises the depth, so the tag sits at the
		// parent's level and its children sit one level deeper.
		result.append(XML14Util.getIndent(getTotalIndent())).append("<").append(XML14Util.escape(groupName));
		super.openGroup(groupName);
		openGroupTag = true;
	}
	
	@Override
	public void closeGroup() {
		// Decrementing first aligns the closing tag with its opening tag. Example with indent 0:
		// openGroup("a"), append("k","v"), closeGroup gives "<a>\n", a text node at indent 1, then
		// "</a>\n" at indent 0.
		super.closeGroup();
		if (openGroupTag) {
			result.append("/>\n");
			openGroupTag = false;
		} else {
			result.append(XML14Util.getIndent(getTotalIndent())).append("</").append(XML14Util.escape(lastGroupName)).append(">\n");
		}
	}
}
