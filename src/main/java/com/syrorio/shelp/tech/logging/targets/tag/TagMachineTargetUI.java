/*
 * Provides the panel for a logging target that tags or untags machines, with one tag field for
 * tags to add and one for tags to remove. initWithTarget loads both fields from a
 * TagMachineTarget's tag IDs through the tag repository, and populateTarget writes the fields' tag
 * IDs back. The panel listens to both fields, reports new tags to the access panel listener and
 * signals every change through notifyChanged. initUI creates the fields, so it must run before
 * either of the target methods.
 */
package com.syrorio.shelp.tech.logging.targets.tag;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.logging.targets.tag.TagMachineTarget;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.utils.SuggestTagField;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.tags.Tag;
import utils.swing.components.tags.TagRepository;
import utils.swing.components.tags.ui.TagFieldListener;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

public class TagMachineTargetUI extends AbstractTargetUI implements TagFieldListener {
	private final TechClient client;
	private final TagRepository tagRepository;
	
	private final GbPanel rootComponent = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
	private JLabel addTagLabel;
	private SuggestTagField addTagField;
	
	private JLabel removeTagLabel;
	private SuggestTagField removeTagField;
	
	
	private final AccessPanelListener accessPanelListener;

	
	public TagMachineTargetUI(TechClient client, TagRepository tagRepository, AccessPanelListener accessPanelListener) {
		this.client = client;
		this.tagRepository = tagRepository;
		this.accessPanelListener = accessPanelListener;
	}
	
	
	@Override
	public JComponent getRootComponent() {
		return rootComponent;
	}
	
	
	@Override
	public void populateTarget(AbstractTarget target) {
		TagMachineTarget ntt = (TagMachineTarget) target;
		// Casts without a type check; the two arrays come straight from the fields, with the add
		// list passed first.
		ntt.setTagsToManage(addTagField.getAllTagIDs(), removeTagField.getAllTagIDs());
	}
	
	@Override
	public void setEventsToTarget(LogEvent[] events) {
		// Equal event arrays, including two nulls, skip the superclass call.
		if(Arrays.equals(events, this.events)) return;
		super.setEventsToTarget(events);
	}
	
	@Override
	public void notifyIfComplete() {
		// Always reports the target as complete, so empty add and remove lists are accepted.
		notifyComplete();
	}
	
	
	@Override
	public void initWithTarget(AbstractTarget target) {
		if(!(target instanceof TagMachineTarget)) return;
		TagMachineTarget ntt = (TagMachineTarget) target;
		
		{
			int[] tagsToAdd = ntt.getTagsToAdd();
			// A null array leaves the field as it is, and IDs the repository does not know are
			// dropped. For example, IDs {5, 9} with only 5 known show just tag 5.
			if(tagsToAdd != null) {
				ArrayList<Tag> tags = new ArrayList<>();
				for(int e : tagsToAdd) {
					Tag tag = this.tagRepository.getTagByUUID(e);
					if(tag != null) tags.add(tag);
				}
				addTagField.setTags(tags.toArray(new Tag[0]) );
			}
		}
		{
			// Applies the same lookup to the remove list; the braces keep each block's tags list
			// separate.
			int[] tagsToRemove = ntt.getTagIDsToRemove();
			if(tagsToRemove != null) {
				ArrayList<Tag> tags = new ArrayList<>();
				for(int e : tagsToRemove) {
					Tag tag = this.tagRepository.getTagByUUID(e);
					if(tag != null) tags.add(tag);
				}
				removeTagField.setTags(tags.toArray(new Tag[0]) );
			}
		}
	}
	

	@Override
	protected void initUI() {
		addTagLabel = new JLabel(Language.get("ADD_TAGS"));
		addTagLabel.setHorizontalAlignment(JLabel.RIGHT);
		
		removeTagLabel = new JLabel(Language.get("REMOVE_TAGS"));
		removeTagLabel.setHorizontalAlignment(JLabel.RIGHT);
		
		addTagField = new SuggestTagField(false, Language.get("ADD_TAG"));
		addTagField.setPermissions(client.getPermissions());
		addTagField.setTagRepository(tagRepository);
		// Uses the look-and-feel text field border so that the tag field looks like a text input.
		addTagField.getRootComponent().setBorder(UIManager.getBorder("TextField.border"));
		
		
		removeTagField = new SuggestTagField(false, Language.get("ADD_TAG"));
		removeTagField.setPermissions(client.getPermissions());
		removeTagField.setTagRepository(tagRepository);
		removeTagField.getRootComponent().setBorder(UIManager.getBorder("TextField.border"));
		
		
		
		GbPanel notifyPanel = new GbPanel(new ScaledInsets(0, 0, 3, 0));
		// Row 0 holds the add pair and row 1 the remove pair; labels are right-aligned in column 0
		// and the fields fill column 1.
		notifyPanel.add(addTagLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 3, 3, 3));
		notifyPanel.add(addTagField.getRootComponent(), 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(3, 3, 3, 3));
		
		
		notifyPanel.add(removeTagLabel, 0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 3, 3, 3));
		notifyPanel.add(removeTagField.getRootComponent(), 1, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(3, 3, 3, 3));
		
		
		int Y = 0;
		rootComponent.add(notifyPanel, 0, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		
		// Listeners are added after the fields are placed. Both fields report to this same object,
		// so the callbacks cannot tell which field changed.
		addTagField.addTagListener(this);
		removeTagField.addTagListener(this);
	}
	
	
	@Override
	public void tagAddedToTagField(Tag tag) {
		// A negative UUID is treated as a newly created tag and passed to tagCreated before the
		// change is signalled.
		if(tag.getTagUUID() < 0) {
			accessPanelListener.tagCreated(tag);
		}
		super.notifyChanged();
	}


	@Override
	public void tagRemovedFromTagField(Tag tag) {
		// Removing a tag needs no extra step beyond the change signal.
		super.notifyChanged();
	}


	@Override
	public void tagFieldSelectionChanged(Tag[] tag) {
	}


	
	
	
}
