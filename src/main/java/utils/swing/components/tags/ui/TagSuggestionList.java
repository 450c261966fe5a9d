package utils.swing.components.tags.ui;

import java.util.ArrayList;
import java.util.List;

import utils.swing.components.tags.Tag;

/**
 * The tags that may be offered to the user, in name order.
 */
public class TagSuggestionList {

	public static class TagSuggestion {
		public final Tag tag;

		public TagSuggestion(Tag tag) {
			this.tag = tag;
		}

		@Override
		public String toString() {
			return tag.getTagName();
		}
	}

	private final List<TagSuggestion> suggestions = new ArrayList<>();

	public void registerTags(Tag[] tags) {
		for (Tag tag : tags) suggestions.add(new TagSuggestion(tag));
		suggestions.sort((a, b) -> String.valueOf(a.tag.getTagName()).compareToIgnoreCase(String.valueOf(b.tag.getTagName())));
	}

	/**
	 * A copy, so the list may be changed while it is walked.
	 */
	public List<TagSuggestion> getOrderedTags() {
		return new ArrayList<>(suggestions);
	}

	public void remove(Tag tag) {
		suggestions.removeIf(s -> s.tag.equals(tag));
	}

	public int size() {
		return suggestions.size();
	}
}
