package utils.swing.components.tags;

import java.util.Comparator;

/**
 * Orders tags by their index, then by name.
 */
public class TagIndexComparator implements Comparator<Tag> {

	@Override
	public int compare(Tag a, Tag b) {
		int c = Integer.compare(a.getIndex(), b.getIndex());
		return c != 0 ? c : String.valueOf(a.getTagName()).compareToIgnoreCase(String.valueOf(b.getTagName()));
	}
}
