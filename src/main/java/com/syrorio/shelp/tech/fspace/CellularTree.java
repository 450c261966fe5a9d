package com.syrorio.shelp.tech.fspace;

import com.syrorio.shelp.util.treetable.TreeTableModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import utils.swing.GlobalEventListener;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.GbPanel;

/**
 * Tree laid out as a grid of components, one grid row per node in depth-first order; subclasses
 * supply the cells of each row.
 */
public abstract class CellularTree<T> extends BorderPanel implements GlobalEventListener.SwingEventHandler {

  int dent = QuaneVikLookAndFeel.scale(20);
  int margins = QuaneVikLookAndFeel.scale(2);
  int cols;
  GbPanel tree;
  TreeTableModel model;
  /**
   * Nodes are HashMap keys, so they must be distinct under equals and hashCode for each to keep
   * its own row and flag.
   */
  HashMap<T, ArrayList<JComponent>> rows = new HashMap<>();
  HashMap<T, Boolean> expanded = new HashMap();
  final Color defbg = UIManager.getColor("Table.background");
  final Color hoverbg = SHStyle.TABLE_ROW_BAND_COLOR;
  Object selectedNode;
  ArrayList<JComponent> selectedRow;

  /**
   * The abstract hooks run inside this constructor, before subclass fields are set, so they must
   * not depend on those fields.
   */
  public CellularTree(TreeTableModel model) {
    this.model = model;
    T root = (T) model.getRoot();
    cols = getColumnCount();
    tree = new GbPanel(new ScaledInsets(0, 0, 0, 0));
    fillTree(root, 0);
    tree.setOpaque(true);
    tree.setBackground(defbg);
    setVisible(root, true);
    {
      JPanel pad = new JPanel();
      pad.setOpaque(true);
      pad.setBackground(defbg);
      // Filler spanning all columns below the last row; its vertical weight, 10000 against 1 per
      // row, takes the spare height so rows stay at the top.
      tree.add(pad, 0, absRow, cols, 1, 1, 10000, 10, 1);
      pad.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
          doHover(null, null);
        }
      });
    }

    addCenter(tree);

    setExpanded(root, true);

    GlobalEventListener.registerMouseExitListener(this, this);
    GlobalEventListener.registerMouseEnterListener(this, this);

  }

  @Override
  public void mouseExited(JComponent jc) {
    // Moves between cells of this tree are left to the cells' own listeners.
    if (SwingUtilities.isDescendingFrom(jc, this)) {
      //ignore
    } else {
      doHover(null, null);
    }

  }

  @Override
  public void mouseNear(JComponent jc, int i) {
    //ignore
  }

  @Override
  public void mouseEntered(JComponent jc) {
    //ignore
  }

  private void doHover(Object node, ArrayList<JComponent> row) {
    if (selectedNode == node) {
      return;
    }
    if (selectedNode != null) {
      setRowHover((T) selectedNode, selectedRow, false);
      for (JComponent comp : selectedRow) {
        comp.setBackground(defbg);
        comp.repaint();
      }
    }
    if (node != null) {
      setRowHover((T) node, row, true);
      for (JComponent comp : row) {
        comp.setBackground(hoverbg);
        comp.repaint();
      }
    }
    selectedNode = node;
    selectedRow = row;
  }

  @Override
  public void paint(Graphics g) {
    super.paint(g);
  }

  /**
   * Field initialisers run before the constructor body, so this is 0 when fillTree starts.
   */
  int absRow = 0;

  private void fillTree(T node, int indent) {
    // makeRow must return at least cols components.
    ArrayList<JComponent> row = makeRow(node);
    rows.put(node, row);
    for (int i = 0; i < cols; i++) {
      JComponent comp = row.get(i);
      comp.setOpaque(true);
      comp.setBackground(defbg);
      comp.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          setExpanded(node, !expanded.get(node));
        }

        @Override
        public void mouseEntered(MouseEvent e) {
          doHover(node, row);
        }
      });
      int columnWeight = getColumnWeight(i);
      int anchor = GridBagConstraints.CENTER;
      int fill = GridBagConstraints.BOTH;
      Insets insets = new Insets(margins, margins, margins, margins);
      {
        if (i == getTreeColumn()) {
          // The indent replaces the left margin, e.g. depth 3 gives 3 * dent, 60 before scaling;
          // column spacing is added on top.
          insets.left = dent * indent;
        }
        Insets add = getColumnSpacing(i);
        if (add != null) {
          insets.top += add.top;
          insets.bottom += add.bottom;
          insets.left += add.left;
          insets.right += add.right;
        }
      }
      tree.add(comp, i, absRow, 1, 1, columnWeight, 1, anchor, fill);
      comp.setBorder(new EmptyBorder(insets));
    }
    absRow++;
    int count = model.getChildCount(node);
    for (int i = 0; i < count; i++) {
      T child = (T) model.getChild(node, i);
      fillTree(child, indent + 1);
    }
    // Must precede setVisible, which unboxes this node's flag.
    expanded.put(node, Boolean.FALSE);
    setVisible(node, false);

  }

  public abstract ArrayList<JComponent> makeRow(T node);

  public abstract int getColumnCount();

  public abstract int getColumnWeight(int column);

  public abstract int getTreeColumn();

  public abstract ScaledInsets getColumnSpacing(int column);

  public abstract void setRowHover(T node, ArrayList<JComponent> row, boolean hoverOn);

  /**
   * Toggles direct children only; deeper rows follow only where their own node is expanded, so a
   * collapsed branch reopens as it was.
   */
  public void setExpanded(T node, boolean b) {
    int children = model.getChildCount(node);
    for (int i = 0; i < children; i++) {
      T child = (T) model.getChild(node, i);
      setVisible(child, b);
    }
    expanded.put(node, b);
  }

  private void setVisible(T node, boolean vis) {
    ArrayList<JComponent> list = rows.get(node);
    for (JComponent comp : list) {
      comp.setVisible(vis);
    }
    if (expanded.get(node)) {
      int children = model.getChildCount(node);
      for (int i = 0; i < children; i++) {
        T child = (T) model.getChild(node, i);
        setVisible(child, vis);
      }
    }
  }

}
