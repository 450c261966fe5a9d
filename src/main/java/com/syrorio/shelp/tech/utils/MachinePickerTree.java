/*
 * Shows a Swing tree of machine groups and machines, optionally topped by a search field, where a
 * click in a row's left margin cycles that entry's state in a shared SimpleMachineFilter.
 * setMachineTreeModel wraps either a machine model, pruned to its available-machines group, or any
 * TreeModel in a FilterTreeModel that the search words narrow. PickerRenderer paints a checkbox or
 * a three-state icon left of each label from the filter's state, and mousePressed writes new
 * states back into the filter. showInDialog clears the search and places the tree's panel in a
 * glass dialog. A model must be set before setFilter or showInDialog, since both use filterModel.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.filters.SimpleMachineFilter;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.utils.filters.SimpleMachineFilterTreeModel;
import com.syrorio.shelp.tech.filters.simplemachinemodel.MachineGroupNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.MachineNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.SimpleMachineNode;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import utils.swing.SwingUtil;
import utils.swing.components.JSearchTextField;
import utils.swing.components.SHJTree;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHCheckBoxIcon;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class MachinePickerTree implements MessageFieldHandler.FilterListener, MouseListener
{
   /**
    * True cycles entries through null, TRUE and FALSE and draws state icons; false toggles between
    * null and TRUE and draws a checkbox.
    */
   private final boolean threeState;

   private AbstractTreeModel<MachineGroup, Machine> model;

   private FilterTreeModel filterModel;
   private SimpleMachineFilter machineStateFilter;
   private JPanel rootComponent;
   private JSearchTextField filterField;
   private SHJTree tree;
   private PickerRenderer renderer;
   /**
    * Current search words, or null when no search is active.
    */
   private String[] filter;

   /**
    * When false, no mouse listener and no search field are installed, so the tree only displays
    * states.
    */
   private final boolean allowPicking;
   /**
    * When false, the renderer reserves no left margin and draws no checkbox or state icon.
    */
   private boolean paintTicks = true;
   public JPanel getRootComponent()
   {
      return rootComponent;
   }

   /**
    * Read by PrunedTreeModel.getChildCount; when false only child groups are counted, so machines
    * are not listed.
    */
   private boolean showMachines = true;
   public MachinePickerTree(SimpleMachineFilter filter, boolean allowPicking, boolean threeState)
   {
      this.machineStateFilter = filter;
      this.threeState = threeState;
      this.allowPicking = allowPicking;
      initUI();
   }

   public void showMachines(boolean showMachines)
   {
      this.showMachines = showMachines;
   }

   public void setPaintTicks(boolean paintTicks)
   {
      this.paintTicks = paintTicks;
   }

   public void setMachineTreeModel(AbstractTreeModel<MachineGroup, Machine> model)
   {
      this.model = model;

      // The tree is rooted at the model's available-machines group rather than at the model's own
      // root.
      PrunedTreeModel prunedModel = new PrunedTreeModel(model, model.getAvailableMachinesGroup());
      this.filterModel = new FilterTreeModel(prunedModel);
      tree.setModel(filterModel);
   }

   public void setMachineTreeModel(TreeModel treeModel)
   {
      this.filterModel = new FilterTreeModel(treeModel);
      tree.setModel(this.filterModel);

      // getRowCount is re-read on each pass, and expanding a row adds its children as new rows, so
      // the loop keeps going until the whole tree is open.
      for (int i = 0; i < tree.getRowCount(); i++)
      {
         tree.expandRow(i);
      }
   }

   private void initUI()
   {
      renderer = new PickerRenderer();

      tree = new SHJTree(SHStyle.SELECTION_BACKGROUND);
      tree.setRootVisible(false);
      tree.setShowsRootHandles(true);
      tree.setCellRenderer(renderer);

      JScrollPane pane = new JScrollPane(tree);

      rootComponent = new JPanel(new BorderLayout());
      rootComponent.add(pane, BorderLayout.CENTER);
      // The scroll pane asks for almost no space, so the surrounding dialog's own size decides how
      // large the tree appears.
      pane.setPreferredSize(new Dimension(10, 10));

      if (allowPicking)
      {
         tree.addMouseListener(this);

         filterField = new JSearchTextField(Language.get("SEARCH_TREE_TEXT"));
         filterField.addIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"), true, true, "CLEAR");
         filterField.addIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), false, false, "SEARCH");
         filterField.setFilterListener(this);

         JPanel filterPanel = new JPanel(new GridLayout(1, 1));
         filterPanel.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR_LIGHT),
               SHBorderFactory.createEmptyBorder(5, 0, 5, 0)));
         filterPanel.add(filterField);
         SwingUtil.setHeight(filterField, QuaneVikLookAndFeel.scale(25));
         rootComponent.add(filterPanel, BorderLayout.NORTH);
      }
   }

   @Override
   public void setFilter(String filter, boolean immediately)
   {
      if (filter == null)
      {
         this.filter = null;
      }
      else
      {
         // Splits on each single whitespace character, so "pump  north" with two spaces becomes
         // "pump", "" and "north".
         this.filter = filter.split("\\s");
      }

      // filterModel is created only by setMachineTreeModel, so one of those overloads must run
      // before any search text arrives.
      filterModel.setFilters(this.filter);
   }

   /**
    * A single renderer serves every row: getTreeCellRendererComponent stores per-row state in
    * selected, threeStateIcon and dummyBox, and paintComponent reads that state, so the two must
    * run in that order for each cell.
    */
   class PickerRenderer extends DefaultTreeCellRenderer
   {
      private Icon groupIcon = ImageLoader.getImageIcon("images/svg/general/machine-group.svg,16");
      private Icon machineIcon = ImageLoader.getImageIcon("images/svg/technology/screen.svg,16");
      private Icon threeStateIcon;
      private JCheckBox dummyBox = new JCheckBox();
      private SHCheckBoxIcon checkBoxIcon = new SHCheckBoxIcon();
      /**
       * Serves both as the left margin reserved in paintComponent and as the extra width added in
       * getPreferredSize, keeping the two in step.
       */
      private int buffer = QuaneVikLookAndFeel.scale(25);
      public PickerRenderer()
      {
         setBackgroundSelectionColor(null);
         setBorderSelectionColor(null);
      }

      private boolean selected = false;
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus)
      {
         JLabel component = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
               hasFocus);

         // The icon and, for machines, the display text are chosen by the node's type.
         if ((value instanceof MachineGroup) || (value instanceof MachineGroupNode))
         {
            component.setIcon(groupIcon);
         }
         else if (value instanceof Machine)
         {
            component.setText(((Machine) value).getMachineName().getName());
            component.setIcon(machineIcon);
         }
         else if (value instanceof MachineNode)
         {
            component.setText(((MachineNode)value).getLeafName());
            component.setIcon(machineIcon);
         }
         else
         {
            component.setIcon(machineIcon);
         }

         // Saved so paintComponent knows whether this row is selected.
         selected = sel;
         if ((value instanceof Machine) || (value instanceof MachineGroup))
         {
            Boolean state;
            if (value instanceof Machine)
            {
              // Machines and groups take their state from the shared filter; null means the entry
              // is not picked.
              state = machineStateFilter.getStateFor((Machine) value, false);
            }
            else
            {
               state = machineStateFilter.getStateFor((MachineGroup) value, false);
            }

            if (threeState)
            {
               // With three states and picking allowed, null maps to the no-state icon, TRUE to
               // the ok icon and FALSE to the denied icon.
               if (allowPicking)
               {
                  if (state == null)
                  {
                     threeStateIcon = ImageLoader.getImageIcon(Icons.MACHINE_NONE);
                  }
                  else if (state == Boolean.TRUE)
                  {
                     threeStateIcon = ImageLoader.getImageIcon("images/svg/general/ok.svg,16");
                  }
                  else if (state == Boolean.FALSE)
                  {
                     threeStateIcon = ImageLoader.getImageIcon("images/svg/general/accessdenied.svg,16");
                  }
               }
            }
            else
            {
               // The hidden checkbox only carries the ticked flag for checkBoxIcon to paint; any
               // non-null state counts as ticked.
               dummyBox.setSelected(state != null);
            }
         }
         else if(value instanceof SimpleMachineNode)
         {
            // Nodes of a SimpleMachineFilterTreeModel carry their own state; TRUE and FALSE get
            // icons, and anything else leaves the margin empty.
            SimpleMachineNode mgn = (SimpleMachineNode)value;
            if (mgn.getState() == Boolean.TRUE)
            {
               threeStateIcon = ImageLoader.getImageIcon("images/svg/general/ok.svg,16");
            }
            else if (mgn.getState() == Boolean.FALSE)
            {
               threeStateIcon = ImageLoader.getImageIcon("images/svg/general/accessdenied.svg,16");
            }
            else
            {
               threeStateIcon = null;
            }
         }

         return component;
      }

      public Dimension getPreferredSize()
      {
         Dimension size = super.getPreferredSize();
         if (paintTicks && size != null)
         {
            // Widen by the left margin that paintComponent reserves for the state icon.
            size = new Dimension(size.width + buffer, size.height);
         }
         return size;
      }

      public void paintComponent(Graphics g)
      {
         if (!paintTicks)
         {
            super.paintComponent(g);
            return;
         }

         // Centres the icon vertically, e.g. a 24-pixel row with a 16-pixel icon gives y = 4.
         int y = (getHeight() - checkBoxIcon.getIconHeight()) / 2;

         // Shift the label right to leave room for the state icon on the left
         g.translate(buffer, 0);
         super.paintComponent(g);
         // Undoing the shift lets the state icon be drawn at x = 0, inside the reserved margin.
         g.translate(-buffer, 0);

         if(threeState)
         {
            if (threeStateIcon != null)
            {
               threeStateIcon.paintIcon(null, g, 0, y);
            }
         }
         else
         {
            checkBoxIcon.paintIcon(dummyBox, g, 0, y);
         }

         Graphics2D g2d = (Graphics2D) g;
         g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

         if (selected)
         {
            g2d.setColor(Color.WHITE);
         }
         else
         {
            g2d.setColor(AccessStyle.TREE_SELECTION_COLOR);
         }
      }
   }

   @Override
   public void mouseClicked(MouseEvent e)
   {
   }

   @Override
   public void mousePressed(MouseEvent e)
   {
      // Clicks outside any row give -1 and are ignored.
      int row = tree.getRowForLocation(e.getX(), e.getY());
      if (row == -1)
      {
         return;
      }

      TreePath path = tree.getPathForRow(row);
      Rectangle bounds = tree.getRowBounds(row);

      // Only clicks strictly inside the icon's width from the row's left edge toggle state; with
      // bounds.x 40 and a 16-pixel icon, x must lie between 41 and 55.
      if (e.getX() > bounds.x && e.getX() < bounds.x + renderer.checkBoxIcon.getIconWidth())
      {
         Object clickedObject = path.getLastPathComponent();

         Boolean currentState;
         // Tree elements and groups are passed to different filter overloads, so the node is cast
         // by its runtime type.
         if(clickedObject instanceof TreeElement)
         {
            currentState = machineStateFilter.getStateFor((TreeElement)clickedObject, false);
         }
         else
         {
            currentState = machineStateFilter.getStateFor((MachineGroup) clickedObject, false);
         }

         // Cycle to the next state: null -> TRUE -> FALSE -> null, or null <-> TRUE without three states
         if (threeState)
         {
            if (currentState == null)
            {
               currentState = Boolean.TRUE;
            }
            else if (currentState == Boolean.TRUE)
            {
               currentState = Boolean.FALSE;
            }
            else
            {
               currentState = null;
            }
         }
         else
         {
            if (currentState == null)
            {
               currentState = Boolean.TRUE;
            }
            else
            {
               currentState = null;
            }
         }

         if(clickedObject instanceof TreeElement)
         {
            // The new state is written back with the overload matching the node's type.
            machineStateFilter.set((TreeElement)clickedObject, currentState);
         }
         else
         {
            machineStateFilter.set((MachineGroup) clickedObject, currentState);
         }

         // Only the clicked row is repainted to show its new state.
         tree.repaint(tree.getRowBounds(row));

         // Marks the click as handled by the state toggle.
         e.consume();
      }
   }

   @Override
   public void mouseReleased(MouseEvent e)
   {

   }

   @Override
   public void mouseEntered(MouseEvent e)
   {

   }

   @Override
   public void mouseExited(MouseEvent e)
   {

   }

   public boolean containsIncludes()
   {
      // True once the filter holds any include; the panel uses this to choose between the plain
      // title and the empty text.
      return machineStateFilter.containsAnyIncludes();
   }

   public void showInDialog(RootPaneContainer rootPaneContainer) {
      // Any previous search is cleared so the dialog opens on the full tree.
      setFilter(null, true);
      // Passing false gives a dialog with a single Close button.
      new MachinePickerDialog(false).showDialog(rootPaneContainer);
   }

   public class MachinePickerDialog extends OKCancelDialogPanel
   {
      public MachinePickerDialog(boolean allowCancel)
      {
         // allowCancel true gives Select and Cancel buttons; false gives Close and no second
         // button.
         super(allowCancel ? Language.get("SELECT") : Language.get("CLOSE"), allowCancel ? Language.get("CANCEL") : null);

         JPanel contentPanel = getContentPanel();
         contentPanel.setPreferredSize(QuaneVikLookAndFeel.scale(new Dimension(500, 400)));
         FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
         setContent(panel);
      }

      protected JPanel getContentPanel()
      {
         JPanel userPanel = new JPanel(new GridLayout(1, 1));
         // The tree's one rootComponent is moved into this panel, and a Swing component has only
         // one parent, so a tree can appear in only one dialog at a time.
         userPanel.add(rootComponent);
         return userPanel;
      }

      public void showDialog(RootPaneContainer rpc)
      {
         AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rpc, 500, this);
         abstractGlassDialog.setTitle(Language.get("ACP_PICK_MACHINES"));
         abstractGlassDialog.showDialog();
      }
   }

   /**
    * Presents the subtree under prunedRoot, listing each group's child groups first and then its
    * machines; non-group nodes have no children.
    */
   class PrunedTreeModel implements TreeModel
   {
      private AbstractTreeModel<MachineGroup, Machine> delegate;
      private final MachineGroup prunedRoot;

      public PrunedTreeModel(AbstractTreeModel<MachineGroup, Machine> model, MachineGroup prunedRoot)
      {
         this.delegate = model;
         this.prunedRoot = prunedRoot;
      }

      @Override
      public Object getRoot()
      {
         return prunedRoot;
      }

      @Override
      public Object getChild(Object parent, int index)
      {
         if (parent instanceof MachineGroup)
         {
            MachineGroup machineGroup = (MachineGroup) parent;
            // Indexes past the child groups fall through to the machines, e.g. with 3 child
            // groups, index 4 returns machine 1.
            MachineGroup[] childGroups = delegate.getGroupsIn(machineGroup);
            if (index < childGroups.length)
            {
               return childGroups[index];
            }
            else
            {
               index -= childGroups.length;
               return machineGroup.getElements().get(index);
            }
         }
         return null;
      }

      @Override
      public int getChildCount(Object parent)
      {
         if (parent instanceof MachineGroup)
         {
            MachineGroup machineGroup = (MachineGroup) parent;
            MachineGroup[] childGroups = delegate.getGroupsIn(machineGroup);
            if(showMachines)
               return childGroups.length + machineGroup.getElementCount();
            else
               return childGroups.length;
         }
         return 0;
      }

      @Override
      public boolean isLeaf(Object node)
      {
         // Groups with nothing to show count as leaves, so empty groups get no expand handle.
         return getChildCount(node) == 0;
      }

      @Override
      public void valueForPathChanged(TreePath path, Object newValue)
      {
      }

      @Override
      public int getIndexOfChild(Object parent, Object child)
      {
         if (parent instanceof MachineGroup)
         {
            MachineGroup machineGroup = (MachineGroup) parent;
            if (child instanceof MachineGroup)
            {
               MachineGroup childGroup = (MachineGroup) child;
               return delegate.getIndexOf(childGroup);
            }
            else
            {
               // Machine positions are offset by the number of child groups, matching the order
               // used by getChild.
               return delegate.getChildGroupCount(machineGroup) + machineGroup.getElements().indexOf(child);
            }
         }
         return -1;
      }

      @Override
      public void addTreeModelListener(TreeModelListener l)
      {
      }

      @Override
      public void removeTreeModelListener(TreeModelListener l)
      {

      }
   }

   /**
    * Returns the path to the root for a selected group; returns null when nothing is selected or a
    * machine is selected.
    */
   public String[] getSelectedGroup() {
      Object lastcomponent = tree.getLastSelectedPathComponent();
      if(lastcomponent == null)
         return null;
      else
      {
         if(lastcomponent instanceof MachineGroup)
         {
            return SimpleMachineFilter.getPathToRootFor((MachineGroup)lastcomponent);
         }
      }
      return null;
   }

   /**
    * Fills a model with 10000 generated machines, shows an editable picker, and then shows a
    * read-only three-state tree built from the same filter.
    */
   public static void createTestDialog(RootPaneContainer rpc, boolean threeState) throws IOException
   {
      MachineTreeModel model = new MachineTreeModel();
      ArrayList<Machine> machines = new ArrayList<Machine>();
      for(int i = 0; i < 10000; i++)
         machines.add(Machine.createTestMachine());

      model.addElements(machines.toArray(new Machine[0]));

      MachinePickerTree tree = new MachinePickerTree(new SimpleMachineFilter(), true, threeState);
      tree.setMachineTreeModel(model);

      MachinePickerDialog mpd = tree.new MachinePickerDialog(false);
      mpd.showDialog(rpc);

      // The shared filter carries the picks from the first dialog into the second tree's model.
      SimpleMachineFilter filter = tree.machineStateFilter;
      SimpleMachineFilterTreeModel smpm = new SimpleMachineFilterTreeModel(filter, model);
      // allowPicking false gives this second tree no search field and no click toggling, so it
      // only displays the filter's states.
      tree = new MachinePickerTree(filter, false, true);
      tree.setMachineTreeModel(smpm);
      mpd = tree.new MachinePickerDialog(false);

      mpd.showDialog(rpc);
   }
}
