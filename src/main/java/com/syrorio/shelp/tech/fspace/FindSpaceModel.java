package com.syrorio.shelp.tech.fspace;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.treetable.TreeTableModel;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import valriza.message.Message;
import utils.message.MessageUtils;

/**
 * Each node is a Message holding the path at 0, the directory flag at 1, the size in MB at 2, and
 * its children from index 3 on.
 */
public class FindSpaceModel implements TreeTableModel {

  private static int columnCount = 2;
  public static int COL_SIZE = 0;
  public static int COL_NAME = 1;
  private static int attributeCount = 3;

  Message root;

  public FindSpaceModel(Message report) {
    try {
      report = MessageUtils.decompress(report);
    } catch (Exception e) {
      //keep the report as it is
    }
    // A type 0 report wraps the tree, whose root is its first element.
    if (report.getType() == 0) {
      root = report.getAsMessage(0);
    } else {
      root = report;
    }
  }

  public static String getName(Message node) {
    String path = getPath(node);//full path and name
    // Last segment after either separator, e.g. "C:\data\logs" gives "logs"; a trailing separator,
    // as in "C:\", leaves only blanks, so the whole path is returned.
    int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    if (index == -1) {
      return path;
    }
    String ret = path.substring(index + 1);
    if (ret.trim().length() == 0) {
      return path;
    }
    return ret;
  }

  public static String getPath(Message node) {
    return node.getAsString(0);//full path and name
  }

  public static boolean isDirectory(Message node) {
    return node.getAsBoolean(1);
  }

  public static int getSizeMBs(Message node) {
    return node.getAsInt(2);
  }

  @Override
  public int getColumnCount() {
    return columnCount;
  }

  @Override
  public String getColumnName(int column) {
    if (column == COL_SIZE) {
      return Language.get("SIZE");
    }
    if (column == COL_NAME) {
      return Language.get("NAME");
    }
    return "";
  }

  @Override
  public Class getColumnClass(int column) {
    if (column == 0) {
      return TreeTableModel.class;
    }
    return String.class;
  }

  @Override
  public Object getValueAt(Object node, int column) {
    Message msg = (Message) node;
    if (column == COL_SIZE) {
      return getSizeMBs(msg) + " MB";
    }
    if (column == COL_NAME) {
      return getName(msg);
    }
    return "";

  }

  @Override
  public boolean isCellEditable(Object node, int column) {
    return false;
  }

  @Override
  public void setValueAt(Object aValue, Object node, int column) {
    //do nothing
  }

  @Override
  public Object getRoot() {
    return root;
  }

  @Override
  public Object getChild(Object parent, int index) {
    Message msg = (Message) parent;
    Object child = msg.get(index + attributeCount);
    return child;
  }

  @Override
  public int getChildCount(Object parent) {
    Message msg = (Message) parent;
    // E.g. a node message of length 5 has 2 children, at indices 3 and 4.
    int childCount = msg.length() - attributeCount;
    return childCount;
  }

  @Override
  public boolean isLeaf(Object node) {

    boolean leaf = getChildCount(node) == 0;
    return leaf;
  }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
  }

  @Override
  public int getIndexOfChild(Object parent, Object child) {
    for (int i = 0; i < getChildCount(parent); i++) {
      Object compare = getChild(parent, i);
      // Matches by identity, not equals; -1 if absent.
      if (compare == child) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Nothing here changes the tree, so no listeners are kept and no events are fired.
   */
  @Override
  public void addTreeModelListener(TreeModelListener l) {
  }

  @Override
  public void removeTreeModelListener(TreeModelListener l) {
  }

}
