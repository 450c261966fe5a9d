/*
 * Swing panel for building, running, sharing and importing toolbox groups of tool items, with one
 * sliding container that switches between six views: the main list, item editing, run results,
 * share settings, the shared-group import table and a script editor. load rebuilds the main list
 * from the ToolBox model. It creates one ToolBoxGroupUI per group, and each of those holds
 * reorderable ToolBoxRowItem rows, filtered by search text and, outside edit mode, by target OS.
 * User changes update the model and then either queue a save or save at once through a SaverUtil.
 * Running an item, synchronising resources and fetching shared groups are abstract methods
 * supplied by subclasses. They are called from worker threads, which post every UI update back to
 * the Swing event thread.
 */
package com.syrorio.shelp.tech.toolbox;

import aurelienribon.slidinglayout.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.InterpretterOption;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxUIInterface;
import com.syrorio.shelp.tech.access.model.machine.filters.RunToolMachineFilter;
import com.syrorio.shelp.tech.properties.ToolBoxPropertiesPanel;
import com.syrorio.shelp.tech.utils.SavingLabel;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;
import com.syrorio.shelp.util.PleaseWaitDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.RTextScrollPane;

import utils.files.FileUtil;
import utils.progtools.SaverUtil;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JEditableLabel;
import utils.swing.components.JSearchTextField;
import utils.swing.components.JWrapLabel;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.RadialProgressBar;
import utils.swing.components.SHJTable;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.components.messagefields.MessageTextArea;
import utils.swing.components.reorderablepanel.ReorderablePanel;
import utils.swing.components.reorderablepanel.ReorderablePanelDropTargetListener;
import utils.swing.components.reorderablepanel.ReorderablePanelList;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

/**
 * Subclasses supply tool execution, resource synchronisation and the shared-group fetch. This
 * class owns all view state and passes itself to its SaverUtil as the save listener.
 */
public abstract class ToolBoxUI implements ToolBoxUIInterface, ActionListener, SaverUtil.SaveListener, 
								KeyListener, MessageFieldHandler.FilterListener {

	/**
	 * Both colours currently resolve to the same style colour. The outer one draws each group's
	 * border and the inner one fills the group header strip and name label.
	 */
	private static final Color OUTER_COLOUR = SHStyle.JPANEL_BACKGROUND_COLOR_BLUE_DARKER;
	private static final Color INNER_COLOUR = SHStyle.JPANEL_BACKGROUND_COLOR_BLUE_DARKER;

	/**
	 * Called on a fresh worker thread when a row is clicked in run mode. A null result is shown on
	 * the row as a warning icon, the same as a failing return code.
	 */
	public abstract RunToolMachineFilter.ToolBoxResultWrapper runItem(ToolBoxItem item);
	
	/**
	 * The edit view's back button calls this with a null cancel listener after an item's settings
	 * are written back.
	 */
	public abstract void synchroniseResources(ToolBoxUI toolBoxUI, ToolBoxItem item, ToolBoxPropertiesPanel.SyncCancelledListener listener);
	/**
	 * The import thread calls this once per imported item, in order, passing itself so the call
	 * can consult its cancel state.
	 */
	public abstract void synchroniseResourcesAndBlock(ToolBox toolBox, ToolBoxItem item, ToolBoxPropertiesPanel.SyncCancelledListener listener);
	
	private final JPanel rootPanel = new JPanel();
	private final GbPanel toolBoxPanel = new GbPanel();
	/**
	 * This scroller, not the panel itself, is what the main sliding configuration shows.
	 */
	private JScrollPane toolBoxPanelScroller = new JScrollPane(toolBoxPanel);
	private GbPanel toolBoxHeaderPanel = new GbPanel();
	
	private final JPanel editPanel = new JPanel(new BorderLayout());
	private EditUIHeaderPanel editUIHeaderPanel = new EditUIHeaderPanel();
	private final ToolBoxItemUI editUI = new ToolBoxItemUI(this);
	
	private final JPanel resultPanel = new JPanel(new BorderLayout());
	private HeaderPanel resultUIHeaderPanel = new HeaderPanel();
	/**
	 * Starts with no result; the row's result button loads a stored result into it just before
	 * sliding to the results view.
	 */
	private final ToolBoxResultUI resultUI = new ToolBoxResultUI(null);
	private JScrollPane resultScroller = new JScrollPane(resultUI.rootComponent);
	
	private final JPanel sharePanel = new JPanel(new BorderLayout());
	private HeaderPanel shareUIHeaderPanel = new HeaderPanel();
	private GbPanel sharingPanel = new GbPanel();
	private JButton exportNow = new JButton();
	
	private final JPanel scriptPanel = new JPanel(new BorderLayout());
	private ScriptHeaderPanel scriptHeaderPanel = new ScriptHeaderPanel();
	private GbPanel scriptContentsPanel = new GbPanel();
	private RSyntaxTextArea scriptArea = new RSyntaxTextArea(20, 60);

	private final JPanel importPanel = new JPanel(new BorderLayout());
	private NoContentsInfoPanel noSharedToolboxPanel = new NoContentsInfoPanel(Language.get("TOOLBOX_NO_SHARED"), null, false);
	private ImportHeaderPanel importUIHeaderPanel = new ImportHeaderPanel();
	private GbPanel importToolboxPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
	/**
	 * Holds every shared group from the last server fetch, wrapped with a tick flag. The table
	 * never reads it directly.
	 */
	private SimpleList<SelectedToolBoxGroup> importedToolBoxesList = new SimpleList<ToolBoxUI.SelectedToolBoxGroup>();
	/**
	 * The table model reads through this filtered view, so table row numbers index the filtered
	 * rows, not importedToolBoxesList.
	 */
	private FilterWrapper<SelectedToolBoxGroup> filteredWrapper =new FilterWrapper<ToolBoxUI.SelectedToolBoxGroup>(importedToolBoxesList);
	private SimpleTableModel tableModel = null;
	private SHJTable toolBoxImportTable;
	private ToolBoxImportRenderer toolBoxImportRenderer;
	private GbPanel importFromFilePanel;
	private JButton importNow;

	
	private JButton addGroupButton = new JButton(Language.get("TOOLBOX_CREATE_NEW"));
	private JButton importButton = new JButton(Language.get("TOOLBOX_IMPORT"));
	
	private ToolBox toolBox;
	
	private JPanel filler = new JPanel();
	private SLPanel containerSliding = new SLPanel();
	private SLConfig mainConfig;
	private SLConfig itemEditConfig;
	private SLConfig resultConfig;
	private SLConfig shareConfig;
	private SLConfig importConfig;
	private SLConfig scriptConfig;
	/**
	 * Taken from the first group panel's add-tool button preferred width; later group panels leave
	 * it unchanged.
	 */
	private int addToolButtonWidth = -1;
	
	/**
	 * Set when a row is opened for editing; the edit header writes editUI back into it and then
	 * clears it.
	 */
	private ToolBoxItem itemBeingEdited;
	/**
	 * Mirrors the group panels currently placed in toolBoxPanel, so item removal and name
	 * refreshes can reach each group.
	 */
	private ArrayList<ToolBoxGroupUI> allGroupUIs = new ArrayList<ToolBoxGroupUI>();
	private SaverUtil saverUtil;
	/**
	 * True gives edit mode: the header row, edit/remove buttons, clicking a row opens it for
	 * editing. False gives run mode: clicking runs the item, groups and items are filtered by OS,
	 * and the batch slider is shown.
	 */
	private boolean showEditUI;
	protected SavingLabel savingLabel;

	public JComponent getRootComponent() {
		return rootPanel;
	}
	
	/**
	 * Create a toolbox UI
	 * @param showEditUI whether to show the editing controls for the toolbox
	 * @param targetOSes the OS options that are permitted to run when filtering the tree. Can be null
	 */
	public ToolBoxUI(boolean showEditUI, int[] targetOSes) {
		// Delegates with a machine count of zero for the batch slider.
		this(showEditUI, targetOSes, 0);
	}
	
	/**
	 * Create a toolbox UI
	 * @param showEditUI whether to show the editing controls for the toolbox
	 * @param targetOSes the OS options that are permitted to run when filtering the tree. Can be null
	 */
	public ToolBoxUI(boolean showEditUI, int[] targetOSes, int machineCount) {
		// These fields must be set before initUI and load run, because both read showEditUI, and
		// load also reads showBatchSlider, targetOSes and machineCount.
		this.showEditUI = showEditUI;
		this.targetOSes = targetOSes;
		this.showBatchSlider = !showEditUI;
		this.machineCount = machineCount;
		saverUtil=new SaverUtil("ToolBox", 3000, this, true);
		initUI();
		// Loading an empty ToolBox means toolBox is non-null from construction until a caller
		// loads a real model.
		load(new ToolBox());
	}
	
	/**
	 * Cached width shared by the toolbox buttons, -1 until calculated
	 */
	static int buttonWidth = -1;
	/**
	 * Measures the preferred widths of five labelled buttons once and caches the widest in the
	 * static field, so row and group buttons line up across every instance. The -1 start is
	 * replaced by the first Math.max; for widths 60, 72, 95, 64 and 50 the cached result is 95.
	 */
	private static int getButtonWidth() {
		if(buttonWidth!= -1){
			return buttonWidth;
		}
		JButton[] buttons = new JButton[]{new JButton(Language.get("TOOLBOX_IMPORT")),
				new JButton(Language.get("TOOLBOX_SHARE")), new JButton(Language.get("TOOLBOX_SHARE_FORGET")),
				new JButton(Language.get("REMOVE")), new JButton(Language.get("EDIT"))};
		for (int i = 0; i < buttons.length; i++) {
			buttonWidth = Math.max(buttonWidth, buttons[i].getPreferredSize().width);
		}
		return buttonWidth;
	}

	/**
	 * Always the opposite of showEditUI, so the slider exists only in run mode.
	 */
	private boolean showBatchSlider;
	private ToolBoxRunnerSlider slider;
	private int machineCount;
	/**
	 * The slider is built by load and only when showBatchSlider is true, so in edit mode there is
	 * no slider to ask.
	 */
	public int getSessionsToUse(){
		return slider.getSessionsToUse();
	}
	public ToolBox getToolBox() {
		return toolBox;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==shareField){
			groupBeingShared.setSharingMode((byte) shareField.getSelectedIndex());
			// Refreshes the group header so the shared suffix appears or disappears with the new
			// mode.
			groupBeingSharedUI.updateGroupLabel();
		}else if(e.getSource() == importButton){
			switchToImportView();	
		}else if(e.getSource() == addGroupButton){
			// The new group takes a unique id from the toolbox and a localised default name before
			// it is added.
			ToolBoxGroup group = new ToolBoxGroup(toolBox.getUniqueNewGroupID());
			group.setName(Language.get("TOOLBOX_NEW_GROUP_NAME"));
			addNewToolBoxGroup(group);
		}else if(e.getSource() == exportNow){
			// Export and import run on their own threads, so no save is queued here. The import
			// thread queues its own save.
			exportToolbox();
			return;
		}else if(e.getSource() == importNow){
			importToolbox();
			return;
		}
		
		// Reached by the share combo, import view and add-group branches only; export and file
		// import return early above.
		saverUtil.queueSave();
	}

	/**
	 * Adds to the model first, then builds the panel from it and slots it in before the filler.
	 * Must run on the event thread, which is why the import thread reaches it through
	 * invokeAndWait.
	 */
	protected void addNewToolBoxGroup(ToolBoxGroup group) {
		toolBox.addToolBoxGroup(group);
		ToolBoxGroupUI groupUI = new ToolBoxGroupUI(group);
		
		addToolBoxGroupUI(groupUI);
		
		toolBoxPanel.revalidate();
		toolBoxPanel.repaint();
	}

	/**
	 * Works on groupBeingShared, which is set only while the share view is open. A cancelled file
	 * chooser returns null and nothing happens.
	 */
	private void exportToolbox(){
		/*
		 * Ask the user where to save the group being shared, then do the export.
		 */
		String name = groupBeingShared.getName();
		File saveFile = SafeJFileChooser.saveFile(getRootComponent(), null, FileUtil.toFilenameTrimmed(name));
		if(saveFile != null){
			new ExportToolboxThread(saveFile);
		}
	}
	
	/**
	 * Starts itself from its constructor. It acts both as the wait dialog's cancel listener and as
	 * the sync listener handed to saveTo, recording cancellation in a flag that isCancelled
	 * reports.
	 */
	private class ExportToolboxThread extends Thread implements PleaseWaitDialog.PleaseWaitCancelListener, ToolBoxPropertiesPanel.SyncCancelledListener {
		private final File saveFile;
		private boolean isCancelled = false;
		public ExportToolboxThread(File saveFile){
			this.saveFile = saveFile;
			start();
		}
		public void run(){
			PleaseWaitDialog dialog = null;
			try {
				// The dialog is created on this worker thread. The finally block hides it whether
				// saveTo completes or throws; an IOException is only printed.
				dialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(getRootComponent()), Language.get("TB_EXPORT_PROGRESS_TITLE"), Language.get("TB_EXPORT_PROGRESS_MSG"), this);
				groupBeingShared.saveTo(saveFile, serverHost, serverPort, this);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}finally{
				if(dialog!=null){
					dialog.hideDialog();
				}
			}
		}
		@Override
		public void cancelled() {
			isCancelled = true;
		}
		@Override
		public boolean isCancelled() {
			return isCancelled;
		}
	}
	private void importToolbox(){
		File importFile = SafeJFileChooser.pickFile(getRootComponent(), null);
		if(importFile != null){
			new ImportToolboxThread(importFile);
		}
	}
	
	/**
	 * Starts itself from its constructor and runs the file import in four steps: read the file
	 * into a new group, add it to the UI on the event thread and wait, synchronise each item's
	 * resources while a wait dialog shows, then either keep the group or drop it if the dialog was
	 * cancelled.
	 */
	public class ImportToolboxThread extends Thread implements PleaseWaitDialog.PleaseWaitCancelListener, ToolBoxPropertiesPanel.SyncCancelledListener {
		public final Object LOCK=new Object();
		private final File importFile;
		private boolean isCancelled;
		public ImportToolboxThread(File importFile){
			super("ImportToolboxThread");
			this.importFile = importFile;
			start();
		}
		public void run(){
			PleaseWaitDialog dialog = null;
			try {
				final ToolBoxGroup group = new ToolBoxGroup(toolBox.getUniqueNewGroupID());
				// A read failure throws IOException and ends the thread before anything is added
				// to the model or UI.
				group.loadFrom(importFile);
				
				// invokeAndWait, not invokeLater, so every row is built and registered in
				// itemToUIMap before synchronisation starts sending progress for those items.
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						addNewToolBoxGroup(group);
					}
				});
				dialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(getRootComponent()), Language.get("TB_IMPORT_PROGRESS_TITLE"), Language.get("TB_IMPORT_PROGRESS_MSG"), this);
				// Items are synchronised one after another on this thread, each call receiving
				// this thread as its cancel listener.
				for(ToolBoxItem item : group){
					synchroniseResourcesAndBlock(toolBox, item, this);
				}
				// Cancellation is read from the dialog and copied into a final local so the
				// event-thread runnable can use it.
				final boolean wasCancelled = dialog.wasCancelled();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// On cancel the already-added group is taken out of the model and the
						// whole list is rebuilt by load rather than removing its panel alone.
						if(wasCancelled){
							toolBox.removeToolBoxGroup(group);
							load(toolBox);
							toolBoxPanel.revalidate();
							toolBoxPanel.repaint();
						}
						// The save and the return to the main view happen whether or not the
						// import was cancelled.
						saverUtil.queueSave();
						switchToToolBoxView();
					}
				});
				
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} catch (InterruptedException | InvocationTargetException e) {
				e.printStackTrace();
				return;
			}finally{
				if(dialog!=null){
					dialog.hideDialog();
				}
			}
		}
		@Override
		public void cancelled() {
			isCancelled = true;
		}
		@Override
		public boolean isCancelled() {
			return isCancelled;
		}
	}
	
	/**
	 * Looks up the row registered for the item. Each new row overwrites its item's map entry, so
	 * after a reload the newest row receives updates. An item with no row yet maps to null, so
	 * only items whose rows have been built may be reported.
	 */
	@Override
	public void startSynchronisation(ToolBoxItem item) {
		ToolBoxRowItem toolBoxRowItem = itemToUIMap.get(item);
		toolBoxRowItem.startSynchronisation();
	}

	/**
	 * A % progress
	 * @param item 
	 * @param percentage 0-100
	 */
	public void synchronisationProgress(ToolBoxItem item, double percentage){
		ToolBoxRowItem toolBoxRowItem = itemToUIMap.get(item);
		toolBoxRowItem.synchronisationProgress(percentage);
	}
	
	@Override
	public void endSynchronisation(ToolBoxItem item) {
		ToolBoxRowItem toolBoxRowItem = itemToUIMap.get(item);
		toolBoxRowItem.endSynchronisation();
	}
	
	private String serverHost;
	private int serverPort;

	/**
	 * The host and port are read only by the export thread, which passes them to the group's
	 * saveTo.
	 */
	public void setServerAddress(String host, int port) {
		serverHost = host;
		serverPort = port;
	}

	/**
	 * Header for the item edit view whose back button commits the edit.
	 */
	private class EditUIHeaderPanel extends HeaderPanel{
		private EditUIHeaderPanel() {
			super();
		}
		@Override
		protected void saveSettings() {
			// Order matters: the form is written into the item, the toolbox is saved, resources
			// are synchronised with no cancel listener, and only then is itemBeingEdited cleared.
			// Names are reloaded last because the edit may have renamed the item.
			editUI.save(itemBeingEdited);
			super.saveSettings();
			/*
			 * Synchronise any resources used by the edited item
			 */
			synchroniseResources(ToolBoxUI.this, itemBeingEdited, null);
			itemBeingEdited = null;
			reloadAllItemNames();
		}
	}
	
	/**
	 * Header for the import view, adding a search field that filters the shared-group table.
	 */
	private class ImportHeaderPanel extends HeaderPanel implements MessageFieldHandler.FilterListener {
		private JSearchTextField filterField = new JSearchTextField(Language.get("FILTER_TOOLBOX_IMPORTS"));
		
		public ImportHeaderPanel() {
			super();
			filterField.addIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"), true, true, "CLEAR");
			filterField.addIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), false, false, "SEARCH");
			filterField.setFilterListener(this);
			// The field is pinned to a scaled 250 by 24 through its size, preferred size and width
			// so the border layout does not stretch it.
			filterField.setSize(QuaneVikLookAndFeel.scale(250), QuaneVikLookAndFeel.scale(24));
			filterField.setPreferredSize(filterField.getSize());
			SwingUtil.setWidth(filterField, filterField.getSize().width);
			add(filterField, BorderLayout.EAST);
		}
		
		@Override
		public void setFilter(String filter, boolean immediately) {
			filteredWrapper.setCaseSensitive(false);
			filteredWrapper.setFilterText(filter);
		}
		
		/* (non-Javadoc)
		 * @see com.syrorio.shelp.tech.toolbox.ToolBoxUI.HeaderPanel#saveSettings()
		 */
		@Override
		protected void saveSettings() {
			
			/*
			 * We need to un-import anything un-selected, and import anything new.
			 */
			ArrayList<ToolBoxGroup> newImportedGroups = new ArrayList<ToolBoxGroup>(); 
			// Collects every ticked group. Ticked groups not yet in the toolbox also go into
			// newImportedGroups.
			ArrayList<ToolBoxGroup> existingImportedGroups = new ArrayList<ToolBoxGroup>(); 
			for(SelectedToolBoxGroup g : importedToolBoxesList){
				if(g.imported){
					/*
					 * Make sure it is set to imported in case it was modified when the
					 * imports panel was open.
					 */
					existingImportedGroups.add(g.group);
					// Re-marks ticked groups as imported in case they changed while the import
					// view was open.
					g.group.setImported(true);
					
					if(!toolBox.containsGroup(g.group)){
						newImportedGroups.add(g.group);
					}
				}
			}
			/*
			 * Now, find any currently imported that are now no longer selected.
			 */
			ArrayList<ToolBoxGroup> removedGroups = new ArrayList<ToolBoxGroup>(); 
			// Finds imported groups in the toolbox that are no longer ticked. The pass is skipped
			// when the last fetch failed: a failed fetch shows an empty table, and without this
			// guard every imported group would be dropped. For example, with A and B imported and
			// B unticked, B is removed; after a failed fetch both stay.
			Iterator<ToolBoxGroup> groups = toolBox.getGroupIterator();
			while(groups.hasNext()){
				ToolBoxGroup group = groups.next();
				if(group.isImported() && !sharedGroupsFetchFailed){
					if(!existingImportedGroups.contains(group)){
						removedGroups.add(group);
					}
				}
			}

			// changed becomes true only if a group was removed or added, and the list is rebuilt
			// only in that case.
			boolean changed = false;
			for(ToolBoxGroup g : removedGroups){
				changed = true;
				toolBox.removeToolBoxGroup(g);
			}
			for(ToolBoxGroup g : newImportedGroups){
				changed = true;
				toolBox.addToolBoxGroup(g);
			}
			// The save runs before the reload so the stored toolbox already reflects the new
			// imports.
			super.saveSettings();
			
			if(changed){
				load(toolBox);
			}
		}
	}
	
	/**
	 * Shared header with a back button that saves and slides to the main view. Subclasses extend
	 * saveSettings and call super to keep the immediate save.
	 */
	private class HeaderPanel extends JPanel implements ActionListener{
		JButton backButton = new JButton(Language.get("TOOLBOX_BACK"));
		
		public HeaderPanel() {
			setLayout(new BorderLayout());
			setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY), SHBorderFactory.createEmptyBorder(3, 3, 3, 3)));
			setBackground(Color.WHITE);
			
			add(backButton, BorderLayout.WEST);
			
			backButton.addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			saveSettings();
			switchToToolBoxView();
		}

		protected void saveSettings() {
			saverUtil.saveNow();
		}
	}
	
	/**
	 * Header for the script editor. Its back button returns to the edit view rather than the main
	 * view and does not save.
	 */
	private class ScriptHeaderPanel extends JPanel implements ActionListener{
		JButton backButton = new JButton(Language.get("TOOLBOX_BACK_SCRIPT"));
		
		public ScriptHeaderPanel() {
			setLayout(new BorderLayout());
			setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY), SHBorderFactory.createEmptyBorder(3, 3, 3, 3)));
			setBackground(Color.WHITE);
			
			add(backButton, BorderLayout.WEST);
			
			backButton.addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// switchToEditView copies the script text back into editUI because the current mode is
			// still the script mode.
			switchToEditView();
		}
	}

	/**
	 * Builds the main header, the five secondary panels and finally the sliding configurations,
	 * which reference those panels and so must come last.
	 */
	private void initUI() {
		toolBoxPanelScroller.setBorder(SHBorderFactory.createEmptyBorder());
		resultScroller.setBorder(SHBorderFactory.createEmptyBorder());
		/*
		 * Table header
		 */
		SwingUtil.setHeight(toolBoxHeaderPanel, QuaneVikLookAndFeel.scale(30));
		
		savingLabel = new SavingLabel();
		

		JPanel leftBuffer = new JPanel(new GridLayout(1, 1));
		JPanel rightBuffer = new JPanel(new GridLayout(1, 1));

		rightBuffer.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 3));
		rightBuffer.add(importButton);
		
		SwingUtil.setWidth(importButton, getButtonWidth());
		
		// The empty left buffer is given the same width as the right buffer holding the import
		// button, so the add-group button stays centred in the header.
		int maxWidthForBuffers = Math.max(rightBuffer.getPreferredSize().width, leftBuffer.getPreferredSize().width);
		
		SwingUtil.setWidth(leftBuffer, maxWidthForBuffers);
		SwingUtil.setWidth(rightBuffer, maxWidthForBuffers);
		
		toolBoxHeaderPanel.add(leftBuffer, 0, 1, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
		toolBoxHeaderPanel.add(addGroupButton, 1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
		toolBoxHeaderPanel.add(rightBuffer, 2, 1, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
		
		addGroupButton.addActionListener(this);
		importButton.addActionListener(this);
		
		// A one-cell GridLayout makes the sliding container fill the whole root panel.
		rootPanel.setLayout(new GridLayout());
		rootPanel.add(containerSliding);
		
		editPanel.add(editUIHeaderPanel, BorderLayout.NORTH);
		editPanel.add(editUI.getRootComponent(), BorderLayout.CENTER);
		
		resultPanel.add(resultUIHeaderPanel, BorderLayout.NORTH);
		resultPanel.add(resultScroller, BorderLayout.CENTER);
		
		initSharePanel();
		sharePanel.add(shareUIHeaderPanel, BorderLayout.NORTH);
		sharePanel.add(sharingPanel, BorderLayout.CENTER);
		
		initImportPanel();
		noSharedToolboxPanel.setContentsPanel(importToolboxPanel);
		noSharedToolboxPanel.setFont(SHStyle.normalFont, SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
		importPanel.add(importUIHeaderPanel, BorderLayout.NORTH);
		importPanel.add(noSharedToolboxPanel, BorderLayout.CENTER);
		// importFromFilePanel is created inside initImportPanel, which is why that call comes
		// before this line.
		importPanel.add(importFromFilePanel, BorderLayout.SOUTH);
		
		initScriptPanel();
		scriptPanel.add(scriptHeaderPanel, BorderLayout.NORTH);
		scriptPanel.add(scriptContentsPanel, BorderLayout.CENTER);
		
		initSlidingConfigs();
		
		filler.setBackground(Color.white);
		// The filler is a 1x1 white panel. load gives it full vertical weight so it takes the
		// spare height and keeps the group panels packed at the top.
		SwingUtil.setSize(filler, 1, 1);
	}

	/**
	 * Applies the eclipse theme bundled with RSyntaxTextArea from the classpath. A missing
	 * resource is skipped, and any error is printed and leaves the default look.
	 */
	private void initScriptPanel() {
		
        try {
            InputStream in = ToolBoxUI.class.getResourceAsStream(
                "/org/fife/ui/rsyntaxtextarea/themes/eclipse.xml");
            
            if(in!=null){
                Theme theme = Theme.load(in);
                theme.apply(scriptArea);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
		
		
		scriptArea.setCodeFoldingEnabled(true);
		RTextScrollPane scrollPane = new RTextScrollPane(scriptArea);
		scrollPane.setBorder(SHBorderFactory.createEmptyBorder());
		scriptContentsPanel.add(scrollPane, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	}

	/**
	 * Builds the four-column import table: a tick column, then name, description and owner. Clicks
	 * on column 0 are handled by ImportTableMouseListener.
	 */
	private void initImportPanel() {
		TableStructure ts = TableStructure.createTableStructure(ToolBoxGroup.class, 
													new String[]{"", "", "", ""}, 
													new String[] {"", Language.get("TOOLBOX_NAME"), Language.get("DESCRIPTION"), Language.get("OWNER")});
		// The model reads through filteredWrapper, so typing in the import filter changes which
		// rows the table shows.
		tableModel = new SimpleTableModel(filteredWrapper, ts);
		
		toolBoxImportTable = new SHJTable(tableModel);
		toolBoxImportTable.addMouseListener(new ImportTableMouseListener());
		toolBoxImportTable.setRowHeight(QuaneVikLookAndFeel.scale(26));
		toolBoxImportRenderer = new ToolBoxImportRenderer();
		toolBoxImportTable.setDefaultRenderer(Object.class, toolBoxImportRenderer);
		
		// The tick column is pinned to a scaled 30 by giving it the same minimum and maximum
		// width.
		ts.setMinWidths(new int[]{QuaneVikLookAndFeel.scale(30), QuaneVikLookAndFeel.scale(100), -1, QuaneVikLookAndFeel.scale(150)});
		ts.setMaxWidths(new int[]{QuaneVikLookAndFeel.scale(30), -1, -1, 150});
		ts.initTableDimensions(toolBoxImportTable);
		
		JScrollPane tableScroller = new JScrollPane(toolBoxImportTable);
		importToolboxPanel.add(tableScroller, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);	
		
		/*
		 * Show a panel below for importing from file.
		 */
		importFromFilePanel = new GbPanel();
		importFromFilePanel.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR), 
																	  SHBorderFactory.createEmptyBorder(5, 5, 5, 5)));
		StrippedContentPanel contentPanel = new StrippedContentPanel(importFromFilePanel);
		
		GbPanel importFromFileContent = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		importFromFileContent.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		JLabel label = new JLabel(Language.get("TOOLBOX_IMPORT_DESC"));
		importNow = new JButton(Language.get("TOOLBOX_IMPORT_FILE"));
		
		importFromFileContent.add(label, 0,0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		importFromFileContent.add(importNow, 0,1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 5, 0, 0));
		
		importNow.addActionListener(this);
		
		contentPanel.addContent(importFromFileContent, Language.get("TOOLBOX_IMPORT_FILE"));
	}
	
	/**
	 * The option order matches the sharing mode numbers, because the combo index is stored as the
	 * mode. The labels are resolved once, when the class is initialised.
	 */
	final static String[] shareOptions = {Language.get("TOOLBOX_SHARE_NONE"), 
										  Language.get("TOOLBOX_SHARE_GROUP"), 
										  Language.get("TOOLBOX_SHARE_ALL_TECHNICIANS")}; 
	private JComboBox shareField;
	/**
	 * Load the fields in this panel with whatever is in this group.
	 * @param group
	 */
	private void loadSharePanel(ToolBoxGroup group) {
		// Setting the selection can fire the combo's action event, which writes the mode back into
		// groupBeingShared. That is why switchToShareView records the group before calling this.
		shareField.setSelectedIndex(group.getSharingMode());
		if(group.getSharingDescription()!=null){
			shareDescriptionArea.setText(group.getSharingDescription());
		}else{
			shareDescriptionArea.setText("");
		}
	}
	private MessageTextArea shareDescriptionArea;
	/**
	 * Setup the UI
	 */
	private void initSharePanel() {
		GbPanel shareConfigurationPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		
		JWrapLabel descLabel = new JWrapLabel("<html>"+Language.get("TOOLBOX_SHARE_DESC"));
		JLabel shareLabel=new JLabel(Language.get("TOOLBOX_SHARE_WITH"));
		JLabel summaryLabel=new JLabel(Language.get("TOOLBOX_SHARE_SUMMARY"));
		shareField = new JComboBox(shareOptions);
		shareField.setSelectedIndex(0);
		shareDescriptionArea = new MessageTextArea(Language.get("TOOLBOX_SHARE_DESCRIPTION"), null);
		JScrollPane scroller = new JScrollPane(shareDescriptionArea);
		SwingUtil.setHeight(scroller, QuaneVikLookAndFeel.scale(100));
		shareField.addActionListener(this);
		// Each key release copies the description text into groupBeingShared, so the group always
		// holds the current text.
		shareDescriptionArea.addKeyListener(this);
		
		// Y counts grid rows; each Y++ moves the next component down a row after placing this one.
		int Y = 0;
		shareConfigurationPanel.add(descLabel 			, 0, Y++, 2, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		shareConfigurationPanel.add(shareLabel			, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		shareConfigurationPanel.add(shareField			, 1, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		shareConfigurationPanel.add(summaryLabel		, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE);
		shareConfigurationPanel.add(scroller			, 1, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		GbPanel exportPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		
		JWrapLabel descLabel1 = new JWrapLabel("<html>"+Language.get("TOOLBOX_EXPORT_DESC"));
		exportNow = new JButton(Language.get("TOOLBOX_EXPORT_NOW"));
		exportNow.addActionListener(this);
		
		int Y1 = 0;
		exportPanel.add(descLabel1 	, 0, Y1++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		exportPanel.add(exportNow 		, 0, Y1++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 5, 0, 0));
		
		StrippedContentPanel scp = new StrippedContentPanel(sharingPanel);
		scp.addContent(shareConfigurationPanel, Language.get("TOOLBOX_SHARING_TITLE"));
		scp.addContent(exportPanel, Language.get("TOOLBOX_EXPORT_TITLE"));
		scp.addVerticalFiller();
		scp.setBackgroundColours(true);
	}
	/**
	 * Load the UI from this object
	 * @param toolBox
	 */
	public void load(ToolBox toolBox) {
		this.toolBox = toolBox;
		toolBoxPanel.removeAll();
		allGroupUIs.clear();
		
		if(showEditUI){
			toolBoxPanel.add(toolBoxHeaderPanel, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		}
		
		if(toolBox!=null){
			Iterator<ToolBoxGroup> iterator = toolBox.getGroupIterator(filterText);
			while(iterator.hasNext()){
				ToolBoxGroup group = iterator.next();
				
				// In run mode a group is shown only if it holds at least one item for the target
				// OSes, which may be null.
				if(!showEditUI){
					/*
					 * When the UI is not in edit mode, only show groups containing tools that can be run
					 * on the OS of the machines selected.
					 */
					if(!group.containsAnItemForThisOS(targetOSes)){
						continue;
					}
				}
				
				ToolBoxGroupUI groupUI = new ToolBoxGroupUI(group);
				addToolBoxGroupUI(groupUI);
			}
		}
		toolBoxPanel.add(filler, 0, toolBoxPanel.getComponentCount(), 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		if(showBatchSlider){
			// A new slider replaces the old one on every load, so earlier slider objects are
			// discarded.
			slider = new ToolBoxRunnerSlider(machineCount);
			toolBoxPanel.add(slider.getRootComponent(), 0, toolBoxPanel.getComponentCount(), 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		}
	}

	/**
	 * Removes the panel only; the caller also removes the group from the toolbox model where that
	 * is wanted.
	 */
	private void removeToolBoxGroupUI(ToolBoxGroupUI groupUI) {
		allGroupUIs.remove(groupUI);
		for(Component c : toolBoxPanel.getComponents()){
			if(c == groupUI.rootComponent){
				toolBoxPanel.remove(c);
				
				toolBoxPanel.revalidate();
				toolBoxPanel.repaint();
				return;
			}
		}
	}

	/**
	 * Appends a group panel at the next free grid row, moving the filler down if it was last. With
	 * the header, one group and the filler there are three components: the filler is removed, the
	 * new group takes row 2 and the filler returns at row 3. During load the filler is not yet
	 * last, so the group is simply appended.
	 */
	private void addToolBoxGroupUI(ToolBoxGroupUI groupUI) {
		allGroupUIs.add(groupUI);
		
		boolean lastComponentIsFiller = 
				toolBoxPanel.getComponentCount() > 0 && toolBoxPanel.getComponent(toolBoxPanel.getComponentCount() - 1) == filler; 

		if(lastComponentIsFiller){
			toolBoxPanel.remove(filler);
		}
		
		toolBoxPanel.add(groupUI.rootComponent, 0, toolBoxPanel.getComponentCount(), 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		
		if(lastComponentIsFiller){
			toolBoxPanel.add(filler, 0, toolBoxPanel.getComponentCount(), 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		}
	}

	/**
	 * The imported flag lets the edit form show an imported item without allowing changes.
	 */
	private void switchToEdit(ToolBoxItem item, boolean isImported) {
		itemBeingEdited = item;
		editUI.load(item, isImported);
		switchToEditView();
	}

	private void reloadAllItemNames() {
		for(ToolBoxGroupUI groupUI : allGroupUIs){
			groupUI.reloadAllItemNames();
		}
	}

	/**
	 * One row per tool item. The constructor registers the row in itemToUIMap so synchronisation
	 * calls reach it. The row listens for mouse events on itself and on its buttons, so
	 * mouseReleased tells clicks apart by event source.
	 */
	class ToolBoxRowItem extends ReorderablePanel implements MouseListener, ActionListener{
		private ToolBoxItem item;
		private JLabel toolBoxLabel = new JLabel();
		private RadialProgressBar progressPanel = new RadialProgressBar();
		private ArrowedProgressBar bar = new ArrowedProgressBar();
		private boolean running;
		private JButton resultButton;
		private RunToolMachineFilter.ToolBoxResultWrapper result;
		private JButton removeButton = new JButton();
		private JButton editButton = new JButton();
		private ToolBoxGroup group;
		
		public ToolBoxRowItem(ToolBoxGroup group, ToolBoxItem item) {
			super(showEditUI);
			addMouseListener(this);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			initUI();
			load(group, item);
			itemToUIMap.put(item, this);
		}

		/**
		 * The progress ring is visible only between the start and end of a synchronisation.
		 */
		public void endSynchronisation() {
			progressPanel.setVisible(false);
			repaint();
		}

		public void startSynchronisation() {
			progressPanel.setPercentageComplete(0);
			progressPanel.setVisible(true);
			repaint();
		}
		
		public void synchronisationProgress(double progress){
			progressPanel.setPercentageComplete(progress);
		}
		
		/**
		 * Column order: name label, progress ring, running arrow, result button, then edit and
		 * remove in edit mode only. The buttons start disabled and are enabled while the pointer
		 * is over the row.
		 */
		private void initUI() {
			toolBoxLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 6, 0, 0));
			
			toolBoxLabel.setIconTextGap(QuaneVikLookAndFeel.scale(10));
			
			toolBoxLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/spanner-dark.svg,16"));
			progressPanel.setVisible(false);
			progressPanel.setToolTipText(Language.get("TOOLBOX_SYNCHING"));

			GbPanelWrapper gbWrapper = new GbPanelWrapper(this, new Insets(3, 3, 3, 3));
			
			int X = 0;
			resultButton = new JButton(Language.get("TOOLBOX_RESULTS_VIEW"));
			resultButton.setVisible(false);
			resultButton.setEnabled(false);
			resultButton.addMouseListener(this);
			resultButton.setFont(SHStyle.smallerFont);
			
			gbWrapper.add(toolBoxLabel	, X++, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
			gbWrapper.add(progressPanel	, X++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			gbWrapper.add(bar.getRootComponent()			, X++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			gbWrapper.add(resultButton	, X++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);

			if(showEditUI){
				removeButton.setText(Language.get("REMOVE"));
				removeButton.setFont(SHStyle.smallerFont);
				removeButton.addMouseListener(this);
				removeButton.setEnabled(false);
				removeButton.addMouseListener(this);
				SwingUtil.setHeight(removeButton, SHStyle.SMALL_BUTTON_HEIGHT);
				SwingUtil.setWidth(removeButton, getButtonWidth());
				
				SHButtonUI.makeButtonRed(removeButton);
				
				editButton.setText(Language.get("EDIT"));
				editButton.setFont(SHStyle.smallerFont);
				editButton.addMouseListener(this);
				editButton.setEnabled(false);
				editButton.addMouseListener(this);
				SwingUtil.setHeight(editButton, SHStyle.SMALL_BUTTON_HEIGHT);
				SwingUtil.setWidth(editButton, getButtonWidth());
				
				gbWrapper.add(editButton	, X++, 0, 1, 0, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
				gbWrapper.add(removeButton	, X++, 0, 1, 0, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			}
			resultButton.addActionListener(this);

			setBackground(Color.white);
			
			SwingUtil.setHeight(this, QuaneVikLookAndFeel.scale(30));
			
			SwingUtil.setSize(progressPanel, QuaneVikLookAndFeel.scale(24), QuaneVikLookAndFeel.scale(24));
			SwingUtil.setSize(bar.getRootComponent(), QuaneVikLookAndFeel.scale(16), QuaneVikLookAndFeel.scale(16));
			bar.setVisible(false);
		}
		
		/**
		 * Refreshes only the text; the icon set by load or by the last run is kept.
		 */
		public void reload(){
			toolBoxLabel.setText(item.getName());
		}

		/**
		 * Rows of imported groups hide the remove button and relabel edit as view. Script actions
		 * get a code icon instead of the spanner.
		 */
		public void load(ToolBoxGroup group, ToolBoxItem item) {
			this.item = item;
			this.group = group;

			toolBoxLabel.setText(item.getName());
			removeButton.setVisible(!group.isImported());
			if(group.isImported()){
				editButton.setText(Language.get("VIEW"));
			}
			if(item.isScriptAction()){
				toolBoxLabel.setIcon(ImageLoader.getImageIcon("images/svg/files-folders/code.svg,16"));
			}else{
				toolBoxLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/spanner-dark.svg,16"));
			}
		}

		/**
		 * Hides any earlier result and sets running, which makes further clicks on this row
		 * ignored until the run finishes.
		 */
		private void toolStart() {
			resultButton.setEnabled(false);
			resultButton.setVisible(false);
			running = true;
			bar.setVisible(true);
			bar.on();
		}

		/**
		 * A null result or a return code that the item does not count as success gives the warning
		 * icon; otherwise the ok icon. The result button becomes visible, but it is enabled only
		 * while the pointer is over the row.
		 */
		private void toolFinished(RunToolMachineFilter.ToolBoxResultWrapper result) {
			this.result = result;
			if(result==null || !item.isReturnCodeSuccess(result.returnCode)){
				toolBoxLabel.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
			}else{
				toolBoxLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
			}
			resultButton.setVisible(true);
			running = false;
			bar.setVisible(false);
			bar.off();
		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		/**
		 * Checks in order: remove button, edit button, any other button (the result button is
		 * handled in actionPerformed), then the row itself. A row click opens the editor in edit
		 * mode and runs the item in run mode.
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
			if(e.getSource() == removeButton){
				removeItem(item);
			}else if(e.getSource() == editButton){
				switchToEdit(item, group.isImported());
			}else if(e.getSource() instanceof JButton){
				return;
			}else if(showEditUI){
				switchToEdit(item, group.isImported());
			}else{
				if(running){
					return;
				}
				System.out.println("[ToolBoxUI] Asked to run toolbox item "+item.getName());
				// The run happens on its own thread. toolStart and toolFinished are both posted
				// with invokeLater from this thread, so the event queue always applies them in
				// that order.
				new Thread(){
					public void run(){
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								toolStart();
							}
						});

						RunToolMachineFilter.ToolBoxResultWrapper result = runItem(item);

						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								toolFinished(result);
							}
						});
					}
				}.start();
			}
		}

		/**
		 * Fields are assigned only after the superclass constructor returns, so a setBackground
		 * call during superclass construction sees null components; the checks cover that case.
		 */
		@Override
		public void setBackground(Color c) {
			super.setBackground(c);
			if(progressPanel!=null){
				progressPanel.setBackground(c);
			}
			if(bar!=null){
				bar.setBackground(c);
			}
		}
		
		/**
		 * Captured on the first hover only and restored on every exit; null falls back to white.
		 */
		Color previousBackgroundColor = null;
		@Override
		public void mouseEntered(MouseEvent e) {
			// In run mode hovering highlights the row in the selection colour with white text and
			// enables view and result. In edit mode it enables edit and remove.
			if(!showEditUI){
				resultButton.setEnabled(true);
				editButton.setEnabled(true);
				
				if(previousBackgroundColor == null){
					previousBackgroundColor = getBackground();
				}
				setBackground(SHStyle.SELECTION_BACKGROUND);
				
				toolBoxLabel.setForeground(Color.white);

				repaint();
			}else{
				removeButton.setEnabled(true);
				removeButton.repaint();
				
				editButton.setEnabled(true);
				editButton.repaint();
			}

		}

		@Override
		public void mouseExited(MouseEvent e) {
			if(!showEditUI){
				resultButton.setEnabled(false);
				editButton.setEnabled(false);
				if(previousBackgroundColor!=null){
					setBackground(previousBackgroundColor);
				}else{
					setBackground(Color.WHITE);
				}
				
				toolBoxLabel.setForeground(UIManager.getColor("Label.foreground"));
				
				repaint();
			}else{
				removeButton.setEnabled(false);
				removeButton.repaint();
				
				editButton.setEnabled(false);
				editButton.repaint();
			}

		}

		/**
		 * Shows the result stored by the last finished run of this row.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() == resultButton){
				resultUI.load(result);
				switchToResultsView();
			}			
		}
	}

	/**
	 * Asks each group panel to drop the item. A group left with no items in the model is removed
	 * from both UI and model. The loop runs from the end because removeToolBoxGroupUI deletes from
	 * allGroupUIs during the loop, and counting down keeps the remaining indices valid.
	 */
	private void removeItem(ToolBoxItem item) {
		for(int i=allGroupUIs.size()-1; i>=0; i--){
			ToolBoxGroupUI groupUI = allGroupUIs.get(i);
			boolean success = groupUI.removeItem(item);
			if(success){
				boolean isEmpty = !groupUI.group.getToolBoxItems().hasNext();
				if(isEmpty){
					/*
					 * When there is nothing in a group any more, remove it.
					 */
					removeToolBoxGroupUI(groupUI);
					toolBox.removeToolBoxGroup(groupUI.group);
				}
			}
			saverUtil.queueSave();
		}
	}

	/**
	 * Panel for one group: a header with icon, editable name and action buttons, the reorderable
	 * list of item rows, and a label shown when no row is listed. Drag reordering is written back
	 * into the group's item order.
	 */
	class ToolBoxGroupUI extends MouseAdapter implements JEditableLabel.EditListener, ActionListener, ReorderablePanelDropTargetListener.ReorderNotifier{
		
		private JPanel rootComponent = new JPanel(new BorderLayout());
		/**
		 * Strips the HTML wrapper so only the bare group name is edited. The text must start with
		 * the 6-character "<html>" prefix, and is cut at the first "<font" or "&nbsp;". For
		 * example, "<html>Disk&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color=#DDDDDD> Shared" becomes
		 * "Disk". A name that itself contains either marker is cut short at that point.
		 */
		private  JEditableLabel groupEditableLabel= new JEditableLabel(false){
				@Override
				protected String removeHTML(String labelText) {
					String s = labelText.substring(6);
					int index = s.indexOf("<font");
					if(index>-1){
						s = s.substring(0, index);
					}
					index = s.indexOf("&nbsp;");
					if(index>-1){
						s = s.substring(0, index);
					}
					return s;
				}
				
				@Override
				protected String addBackHTML(String labelText) {
					// Re-wraps the edited plain name with the shared suffix, according to the
					// group's sharing mode at that moment.
					return getSharedLabel(labelText, group.getSharingMode()!=ToolBoxGroup.SHARE_NONE);
				}
		};
		
		/**
		 * @param labelText the label text
		 * @param shared whether shared with some selected people
		 * @return formatted string
		 */
		protected String getSharedLabel(String labelText, boolean shared){
			if(shared){
				return "<html>"+labelText+"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+"<font color=#DDDDDD> "+Language.get("SHARED");
			}else{
				return "<html>"+labelText;
			}
		}
		
		/**
		 * Same layout as the shared label, but the grey suffix names the owner the group was
		 * shared by.
		 */
		protected String getImportedLabel(String groupName, String ownerName){
			return "<html>"+groupName+"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+"<font color=#DDDDDD> "+Language.get("SHARED_BY")+" "+ownerName;
		}
		/**
		 * Imported groups show their owner; own groups show the shared marker whenever their mode
		 * is not SHARE_NONE.
		 */
		public void updateGroupLabel() {
			if(group.isImported()){
				groupEditableLabel.setText((getImportedLabel(group.getName(), group.getSharedOwnerName()))); 
			}else{
				groupEditableLabel.setText(getSharedLabel(group.getName(), group.getSharingMode()!=ToolBoxGroup.SHARE_NONE));
			}
		}

		private JButton addToolButton = new JButton();
		private JButton shareButton = new JButton(Language.get("TOOLBOX_SHARE"));
		private JButton removeGroupButton = new JButton(Language.get("REMOVE"));
		private JButton forgetButton = new JButton(Language.get("TOOLBOX_SHARE_FORGET"));
		JLabel emptyLabel;
		/**
		 * Re-applies the banded backgrounds after every relayout, so stripes follow the new order
		 * after adds, removals and drags.
		 */
		private ReorderablePanelList itemList=new ReorderablePanelList(){
			/* (non-Javadoc)
			 * @see utils.swing.components.reorderablepanel.ReorderablePanelList#relayout()
			 */
			@Override
			public void relayout() {
				super.relayout();
				updateItemListBackgrounds();
			}
		};
		private ToolBoxGroup group;
		private JPanel topPanel;
		private JLabel iconLabel;
		
		public ToolBoxGroupUI(ToolBoxGroup group){
			itemList.setReorderNotifier(this);
			this.group = group;
			initUI();
			load(group);
		}
		
		/**
		 * Writes each row's position into the group and saves at once. For rows now ordered B then
		 * A, B gets index 0 and A gets index 1.
		 */
		@Override
		public void reorderHappened() {
			/*
			 * The list has been reordered. Make sure the associated ToolBoxGroup is updated
			 */
			List<ReorderablePanel> panels = itemList.getReorderablePanels();
			for(int i=0; i<panels.size(); i++){
				ToolBoxRowItem item = (ToolBoxRowItem) panels.get(i);
				group.setToolBoxItemIndex(item.item, i);
			}
			saverUtil.saveNow();
		}

		/**
		 * Matches the row by item identity, removes the item from the model and the row from the
		 * list, then relays out. Returns false when the item is not in this group, so
		 * ToolBoxUI.removeItem can try the other groups.
		 */
		public boolean removeItem(ToolBoxItem item) {
			List<ReorderablePanel> reorderablePanels = itemList.getReorderablePanels();
			ReorderablePanel removeItem = null;
			for(ReorderablePanel panel : reorderablePanels){
				ToolBoxRowItem itemUI = (ToolBoxRowItem) panel;
				if(itemUI.item == item){
					removeItem = panel;
					break;
				}
			}
			if(removeItem!=null){
				group.removeToolBoxItem(item);
				
				reorderablePanels.remove(removeItem);

				itemList.relayout();
				
				rootComponent.revalidate();
				rootComponent.repaint();
				return true;
			}
			return false;
		}

		public void reloadAllItemNames() {
			for(ReorderablePanel panel : itemList.getReorderablePanels()){
				ToolBoxRowItem itemUI = (ToolBoxRowItem) panel;
				itemUI.reload();
			}
		}

		/**
		 * Sets button visibility from the group. Imported groups get only forget. Own groups get
		 * add-tool, plus share if they have items or remove-group if they have none. Then one row
		 * is built for each item passing the text filter and, in run mode, the OS check. For
		 * example, three items with two matching the filter and one of those unsuitable for the OS
		 * give count 1 in run mode.
		 */
		private void load(ToolBoxGroup group) {
			SwingUtil.setWidth(forgetButton, getButtonWidth());
			SwingUtil.setWidth(shareButton, getButtonWidth());
			SwingUtil.setWidth(removeGroupButton, getButtonWidth());

			forgetButton.setVisible(group.isImported());
			// These two use the model's item count, not the filtered row count.
			shareButton.setVisible(!group.isImported() && group.getItemCount() > 0);
			removeGroupButton.setVisible(!group.isImported() && group.getItemCount() == 0);
			addToolButton.setVisible(!group.isImported());
			if(group.isImported()){
				iconLabel.setIcon(ImageLoader.getImageIcon("O[images/svg/general/box.svg,24 | images/svg/arrows/right-blue.svg,12]"));
			}
			updateGroupLabel();
			
			itemList.removeAll();
			Iterator<ToolBoxItem> items = group.getToolBoxItems();
			int count = 0;
			while(items.hasNext()){
				ToolBoxItem item = items.next();
				if(!item.isIncludedByFilter(filterText)){
					continue;
				}
				if(showEditUI || item.showOnThisOS(targetOSes)){
					ToolBoxRowItem itemUI = new ToolBoxRowItem(group, item);
					itemUI.setDragDropListener(itemList.demoPanelDropTargetListener);
					itemList.getReorderablePanels().add(itemUI);
					count++;
				}
			}
			// The list and the empty label swap on the filtered row count, so a filter matching
			// nothing shows the empty text even for a group that has items.
			itemList.setVisible(count>0);
			
			emptyLabel.setVisible(count==0);
			
			itemList.relayout();
		}

		/**
		 * Alternates white and the band colour, starting with white: rows 0, 1 and 2 get white,
		 * band, white.
		 */
		private void updateItemListBackgrounds() {
			boolean isWhite = true;
			List<ReorderablePanel> reorderablePanels = itemList.getReorderablePanels();
			for(ReorderablePanel panel : reorderablePanels){
				ToolBoxRowItem itemUI = (ToolBoxRowItem) panel;
				if(!isWhite){
					itemUI.setBackground(SHStyle.TABLE_ROW_BAND_COLOR);
				}else{
					itemUI.setBackground(Color.WHITE);
				}
				isWhite = !isWhite;
			}
			rootComponent.repaint();
		}

		/**
		 * Creates iconLabel and emptyLabel, which load uses, so the constructor calls this first.
		 */
		public void initUI(){
			rootComponent.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createEmptyBorder(3, 3, 10, 3), 
																		 SHBorderFactory.createMatteBorder(1, 1, 1, 1, OUTER_COLOUR)));
			
			forgetButton.addActionListener(this);
			forgetButton.setFont(SHStyle.smallerFont);

			shareButton.addActionListener(this);
			shareButton.setFont(SHStyle.smallerFont);

			removeGroupButton.addActionListener(this);
			removeGroupButton.setFont(SHStyle.smallerFont);

			addToolButton.setFont(SHStyle.smallerFont);
			addToolButton.setText(Language.get("TOOLBOX_ADD_TOOL"));

			addToolButton.addActionListener(this);

			SwingUtil.setHeight(groupEditableLabel, QuaneVikLookAndFeel.scale(30));

			// Only the first group panel built sets this width; later panels leave it.
			if(addToolButtonWidth == -1){
				addToolButtonWidth = addToolButton.getPreferredSize().width;
			}

			topPanel = new ColorPropagatingPanel(new BorderLayout());
			
			JPanel iconAndEditLabel = new JPanel(new BorderLayout());
			iconLabel = new JLabel(ImageLoader.getImageIcon("images/svg/general/box.svg,24"));
			iconLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 5, 0, 0));
			iconAndEditLabel.add(iconLabel, BorderLayout.WEST);
			iconAndEditLabel.add(groupEditableLabel, BorderLayout.CENTER);
			
			topPanel.add(iconAndEditLabel, BorderLayout.CENTER);

			// Group action buttons are placed only in edit mode, and the name label is editable
			// only in edit mode.
			if(showEditUI){
				GbPanel rightPanel = new GbPanel();
				rightPanel.add(addToolButton, 0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3));
				rightPanel.add(shareButton, 1, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3));
				rightPanel.add(removeGroupButton, 2, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3));
				rightPanel.add(forgetButton	    , 3, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3));
				topPanel.add(rightPanel, BorderLayout.EAST);
			}

			emptyLabel = new JLabel(Language.get("TOOLBOX_EMPTY"));
			emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
			emptyLabel.setBorder(SHStyle.PANEL_EMPTY_BORDER);
			emptyLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			rootComponent.add(topPanel, BorderLayout.NORTH);
			rootComponent.add(itemList, BorderLayout.CENTER);
			rootComponent.add(emptyLabel, BorderLayout.SOUTH);
			
			rootComponent.setBackground(Color.white);
			topPanel.setBackground(INNER_COLOUR);

			groupEditableLabel.setBackground(INNER_COLOUR);
			groupEditableLabel.setForeground(Color.white);
			groupEditableLabel.setIsEditable(showEditUI);
			groupEditableLabel.addListener(this);
		}

		/**
		 * The label has already re-wrapped the text for display; only the plain name reaches the
		 * model.
		 */
		@Override
		public void editableLabelValueSet(String newValue) {
			group.setName(newValue);
			saverUtil.queueSave();
		}

		@Override
		public void editableLabelStartEdit() {
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}

		/**
		 * Add-tool creates an item with a default name in the model and in the list, then opens it
		 * for editing at once. The group now has an item, so remove-group is hidden and share is
		 * shown.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if(e.getSource()==addToolButton){
				removeGroupButton.setVisible(false);
				shareButton.setVisible(true);
				
				ToolBoxItem item = new ToolBoxItem();
				item.setName(Language.get("TOOLBOX_NEW_TOOL"));
				group.addToolBoxItem(item);

				ToolBoxRowItem itemUI = new ToolBoxRowItem(group, item);
				itemUI.setDragDropListener(itemList.demoPanelDropTargetListener);
				itemList.getReorderablePanels().add(itemUI);
				
				itemList.relayout();
				itemList.setVisible(true);
				emptyLabel.setVisible(false);
				
				toolBoxPanel.revalidate();
				toolBoxPanel.repaint();
				
				switchToEdit(item, group.isImported());
				
				saverUtil.queueSave();
			}else if(e.getSource()==forgetButton){
				// Forget drops an imported group from model and UI and saves immediately.
				toolBox.removeToolBoxGroup(group);
				removeToolBoxGroupUI(this);
				saverUtil.saveNow();
			}else if(e.getSource()==shareButton){
				switchToShareView(this, group);
			}else if(e.getSource()==removeGroupButton){
				// Remove-group is visible only for own groups with no items.
				removeToolBoxGroupUI(this);
				toolBox.removeToolBoxGroup(group);
				saverUtil.queueSave();
			}
		}
	}

	/**
	 * Each configuration puts one panel alone in a single full-size cell; the main list is the
	 * starting view.
	 */
	private void initSlidingConfigs() {
		mainConfig				= new SLConfig(containerSliding).gap(0, 0).col(1f).row(1f).place(0, 0, toolBoxPanelScroller);
		itemEditConfig			= new SLConfig(containerSliding).gap(0, 0).col(1f).row(1f).place(0, 0, editPanel);
		resultConfig			= new SLConfig(containerSliding).gap(0, 0).col(1f).row(1f).place(0, 0, resultPanel);
		shareConfig				= new SLConfig(containerSliding).gap(0, 0).col(1f).row(1f).place(0, 0, sharePanel);
		importConfig			= new SLConfig(containerSliding).gap(0, 0).col(1f).row(1f).place(0, 0, importPanel);
		scriptConfig			= new SLConfig(containerSliding).gap(0, 0).col(1f).row(1f).place(0, 0, scriptPanel);

		containerSliding.setTweenManager(SLAnimator.createTweenManager());
		containerSliding.initialize(mainConfig);
	}

	/**
	 * Maps each item to its most recently built row, for synchronisation progress updates.
	 */
	private HashMap<ToolBoxItem, ToolBoxRowItem> itemToUIMap = new HashMap<ToolBoxItem, ToolBoxRowItem>();
	private int[] targetOSes;
	
	/**
	 * Numeric order of the modes decides slide direction: moving to a higher mode slides in from
	 * the right, to a lower one from the left. Main (0) to edit (1) comes from the right; import
	 * (4) back to main comes from the left.
	 */
	final int mode_MAIN = 0;
	final int mode_EDIT = 1;
	final int mode_RESULT = 2;
	final int mode_SHARE = 3;
	final int mode_IMPORT = 4;
	final int mode_SCRIPT = 5;
	float modeTime = 0.5f;
	int modeCurrent = mode_MAIN;
	private ToolBoxGroup groupBeingShared;
	private ToolBoxGroupUI groupBeingSharedUI;
	/**
	 * Written on the event thread after each shared-group fetch and read by the import header's
	 * save.
	 */
	private boolean sharedGroupsFetchFailed = false;


	/**
	 * A request for the mode already showing does nothing. Otherwise the target panel slides in
	 * from the side chosen by mode order and the new mode is recorded at once.
	 */
	private void switchToNewView(SLConfig myConfig, int myMode, Component myComponent) {
		if(modeCurrent != myMode){
			SLSide mySide = myMode>modeCurrent?SLSide.RIGHT:SLSide.LEFT;
			SLTransition trans = containerSliding.createTransition().push(new SLKeyframe(myConfig, 0.5f).setStartSide(mySide, myComponent));
			new DoTransition(trans).start();
			modeCurrent = myMode;
		}		
	}
	
	public void switchToEditView() {
		// Leaving the script editor copies its text into the edit form, so the item keeps the
		// script when the edit is saved.
		if(modeCurrent == mode_SCRIPT){
			//Syncs scriptArea to editUI scriptArea
			editUI.setScriptContents(scriptArea.getText());
		}
		switchToNewView(itemEditConfig, mode_EDIT, editPanel);
	}	
	
	public void switchToToolBoxView() {
		// Clearing the shared group ends the share session when leaving for the main list.
		if(groupBeingShared!=null){
			groupBeingShared = null;
			
		}
		switchToNewView(mainConfig, mode_MAIN, toolBoxPanelScroller);
	}
	
	public void switchToResultsView() {
		switchToNewView(resultConfig, mode_RESULT, resultPanel);
	}
	/**
	 * The syntax style is set from the interpreter before the text is loaded. Focus is requested
	 * after the current event finishes so the editor can take it.
	 */
	public void switchToScriptView(String scriptContents, InterpretterOption interpretter) {
		/*
		 * Sync the script contents from the editUI
		 */
		scriptArea.setSyntaxEditingStyle(interpretter.getBestGuessSyntax());
		scriptArea.setText(scriptContents);
		switchToNewView(scriptConfig, mode_SCRIPT, scriptPanel);
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				scriptArea.requestFocusInWindow();
			}
		});
	}
	
	public void switchToShareView(ToolBoxGroupUI toolBoxGroupUI, ToolBoxGroup group) {
		// The group and its panel are recorded before loadSharePanel, because selecting the combo
		// index may fire the share listener, which uses both.
		this.groupBeingShared=group;
		this.groupBeingSharedUI = toolBoxGroupUI;
		loadSharePanel(group);
		switchToNewView(shareConfig, mode_SHARE, sharePanel);
	}	
	
	/**
	 * The view slides in first and the table keeps its previous contents until the background
	 * fetch posts the new list.
	 */
	public void switchToImportView() {
		switchToNewView(importConfig, mode_IMPORT, importPanel);
		/*
		 * Fetch the shared toolboxes in a background thread. This sets up the UI with
		 * the results
		 */
		new QueryServerForToolboxes();
	}

	/**
	 * Enables or disables only the root, main list and edit panels.
	 */
	public void setEnabled(boolean b) {
		rootPanel.setEnabled(b);
		toolBoxPanel.setEnabled(b);
		editPanel.setEnabled(b);
	}

	/**
	 * Reloads at once so the OS filtering in run mode uses the new targets.
	 */
	public void setRemoteOperatingSystems(int[] targetOSes) {
		this.targetOSes=targetOSes;
		if(toolBox!=null){
			load(toolBox);
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {}
	@Override
	public void keyPressed(KeyEvent e) {}
	@Override
	public void keyReleased(KeyEvent e) {
		// Only the share description area is registered, and it is visible only while a group is
		// being shared.
		if(e.getSource()==shareDescriptionArea){
			//Need to keep the toolbox group updated with what is in here - this will be read when
			//sharing later
			groupBeingShared.setSharingDescription(shareDescriptionArea.getText());
		}
	}
	
	/**
	 * Starts itself from the constructor. Any failure fetching shared groups is printed and
	 * shown as no groups, and imported groups are then kept on back. The list is rebuilt on the
	 * event thread.
	 */
	class QueryServerForToolboxes extends Thread {
		/**
		 * The fetch starts as soon as the object is constructed.
		 */
		public QueryServerForToolboxes(){
			start();
		}
		
		/**
		 * Any throwable from the fetch is printed and recorded as a failure. Results go to the
		 * event thread in final copies, where the table list is rebuilt.
		 */
		public void run(){
			ToolBoxGroup[] sharedGroups = null;
			boolean failed = false;
			
			try {
				sharedGroups = getSharedToolboxGroups();
			} catch (Throwable t) {
				t.printStackTrace();
				failed = true;
			}
			final boolean fetchFailed = failed;
			
			final ToolBoxGroup[] sharedGroupsTmp = sharedGroups; 
			
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Stored here, on the event thread, so the import save reads a value set on
					// that same thread.
					sharedGroupsFetchFailed = fetchFailed;
					importedToolBoxesList.clear();
					importedToolBoxesList.startBatch();
					try{
						if(sharedGroupsTmp!=null){
							for(ToolBoxGroup g : sharedGroupsTmp){
								SelectedToolBoxGroup newWrapper = new SelectedToolBoxGroup();
								newWrapper.group = g;
								// Groups already in the toolbox start ticked, so unticking one and
								// going back removes it.
								newWrapper.imported = toolBox.containsGroup(g);
								importedToolBoxesList.add(newWrapper);
							}
						}
					}finally{
						// The finally block updates the empty-state panel and the filter field and
						// ends the batch even if building a wrapper throws.
						noSharedToolboxPanel.setHasContents(importedToolBoxesList.size()>0);
						importUIHeaderPanel.filterField.setEnabled(importedToolBoxesList.size()>0);
						importedToolBoxesList.endBatch();
					}
				}
			});
		}
	}

	/**
	 * @return the toolbox groups that have been shared with us
	 */
	public abstract ToolBoxGroup[] getSharedToolboxGroups() throws Exception;


	
	/**
	 * A simple class for holding the toolbox group choice and whether it is being imported
	 *
	 */
	class SelectedToolBoxGroup{
		/**
		 * The wrapper's text form is that of its group.
		 */
		@Override
		public String toString() {
			return group.toString();
		}
		
		ToolBoxGroup group;
		/**
		 * The tick state in the table. It changes the toolbox only when the import header's back
		 * button saves.
		 */
		boolean imported;
	}

	class ImportTableMouseListener extends MouseAdapter {

		@Override
		public void mouseReleased(MouseEvent e) {
			// A click below the last row gives -1 and is ignored.
			int row = toolBoxImportTable.rowAtPoint(e.getPoint());
			int column = toolBoxImportTable.columnAtPoint(e.getPoint());

			if(row==-1){
				return;
			}
			
			// The row indexes the filtered view, matching the rows the table shows.
			SelectedToolBoxGroup toolBoxGroup = filteredWrapper.get(row);
			// Only a click in the tick column toggles the flag, then redraws that cell.
			if(toolBoxGroup != null && column == 0){
				toolBoxGroup.imported = !toolBoxGroup.imported;
				tableModel.fireCellChanged(row, column);
			}
		}
	}

	/**
	 * Lower-cased search words, or null when no filter is set; load and each group's load both
	 * read it.
	 */
	private String[] filterText=null;
	
	/**
	 * Splits on single spaces and lower-cases each word, so "Disk Clean" becomes "disk" and
	 * "clean", and a double space yields an empty word between them. The reload is posted to the
	 * event thread so this may be called from any thread; the immediately flag is not consulted.
	 */
	@Override
	public void setFilter(String filter, boolean immediately) {
		if(filter==null){
			filterText=null;
		}else{
			filterText = filter.split(" ");
			for(int i=0; i<filterText.length; i++){
				filterText[i] = filterText[i].toLowerCase();
			}
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				load(toolBox);
				toolBoxPanel.revalidate();
				toolBoxPanel.repaint();
			}
		});
	}
}
