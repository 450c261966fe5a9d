package com.syrorio.shelp.tech.fspace;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.util.treetable.TreeTableModel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

import valriza.message.Message;

import utils.progtools.PrintingUtil;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.LinePanel;

/**
 * Manages display of FindSpaceModel
 *
 */
public class FSpaceTree extends BorderPanel {

  FindSpaceModel model;
  RootPaneContainer rpc;
  FSpaceTree.FSpaceListener listener;
  double max;
  final HashMap<Message, JComponent> buttons = new HashMap<>();

  public FSpaceTree(RootPaneContainer rpc, FindSpaceModel model, FSpaceListener listener) {
    this.model = model;
    this.rpc = rpc;
    this.listener = listener;
    init();
  }

  /**
   * Row cells are size, percent and name, matching columns 0, 1 and 2; the name column is the tree
   * column and takes almost all extra width.
   */
  class FSSpaceCellularTree extends CellularTree<Message> {

    public FSSpaceCellularTree(TreeTableModel model) {
      super(model);
    }

    @Override
    public void setRowHover(Message node, ArrayList<JComponent> row, boolean hoverOn) {
      // Only the hovered row shows its button panel.
      JComponent comp = buttons.get(node);
      comp.setVisible(hoverOn);
    }

    @Override
    public ArrayList<JComponent> makeRow(Message node) {
      ArrayList<JComponent> list = new ArrayList<>();

      String name = FindSpaceModel.getName(node);
      String path = FindSpaceModel.getPath(node);
      boolean directory = FindSpaceModel.isDirectory(node);

      String size = PrintingUtil.df0(FindSpaceModel.getSizeMBs(node)) + " MB";
      Icon ref = ImageLoader.getImageIcon(TechnicianIcons.TRASH);

      RowButton deleteButton = new RowButton(ImageLoader.getImageIcon(TechnicianIcons.TRASH));
      RowButton openButton = new RowButton(ImageLoader.getImageIcon(TechnicianIcons.FSPACE_OPEN));

      LinePanel gp = new LinePanel(1, false, false);
      gp.setGridLayoutSpacing(QuaneVikLookAndFeel.scale(4), 0);

      if (directory) {
        gp.add(openButton);
      }

      gp.add(deleteButton);

      gp.setVisible(false);

      deleteButton.addActionListener((ActionEvent e) -> {
        //test confirmation
        boolean ret = SHGlassOptionPane.showConfirmDialog(rpc, Language.get("CONFIRM_DELETE_REMOTE_MSG"), Language.get("DELETE"), ImageLoader.getImageIcon(TechnicianIcons.FTP_DELETE_WARNING), Language.get("DELETE"));
        if (ret) {
          System.out.println("[FSPane] Delete " + path);
          listener.deleteFileOrFolder(path, name, directory);

          // After a confirmed delete the row is disabled and its buttons removed, so it cannot be
          // acted on twice.
          for (JComponent comp : list) {
            comp.setEnabled(false);
          }
          gp.removeAll();
        }
      });

      openButton.addActionListener((ActionEvent e) -> {
        String path1 = FindSpaceModel.getPath(node);
        String name1 = FindSpaceModel.getPath(node);
        System.out.println("[FSPane] Goto " + path1);
        listener.openFolder(path1, name1, directory);
      });

      JLabel lname = new JLabel(name);
      if (FindSpaceModel.isDirectory(node)) {
        lname.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FOLDER));
      } else {
        lname.setIcon(ImageLoader.getImageIcon(TechnicianIcons.PLAIN_FILE));
      }

      // Share of the root size, e.g. 500 MB under a 2000 MB root gives 25. With a root of 0 MB the
      // division is not finite and the cast yields 0 or Integer.MAX_VALUE.
      int percent = (int) (100 / max * FindSpaceModel.getSizeMBs(node));
      JLabel lsize = new JLabel(size, SwingConstants.RIGHT);
      list.add(lsize);
      JLabel lpercent = new JLabel(percent + "%", SwingConstants.RIGHT);
      list.add(lpercent);

      BorderPanel bp = new BorderPanel() {
        @Override
        public Dimension getPreferredSize() {
          // Height follows the trash icon, not the buttons, so rows keep one height whether or not
          // the buttons are shown.
          return new Dimension(super.getPreferredSize().width, ref.getIconHeight() + QuaneVikLookAndFeel.scale(6));
        }

        @Override
        public void setEnabled(boolean enabled) {
          lname.setEnabled(enabled);
          deleteButton.setEnabled(enabled);
          openButton.setEnabled(enabled);
        }

      };
      bp.addCenter(lname);
      bp.addEast(gp);
      // A 1x1 preferred size keeps the name text from widening the column; width is left to the
      // column weights.
      bp.setPreferredSize(new Dimension(1, 1));

      buttons.put(node, gp);
      list.add(bp);

      return list;
    }

    @Override
    public int getTreeColumn() {
      return 2;
    }

    @Override
    public int getColumnCount() {
      return 3;
    }

    @Override
    public int getColumnWeight(int index) {
      if (index == 2) {
        return 100000;
      }
      return 1;
    }

    @Override
    public ScaledInsets getColumnSpacing(int index) {
      if (index == 0) {
        return new ScaledInsets(0, 0, 0, 15);
      }
      if (index == 1) {
        return new ScaledInsets(0, 0, 0, 15);
      }
      return null;
    }

  }

  void init() {
    // Must be set before the tree is built, because makeRow reads it from inside the CellularTree
    // constructor.
    max = FindSpaceModel.getSizeMBs((Message) model.getRoot());
    FSSpaceCellularTree tree = new FSSpaceCellularTree(model);
    addCenter(tree);

  }

  public interface FSpaceListener {

    public void openFolder(String folder, String displayname, boolean directory);

    public void deleteFileOrFolder(String location, String name, boolean directory);

  }

}
