/*
 * Shows a sorted table of log mappings held in a local SimpleList, with New, Edit and Delete
 * buttons beside it. The table reads a SortWrapper view of that list, so row indices refer to
 * sorted order while additions, replacements and removals go to the underlying list; each action
 * maps between the two. New and Edit open a LogWizardGlassDialog on the enclosing window and apply
 * its result only when it is non-null, and each applied change is reported through
 * LogMappingsChangedListener. setMappings replaces the contents without notifying that listener.
 */
package utils.loggingframework.ui;

import java.awt.GridBagConstraints;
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
 * UI component allowing the user to view/create/delete LogMappings.
 * Keeps only an internal list of the current data- not linked to a LogManager.
 */
public class LogMappingRepositoryUI implements ListSelectionListener, ActionListener
{

	/**
	 * Callback when the editing (internal) list of LogMappings
	 * has been changed
	 */
	public interface LogMappingsChangedListener
	{
		void mappingsChanged();		
	}
	
	private GbPanel rootComponent = new GbPanel();	
			
	/**
	 * Allows adding, removing, editing the mappings
	 */
	private SimpleList mappingList;
		
	private SortWrapper sortedMappingList;
	
	private ResourceBundle bundle;

	private SHJTable mappingTable;		
	private JScrollPane regpane;
	private JButton bnew;
	
	private JButton bdelete;			
	private JButton bedit;

	
	private SwingStyleInterface style;

	public JComponent getRootComponent()
	{
		return rootComponent;
	}		

	/**
	 * Notified after every delete, and after new or edit when the dialog returns a mapping; it
	 * must be non-null for those actions.
	 */
	private LogMappingsChangedListener listener;
	
	/**
	 * 
	 * @param bundle
	 * @param logMappings
	 * @param style
	 * @param listener
	 */	
	public LogMappingRepositoryUI(ResourceBundle bundle, LogMapping[] logMappings, SwingStyleInterface style, LogMappingsChangedListener listener)
	{
		// This static call makes popups created from then on heavyweight across the whole
		// application, not only in this component.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		this.style = style;
		
		this.listener = listener;
		
		mappingList = new SimpleList();

		// A null array gives an empty list; elements are added without any null or duplicate
		// check.
		if(logMappings != null)
		{
			for(int i = 0 ; i < logMappings.length ; i++)
			{
				mappingList.add(logMappings[i]);
			}
		}
		
		// bundle must be set before initUI, which reads every label from it.
		this.bundle = bundle;

		initUI();
	}	
	
	/**
	 * (Re)load with the given mappings
	 * @param mappings can be null
	 */
	public void setMappings(LogMapping[] mappings)
	{
		// Batching groups the clear and the adds into one update; the finally block ends the batch
		// even if an add throws.
		mappingList.startBatch();
		
		try
		{
			mappingList.clear();
			
			if(mappings != null)
			{
				for(int i = 0 ; i < mappings.length ; i++)
				{
					mappingList.add(mappings[i]);
				}
			}
		}
		finally
		{
			mappingList.endBatch();
		}

	}
	
	/**
	 * Returns the currently-held mappings
	 * @return never null
	 */
	public LogMapping[] getMappings()
	{
		// Array order follows the underlying list, not the sorted table; an empty list yields a
		// zero-length array.
		LogMapping[] result = new LogMapping[mappingList.size()];
		mappingList.toArray(result);		
		
		return result;
	}
		
	
	public void initUI()
	{
					
		bnew = new JButton(bundle.getString("NEW"),style.getImageIcon(LoggingIcons.LOG_SET_CREATE));
		bedit = new JButton(bundle.getString("INVITE_EDIT"), style.getImageIcon(LoggingIcons.LOG_SET_EDIT));
		bdelete = new JButton(bundle.getString("DELETE"), style.getImageIcon(LoggingIcons.LOG_SET_DELETE));
		
		// Enforce wide buttons
		bdelete.setHorizontalAlignment(SwingConstants.LEFT);
		bedit.setHorizontalAlignment(SwingConstants.LEFT);
		bnew.setHorizontalAlignment(SwingConstants.LEFT);		

				
		// Columns read each mapping's name and getTargetSummary values; header texts get a leading
		// space.
		TableStructure ts = TableStructure.createTableStructure(LogMapping.class, new String[]{"name", "getTargetSummary"}, new String[]{" " + bundle.getString("LOGGING_MAPPING_NAME"), " " + bundle.getString("LOGGING_MAPPING_TARGETNAME")});
		ts.setWidths(new int[]{200, 200});

		// Case-insensitive lexical order of the list's items decides the row order shown, and the
		// row indices used below refer to it.
		sortedMappingList = new SortWrapper(mappingList, SortWrapper.LEXICAL_COMPARATOR_IGNORE_CASE);
		
		SimpleTableModel slm = new SimpleTableModel(sortedMappingList, ts);
		mappingTable = new SHJTable(0,ts.getColumnCount());			
		mappingTable.setModel(slm);			
		// Multiple selection lets Delete remove several mappings at once; Edit uses only the first
		// selected row.
		mappingTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		ts.initTableDimensions(mappingTable);
		((DefaultTableCellRenderer)mappingTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.LEFT);
		
		// valueChanged enables Edit and Delete whenever at least one row is selected.
		mappingTable.getSelectionModel().addListSelectionListener(this);

	
		regpane = new JScrollPane(mappingTable);

		ts.initTableDimensions(mappingTable);
		
		
		// Create a panel for the buttons along the right
		GbPanel buttonsPanel = new GbPanel(new ScaledInsets(5,2,2,2));
		buttonsPanel.add(bnew, 0,0,1,1,0,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		buttonsPanel.add(bedit, 0,1,1,1,0,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		buttonsPanel.add(bdelete, 0,2,1,1,0,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new ScaledInsets(20,2,2,2));
		

		// Add the table and the buttons panel
		rootComponent.add(regpane, 0,0,1,1,1,1,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(5,0,0,0));
		rootComponent.add(buttonsPanel,1,0,1,1,0,1, GridBagConstraints.NORTH, GridBagConstraints.NONE, new ScaledInsets(22,2,2,2));
		
		// Both start disabled since nothing is selected yet.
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
	
	public void valueChanged(ListSelectionEvent event) 
	{
		if(mappingTable.getSelectedRowCount() > 0)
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
	
	public void actionPerformed(ActionEvent event) 
	{

		if(event.getSource() == bdelete)
		{
			int[] selectedRows = mappingTable.getSelectedRows();
			// Sorted ascending and walked from the end, so each lower index still names the same
			// entry after higher ones are removed: with rows 1 and 3 selected, row 3 goes first
			// and row 1 is unaffected.
			Arrays.sort(selectedRows);
			
			for(int i = selectedRows.length -1 ; i >= 0 ; i--)
			{
				int selectedRow = selectedRows[i];
				// The object is looked up in the sorted view but removed from the underlying list,
				// whose positions differ.
				Object selectedObject = sortedMappingList.get(selectedRow);
				mappingList.remove(selectedObject);
			}
			
			listener.mappingsChanged();
		}
		else if(event.getSource() == bnew)
		{						
			// The root pane's parent is cast to RootPaneContainer, so this component must sit
			// inside a container of that type; a null result means nothing was created.
			LogWizardGlassDialog logWizardGlassDialog = new LogWizardGlassDialog((RootPaneContainer) getRootComponent().getRootPane().getParent(), bundle, style);
			LogMapping result = logWizardGlassDialog.getResult();
			
			if(result != null)
			{
				mappingList.add(result);
				             
				// Selects the new entry at its sorted position, which also fires valueChanged and
				// enables Edit and Delete.
				int index = sortedMappingList.indexOf(result);
				mappingTable.getSelectionModel().setSelectionInterval(index, index);
				
				listener.mappingsChanged();				
			}			
		}
		else if(event.getSource() == bedit)
		{

			// getSelectedRow gives the lowest selected row, so with several rows selected only
			// that one is edited.
			int selectedIndex = mappingTable.getSelectedRow();
			LogMapping mapping = (LogMapping)sortedMappingList.get(selectedIndex);
			
			// The position in the underlying list is found before the dialog runs, so set replaces
			// the mapping in its own slot rather than at the sorted row's index.
			int originalIndex = mappingList.indexOf(mapping);
			
			LogWizardGlassDialog logWizardGlassDialog = new LogWizardGlassDialog((RootPaneContainer)getRootComponent().getRootPane().getParent(), bundle, style, mapping);
			LogMapping result = logWizardGlassDialog.getResult();
			
			if(result != null)
			{
				mappingList.set(originalIndex, result);
				listener.mappingsChanged();				
			}
							
		}

	}

	public void addMappingsChangeListener(
			MappingsChangeListener adminLogging) {
			
		
	}

	public interface MappingsChangeListener {

		void mappingsChanged();
		
	}



}
