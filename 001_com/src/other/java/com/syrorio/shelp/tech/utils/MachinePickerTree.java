/*
 * Builds a Swing tree for picking machines, machine groups and tags, and stores each pick as an
 * include, exclude or unset state in a SimpleMachineFilter. setMachineTreeModel wraps the machine
 * model in a PrunedTreeModel and then a FilterTreeModel. The pruned model exposes a hidden root
 * whose children are the available-machines subtree and a tags branch. PickerRenderer paints a
 * check box or three-state icon in a left gutter, reading each node's state from the filter, and
 * mousePressed cycles that state when the gutter is clicked. The panel can be embedded directly or
 * shown in a glass dialog; getSelectedGroup reports the tree's plain selection.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.hierarchy.model.TreeElement;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.filters.SimpleMachineFilter;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.access.model.subgroups.IconnedInterface;
import com.syrorio.shelp.tech.access.model.subgroups.IconnedMachineGroup;
import com.syrorio.shelp.tech.access.model.subgroups.TagMachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.util.filter.FilterTreeModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import utils.swing.SwingUtil;
import utils.swing.components.SHJTree;
import utils.swing.components.iconnedfields.JSearchTextField;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.components.tags.Tag;
import utils.swing.components.tags.TagRepository;
import utils.swing.components.tags.ui.TagIcon;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHCheckBoxIcon;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class MachinePickerTree extends MouseAdapter implements MessageFieldHandler.FilterListener {

    /**
     * Synthetic root returned by PrunedTreeModel.getRoot; it is hidden because initUI turns off
     * root visibility, so its two children appear as the top-level rows.
     */
    private final MachineGroup root = MachineGroup.newGroup("ROOT");
    //tags
    private final MachineGroup tagsNode = IconnedMachineGroup.newIconnedGroup(Language.get("TAGS"), ImageLoader.getImageIcon(ClientBaseIcons.TAGS));
    
    /**
     * threeState selects the null/TRUE/FALSE cycle with icons instead of a two-state check box;
     * allowMultiplePicks adds the search field and the click listener that toggles states.
     */
    private final boolean threeState, allowMultiplePicks;
    
    private MachineTreeModel model;
    
    private FilterTreeModel filterModel;
    private SimpleMachineFilter machineStateFilter;
    private JPanel rootComponent;
    private JSearchTextField filterField;
    private SHJTree tree;
    private PickerRenderer renderer;
    /**
     * Search terms from the last setFilter call, split on whitespace, or null when filtering is
     * cleared.
     */
    private String[] filter;
    /**
     * When false the renderer draws no gutter or tick icon, and getPreferredSize adds no extra
     * width.
     */
    private boolean paintTicks = true;
    
    private boolean showMachines = true;
    private boolean showTags = true;
    
    private JScrollPane pane;
    
    public MachinePickerTree(SimpleMachineFilter filter, boolean allowMultiplePicks, boolean threeState) {
        machineStateFilter = filter;
        this.threeState = threeState;
        this.allowMultiplePicks = allowMultiplePicks;
        initUI();
        setMachineTreeModel(model);
    }

    public MachinePickerTree(SimpleMachineFilter filter, MachineTreeModel model, boolean allowMultiplePicks, boolean threeState) {
        this(filter, allowMultiplePicks, threeState);
        setMachineTreeModel(model);
    }
    
    public void showMachines(boolean showMachines){
        this.showMachines = showMachines;
    }
    
    public void setPaintTicks(boolean paintTicks){
        this.paintTicks = paintTicks;
    }

    /**
     * The outer model field is assigned before the PrunedTreeModel is built because that
     * constructor reads the tag repository through MachinePickerTree.this.model. A null model is
     * stored but leaves the tree's current model and filterModel unchanged.
     */
    public void setMachineTreeModel(MachineTreeModel model) {
        this.model = model;
        if (model != null) {
            PrunedTreeModel prunedModel = new PrunedTreeModel(model, model.getAvailableMachinesGroup());
            filterModel = new FilterTreeModel(prunedModel);
            tree.setModel(filterModel);
        }
    }

    /**
     * Builds the tree inside a borderless scroll pane in rootComponent. The search field and the
     * mouse listener are added only for multi-pick trees, so single-pick trees never toggle states
     * by clicking. The 10x10 preferred size keeps the scroll pane from forcing its container
     * larger; the enclosing layout decides the real size.
     */
    private void initUI() {
        renderer = new PickerRenderer();
        tree = new SHJTree(SHStyle.SELECTION_BACKGROUND);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(renderer);

        pane = new JScrollPane(tree);
        pane.setBorder(SHBorderFactory.createEmptyBorder());
        rootComponent = new JPanel(new BorderLayout());
        rootComponent.add(pane, BorderLayout.CENTER);
        pane.setPreferredSize(new Dimension(10, 10));

        if (allowMultiplePicks) {
            tree.addMouseListener(this);
            filterField = new JSearchTextField(Language.get("SEARCH_TREE_TEXT"));
            filterField.addIcon(ImageLoader.getImageIcon(TechnicianIcons.TREE_FILTER_CLEAR), true, true, "CLEAR");
            filterField.addIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_SEARCH), false, false, "SEARCH");
            filterField.setFilterListener(this);
            JPanel filterPanel = new JPanel(new GridLayout(1, 1));
            filterPanel.setBorder(SHBorderFactory.createCompoundBorder(
                    SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR_LIGHT),
                    SHBorderFactory.createEmptyBorder(5, 0, 5, 0)));
            filterPanel.add(filterField);
            SwingUtil.setHeight(filterField, QuaneVikLookAndFeel.scale(26));
            rootComponent.add(filterPanel, BorderLayout.NORTH);
        }
    }

    /**
     * Needs a model set first, since filterModel is created in setMachineTreeModel. A query such
     * as "lab printer" becomes the two terms {"lab", "printer"} passed to the filter model. The
     * immediately flag is not consulted.
     */
    @Override
    public void setFilter(String filter, boolean immediately) {
        if (filter == null) {
            this.filter = null;
        } else {
            this.filter = filter.split("\\s");
        }
        filterModel.setFilters(this.filter);
    }

    /**
     * Renderer that reserves a left gutter of buffer pixels for the tick icon and picks that icon
     * from the node's state in machineStateFilter.
     */
    class PickerRenderer extends DefaultTreeCellRenderer {

        private Icon groupIcon = ImageLoader.getImageIcon(ClientSharedIcons.ACCESS_GROUP);
        private Icon machineIcon = ImageLoader.getImageIcon(ClientSharedIcons.MACHINE);
        private Icon threeStateIcon;
        private JCheckBox dummyBox;
        private SHCheckBoxIcon checkBoxIcon;
        /**
         * Gutter width in pixels, the scaled value of 26, used both for widening the preferred
         * size and for shifting the label when painting.
         */
        private int buffer;

        public PickerRenderer() {
            dummyBox = new JCheckBox();
            checkBoxIcon = new SHCheckBoxIcon();
            buffer = QuaneVikLookAndFeel.scale(26);
            setBackgroundSelectionColor(null);
            setBorderSelectionColor(null);
        }

        /**
         * selected and indent are set on each getTreeCellRendererComponent call and read by the
         * paint and size methods that follow for the same cell.
         */
        private boolean selected = false;
        boolean indent = true;

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            JLabel component = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // The gutter exists only in multi-pick or three-state trees, and top-level groups
            // whose parent is null never get one.
            indent = allowMultiplePicks || threeState;
            if (value instanceof MachineGroup) {
                if (((MachineGroup) value).getParent() == null) {
                    indent = false;
                }
            }
            if (value instanceof Machine) {
                component.setText(((Machine) value).getMachineName().getName());
            }
            // Nodes that supply their own icon, such as the tags branch, take precedence. Other
            // groups get the group icon, and everything else, machines included, gets the machine
            // icon.
            if (value instanceof IconnedInterface) {
                component.setIcon(((IconnedInterface) value).getIconForGroup());
            } else if (value instanceof MachineGroup) {
                    Icon icon = groupIcon;
                component.setIcon(icon);
            } else {
                component.setIcon(machineIcon);
            }
            selected = sel;
            dummyBox.setSelected(false);

            Boolean state = null;

            // state is the explicit state stored for the node itself, requested with false, and is
            // null when nothing has been set on it directly.
            if (value instanceof Machine || value instanceof MachineGroup) {
                boolean isTag = false;
                boolean showPickerIcon = true;

                if (value instanceof Machine) {
                    state = machineStateFilter.getStateFor((Machine) value, false);
                } else {
                    MachineGroup group = (MachineGroup) value;
                    // Groups at the top of the tree, whose parent is root or null, show no picker
                    // icon because they cannot be toggled; mousePressed ignores them for the same
                    // reason.
                    if (group.getParent() == null || group.getParent() == root) {
                        showPickerIcon = false;
                    } else {
                        isTag = group.getParent() == tagsNode;
                        if (isTag) {
                            state = machineStateFilter.getTagStateFor((TagMachineGroup) value);
                        } else {
                            state = machineStateFilter.getStateFor((MachineGroup) value, false);
                        }
                    }
                }

                if (showPickerIcon) {
                    if (threeState) {
                        if (allowMultiplePicks) {
                            // With no explicit state, the state is queried again with true, and
                            // the result is shown in light grey to mark it as coming from
                            // elsewhere. A grey selected icon means TRUE, a grey unselected icon
                            // means FALSE, and MACHINE_NONE means neither. An explicit state
                            // instead uses the full-colour icons, with the lighter variant on a
                            // selected row.
                            if (state == null) {
                                if (value instanceof Machine) {
                                    state = machineStateFilter.getStateFor((Machine) value, true);
                                } else if (isTag) {
                                    state = machineStateFilter.getTagStateFor((TagMachineGroup) value);
                                } else {
                                    state = machineStateFilter.getStateFor((MachineGroup) value, true);
                                }
                                if (isTrue(state)) {
                                    threeStateIcon = ImageLoader.getImageIconLightGrey(TechnicianIcons.MACHINE_SELECTED);
                                } else if (isFalse(state)) {
                                    threeStateIcon = sel
                                            ? ImageLoader.getImageIconLightGrey(TechnicianIcons.MACHINE_UNSELECTED_LIGHT)
                                            : ImageLoader.getImageIconLightGrey(TechnicianIcons.MACHINE_UNSELECTED);
                                } else {
                                    threeStateIcon = ImageLoader.getImageIcon(TechnicianIcons.MACHINE_NONE);
                                }

                            } else {
                                if (isTrue(state)) {
                                    threeStateIcon = sel ? ImageLoader.getImageIcon(TechnicianIcons.MACHINE_SELECTED_LIGHT) : ImageLoader.getImageIcon(TechnicianIcons.MACHINE_SELECTED);
                                } else if (isFalse(state)) {
                                    threeStateIcon = sel ? ImageLoader.getImageIcon(TechnicianIcons.MACHINE_UNSELECTED_LIGHT) : ImageLoader.getImageIcon(TechnicianIcons.MACHINE_UNSELECTED);
                                }
                            }
                        }
                    } else {
                        // In two-state mode any explicit state, TRUE or FALSE, shows as a ticked
                        // box, matching mousePressed, which toggles between null and TRUE.
                        dummyBox.setSelected(state != null);
                    }
                } else {
                    // Clearing the icon keeps a top-level group from showing the icon left over
                    // from the previous cell, since threeStateIcon is shared across calls.
                    threeStateIcon = null;
                }
            }
            return component;
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            // Widens by the left gutter that paintComponent leaves for the tick icon.
            if (paintTicks && indent && size != null) {
                size = new Dimension(size.width + buffer, size.height);
            }
            return size;
        }

        @Override
        public void paintComponent(Graphics g) {
            if (!paintTicks) {
                super.paintComponent(g);
                return;
            }
            int y = (getHeight() - checkBoxIcon.getIconHeight()) / 2;

            // The translation must be undone before painting the tick, or the tick would land
            // after the gutter instead of inside it.
            if (indent) {
                g.translate(buffer, 0);
            }
            super.paintComponent(g);
            if (indent) {
                g.translate(-buffer, 0);
            }

            if (indent) {
                if (threeState) {
                    if (threeStateIcon != null) {
                        threeStateIcon.paintIcon(null, g, 0, y);
                    }
                } else {
                    checkBoxIcon.paintIcon(dummyBox, g, 0, y);
                }
            }

            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (selected) {
                g2d.setColor(Color.WHITE);
            } else {
                g2d.setColor(AccessStyle.TREE_SELECTION_COLOR);
            }
        }
    }

    /**
     * Read-only view of the machine tree under a synthetic root. Child 0 is prunedRoot, the
     * available-machines group, and child 1 is the tags branch. Within a group, child groups come
     * first, followed by that group's machines. The listener methods register nothing, so no
     * change events are ever sent; after a state change mousePressed repaints the tree itself.
     */
    class PrunedTreeModel implements TreeModel {

        private final MachineGroup prunedRoot;
        private final Tag[] tags;
        private final MachineGroup[] tagChildren;
        private AbstractTreeModel<MachineGroup, Machine> delegate;

        /**
         * Tag nodes are created once here from the repository's current tags, so tags added later
         * do not appear until a new model is set. Each node is parented to tagsNode, which is what
         * marks it as a tag elsewhere.
         */
        public PrunedTreeModel(AbstractTreeModel<MachineGroup, Machine> model, MachineGroup prunedRoot) {
            this.delegate = model;
            this.prunedRoot = prunedRoot;
            TagRepository tagRepository = MachinePickerTree.this.model.getTagRepository();
            tags = tagRepository.getTags();
            tagChildren = new MachineGroup[tags.length];
            for(int i=0;i<tags.length;i++){
                tagChildren[i] = TagMachineGroup.newTagGroup(tags[i].getTagName(), tags[i].getTagUUID(), new TagIcon(tags[i].getColor()));
                tagChildren[i].setParent(tagsNode);
            }
        }

        @Override
        public Object getRoot() {
            return root;
        }

        @Override
        public Object getChild(Object parent, int index) {
            // Any index other than 0 under root returns tagsNode. For a normal group with 3 child
            // groups, index 4 maps to element 4 - 3 = 1 of that group's machines.
            if (parent instanceof MachineGroup) {
                if(parent == root){
                    if(index == 0){
                        return prunedRoot;
                    }else{
                        return tagsNode;
                    }
                }else if(parent == tagsNode){
                    return tagChildren[index];
                }
                MachineGroup machineGroup = (MachineGroup) parent;
                MachineGroup[] childGroups = delegate.getGroupsIn(machineGroup);
                if (index < childGroups.length) {
                    return childGroups[index];
                }
                index -= childGroups.length;
                return machineGroup.getElements().get(index);
            }
            return null;
        }

        @Override
        public int getChildCount(Object parent) {
            // Tag nodes report no children, so they render as leaves. When showMachines is false
            // only child groups are counted, which hides machines without removing them from the
            // groups.
            if (parent == root) {
                if(showTags){
                    return 2;
                }else{
                    return 1;
                }
            } else if (parent instanceof MachineGroup) {
                MachineGroup machineGroup = (MachineGroup) parent;
                if(machineGroup == tagsNode){
                    return tagChildren.length;
                }else if(machineGroup.getParent() == tagsNode){
                    return 0;
                }
                MachineGroup[] childGroups = delegate.getGroupsIn(machineGroup);
                if(showMachines){
                    return childGroups.length + machineGroup.getElementCount();
                }
                return childGroups.length;
            }
            return 0;
        }
        
        @Override
        public boolean isLeaf(Object node) {
            return getChildCount(node) == 0;
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            if (parent instanceof MachineGroup) {
                MachineGroup machineGroup = (MachineGroup) parent;
                if (parent == root) {
                    return child == prunedRoot ? 0 : (child == tagsNode ? 1 : -1);
                } else if (parent == tagsNode) {
                    for (int i = 0; i < tagChildren.length; i++) {
                        if (tagChildren[i] == child) {
                            return i;
                        }
                    }
                    return -1;
                }
                if (child instanceof MachineGroup) {
                    MachineGroup childGroup = (MachineGroup) child;
                    return delegate.getIndexOf(childGroup);
                }
                // A machine's index is offset by the group's child-group count, matching the
                // groups-first order used in getChild. indexOf gives -1 for a non-member, so the
                // result is then count - 1 rather than -1.
                return delegate.getChildGroupCount(machineGroup) + machineGroup.getElements().indexOf(child);
            }
            return -1;
        }

        @Override
        public void addTreeModelListener(TreeModelListener l) {
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
        }
    }

    /**
     * Toggles the clicked node's state in machineStateFilter, but only for a press that falls
     * strictly inside the icon-width strip at the start of the row. Clicks elsewhere leave the
     * event to normal tree selection.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        int row = tree.getRowForLocation(e.getX(), e.getY());
        if (row == -1) {
            return;
        }

        TreePath path = tree.getPathForRow(row);
        Rectangle bounds = tree.getRowBounds(row);

        // only clicks on the check box area toggle the state
        if (e.getX() <= bounds.x || e.getX() >= bounds.x + renderer.checkBoxIcon.getIconWidth()) {
            return;
        }

        Object clickedObject = path.getLastPathComponent();

        boolean isTag = false;

        Boolean currentState;
        if (clickedObject instanceof TreeElement) {
            currentState = machineStateFilter.getStateFor((TreeElement) clickedObject, false);
        } else {
            MachineGroup group = (MachineGroup) clickedObject;
            if (group.getParent() == root || group.getParent() == null) {
                return;
            } else {
                isTag = group.getParent() == tagsNode;
                if(isTag){
                    currentState = machineStateFilter.getTagStateFor((TagMachineGroup) group);
                }else{
                    currentState = machineStateFilter.getStateFor(group, false);
                }
            }
        }

        // Three-state cycles null to TRUE to FALSE and back to null; two-state mode goes from null
        // to TRUE, and any non-null state returns to null.
        if (threeState) {
            if (currentState == null) {
                currentState = Boolean.TRUE;
            } else {
                if (isTrue(currentState)) {
                    currentState = Boolean.FALSE;
                } else {
                    currentState = null;
                }
            }
        } else {
            if (currentState == null) {
                currentState = Boolean.TRUE;
            } else {
                currentState = null;
            }
        }

        if (clickedObject instanceof TreeElement) {
            if(isTag){
                machineStateFilter.setTag((TreeElement) clickedObject, currentState);
            } else {
                machineStateFilter.set((TreeElement) clickedObject, currentState);
            }
        } else {
            if(isTag){
                machineStateFilter.setTag((TagMachineGroup) clickedObject, currentState);
            } else {
                machineStateFilter.set((MachineGroup) clickedObject, currentState);
            }
        }

        // Repainting is needed because PrunedTreeModel fires no change events, and consuming the
        // press keeps the click from also acting as a selection.
        tree.repaint();
        e.consume();
    }

    public boolean containsIncludes() {
        return machineStateFilter.containsAnyIncludes();
    }

    /**
     * Clears any search first so every node is visible. The dialog is built with allowCancel
     * false, so it shows only a Close button.
     */
    public void showInDialog(RootPaneContainer rpc) {
        setFilter(null, true);

        MachinePickerDialog pickerPanel = new MachinePickerDialog(false);
        pickerPanel.showDialog(rpc);
    }

    public class MachinePickerDialog extends OKCancelDialogPanel {

        public MachinePickerDialog(boolean allowCancel) {
            // The first label is the confirm button; a null second label means no cancel button is
            // shown.
            super(allowCancel ? Language.get("SELECT") : Language.get("CLOSE"), allowCancel ? Language.get("CANCEL") : null);

            JPanel contentPanel = getContentPanel();
            contentPanel.setPreferredSize(QuaneVikLookAndFeel.scale(new Dimension(500, 400)));
            FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
            setContent(panel);
        }

        /**
         * Adding rootComponent to a new panel removes it from any container it was already in, as
         * Swing allows one parent per component.
         */
        protected JPanel getContentPanel() {
            JPanel userPanel = new JPanel(new GridLayout(1, 1));
            userPanel.add(rootComponent);
            return userPanel;
        }

        /**
         * The scroll pane gets the look-and-feel border while shown in the dialog and is set back
         * to the empty border used when embedded once showDialog returns.
         */
        public void showDialog(RootPaneContainer rpc) {
            pane.setBorder(UIManager.getBorder("ScrollPane.border"));
            AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rpc, 500, this);
            abstractGlassDialog.setTitle(Language.get("ACP_PICK_MACHINES"));
            abstractGlassDialog.showDialog();
            pane.setBorder(SHBorderFactory.createEmptyBorder());
        }
    }
    
    /**
     * Either a tag pick, holding tagID plus its name as a one-element machineGroup, or a group
     * pick, holding the path from SimpleMachineFilter.getPathToRootFor. A tag result with tag 7
     * named "lab" holds tagID 7 and machineGroup {"lab"}.
     */
    public static class SelectionResult {
        public String[] machineGroup;
        public Integer tagID;
        public SelectionResult(int tagID, String tagName) {
            this.tagID = tagID;
            this.machineGroup = new String[]{tagName};
        }
        public SelectionResult(String[] group) {
            this.machineGroup = group;
        }
        /**
         * True for any tag result, or for a group result with a non-empty path; a group built from
         * null or an empty array has no result.
         */
        public boolean hasResult() {
            return tagID != null || (machineGroup != null && machineGroup.length > 0);
        }
    }
    
    /**
     * Uses the tree's plain selection rather than the filter states. Tag nodes are checked before
     * MachineGroup because the tag nodes built in PrunedTreeModel are also MachineGroups. A
     * selected machine, or no selection at all, yields null.
     */
    public SelectionResult getSelectedGroup() {
        Object lastcomponent = tree.getLastSelectedPathComponent();
        if(lastcomponent == null) {
            return null;
        }
        if(lastcomponent instanceof TagMachineGroup) {
            return new SelectionResult(((TagMachineGroup) lastcomponent).getTagID(), ((TagMachineGroup) lastcomponent).groupName);
        } else if(lastcomponent instanceof MachineGroup) {
          return new SelectionResult(SimpleMachineFilter.getPathToRootFor((MachineGroup) lastcomponent));  
        }
        return null;
    }
            

    /**
     * Null-safe tests for the three-state values: null counts as neither true nor false, so
     * isTrue(null) and isFalse(null) both return false.
     */
    public static boolean isFalse(Boolean b) {
        return b != null && !b;
    }

    public static boolean isTrue(Boolean b) {
        return b != null && b;
    }
}
