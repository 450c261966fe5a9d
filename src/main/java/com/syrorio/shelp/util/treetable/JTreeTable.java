package com.syrorio.shelp.util.treetable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A table whose rows are the visible nodes of a tree: the column of class TreeTableModel draws
 * the tree (with its handles; clicks there expand and collapse), the other columns show the
 * node values. Selecting table rows selects the same nodes in the tree.
 */
public class JTreeTable extends JTable {
	protected final TreeTableCellRenderer tree;

	public JTreeTable(TreeTableModel treeTableModel) {
		tree = new TreeTableCellRenderer(treeTableModel);
		super.setModel(new TreeTableModelAdapter(treeTableModel, tree));
		setDefaultRenderer(TreeTableModel.class, tree);
		setShowGrid(false);
		tree.setRowHeight(getRowHeight());

		getSelectionModel().addListSelectionListener(e -> {
			if (e.getValueIsAdjusting()) return;
			tree.clearSelection();
			for (int row : getSelectedRows()) tree.addSelectionPath(tree.getPathForRow(row));
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int column = columnAtPoint(e.getPoint());
				if (column < 0 || getColumnClass(column) != TreeTableModel.class) return;
				Rectangle cell = getCellRect(0, column, true);
				tree.dispatchEvent(new MouseEvent(tree, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX() - cell.x, e.getY(), e.getClickCount(), e.isPopupTrigger()));
			}
		});
	}

	public JTree getTree() {
		return tree;
	}

	/** Sets how the nodes are drawn in the tree column. */
	public void setCellRenderer(TreeCellRenderer renderer) {
		tree.setCellRenderer(renderer);
	}

	@Override
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		if (tree != null) tree.setRowHeight(rowHeight);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return getColumnClass(column) != TreeTableModel.class && super.isCellEditable(row, column);
	}

	/** The tree, drawn one row at a time into the tree column. */
	protected class TreeTableCellRenderer extends JTree implements TableCellRenderer {
		private int visibleRow;

		TreeTableCellRenderer(TreeTableModel model) {
			super(model);
		}

		@Override
		public void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, 0, w, JTreeTable.this.getHeight());
		}

		@Override
		public void paint(Graphics g) {
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			visibleRow = row;
			return this;
		}
	}

	/** The tree's visible nodes as table rows. */
	private static class TreeTableModelAdapter extends AbstractTableModel {
		private final TreeTableModel model;
		private final JTree tree;

		TreeTableModelAdapter(TreeTableModel model, JTree tree) {
			this.model = model;
			this.tree = tree;
			tree.addTreeExpansionListener(new TreeExpansionListener() {
				public void treeExpanded(TreeExpansionEvent e) { changed(); }
				public void treeCollapsed(TreeExpansionEvent e) { changed(); }
			});
			// Later, so that the tree has taken the change in first.
			model.addTreeModelListener(new TreeModelListener() {
				public void treeNodesChanged(TreeModelEvent e) { changed(); }
				public void treeNodesInserted(TreeModelEvent e) { changed(); }
				public void treeNodesRemoved(TreeModelEvent e) { changed(); }
				public void treeStructureChanged(TreeModelEvent e) { changed(); }
			});
		}

		private void changed() {
			SwingUtilities.invokeLater(this::fireTableDataChanged);
		}

		private Object nodeForRow(int row) {
			TreePath path = tree.getPathForRow(row);
			return path == null ? null : path.getLastPathComponent();
		}

		public int getColumnCount() { return model.getColumnCount(); }

		public String getColumnName(int column) { return model.getColumnName(column); }

		public Class getColumnClass(int column) { return model.getColumnClass(column); }

		public int getRowCount() { return tree.getRowCount(); }

		public Object getValueAt(int row, int column) {
			Object node = nodeForRow(row);
			return node == null ? null : model.getValueAt(node, column);
		}

		public boolean isCellEditable(int row, int column) {
			Object node = nodeForRow(row);
			return node != null && model.isCellEditable(node, column);
		}

		public void setValueAt(Object value, int row, int column) {
			Object node = nodeForRow(row);
			if (node != null) model.setValueAt(value, node, column);
		}
	}
}
