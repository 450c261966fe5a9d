/*
 * Callbacks a TagField fires when tags are added, removed, or the selection changes.
 */
package utils.swing.components.tags.ui;

import utils.swing.components.tags.Tag;

public interface TagFieldListener {
    void tagAddedToTagField(Tag tag);

    void tagRemovedFromTagField(Tag tag);

    void tagFieldSelectionChanged(Tag[] selectedTags);
}
