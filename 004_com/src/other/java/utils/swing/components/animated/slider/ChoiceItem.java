/*
 * Models one node of a choice tree: an item is either a leaf carrying a content panel or a parent
 * holding child items. The array constructors link each child back to this node so that
 * getPathToRoot can walk upward. SlidingChoiceList reads these package-private fields directly and
 * uses preSelected to pick an entry to open at start-up.
 */
package utils.swing.components.animated.slider;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JComponent;

public class ChoiceItem {
    Icon icon;
    String name;
    String description;
    JComponent contentPanel;
    ChoiceItem parent;

    public ChoiceItem(final String name, final String description, final String example, final Icon icon,
            final JComponent contentPanel) {
        this.name = name;
        this.description = description;
        this.example = example;
        this.icon = icon;
        this.contentPanel = contentPanel;
    }

    public ChoiceItem(final String name, final String description, final String example, final Icon icon,
            final ArrayList<ChoiceItem> children) {
        this(name, description, example, icon, children.toArray(new ChoiceItem[0]));
    }

    /**
     * Children must be non-null; each child's parent is overwritten with this item, and
     * contentPanel stays null.
     */
    public ChoiceItem(final String name, final String description, final String example, final Icon icon,
            final ChoiceItem[] children) {
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.children = children;
        this.example = example;
        for (final ChoiceItem item : children) {
            item.parent = this;
        }
    }

    /**
     * Prepends while climbing, so the list ends root-first: for root A holding B, B's path is [A,
     * B].
     */
    private void getPathToRoot(final LinkedList<ChoiceItem> path) {
        path.addFirst(this);
        if (this.parent == null) {
            return;
        }
        this.parent.getPathToRoot(path);
    }

    public ChoiceItem[] getPathToRoot() {
        final LinkedList<ChoiceItem> path = new LinkedList<ChoiceItem>();
        this.getPathToRoot(path);
        return path.toArray(new ChoiceItem[0]);
    }

    ChoiceItem[] children;

    public void setPreSelected(final boolean pre) {
        this.preSelected = pre;
    }

    public void setParent(final ChoiceItem item) {
        this.parent = item;
    }

    boolean preSelected = false;

    /**
     * Only the array constructors set children, so an item built with a content panel is a leaf;
     * an empty child array still counts as having sub-choices.
     */
    public boolean hasSubChoices() {
        return this.children != null;
    }

    public JComponent getContentPanel() {
        return this.contentPanel;
    }

    String example;
}
