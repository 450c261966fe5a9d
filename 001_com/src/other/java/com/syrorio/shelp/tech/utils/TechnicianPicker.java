/*
 * Shows a searchable list of technician groups and technicians in a glass dialog so the user can
 * pick several with checkboxes or one by highlighting. The constructor builds the Swing list
 * through getContentPanel and creates a loader thread. showDialog starts that thread, which
 * fetches groups and technicians from the TechClient, drops rows the optional filter rejects, and
 * adds the rest with separator rows into a SimpleList that the JList reads through a search-text
 * FilterWrapper. Mouse or selection handlers set each row's selected flag, and the getters later
 * scan the list for flagged rows. The allTechniciansSelected flag is shared by the click handler,
 * the renderer and the loader: while it is set, other rows cannot be toggled and are drawn
 * disabled.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.TransientTechGroup;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.iconnedfields.JSearchTextField;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;
import utils.swing.simplelist.wrapper.SortWrapper;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

/**
 * Search text typed into filterField reaches this picker through the FilterListener callback
 * setFilter.
 */
public class TechnicianPicker extends OKCancelDialogPanel implements MessageFieldHandler.FilterListener{

    private SimpleList<OptionWrapper> optionList;
    private JPanel rootComponent;
    private JList optionJList;
    private PickerListCellRenderer cellRenderer;
    private SimpleListModel<OptionWrapper> optionListModel;
    private JSearchTextField filterField;
    /**
     * Filtered view over optionList that feeds the JList model. The getters iterate optionList
     * itself, so rows hidden by the search text still count when they are flagged.
     */
    private FilterWrapper<OptionWrapper> optionWrapper;
    /**
     * True while the all-technicians row is checked. The click handler then ignores other rows,
     * and the renderer greys them out.
     */
    private boolean allTechniciansSelected = false;
    private boolean allowNoSelection = false;
    /**
     * Sentinel group with ID -1. Rows are matched to it by reference (==), not by ID. If it is
     * checked, getChosenGroups reports -1 and getGroupNames reports its label.
     */
    private TransientTechGroup ALL_TECHS = new TransientTechGroup(-1, Language.get("ALL_TECHNICIANS"));
    /**
     * Read by the loader thread when it starts, so setAllowAllTechnicians only has an effect if it
     * is called before showDialog.
     */
    private boolean allowAllTechnicians  = true;
    private TechnicianPickerFilter filter= null;
    private QueryServerForTechs loader;

    /**
     * Called on the loader thread once per row before the row is added. Returning false keeps that
     * row out of the list entirely.
     */
    public static interface TechnicianPickerFilter {
        public boolean includes(GroupOption optionWrapper);
        public boolean includes(TechOption optionWrapper);
    }

    public TechnicianPicker(TechClient techClient, int[] selectedTechIDs, int[] selectedGroupIDs) {
        this(techClient, false, selectedTechIDs, selectedGroupIDs, null);
    }

    public TechnicianPicker(TechClient techClient, boolean notifyAll, TechnicianPickerFilter theFilter) {
        this(techClient, notifyAll, null, null, theFilter);
    }

    public TechnicianPicker(TechClient techClient, int[] selectedTechIDs, int[] selectedGroupIDs, TechnicianPickerFilter theFilter) {
        this(techClient, false, selectedTechIDs, selectedGroupIDs, theFilter);
    }

    private TechnicianPicker(TechClient techClient, boolean notifyAll, int[] selectedTechIDs, int[] selectedGroupIDs, TechnicianPickerFilter theFilter) {
        super(Language.get("SG_PICK"), Language.get("CANCEL"));
        // getContentPanel creates optionList, optionWrapper and the JList here, so they exist
        // before the loader thread can add rows.
        JPanel contentPanel = getContentPanel();
        contentPanel.setPreferredSize(QuaneVikLookAndFeel.scale(new Dimension(500, 300)));
        FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
        setContent(panel);
        // In checkbox mode OK is usable at once. In single mode it stays off until a row is
        // highlighted or setAllowNoChoice is called.
        setOkEnabled(useMultipleSelection());
        // notifyAll only pre-checks the all-technicians row in checkbox mode. In single mode the
        // flag stays false, so no row is locked.
        allTechniciansSelected = notifyAll && useMultipleSelection();
        filter = theFilter;
        // The loader thread starts in showDialog, after the caller's settings such as
        // setAllowAllTechnicians, and reads the filter when adding rows. Rows then arrive in the
        // list while the dialog is already showing.
        loader = new QueryServerForTechs(techClient, selectedTechIDs, selectedGroupIDs, notifyAll);
    }

    /**
     * Chooses between checkbox mode (true) and single-highlight mode. It is read in the
     * constructor, getContentPanel, the renderer and the loader, so an override must return a
     * constant.
     */
    protected boolean useMultipleSelection() {
        return true;
    }

    public void showDialog(RootPaneContainer rootPane, String title) {
        if(title == null) {
            title = Language.get("TECHNICIAN_PICKER_TITLE");
        }
        AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rootPane, 500, this);
        abstractGlassDialog.setTitle(title);
        // A Thread can be started only once, so each picker instance supports one showDialog call.
        loader.start();
        abstractGlassDialog.showDialog();

    }

    public void setAllowAllTechnicians(boolean allow) {
        allowAllTechnicians = allow;
    }

    /**
     * The selected flag is the only record of a row's checked state. The JList selection updates
     * it only in single-highlight mode.
     */
    class OptionWrapper{

        boolean selected;
    }

    /**
     * Separator row. It is drawn as a horizontal line and is kept by the search filter.
     */
    class LineOption extends OptionWrapper{

    }

    public class TechOption extends OptionWrapper{
        TransientTechUser techUser;

        public TechOption(TransientTechUser aTechUser, boolean selected){
            this.selected = selected;
            techUser = aTechUser;
        }


        /**
         * The comparator orders technician rows by this text, falling back to the login name when
         * the display name is null or empty.
         */
        public String toString() {
            String displayName = techUser.displayName;
            return displayName != null && displayName.length() != 0 ? displayName : techUser.username;
        }
    }

    public class GroupOption extends OptionWrapper{
        TransientTechGroup group;

        public GroupOption(TransientTechGroup aGroup, boolean selected){
            this.selected = selected;
            group = aGroup;
        }

        public String toString() {
            return group.getName();
        }

        public TransientTechGroup getGroup(){
            return group;
        }
    }

    /**
     * Rows of the same class order by their display text. A GroupOption compares greater than a
     * row of any other class, and a separator row sorts before a technician row.
     */
    class TechGroupComparator implements Comparator<OptionWrapper>{


        /**
         * Rows of different classes are never compared by text. A GroupOption named "A" still
         * sorts after a TechOption named "Z".
         */
        public int compare(OptionWrapper o1, OptionWrapper o2) {
            if(o1.getClass() == o2.getClass()) {
                return o1.toString().compareTo(o2.toString());
            }
            if(o1 instanceof GroupOption) return 1;
            if(o2 instanceof GroupOption) return -1;
            return o1 instanceof LineOption ? -1 : 1;
        }
    }



    /**
     * Called once from the constructor. It assigns every list-related field that the loader, the
     * renderer and setFilter later use.
     */
    protected JPanel getContentPanel() {
        rootComponent = new JPanel(new BorderLayout(QuaneVikLookAndFeel.scale(10),QuaneVikLookAndFeel.scale(10)));
        optionList = new SimpleList<OptionWrapper>(new TechGroupComparator());
        optionWrapper = new FilterWrapper<OptionWrapper>(optionList) {
            // Separators are always kept, so section dividers stay visible while search text hides
            // other rows.
            protected boolean isIncluded(Object o) {
                if(o instanceof LineOption) return true;
                else return super.isIncluded(o);
            }
        };
        optionJList = new JList();
        cellRenderer = new PickerListCellRenderer();
        optionJList.setCellRenderer(cellRenderer);
        // Single selection even in checkbox mode, because the checked rows are held in the
        // selected flags, not in the JList selection.
        optionJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        if(useMultipleSelection()) {
            optionJList.addMouseListener(
                    new MouseAdapter() {

                        public void mousePressed(MouseEvent event) {
                            JList list = (JList)event.getSource();
                            int index = list.locationToIndex(event.getPoint());
                            if(index != -1) {
                                Object it = list.getModel().getElementAt(index);
                                OptionWrapper wrapper = (OptionWrapper)it;
                                // Toggling the all-technicians row repaints the whole list,
                                // because every other row's enabled look depends on
                                // allTechniciansSelected.
                                if (wrapper instanceof GroupOption &&  (((GroupOption)wrapper).group == ALL_TECHS)){
                                    wrapper.selected = !wrapper.selected;
                                    if(wrapper.selected) {
                                        allTechniciansSelected = true;
                                    } else {
                                        allTechniciansSelected = false;
                                    }
                                    list.repaint();
                                } else {
                                    // While all technicians is checked, clicks on other rows do
                                    // nothing, but those rows keep their flags and the getters
                                    // still return them.
                                    if(!allTechniciansSelected) {
                                        wrapper.selected = !wrapper.selected;
                                        list.repaint(list.getCellBounds(index, index));
                                    }
                                }
                            }
                        }
                    }
            );
        } else {
            optionJList.addListSelectionListener(
                    new ListSelectionListener() {

                        // Remembers the last highlighted row so its flag can be cleared when the
                        // highlight moves. Together with the loader pre-checking nothing in this
                        // mode, this keeps at most one row flagged.
                        OptionWrapper currentSelection = null;
                        public void valueChanged(ListSelectionEvent e) {
                            // Skips the interim events fired while a selection gesture is still in
                            // progress.
                            if(!e.getValueIsAdjusting()) {
                                JList list = (JList)e.getSource();
                                int index = list.getSelectedIndex();
                                if(index == -1) {
                                    // With no row highlighted, OK follows setAllowNoChoice and the
                                    // previous row loses its flag. currentSelection keeps pointing
                                    // at it, so a later pick clears it again harmlessly.
                                    setOkEnabled(allowNoSelection);
                                    if(currentSelection != null) currentSelection.selected = false;
                                } else {
                                    Object it = list.getModel().getElementAt(index);
                                    OptionWrapper wrapper = (OptionWrapper)it;
                                    wrapper.selected = true;
                                    if(currentSelection != null) currentSelection.selected = false;
                                    currentSelection = wrapper;
                                    setOkEnabled(true);
                                }
                            }
                        }
                    }
            );
        }

        // Same scaled height of 26 as the search field, so list rows and the field line up.
        optionJList.setFixedCellHeight(QuaneVikLookAndFeel.scale(26));
        optionListModel = new SimpleListModel<OptionWrapper>(optionWrapper);
        optionJList.setModel(optionListModel);

        filterField = new JSearchTextField(Language.get("SEARCH_TREE_TEXT"));
        filterField.addIcon(ImageLoader.getImageIcon(TechnicianIcons.TREE_FILTER_CLEAR),true,true,"CLEAR");
        filterField.addIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_SEARCH),false,false,"SEARCH");
        filterField.setFilterListener(this);
        JPanel filterPanel = new JPanel(new GridLayout(1,1));
        filterPanel.add(filterField);
        SwingUtil.setHeight(filterField,QuaneVikLookAndFeel.scale(26));

        JScrollPane pane = new JScrollPane(optionJList);
        rootComponent.add(filterPanel,BorderLayout.NORTH);
        rootComponent.add(pane,BorderLayout.CENTER);
        JPanel userPanel = new JPanel(new GridLayout(1,1));
        userPanel.add(rootComponent);

        return userPanel;
    }


    /**
     * One panel instance is reused to paint every group and technician cell. Separator cells get a
     * fresh HorizontalLineLabel each time.
     */
    class PickerListCellRenderer extends ColorPropagatingPanel implements ListCellRenderer {

        private JCheckBox box;
        private JLabel label;

        public PickerListCellRenderer() {
            box = new JCheckBox();
            label  = new JLabel();
            initUI();
        }

        private void initUI(){
            setLayout(new BorderLayout());
            if(useMultipleSelection()) {
                add(box, BorderLayout.WEST);
            } else {
                label.setBorder(SHBorderFactory.createEmptyBorder(0,5,0,0));
            }
            add(label, BorderLayout.CENTER);
        }

        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            box.setEnabled(enabled);
            label.setEnabled(enabled);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The all-technicians row stays enabled so it can be unchecked. Every other row is
            // drawn disabled while it is checked.
            if(value instanceof GroupOption && (((GroupOption)value).group == ALL_TECHS)) {
                setEnabled(list.isEnabled());
            } else {
                setEnabled(!allTechniciansSelected && list.isEnabled());
            }
            // The checkbox shows the row's selected flag, not the JList highlight. In single mode
            // the box is never added, so only the highlight is seen.
            box.setSelected(isObjectSelected(value));
            setFont(list.getFont());
            if (isSelected) {
                setBackground(SHStyle.SELECTION_BACKGROUND);
                label.setForeground(UIManager.getColor("List.selectionForeground"));
            } else {
                setBackground(list.getBackground());
                label.setForeground(UIManager.getColor("List.foreground"));
            }
            if(value != null) {
                if(value instanceof TechOption) {
                    label.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_DETAILS_TECHNICIAN));
                    label.setText(((TechOption)value).techUser.displayName);
                } else if(value instanceof GroupOption) {
                    GroupOption go = ((GroupOption)value);
                    if(go.getGroup().isRemoteWorkGroup()){
                        label.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ADMIN_GROUP_RW));
                    } else {
                        label.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ADMIN_GROUP));
                    }
                    label.setText(go.group.getName());
                } else {
                    // The preferred height of 2 is overridden by the JList's fixed cell height,
                    // and paintComponent draws the line at half the cell height.
                    HorizontalLineLabel lineLabel = new HorizontalLineLabel();
                    lineLabel.setSize(getSize());
                    lineLabel.setPreferredSize(new Dimension(100, 2));
                    return lineLabel;
                }
            } else {
                label.setIcon(null);
            }
            return this;
        }

        public boolean isObjectSelected(Object it) {
            return ((OptionWrapper)it).selected;
        }

    }

    /**
     * Fills optionList on its own thread, in this order: the all-technicians row, sorted groups,
     * then sorted technicians. Each row is added as soon as it passes the filter.
     */
    class QueryServerForTechs extends Thread{

        private TechClient techClient;
        private int[] selectedGroupIDs;
        private int[] selectedTechIDs;
        private boolean notifyAllTechnicins;
        /**
         * Pending separator. It is set when a section ends and is consumed only by the next row
         * actually added. Back-to-back section ends therefore give one separator, and none trails
         * the last row.
         */
        private boolean addLine = false;

        public QueryServerForTechs(TechClient aTechClient, int[] theSelectedTechIDs, int[] theSelectedGroupIDs, boolean notifyAll){
            techClient = aTechClient;
            selectedTechIDs = theSelectedTechIDs;
            selectedGroupIDs = theSelectedGroupIDs;
            notifyAllTechnicins = notifyAll;
        }

        /**
         * Linear search. A null array means no IDs are pre-selected.
         */
        private boolean isAlreadySelected(int id, int[] array){
            if(array == null) return false;
            for (int i : array) {
                if (id == i)
                    return true;
            }
            return false;
        }

        private boolean addGroup(GroupOption option){
          // The filter check comes before the separator, so a rejected row does not use up the
          // pending separator.
          if(filter != null && !filter.includes(option)) return false;
          if(addLine) {
              optionList.add(new LineOption());
              addLine = false;
          }
          optionList.add(option);
          return true;
        }

        private boolean addTech(TechOption option){
            if(filter != null && !filter.includes(option)) return false;
            if(addLine) {
              optionList.add(new LineOption());
              addLine = false;
            }
          optionList.add(option);
          return true;
        }

        public void run(){
            // If the filter rejects the all-technicians row, allTechniciansSelected is cleared so
            // that notifyAll does not leave every other row locked.
            if(allowAllTechnicians ) {
                if (addGroup(new GroupOption(ALL_TECHS, useMultipleSelection() && notifyAllTechnicins)))
                    addLine = true;
                else
                    allTechniciansSelected = false;
            }
            // Groups and technicians are fetched in separate try blocks, so a failure loading
            // groups still lets technicians load. Failures are only printed.
            try {
                TransientTechGroup[] groups = techClient.getVisibleGroups();
                Arrays.sort(groups, new SortWrapper.LexicalSortWrapperComparator(true));
                for (TransientTechGroup group : groups) {
                    // Pre-checking applies only in checkbox mode with notifyAll off. For example,
                    // with selectedGroupIDs {3, 7}, group 7 starts checked and group 5 does not.
                    addGroup(new GroupOption(group, useMultipleSelection() && !notifyAllTechnicins && isAlreadySelected(group.getGroupID(), selectedGroupIDs)));
                }
                // Set when the server returned any group, even if the filter dropped all of them.
                // The separator is still emitted only before a later added row.
                if (groups.length > 0) {
                    addLine = true;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try{
                TransientTechUser[] technicians = techClient.getVisibleTechnicians();
                Arrays.sort(technicians, new SortWrapper.LexicalSortWrapperComparator(true));
                for (TransientTechUser user : technicians) {
                    // Technicians are matched on uniqueID against selectedTechIDs, under the same
                    // mode and notifyAll conditions as groups.
                    addTech(new TechOption(user, useMultipleSelection() && !notifyAllTechnicins &&isAlreadySelected(user.uniqueID, selectedTechIDs)));
                }
            }catch(Throwable t){
                t.printStackTrace();
            }
        }
    }

    /**
     * True only when the all-technicians row was added and is checked. If it was never added, this
     * is false.
     */
    public boolean notifyAllTechnicians(){
        for (OptionWrapper wrapper : optionList) {
            if (wrapper instanceof GroupOption) {
                GroupOption go = (GroupOption) wrapper;
                if (go.group == ALL_TECHS && go.selected) {
                    return true;
                }
            }
        }
        return false;
    }

    public String[] getGroupNames(){
        ArrayList<String> result = new ArrayList<String>();
        for (OptionWrapper wrapper : optionList) {
            if (wrapper instanceof GroupOption && wrapper.selected) {
                result.add(((GroupOption) wrapper).group.getName());
            }
        }
        return result.toArray(new String[] {});
    }


    /**
     * Uses the same fallback as TechOption.toString: the login name replaces a null or empty
     * display name.
     */
    public String[] getTechNames(){
        ArrayList<String> result = new ArrayList<String>();
        for (OptionWrapper wrapper : optionList) {
            if (wrapper instanceof TechOption && wrapper.selected) {
                String displayName = ((TechOption) wrapper).techUser.displayName;
                String loginName = ((TechOption) wrapper).techUser.username;
                if(displayName == null || displayName.length() == 0){
                    result.add(loginName);
                } else {
                    result.add(displayName);
                }
            }
        }
        return result.toArray(new String[] {});
    }

    /**
     * Returns the uniqueIDs of checked technician rows in list iteration order. The result is an
     * empty array when none are checked.
     */
    public int[] getChosenTechnicians(){
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (OptionWrapper wrapper : optionList) {
            if (wrapper instanceof TechOption && wrapper.selected) {
                result.add(((TechOption) wrapper).techUser.uniqueID);
            }
        }
        int[] resultArray = new int[result.size()];
        for(int i = 0; i < result.size(); ++i) {
            resultArray[i] = result.get(i);
        }
        return resultArray;
    }

    public int[] getChosenGroups(){
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (OptionWrapper wrapper : optionList) {
            if (wrapper instanceof GroupOption && wrapper.selected) {
                // A checked all-technicians row contributes its ID, -1.
                result.add(((GroupOption) wrapper).group.getGroupID());
            }
        }
        int[] resultArray = new int[result.size()];
        for(int i = 0; i < result.size(); ++i) {
            resultArray[i] = result.get(i);
        }
        return resultArray;
    }

    private class HorizontalLineLabel extends JLabel {

        /**
         * Paints only a line across the vertical middle, without calling super, so no label text
         * or icon is drawn.
         */
        public void paintComponent(Graphics g) {
            int y = getHeight() / 2;
            g.setColor(SHStyle.LIGHT_GRAY_HORIZONTAL_LINE);
            g.drawLine(0, y, getWidth(), y);
        }
    }


    /**
     * Matching is made case-insensitive, and the multipleWords argument is not used.
     */
    public void setFilter(String filter, boolean multipleWords) {
        optionWrapper.setCaseSensitive(false);
        optionWrapper.setFilterText(filter);
    }

    public void setAllowNoChoice(boolean b) {
        allowNoSelection = b;
        // OK is enabled right away whatever b is. b is only consulted later, when the single-mode
        // highlight is cleared.
        setOkEnabled(true);
    }
}
