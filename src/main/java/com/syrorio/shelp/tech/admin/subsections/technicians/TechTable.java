/*
 * Shows the technician list as a searchable table with add and configure buttons above it.
 * Technicians held in techniciansList pass through a sort wrapper (login ignoring case, then user
 * ID) and a filter wrapper (anonymous users, then search text) before SimpleTableModel shows them.
 * Every table row index therefore refers to filterWrapper, not to the base list. Search typing is
 * deferred: setFilter only stores the text and queues the saver, and performSave applies it later.
 * Table selection events go to the AdminTechnicians listener, which the add button also asks to
 * create technicians.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import static utils.swing.customlaf.QuaneVikLookAndFeel.scale;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.tech.utils.SummaryBlobLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import utils.progtools.DataUtil;
import utils.progtools.SaverUtil;
import utils.string.HexData;
import utils.swing.components.JSearchTextField;
import utils.swing.components.JSmartPopupMenu;
import utils.swing.components.SHJTable;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.images.ImageLoader;
import utils.swing.renderers.AlignTableCellRendererWrapper;
import utils.swing.renderers.BorderedTableCellRendererWrapper;
import utils.swing.simplelist.EventList;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.SortWrapper;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

public class TechTable extends MouseAdapter implements MessageFieldHandler.FilterListener, SaverUtil.SaveListener, ActionListener
{
   /**
    * Gets the table's selection events and handles the add button. It may be null, as main passes
    * it, and then the add button builds a placeholder technician itself.
    */
   private final AdminTechnicians selectionListener;
   
   private JPanel rootComponent = new JPanel(new BorderLayout());
 
   private JSearchTextField searchTextField;
   
   private JButton addTechnician          = new JButton( Language.get("ADD_TECH"), ImageLoader.getImageIcon("images/svg/general/add.svg,16") );
   private JButton configureButton        = new JButton( ImageLoader.getImageIcon("images/svg/general/gear.svg,16") );
   
   /**
    * Used only by mouseReleased to work out which group label lies under a click. The renderer
    * keeps its own GroupsPanel for painting.
    */
   private GroupsPanel panel = new GroupsPanel();

   private SHJTable             techniciansTable;
   private SimpleTableModel     tableModel;
   /**
    * Unsorted, unfiltered base list; every add, set and remove goes here, and the wrappers above
    * it follow.
    */
   SimpleList<TechUser> techniciansList = new SimpleList<>();
   /**
    * Orders by login ignoring case, so "alice" sorts before "Bob". Two equal logins fall back to
    * comparing user IDs.
    */
   private SortWrapper<TechUser>    sortWrapper = new SortWrapper<>(techniciansList, new Comparator<TechUser>() 
   {

      public int compare(TechUser o1, TechUser o2) 
      {
         int ret = o1.getLogin().toLowerCase().compareTo(o2.getLogin().toLowerCase());
         if (ret != 0)
         {
            return ret;
         }
         return DataUtil.compare(o1.getUserID(), o2.getUserID());
      }
   });
   
   /**
    * The sorted and filtered view that the table model reads, so selected or clicked rows must be
    * looked up here.
    */
   private TechFilterWrapper filterWrapper = new TechFilterWrapper(sortWrapper);
   
   private TableCellRenderer technicianRenderer;
   /**
    * Calls performSave on this table when a queued save runs, which is how search text reaches the
    * filter.
    */
   private final SaverUtil deferredFilterSetter = new SaverUtil("Technician Table Filter Setter", 500, this, false);
   /**
    * Newest search text, held until performSave applies it.
    */
   private String lastFilter;
   
   public TechTable(AdminTechnicians selectionListener)
   {
      this.selectionListener = selectionListener;
      initUI();
   }
   
   private void initUI()
   {
      // Columns 2 to 5 name no getter, yet the renderer casts their cell values to TechUser, so
      // those columns must hand over the whole technician.
      TableStructure ts = TableStructure.createTableStructure(TechUser.class, new String[]
         {
            "getDefaultName", "getLogin", "", "", "", ""
         }, new String[]
         {
            Language.get("NAME"), Language.get("LOGIN"), Language.get("ADMIN_TECH_GROUPS"),"","",""
         });
      
      // The three icon columns get scale(24) as both minimum and maximum width, so they stay fixed
      // while the first three columns stretch.
      ts.setMinWidths(scale(new int[] {50, 50, 100, 24, 24, 24}));
      ts.setMaxWidths(new int[] {-1,-1,-1, scale(24), scale(24), scale(24)});
      ts.setAlignment(new int[] {SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.LEFT, SwingConstants.CENTER,SwingConstants.CENTER,SwingConstants.CENTER});
      
      tableModel = new SimpleTableModel(filterWrapper, ts);
      techniciansTable = new SHJTable();
      
      techniciansTable.setRowHeight(scale(30));
      techniciansTable.getSelectionModel().addListSelectionListener(selectionListener);
      
      // COMPLETE TABLE ADDING PROCESS
      tableModel.assignToTable(techniciansTable);
      
      // One TechTableRenderer serves both Object and Boolean cells. Only the Object renderer is
      // then wrapped with padding, so the wrapper must read the default after this renderer has
      // been set.
      TechTableRenderer renderer = new TechTableRenderer();
      techniciansTable.setDefaultRenderer(Object.class, renderer);
      techniciansTable.setDefaultRenderer(Boolean.class, renderer);

      technicianRenderer = new BorderedTableCellRendererWrapper(techniciansTable.getDefaultRenderer(Object.class),
            SHBorderFactory.createEmptyBorder(4,5,4,0));
      techniciansTable.setDefaultRenderer(Object.class, technicianRenderer);
      
      TableCellRenderer headerRenderer = techniciansTable.getTableHeader().getDefaultRenderer();
      // Header cells are aligned left with the same border wrapper, so titles line up with the
      // padded cell text.
      headerRenderer = new BorderedTableCellRendererWrapper(new AlignTableCellRendererWrapper(headerRenderer, SwingConstants.LEFT));
      techniciansTable.getTableHeader().setDefaultRenderer(headerRenderer);
      
      // Runs after the renderers are in place, applying the widths set on the structure above.
      ts.initTableDimensions(techniciansTable);

      searchTextField = new JSearchTextField( Language.get("SEARCH_TREE_TEXT"));
      searchTextField.addIcon( ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"), true, true, "CLEAR");
      searchTextField.addIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), false, false, "SEARCH");
      searchTextField.setFilterListener(this);
      
      JScrollPane tableScroller = new JScrollPane(techniciansTable);
      tableScroller.setBorder(SHBorderFactory.createEmptyBorder());
      
      int buffer = scale(10);
      
      JPanel paddedPanel = new JPanel(new BorderLayout(buffer,buffer));
      paddedPanel.add(searchTextField, BorderLayout.CENTER);
      
      JPanel buttons = new JPanel(new BorderLayout(buffer/2,buffer));
      
      buttons.add(addTechnician, BorderLayout.WEST);
      buttons.add(configureButton, BorderLayout.EAST);
      
      paddedPanel.add(buttons, BorderLayout.EAST);
      
      paddedPanel.setBorder( SHBorderFactory.createEmptyBorder(buffer,buffer,buffer,buffer) );
      
      addTechnician.addActionListener(this);
      configureButton.addActionListener(this);
      
      rootComponent.add(paddedPanel, BorderLayout.NORTH);
      rootComponent.add(tableScroller, BorderLayout.CENTER);
   }
 
   /**
    * Switches the filter to ignore case and stores the text. queueSave then arranges the
    * performSave call that applies it.
    */
   public void setFilter(String filter, boolean immediately)
   {
      filterWrapper.setCaseSensitive(false);
      lastFilter = filter;
      deferredFilterSetter.queueSave();
   }
   
   public void valueChanged(ListSelectionEvent e)
   {

   }
 
   @Override
   public void mouseReleased(MouseEvent event)
   {
      // Row and column come from the click point, and the row is an index into filterWrapper.
      int row = techniciansTable.rowAtPoint(event.getPoint());
      int col = techniciansTable.columnAtPoint(event.getPoint());
      
      TechUser user = filterWrapper.get(row);
      
      // Technicians with no groups have nothing to hit in the groups column.
      if (   user.getGroups() == null
          || user.getGroups().length == 0)
      {
         return;
      }
      
      if (   col == 2)
      {
         TableColumn column = techniciansTable.getColumnModel().getColumn(col);
         
         // Adds up the widths of the columns left of the groups column to turn the click x into an
         // offset inside it. With widths 120 and 90, a click at x=250 lands 40 pixels into the
         // column.
         int leftX = 0;
         for (int i=0; i<col; i++)
         {
            leftX += techniciansTable.getColumnModel().getColumn(i).getWidth();
         }
         
         int groupX = 0;
         int groupW = 0;
         // Loads this user's groups so labelWidths matches the row's labels before the hit test.
         panel.setTechGroups(user.getGroups());
         
         int group = panel.getGroupAtX(event.getX()-leftX);
         
         if (group < 0)
         {
            return;
         }
      }
   }

   public void performSave()
   {
      // Runs when the saver fires, after setFilter has stored the newest text.
      filterWrapper.setFilterText(lastFilter); 
   }
   
   public JPanel getRootComponent()
   {
      return rootComponent;
   }
   
   /**
    * Lays out one rounded label per group in a left-aligned flow. Labels are kept and reused,
    * never removed; spare ones are hidden and given width 0.
    */
   public static class GroupsPanel extends JPanel
   {
      private ArrayList<SummaryBlobLabel>    labels      = new ArrayList<>();
      private ArrayList<Integer>             labelWidths = new ArrayList<>();
      private Color                          backgroundColour;
      
      public GroupsPanel()
      {
         super( new ScaledFlowLayout(FlowLayout.LEFT, scale(5), 0));
      }
      
      /**
       * Only stores the colour; setTechGroups applies it, so call this first. Until it is called
       * the colour is null.
       */
      public void setBlue(boolean blue)
      {
         if (blue)
         {
            backgroundColour = SHStyle.PANEL_BACKGROUND_BLUE;
         }
         else
         {
            backgroundColour = SHStyle.PANEL_BACKGROUND_GREEN;
         }
      }
      
      /**
       * Reuses label i when it exists and creates it when i equals the list size. With three
       * labels held and two groups, labels 0 and 1 are refilled and label 2 is hidden.
       */
      public void setTechGroups(TechGroup[] groups)
      {
         for (int i=0; i<groups.length; i++)
         {
            SummaryBlobLabel label;
            if (i==labels.size())
            {
               label = new SummaryBlobLabel("", null, backgroundColour);
               label.setBuffer(scale(5), scale(3));
               labels.add(label);
               
               add(label);
               labelWidths.add(0);
            }
            else
            {
               label = labels.get(i);
            }
            
            label.setColor(backgroundColour);
            label.setBackground( getBackground() );
            label.setText(groups[i].toString());
            
            // The preferred width is stored so getGroupAtX can hit-test without the panel ever
            // being laid out.
            labelWidths.set(i, label.getPreferredSize().width);
            
            label.setVisible(true);
         }
         
         for (int i=groups.length; i<labels.size(); i++)
         {
            labels.get(i).setVisible(false);
            labelWidths.set(i,0);
         }
      }
      
      /**
       * Walks the stored widths from the left and returns the label containing x, excluding edges.
       * With widths 40 and 60, x=30 gives 0, x=70 gives 1, and x=40 gives -1.
       */
      public int getGroupAtX(int x)
      {
         if (x < 0)
         {
            return -1;
         }
         
         int left = 0;
         
         for (int i=0; i<labelWidths.size(); i++)
         {
            if (   left < x
                && left + labelWidths.get(i) > x )
            {
               return i;
            }
            
            left += labelWidths.get(i);
         }
         
         return -1;
      }
   }
   
   /**
    * A single GroupsPanel serves every groups cell, refilled each time a cell is painted.
    */
   class TechTableRenderer extends DefaultTableCellRenderer
   {
      GroupsPanel       panel = new GroupsPanel();

      @Override
      public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) 
      {
         JLabel label = (JLabel) super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
         TechUser user;
         TechGroup[] groups;
         
         switch (column)
         {
         case 2:
            user = (TechUser) value;
            groups = user.getGroups();
            
            // Blue marks a non-anonymous technician and green an anonymous one. Copying the
            // label's background keeps selection highlighting visible behind the group labels.
            if (   groups.length > 0)
            {
               panel.setBlue( !user.isAnonymous() );
               panel.setBackground( label.getBackground() );
               panel.setTechGroups(groups);
               
               return panel;
            }
            
            // With no groups, the text is blanked so the technician object's own text is not
            // shown.
            setText("");
            
            break;
            
         // Columns 3 to 5 show only an icon: a lock for a disabled account, a key when local
         // logins are allowed, and a cube for app-profile-only accounts. The icon is reset
         // otherwise because this label is reused for every cell.
         case 3: 
            label.setText("");
            user = (TechUser) value;
            
            if (!user.isAccountEnabled())
            {
               label.setIcon(ImageLoader.getImageIconDisabled("images/svg/general/lock.svg,16"));
            }
            else
            {
               label.setIcon(null);
            }
            break;
            
         case 4: 
            label.setText("");
            user = (TechUser) value;
            
            if (user.allowLocallyAuthenticatedLogins())
            {
               label.setIcon(ImageLoader.getImageIconDisabled("images/svg/security/key.svg,16"));
            }
            else
            {
               label.setIcon(null);
            }
            break;
            
         case 5: 
            label.setText("");
            user = (TechUser) value;
            
            if (user.isForAppProfilesOnly())
            {
               label.setIcon(ImageLoader.getImageIconDisabled("images/svg/general/cube.svg,16"));
            }
            else
            {
               label.setIcon(null);
            }
            break;
            
         // Clears any icon left on the shared label by an earlier icon column.
         default:
            setIcon(null);
            break;
         }
         
         return label;
      }
   }
   
   /**
    * Calls from other threads are reposted to the Swing event thread. The list is then trimmed
    * from the end and overwritten in place, all inside one batch. A list of 5 given 3 technicians
    * loses indices 4 and 3, then has indices 0 to 2 replaced.
    */
   public void setTechnicians(final TechUser[] technicians)
   {
      if (!SwingUtilities.isEventDispatchThread())
      {
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               setTechnicians(technicians);
            }
         });
         
         return;
      }
      
      techniciansList.startBatch();
      try
      {
         int size = techniciansList.size();
         while (size > technicians.length)
         {
            techniciansList.remove(--size);
         }
         
         for (int i=0; i<technicians.length; i++)
         {
            TechUser tech = technicians[i];
            
            if (techniciansList.size() > i)
            {
               techniciansList.set(i,tech);
            }
            else
            {
               techniciansList.add(tech);
            }
         }
      }
      finally
      {
         techniciansList.endBatch();
      }
   }
   
   /**
    * Returns the base list, so the order is unsorted and includes technicians hidden by the
    * filter.
    */
   public TechUser[] getTechnicians()
   {
      return techniciansList.toArray(new TechUser[0]);
   }
   
   /**
    * Tells the list that this element changed, so the sort, the filter and the table row are
    * redone.
    */
   public void update(TechUser selectedTech)
   {
      techniciansList.notifyElementUpdate(selectedTech);
   }
   
   /**
    * Maps each selected view row through filterWrapper. Returns null rather than an empty array
    * when nothing is selected.
    */
   public TechUser[] getSelectedTechnicians()
   {
      ArrayList<TechUser> users = new ArrayList<>();
      for (int i : techniciansTable.getSelectedRows())
      {
         users.add(filterWrapper.get(i));
      }
      
      if (users.size() == 0)
      {
         return null;
      }
      return users.toArray(new TechUser[0]);
   }
   
   public void removeSelectedTechnicians()
   {
      TechUser[] users = getSelectedTechnicians();
      
      techniciansList.startBatch();
      try
      {
         techniciansList.removeAll(Arrays.asList(users));
      }
      finally
      {
         techniciansList.endBatch();
      }
   }

   public void actionPerformed(ActionEvent e)
   {
      // The add button creates a technician; any other source, in practice the configure button,
      // opens the options popup.
      if (e.getSource()==addTechnician)
      {
         if (selectionListener != null)
         {
            selectionListener.createNewTechnician();
         }
         else
         {
            int id = 10101;
            // 40 random bytes from SecureRandom are hex-encoded and passed to LazyHashPassword as
            // the placeholder's password.
            byte[]  randomBytes = new byte[40];
            
            // initial password for the placeholder technician
            SecureRandom r = new SecureRandom();
            r.nextBytes(randomBytes);
            String randomP = HexData.byteArrayToHexString(randomBytes);
            
            TechUser tech = new TechUser(id,"New Technician", "newtechnician", 
                  LazyHashPassword.createWithNewPassword(randomP), "",false,true, true);
            
            addNewTech(tech);
         }
      }
      else
      {
         JSmartPopupMenu menu = new JSmartPopupMenu();

         String text = Language.get("ADMIN_SHOW_ANONYMOUS");
         // A result equal to the key is taken as a missing translation and replaced with English
         // text.
         if (text.equals("ADMIN_SHOW_ANONYMOUS"))
         {
            text = "Show Group Authenticated Users";
         }
         
         JCheckBox showAnonymousTechnicians = new JCheckBox(text);

         showAnonymousTechnicians.setSelected(filterWrapper.isShowingAnonymousTechnicians());
         showAnonymousTechnicians.setIconTextGap(scale(15));
         showAnonymousTechnicians.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));

         showAnonymousTechnicians.addActionListener(new ActionListener() 
         {
            public void actionPerformed(ActionEvent e)
            {
               // Ticking or unticking refilters the view at once.
               filterWrapper.showAnonymousTechnicians(showAnonymousTechnicians.isSelected());
            }
         });

         menu.add(showAnonymousTechnicians);

         // Places the popup just below the button with its right edge lined up with the button's
         // right edge.
         menu.show(configureButton, configureButton.getWidth()-showAnonymousTechnicians.getPreferredSize().width,
               configureButton.getHeight()+scale(2));
      }
   }
   
   public void addNewTech(TechUser tech)
   {
      // The new technician is added to the base list, and its row is then found in the sorted
      // view, since sorting can put it anywhere.
      techniciansList.add(tech);
      int row = filterWrapper.indexOf(tech);
      
      techniciansTable.getSelectionModel().setSelectionInterval(row, row);
      techniciansTable.scrollRectToVisible(new Rectangle(techniciansTable.getCellRect(row, 0, true))); 
   }
   
   /**
    * Hides anonymous technicians unless the configure popup turns them on; the flag starts false.
    * Other rows go through the inherited text filter.
    */
   class TechFilterWrapper extends FilterWrapper<TechUser>
   {
      private boolean showAnonymousTechnicians;

      public TechFilterWrapper(EventList<TechUser> list)
      {
         super(list);
      }

      public void showAnonymousTechnicians(boolean show)
      {
         this.showAnonymousTechnicians = show;
         doFilter();
      }

      public boolean isShowingAnonymousTechnicians()
      {
         return showAnonymousTechnicians;
      }

      @Override
      protected boolean isIncluded(TechUser object)
      {
         if (   !showAnonymousTechnicians
                &&  object.isAnonymous())
         {
            return false;
         }
         return super.isIncluded(object);
      }
   }
   
   /**
    * Opens a demo frame and, after a one-second pause, fills it with 100 random technicians, about
    * half of them with groups.
    */
   public static void main(String[] args) throws InterruptedException, IOException
   {
      Language.loadTranslations();
      String[] groups        = {"Group A", "Group B", "Group C", "All technicians, Administrators"};
      String[] firstNames    = {"George", "Antony", "Wayne", "Maria", "Raphael", "Leonardo", "Chris", "Janine"};
      String[] lastNames     = {"Christelis", "Miguel", "Davidson", "Rupert", "Turtle", "da Vinci", "Telis", "Joseph"};
      
      QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
      
      TechTable table = new TechTable(null);
      
      frame.getContentPane().add(table.rootComponent);
      frame.setVisible(true);

      Random r = new Random();
      
      Thread.sleep(1000);
      
      for (int i=0; i<100; i++)
      {
         String first = firstNames[r.nextInt(firstNames.length)];
         String last   = lastNames[r.nextInt(lastNames.length)];
         TechUser user = new TechUser(100+i, first + " " + last, (first + "." + last).toLowerCase(),
               LazyHashPassword.createWithNewPassword("xxxxxx"), first + "." + last + "@gmail.com", r.nextInt(5) == 0, r.nextInt(5) > 0, r.nextInt(10) > 0);

         if (r.nextInt(10) == 1)
         {
            user.setIsForAppProfilesOnly(true);
         }

         if (r.nextBoolean())
         {
            // Splitting on commas makes the last group entry give two groups, and every demo group
            // shares ID 100.
            String[] s = groups[r.nextInt(groups.length)].split("\\,");
            
            ArrayList<TechGroup> techGroups = new ArrayList<>();
            for (String group : s)
            {
               TechGroup g = new TechGroup(100, group);
               techGroups.add(g);
            }
            user.setGroups(techGroups.toArray(new TechGroup[0]));
         }
         table.techniciansList.add(user);
      }
      
   }
}
