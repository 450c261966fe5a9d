/*
 * Edits a list of LogMapping objects in a table with New, Edit and Delete buttons. The mappings
 * live in mappingList in insertion order, and the table shows them through sortedMappingList, a
 * case-insensitive lexical SortWrapper over that list. Table row indexes therefore refer to the
 * sorted view and must be turned back into objects before mappingList is changed. Each change made
 * through the buttons ends with a call to the LogMappingsChangedListener. Selection changes reach
 * valueChanged, which enables or disables Edit and Delete.
 */
package utils.loggingframework.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import utils.loggingframework.logmapping.LogMapping;
import utils.loggingframework.ui.repository.LogWizardGlassDialog;
import utils.swing.SwingStyleInterface;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.SortWrapper;

/**
 * provides the UI to edit a list of log mappings.
 */
public class LogMappingRepositoryUI implements ListSelectionListener,ActionListener
{
	private GbPanel rootComponent = new GbPanel();
	private SimpleList       mappingList;
    private SortWrapper      sortedMappingList;
	private ResourceBundle bundle;
	private SHJTable          mappingTable;
	private JScrollPane      regpane;
	private JButton          bnew;
	private JButton          bdelete;
    private JButton          bedit;
	private SwingStyleInterface        style;
	private LogMappingsChangedListener listener;

	public JComponent getRootComponent()
	{
		return rootComponent;
	}
	
	public LogMappingRepositoryUI(ResourceBundle bundle,LogMapping[] logMappings,SwingStyleInterface style,LogMappingsChangedListener listener)
	{
		// This static Swing setting makes later popup menus heavyweight for the whole JVM, not
		// only for this panel.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		this.style    = style;
		this.listener = listener;
		this.mappingList   = new SimpleList<LogMapping>();
		if (logMappings != null)
		{
		    for (int a=0;a<logMappings.length;a++) 
		    {
		        mappingList.add(logMappings[a]);
		    }
		}    
		// The bundle must be set before initUI, because initUI reads every button and column label
		// from it.
		this.bundle   = bundle;
		
	    initUI();
	}
	
	public void setMappings(LogMapping[] logMappings)
	{
		// The clear and the re-adds sit between startBatch and endBatch, so the two calls must
		// stay paired. A null array leaves the list empty.
		mappingList.startBatch();
		mappingList.clear();
		if (logMappings != null)
		{
		    for (int a=0;a<logMappings.length;a++) 
		    {
		        mappingList.add(logMappings[a]);
		    }
		}    
	    mappingList.endBatch();
	}
	
	public LogMapping[] getMappings()
	{
		// The array is filled from mappingList, so it is in insertion order, not the sorted order
		// the table shows.
		LogMapping[] result = new LogMapping[mappingList.size()];
		mappingList.toArray(result);
		return result;
	}

	public void initUI()
	{
		bnew = new JButton(bundle.getString("NEW")       ,style.getImageIcon(LoggingIcons.LOG_SET_CREATE));
		bedit = new JButton(bundle.getString("INVITE_EDIT")  ,style.getImageIcon(LoggingIcons.LOG_SET_EDIT));
		bdelete = new JButton(bundle.getString("DELETE")    ,style.getImageIcon(LoggingIcons.LOG_SET_DELETE));

		
		bdelete.setHorizontalAlignment(SwingConstants.LEFT);
		bedit.setHorizontalAlignment(SwingConstants.LEFT);
		bnew.setHorizontalAlignment(SwingConstants.LEFT);

		// Column 0 reads "name" and column 1 reads "getTargetSummary" from each LogMapping. Each
		// header text is prefixed with a space.
		TableStructure ts = TableStructure.createTableStructure(LogMapping.class,new String[]{"name","getTargetSummary",},new String[] {" "+bundle.getString("LOGGING_MAPPING_NAME")," "+bundle.getString("LOGGING_MAPPING_TARGETNAME")});
		ts.setWidths(new int[]{200,200});
		// The table model is built on this sorted view, so a row number is an index into
		// sortedMappingList and not into mappingList.
		sortedMappingList = new SortWrapper<LogMapping>(mappingList,SortWrapper.LEXICAL_COMPARATOR_IGNORE_CASE);
		SimpleTableModel                 slm    = new SimpleTableModel(sortedMappingList,ts);
		mappingTable = new SHJTable(0,ts.getColumnCount());
		mappingTable.setModel(slm);
		mappingTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		ts.initTableDimensions(mappingTable);
		((DefaultTableCellRenderer)mappingTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.LEFT);
		mappingTable.getSelectionModel().addListSelectionListener(this);
		regpane = new JScrollPane(mappingTable);
		regpane.getViewport().setBackground(Color.white);
		ts.initTableDimensions(mappingTable);

		GbPanel buttonsPanel = new GbPanel(new ScaledInsets(5,2,2,2));

        buttonsPanel.add(bnew    , 0,0,1,1,0,0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
        buttonsPanel.add(bedit   , 0,1,1,1,0,0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
        // The larger top inset of 20 sets Delete apart from New and Edit.
        buttonsPanel.add(bdelete , 0,2,1,1,0,0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,new Insets(20,2,2,2));
        
        // The scroll pane has weight 1,1 and takes all extra space. The button column, with x
        // weight 0, keeps its preferred width.
        rootComponent.add(regpane, 0,0,1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,new Insets(5,0,0,0));
        rootComponent.add(buttonsPanel, 1,0,1,1, 0,1, GridBagConstraints.NORTH, GridBagConstraints.NONE,new Insets(22,2,2,2));

        // Nothing is selected at start, so Edit and Delete begin disabled until valueChanged sees
        // a selection.
        bdelete.setEnabled(false);
        bedit.setEnabled(false);
		bnew.addActionListener(this);
		bdelete.addActionListener(this);
        bedit.addActionListener(this);
		
	}

	public void setBorder(Border border)
	{
		regpane.setBorder(border);
	}

	/**
	 * enables the delete and edit buttons only while rows are selected
	 */
	public void valueChanged(ListSelectionEvent event)
	{
		if (mappingTable.getSelectedRowCount() > 0)
		{
			bdelete.setEnabled(true);
			bedit.setEnabled(true);
		}	
		else
		{
			bdelete.setEnabled(false);
			bedit.setEnabled(false);
		}
	}

    public void addMappingsChangeListener(MappingsChangeListener adminLogging)
    {
    }
    
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == bdelete)
		{
		    int[] selectedRows = mappingTable.getSelectedRows();
		    // Rows are removed from the highest index down, so earlier removals never shift the
		    // lower rows still to be read. For example, with rows 1 and 3 selected, row 3 goes
		    // first, and row 1 still points to the same object.
		    Arrays.sort(selectedRows);
		    for (int a=selectedRows.length-1;a>=0;a--)
		    {
		        int selectedRow    = selectedRows[a];
		        Object selectedObject = sortedMappingList.get(selectedRow);
		        mappingList.remove(selectedObject);
			}
			// The listener is called once, after all selected rows are gone.
			listener.mappingsChanged();
		}
		else
		if (event.getSource() == bnew)
		{
            // The root pane's parent must be a RootPaneContainer, so the panel must already sit
            // inside a window. A null result leaves the list unchanged.
            LogWizardGlassDialog logWizardGlassDialog = new LogWizardGlassDialog(((RootPaneContainer)getRootComponent().getRootPane().getParent()), bundle,style);
            LogMapping result = (LogMapping)logWizardGlassDialog.getResult();
            if (result != null)
            {
                mappingList.add(result);
                // The new mapping is found in the sorted view and selected. That selection fires
                // valueChanged and enables Edit and Delete.
                int index = sortedMappingList.indexOf(result);
                mappingTable.getSelectionModel().setSelectionInterval(index,index);
                listener.mappingsChanged();
            }	
		}	
        else
        if (event.getSource() == bedit)
        {
            // With several rows selected, getSelectedRow returns only the first one, so only that
            // mapping is edited.
            int    selectedIndex = mappingTable.getSelectedRow();
            LogMapping mapping       =(LogMapping)sortedMappingList.get(selectedIndex);
            // The sorted-view position is mapped to the mapping's index in mappingList, so that
            // set replaces the entry in place.
            int    originalIndex = mappingList.indexOf(mapping);
            LogWizardGlassDialog logWizardGlassDialog = new LogWizardGlassDialog(((RootPaneContainer)getRootComponent().getRootPane().getParent()), bundle,style,mapping);
            LogMapping result = (LogMapping)logWizardGlassDialog.getResult();
            if (result != null)
            {
                mappingList.set(originalIndex,result);
                listener.mappingsChanged();
            }
        }
	}
	
	public interface LogMappingsChangedListener
	{
		public void mappingsChanged();
	}

    public interface MappingsChangeListener
    {
        public void mappingsChanged();
        
    }
    
}
