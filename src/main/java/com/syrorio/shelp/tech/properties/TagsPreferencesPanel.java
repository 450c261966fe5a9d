/*
 * Lists the tags of a shared TagRepository and offers add and remove buttons. The constructor only
 * registers the page as a repository listener. setTechClient creates the TagRepositoryEditor for
 * that client, then builds the layout with initUI and applies the client's permissions. The
 * repository callbacks reload the editor, and a selection in the editor toggles the remove button,
 * so the editor and both buttons exist only after setTechClient has run.
 */
package com.syrorio.shelp.tech.properties;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.access.utils.TagRepositoryEditor;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.components.tags.Tag;
import utils.swing.components.tags.TagRepository;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;
import utils.swing.pagedproperties.PageListener;
import utils.swing.pagedproperties.PropertiesPage;

/**
 * panel in which tags may be created and removed.
 *
 */
public class TagsPreferencesPanel extends PropertiesPage implements ActionListener, TagRepository.TagChangeListener {

    private final TagRepository repository;
	private TechClient client;
    /**
     * Null until setTechClient runs. initUI, updateEnabled, the repository callbacks and
     * actionPerformed all dereference it.
     */
    private TagRepositoryEditor repostioryEditor;
    private JButton addButton;
    private JButton removeButton;

    public TagsPreferencesPanel(TagRepository repository, PageListener listener) {
        super(listener);
        this.repository = repository;
        // From this point, repository events reach the reload callbacks below, which use the
        // editor that setTechClient creates.
        repository.addTagChangeListener(this);
    }

	// ==================== UI ======================================

	private void initUI() {
        GbPanel panel = new GbPanel();
        panel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
		StrippedContentPanel contentsPanel = new SHStrippedContentPanel(panel);


		ColorPropagatingGBPanel mainPanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 0,3,0));

		JLabel description = new JWrapLabel("<html>"+ Language.get("TAGS_DESC") +"</html>");

		// The editor's component must already exist here, which is why initUI is called only from
		// setTechClient.
		JScrollPane pane = new JScrollPane(repostioryEditor.getRootComponent());

		GbPanel buttonsPanel = new GbPanel();
        addButton = new JButton(Language.get("TAG_ADD"));
        removeButton = new JButton(Language.get("REMOVE"));
		// Both buttons get the size of the wider one before being joined as a segmented pair.
		SwingUtil.setSizesToWidest(addButton,removeButton);

		buttonsPanel.add(addButton,0,0,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.BOTH);
		buttonsPanel.add(removeButton,1,0,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.BOTH);

		SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(addButton,removeButton);

		addButton.addActionListener(this);
		removeButton.addActionListener(this);

		// Stays disabled until the editor reports a selected tag, through updateEnabled.
		removeButton.setEnabled(false);

		mainPanel.add(description,0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(3,10,3,0));
		mainPanel.add(pane,0,1,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH,new ScaledInsets(10,10,3,10));
		mainPanel.add(buttonsPanel,0,2,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.VERTICAL,new ScaledInsets(10,10,3,0));

		contentsPanel.addContentGrabVertical(mainPanel, Language.get("TAGS_TITLE"),true);

		contentsPanel.setBackgroundColours();

		setLayout(new GridLayout(1,1));
		add(panel);
	}




	@Override
	public void save(Object saveToObject) {
	}

	@Override
	public void load(Object loadFromObject) {
	}

    /**
     * Enables remove only while a tag is selected. A null selection disables the button.
     */
    private void updateEnabled() {
        Tag selectedTag = repostioryEditor.getSelectedTag();

        removeButton.setEnabled(selectedTag!=null);
    }

    @Override
    public boolean checkIfValid() {
        return true;
    }

    /**
     * Runs in a fixed order: the editor first, because initUI wraps its component, then initUI,
     * because updatePermissions needs the buttons that initUI creates.
     */
    public void setTechClient(TechClient client) {
		this.client = client;
        this.repostioryEditor = new TagRepositoryEditor(repository,client) {
            @Override
            protected void notifyTagSelected(Tag tag) {
                TagsPreferencesPanel.this.updateEnabled();
            }
        };

		initUI();

		updatePermissions();

    }

    private void updatePermissions() {
        client.getPermissions().canAssignTags();
        // Without the manage-tags permission, both buttons are hidden rather than disabled.
        boolean canManageTags = client.getPermissions().canManageTags();

        addButton.setVisible(canManageTags);
        removeButton.setVisible(canManageTags);
    }

    /**
     * Every repository callback reloads the whole editor, whichever tag changed.
     */
    @Override
    public void tagRepositoryChanged() {
        repostioryEditor.reload();
    }

    @Override
    public void tagAddedToRepository(Tag newTag) {
        repostioryEditor.reload();
    }

    @Override
    public void tagRemovedFromRepository(Tag newTag) {
        repostioryEditor.reload();
    }

    @Override
    public void tagChangedInRepository(Tag newTag) {
        repostioryEditor.reload();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getSource()==addButton) {
            repostioryEditor.createNewTag();
        } else if(e.getSource()==removeButton) {
            // The remove button is enabled only while a tag is selected, so a click normally
            // passes a non-null tag.
            Tag selectedTag = repostioryEditor.getSelectedTag();
            repostioryEditor.removeTag(selectedTag);
        }
    }
}
