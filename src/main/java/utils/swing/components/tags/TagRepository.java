package utils.swing.components.tags;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tags known to this client, by UUID, and the listeners told about their changes.
 */
public class TagRepository {

	public interface TagChangeListener {
		void tagRepositoryChanged();

		void tagAddedToRepository(Tag newTag);

		void tagRemovedFromRepository(Tag newTag);

		void tagChangedInRepository(Tag newTag);
	}

	private final Map<Integer, Tag> tags = new LinkedHashMap<>();
	private final List<TagChangeListener> listeners = new CopyOnWriteArrayList<>();

	public void addTagChangeListener(TagChangeListener listener) {
		listeners.add(listener);
	}

	public synchronized Tag[] getTags() {
		return tags.values().toArray(new Tag[0]);
	}

	public synchronized Tag getTagByUUID(int uuid) {
		return tags.get(uuid);
	}

	/**
	 * Adds the tag, or replaces the stored tag with the same UUID.
	 */
	public void updateTag(Tag tag) {
		boolean existed;
		synchronized (this) {
			existed = tags.put(tag.getTagUUID(), tag) != null;
		}
		for (TagChangeListener l : listeners) {
			if (existed) l.tagChangedInRepository(tag);
			else l.tagAddedToRepository(tag);
		}
	}

	public void removeTag(Tag tag) {
		Tag removed;
		synchronized (this) {
			removed = tags.remove(tag.getTagUUID());
		}
		if (removed != null) for (TagChangeListener l : listeners) l.tagRemovedFromRepository(removed);
	}
}
