/*
 * Provides a Swing editor for an ordered list of filter rules. Each rule is a FilterUI row made of
 * a show/hide box, a field box, a match-action box, a text field and a delete icon. Rows are kept
 * both in filterUIList and in a ReorderablePanelList. getFilters reads the panel list, so it
 * returns the dragged order, and it rebuilds each Filter from the row's current widgets.
 * isRemoteAccess picks machine filters with a fixed seven-entry field list, or customer filters
 * whose field list starts with detailKeys and ends with four fixed entries. Row edits, reorders,
 * additions and removals call the FilterChangeListener. setDetailKeys must come before
 * setExistingFilters because rows read detailKeys when they are built.
 */
package com.syrorio.shelp.tech.utils.filters;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.filters.CustomerFilter;
import com.syrorio.shelp.proxy.types.filters.Filter;
import com.syrorio.shelp.proxy.types.filters.MachineFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHComboBox;
import utils.swing.components.reorderablepanel.ReorderablePanel;
import utils.swing.components.reorderablepanel.ReorderablePanelList;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AdvancedFiltersUI
{
   private JPanel rootComponent = new JPanel(new BorderLayout());
   /**
    * Holds the array last passed to setExistingFilters; rows are built from it, but later edits
    * live only in the row widgets, not in this array.
    */
   private Filter[] existingFilters;
   private ReorderablePanelList filterListPanel;
   /**
    * Row panels in insertion order, used by setEnabled and for the empty-state count; drag order
    * is kept only in the reorderable panel list.
    */
   private ArrayList<FilterUI> filterUIList = new ArrayList<>();
   private FilterChangeListener filterListener;
   /**
    * Fixed at construction: true gives MachineFilter rows with a fixed field list, false gives
    * CustomerFilter rows whose field list depends on detailKeys.
    */
   private boolean isRemoteAccess;
   /**
    * Starts empty, so a customer row built before setDetailKeys offers only the four fixed fields.
    */
   private String[] detailKeys = new String[0];
   private NoContentsInfoPanel noContentsInfoPanel;

   public Component getRootComponent()
   {
      return rootComponent;
   }

   public AdvancedFiltersUI(FilterChangeListener filterListener, boolean isRemoteAccess)
   {
      this.isRemoteAccess = isRemoteAccess;

      this.filterListener = filterListener;

      initUI();
   }

   /**
    * Must call setExistingFilters() as well
    */
   public void setDetailKeys(String[] keys)
   {
      // Rows already shown keep the field list they were built with, and only rows created
      // afterwards read the new keys, so rebuilding through setExistingFilters is what applies
      // them.
      detailKeys = keys;
   }

   public void setExistingFilters(Filter[] existingFilters)
   {
      // Passing false defers layout; the last added row, or the relayout at the end, lays the list
      // out once.
      clearFilters(false);

      this.existingFilters = existingFilters;

      if (existingFilters != null)
      {
         for (int i = 0; i < existingFilters.length; i++)
         {
            Filter filter = existingFilters[i];
            // Only the final row triggers a relayout, so n filters cost one layout pass instead of
            // n.
            addFilterToListPanels(filter, i == existingFilters.length - 1);
         }
      }

      // This also runs when the array is null or empty, so the cleared list is redrawn and shows
      // the no-contents message.
      filterListPanel.relayout();
   }

   private void initUI()
   {
      filterListPanel = new ReorderablePanelList();
      // Dragging rows changes the order getFilters returns, so a reorder is reported as a filter
      // change.
      filterListPanel.setReorderNotifier(() -> {
         if (filterListener != null)
            filterListener.filterChanged();
      });

      filterListPanel.setBackground(UIManager.getColor("TextField.background"));

      JScrollPane scrollPane = new JScrollPane(filterListPanel);
      scrollPane.setBackground(UIManager.getColor("TextField.background"));
      
      // The empty-list message names machine or customer filters to match the mode.
      if(isRemoteAccess )
          noContentsInfoPanel = new NoContentsInfoPanel(Language.get("MACHINE_FILTERS_NONE"), null, false, false);
      else
          noContentsInfoPanel = new NoContentsInfoPanel(Language.get("CUSTOMER_FILTERS_NONE"), null, false, false);
      
      noContentsInfoPanel.setContentsPanel(scrollPane);
      // The visible frame comes from this info panel, while the scroll pane inside it is given an
      // empty border below.
      noContentsInfoPanel.setBorder(UIManager.getBorder("ScrollPane.border"));
      rootComponent.add(noContentsInfoPanel, BorderLayout.CENTER);

      scrollPane.setBorder(SHBorderFactory.createEmptyBorder());

   }

   public void addNewFilter()
   {
      Filter filter;
      // A new row starts from a default-constructed filter of the mode's type, and loadFromFilter
      // selects widgets from its values.
      if (isRemoteAccess)
         filter = new MachineFilter();
      else
         filter = new CustomerFilter();

      addFilterToListPanels(filter, true);

      // The listener is called here without a null check, so callers of addNewFilter need to have
      // passed a non-null listener to the constructor.
      filterListener.filterChanged();
   }

   private void clearFilters(boolean relayout)
   {
      filterUIList.clear();
      filterListPanel.getReorderablePanels().clear();
      
      // Marks the list as empty; addFilterToListPanels sets it back to true for each row added.
      noContentsInfoPanel.setHasContents(false);

      if (relayout)
         filterListPanel.relayout();
   }

   private void addFilterToListPanels(Filter filter, boolean relayout)
   {
      AdvancedFiltersUI.FilterUI ui = new AdvancedFiltersUI.FilterUI(filter);
      // filterUIList and the reorderable panels are kept in step. getFilters reads the reorderable panels.
      filterUIList.add(ui);
      // Connects the row to the list's drop target so that it can be dragged to a new position.
      ui.setDragDropListener(filterListPanel.demoPanelDropTargetListener);

      filterListPanel.getReorderablePanels().add(ui);

      if (relayout)
         filterListPanel.relayout();
      
      noContentsInfoPanel.setHasContents(true);
   }

   public void removeFilter(AdvancedFiltersUI.FilterUI filterUI)
   {
      // The removal runs later on the event dispatch thread, after the current event, such as the
      // press on the row's delete icon, has finished; the empty state is then recomputed from the
      // remaining rows.
      SwingUtilities.invokeLater(() -> {
         filterUIList.remove(filterUI);
         filterListPanel.getReorderablePanels().remove(filterUI);
         filterListPanel.relayout();
         noContentsInfoPanel.setHasContents(filterUIList.size()>0);
         filterListener.filterChanged();
      });
   }

   /**
    * One editable filter row; its widgets hold the live state, and getFilter turns them back into
    * a Filter.
    */
   public class FilterUI extends ReorderablePanel implements ActionListener, KeyListener
   {
      private GbPanel filterRoot = new GbPanel(new ScaledInsets(3, 3, 3, 3));
      private SHComboBox actionBox;
      private SHComboBox fieldBox;
      private SHComboBox showHideBox;
      private JTextField actionTextField = new JTextField();
      private JLabel deleteLabel;
      /**
       * True while loadFromFilter sets widgets in code, so that actionPerformed and keyReleased do
       * not report those changes.
       */
      private boolean loading;

      public FilterUI(Filter filter)
      {
         initUI(filter);
         setLayout(new GridLayout(1, 1));
         add(filterRoot);
      }

      /**
       * Maps a stored field key to a fieldBox index and is the inverse of getFieldKeyForIndex; in
       * machine mode a null or unknown key selects index 6, the any-details entry.
       */
      private void selectFieldForKey(String key)
      {
         if (isRemoteAccess)
         {
            if (key == null)
               fieldBox.setSelectedIndex(6);
            else
            {
               if (key.equals("Filter_Name"))
                  fieldBox.setSelectedIndex(0);
               else if (key.equals("Filter_Group"))
                  fieldBox.setSelectedIndex(1);
               else if (key.equals("Filter_Ancestor_Single"))
                  fieldBox.setSelectedIndex(2);
               else if (key.equals("Filter_Ancestor"))
                  fieldBox.setSelectedIndex(3);
               else if (key.equals("Filter_Machine_Property"))
                  fieldBox.setSelectedIndex(4);
               else if (key.equals("Filter_Tag"))
                  fieldBox.setSelectedIndex(5);
               else
                  fieldBox.setSelectedIndex(6);
            }
         }
         else
         {
            // Customer indices put the detail keys at 0..n-1, then Country, URL, Domain and
            // Details at n..n+3; with detailKeys {"Region","Tier"}, "Filter_URL" selects 3, "Tier"
            // selects 1, and a null or unmatched key selects 5.
            if (key == null)
               fieldBox.setSelectedIndex(detailKeys.length + 3);
            else
            {
               if (key.equals("Filter_Country"))
                  fieldBox.setSelectedIndex(detailKeys.length + 0);
               else if (key.equals("Filter_URL"))
                  fieldBox.setSelectedIndex(detailKeys.length + 1);
               else if (key.equals("Filter_Domain"))
                  fieldBox.setSelectedIndex(detailKeys.length + 2);
               else if (key.equals("Filter_Details"))
                  fieldBox.setSelectedIndex(detailKeys.length + 3);
               else
               {
                  for (int i = 0; i < detailKeys.length; i++)
                  {
                     if (detailKeys[i].equals(key))
                     {
                        fieldBox.setSelectedIndex(i);
                        return;
                     }
                  }

                  fieldBox.setSelectedIndex(detailKeys.length + 3);
               }
            }
         }

      }

      /**
       * In machine mode index 6 and any other index return "Filter_FullDetails", so a row loaded
       * with a null or unknown key is saved with "Filter_FullDetails".
       */
      private String getFieldKeyForIndex(int index)
      {
         if (isRemoteAccess)
         {
            switch (index)
            {
            case 0:
               return "Filter_Name";
            case 1:
               return "Filter_Group";
            case 2:
               return "Filter_Ancestor_Single";
            case 3:
               return "Filter_Ancestor";
            case 4:
               return "Filter_Machine_Property";
            case 5:
               return "Filter_Tag";
            case 6:
               return "Filter_FullDetails";
            default:
               return "Filter_FullDetails";
            }
         }
         else
         {
            // With two detail keys, index 4 becomes 2 and returns "Filter_Domain"; index 1 returns
            // detailKeys[1] as it was given, not the lowercase text the box shows.
            if (index >= detailKeys.length)
            {
               index -= detailKeys.length;
               switch (index)
               {
               case 0:
                  return "Filter_Country";
               case 1:
                  return "Filter_URL";
               case 2:
                  return "Filter_Domain";
               case 3:
                  return "Filter_Details";
               default:
                  return "Filter_Details";
               }
            }
            else
            {
               return detailKeys[index];
            }
         }
      }

      private void initUI(Filter initFilter)
      {
         filterRoot.setBackground(UIManager.getColor("TextField.background"));

         JLabel primaryLabel;
         JLabel secondaryLabel = null;
         // This language check decides both whether the sentence label is split and the column
         // order further down.
         boolean isGerman = Language.getLanguageID().equalsIgnoreCase("de");

         if (!isGerman)
         {
            if (isRemoteAccess)
               primaryLabel = new JLabel(Language.get("FILTERS_MACHINE"));
            else
               primaryLabel = new JLabel(Language.get("FILTERS_CUSTOMER"));
         }
         else
         {
            // German word order needs the sentence split around the show/hide box
            if (isRemoteAccess)
            {
               primaryLabel = new JLabel(Language.get("FILTERS_MACHINE_1"));
               secondaryLabel = new JLabel(Language.get("FILTERS_MACHINE_2"));
            }
            else
            {
               primaryLabel = new JLabel(Language.get("FILTERS_CUSTOMER_1"));
               secondaryLabel = new JLabel(Language.get("FILTERS_CUSTOMER_2"));
            }
         }

         // actions:
         actionBox = new SHComboBox(new Object[] { Language.get("EQUALS"), Language.get("NOT_EQUALS"),
               Language.get("CONTAINS"), Language.get("DOES_NOT_CONTAIN"), Language.get("MATCHES"),
               Language.get("NOT_MATCHES") });

         // Action indices 0..5 follow the order EQUALS, NOT_EQUALS, CONTAINS, DOES_NOT_CONTAIN,
         // MATCHES, NOT_MATCHES and are stored directly as the filter's check action.
         makeNaked(actionBox);

         // In German the show/hide box sits mid-sentence after the primary label, hence the
         // lowercase text; index 0 means show in both branches.
         if (isGerman)
            // show/hide
            showHideBox = new SHComboBox(new Object[] { getShowText().toLowerCase(), getHideText().toLowerCase() });
         else
            showHideBox = new SHComboBox(new Object[] { getShowText(), getHideText() });

         makeNaked(showHideBox);

         String[] variablesPlusAll;
         if (isRemoteAccess)
            variablesPlusAll = new String[] { Language.get("NAME").toLowerCase(), Language.get("GROUP").toLowerCase(),
                  Language.get("ANCESTOR_GROUP_SINGLE").toLowerCase(), Language.get("ANCESTOR_GROUP").toLowerCase(),
                  Language.get("MACHINE_PROPERTY").toLowerCase(), Language.get("TAG").toLowerCase(),
                  Language.get("ANY_DETAILS").toLowerCase() };
         else
         {
            // Four fixed entries follow the detail keys, which matches the offsets used by
            // selectFieldForKey and getFieldKeyForIndex.
            int length = 4 + detailKeys.length;
            variablesPlusAll = new String[length];
            for (int i = 0; i < detailKeys.length; i++)
               variablesPlusAll[i] = detailKeys[i].toLowerCase();

            variablesPlusAll[length - 4] = Language.get("COUNTRY").toLowerCase();
            variablesPlusAll[length - 3] = Language.get("CONNECT_URL").toLowerCase();
            variablesPlusAll[length - 2] = Language.get("CONNECT_DOMAIN").toLowerCase();
            variablesPlusAll[length - 1] = Language.get("ANY_DETAILS").toLowerCase();

         }
         fieldBox = new SHComboBox(variablesPlusAll);
         makeNaked(fieldBox);

         deleteLabel = new JLabel();
         deleteLabel.setIcon(ImageLoader.getImageIconDisabled(TechnicianIcons.DELETE));
         // Hovering swaps to the normal icon and a hand cursor, and leaving restores the
         // disabled-style icon.
         deleteLabel.addMouseListener(new MouseAdapter()
         {

            @Override
            public void mousePressed(MouseEvent e)
            {
               // Presses on a disabled label are ignored, so setEnabled(false) also blocks
               // deleting the row.
               if (deleteLabel.isEnabled())
               {
                  deleteFilter();
               }
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
               deleteLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.DELETE));
               deleteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
               deleteLabel.setIcon(ImageLoader.getImageIconDisabled(TechnicianIcons.DELETE));
               deleteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

         });

         int column = 0;
         // Non-German rows read show/hide, label, field, action, text, delete; German rows read
         // label, show/hide, second label, field, text, action, delete.
         if (!isGerman)
         {
            filterRoot.add(showHideBox, column++, 0, 1, 1, 0, 1, 10, 1);
            filterRoot.add(primaryLabel, column++, 0, 1, 1, 0, 1, 10, 1);
            filterRoot.add(fieldBox, column++, 0, 1, 1, 0, 1, 10, 1);
            filterRoot.add(actionBox, column++, 0, 1, 1, 0, 1, 10, 1);
            filterRoot.add(actionTextField, column++, 0, 1, 1, 1, 1, 10, 1);
            filterRoot.add(deleteLabel, column++, 0, 1, 1, 0, 1, 10, 1);
         }
         else
         {
            filterRoot.add(primaryLabel, column++, 0, 1, 1, 0, 1, 10, 1);
            filterRoot.add(showHideBox, column++, 0, 1, 1, 0, 1, 10, 1);
            if (secondaryLabel != null)
               filterRoot.add(secondaryLabel, column++, 0, 1, 1, 0, 1, 10, 1);
            filterRoot.add(fieldBox, column++, 0, 1, 1, 0, 1, 10, 1);
            filterRoot.add(actionTextField, column++, 0, 1, 1, 1, 1, 10, 1);
            filterRoot.add(actionBox, column++, 0, 1, 1, 0, 1, 10, 1);
            filterRoot.add(deleteLabel, column++, 0, 1, 1, 0, 1, 10, 1);
         }

         // Values are loaded before the listeners are attached, so building a row never fires
         // filterChanged.
         loadFromFilter(initFilter);

         actionTextField.addKeyListener(this);
         showHideBox.addActionListener(this);
         fieldBox.addActionListener(this);
         actionBox.addActionListener(this);

         Font smallFont = SHStyle.smallerFont;

         primaryLabel.setFont(smallFont);
         if (secondaryLabel != null)
            secondaryLabel.setFont(smallFont);
         fieldBox.setFont(smallFont);
         showHideBox.setFont(smallFont);
         actionBox.setFont(smallFont);
         actionTextField.setFont(smallFont);
      }

      /**
       * Each control of the row is switched on its own; the delete label's state is what the press
       * handler checks.
       */
      @Override
      public void setEnabled(boolean enabled)
      {
         actionBox.setEnabled(enabled);
         showHideBox.setEnabled(enabled);
         fieldBox.setEnabled(enabled);
         actionTextField.setEnabled(enabled);
         deleteLabel.setEnabled(enabled);
      }

      private void deleteFilter()
      {
         removeFilter(this);
      }

      private void loadFromFilter(Filter initFilter)
      {
         try
         {
            loading = true;

            // getCheckAction is used directly as an index, so values outside -1..5 make
            // JComboBox.setSelectedIndex throw IllegalArgumentException.
            actionBox.setSelectedIndex(initFilter.getCheckAction());
            selectFieldForKey(initFilter.getFieldNameToFilter());
            showHideBox.setSelectedIndex(initFilter.isShow() ? 0 : 1);
            actionTextField.setText(initFilter.getCheckActionText());
         }
         finally
         {
            // finally clears the flag even if a setter throws, so later edits still report
            // changes.
            loading = false;
         }
      }

      private void makeNaked(JComboBox box)
      {
         box.putClientProperty("NAKED", "YES");
      }

      /**
       * A new Filter is built on every call from the current selections and text; show is true
       * only when showHideBox is at index 0.
       */
      public Filter getFilter()
      {
         if (isRemoteAccess)
            return new MachineFilter(showHideBox.getSelectedIndex() == 0, getFieldKeyForIndex(fieldBox.getSelectedIndex()),
                  actionBox.getSelectedIndex(), actionTextField.getText());
         else
            return new CustomerFilter(showHideBox.getSelectedIndex() == 0, getFieldKeyForIndex(fieldBox.getSelectedIndex()),
                  actionBox.getSelectedIndex(), actionTextField.getText());
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         if (!loading)
            if (filterListener != null)
               filterListener.filterChanged();
      }

      @Override
      public void keyTyped(KeyEvent e)
      {
      }

      @Override
      public void keyPressed(KeyEvent e)
      {
      }

      @Override
      public void keyReleased(KeyEvent e)
      {
         // This fires on every key release, so each keystroke in the text field reports a change,
         // including keys that leave the text unchanged.
         if (!loading)
            if (filterListener != null)
               filterListener.filterChanged();
      }
   }

   /**
    * Filters are returned in the displayed list order, and each one is rebuilt from the current widget
    * state.
    */
   public Filter[] getFilters()
   {
      ArrayList<Filter> allFilters = new ArrayList<>();
      for (Object panel : filterListPanel.getReorderablePanels())
      {
         // Panels of any other type in the list are skipped.
         if (panel instanceof FilterUI)
            allFilters.add(((FilterUI) panel).getFilter());
      }

      return allFilters.toArray(new Filter[0]);
   }

   /**
    * Protected so a subclass can supply different show/hide labels; the German branch lowercases
    * whatever these return.
    */
   protected String getHideText()
   {
      return Language.get("HIDE_COLUMN");
   }

   protected String getShowText()
   {
      return Language.get("SHOW_COLUMN");
   }

   public void setEnabled(boolean enabled)
   {
      rootComponent.setEnabled(enabled);
      if (filterListPanel != null)
      {
         filterListPanel.setEnabled(enabled);
         // Rows are reached through filterUIList, which holds the same rows as the reorderable
         // panel list.
         for (FilterUI filterUI : filterUIList)
            filterUI.setEnabled(enabled);
      }
   }
}
