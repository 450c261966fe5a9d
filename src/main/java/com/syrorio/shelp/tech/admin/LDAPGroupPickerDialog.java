/*
 * Lets the user tick LDAP groups under a base DN in a checkbox tree and reports the ticked DNs.
 * The constructor asks the client for the groups and turns each group DN into a path of nodes
 * below a node for the base. It pre-checks groups whose DN appears in selectedDNs, then shows the
 * dialog. A mouse listener keeps selectedList in step with checkbox clicks, and
 * getSelectedGroupDNs reads that list afterwards.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.utils.authentication.LDAPAuthenticator.LDAPSearchResult;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import utils.swing.components.SHJTree;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.jtree.SimpleTreeModel;
import utils.swing.simplelist.jtree.checked.CheckNodeSelectionListener;
import utils.swing.simplelist.jtree.checked.CheckedNode;
import utils.swing.simplelist.jtree.checked.CheckedRenderer;

public class LDAPGroupPickerDialog {
    private final TechClient client;
    private final GbPanel rootComponent = new GbPanel();
    private final PanelGlassDialog dialog;
    /**
     * Holds the checked group nodes, seeded from selectedDNs and then updated by clicks, in the
     * order they were checked.
     */
    private final ArrayList<LDAPTreeNode> selectedList = new ArrayList<LDAPTreeNode>();
    private final SHJTree tree = new SHJTree(AccessStyle.TREE_SELECTION_COLOR);
    private final SimpleTreeModel<LDAPTreeNode> slm = new SimpleTreeModel<LDAPTreeNode>();

    public LDAPGroupPickerDialog(RootPaneContainer rpc, TechClient client, String baseDN, String[] selectedDNs) throws Exception {
        this.client = client;
        tree.setModel(slm.getTreeModel());

        LDAPSearchResult[] allGroups = client.getLDAPGroups(baseDN);
        for (LDAPSearchResult result : allGroups) {

            // addToModel returns the deepest node it created for this DN, which is the group node
            // when the DN extends the base.
            LDAPTreeNode treeNode = addToModel(slm, baseDN, result.DN);
            if (selectedDNs == null) continue;

            // String.equals is used here, so a preselected DN must match exactly, including case.
            // The first match checks the node, records it and ends the scan.
            for (String s : selectedDNs) {
                if (treeNode.DN.equals(s)) {
                    treeNode.setChecked(true);
                    selectedList.add(treeNode);
                    break;
                }
            }
        }

        JScrollPane scrollPane = new JScrollPane(tree);
        rootComponent.add(scrollPane, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        tree.setShowsRootHandles(false);
        tree.setRootVisible(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Only nodes that show a checkbox, which are the group nodes, are added to or removed from
        // selectedList. remove finds the node through LDAPTreeNode.equals, which matches by DN
        // ignoring case.
        tree.addMouseListener(new CheckNodeSelectionListener(tree) {
            protected void setChecked(CheckedNode node, boolean isChecked) {
                super.setChecked(node, isChecked);
                if (node.showCheckBox()) {
                    if (isChecked) {
                        selectedList.add((LDAPTreeNode) node);
                    } else {
                        selectedList.remove(node);
                    }
                }
            }
        });
        tree.setCellRenderer(new LDAPGroupRenderer());

        // Expansion is queued on the event thread to run after the setup above. It opens the
        // hidden root and each of its children, so entries directly under the base node show while
        // deeper levels stay collapsed.
        SwingUtilities.invokeLater(() -> {
            SimpleTreeModel.TreeNode<LDAPTreeNode> rootNode = slm.getTreeNodeFor(null);
            TreePath rootPath = new TreePath(rootNode);
            tree.expandPath(rootPath);
            for (SimpleTreeModel.TreeNode node : rootNode.children) {
                tree.expandPath(new TreePath(new Object[]{rootNode, node}));
            }
        });
        dialog = new PanelGlassDialog(rpc, Language.get("LDAP_PICK_GROUPS_TITLE"), 500, Language.get("CLOSE"), null);
        dialog.setContentPanel(rootComponent);
        dialog.showDialog();
    }

    /**
     * Splits a DN on commas and trims each part. With removeEquals, each part also drops
     * everything up to its first '='. For example, "CN=Admins, OU=IT" gives [CN=Admins, OU=IT], or
     * [Admins, IT] with removeEquals.
     */
    public static String[] getDNParts(String baseDN, boolean removeEquals) {
        String[] baseDNParts = baseDN.split(",");
        for (int i = 0; i < baseDNParts.length; i++) {
            baseDNParts[i] = baseDNParts[i].trim();
            if (removeEquals) {
                int equals = baseDNParts[i].indexOf('=');
                if (equals > -1) {
                    baseDNParts[i] = baseDNParts[i].substring(equals + 1);
                }
            }
        }
        return baseDNParts;
    }

    /**
     * Walks the DN's parts from the right and skips those that equal, ignoring case, the base part
     * at the same distance from the end. Each other part adds a child under the previous node,
     * with intermediateDN built by prepending. For example, base "DC=x,DC=y" and DN
     * "CN=G,OU=A,DC=x,DC=y" skip both DC parts, then add "OU=A,DC=x,DC=y" and
     * "CN=G,OU=A,DC=x,DC=y", and only the last is marked as a group.
     */
    private static LDAPTreeNode addToModel(SimpleTreeModel slm, String baseDN, String DN) {
        String[] baseDNParts = getDNParts(baseDN, false);
        String[] parts = getDNParts(DN, false);

        // Every call adds a node labelled and keyed by baseDN under the root before building the
        // path below it.
        LDAPTreeNode parent = new LDAPTreeNode(baseDN, baseDN, false);
        slm.addChild(null, parent);
        String intermediateDN = baseDN;

        for (int i = 0; i < parts.length; i++) {
            String part = parts[parts.length - i - 1];

            int baseDNIndex = baseDNParts.length - i - 1;
            if (baseDNIndex < 0 || !part.equalsIgnoreCase(baseDNParts[baseDNParts.length - i - 1])) {
                intermediateDN = part + "," + intermediateDN;
                LDAPTreeNode child = new LDAPTreeNode(part, intermediateDN, i == parts.length - 1);
                slm.addChild(parent, child);
                parent = child;
            }
        }
        return parent;
    }

    /**
     * Returns the DNs in selectedList order, or an empty array when nothing is checked.
     */
    public String[] getSelectedGroupDNs() {
        ArrayList<String> result = new ArrayList<String>();
        for (LDAPTreeNode node : selectedList) {
            result.add(node.DN);
        }
        return result.toArray(new String[0]);
    }

    /**
     * Tree node for either an intermediate DN component or a group; only group nodes show a
     * checkbox.
     */
    static class LDAPTreeNode implements Comparable<LDAPTreeNode>, CheckedNode {
        private final boolean isGroup;
        String label;
        String DN;
        boolean selected = false;

        public LDAPTreeNode(String label, String DN, boolean isGroup) {
            this.label = label;

            // labels like "OU=TECH_CLIENT" need to be transformed to "TECH_CLIENT".
            // Do not transform labels like CN=LDAP Group, OU=TECH_CLIENT
           int equals = label.indexOf('=');
           // The base node's label is the whole base DN, such as "DC=x,DC=y". That has more than
           // one '=', so it is kept as given.
           int nextEquals = label.indexOf('=', equals+1);
           if (equals > -1 && nextEquals == -1) {
               this.label = label.substring(equals+1);
           }

            this.DN = DN;
            this.isGroup = isGroup;
        }

        public String toString() {
            return label;
        }

        @Override
        public boolean equals(Object o) {
            // Nodes match by DN ignoring case. The unchecked cast means comparing with any other
            // type throws ClassCastException.
            return (DN.equalsIgnoreCase(((LDAPTreeNode) o).DN));
        }

        @Override
        public int hashCode() {
            return DN.hashCode();
        }

        @Override
        public boolean isChecked() {
            return selected;
        }

        @Override
        public void setChecked(boolean selected) {
            this.selected = selected;
        }

        @Override
        public boolean showCheckBox() {
            return isGroup;
        }

        @Override
        public int compareTo(LDAPTreeNode o) {
            // Sorting uses the displayed label, case-sensitively, not the DN.
            return label.compareTo(o.label);
        }
    }

    class LDAPGroupRenderer extends CheckedRenderer {
        public LDAPGroupRenderer() {
            // Selection colours follow the access tree style, with no selection border.
            setBackgroundSelectionColor(AccessStyle.TREE_SELECTION_COLOR);
            setTextSelectionColor(Color.WHITE);
            setBorderSelectionColor(null);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // Row 0 is the base node, since the root is hidden, and gets the server icon. Other
            // rows get the group icon when the inherited checkbox is visible and the folder icon
            // otherwise.
            if (row == 0) {
                setIcon(ImageLoader.getImageIcon(TechnicianIcons.AD_SERVER));
            } else {
                if (box.isVisible()) {
                    setIcon(ImageLoader.getImageIcon(TechnicianIcons.TECHNICIAN_GROUP));
                } else {
                    setIcon(ImageLoader.getImageIcon(TechnicianIcons.FOLDER));
                }

            }
            return c;
        }

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
        }
    }

}
