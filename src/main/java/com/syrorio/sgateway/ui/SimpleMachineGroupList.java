/*
 * Shows machine groups as a folder tree inside a scroll pane, with machines as leaves that can
 * carry an ID, and optionally a hover button on machine rows. setGroupsToShow merges new paths
 * into the existing model instead of rebuilding it: each call raises a generation counter, stamps
 * every node it finds or adds, and then prunes nodes still carrying an older stamp. When button
 * text is given, a mouse listener tracks the hovered row, the renderer paints a button image on
 * that row if it is a machine, and a release over the button area reports the machine's ID to the
 * ButtonClickListener. The selection is read back as an array of names or as a MachineName string.
 */
package com.syrorio.sgateway.ui;

import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import utils.ostools.osx.OSMac;
import utils.swing.SwingUtil;
import utils.swing.components.SHJTree;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.simplelist.jtree.SimpleTreeModel;

/*
    Shows a hierarchical list of machine groups.
    Has a name and an ID. The IDs are used to identify machine selection.
 */
public class SimpleMachineGroupList
{
    private final JPanel rootComponent = new JPanel(new GridLayout(1, 1));
    private JTree tree;
    /**
     * Every node value placed in this model by setGroupsToShow is a TreeItemWrapper.
     */
    public final SimpleTreeModel<TreeItemWrapper> model = new SimpleTreeModel<>();
    private JScrollPane pane;
    private MachineGroupCellRenderer renderer;
    private final ConnectListener listener = new ConnectListener();
    /**
     * Both are null with the shorter constructors, which leaves hover tracking and the button off.
     */
    private final ButtonClickListener buttonClickListener;
    private final String buttonText;

    public JComponent getRootComponent()
    {
        return rootComponent;
    }

    public SimpleMachineGroupList(String[][] machineGroups, String[] machineNames, String[] machineIDs)
    {
        this(machineGroups, machineNames, machineIDs, null, null);
    }

    /*
        @param machineGroups is an array of tree paths, e.g.
            [0] = "Remote machine", [1] = "Random group", [2] = "Printer"
        @param machineNames is an array of machine names
        @param ids is an opaque array of IDs for each machine in machineNames. Used to identify the machines.
     */
    public SimpleMachineGroupList(String[][] machineGroups, String[] machineNames,
                                           String[] ids, String buttonText, ButtonClickListener buttonClickListener) {
        // Both fields must be set before initUI, because it tests buttonText to attach the mouse
        // listener and the renderer builds its button image from buttonText.
        this.buttonClickListener = buttonClickListener;
        this.buttonText = buttonText;
        initUI();

        if (machineGroups != null) {
            setGroupsToShow(machineGroups, machineNames, ids);
        }
    }

    public SimpleMachineGroupList(String[][] machineGroups)
    {
        this(machineGroups, null, null);
    }

    public SimpleMachineGroupList()
    {
        this(null, null, null, null, null);
    }

    private void initUI()
    {
        tree = new SHJTree(model.getTreeModel(), AccessStyle.TREE_SELECTION_COLOR);
        // The root is hidden but keeps handles, so top-level groups appear as roots that can be
        // expanded.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);

        if (buttonText != null) {
            tree.addMouseListener(listener);
            tree.addMouseMotionListener(listener);
        }

        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        renderer = new MachineGroupCellRenderer(getMachineIcon(), getFolderIcon());
        tree.setCellRenderer(renderer);
        pane = new JScrollPane(tree);

        rootComponent.add(pane);
    }

    protected Icon getMachineIcon()
    {
        return ImageLoader.getImageIcon(ClientSharedIcons.MACHINE);
    }

    protected Icon getFolderIcon()
    {
        return ImageLoader.getImageIcon(ClientSharedIcons.ACCESS_GROUP);
    }

    /**
     * Generation counter for pruning; each setGroupsToShow call increments it first, so the first
     * call stamps nodes with 1.
     */
    private long count = 0;
    /**
     * The lists are parallel: entry j of machineNames and machineIDs belongs to group path j, so
     * when names are given they must be at least as long as the groups list. A null path skips its
     * entry. Example: paths ["A","B"] and ["A","C"] give one folder A with id "A" and children
     * with ids "A/B" and "A/C", and nodes already in the model are reused rather than added again.
     */
    public void setGroupsToShow(java.util.List<String[]> machineGroups,
                                java.util.List<String> machineNames, // optional
                                java.util.List<String> machineIDs) // optional
    {
        boolean includeMachineNames = machineNames != null;
        count++;
        for(int j = 0; j < machineGroups.size(); j++) {
            String[] groupPath = machineGroups.get(j);
            if(groupPath == null) continue;
            // The slash-joined prefix becomes each folder's id, so equality also compares
            // position, and folders of the same name under different parents stay distinct.
            StringBuilder groupID = new StringBuilder();
            TreeItemWrapper parent = null;
            for(int i = 0; i < groupPath.length; i++) {
                String child = groupPath[i];
                if(i == 0) {
                    groupID.append(child);
                } else {
                    groupID.append("/").append(child);
                }
                TreeItemWrapper item = new TreeItemWrapper();
                item.name = child;
                item.isMachine = false;
                item.tag = count;
                item.id = groupID.toString();

                // A matching node already under this parent is reused and restamped with the
                // current count so that pruning keeps it; otherwise the new item is added.
                TreeItemWrapper foundChild = model.getChildWithValueThatEquals(parent, item);
                if(foundChild == null) {
                    foundChild = item;
                    model.addChild(parent, item, false, false);
                }
                foundChild.tag = count;
                parent = item;
            }
            // Machine leaf for path j; without IDs, equality falls back to name and kind, so two
            // same-named machines in one group merge into one node.
            if (includeMachineNames) {
                TreeItemWrapper item = new TreeItemWrapper();
                item.name = machineNames.get(j);
                item.isMachine = true;
                if (machineIDs != null) item.id = machineIDs.get(j);
                item.tag = count;
                TreeItemWrapper foundChild = model.getChildWithValueThatEquals(parent, item);
                if(foundChild == null) {
                    foundChild = item;
                    model.addChild(parent, item, false, false);
                }
                foundChild.tag = count;
            }
        }

        // After merging, drops every node not stamped by this call, so groups or machines missing
        // from the new input leave the tree.
        removeChildrenWithTagsNotEqual(model.getTreeNodeFor(null).value, count);

        // Deferred so the expansion runs on the event thread after the model changes above.
        SwingUtilities.invokeLater(() -> tree.expandPath(new TreePath(model.getTreeNodeFor(null))));
    }

    /**
     * Walks children from last to first so removing index i does not shift indexes still to be
     * visited, and recurses before testing a child so its stale descendants are removed first;
     * recursion is skipped for a child that is the node itself.
     */
    private void removeChildrenWithTagsNotEqual(TreeItemWrapper value, long tag)
    {
        int count = model.getChildCount(value);
        for(int i = count - 1; i >= 0; i--) {
            TreeItemWrapper child = model.getChild(value, i);
            if(child != value) { // check until we reach self
                removeChildrenWithTagsNotEqual(child, tag);
            }
            if(child.tag != tag) { // delete child with "old" tag
                model.remove(value, i);
            }
        }
    }

    /**
     * Null groups become an empty list, so the call still raises the counter and pruning then
     * empties the tree.
     */
    public void setGroupsToShow(String[][] machineGroups, String[] machineNames, String[] ids)
    {
        setGroupsToShow(machineGroups != null ? Arrays.asList(machineGroups) : new ArrayList(),
                machineNames != null ? Arrays.asList(machineNames) : null,
                ids != null ? Arrays.asList(ids) : null);
    }

    /**
     * Tree node value; tag holds the generation that last saw the node. Equality compares name and
     * kind, plus id when this item has one, and hashCode uses id when set or name otherwise;
     * ordering uses name only.
     */
    static class TreeItemWrapper implements Comparable<TreeItemWrapper>
    {
        public long tag; // used to purge elements where tag != current count
        public boolean isMachine = false;
        public String name;
        public String id;
        public String toString()
        {
            return name;
        }
        @Override
        public int hashCode()
        {
            if(id == null) {
                return name.hashCode();
            } else {
                return id.hashCode();
            }
        }
        @Override
        public boolean equals(Object o)
        {
            if(!(o instanceof TreeItemWrapper)) {
                return false;
            }
            TreeItemWrapper tiw = (TreeItemWrapper) o;
            if(id != null) {
                return tiw.name.equals(name) &&
                       tiw.isMachine == isMachine &&
                       tiw.id.equals(id);
            } else {
                return tiw.name.equals(name) &&
                        tiw.isMachine == isMachine;
            }
        }
        @Override
        public int compareTo(TreeItemWrapper o)
        {
            return this.name.compareTo(o.name);
        }
    }

    /**
     * One renderer paints every row, so paintedRow records the row that the last configure call
     * prepared. Folder rows get -100 and the initial value is -2, so neither can match hoverRow,
     * which is -1 or a real row.
     */
    class MachineGroupCellRenderer extends DefaultTreeCellRenderer
    {
        private final Icon folderIcon;
        private final Icon machineIcon;
        private final Image hoverImage;
        private int hoverRow = -1;
        private int paintedRow = -2;

        public MachineGroupCellRenderer(Icon machineIcon, Icon folderIcon)
        {
            this.machineIcon = machineIcon;
            this.folderIcon = folderIcon;

            hoverImage = SwingUtil.getButtonImage(buttonText, true,
                    SHStyle.SMALL_BUTTON_HEIGHT);
            setBackgroundSelectionColor(null);
            setTextSelectionColor(Color.WHITE);
            setBorderSelectionColor(null);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree,
                Object value, boolean sel, boolean expanded, boolean leaf,
                int row, boolean hasFocus)
        {
            Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
                    row, hasFocus);
            JLabel label = (JLabel) c;
            SimpleTreeModel.TreeNode node = (SimpleTreeModel.TreeNode) value;
            TreeItemWrapper item = (TreeItemWrapper) node.value;

            if(item == null) {
                return label;
            }

            if(item.isMachine) {
                label.setIcon(machineIcon);
            } else {
                label.setIcon(folderIcon);
            }

            if (item.isMachine) {
                paintedRow = row;
            } else {
                paintedRow = -100;
            }

            return label;
        }

        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if(selected) {
                g2d.setColor(Color.WHITE);
            } else {
                g2d.setColor(AccessStyle.TREE_SELECTION_COLOR);
            }

            // The button is drawn only on the machine row under the mouse, right-aligned 2 pixels
            // from the edge and centred vertically; e.g. a 200-wide cell and a 60-wide image give
            // x 138. On Retina, sizes are doubled to match the device scale from prepareForRetina,
            // and the transform is restored in finally so later painting is unaffected.
            if (paintedRow == hoverRow) {
                AffineTransform t = SwingUtil.prepareForRetina(g2d);
                int factor = 1;
                if (OSMac.isOSXRetina()) {
                    factor = 2;
                }
                try {
                    g2d.drawImage(hoverImage,
                            factor * getWidth() - hoverImage.getWidth(null) - 2,
                            (factor * getHeight() - hoverImage.getHeight(null)) / 2, null);
                } finally {
                    g2d.setTransform(t);
                }
            }
        }

        /**
         * Includes the 2-pixel margin; mouseReleased uses this width as the clickable strip at the
         * row's right edge.
         */
        public Dimension getButtonSize()
        {
            return new Dimension(hoverImage.getWidth(null) + 2,
                    hoverImage.getHeight(null) + 2);
        }

        public void setHoverRow(int row)
        {
            this.hoverRow = row;
        }
    }

    /**
     * Drops the root element and turns each remaining node into its name through toString; returns
     * null with no selection, and an empty array when the root alone is selected.
     */
    public String[] getSelectedGroup()
    {
        TreePath path = tree.getSelectionPath();
        if (path == null) {
            return null;
        }
        Object[] pathArray = path.getPath();
        if(pathArray.length == 0) {
            return new String[0];
        }
        String[] result = new String[pathArray.length - 1];
        // remove the root node
        for(int i = 1; i < pathArray.length; i++) {
            result[i - 1] = "" + pathArray[i];
        }
        return result;
    }

    /**
     * The selected element with its groups, in the form MachineName.toString gives, such as
     * "Remote/Group/PC1", or null with no selection.
     */
    public String getSelection()
    {
        String[] path = getSelectedGroup();
        if (path == null || path.length == 0) {
            return null;
        }
        // The last name is the selected node, which may be a folder, and the names before it
        // become its groups.
        return new MachineName(path[path.length - 1], Arrays.copyOf(path, path.length - 1)).toString();
    }

    public void addTreeSelectionListener(TreeSelectionListener listener)
    {
        tree.addTreeSelectionListener(listener);
    }

    public void setScrollPaneBorder(Border border)
    {
        pane.setBorder(border);
    }

    /*
        Used to track connection regions where the mouse is hovering.
     */
    class ConnectListener implements MouseListener, MouseMotionListener
    {
        /**
         * Last row under the mouse, or -1 when none. mouseDragged does nothing, so this value is
         * unchanged during a drag.
         */
        int hoverRow = -1;
        @Override
        public void mouseMoved(MouseEvent e)
        {
            try {
                if(e.getSource() != tree) {
                    return;
                }

                int previousRow = hoverRow;
                // getRowForLocation gives -1 outside all rows; repainting both the new and the old
                // row makes the button move rather than stay on the old row.
                hoverRow = tree.getRowForLocation(e.getX(), e.getY());

                if(hoverRow != previousRow) {
                    repaintRows(hoverRow, previousRow);
                }
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * The renderer must learn the hover row before the repaint, since paintComponent compares
         * against it; -1 rows have no bounds to repaint.
         */
        private void repaintRows(int hoverRow, int previousRow)
        {
            renderer.setHoverRow(hoverRow);
            if(hoverRow != -1) {
                tree.repaint(tree.getRowBounds(hoverRow));
            }
            if(previousRow != -1) {
                tree.repaint(tree.getRowBounds(previousRow));
            }
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
        }

        @Override
        public void mousePressed(MouseEvent e)
        {

        }

        /**
         * A click counts only when it is released on the hovered row, over a machine, and strictly
         * inside the rightmost button-width pixels of that row; e.g. row x 20, width 200 and
         * button width 62 accept 158 < x < 220.
         */
        @Override
        public void mouseReleased(MouseEvent e)
        {
            int row = tree.getRowForLocation(e.getX(), e.getY());
            if (row == hoverRow) {
                Rectangle rect = tree.getRowBounds(row);
                if (rect == null) {
                    return;
                }
                TreePath pathForRow = tree.getPathForRow(row);
                SimpleTreeModel.TreeNode node = (SimpleTreeModel.TreeNode) pathForRow.getLastPathComponent();
                TreeItemWrapper item = (TreeItemWrapper) node.value;
                if (!item.isMachine) {
                    return;
                }
                if (rect.contains(e.getPoint())) {
                    // check if connect button was pressed
                    int buttonSize = renderer.getButtonSize().width;
                    int leftX = rect.x +
                            rect.width -
                            buttonSize;
                    int rightX = rect.x + rect.width;
                    if(e.getX() < rightX && e.getX() > leftX) {
                        {
                            buttonClickListener.buttonClicked(item.id);
                        }
                    }
                }
            } else {
                return;
            }
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {

        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            // Clears the hover so no button stays painted after the mouse leaves the tree.
            int previousRow = hoverRow;
            hoverRow = -1;
            repaintRows(hoverRow, previousRow);
        }
    }

    /**
     * Receives the clicked machine's id, which is null when no IDs were supplied.
     */
    public interface ButtonClickListener
    {
        void buttonClicked(Object id);
    }
}
