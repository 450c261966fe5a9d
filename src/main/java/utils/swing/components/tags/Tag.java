package utils.swing.components.tags;

import java.awt.Color;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;

/**
 * A coloured, named tag. Tags are identified by their UUID; the index orders them in the tag
 * repository.
 */
public class Tag {

	private static final Random RANDOM = new Random();

	private String tagName;
	private Color color;
	private int tagUUID;
	private int index;
	private transient Icon transientIcon;
	private final transient List<Runnable> nameChangeListeners = new CopyOnWriteArrayList<>();

	/**
	 * A new tag gets a fresh random UUID.
	 */
	public Tag(String tagName, Color color) {
		this.tagName = tagName;
		this.color = color;
		this.tagUUID = RANDOM.nextInt(Integer.MAX_VALUE);
	}

	public String getTagName() {
		return tagName;
	}

	public void setName(String tagName) {
		this.tagName = tagName;
		notifyNameChangeListener();
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getTagUUID() {
		return tagUUID;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * An icon shown with the name; it is not part of the tag's saved data.
	 */
	public Icon getTransientIcon() {
		return transientIcon;
	}

	public void setTransientIcon(Icon transientIcon) {
		this.transientIcon = transientIcon;
	}

	/**
	 * Takes the name, colour and index of another copy of this tag.
	 */
	public void copyFrom(Tag other) {
		this.color = other.color;
		this.index = other.index;
		setName(other.tagName);
	}

	/**
	 * Runs when the name changes, for example to redraw the tag.
	 */
	public void addNameChangeListener(Runnable listener) {
		nameChangeListeners.add(listener);
	}

	public void notifyNameChangeListener() {
		for (Runnable r : nameChangeListeners) r.run();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tag && ((Tag) o).tagUUID == tagUUID;
	}

	@Override
	public int hashCode() {
		return tagUUID;
	}

	@Override
	public String toString() {
		return "Tag[" + tagUUID + " " + tagName + " #" + index + "]";
	}
}
