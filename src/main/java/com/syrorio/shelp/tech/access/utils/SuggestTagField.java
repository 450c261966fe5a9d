/*
 * Provides a tag field whose suggestions come from a shared TagRepository and whose shown tags
 * follow changes to that repository. The field installs itself as its own suggestion generator, so
 * it suggests the repository tags that are not already on the field. setTagRepository must be
 * called before suggestions or change events are needed, because both read the repository field.
 * When the repository reports a general change or a changed tag, each shown tag is looked up by
 * UUID. A tag that is found copies the repository's data, and one that is missing is removed.
 * Permissions decide whether the field is visible and whether tags may be managed or assigned.
 */
package com.syrorio.shelp.tech.access.utils;

import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.TechGroupPermissions;

import java.util.ArrayList;

import javax.swing.Icon;

import utils.progtools.arrays.ArrayUtils;
import utils.swing.components.tags.Tag;
import utils.swing.components.tags.TagRepository;
import utils.swing.components.tags.ui.TagBlob;
import utils.swing.components.tags.ui.TagField;
import utils.swing.components.tags.ui.TagSuggestionList;

public class SuggestTagField extends TagField implements TagRepository.TagChangeListener, TagField.TagSuggestListGenerator {
    private TagRepository repository;

    public SuggestTagField(boolean useFullTagColours, String addTagText) {
        this(useFullTagColours, addTagText, null);
    }

    public SuggestTagField(boolean useFullTagColours, String addTagText, Icon icon) {
        super(useFullTagColours, addTagText);
        if (icon != null) {
            // With a null icon, the empty "add" tag keeps its default look.
            emptyTag.setTransientIcon(icon);
        }
        suggestListGenerator = this;
        // The close icon is set on the painter returned by the static TagBlob.getTagPainter(), not
        // on this field alone.
        TagBlob.getTagPainter().setCloseIcon(TechnicianIcons.TAG_REMOVE.get());
    }

    public void setTagRepository(TagRepository repository) {
        this.repository = repository;
        repository.addTagChangeListener(this);
    }

    public void setPermissions(TechGroupPermissions permissions) {
        setVisible(permissions.canViewTags());
        setCanManageTags(permissions.canManageTags());
        setCanAssignTags(permissions.canAssignTags());
    }

    @Override
    public TagSuggestionList generateSuggestionList(Tag[] existingTags) {
        TagSuggestionList list = new TagSuggestionList();
        Tag[] tags = repository.getTags();
        ArrayList<Tag> filteredTabs = new ArrayList<>();
        for (Tag tag : tags) {
            // For example, if the repository holds A, B and C and the field shows B, the
            // suggestions are A and C.
            if (!ArrayUtils.contains(existingTags, tag)) {
                filteredTabs.add(tag);
            }
        }
        list.registerTags(filteredTabs.toArray(new Tag[0]));
        return list;
    }

    @Override
    public void tagRepositoryChanged() {
        updateTags();
    }

    private void updateTags() {
        // Tags to drop are collected first and removed only after every shown tag has been
        // checked.
        ArrayList<Tag> tagsToRemove = new ArrayList<>();
        Tag[] allTagBlobs = getAllTags();
        for (Tag tag : allTagBlobs) {
            Tag tagByID = repository.getTagByUUID(tag.getTagUUID());
            if (tagByID == null) {
                tagsToRemove.add(tag);
            } else {
                // A tag that still exists is refreshed in place, so renames and colour changes
                // appear without replacing it.
                tag.copyFrom(tagByID);
            }
        }
        for (Tag tag : tagsToRemove) {
            removeTag(tag);
        }
    }

    /**
     * Additions are not applied here; the field changes only through the two listeners that call
     * updateTags.
     */
    @Override
    public void tagAddedToRepository(Tag newTag) {
    }

    /**
     * A removal alone does nothing here; the stale tag leaves the field on the next updateTags
     * pass.
     */
    @Override
    public void tagRemovedFromRepository(Tag newTag) {
    }

    @Override
    public void tagChangedInRepository(Tag newTag) {
        updateTags();
    }

    public void setVisible(boolean visible) {
        // Visibility is applied to the root component, so the whole field shows or hides.
        getRootComponent().setVisible(visible);
    }

}
