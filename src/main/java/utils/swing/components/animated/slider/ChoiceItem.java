package utils.swing.components.animated.slider;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Each item in a ChoiceSliderPanel must have a ChoiceItem instance that
 * descibes the panels contents.
 */
public class ChoiceItem {

	Icon icon;
	String name;
	String description;
	JComponent contentPanel;
	ChoiceItem parent;
	ChoiceItem[] children;
	boolean preSelected = false;
	String example;
	Object userObject;

	/**
	 * Creates a ChoiceItem, example can be null.
	 */
	public ChoiceItem(String name, String description, String example, Icon icon, JComponent contentPanel) {
		this.name = name;
		this.description = description;
		this.example = example;
		this.icon = icon;
		this.contentPanel = contentPanel;
	}
	
	public ChoiceItem(String name, String description, String example, Icon icon, ArrayList<ChoiceItem> children) {
		// A null list throws before any field is set.
		this(name, description, example, icon, children.toArray(new ChoiceItem[0]));
	}
	
	/**
	 * Creates a ChoiceItem, example can be null.
	 */
	public ChoiceItem(String name, String description, String example, Icon icon, ChoiceItem[] children) {
		this.name = name;
		this.description = description;
		this.icon = icon;
		this.children = children;
		this.example = example;

		// children and each of its entries must be non-null. Each child's parent is overwritten,
		// so a child shared by two items ends up pointing at the last one built.
		for (ChoiceItem item : children) {
			item.parent = this;
		}
	}

	/**
	 * Place to fill in an arbitrary object describing this choice item, If you can use
	 * {@link ChoiceItem#setUserObject(Object)} for every choice item in a
	 * complex tree, you can create a method to build the result from each item
	 * by call {@link ChoiceItem#getUserObject()} on each option selected.
	 */
	public void setUserObject(Object object) {
		userObject = object;
	}
	
	public Object getUserObject() {
		return userObject;
	}
	
	private void getPathToRoot(LinkedList<ChoiceItem> path) {
		// addFirst puts ancestors in front. For root > A > B, B.getPathToRoot() returns [root, A,
		// B].
		path.addFirst(this);
		if (parent == null) {
			return;
		}
		// A parent cycle made through setParent would recurse until StackOverflowError.
		parent.getPathToRoot(path);
	}

	public ChoiceItem[] getPathToRoot() {
		LinkedList<ChoiceItem> path = new LinkedList<ChoiceItem>();
		getPathToRoot(path);
		return path.toArray(new ChoiceItem[0]);
	}

	public void setPreSelected(boolean selected) {
		preSelected = selected;
	}

	public void setParent(ChoiceItem item) {
		parent = item;
	}

	public boolean hasSubChoices() {
		// Only the array constructors set children, so an empty array still counts as having sub
		// choices.
		return children != null;
	}

	public JComponent getContentPanel() {
		return contentPanel;
	}
}
