/*
 * Shows a technician's group memberships in a sorted three-column Swing table and lets the user
 * flip the member and admin flags by clicking. setGroups loads the rows into groupList, and the
 * table model reads them through sortWrapper, so row indexes in the renderer and in mouseReleased
 * follow the sorted order. A click on a check-box column changes the shared GroupMembership object
 * and passes it to AdminTechnicians. groupMemberCount is shared by the renderer and the click
 * handler so that, when forced, at least one membership stays checked.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.admin.GroupMembership;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.renderers.AlignTableCellRendererWrapper;
import utils.swing.renderers.BorderedTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.SortWrapper;

public class GroupTable extends MouseAdapter
{
  private final AdminTechnicians adminTechnicians;
  private JPanel              rootComponent = new JPanel(new BorderLayout());
  private SHJTable            groupsTable;
  private SimpleTableModel    groupsModel;
             /**
              * Holds rows in load order; the table only reads them through sortWrapper.
              */
             private SimpleList<GroupMembership> groupList = new SimpleList<GroupMembership>();
             private SortWrapper<GroupMembership> sortWrapper = new SortWrapper<GroupMembership>(groupList, new Comparator<GroupMembership> ()
                             {
               public int compare(GroupMembership o1, GroupMembership o2)
               {
                 // Names are lowercased before comparing, so "beta" sorts after "Alpha" rather
                 // than by raw character case.
                 return o1.getGroupName().toLowerCase().compareTo(o2.getGroupName().toLowerCase());
               }
                 });

  /**
   * When true, the last remaining membership can't be removed; both the renderer and mouseReleased
   * check it.
   */
  private boolean forceSelection = false;
  
  /**
   * Number of rows whose member flag is set, kept current on each click so the renderer can spot
   * the single-membership case without scanning.
   */
  private int groupMemberCount = 0;

  public GroupTable(AdminTechnicians adminTechnicians)
  {
    this.adminTechnicians = adminTechnicians;
    initUI();
  }

  public void forceAtLeastOneGroupSelected()
  {
    this.forceSelection = true;
  }
  
  public boolean isForceAtLeastOneGroupSelected()
  {
    return forceSelection;
  }
  
  public void setEnabled(boolean enabled)
  {
    groupsTable.setEnabled(enabled);
  }
  
  public JPanel getRootComponent()
  {
    return rootComponent;
  }

  public void setGroups(GroupMembership[] groups)
  {
    // Recounted from scratch on each load; for example, three groups with two members give 2.
    groupMemberCount = 0;
    for(GroupMembership membership : groups)
    {
      if(membership.isMember()) groupMemberCount++;
    }
    groupList.startBatch();
    try
    {
      while(groupList.size() > groups.length) groupList.remove(groupList.size() - 1);
      for(int i = 0; i < groups.length; i++)
      {
        if(i < groupList.size()) groupList.set(i, groups[i]);
        else groupList.add(groups[i]);        
      }
    }
    finally
    {
      groupList.endBatch();
    }
    rootComponent.repaint();
  }

  public void initUI()
  {
    // Column 0 reads getGroupName; columns 1 and 2 have an empty accessor, and the renderer casts
    // their values to GroupMembership.
    TableStructure ts = TableStructure.createTableStructure(GroupMembership.class, new String[] {
        "getGroupName", "", "" }, new String[] { Language.get("ADMIN_GROUP_NAME"), Language.get("GROUP_MEMBER"),
        Language.get("GROUP_ADMIN") });
    ts.setMinWidths(QuaneVikLookAndFeel.scale(new int[] { 100, 100, 100 }));
    ts.setMaxWidths(new int[] { -1, QuaneVikLookAndFeel.scale(100), QuaneVikLookAndFeel.scale(100) });
    // 2 and 0 are SwingConstants.LEFT and CENTER: the name is left-aligned and the check boxes
    // centred, matching the header alignment below.
    ts.setAlignment(new int[] { 2, 0, 0 });

    groupsModel = new SimpleTableModel(sortWrapper, ts);
    groupsTable = new SHJTable();
    groupsTable.setRowHeight(QuaneVikLookAndFeel.scale(30));
    groupsTable.addMouseListener(this);
    groupsModel.assignToTable(groupsTable);
    TableCellRenderer renderer = new GroupTableRenderer();
    groupsTable.setDefaultRenderer(Object.class, renderer);
    groupsTable.setDefaultRenderer(Boolean.class, renderer);

    // Only the Object renderer gets the padding border; the Boolean renderer set above stays
    // unwrapped.
    renderer = new BorderedTableCellRendererWrapper(groupsTable.getDefaultRenderer(Object.class),
        SHBorderFactory.createEmptyBorder(4,5,4,0));
    groupsTable.setDefaultRenderer(Object.class, renderer);
    
    TableCellRenderer headerRenderer = groupsTable.getTableHeader().getDefaultRenderer();
    headerRenderer = new BorderedTableCellRendererWrapper(
          new AlignTableCellRendererWrapper(headerRenderer, new int[] { 2, 0, 0 }));
    groupsTable.getTableHeader().setDefaultRenderer(headerRenderer);

    ts.initTableDimensions(groupsTable);

    JScrollPane tableScroller = new JScrollPane(groupsTable);

    rootComponent.add(tableScroller, BorderLayout.CENTER);
  }

  class GroupTableRenderer extends DefaultTableCellRenderer
  {
    /**
     * One check box is reused for every cell, so state from the previous cell must be reset first,
     * which is why setEnabled(true) precedes the column checks.
     */
    private JCheckBox checkBox = new JCheckBox();

    public GroupTableRenderer()
    {
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      checkBox.setEnabled(true);
      if (column == 0) return label;
      else if (column == 1)
      {
        System.out.println(value);
        checkBox.setSelected(((GroupMembership) value).isMember());
        // Example: forced selection with one membership left disables that row's box, so it shows
        // as fixed.
        if(checkBox.isSelected() && groupMemberCount == 1 && forceSelection)
        {
          // the only remaining membership can't be deselected
          checkBox.setEnabled(false);
        }
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        checkBox.setBackground(label.getBackground());
      }
      else if (column == 2)
      {
        checkBox.setSelected(((GroupMembership)value).isAdmin());
        checkBox.setBackground(label.getBackground());
      }
      return checkBox;
    }
  }

  @Override
  public void mouseReleased(MouseEvent event)
  {
    if(!groupsTable.isEnabled()) return;
    // Both indexes are view positions, and the row indexes into sortWrapper, the same list the
    // model displays.
    int row = groupsTable.rowAtPoint(event.getPoint());
    int col = groupsTable.columnAtPoint(event.getPoint());

      GroupMembership member = sortWrapper.get(row);
      if(col == 1 || col == 2)
      {
        // toggle value
        if(col == 1)
        {
          // The count moves first and is then checked: with forced selection and a count of 1,
          // unchecking drops it to 0, the change is refused and the count returns to 1.
          boolean newState = !member.isMember();
          if(newState) groupMemberCount++;
          else groupMemberCount--;

          if(!forceSelection || groupMemberCount > 0)
          {
            member.setIsMember(newState);
            // The whole table is repainted because crossing a count of 1 changes which boxes are
            // enabled in other rows.
            if(forceSelection) rootComponent.repaint();
          }
          else groupMemberCount++; // change rejected, restore the count
        } else member.setIsAdmin(!member.isAdmin());

        // The changed object goes to AdminTechnicians; afterwards only the clicked cell is
        // repainted.
        adminTechnicians.updateTechnicianGroupMembership(member);
        Rectangle cell = groupsTable.getCellRect(row, col, false);
        groupsTable.repaint(cell);
      }
  }
}
