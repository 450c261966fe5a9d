package com.syrorio.sdesktop.client.gui.diag;

import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.MSG;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import valriza.message.Message;

/**
 * Browses the Windows registry of the remote machine: each key's children are fetched
 * (COMMAND_REG_GETCHILDREN) when the key is opened. Only shown when the remote machine runs
 * Windows.
 */
public class RegistryPanel extends javax.swing.JPanel implements MSG {

	private static final String[] ROOTS = { "HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE", "HKEY_USERS", "HKEY_CURRENT_CONFIG" };

	private final ClientController con;
	private final DefaultMutableTreeNode top = new DefaultMutableTreeNode("Registry");
	private final DefaultTreeModel model = new DefaultTreeModel(top);
	private final JTree tree = new JTree(model);
	private boolean controlEnabled;

	public RegistryPanel(ClientController con) {
		super(new BorderLayout());
		this.con = con;
		add(new JScrollPane(tree), BorderLayout.CENTER);
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) {
				fetch((DefaultMutableTreeNode) e.getPath().getLastPathComponent());
			}

			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});
	}

	public void connectedToWindows() {
		for (String root : ROOTS) {
			DefaultMutableTreeNode n = new DefaultMutableTreeNode(root);
			n.add(new DefaultMutableTreeNode("..."));
			top.add(n);
		}
		model.reload();
	}

	private void fetch(final DefaultMutableTreeNode node) {
		if (node == top || con == null)
			return;
		Object[] path = node.getUserObjectPath();
		StringBuilder key = new StringBuilder();
		for (int i = 2; i < path.length; i++)
			key.append(i > 2 ? "\\" : "").append(path[i]);
		Message m = new Message(COMMAND_REG_GETCHILDREN);
		m.append(String.valueOf(path[1]));
		m.append(key.toString());
		con.doAsyncRemoteCommand(r -> SwingUtilities.invokeLater(() -> {
			node.removeAllChildren();
			if (r.getType() == COMMAND_REG_GETCHILDREN) {
				for (int i = 0; i < r.length(); i++) {
					DefaultMutableTreeNode child = new DefaultMutableTreeNode(r.getAsString(i));
					child.add(new DefaultMutableTreeNode("..."));
					node.add(child);
				}
			}
			model.nodeStructureChanged(node);
		}), m);
	}

	public void setControlEnabled(boolean enabled) {
		controlEnabled = enabled;
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		tree.setEnabled(enabled);
	}
}
