/*
 * Shows a two-pane file transfer screen: local folders read through java.io.File on the left,
 * remote entries from getRemoteDir on the right, and below them a tree table of queued get, put
 * and mirror jobs with a status line. Navigation starts background threads that rebuild each
 * side's list under RELOAD_LOCK and then restore the selection on the event thread. Buttons and
 * drops go through the private actionPerformed, which adds FileTransferJob entries to the jobs
 * list guarded by jobs_LOCK and shared with the tree table model. Progress, finish and error
 * callbacks update each job's JobStatus and refresh the table and status label.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.client.gui.ftp.BlockTransfer;
import com.syrorio.sdesktop.client.gui.ftp.FileJobTreeTableModel;
import com.syrorio.sdesktop.client.gui.ftp.FileTransferJob;
import com.syrorio.sdesktop.client.gui.ftp.JobStatus;
import com.syrorio.sdesktop.common.FileTransferStats;
import com.syrorio.sdesktop.common.SpecialFolderUtil;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.tech.ActivityTracker;
import com.syrorio.shelp.util.EasyDateTimeFormatter;
import com.syrorio.shelp.util.RequestFocusListener;
import com.syrorio.shelp.util.WEnv;
import com.syrorio.shelp.util.treetable.JTreeTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import utils.files.RemoteFile;
import utils.ostools.OS;
import utils.swing.SwingUtil;
import utils.swing.components.JSearchTextField;
import utils.swing.components.SHJTable;
import utils.swing.components.SHProgressBarPanel;
import utils.swing.components.SHSplitPane;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.components.path.PathBar;
import utils.swing.components.path.PathBarListener;
import utils.swing.components.path.elements.FTPVolume;
import utils.swing.components.path.elements.PathElement;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHCheckBoxIcon;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SHTextFieldBorder;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.formatters.DataSizeFormatter;
import utils.swing.icons.SystemIconUtil;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableSorter;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.SortWrapper;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;
import utils.switches.oem.OEMSwitches;

/**
 * The panel registers itself as the listener for its buttons, both path bars, both file tables
 * (mouse and keys) and the drop target on the remote pane. Most user input therefore arrives at
 * actionPerformed, keyPressed, mouseReleased, drop or the PathBarListener callbacks further down.
 */
public class FileTransferPanel extends JPanel implements ActionListener, MouseListener, KeyListener, DropTargetListener, PathBarListener, ComponentListener {

	/**
	 * Running totals across all jobs. updateFTPProgress adds each transferred block's byte count
	 * and each newly seen file to them, and nothing here resets them; callers read them through
	 * getFileTransferStats.
	 */
	private final FileTransferStats fileTransferStats = new FileTransferStats();
	
	/**
	 * Both may be null, as main passes null for each; cachedRemoteDir, ReloadVolumesThread,
	 * updateFTPJobFinished and the new_left branch test for null before use.
	 */
	private final ClientController con;
	private final GUI gui;

	// PathBar stuff...
	private String leftSeparator = "\\";
	/**
	 * Both separators start as a backslash. ReloadVolumesThread replaces them with File.separator
	 * on the left and getRemoteSeparator on the right, or File.separator on both sides when con is
	 * null.
	 */
	private String rightSeparator = "\\";

	/**
	 * Set through setCanControlAndView. canView gates every control in updateEnabled; canControl
	 * additionally gates the file action buttons, the remote path bar and drop.
	 */
	private boolean canView = true;
	private boolean canControl = true;

	/**
	 * One renderer instance serves both file tables and all of their column classes.
	 */
	private final FilesTableRenderer filesrenderer = new FilesTableRenderer();

	private final Icon redX = ImageLoader.getImageIcon(Icons.FILE_TRANSFER_REDX);

	private final JPanel left_panel = new JPanel();

	private final PathBar left_path_bar = new PathBar(true);
	/**
	 * Each side keeps three layers: the raw SimpleList that ReloadThread replaces wholesale, a
	 * SortWrapper ordering it, and a FilterWrapper applying the search text. The table model reads
	 * the FilterWrapper, so a table row index is an index into the FilterWrapper;
	 * getSelectedValues, keySearchListener and ReloadThread all resolve rows that way.
	 */
	private final SimpleList<FileEntry> leftFileList = new SimpleList<FileEntry>();

	private final JTable left_table = new SHJTable();
	private final SortWrapper<FileEntry> leftSortWrapper = new SortWrapper<FileEntry>(leftFileList, FileEntry.getOSDependentComparator());
	private final FilterWrapper<FileEntry> leftFilterWrapper = new FilterWrapper<FileEntry>(leftSortWrapper);

	private final JScrollPane left_scroll = new JScrollPane(left_table);

	private final JPanel centre_panel = new JPanel();
	/**
	 * The transfer and mirror buttons are named for the pane their result lands in. The _right
	 * ones sit above the local pane and act on the local selection (upload), while the _left ones
	 * sit above the remote pane and act on the remote selection (download). The new, rename and
	 * delete buttons carry the suffix of the side whose files they change.
	 */
	private final JButton transfer_right = new JButton();
	private final JButton mirror_right = new JButton(); // upload
	private final JButton del_right = new JButton();
	private final JButton new_right = new JButton();
	private final JButton name_right = new JButton();

	private final JButton mirror_left = new JButton(); // download
	private final JButton transfer_left = new JButton();
	private final JButton del_left = new JButton();
	private final JButton new_left = new JButton();
	private final JButton name_left = new JButton();

	private final JPanel right_panel = new JPanel();

	private final PathBar right_path_bar = new PathBar(false);
	private final SimpleList<FileEntry> rightFileList = new SimpleList<FileEntry>();

	private final SHJTable right_table = new SHJTable();
	private final SortWrapper<FileEntry> rightSortWrapper = new SortWrapper<FileEntry>(rightFileList, FileEntry.getOSDependentComparator());
	private final FilterWrapper<FileEntry> rightFilterWrapper = new FilterWrapper<FileEntry>(rightSortWrapper);

	private final JScrollPane right_scroll = new JScrollPane(right_table);

	private final JPanel button_panel = new JPanel();
	private final JButton button_done = new JButton("Finished");
	private final JButton button_refresh = new JButton(ImageLoader.getImageIcon(Icons.FILE_TRANSFER_REFRESH));
	private final JButton button_stop = new JButton(ImageLoader.getImageIcon(Icons.FILE_TRANSFER_STOP));
	private final JButton button_start = new JButton(ImageLoader.getImageIcon(Icons.FILE_TRANSFER_PLAY));
	private final JButton button_remove = new JButton(ImageLoader.getImageIcon(Icons.FILE_TRANSFER_REMOVE));

	/**
	 * Every read and change of jobs holds this lock. The same list and lock are handed to the tree
	 * table model, and ProgressErrorThread waits on this monitor for a job to appear.
	 */
	private final Object jobs_LOCK = new Object();
	private final ArrayList<FileTransferJob> jobs = new ArrayList<FileTransferJob>();
	
	private final FileJobTreeTableModel model = new FileJobTreeTableModel(jobs, jobs_LOCK);
	/**
	 * Width tracking lets the jobs table stretch to the viewport until the viewport gets too
	 * narrow. Example: super preferred width 600, minimum 200, viewport 400. getPreferredSize
	 * returns the minimum of 200, and since 400 > 200 the table tracks and fills 400 pixels. With
	 * a 150 pixel viewport it still reports 200 but stops tracking, so a horizontal scroll bar
	 * appears. The width check is skipped when auto-resize is off.
	 */
	private final JTreeTable jobs_table = new JTreeTable(model) {
		@Override
		public boolean getScrollableTracksViewportWidth() {
			if(autoResizeMode != AUTO_RESIZE_OFF) {
				if(getParent() instanceof JViewport) {
					return (((JViewport) getParent()).getWidth() > getPreferredSize().width);
				}
			}
			return false;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// When the viewport is taller than the rows, tracking its height makes the table fill
			// the empty space below the last row.
			if(getParent() instanceof JViewport) {
				return (((JViewport) getParent()).getHeight() > getPreferredSize().height);
			}
			return super.getScrollableTracksViewportHeight();
		}

		@Override
		public Dimension getPreferredSize() {
			if(getParent() instanceof JViewport) {
				if(getParent().getWidth() < super.getPreferredSize().width) return getMinimumSize();
			}
			return super.getPreferredSize();
		}
	};

	private final JScrollPane jobs_scroll = new JScrollPane(jobs_table);

	/**
	 * Used by ReloadThread to flag local entries that are file system roots.
	 */
	private final FileSystemView fileSystemView = FileSystemView.getFileSystemView();
	private boolean leftShowHidden = false;
	private boolean rightShowHidden = false;

	/**
	 * Full date and time for the name column's tooltip; the modified column itself uses
	 * elapsedTimeFormatter.
	 */
	private static final DateFormat LAST_MODIFIED_DF =  //
			DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

	/**
	 * Created in initGraphics. updateEnabled dereferences both, so setEnabled must not run before
	 * initGraphics.
	 */
	private JSearchTextField leftSearchTextField;
	private JSearchTextField rightSearchTextField;

	/**
	 * Order matters: initGraphics builds the tables and search fields that initEventHandling,
	 * initListeners and updateEnabled use. The panel starts disabled; setConnected or setEnabled
	 * turns it on.
	 */
	public FileTransferPanel(ClientController con, GUI gui) {
		this.con = con;
		this.gui = gui;
		initGraphics();
		initEventHandling();
		initListeners();
		setEnabled(false);
	}

	/**
	 * Resolves each selected row through the matching FilterWrapper, so the entries are those the
	 * user sees under the current sort and search filter. Any table other than right_table is read
	 * as the left one. An empty selection gives an empty array.
	 */
	private FileEntry[] getSelectedValues(JTable table) {
		ArrayList<FileEntry> result = new ArrayList<FileEntry>();
		FilterWrapper<FileEntry> wrapper = leftFilterWrapper;
		if(table == right_table) {
			wrapper = rightFilterWrapper;
		}
		int[] rows = table.getSelectedRows();
		for(int row : rows) {
			result.add(wrapper.get(row));
		}
		return result.toArray(new FileEntry[0]);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateEnabled();
	}

	/**
	 * Derives each control's enabled state from the panel's own state, the permissions and the two
	 * table selections. Example: with the panel enabled, both permissions granted and two rows
	 * selected in the remote table, del_right, mirror_left and transfer_left turn on, while
	 * name_right stays off because renaming needs exactly one row.
	 */
	private void updateEnabled() {
		boolean enabled = isEnabled();
		enabled = enabled && canView;
		boolean leftEnabled = left_table.getSelectedRowCount() > 0;
		boolean leftNameEnabled = left_table.getSelectedRowCount() == 1;
		boolean rightEnabled = right_table.getSelectedRowCount() > 0;
		boolean rightNameEnabled = right_table.getSelectedRowCount() == 1;
		left_panel.setEnabled(enabled);
		left_path_bar.setEnabled(enabled);
		left_table.setEnabled(enabled);
		left_scroll.setEnabled(enabled);
		leftSearchTextField.setEnabled(enabled);
		right_panel.setEnabled(enabled);
		right_path_bar.setEnabled(enabled);
		right_table.setEnabled(enabled);
		right_scroll.setEnabled(enabled);
		rightSearchTextField.setEnabled(enabled);
		centre_panel.setEnabled(enabled && canControl);
		// right_path_bar is set a second time here and this call wins, so browsing the remote side
		// also needs canControl.
		right_path_bar.setEnabled(enabled && canControl);
		new_right.setEnabled(enabled && canControl);
		del_right.setEnabled(enabled && canControl && rightEnabled);
		name_right.setEnabled(enabled && canControl && rightNameEnabled);
		mirror_left.setEnabled(enabled && canControl && rightEnabled);
		transfer_left.setEnabled(enabled && canControl && rightEnabled);
		new_left.setEnabled(enabled && canControl);
		del_left.setEnabled(enabled && canControl && leftEnabled);
		name_left.setEnabled(enabled && canControl && leftNameEnabled);
		mirror_right.setEnabled(enabled && canControl && leftEnabled);
		transfer_right.setEnabled(enabled && canControl && leftEnabled);
		button_panel.setEnabled(enabled);
		button_done.setEnabled(enabled);
		button_refresh.setEnabled(enabled);
		button_stop.setEnabled(enabled);
		button_start.setEnabled(enabled);
		button_remove.setEnabled(enabled);
		jobs_table.setEnabled(enabled);
		jobs_scroll.setEnabled(enabled);
		// The lines above turn stop, start and remove on whenever the panel is enabled;
		// updateJobListButtons then narrows them to what the selected jobs allow. When the panel
		// is disabled they stay off.
		if(enabled) updateJobListButtons();
	}

	/**
	 * Resets the action buttons to their empty-selection state. setConnected calls this after
	 * setEnabled, so these values stand until the next selection change reruns updateEnabled;
	 * refresh is turned on and the new-folder buttons follow canControl alone.
	 */
	private void initState() {
		button_stop.setEnabled(false);
		button_start.setEnabled(false);
		button_remove.setEnabled(false);
		transfer_right.setEnabled(false);
		mirror_right.setEnabled(false);
		del_right.setEnabled(false);
		name_right.setEnabled(false);
		transfer_left.setEnabled(false);
		mirror_left.setEnabled(false);
		del_left.setEnabled(false);
		name_left.setEnabled(false);
		button_refresh.setEnabled(true);
		new_right.setEnabled(canControl);
		new_left.setEnabled(canControl);
	}

	/**
	 * One shared TableSelectionListener watches all three selection models. keySearchListener is
	 * added alongside the panel's own key listener from initEventHandling, so each key reaches
	 * both.
	 */
	private void initListeners() {
		jobs_table.getSelectionModel().addListSelectionListener(selectionListener);
		left_table.getSelectionModel().addListSelectionListener(selectionListener);
		right_table.getSelectionModel().addListSelectionListener(selectionListener);
		left_table.addKeyListener(keySearchListener);
		right_table.addKeyListener(keySearchListener);
	}

	/**
	 * Listen for typed keys for quick file list searching
	 */
	private final KeyListener keySearchListener = new KeyAdapter() {
		// Scrolls the table's viewport so the given row shows. getCellRect returns table
		// coordinates, while the viewport's scrollRectToVisible takes coordinates relative to the
		// part currently shown, hence subtracting the view position: a row at y=440 with the view
		// at y=300 becomes y=140. A table outside a viewport is left alone.
		public void scrollToVisible(JTable table, int rowIndex) {
			if(!(table.getParent() instanceof JViewport)) {
				return;
			}
			JViewport viewport = (JViewport) table.getParent();

			Rectangle rect = table.getCellRect(rowIndex, 0, true);
			Point pt = viewport.getViewPosition();
			rect.setLocation(rect.x - pt.x, rect.y - pt.y);

			viewport.scrollRectToVisible(rect);
		}

		@Override
		public void keyReleased(KeyEvent e) {

			// Type-ahead search. Only letters count, compared in lower case against the first
			// character of each visible entry's name; the alias is ignored. The first entry whose
			// character is at or after the typed letter is selected: with rows alpha, delta, zulu,
			// typing c selects delta.
			char searchChar = Character.toLowerCase(e.getKeyChar());
			if(!Character.isLetter(searchChar)) return;

			JTable source = (JTable) e.getSource();
			FilterWrapper<FileEntry> wrapper = leftFilterWrapper;
			if(source == right_table) {
				wrapper = rightFilterWrapper;
			}

			int size = wrapper.size();
			for(int i = 0; i < size; i++) {
				FileEntry entry = wrapper.get(i);
				char entryChar = Character.toLowerCase(entry.name.charAt(0));
				if(entryChar >= searchChar) {
					source.getSelectionModel().setSelectionInterval(i, i);
					scrollToVisible(source, i);
					return;
				}
			}
			// no matching entry found, select the last one
			if(size > 0) {
				// When every name starts before the letter, for example typing z over alpha and
				// delta, the last row is selected instead; an empty list selects nothing.
				source.getSelectionModel().setSelectionInterval(size - 1, size - 1);
				scrollToVisible(source, size - 1);
			}
		}
	};

	/**
	 * Handles selection events for tables in the Files panel
	 */
	private final TableSelectionListener selectionListener = new TableSelectionListener();

	public void setFilter(String filter, boolean immediately) {

	}

	private class TableSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Dispatches by which selection model fired: a jobs selection change refreshes the
			// stop, start and remove buttons, and a file table change reruns updateEnabled so the
			// per-side action buttons follow the selection.
			ListSelectionModel source = (ListSelectionModel) e.getSource();
			if(source.equals(jobs_table.getSelectionModel())) {
				updateJobListButtons();
			}
			else if(source.equals(left_table.getSelectionModel())) {
				updateEnabled();
			}
			else if(source.equals(right_table.getSelectionModel())) {
				updateEnabled();
			}
		}
	}

	/**
	 * Update GUI components of jobs list depending on the current job list selection state.
	 */
	private void updateJobListButtons() {
		// Only selected rows whose node is a FileTransferJob count; error rows beneath a job are
		// ignored. Stop needs a selected job that is transferring or waiting, start one that is
		// stopped or done, and remove any selected job. Example: one transferring and one done job
		// enable all three; selecting only error rows disables all three. The status label is
		// refreshed at the end.
		TreePath[] paths = jobs_table.getTree().getSelectionPaths();
		ArrayList<Object> trimmedPaths = new ArrayList<Object>();
		if(paths != null) {
			for(TreePath path : paths) {
				if(path.getLastPathComponent() instanceof FileTransferJob) {
					trimmedPaths.add(path.getLastPathComponent());
				}
			}
		}
		int count = trimmedPaths.size();
		boolean haveActiveJobs = false, haveStoppedJobs = false;
		boolean haveFinishedJobs = false, haveWaitingJobs = false;

		for(Object trimmedPath : trimmedPaths) {
			try {
				FileTransferJob job = (FileTransferJob) trimmedPath;
				JobStatus js = job.getJobStatus();
				if(js.status == JobStatus.TRANSFERRING) haveActiveJobs = true;
				else if(js.status == JobStatus.WAITING) haveWaitingJobs = true;
				else if(js.status == JobStatus.STOPPED) haveStoppedJobs = true;
				else if(js.status == JobStatus.DONE) haveFinishedJobs = true;
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		if(count > 0) {
			if(haveActiveJobs || haveWaitingJobs) button_stop.setEnabled(true);
			else button_stop.setEnabled(false);
			if(haveStoppedJobs || haveFinishedJobs) button_start.setEnabled(true);
			else button_start.setEnabled(false);
			button_remove.setEnabled(true);
		}
		else {
			button_stop.setEnabled(false);
			button_start.setEnabled(false);
			button_remove.setEnabled(false);
		}
		updateStatusLabel();
	}
	
	/**
	 * The connected status of the client is passed down to many components, the Files screen included.
	 */
	public void setConnected(boolean connected) {
		// Connecting enables the panel, resets the buttons, starts an asynchronous volume reload,
		// empties the remote listing cache so no directory listing survives from an earlier
		// connection, and then starts a non-forced reload that fills the cache afresh.
		// Disconnecting only disables the panel; lists, cache and jobs remain.
		setEnabled(connected);
		if(connected) {
			initState();
			reloadVolumes();
			flushCache(); // just in case
			reload(false);
		}
	}

	/**
	 * Formats the last-modified column of the file tables.
	 */
	private final EasyDateTimeFormatter elapsedTimeFormatter = new EasyDateTimeFormatter();

	/**
	 * Draws every cell of both file tables. Each value is cast to FileEntry and the column picks
	 * what is shown: 0 name, 1 size, 2 last modified. Because one label is reused for every cell,
	 * font, tooltip and alignment are set on each call so they do not carry over from the previous
	 * cell.
	 */
	private class FilesTableRenderer extends DefaultTableCellRenderer {

		private final int CELL_PADDING = 4;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// A null value gets the renderer as last configured, without any FileEntry formatting.
			if(value == null) return this;

			FileEntry fileEntry = (FileEntry) value;

			JLabel ret = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if(ret == null) {
				System.out.println("[FileTransferPanel] Warning! The table cell renderer is invalid [value=" + value + "]");
				return this;
			}

			// Padding is reapplied on each call because DefaultTableCellRenderer sets its own
			// focus or no-focus border in the superclass call.
			ret.setBorder(SHBorderFactory.createEmptyBorder(0, CELL_PADDING, 0, CELL_PADDING));

			// Name column: the alias, when set, replaces the name, which is how the volume rows
			// built by ReloadThread show their volume name instead of their path.
			if(column == 0) {
				ret.setFont(SHStyle.normalFont);

				if(fileEntry.alias != null) {
					ret.setText(fileEntry.alias);
				}
				else {
					ret.setText(fileEntry.name);
				}

				// Files get a tooltip with the full modification date; folders get none.
				if(!fileEntry.folder) {
					ret.setToolTipText(Language.get("FILES_COL_MOD") + ": " + LAST_MODIFIED_DF.format(new Date(fileEntry.lastmod)));
				}
				else {
					ret.setToolTipText(null);
				}

				// Only unselected rows get the table's foreground; selected rows keep the
				// selection colour chosen by the superclass.
				if(!isSelected) {
					ret.setForeground(UIManager.getColor("Table.foreground"));
				}

				// Icons come from the local file system: the path parentFile/name is checked, and
				// an existing one gets its system icon; otherwise a generic folder or file icon is
				// chosen from the folder flag.
				if(fileEntry.parentFile != null) {
					File f = new File(fileEntry.parentFile.getFile(), fileEntry.name);
					if(f.exists()) {
						ret.setIcon(SystemIconUtil.getSystemIconFor(f));
					}
					else if(fileEntry.folder) {
						ret.setIcon(SystemIconUtil.getDefaultFolderIcon());
					}
					else {
						ret.setIcon(SystemIconUtil.getDefaultFileIcon());
					}
				}
			}
			else {
				// Size and date columns use smaller grey text, a separate shade in the dark theme,
				// with no icon and no tooltip.
				ret.setFont(SHStyle.smallerFont);
				if(!isSelected) {
					ret.setForeground(OEMSwitches.DARK_THEME ? SHStyle.EXAMPLE_TEXT_COLOR_DARKER : Color.DARK_GRAY);
				}
				ret.setIcon(null);
				ret.setToolTipText(null);
			}

			if(column == 1) {
				long size = fileEntry.size;
				// A size of -1 marks folders and volume rows, which show blank; any other value
				// goes through DataSizeFormatter.
				if(size == -1) {
					ret.setText("");
				}
				else {
					ret.setText(DataSizeFormatter.INSTANCE.getFormattedSize(size));
				}
			}
			// lastmod -1, as set on volume rows, is shown blank as well.
			if(column == 2) {
				long lastMod = fileEntry.lastmod;
				if(lastMod == -1) {
					ret.setText("");
				}
				else {
					ret.setText(elapsedTimeFormatter.formatDateTime(lastMod));
				}
			}
			// Name is left-aligned, size and date right-aligned, matching the header renderer.
			if(column == 0) {
				ret.setHorizontalAlignment(SwingConstants.LEFT);
			}
			else {
				ret.setHorizontalAlignment(SwingConstants.RIGHT);
			}
			return ret;
		}

	}

	// Maps Directories to a list of their contents
	private final Map<RemoteFile, FileEntry[]> cache =  //
			Collections.synchronizedMap(new HashMap<RemoteFile, FileEntry[]>());
	/**
	 * Set by ReloadVolumesThread from getRemoteHomeDir. It stays null when con is null, and the
	 * remote path bar then gets no default folder.
	 */
	private String remoteHomeDir;

	/**
	 * Emptying the map makes the next non-forced reload fetch each remote directory again.
	 */
	private void flushCache() {
		cache.clear();
	}

	/**
	 * Returns the listing held for dir, calling getRemoteDir only on a miss or when flush is set,
	 * and the fresh array replaces the cached one. A null listing is stored but still counts as a
	 * miss next time. When con is null nothing is fetched and whatever is cached, possibly null,
	 * is returned. Entries persist until flushCache or a forced read.
	 */
	private FileEntry[] cachedRemoteDir(RemoteFile dir, boolean flush) {
		FileEntry[] cached = cache.get(dir);
		if((cached == null || flush) && con != null) {
			cached = con.getRemoteDir(dir);
			cache.put(dir, cached);
		}
		return cached;
	}

	/**
	 * Async volume reload
	 */
	private void reloadVolumes() {
		// Each call starts a new thread; RELOAD_LOCK keeps its body from overlapping a listing
		// reload.
		new ReloadVolumesThread().start();
	}

	/**
	 * Only the first volume reload moves the path bars to the home folders; later reconnects leave
	 * the folders the user is in.
	 */
	private boolean haveSetDirsOnce = false;

	private class ReloadVolumesThread extends Thread {

		@Override
		public void run() {
			// Builds the left volume list as the local roots followed by the special folders: with
			// two drives and three special folders the array has five entries, drives first.
			// Remote roots come from getRemoteVolumes, or from the local roots when con is null.
			// Running under RELOAD_LOCK keeps this from overlapping a ReloadThread that reads the
			// volumes.
			synchronized (RELOAD_LOCK) {
				System.out.println("[FileTransferPanel] Reloading local and remote volumes");

				FTPVolume[] lroots = PathBar.getLocalVolumes();

				FTPVolume[] specialVolumnes = SpecialFolderUtil.getSpecialFTPVolumes();
				FTPVolume[] result = new FTPVolume[lroots.length + specialVolumnes.length];
				System.arraycopy(lroots, 0, result, 0, lroots.length);
				System.arraycopy(specialVolumnes, 0, result, lroots.length, specialVolumnes.length);

				lroots = result;

				FTPVolume[] remoteroots;
				if(con != null) {
					remoteroots = con.getRemoteVolumes();
				}
				else {
					remoteroots = PathBar.getLocalVolumes();
				}

				// The local path bar gets the detected OS index; the remote one is set separately
				// through setRemoteOS.
				left_path_bar.setOS(OS.detect().getType().getIndex());
				left_path_bar.setFileSystemRoots(lroots);
				right_path_bar.setFileSystemRoots(remoteroots);

				leftSeparator = File.separator;
				if(con != null) {
					rightSeparator = con.getRemoteSeparator();
					remoteHomeDir = con.getRemoteHomeDir();
				}
				else {
					rightSeparator = File.separator;
				}

				System.out.println("[FileTransferPanel] Remote home dir is " + remoteHomeDir);
				// Defaults: the local home folder from user.home, and the remote home only when
				// one was reported.
				if(!haveSetDirsOnce) {
					haveSetDirsOnce = true;
					// Set the defaults for the first time.
					left_path_bar.setCurrentFolder(new File(System.getProperty("user.home")));
					if(remoteHomeDir != null) {
						right_path_bar.setCurrentFolder(new File(remoteHomeDir));
					}
				}
			}
		}
	}

	/**
	 * Static, so IDs are unique across every panel in the process. Post-increment under
	 * TransferID_LOCK hands out 0, 1, 2 and so on. Callers pass the number to addGetRequest or
	 * addPutRequest and keep the ID returned, queuing no job when it is -1.
	 */
	private static int TransferIDs = 0;
	private static final Object TransferID_LOCK = new Object();

	private static int nextTransferID() {
		synchronized (TransferID_LOCK) {
			return TransferIDs++;
		}
	}

	/**
	 * Async file list updates
	 */
	private void reload(boolean force) {
		// Every refresh runs on its own thread; RELOAD_LOCK makes their bodies run one at a time,
		// and force bypasses the remote cache.
		new ReloadThread(force).start();
	}

	// Prevents threads from running concurrently
	private final Object RELOAD_LOCK = new Object();
	/**
	 * Shows the active job count and combined percentage; written by updateStatusLabel.
	 */
	private final JLabel statusLabel = new JLabel();

	/**
	 * Rebuilds both file lists from the path bars' current folders, or from override folders set
	 * before run. force is passed on to cachedRemoteDir to bypass the cache.
	 */
	private class ReloadThread extends Thread {
		final boolean force;
		/**
		 * Set by FolderChange so a folder is listed before the path bar itself has moved there.
		 */
		RemoteFile leftDirOverride = null;
		RemoteFile rightDirOverride = null;

		public ReloadThread(boolean force) {
			this.force = force;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// The wait cursor also covers the time spent waiting for RELOAD_LOCK; catching
			// Throwable below makes sure the default cursor is restored afterwards.
			left_table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			right_table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				synchronized (RELOAD_LOCK) {
					// Selections are remembered as entries, not indices, since the lists are about
					// to be replaced; indices beyond the current filtered size are skipped. They
					// are reselected later with indexOf in the new lists, and entries no longer
					// present are dropped.
					final ArrayList<FileEntry> leftSelected = new ArrayList<FileEntry>();
					final ArrayList<FileEntry> rightSelected = new ArrayList<FileEntry>();
					for(int selectedIndex : left_table.getSelectedRows()) {
						if(selectedIndex >= 0 && selectedIndex < leftFilterWrapper.size()) {
							leftSelected.add(leftFilterWrapper.get(selectedIndex));
						}
					}
					for(int selectedIndex : right_table.getSelectedRows()) {
						if(selectedIndex >= 0 && selectedIndex < rightFilterWrapper.size()) {
							rightSelected.add(rightFilterWrapper.get(selectedIndex));
						}
					}

					RemoteFile leftCurrentFolder = left_path_bar.getCurrentFolder();
					RemoteFile rightCurrentFolder = right_path_bar.getCurrentFolder();
					System.out.println("[FileTransferPanel] Left current folder is " + leftCurrentFolder);
					System.out.println("[FileTransferPanel] Right current folder is " + rightCurrentFolder);

					ArrayList<FileEntry> leftContents = new ArrayList<FileEntry>();
					ArrayList<FileEntry> rightContents = new ArrayList<FileEntry>();

					// An override wins over the path bar's folder.
					RemoteFile ldir = leftDirOverride != null ? leftDirOverride : leftCurrentFolder;
					try {
						// With no folder (null or isNull) the volumes are listed as folder rows:
						// the volume path as name, size and date -1, the root flag set, and the
						// volume name as alias.
						if(ldir == null || ldir.isNull()) {
							// Use a list of the Volumes instead
							FTPVolume[] volumes = left_path_bar.getVolumes();
							for(FTPVolume volume : volumes) {
								leftContents.add(new FileEntry(volume.path, -1, -1, true, false, true, new RemoteFile(volume.path, OS.isWindows()),
										volume.name));
							}
						}
						else {
							// listFiles returns null for an unreadable folder or a non-directory,
							// which leaves the list empty.
							File[] files = ldir.getFile().listFiles();
							if(files != null) {
								for(File file : files) {
									// Hidden files are skipped unless the path bar's show-hidden
									// option is on; directories get size -1 so the size column
									// stays blank.
									if(!file.isHidden() || leftShowHidden) {
										if(file.isDirectory()) {
											leftContents.add(new FileEntry(file.getName(), -1, file.lastModified(), true, file.isHidden(), fileSystemView
													.isFileSystemRoot(file), ldir));
										}
										else {
											leftContents.add(new FileEntry(file.getName(), file.length(), file.lastModified(), false, file.isHidden(),
													fileSystemView.isFileSystemRoot(file), ldir));
										}
									}
								}
							}
						}
						// Each side has its own try, so a failure on one side keeps that side's
						// previous contents while the other side still updates.
						leftFileList.setListContents(leftContents);
					}
					catch(Exception e) {
						e.printStackTrace();
					}

					RemoteFile rdir = rightDirOverride != null ? rightDirOverride : rightCurrentFolder;
					try {

						if(rdir == null || rdir.isNull()) {
							// Use a list of the Volumes instead
							FTPVolume[] volumes = right_path_bar.getVolumes();
							for(FTPVolume volume : volumes) {
								// The remote volume RemoteFile takes remoteOsBase == 0 as its
								// flag, where the local side passes OS.isWindows().
								rightContents.add(new FileEntry(volume.path, -1, -1, true, false, true, new RemoteFile(volume.path, (remoteOsBase == 0)),
										volume.name));
							}
						}
						else {
							System.out.println("[FileTransferPanel] Querying remote directory " + rdir);
							// Remote rows come from cachedRemoteDir, so a non-forced reload of a
							// folder already visited shows the cached listing; hidden entries are
							// then filtered by rightShowHidden.
							FileEntry[] files = cachedRemoteDir(rdir, force);
							if(files != null) {
								for(FileEntry file : files) {
									if(!file.isHidden || rightShowHidden) {
										rightContents.add(file);
									}
								}
							}
						}

						rightFileList.setListContents(rightContents);
					}
					catch(Exception e) {
						e.printStackTrace();
					}

					// Reselection runs on the event thread after both lists are replaced;
					// addRowSelectionInterval adds each found entry to the selection one row at a
					// time.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							for(FileEntry entry : leftSelected) {
								int index = leftFilterWrapper.indexOf(entry);
								if(index != -1) {
									left_table.addRowSelectionInterval(index, index);
								}
							}
							for(FileEntry entry : rightSelected) {
								int index = rightFilterWrapper.indexOf(entry);
								if(index != -1) {
									right_table.addRowSelectionInterval(index, index);
								}
							}
						}

					});

					left_table.repaint();
					right_table.repaint();
				}

			}
			catch(Throwable t) {
				t.printStackTrace();
			}
			left_table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			right_table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Add event listeneres for GUI components in the Files panel
	 */
	private void initEventHandling() {
		// The panel handles every button and both path bars; the tables get mouse and key
		// listeners for double-click and keyboard navigation.
		button_done.addActionListener(this);
		button_refresh.addActionListener(this);
		button_stop.addActionListener(this);
		button_start.addActionListener(this);
		button_remove.addActionListener(this);
		left_path_bar.addPathBarListener(this);
		right_path_bar.addPathBarListener(this);
		del_left.addActionListener(this);
		del_right.addActionListener(this);
		transfer_left.addActionListener(this);
		transfer_right.addActionListener(this);
		mirror_right.addActionListener(this);
		mirror_left.addActionListener(this);
		new_left.addActionListener(this);
		new_right.addActionListener(this);
		name_left.addActionListener(this);
		name_right.addActionListener(this);
		left_table.addMouseListener(this);
		right_table.addMouseListener(this);
		left_table.addKeyListener(this);
		right_table.addKeyListener(this);
	}

	/**
	 * Initialize GUI components of the Files panel
	 */
	private void initGraphics() {
		// Both file tables get the same three-column structure: name, size, modified.
		TableStructure leftTableStructure = TableStructure.createTableStructure(TechUser.class, new String[] { "", "", "" }, new String[] { //
				Language.get("FILES_COL_NAME"), Language.get("FILES_COL_SIZE"), Language.get("FILES_COL_MOD"), //
		});

		TableStructure rightTableStructure = TableStructure.createTableStructure(TechUser.class, new String[] { "", "", "" }, new String[] { //
				Language.get("FILES_COL_NAME"), Language.get("FILES_COL_SIZE"), Language.get("FILES_COL_MOD"), //
		});

		// Minimum widths are 160, 50 and 120 pixels; size and date are capped at 80 and 150.
		leftTableStructure.setMinWidths(new int[] { 160, 50, 120 });
		rightTableStructure.setMinWidths(new int[] { 160, 50, 120 });
		leftTableStructure.setMaxWidths(new int[] { -1, 80, 150 });
		rightTableStructure.setMaxWidths(new int[] { -1, 80, 150 });
		leftTableStructure.setAlignment(new int[] { SwingConstants.LEFT, SwingConstants.RIGHT, SwingConstants.RIGHT });
		rightTableStructure.setAlignment(new int[] { SwingConstants.LEFT, SwingConstants.RIGHT, SwingConstants.RIGHT });

		SimpleTableModel leftTableModel = new SimpleTableModel(leftFilterWrapper, leftTableStructure);

		SimpleTableModel rightTableModel = new SimpleTableModel(rightFilterWrapper, rightTableStructure);

		leftTableModel.assignToTable(left_table);
		rightTableModel.assignToTable(right_table);

		JTableHeader header = left_table.getTableHeader();
		header.setDefaultRenderer(new FileTableHeaderRenderer(left_table));
		header.setReorderingAllowed(false);

		header = right_table.getTableHeader();
		header.setDefaultRenderer(new FileTableHeaderRenderer(right_table));
		header.setReorderingAllowed(false);
		
		// Each table gets its own ColumnSorter, so header clicks sort that side's SortWrapper,
		// which the FilterWrapper and table model sit on.
		TableSorter.SmartComparator<FileEntry> leftComparator = new ColumnSorter();
		TableSorter.SmartComparator<FileEntry> rightComparator = new ColumnSorter();

		new TableSorter<FileEntry>(left_table, leftSortWrapper, leftComparator);
		new TableSorter<FileEntry>(right_table, rightSortWrapper, rightComparator);
		
		initJobsTable(jobs_table, this);

		// Each path bar shows its own show-hidden checkbox, reported back through
		// setShowHiddenFiles.
		left_path_bar.setShowHiddenFiles(true, Language.get("FILE_TRANSFER_SHOW_HIDDEN"), new SHCheckBoxIcon(), null);
		right_path_bar.setShowHiddenFiles(true, Language.get("FILE_TRANSFER_SHOW_HIDDEN"), new SHCheckBoxIcon(), null);
		left_path_bar.setShortcutFoldersImage(ImageLoader.getImageIconDisabled("images/svg/general/menu.svg,16"));
		right_path_bar.setShortcutFoldersImage(ImageLoader.getImageIconDisabled("images/svg/general/menu.svg,16"));
		left_table.setRowHeight(QuaneVikLookAndFeel.scale(22));
		right_table.setRowHeight(QuaneVikLookAndFeel.scale(22));
		// Registering for FileEntry, String and Object means FilesTableRenderer draws every cell
		// whatever class the model reports for a column.
		left_table.setDefaultRenderer(FileEntry.class, filesrenderer);
		left_table.setDefaultRenderer(String.class, filesrenderer);
		left_table.setDefaultRenderer(Object.class, filesrenderer);
		right_table.setDefaultRenderer(FileEntry.class, filesrenderer);
		right_table.setDefaultRenderer(String.class, filesrenderer);
		right_table.setDefaultRenderer(Object.class, filesrenderer);
		left_table.setSurrendersFocusOnKeystroke(true);
		right_table.setSurrendersFocusOnKeystroke(true);

		GbPanel topPanel = new GbPanel();
		JPanel fileListsPanel = new JPanel();
		// GridLayout(1, 2) gives the local and remote panes equal halves of the width.
		fileListsPanel.setLayout(new GridLayout(1, 2));

		right_panel.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR));
		left_panel.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 1, SHStyle.BORDER_COLOR));

		fileListsPanel.add(left_panel);
		fileListsPanel.add(right_panel);
		
		// The file panes take all extra space (weights 100 by 100); the button row below stretches
		// only horizontally.
		topPanel.add(fileListsPanel, 0, 1, 1, 1, 100, 100, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 0));
		topPanel.add(button_panel, 0, 3, 3, 1, 100, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));

		del_right.setIcon(redX);
		del_left.setIcon(redX);

		mirror_left.setIcon(ImageLoader.getImageIcon(Icons.FILE_TRANSFER_MIRROR_LEFT));
		mirror_right.setIcon(ImageLoader.getImageIcon(Icons.FILE_TRANSFER_MIRROR_RIGHT));
		transfer_left.setIcon(ImageLoader.getImageIcon(Icons.FILE_TRANSFER_TRANS_LEFT));
		transfer_right.setIcon(ImageLoader.getImageIcon(Icons.FILE_TRANSFER_TRANS_RIGHT));
		new_left.setIcon(ImageLoader.getImageIcon(Icons.FILE_TRANSFER_NEW_LEFT));
		new_right.setIcon(ImageLoader.getImageIcon(Icons.FILE_TRANSFER_NEW_RIGHT));
		name_left.setIcon(ImageLoader.getImageIcon(Icons.FILE_TRANSFER_NAME_LEFT));
		name_right.setIcon(ImageLoader.getImageIcon(Icons.FILE_TRANSFER_NAME_RIGHT));

		del_right.setHorizontalAlignment(SwingConstants.LEFT);
		del_left.setHorizontalAlignment(SwingConstants.LEFT);
		mirror_left.setHorizontalAlignment(SwingConstants.LEFT);
		mirror_right.setHorizontalAlignment(SwingConstants.LEFT);
		transfer_left.setHorizontalAlignment(SwingConstants.LEFT);
		transfer_right.setHorizontalAlignment(SwingConstants.LEFT);
		new_left.setHorizontalAlignment(SwingConstants.LEFT);
		new_right.setHorizontalAlignment(SwingConstants.LEFT);
		name_left.setHorizontalAlignment(SwingConstants.LEFT);
		name_right.setHorizontalAlignment(SwingConstants.LEFT);

		mirror_left.setToolTipText(Language.get("TT_MIRROR_DOWNLOAD"));
		mirror_right.setToolTipText(Language.get("TT_MIRROR_UPLOAD"));
		transfer_left.setToolTipText(Language.get("TT_DOWNLOAD"));
		transfer_right.setToolTipText(Language.get("TT_UPLOAD"));
		del_left.setToolTipText(Language.get("TT_DELETE_LOCAL"));
		del_right.setToolTipText(Language.get("TT_DELETE_REMOTE"));
		new_left.setToolTipText(Language.get("TT_NEW_FOLDER_LOCAL"));
		new_right.setToolTipText(Language.get("TT_NEW_FOLDER_REMOTE"));
		name_left.setToolTipText(Language.get("TT_RENAME_FILE_LOCAL"));
		name_right.setToolTipText(Language.get("TT_RENAME_FILE_REMOTE"));
		button_refresh.setToolTipText(Language.get("TT_REFRESH_DIRS"));
		button_stop.setToolTipText(Language.get("TT_FTP_STOP"));
		button_start.setToolTipText(Language.get("TT_FTP_START"));
		button_remove.setToolTipText(Language.get("TT_FTP_REMOVE"));

		// The four job buttons get the widest one's size so the row is even.
		SwingUtil.setSizesToWidest(new JComponent[] { button_refresh, button_stop, button_start, button_remove });

		left_panel.setLayout(new BorderLayout());

		// Transfer (Right) Mirror (Right) New (Left) Name (Left) Delete (Left)
		JPanel topLeftPanel = new JPanel(new BorderLayout());
		JLabel localLabel = new JLabel(Language.get("LOCAL"));
		localLabel.setHorizontalAlignment(SwingConstants.CENTER);
		localLabel.setBorder(SHBorderFactory.createEmptyBorder(2, 5, 2, 0));
		
		// One border that paints only the bottom and left edges; both search fields return this
		// same object from getBorder.
		SHTextFieldBorder leftBorder = new SHTextFieldBorder();
		leftBorder.setColor(SHStyle.BORDER_COLOR);
		leftBorder.setPaintTop(false);
		leftBorder.setPaintRight(false);

		leftSearchTextField = new JSearchTextField(Language.get("SEARCH_LOCAL")) {
			@Override
			public Border getBorder() {
				return leftBorder;
			}
		};
		leftSearchTextField.addIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"), true, true, "CLEAR");
		leftSearchTextField.addIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), false, false, "SEARCH");
		SwingUtil.setWidth(leftSearchTextField, QuaneVikLookAndFeel.scale(150));
		// Typing in a search field filters its own side's list through setFileListSearchFilter.
		leftSearchTextField.setFilterListener(new MessageFieldHandler.FilterListener() {

			@Override
			public void setFilter(String filter, boolean immediately) {
				setFileListSearchFilter(leftSearchTextField, filter, immediately);
			}
		});

		// Toolbar above the local pane: upload, mirror upload, new local folder, rename local and
		// delete local, all acting on the local selection except new folder, which uses the
		// current folder.
		JPanel topLeftFlow = new JPanel(new ScaledFlowLayout(FlowLayout.LEFT));
		topLeftPanel.add(leftSearchTextField, BorderLayout.EAST);
		topLeftPanel.add(topLeftFlow, BorderLayout.WEST);
		topLeftFlow.add(transfer_right);
		topLeftFlow.add(mirror_right);
		topLeftFlow.add(new_left);
		topLeftFlow.add(name_left);
		topLeftFlow.add(del_left);

		JPanel parentPanel = new JPanel(new BorderLayout());

		parentPanel.add(BorderLayout.CENTER, left_path_bar.getRootComponent());
		parentPanel.add(BorderLayout.NORTH, topLeftPanel);

		parentPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

		left_panel.add(BorderLayout.NORTH, parentPanel);
		left_panel.add(BorderLayout.CENTER, left_scroll);
		left_scroll.setBorder(SHBorderFactory.createEmptyBorder());
		right_scroll.setBorder(SHBorderFactory.createEmptyBorder());

		right_panel.setLayout(new BorderLayout());

		// Transfer (Left) Mirror (Left) New (Right) Name (Right) Delete (Right)
		JPanel topRightPanel = new JPanel(new BorderLayout());
		JLabel remoteLabel = new JLabel(Language.get("REMOTE"));
		remoteLabel.setBorder(SHBorderFactory.createEmptyBorder(2, 5, 2, 0));
		
		rightSearchTextField = new JSearchTextField(Language.get("SEARCH_REMOTE")) {
			@Override
			public Border getBorder() {
				return leftBorder;
			}
		};
		rightSearchTextField.addIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"), true, true, "CLEAR");
		rightSearchTextField.addIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), false, false, "SEARCH");
		SwingUtil.setWidth(rightSearchTextField, QuaneVikLookAndFeel.scale(150));
		rightSearchTextField.setFilterListener(new MessageFieldHandler.FilterListener() {

			@Override
			public void setFilter(String filter, boolean immediately) {
				setFileListSearchFilter(rightSearchTextField, filter, immediately);
			}
		});
		
		// Toolbar above the remote pane, laid out like the local one: download, mirror download,
		// new remote folder, rename remote and delete remote.
		JPanel topRightFlow = new JPanel(new ScaledFlowLayout(FlowLayout.LEFT));
		topRightPanel.add(rightSearchTextField, BorderLayout.EAST);
		topRightPanel.add(topRightFlow, BorderLayout.WEST);
		topRightFlow.add(transfer_left);
		topRightFlow.add(mirror_left);
		topRightFlow.add(new_right);
		topRightFlow.add(name_right);
		topRightFlow.add(del_right);

		parentPanel = new JPanel(new BorderLayout());

		parentPanel.add(BorderLayout.CENTER, right_path_bar.getRootComponent());
		parentPanel.add(BorderLayout.NORTH, topRightPanel);

		parentPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		right_path_bar.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		left_path_bar.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

		right_panel.add(BorderLayout.NORTH, parentPanel);
		right_panel.add(BorderLayout.CENTER, right_scroll);

		button_panel.setLayout(new ScaledFlowLayout(FlowLayout.CENTER));
		button_panel.add(button_refresh);
		button_panel.add(button_stop);
		button_panel.add(button_start);
		button_panel.add(button_remove);

		jobs_scroll.setBorder(SHBorderFactory.createEmptyBorder());

		JPanel statusPanel = new JPanel(new BorderLayout());
		statusPanel.add(statusLabel, BorderLayout.CENTER);
		
		statusPanel.setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR));

		// A single space rather than empty text keeps the label at one line of height while no
		// jobs are active; updateStatusLabel uses the same value.
		statusLabel.setText(" ");
		statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
		statusLabel.setFont(SHStyle.smallerFont);
		statusLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		JPanel bottomPanel = new JPanel(new BorderLayout(0, 0));
		bottomPanel.add(jobs_scroll, BorderLayout.CENTER);
		bottomPanel.add(statusPanel, BorderLayout.SOUTH);
		
		// Vertical split with the file panes above and the jobs table with status line below;
		// resize weight 0.5 shares any size change equally between the two.
		SHSplitPane pane = new SHSplitPane(JSplitPane.VERTICAL_SPLIT);
		pane.setDividerLocation(0.8);
		pane.setLeftComponent(topPanel);
		pane.setRightComponent(bottomPanel);
		pane.setBorder(null);
		pane.setResizeWeight(0.5);
		pane.setOneTouchExpandable(false);
		pane.setContinuousLayout(true);
		
		setLayout(new GridLayout(1, 1));
		add(pane);

		// Only the remote pane is a drop target; dropped local files become uploads into the
		// remote current folder through drop.
		new DropTarget(right_panel, this);

		right_table.addAncestorListener(new RequestFocusListener());
	}

	/**
	 * Change filtering for the filelist GUI component. Only performs a case insensitive match. 
	 * @param source the searchfield which triggered the filter change. The changes will be reflected in either the left or right filelist table. 
	 * @param filter the filter text.
	 * @param immediately 
	 */
	private void setFileListSearchFilter(JSearchTextField source, String filter, boolean immediately) {
		// Matching is always case-insensitive; any source other than the left field filters the
		// right list.
		if(source == leftSearchTextField) {
			leftFilterWrapper.setCaseSensitive(false);
			leftFilterWrapper.setFilterText(filter);
		}
		else {
			rightFilterWrapper.setCaseSensitive(false);
			rightFilterWrapper.setFilterText(filter);
		}
	}

	DecimalFormat df = new DecimalFormat("###,###,###,###,##0");

	/**
	 * Last message time and percent per direction; updateFTPProgress combines the directions heard
	 * from within the last 5 seconds into one progress value for the GUI.
	 */
	private long lastDownloadMessage = 0;
	private int downloadPercent = 0;

	private long lastUploadMessage = 0;
	private int uploadPercent = 0;

	/**
	 * Time of the last throttled repaint, shared by all jobs.
	 */
	private long lastUpdate = 0;

	long lastGuiUpdate = 0;
	
	/**
	 * Handles file transfer completion events for sending to the appropriate FTP job.
	 */
	public void updateFTPJobFinished(int jobID) {
		// Marks the job done unless it was stopped, tells the model, repaints on the event thread
		// and shows a completion overlay for 3000 ms. An unknown ID skips the job update but the
		// repaint, label and overlay still run; any exception is printed and dropped.
		try {
			synchronized (jobs_LOCK) {
				FileTransferJob job = getJobWithID(jobID);
				if(job != null) {
					JobStatus js = job.getJobStatus();
					// keep a stopped job stopped, otherwise mark it done
					if(js.status != JobStatus.STOPPED) js.status = JobStatus.DONE;
					model.jobFinished(job);
				}
			}
			SwingUtilities.invokeLater(new JobsRepaint());
			updateStatusLabel();
			if(gui != null) gui.setTopLeftGreyOverlay(Language.get("FILE_TRANSFER_COMPLETE"), 3000);
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	public void updateJobsTable() {
		SwingUtilities.invokeLater(new JobsRepaint());
	}

	private class JobsRepaint implements Runnable {

		@Override
		public void run() {
			jobs_table.repaint();
		}
	}

	/**
	 * Errors are handled on their own thread because they can arrive before the job has been added
	 * to jobs.
	 */
	public void updateFTPProgressError(int jobID, String message) {
		new ProgressErrorThread(jobID, message).start();
	}

	class ProgressErrorThread extends Thread {
		private final int jobID;
		private final String message;

		public ProgressErrorThread(int jobID, String message) {
			super("ProgressErrorThread");
			this.jobID = jobID;
			this.message = message;
		}

		@Override
		public void run() {
			// The error may come through before the job table is
			// actually updated with the job, so wait (briefly) until it
			// appears or not.
			int tries = 25;
			FileTransferJob job;
			synchronized (jobs_LOCK) {
				job = getJobWithID(jobID);
			}
			// tries starts at 25 and is decremented before each wait, so the thread waits at most
			// 24 times, up to 200 ms each (about 4.8 seconds), before logging and giving up. A
			// found job gets the message through addErrorForJob.
			while (tries >= 0) {
				if(job != null) {
					try {
						addErrorForJob(job, message);
					}
					catch(Throwable t) {
						t.printStackTrace();
					}
					break;
				}
				else if(--tries <= 0) {
					System.out.println("[FileTransferPanel] Received a warning for job " + jobID + " which never got created.");
					break;
				}
				synchronized (jobs_LOCK) {
					try {
						// wait releases jobs_LOCK, letting addJob insert the job meanwhile; an
						// interrupt only ends this wait early.
						jobs_LOCK.wait(200);
					}
					catch(InterruptedException e) {
					}
					job = getJobWithID(jobID);
				}
			}

		}
	}

	/**
	 * Stores the job's total byte count, which updateStatusLabel sums as the denominator of its
	 * percentage.
	 */
	public void updateFTPProgress(int jobID, long totalSize) {
		synchronized (jobs_LOCK) {
			FileTransferJob job = getJobWithID(jobID);
			if(job != null) {
				JobStatus jobStatus = job.getJobStatus();
				if(jobStatus != null) {
					jobStatus.totalBytes = totalSize;
				}
			}
			updateStatusLabel();
		}
	}
	
	/**
	 * Handles progress events for sending to the appropriate FTP job.
	 */
	public void updateFTPProgress(int jobID, boolean upload, String dir, String file, long sent, long max, long transferred) {
		// Per-block progress: sent and max describe the current file, transferred the bytes since
		// the previous call. A null file forces a repaint and a forced reload of both listings
		// instead of a progress update.
		if(CentralDebugging.FILE_TRANSFER) System.out.println("[FtpGui] progress job " + jobID + " " + (upload ? ">>" : "<<") + " " + file + " " + transferred + " " + sent + "/" + max);
		try {
			boolean forceUpdate = false;
			// The last block of a file, where sent equals max, bypasses the 150 ms throttle.
			if(sent == max) {
				forceUpdate = true;
			}
			synchronized (jobs_LOCK) {
				FileTransferJob job = getJobWithID(jobID);
				if(job != null) {
					JobStatus js = job.getJobStatus();
					// keep a stopped job stopped, otherwise mark it active
					if(js.status != JobStatus.STOPPED) js.status = JobStatus.TRANSFERRING;
					if(file != null) {
						// Each block's bytes go to the job's block history, its running total and
						// the panel-wide statistics.
						if(transferred > 0) {
							BlockTransfer.addBlockTransfer(transferred, System.currentTimeMillis(), js.btransfers);
							js.transferredBytes += transferred;
							fileTransferStats.totalBytesTransferred += transferred;
						}
						// Files are counted each time the dir/file key changes: messages for a, a,
						// b, a count 3 files, since returning to a counts again.
						String thisFile = dir + "/" + file;
						if(js.previousFile == null) {
							js.previousFile = thisFile;
							js.files++;
							fileTransferStats.totalFilesTransferred++;
						}
						else {
							if(!js.previousFile.equals(thisFile)) {
								js.files++;
								js.previousFile = thisFile;
								fileTransferStats.totalFilesTransferred++;
							}
						}
					}
					else forceUpdate = true;
				}
			}
			// Throttle: at most one repaint and progress update per 150 ms across all jobs, unless
			// forced.
			if(forceUpdate || System.currentTimeMillis() - lastUpdate > 150) {
				SwingUtilities.invokeLater(new JobsRepaint());
				lastUpdate = System.currentTimeMillis();
				if(file == null) {
					reload(true);
				}
				else {
					// Percent of the current file: sent 512 of max 2048 gives 25. When both are 0,
					// as for an empty file, it is set to 100 instead of dividing 0 by 0.
					double percent = (double) sent / max;
					if(sent == 0 && max == 0) {
						percent = 1;
					}
					percent *= 100;
					long remaining = max - sent;
					remaining /= 1024;
					max /= 1024;
					if(upload) {
						lastUploadMessage = System.currentTimeMillis();
						uploadPercent = (int) percent;
					}
					else {
						lastDownloadMessage = System.currentTimeMillis();
						downloadPercent = (int) percent;

					}
					// Each direction heard from in the last 5 seconds adds 100 to the total and
					// its percent to the current value. Download at 40 and upload at 70 give 110
					// of 200; with only a recent upload, 70 of 100.
					int tot = 0, cur = 0;
					if(System.currentTimeMillis() - lastDownloadMessage < 5000) {
						tot += 100;
						cur += downloadPercent;
					}
					if(System.currentTimeMillis() - lastUploadMessage < 5000) {
						tot += 100;
						cur += uploadPercent;
					}
					if(gui != null) {
						gui.setFileTransferProgress(cur, tot);
					}
					updateStatusLabel();
				}
			}
		}
		catch(Throwable t) {
			System.out.println("Problem updating FTP progress (ignored):");
			t.printStackTrace();
		}
	}
	
	/**
	 * Maps tree table rows to indices in jobs. Rows that are not jobs, such as error rows, are
	 * skipped. Callers hold jobs_LOCK.
	 */
	private int[] toJobIndices(int[] rows) {
		// Example: rows 0, 1 and 2, where row 1 is an error under the job on row 0, give the
		// jobs-list indices of the jobs on rows 0 and 2, in row order.
		ArrayList<Integer> indices = new ArrayList<Integer>();
		for(int row : rows) {
			TreePath path = jobs_table.getTree().getPathForRow(row);
			int index = path == null ? -1 : jobs.indexOf(path.getLastPathComponent());
			if(index != -1) indices.add(index);
		}
		int[] result = new int[indices.size()];
		for(int i = 0; i < result.length; i++) result[i] = indices.get(i);
		return result;
	}

	/**
	 * Linear search by ID returning the first match or null. The lock is reentrant, so callers
	 * already holding jobs_LOCK can call it.
	 */
	private FileTransferJob getJobWithID(int jobID) {
		synchronized (jobs_LOCK) {
			for(FileTransferJob job : jobs) {
				if(job.getID() == jobID) {
					return job;
				}
			}
		}
		return null;
	}

	/**
	 * Delegates to the private overload, which keyPressed and the mirror actions also call
	 * directly with a button as source.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		actionPerformed(o);
	}

	/**
	 * 
	 * @param o the source of the action
	 * @return the FTP jobs which are performed as a consequence of this action; or {@code null} if the function of o cannot result in FTP jobs being created.
	 */
	private ArrayList<FileTransferJob> actionPerformed(Object o) {
		// Dispatches on the clicked component. Only the transfer branches return a job list; the
		// mirror branches call them through this same method to get the jobs they follow.
		ArrayList<FileTransferJob> ret = null;
		if(o == button_done) {
			gui.setDefaultMode();
		}
		else if(o == button_start) {
			// Selected tree rows are mapped to their indices in jobs.
			int rows[] = jobs_table.getSelectedRows();

			// Start: a mirror job keeps its status and flips back to transferring; a get or put
			// job gets a fresh JobStatus, resetting its counters, and its request is sent again
			// with the same ID. A size thread then recomputes the amount to send. Each job has its
			// own try, so one failure does not stop the rest.
			synchronized (jobs_LOCK) {
				rows = toJobIndices(rows);
				for(int row : rows) {
					try {
						FileTransferJob job = jobs.get(row);
						JobStatus js;
						if(job.isMirrorJob()) {
							js = job.getJobStatus();
						}
						else {
							js = new JobStatus();
							job.setJobStatus(js);
						}
						if(job.isMirrorJob()) {
							js.status = JobStatus.TRANSFERRING;
						}
						else if(job.isGetJob()) {
							con.addGetRequest(job.getID(), job.getLdir(), job.getRdir(), job.getFileOrDirectoryName());
						}
						else {
							con.addPutRequest(job.getID(), job.getLdir(), job.getRdir(), job.getFileOrDirectoryName());
						}
						new SizeUpdateThread(job);
					}
					catch(Exception ee) {
						ee.printStackTrace();
					}
				}
			}
			SwingUtilities.invokeLater(new JobsRepaint());
			updateJobListButtons();
		}
		else if(o == button_stop) {
			int rows[] = jobs_table.getSelectedRows();
			synchronized (jobs_LOCK) {
				rows = toJobIndices(rows);
				for(int row : rows) {
					try {
						FileTransferJob job = jobs.get(row);
						// The status becomes STOPPED first, so progress and finish callbacks
						// arriving later leave it stopped; get and put jobs are then cancelled by
						// ID.
						job.getJobStatus().status = JobStatus.STOPPED;
						if(job.isMirrorJob()) {
							job.getJobStatus().status = JobStatus.STOPPED;
						}
						else if(job.isGetJob()) {
							con.cancelGet(job.getID());
						}
						else {
							con.cancelPut(job.getID());
						}
					}
					catch(Exception ee) {
						ee.printStackTrace();
					}
				}
			}
			SwingUtilities.invokeLater(new JobsRepaint());
			updateJobListButtons();
		}
		else if(o == button_remove) {
			// Remove cancels each selected job, marking mirror jobs done instead, and then deletes
			// them from jobs.
			int rows[] = jobs_table.getSelectedRows();
			synchronized (jobs_LOCK) {
				rows = toJobIndices(rows);
				for(int row : rows) {
					try {
						FileTransferJob job = jobs.get(row);
						if(job.isMirrorJob()) {
							job.getJobStatus().status = JobStatus.DONE;
						}
						else if(job.isGetJob()) {
							con.cancelGet(job.getID());
						}
						else {
							con.cancelPut(job.getID());
						}
					}
					catch(Exception ee) {
						ee.printStackTrace();
					}
				}
				// Indices are removed from highest to lowest so each removal leaves the lower
				// indices still valid: selected indices 3 and 1 sort to 1, 3, and 3 is removed
				// before 1.
				Arrays.sort(rows);
				for(int i = rows.length - 1; i >= 0; i--) {
					try {
						int row = rows[i];
						Object removedObject = jobs.remove(row);
						model.fireJobRemoved((FileTransferJob) removedObject);
					}
					catch(Exception ee) {
						ee.printStackTrace();
					}
				}
			}
		}
		else if(o == button_refresh) {
			reload(true);
		}
		else if(o == new_left) {
			// Asks for a folder name in the local current folder. A cancelled dialog returns null
			// and creates nothing, but the forced reload still runs. When gui is null the dialog's
			// parent is found from this panel.
			System.out.println("[FileTransferPanel] Local current folder is " + left_path_bar.getCurrentFolder());
			String ldir = left_path_bar.getCurrentFolder().getRemotePath();
			System.out.println("[FileTransferPanel] Local path is '" + ldir + "'");
			RootPaneContainer parentFrame = null;
			if(gui != null) {
				parentFrame = gui.getParentFrame();
			}
			else {
				parentFrame = SwingUtil.getRootPaneContainer(this);
			}
			String input = SHGlassOptionPane.showInputDialog(parentFrame, Language.get("NEW_LOCAL_FOLDER_NAME"), //
					Language.get("NEW_LOCAL_FOLDER"), ImageLoader.getImageIcon("O[images/svg/files-folders/folder.svg,48 | " //
							+ "images/svg/general/add.svg,24]"), Language.get("OK"), ""); //
			if(input != null) {
				con.newLocalFolder(ldir, input);
			}
			reload(true);
		}
		else if(o == new_right) {
			// Same steps as new_left for the remote current folder.
			System.out.println("[FileTransferPanel] Remote current folder is " + right_path_bar.getCurrentFolder());
			String rdir = right_path_bar.getCurrentFolder().getRemotePath();
			System.out.println("[FileTransferPanel] Remote path is '" + rdir + "'");
			String input = SHGlassOptionPane.showInputDialog(gui.getParentFrame(), //
					Language.get("NEW_REMOTE_FOLDER_NAME"), Language.get("NEW_REMOTE_FOLDER"), //
					ImageLoader.getImageIcon("O[images/svg/files-folders/folder.svg,48 | " //
							+ "images/svg/general/add.svg,24]"), //
					Language.get("OK"), ""); //
			if(input != null) {
				con.newRemoteFolder(rdir, input);
			}
			reload(true);
		}
		else if(o == name_left) {
			// Rename asks only when exactly one entry is selected, offering its current name;
			// cancelling keeps it.
			String ldir = left_path_bar.getCurrentFolder().getRemotePath();
			FileEntry[] files = getSelectedValues(left_table);
			if(files.length == 1) {
				String input = SHGlassOptionPane //
						.showInputDialog(gui.getParentFrame(), Language.get("RENAME_LOCAL_FILE_NAME"), //
								Language.get("RENAME_LOCAL_FILE"), ImageLoader.getImageIcon("O[images/svg/text/text.svg,48 | " //
										+ "images/svg/general/pencil.svg,24"), //
								Language.get("OK"), files[0].name); //
				if(input != null) {
					con.renameLocalFile(ldir, files[0].name, input);
				}
				reload(true);
			}
		}
		else if(o == name_right) {
			String rightDirectory = right_path_bar.getCurrentFolder().getRemotePath();
			FileEntry[] files = getSelectedValues(right_table);
			if(files.length == 1) {
				String input = SHGlassOptionPane //
						.showInputDialog(gui.getParentFrame(), Language.get("RENAME_REMOTE_FILE_NAME"), //
								Language.get("RENAME_REMOTE_FILE"), ImageLoader.getImageIcon("O[images/svg/text/text.svg,48 | " //
										+ "images/svg/general/pencil.svg,24" //
								), Language.get("OK"), files[0].name); //
				if(input != null) {
					con.renameRemoteFile(rightDirectory, files[0].name, input);
				}
				reload(true);
			}
		}
		else if(o == mirror_left) {
			// Mirror download first queues plain downloads through the transfer_left branch, which
			// may prompt about overwriting and returns null if the user declines. Then one mirror
			// job labelled with the first name plus ... is added, so selecting a.txt and b.txt
			// shows a.txt..., and ModifiedUpdater receives that job's status, both folders, the
			// names and the download jobs.
			ArrayList<FileTransferJob> status = actionPerformed(transfer_left);
			String ldir = left_path_bar.getCurrentFolder().getRemotePath();
			String rdir = right_path_bar.getCurrentFolder().getRemotePath();
			FileEntry[] entries = getSelectedValues(right_table);
			if(entries.length > 0) {
				String[] names = new String[entries.length];
				for(int i = 0; i < names.length; i++) {
					names[i] = entries[i].name;
				}
				int ID = nextTransferID();
				FileTransferJob job = FileTransferJob.newMirrorJob(ID, ldir, rdir, names[0] + "...");
				addJob(job);
				new ModifiedUpdater(this, con, job.getJobStatus(), ldir, rdir, names, status);
			}
		}
		else if(o == mirror_right) {
			// Mirror upload takes the same steps with the local selection and the transfer_right
			// branch.
			ArrayList<FileTransferJob> status = actionPerformed(transfer_right);
			String leftDirectory = left_path_bar.getCurrentFolder().getRemotePath();
			String rightDirectory = right_path_bar.getCurrentFolder().getRemotePath();
			FileEntry[] entries = getSelectedValues(left_table);
			if(entries.length > 0) {
				String[] names = new String[entries.length];
				for(int i = 0; i < names.length; i++) {
					names[i] = entries[i].name;
				}
				int ID = nextTransferID();
				FileTransferJob job = FileTransferJob.newMirrorJob(ID, leftDirectory, rightDirectory, names[0] + "...");
				addJob(job);
				new ModifiedUpdater(this, con, job.getJobStatus(), leftDirectory, rightDirectory, names, status);
			}
		}
		else if(o == transfer_left) {
			String ldir = left_path_bar.getCurrentFolder().getRemotePath();
			String rdir = right_path_bar.getCurrentFolder().getRemotePath();
			FileEntry[] entries = getSelectedValues(right_table);
			try {
				String fname;
				boolean exists = false;
				// One case-insensitive check against the local list decides whether to ask about
				// overwriting; a single answer covers the whole batch.
				for(FileEntry entry1 : entries) {
					fname = entry1.name;
					if(filenameExists(leftFileList, fname)) {
						exists = true;
						break;
					}
				}
				boolean overwrite = true;
				if(exists) {
					overwrite = SHGlassOptionPane.showConfirmDialog(gui.getParentFrame(), // 
							Language.get("OVERWRITE_MSG"), Language.get("OVERWRITE_TITLE"), //
							ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), //
							Language.get("YES")); //
				}
				if(overwrite) {
					ret = new ArrayList<FileTransferJob>();
					for(FileEntry entry : entries) {
						fname = entry.name;
						int ID = nextTransferID();
						// addGetRequest returns the ID to track; -1 means no job is queued for
						// that name.
						ID = con.addGetRequest(ID, ldir, rdir, fname);
						if(ID != -1) {
							FileTransferJob job = FileTransferJob.newGetJob(ID, ldir, rdir, fname);
							ret.add(job);
							addJob(job);
						}
					}
				}
				return ret;
			}
			catch(Exception ee) {
				ee.printStackTrace();
			}
		}
		else if(o == transfer_right) {
			String leftDirectory = left_path_bar.getCurrentFolder().getRemotePath();
			String rightDirectory = right_path_bar.getCurrentFolder().getRemotePath();
			FileEntry[] entries = getSelectedValues(left_table);

			String fname;
			boolean exists = false;
			for(FileEntry entry1 : entries) {
				fname = entry1.name;
				if(filenameExists(rightFileList, fname)) {
					exists = true;
					break;
				}
			}
			// Upload follows the download branch against the remote list, then starts one size
			// thread for the batch and a forced reload so the new names show.
			boolean overwrite = true;
			if(exists) {
				if(SHGlassOptionPane.showConfirmDialog(gui.getParentFrame(), Language.get("OVERWRITE_MSG"), //
						Language.get("OVERWRITE_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), //
						Language.get("YES"))) {
					overwrite = true;
				}
				else {
					overwrite = false;
				}
			}
			if(overwrite) {
				ret = new ArrayList<FileTransferJob>();
				for(FileEntry entry : entries) {
					fname = entry.name;
					int ID = nextTransferID();
					ID = con.addPutRequest(ID, leftDirectory, rightDirectory, fname);
					if(ID != -1) {
						FileTransferJob job = FileTransferJob.newPutJob(ID, leftDirectory, rightDirectory, fname);
						ret.add(job);
						addJob(job);
					}
				}
				new SizeUpdateThread(ret);
				reload(true);
			}
			return ret;
		}
		else if(o == del_left) {
			// One confirmation covers all selected local entries; each is deleted by name in the
			// current folder, and both lists then reload with the cache bypassed.
			if(SHGlassOptionPane.showConfirmDialog(gui.getParentFrame(), Language.get("CONFIRM_DELETE_LOCAL_MSG"), //
					Language.get("CONFIRM_DELETE_LOCAL_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), //
					Language.get("YES"))) {
				String ldir = left_path_bar.getCurrentFolder().getRemotePath();
				FileEntry[] entries = getSelectedValues(left_table);
				for(FileEntry entry : entries) {
					con.deleteLocalFile(ldir, entry.name);
				}
				reload(true);
			}
		}
		else if(o == del_right) {
			// Same as local delete, for the remote selection and remote current folder.
			if(SHGlassOptionPane.showConfirmDialog(gui.getParentFrame(), //
					Language.get("CONFIRM_DELETE_REMOTE_MSG"), Language.get("CONFIRM_DELETE_REMOTE_TITLE"), //
					ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), Language.get("YES"))) {
				String rdir = right_path_bar.getCurrentFolder().getRemotePath();
				FileEntry[] entries = getSelectedValues(right_table);
				for(FileEntry entry : entries) {
					con.deleteRemoteFile(rdir, entry.name);
				}
				reload(true);
			}
		}
		return ret;
	}

	/**
	 * Compares names ignoring case, so Report.TXT matches report.txt. It walks the raw list
	 * beneath the sort and filter wrappers, so entries hidden by the search text still count,
	 * while hidden files that ReloadThread left out do not.
	 */
	private boolean filenameExists(SimpleList<FileEntry> fileList, String name) {
		for(FileEntry entry : fileList) {
			if(entry.name.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A FTP error has been received
	 */
	private void addErrorForJob(FileTransferJob job, String error) {
		// Records the failure on the job's status and tells the model about the new error row,
		// which appears beneath the job in the tree.
		JobStatus js = job.getJobStatus();
		JobStatus.ErrorMessage message = js.addFailure(job, error);
		model.fireErrorAdded(message);
	}

	/**
	 * Adds a FTP to the list of transfers
	 */
	private void addJob(FileTransferJob job) {
		// Put this job before the first job that isn't transferring
		int indexToAdd = 0;
		// Inserts before the first job that is not transferring: with jobs transferring, waiting,
		// done, the new job goes to index 1. If none qualifies, including an empty list, the index
		// stays 0. The model is notified after the lock is released.
		synchronized (jobs_LOCK) {
			for(int i = 0; i < jobs.size(); i++) {
				if(!jobs.get(i).isTransferring()) {
					indexToAdd = i;
					break;
				}
			}
			jobs.add(indexToAdd, job);
		}
		model.fireJobAdded(job, indexToAdd);
		updateStatusLabel();
	}
	
	private void updateStatusLabel() {
		int activeCount = 0;
		// Counts get and put jobs that are waiting or transferring; mirror jobs are left out.
		// totalBytes starts at -1 and adds each known total, so with no known totals the
		// percentage is 0. Example: totals 1000 and 3000 with 2000 done give 200000 / 3999 = 50
		// percent. Negative results are clamped to 0, and an idle queue shows a single space.
		long totalBytes = -1, totalBytesDone = 0;
		synchronized (jobs_LOCK) {
			for(FileTransferJob job : jobs) {
				if(job.isGetJob() || job.isPutJob()) {
					JobStatus status = job.getJobStatus();
					// count waiting and active jobs
					if(status.status == JobStatus.WAITING || status.status == JobStatus.TRANSFERRING) {
						activeCount++;
						if(status.totalBytes != -1) totalBytes += status.totalBytes;
						totalBytesDone += status.transferredBytes;
					}
				}
			}
		}
		if(activeCount > 0) {
			int percent = totalBytes > 0 ? (int) ((totalBytesDone * 100L) / totalBytes) : 0;
			if(percent < 0) percent = 0;
			statusLabel.setText(activeCount + " " + Language.get("FTP_STATUS") + " (" + percent + "% " + Language.get("COMPLETE") + ")");
		}
		else {
			statusLabel.setText(" ");
		}
		statusLabel.repaint();
		ActivityTracker.touch();
	}

	/**
	 * Schedule an upload of a local file or folder to the remote side.
	 * @param leftDirectory - corresponds to a PathBar which is displaying local (OS) files
	 * @param rightDirectory - corresponds to a PathBar which is displaying remote files
	 * @param fname - name of the file or folder
	 */
	public void doPut(String leftDirectory, String rightDirectory, String fname) {
		// Public upload entry: queues one put without the overwrite prompt or reload that
		// transfer_right performs, and starts a size thread for it.
		int ID = nextTransferID();
		ID = con.addPutRequest(ID, leftDirectory, rightDirectory, fname);
		if(ID != -1) {
			FileTransferJob job = FileTransferJob.newPutJob(ID, leftDirectory, rightDirectory, fname);
			addJob(job);
			new SizeUpdateThread(job);
		}
	}

	/**
	 * Navigation runs off the event thread because entering a folder can wait for RELOAD_LOCK and
	 * read a remote listing.
	 */
	private void changeFolder(JTable table, PathBar pathBar, String sep, boolean parent) {
		// Start a folder change thread for the given table and pathbar
		new FolderChange(table, pathBar, sep, parent).start();
	}

	/**
	 * This thread manages navigating between folders.
	 */
	class FolderChange extends Thread {
		final JTable table;
		final PathBar pathBar;
		final String sep;
		final boolean parent;

		public FolderChange(JTable table, PathBar pathBar, String sep, boolean parent) {
			this.table = table;
			this.pathBar = pathBar;
			this.sep = sep;
			this.parent = parent;
		}

		@Override
		public void run() {
			// Backspace moves the path bar up to the parent folder, whatever is selected; the path
			// bar's listener then reloads the listing. A root has no parent folder to move to.
			if(parent) {
				// Backspace ignores the selection and moves the path bar to the parent folder; a
				// root, whose parent is null, stays where it is.
				File folder = pathBar.getCurrentFolder().getFile();
				if(folder != null && folder.getParentFile() != null) pathBar.setCurrentFolder(folder.getParentFile());
				return;
			}
			// Entering needs exactly one selected row, and only folders are entered.
			FileEntry[] fe = getSelectedValues(table);
			// Entering a folder only happens when exactly one entry is selected, and only into folders.
			if(fe.length != 1) { // only one FileEntry can be selected
				return;
			}

			FileEntry entry = fe[0]; // Get entry

			if(entry.folder) {
				RemoteFile dir = pathBar.getCurrentFolder(); // current PathBar folder
				// The child folder is built from the path bar's current folder and the entry name.
				dir = new RemoteFile(dir, entry.name); // the selected folder inside the current one
				System.out.println("[FolderChange] New folder is " + dir + " (added " + entry.name + ")");

				// Map the OS/X root volume to "/"
				for(FTPVolume vol : pathBar.getVolumes()) {
					// A path equal to an OS X root volume's path is replaced by /, so entering
					// that volume lists the real root.
					if(vol.isOSXRoot) {
						if(vol.path.equals(dir.getRemotePath())) {
							dir = new RemoteFile("/", false);
						}
					}
				}

				// Sets the override to the selected path so the newly navigated folder is read
				ReloadThread rt = new ReloadThread(false);
				// The override makes the reload list the new folder while the path bar still shows
				// the old one.
				if(table == FileTransferPanel.this.left_table) {
					rt.leftDirOverride = dir;
				}
				else {
					rt.rightDirOverride = dir;
				}
				// run rather than start: the listing loads on this thread and finishes before the
				// path bar moves.
				rt.run();
				// setCurrentFolder can call back selectedPathElement; the flag stops that callback
				// from starting a second reload of the same folder. Exceptions from the path bar
				// are ignored.
				ignoreVolumeSelections = true; // prevents loop
				try {
					pathBar.setCurrentFolder(dir.getFile());
				}
				catch(Exception e) {
				}
				ignoreVolumeSelections = false;
			}
		}
	}

	private boolean ignoreVolumeSelections = false;
	/**
	 * Set by setRemoteOS and passed to the remote path bar; ReloadThread compares it with 0 when
	 * building remote volume rows.
	 */
	private int remoteOsBase;

	// File system navigation keys
	@Override
	public void keyPressed(KeyEvent e) {
		Object o = e.getSource();
		// Enter opens the selected folder and Backspace goes up; both are consumed so the table
		// does not also act on them, such as Enter moving the selection down. Delete asks to
		// delete the selection on that side and is not consumed.
		if(e.getKeyCode() == KeyEvent.VK_ENTER) {
			if(o == left_table) changeFolder(left_table, left_path_bar, leftSeparator, false);
			else if(o == right_table) changeFolder(right_table, right_path_bar, rightSeparator, false);
			e.consume();
		}
		else if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
			if(o == left_table) changeFolder(left_table, left_path_bar, leftSeparator, true);
			else if(o == right_table) changeFolder(right_table, right_path_bar, rightSeparator, true);
			e.consume();
		}
		else if(e.getKeyCode() == KeyEvent.VK_DELETE) {
			if(o == left_table) actionPerformed(del_left);
			else if(o == right_table) actionPerformed(del_right);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		Object o = e.getSource();
		// A double click, detected on release, opens the selected folder in the clicked table.
		if(e.getClickCount() == 2) {
			if(o == left_table) changeFolder(left_table, left_path_bar, leftSeparator, false);
			else if(o == right_table) changeFolder(right_table, right_path_bar, rightSeparator, false);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
	}

	/**
	 * Dropped files become uploads into the remote current folder. Without canControl the drop
	 * completes with nothing queued. The file list flavor is read, one overwrite prompt covers
	 * every name clashing with the remote list, and each file is uploaded from its own parent
	 * folder. Every exception path also completes the drop, so the drag source is never left
	 * waiting.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void drop(DropTargetDropEvent dtde) {
		try {
			if(!canControl) {
				dtde.dropComplete(true);
				return;
			}
			if((dtde.getSourceActions() | DnDConstants.ACTION_LINK) > 0) {
				dtde.acceptDrop(DnDConstants.ACTION_LINK);
			}
			else if((dtde.getSourceActions() | DnDConstants.ACTION_COPY) > 0) {
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
			}
			else {
				dtde.acceptDrop(DnDConstants.ACTION_NONE);
			}
			List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			String fname;

			String rightDirectory = right_path_bar.getCurrentFolder().getRemotePath();
			boolean exists = false;
			for(File file1 : files) {
				fname = file1.getName();
				if(filenameExists(rightFileList, fname)) {
					exists = true;
					break;
				}
			}
			boolean overwrite = true;
			if(exists) {
				overwrite = SHGlassOptionPane.showConfirmDialog(gui.getParentFrame(), Language.get("OVERWRITE_MSG"), //
						Language.get("OVERWRITE_TITLE"), //
						ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), // 
						Language.get("YES")); //
			}
			if(overwrite) {
				ArrayList<FileTransferJob> ret = new ArrayList<FileTransferJob>();
				for(File file : files) {
					fname = file.getName();
					// Each file keeps its own parent as the local folder, so files dragged from
					// different folders are each read from where they are.
					String leftDirectory = file.getParent();
					int ID = nextTransferID();
					ID = con.addPutRequest(ID, leftDirectory, rightDirectory, fname);
					if(ID != -1) {
						FileTransferJob job = FileTransferJob.newPutJob(ID, leftDirectory, rightDirectory, fname);
						ret.add(job);
						addJob(job);
					}
				}
				new SizeUpdateThread(ret);
				reload(false);
			}
			dtde.dropComplete(true);
		}
		catch(ClassCastException e) {
			dtde.dropComplete(true);
		}
		catch(NullPointerException e) {
			dtde.dropComplete(true);
		}
		catch(Throwable t) {
			dtde.dropComplete(true);
		}
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	/**
	 * Grants or withdraws both permissions at once.
	 */
	public void setCanControlAndView(boolean canControl, boolean canView) {
		setCanControlAndView(canControl, canView, canControl, canView);
	}

	public void connected() {
		setConnected(true);
	}

	/**
	 * Stores the permissions and re-derives every control; drop also checks canControl on each
	 * drop.
	 */
	public void setCanControlAndView(boolean controllingPermitted, boolean viewingPermitted, boolean controllingOn, boolean viewingOn) {
		canControl = controllingPermitted;
		canView = viewingPermitted;
		updateEnabled();
	}

	private static class JobsTableHeaderRenderer implements TableCellRenderer {

		final DefaultTableCellRenderer renderer;

		public JobsTableHeaderRenderer(JTable table) {
			// Wraps the header's default renderer, so that renderer must be a
			// DefaultTableCellRenderer. The first column is left-aligned, the others
			// right-aligned, and the 3-pixel side padding is set again on every call.
			renderer = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
			renderer.setBorder(SHBorderFactory.createEmptyBorder(0, 3, 0, 3));
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			switch (col) {
			case 0:
				renderer.setHorizontalAlignment(SwingConstants.LEFT);
				break;
			default:
				renderer.setHorizontalAlignment(SwingConstants.RIGHT);
				break;
			}
			JLabel result = (JLabel) renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			result.setBorder(SHBorderFactory.createEmptyBorder(0, 3, 0, 3));
			return result;
		}
	}

	private static class FileTableHeaderRenderer implements TableCellRenderer {

		final DefaultTableCellRenderer renderer;

		public FileTableHeaderRenderer(JTable table) {
			// Same as JobsTableHeaderRenderer, applied to the headers of both file tables.
			renderer = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
			renderer.setBorder(SHBorderFactory.createEmptyBorder(0, 3, 0, 3));
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			switch (col) {
			case 0:
				renderer.setHorizontalAlignment(SwingConstants.LEFT);
				break;
			default:
				renderer.setHorizontalAlignment(SwingConstants.RIGHT);
				break;
			}
			JLabel result = (JLabel) renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			result.setBorder(SHBorderFactory.createEmptyBorder(0, 3, 0, 3));
			return result;
		}
	}

	private void initJobsTable(JTreeTable jobs_table, FileTransferPanel fileTransferPanel) {

		// The custom tree UI lays rows out at full width. The root is hidden so each job is a
		// top-level row, with handles to expand its error rows.
		jobs_table.getTree().setUI(new JobsTreeUI());
		jobs_table.getTree().setRootVisible(false);
		jobs_table.getTree().setShowsRootHandles(true);
		jobs_table.setCellRenderer(fileTransferPanel.new JobStatusTreeCellRenderer());

		jobs_table.setDefaultRenderer(String.class, fileTransferPanel.new JobStatusCellRenderer());
		jobs_table.setDefaultRenderer(Object.class, fileTransferPanel.new JobStatusCellRenderer());

		JTableHeader header = jobs_table.getTableHeader();
		header.setDefaultRenderer(new JobsTableHeaderRenderer(jobs_table));

		// Widths scale with the look and feel; columns 1 and 2 are also capped at their preferred
		// width.
		jobs_table.getColumnModel().getColumn(0).setPreferredWidth(QuaneVikLookAndFeel.scale(300));
		jobs_table.getColumnModel().getColumn(1).setPreferredWidth(QuaneVikLookAndFeel.scale(50));
		jobs_table.getColumnModel().getColumn(1).setMaxWidth(QuaneVikLookAndFeel.scale(50));
		jobs_table.getColumnModel().getColumn(2).setPreferredWidth(QuaneVikLookAndFeel.scale(40));
		jobs_table.getColumnModel().getColumn(2).setMaxWidth(QuaneVikLookAndFeel.scale(40));
		jobs_table.getColumnModel().getColumn(3).setPreferredWidth(QuaneVikLookAndFeel.scale(30));
		jobs_table.getColumnModel().getColumn(4).setPreferredWidth(QuaneVikLookAndFeel.scale(30));

	}

	private class JobStatusTreeCellRenderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			JLabel ret = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			// The label is made opaque and given alternating backgrounds so the tree column
			// matches the table's striped rows and selection colour.
			ret.setOpaque(true);
			if(!sel) {
				if(row % 2 == 1) {
					ret.setBackground(UIManager.getColor("Table.alternateRowColor"));
				}
				else {
					ret.setBackground(UIManager.getColor("Table.background"));
				}
			}
			else {
				ret.setBackground(UIManager.getColor("Table.selectionBackground"));
			}

			// A node whose class is exactly Object gets only the background.
			if(value.getClass() == Object.class) {
				return ret;
			}

			if(value instanceof FileTransferJob) {
				FileTransferJob job = ((FileTransferJob) value);
				JobStatus js = job.getJobStatus();
				// The prefix colour as HTML hex: getRGB includes alpha as the first two hex
				// digits, so a value such as ffa0a0a0 becomes a0a0a0.
				String fontColor = Integer.toHexString(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST.getRGB());
				fontColor = fontColor.substring(2, fontColor.length());

				if(job.isGetJob()) {
					ret.setText("<html><font color=\"#" + fontColor + "\">" + Language.get("GET") + "</font> " + job.getFileOrDirectoryName());
				}
				else if(job.isMirrorJob()) {
					ret.setText("<html><font color=\"#" + fontColor + "\">" + Language.get("MIRROR") + "</font> " + job.getFileOrDirectoryName());
				}
				else {
					ret.setText("<html><font color=\"#" + fontColor + "\">" + Language.get("PUT") + "</font> " + job.getFileOrDirectoryName());
				}
				ret.setHorizontalAlignment(SwingConstants.LEFT);

				// Icon by status. A done job with no failures gets the ok icon, one whose failure
				// count equals its file count the error icon, and partial failures ok with a
				// warning overlay: 3 files with 1 failure shows the overlay, 3 of 3 the error
				// icon. Transferring jobs with failures get the warning overlay on play.
				switch (js.status) {
				case JobStatus.WAITING: // waiting
					ret.setIcon(ImageLoader.getImageIcon("images/svg/av/pause.svg,16"));
					break;
				case JobStatus.TRANSFERRING: // active
					if(js.getFailureCount() == 0) {
						ret.setIcon(ImageLoader.getImageIcon("images/svg/av/play.svg,16"));
					}
					else {
						ret.setIcon(ImageLoader.getImageIcon(Icons.overlay("images/svg/av/play.svg,16", "images/svg/dialogs/warning.svg,12")));
					}
					break;
				case JobStatus.DONE: // done
					if(js.getFailureCount() == 0) {
						ret.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
					}
					else if(js.getFailureCount() == js.files) {
						ret.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"));
					}
					else {
						ret.setIcon(ImageLoader.getImageIcon(Icons.overlay("images/svg/general/ok.svg,16", "images/svg/dialogs/warning.svg,12")));
					}
					break;
				case JobStatus.STOPPED: // stopped
					ret.setIcon(ImageLoader.getImageIcon("images/svg/av/stop.svg,16"));
					break;
				default:
					ret.setIcon(null);
					break;
				}
			}
			else {
				// Any other node is cast as an error message and shown with an error icon.
				JobStatus.ErrorMessage message = (JobStatus.ErrorMessage) value;
				ret.setText(message.getMessage());
				ret.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"));
			}
			return ret;
		}
	}

	/**
	 * Special TableCellRenderer for FTP Jobs table.
	 * Use jobs_table.setDefaultRenderer(<cell object datatype class>, JobStatusCellRenderer).
	 */
	class JobStatusCellRenderer extends DefaultTableCellRenderer {
		/**
		 * One progress panel is reused for every Integer cell.
		 */
		final SHProgressBarPanel progressPanel = new SHProgressBarPanel();

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if(value == null) return null;

			JLabel ret = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// The label follows the jobs table's enabled state, and its disabled icon is cleared.
			ret.setEnabled(jobs_table.isEnabled());
			ret.setDisabledIcon(null);

			ret.setHorizontalAlignment(SwingConstants.RIGHT);
			ret.setIcon(null);

			// Integer values are drawn as a progress bar, with 100 passed on as -1; other values
			// show as right-aligned text.
			if(value instanceof Integer) {
				Integer intVal = (Integer) value;
				if(intVal == 100) intVal = -1;
				progressPanel.setPercentage(intVal);
				progressPanel.setEnabled(jobs_table.isEnabled());
				progressPanel.setBackground(ret.getBackground());
				progressPanel.setForeground(ret.getForeground());
				return progressPanel;
			}
			else {
				return ret;
			}
		}
	}

	/**
	 * Runs the panel in a frame with no controller and no GUI: both path bars start at the user's
	 * home, remote volumes fall back to the local ones, and after a second the left list is
	 * printed twice, once through the filter wrapper and once raw.
	 */
	public static void main(String[] args) throws IOException {
		Language.loadTranslations();
		JFrame frame = new QuaneVikFrame();
		frame.setSize(500, 500);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		FileTransferPanel fileTransferPanel = new FileTransferPanel(null, null);

		fileTransferPanel.left_path_bar.setCurrentFolder(new File(System.getProperty("user.home")));
		fileTransferPanel.right_path_bar.setCurrentFolder(new File(System.getProperty("user.home")));
		fileTransferPanel.setRemoteOS(0, 7);
		fileTransferPanel.setEnabled(true);
		fileTransferPanel.setCanControlAndView(true, true, true, true);

		frame.getContentPane().add(fileTransferPanel);

		frame.setVisible(true);

		fileTransferPanel.reloadVolumes();
		try {
			Thread.sleep(1000);
		}
		catch(InterruptedException e) {
			e.printStackTrace();
		}
		for(FileEntry fe : fileTransferPanel.leftFilterWrapper) {
			System.out.println(fe);
		}
		for(FileEntry fe : fileTransferPanel.leftFileList) {
			System.out.println(fe);
		}
	}

	@Override
	public void selectedPathElement(PathBar source, PathElement element) {
		// Called from the left or right PathBar when a path element is selected
		if(ignoreVolumeSelections) return;
		// A path element selection on either bar reloads both sides without forcing, unless
		// FolderChange is moving the path bar itself.
		reload(false);
	}

	@Override
	public void setShowHiddenFiles(PathBar source, boolean showHiddenFiles) {
		if(source == left_path_bar) {
			leftShowHidden = showHiddenFiles;
		}
		else {
			rightShowHidden = showHiddenFiles;
		}
		reload(false);
	}

	@Override
	public String resolveEnvironmental(String env, PathBar source) {
		String ret = null;
		if(source == left_path_bar) {
			if(OS.isWindows()) {
				ret = WEnv.getEnv(env);
			}
			else {
				ret = System.getenv(env);
			}
		}
		else if(source == right_path_bar) {
			ret = con.getRemoteEnv(env);
		}

		if(ret != null) {
			ret = ret.trim();

			if(ret.length() > 0) if(!ret.equals(env)) {
				return ret;
			}

		}
		return null;
	}

	/**
	 * Starts itself in its constructor. Computes each job's size to send and refreshes the status
	 * label after each, so totals show up as they arrive. Its jobs field is the batch passed in,
	 * not the panel's jobs list.
	 */
	class SizeUpdateThread extends Thread {
		private ArrayList<FileTransferJob> jobs;
		private FileTransferJob job;

		public SizeUpdateThread(ArrayList<FileTransferJob> jobs) {
			this.jobs = jobs;
			start();
		}

		public SizeUpdateThread(FileTransferJob job) {
			this.job = job;
			start();
		}

		@Override
		public void run() {
			if(job != null) {
				job.computeSizeToSend();
				updateStatusLabel();
			}
			else {
				for(FileTransferJob job : jobs) {
					job.computeSizeToSend();
					updateStatusLabel();
				}
			}
		}
	}

	/**
	 * Stores the remote OS base for ReloadThread and sets the remote path bar's OS.
	 */
	public void setRemoteOS(int remoteOsBase, int remoteOsVariant) {
		this.remoteOsBase = remoteOsBase;
		right_path_bar.setOS(remoteOsBase);
	}

	public void setTechnicianDetails(TransientTechUser techUser) {
		TransientTechUser techUser1 = techUser;
	}
	
	private static class ColumnSorter extends TableSorter.SmartComparator<FileEntry> {

		@Override
		public int compare(FileEntry o1, FileEntry o2) {
			// column and ascending come from SmartComparator. flip is -1 when ascending is set, so
			// with ascending true, sizes 10 and 20 compare as 1 and 20 sorts first. Name order
			// uses FileEntry.compareTo; unknown columns compare equal.
			int flip = 1;
			if(ascending) flip = -1;
			switch (column) {
			case 0: // name
				return flip*o1.compareTo(o2);
			case 1: // size
				return flip*(o1.size < o2.size ? -1 : (o1.size == o2.size ? 0 : 1));
			case 2: // last modified
				return flip*(o1.lastmod < o2.lastmod ? -1 : (o1.lastmod == o2.lastmod ? 0 : 1));
			default:
				return 0;
			}
		}
		
	}
	
	public FileTransferStats getFileTransferStats() {
		return fileTransferStats;
	}

	public class JobsTreeUI extends BasicTreeUI {

		private NodeDimensionsHandler handler;

		@Override
		protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
			handler = new NodeDimensionsHandler() {

				@Override
				public Rectangle getNodeDimensions(Object value, int row, int depth, boolean expanded, Rectangle size) {
					Rectangle dimensions = super.getNodeDimensions(value, row, depth, expanded, size);
					// Every row is laid out from x = 0 and 1000 pixels wide minus the tree's
					// insets (996 with 2-pixel insets), so child error rows are not indented and
					// the opaque labels span the row.
					dimensions.x = 0;
					// Subtract tree insets
					Insets insets = tree.getInsets();
					int width = 1000;
					dimensions.width = width - insets.left - insets.right;
					return dimensions;
				}
			};
			return handler;
		}

	}

}
