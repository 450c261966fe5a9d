/*
 * Browses a GenericFS in a Swing pane built from a path bar and a table, and supports rename,
 * delete and new-folder actions, uploads of dropped local files, and package downloads. A download
 * starts when table rows are dragged onto a bottom queue strip. setDir fills the shared SimpleList
 * off the event thread and then refreshes button state through invokeLater. Each transfer appears
 * as a TransferBlock tile in the queue panel. A sliding-layout animation switches between two
 * SLConfig layouts: it shows the queue when a drag starts or a tile exists, and hides it once the
 * queue is empty. initUI supplies the dialog owner, the file system and an optional start
 * directory after construction.
 */
package com.syrorio.shelp.mdupload.fs;

import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.gstarted.MonitoringOnlyUtil;
import com.syrorio.shelp.util.EasyDateTimeFormatter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import utils.ostools.OS;
import utils.progtools.OnDemandThreadPool;
import utils.swing.components.SHJTable;
import utils.swing.components.SimpleMessagePanel;
import utils.swing.components.animated.arrow.ArrowOverlayIcon;
import utils.swing.components.path.PathBar;
import utils.swing.components.path.PathBarListener;
import utils.swing.components.path.elements.FilePathElement;
import utils.swing.components.path.elements.PathElement;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.dnd.FileTransferable;
import utils.swing.dnd.TableFileDropListener;
import utils.swing.dnd.TextDropListener;
import utils.swing.dnd.awt.DragAndDropHandler;
import utils.swing.dnd.swing.DndTransferHandler;
import utils.swing.formatters.DataSizeFormatter;
import utils.swing.glassdialog.GlassOptionPane;
import utils.swing.icons.SystemIconUtil;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;
import utils.switches.Switches;

public class FSPane extends SLPanel
		implements
			ActionListener,TableFileDropListener
{
	/**
	 * Receives the directory listings that setDir re-posts when it is called on the event dispatch
	 * thread.
	 */
	private OnDemandThreadPool requestThreadPool = new OnDemandThreadPool("FSPaneThreadPool",1,1,5);
	/**
	 * Runs the Load jobs queued by initUI. The constructor turns on setDumpOldJobsOnBufferMaxed
	 * for this pool.
	 */
	private OnDemandThreadPool fsConfigFetcher = new OnDemandThreadPool("FSPaneFetcher",5,5,5); 
	private final LocalFS locFS = new LocalFS();
	/**
	 * Every listing, rename, delete, create and download goes through this instance. upgradeFS may
	 * replace it before a transfer.
	 */
	private GenericFS fs;
	private FsAutoUpgrade fsUpgrader;
	private final PathBar pathBar = new PathBar(false);
	/**
	 * Filled by Load from fs.listRoots(). showVolumes and getPrimaryDrivePath read it, so both
	 * depend on a Load having run with a file system set.
	 */
	private GVolume[] roots;
	/**
	 * Set by setDir on its worker path before listing. Uploads and new folders target this
	 * directory.
	 */
	private GFile cdir;
	/**
	 * Set through setRemoteOS. The value 0 makes getPrimaryDrivePath prefer a volume whose path
	 * starts with C:.
	 */
	private int remoteOS;
	/**
	 * When true, Uploader shows the disallowed popup and returns without uploading anything.
	 */
	private boolean monitoringOnly = false;
	private boolean readOnly = false;

	/**
	 * Asks fsUpgrader for a replacement file system. A null upgrader or a null result leaves fs
	 * unchanged. Transfers call this first so the work that follows uses the upgraded instance.
	 */
	private void upgradeFS()
	{
		if (fsUpgrader != null)
		{
			GenericFS upgraded = fsUpgrader.upgradeIfPossible(fs);
			if (upgraded != null)
			{
				System.out.println("[FSPane] Upgraded FS to " + upgraded);
				fs = upgraded;
			}
		}
	}

	/**
	 * Handles text dropped on the queue panel through its DndTransferHandler. Only the
	 * SELECTED_DROP marker, which table drags export, starts a download. Any other text does
	 * nothing.
	 */
	private class QueueDropListener implements TextDropListener
	{
		public void textDropped(String s)
		{
			if (s.equals(SELECTED_DROP))
			{
				System.out.println("[FSPane] Adding selected files to queue");
				// all[0] is read below, so at least one row must be selected when the marker
				// arrives. Sync is offered only for a single directory: with two rows selected,
				// showSync becomes false and the dialog lists just files and zip.
				GFile[] all = getSelectedFiles();
				boolean showSync = true;
				if (all.length > 1) showSync = false;
				if (!all[0].dir) showSync = false;
				int option = 0;
				// With the zip-button switch on, the toggle decides without a dialog. Otherwise
				// the chosen dialog index becomes the option, which only works because the options
				// array order matches DL_FILES=0, DL_ZIP=1 and DL_SYNC=2.
				if (Switches.SH_fspaneZipButton)
				{
					if (dozip.isSelected()) option = DL_ZIP;
					else
						option = DL_FILES;
				}
				else
				{
					String[] options;
					if (showSync)
						options = new String[]{
								Language.get("DOWNLOAD_AS_FILES"),
								Language.get("DOWNLOAD_AS_ZIP"),
								Language.get("DOWNLOAD_AS_SYNC")};
					else
						options = new String[]{
								Language.get("DOWNLOAD_AS_FILES"),
								Language.get("DOWNLOAD_AS_ZIP")};
					option = GlassOptionPane.showConfirmDialog(
							rpc,
							Language.get("FSPANE_PACKAGE_MESSAGE"),
							Language.get("FSPANE_PACKAGE_TITLE"),
							ImageLoader
									.getImageIcon("images/svg/dialogs/question.svg,48"),
							options);
				}
				// The upgrade happens before PackageDownload is built, because its constructor
				// logs fs and its run method downloads through fs. The download runs on its own
				// thread so the blocking transfer stays off the event thread.
				upgradeFS();
				new Thread(new PackageDownload(all, option)).start();
			}
		}
	}

	/**
	 * Uses the first selected row's index directly as an index into slist. With no selection, it
	 * returns the path bar's folder when the flag allows it, and null otherwise.
	 */
	public String getSelectedFileOrFolder(boolean acceptCurrentFolderIfNoSelection)
	{
		if (table.getSelectedRow() != -1)
		{
			GFile gfile = slist.get(table.getSelectedRow());
			return gfile.path();
		}
		else if (acceptCurrentFolderIfNoSelection)
			return getCurrentFolder();
		else
			return null;
	}

	/**
	 * Reads the path bar rather than cdir, so it reports what the bar currently shows.
	 */
	private String getCurrentFolder()
	{
		return pathBar.getCurrentFolder().getRemotePath();
	}

	/**
	 * While a transfer runs, shows the faded icon under an ArrowOverlayIcon. hideProgress swaps in
	 * the plain icon to mark the tile as finished.
	 */
	class DownloadPanel extends JPanel
	{
		final ArrowOverlayIcon				progressBar	;
		private final JLabel					iconLabel;
		private final Icon					icon;
		private final Icon					fadedIcon;

		public DownloadPanel(Icon icon, Icon fadedIcon)
		{
			this.icon = icon;
			this.fadedIcon = fadedIcon;
			setLayout(new java.awt.BorderLayout(0, 0));
			progressBar = new ArrowOverlayIcon(fadedIcon);
			progressBar.setDrawerColor(Color.white);
			progressBar.setArrowOffsets(0, 3);
			iconLabel = new JLabel(progressBar);
			add(iconLabel, java.awt.BorderLayout.SOUTH);
		}

		public void hideProgress()
		{
			iconLabel.setIcon(icon);
		}
	}

	/**
	 * A fixed 100 by 60 tile with a type icon above the file name. dl_type selects the folder, zip
	 * or sync icon set; an unknown type is logged and leaves both icons null.
	 */
	class TransferBlock extends GbPanel
	{
		JLabel			name;
		DownloadPanel	downloadPanel;

		public TransferBlock(String filename, int dl_type)
		{
			int bWid = 100;
			int bHigh = 60;
			setMinimumSize(new Dimension(bWid, bHigh));
			setPreferredSize(new Dimension(bWid, bHigh));
			setMaximumSize(new Dimension(bWid, bHigh));
			String shortname = filename;
			System.out.println("[FSPane] New package download : " + shortname);
			Icon icon;
			Icon fadedIcon;
			if (dl_type == DL_FILES)
			{
				icon = ImageLoader
						.getImageIcon("images/svg/files-folders/folder.svg,32");
				fadedIcon = ImageLoader
						.getImageIconLighter("images/svg/files-folders/folder.svg,32");
			}
			else if (dl_type == DL_ZIP)
			{
				icon = ImageLoader
						.getImageIcon("images/svg/files-folders/zip.svg,32");
				fadedIcon = ImageLoader
						.getImageIconLighter("images/svg/files-folders/zip.svg,32");
			}
			else if (dl_type == DL_SYNC)
			{
				icon = ImageLoader
						.getImageIcon("images/svg/files-folders/sync-files.svg,32");
				fadedIcon = ImageLoader
						.getImageIconLighter("images/svg/files-folders/sync-files.svg,32");
			}
			else
			{
				System.out.println("[FSPane] Unknown download type : "
						+ dl_type);
				icon = null;
				fadedIcon = null;
			}
			name = new JLabel(shortname);
			name.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
			name.setFont(SHStyle.smallFont);
			downloadPanel = new DownloadPanel(icon, fadedIcon);
			add(downloadPanel, 0, 0, 1, 1, 100, 100, java.awt.GridBagConstraints.CENTER,
					java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 3, 0, 3));
			add(name, 0, 1, 1, 1, 100, 100, java.awt.GridBagConstraints.NORTH,
					java.awt.GridBagConstraints.BOTH, new java.awt.Insets(1, 3, 2,
							3));
		}
	}

	/**
	 * The constructor adds a DL_FILES tile to the queue at once. removeFromQueue must follow, and
	 * Uploader calls it in a finally block.
	 */
	class PackageUpload
	{
		TransferBlock transferBlock;

		public PackageUpload(String filename)
		{
			transferBlock = new TransferBlock(filename,FSPane.DL_FILES);
			queue.add(transferBlock);
			queue.repaint();
		}

		public void removeFromQueue()
		{
			queue.remove(transferBlock);
			queue.repaint();
		}

	}

	/**
	 * Downloads the selected remote entries on its own thread. Afterwards it serves as its tile's
	 * TransferHandler, so the user can drag the local result out of the queue.
	 */
	class PackageDownload extends TransferHandler implements Runnable
	{
		final int			dl_type	;
		TransferBlock		block;
		final GFile[]		all;

		public PackageDownload(GFile[] all, int dl_type)
		{
			// When this switch is set, every request becomes a plain file download, whatever
			// option the user chose, sync included.
			if (Switches.SH_noZipDownload) dl_type = DL_FILES;
			this.dl_type = dl_type;
			this.all = all;
			// The tile is labelled with the first selected entry's name.
			block = new TransferBlock(all[0].name, dl_type);
			for (int i = 0; i < all.length; i++)
			{
				System.out.println("[FSPane] Downloading " + (i + 1) + "/"
						+ all.length + " : " + all[i].path() + " using " + fs);
			}
		}

		/**
		 * Local files gathered by run. createTransferable hands them out as a file list when the
		 * tile is dragged.
		 */
		final java.util.ArrayList<File>	readyFiles	= new ArrayList<File>();

		/**
		 * Adds the tile, downloads, marks the tile finished and makes it draggable. It then keeps
		 * the tile until the sample file is gone, removes the tile, and may hide the queue.
		 */
		public void run()
		{
			queue.add(block);
			queue.repaint();
			File sample = null;
			try
			{
				if (dl_type == DL_FILES)
				{
					// createTempFile reserves a unique name. Deleting that file and calling mkdirs
					// turns the name into a fresh directory that holds the downloads.
					File temp = File.createTempFile("FsPaneFilesDL", "fspane");
					temp.delete();
					temp.mkdirs();
					for (GFile gf : all)
					{
						File local = downloadToDir(temp, gf);
						System.out.println("[FSPane] Locally downloaded file is " + local + " from " + fs);
						readyFiles.add(local);
						// The first downloaded file becomes the sample that the wait loop below
						// watches.
						if (sample == null) sample = local;
					}
				}
				else if (dl_type == DL_ZIP)
				{
					File temp = File.createTempFile("FsPaneZippedDL", "fspane");
					temp.delete();
					temp.mkdirs();
					java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
					// The archive name carries a timestamp down to the second, so repeated
					// downloads get distinct names.
					File zip = new File(temp, "Downloaded-" + sdf.format(new java.util.Date()) + ".zip");
					java.util.zip.ZipOutputStream zout = new java.util.zip.ZipOutputStream(new java.io.BufferedOutputStream(new java.io.FileOutputStream(zip)));
					readyFiles.add(zip);
					sample = zip;
					for (GFile gf : all)
					{
						File dir = new File(temp, gf.name);
					}
					zout.finish();
					zout.close();
				}
				else if (dl_type == DL_SYNC)
				{
					// Sync asks the user to choose a local target and then starts an FSSync from
					// it to the first selected entry. sample stays null here, so the tile leaves
					// the queue straight after this setup.
					File file = utils.swing.SafeJFileChooser.pickFile(main);
					if (file != null)
					{
						LocalFS lfs = new LocalFS();
						GFile locfile = LocalFS.getFile(file);
						FSSync sync = new FSSync(lfs, locfile,fs,all[0]);
						sync.start();
					}
				}
			}
			catch (Exception x)
			{
				x.printStackTrace();
			}
			block.downloadPanel.hideProgress();
			block.repaint();

			// The tile becomes a drag source using this handler, which offers MOVE only.
			block.setTransferHandler(this);
			MouseDragStateListener listener = new MouseDragStateListener()
			{
				protected void startedDrag(MouseEvent e)
				{
					// Setting this flag makes the table's canImport refuse drops while a tile is
					// being dragged, so a finished download cannot be dropped back as an upload.
					dragFromQueueInProgress = true;
					block.getTransferHandler().exportAsDrag(block, e,
							TransferHandler.MOVE);
				}

				protected void finishedDrag()
				{
					dragFromQueueInProgress = false;
				}
			};
			block.addMouseMotionListener(listener);
			block.addMouseListener(listener);
			// keep the block in the queue until the downloaded file has been moved away
			while (sample != null && sample.exists())
			{
				// Checks about twice a second. If sample is null, as with sync or an empty
				// download, the loop is skipped.
				try
				{
					java.lang.Thread.sleep(500);
				}
				catch (Exception x)
				{
				}
			}
			queue.remove(block);
			queue.repaint();
			// Hides the queue if this was the last tile.
			dragEnded();
		}

		@Override
		public int getSourceActions(JComponent c)
		{
			return TransferHandler.MOVE;
		}

		/**
		 * Exposes every downloaded file, not just the sample, to the drop target.
		 */
		public Transferable createTransferable(JComponent c)
		{
			return new FileTransferable(readyFiles);
		}

		
		/**
		 * Runs when a tile drag finishes. It clears the queue-drag flag and hides the queue if no
		 * tiles remain.
		 */
		@Override
		public void exportDone(JComponent c, Transferable t, int action)
		{
			dragEnded();
			dragFromQueueInProgress = false;
		}
	}

	/**
	 * Turns raw mouse events into one startedDrag per drag gesture. amDragging stops repeated
	 * mouseDragged events from firing it again. The next click, press or release then fires a
	 * single finishedDrag.
	 */
	abstract class MouseDragStateListener implements MouseMotionListener,
			MouseListener
	{
		boolean	amDragging	= false;

		protected abstract void startedDrag(MouseEvent e);

		protected abstract void finishedDrag();

		@Override
		public void mouseClicked(MouseEvent e)
		{
			if (amDragging) finishedDrag();
			amDragging = false;
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			if (amDragging) finishedDrag();
			amDragging = false;
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			if (amDragging) finishedDrag();
			amDragging = false;
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			if (!amDragging) startedDrag(e);
			amDragging = true;
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
		}
	}

	/**
	 * Takes the file system as an argument, so an upload keeps using the instance captured when it
	 * began.
	 */
	private void uploadToDir(final GenericFS curfs, File local, GFile dir) throws IOException
	{
		curfs.uploadIntoDir(local, dir, null);
	}

	/**
	 * Unlike uploadToDir, this reads the current fs field at call time.
	 */
	private File downloadToDir(File localDir, GFile remote) throws IOException
	{
		return fs.downloadIntoDir(localDir, remote, null);
	}

	/**
	 * Installed on the table's scroll pane. Any press or release there counts as a cancelled drag,
	 * which may hide the queue.
	 */
	private class DragMouseListener implements MouseListener
	{
		@Override
		public void mouseExited(MouseEvent e)
		{
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			dragCancelled();
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			dragCancelled();
		}
	}

	/**
	 * A double click on a directory row moves the path bar first and then calls setDir. From the
	 * event thread, setDir only queues the listing. Exceptions are ignored and non-directory rows
	 * do nothing.
	 */
	private class TableMouseListener implements MouseListener
	{
		@Override
		public void mouseExited(MouseEvent e)
		{
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			if (e.getClickCount() > 1)
			{
				GFile gfile = slist.get(table.getSelectedRow());
				if (gfile.dir)
				{
					pathBar.setCurrentFolder(new File(gfile.path()));
					try
					{
						setDir(gfile);
					}
					catch (Exception x)
					{
					}
				}
			}
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
		}
	}

	public GFile getCurrentDir()
	{
		return cdir;
	}

	/**
	 * Owner of every glass dialog this pane opens. It is only set by initUI, so the action buttons
	 * need initUI to have run.
	 */
	private RootPaneContainer rpc;

	/**
	 * Used by main: no start directory, so Load opens the primary drive, and no upgrader.
	 */
	private void initUI(RootPaneContainer rpc, GenericFS fs)
	{
		initUI(rpc, fs, null, null);
	}

	/**
	 * Stores the dialog owner, file system and upgrader, then queues a Load. A null dir opens the
	 * primary drive; otherwise Load opens dir.
	 */
	public void initUI(RootPaneContainer rpc, GenericFS fs, final GFile dir,
			FsAutoUpgrade fsUpgrader)
	{
		this.rpc = rpc;
		this.fs = fs;
		this.fsUpgrader = fsUpgrader;
		fsConfigFetcher.runAsync(new Load(dir));
	}

	/**
	 * Only read by Uploader when a drop arrives.
	 */
	public void setMonitoringOnly(boolean mon)
	{
		monitoringOnly = mon;
	}

	/**
	 * Only records the flag. Which buttons and drag handlers exist was settled by the
	 * constructor's own readOnly argument.
	 */
	public void setReadOnly(boolean ro)
	{
		readOnly = ro;
	}
	
	public FSPane()
	{
		this(false);
	}

	/**
	 * Binds the table to slist through a FilterWrapper and builds the toolbar and the queue strip.
	 * It installs the sliding layouts and wires drag and drop. When readOnly is true, the edit
	 * buttons, table drag, drop handlers and queue handlers are all left out.
	 */
	public FSPane(boolean readOnly)
	{
		fsConfigFetcher.setDumpOldJobsOnBufferMaxed(true);
		main = new GbPanel();
		// FSRenderer casts first-column values to GFile and the other columns' values to Long, so
		// these getters must keep those types.
		TableStructure ts = TableStructure.createTableStructure(GFile.class,
				new String[]{ "", "getSize", "lastmodified"},
				new String[]{ "", Language.get("FILES_COL_SIZE"),
						Language.get("FILES_COL_MOD")});
		slist = new SimpleList<GFile>();
		wrapper = new FilterWrapper<GFile>(slist);
		SimpleTableModel slm = new SimpleTableModel(wrapper, ts);
		table = new SHJTable();
		table.setModel(slm);
		if (!readOnly) table.setDragEnabled(true);
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener()
				{
					@Override
					public void valueChanged(ListSelectionEvent e)
					{
						updateEnabled();
					}
				});
		table.setRowHeight(QuaneVikLookAndFeel.scale(20));
		table.getTableHeader().setDefaultRenderer(
				new FSPaneTableHeaderRenderer(table));
		// The identifiers set here are the strings FSRenderer switches on. Renaming one here
		// without changing the other drops that column's formatting.
		table.getColumnModel().getColumn(1).setMaxWidth(100);
		table.getColumnModel().getColumn(2).setMaxWidth(200);
		table.getColumnModel().getColumn(1).setPreferredWidth(100);
		table.getColumnModel().getColumn(2).setPreferredWidth(200);
		table.getColumnModel().getColumn(0).setIdentifier("NAME");
		table.getColumnModel().getColumn(1).setIdentifier("SIZE");
		table.getColumnModel().getColumn(2).setIdentifier("MOD");
		buttons = new JPanel();
		buttons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
		// Holds the transfer tiles. Its component count decides whether showOrHideQueue and
		// dragEnded show or hide the strip.
		queue = new SimpleMessagePanel(Language.get("FSPANE_DROP"),
				new Color(220, 220, 220), SHStyle.PANEL_BACKGROUND_DARKER);
		queue.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
		queueScrollPane = new JScrollPane(queue);
		queueScrollPane.setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0,
				SHStyle.BORDER_COLOR));
		// Q_HEIGHT (66) matches the queue row height in the withqueue layout, so the shown strip
		// exactly fits the scroll pane.
		queueScrollPane.setPreferredSize(new Dimension(Q_HEIGHT, Q_HEIGHT));
		queueScrollPane.setMinimumSize(new Dimension(Q_HEIGHT, Q_HEIGHT));
		queueScrollPane.setMaximumSize(new Dimension(100000, Q_HEIGHT));
		queueScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		rename = new JButton(ImageLoader
				.getImageIcon("images/svg/general/pencil.svg,16"));
		delete = new JButton(ImageLoader
				.getImageIcon("images/svg/general/remove.svg,16"));
		newfolder = new JButton(ImageLoader
				.getImageIcon("images/svg/files-folders/folder.svg,16"));
		dozip = new JToggleButton(ImageLoader
				.getImageIcon("images/svg/files-folders/zip.svg,16"));
		rename.setToolTipText(Language.get("TT_RENAME_FILE_REMOTE"));
		delete.setToolTipText(Language.get("CONFIRM_DELETE_REMOTE_TITLE"));
		newfolder.setToolTipText(Language.get("TT_NEW_FOLDER_REMOTE"));
		dozip.setToolTipText(Language.get("TT_ZIP_REMOTE"));
		if (!readOnly)
		{
		buttons.add(rename);
		buttons.add(delete);
		buttons.add(newfolder);
		// The zip toggle is added only when the switch is on and zip downloads are not disabled,
		// because PackageDownload would override it anyway.
		if (Switches.SH_fspaneZipButton && !Switches.SH_noZipDownload)
			buttons.add(dozip);
		}
		final JScrollPane tableScrollPane = new JScrollPane(table);
		tableScrollPane.setBackground(Color.white);
		tableScrollPane.setBorder(SHBorderFactory.createEmptyBorder());
		main.add(pathBar.getRootComponent(), 0, 0, 1, 1, 1, 0,
				java.awt.GridBagConstraints.EAST,
				java.awt.GridBagConstraints.HORIZONTAL);
		main.add(buttons, 1, 0, 1, 1, 0, 0, java.awt.GridBagConstraints.EAST,
				java.awt.GridBagConstraints.HORIZONTAL);
		main.add(tableScrollPane, 0, 1, 2, 1, 100, 1,
				java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.BOTH);

		// A file element moves the listing to that folder. Any other element, such as the volume
		// list, shows the roots instead.
		pathBar.addPathBarListener(new PathBarListener()
		{

			@Override
			public void selectedPathElement(PathBar source,
					PathElement element)
			{
				if (element instanceof FilePathElement)
				{
					// Switch dir
					FilePathElement fileElement = (FilePathElement)element;
					File targetFile = fileElement.getFile();
					System.out.println("[FSPane] Switching to " + targetFile + " (" + targetFile.getPath() + ")");
					try
					{
						setDir(new GFile(targetFile.getPath(), targetFile.getName(), 0, 0, true, false));
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					showVolumes();
				}
				
			}

			@Override
			public void setShowHiddenFiles(PathBar source, boolean showHiddenFiles)
			{
				
			}

			@Override
			public String resolveEnvironmental(String env, PathBar source)
			{
				return null;
			}
			
		});

		// The two layouts differ only in the queue row's height, 0 versus Q_HEIGHT. Animating
		// between them slides the strip in or out.
		noqueue = new SLConfig(this).gap(0, 0).col(1f).row(1f).row(0)
				.place(0, 0, main).place(1, 0, queueScrollPane);
		withqueue = new SLConfig(this).gap(0, 0).col(1f).row(1f).row(Q_HEIGHT)
				.place(0, 0, main).place(1, 0, queueScrollPane);
		setTweenManager(SLAnimator.createTweenManager());
		// Starts with the queue hidden, which matches shown being false.
		initialize(noqueue);
		table.setDefaultRenderer(Object.class, new FSRenderer());
		table.setDefaultRenderer(Boolean.class, new FSRenderer());
		table.setDefaultRenderer(GFile.class, new FSRenderer());
		table.setDefaultRenderer(Long.class, new FSRenderer());
		defBg = Color.white;
		// min(x, x - k) always equals x - k, so white (255,255,255) gives (240,245,255).
		altBg = new Color(Math.min(defBg.getRed(), defBg.getRed() - 15), Math
				.min(defBg.getGreen(), defBg.getGreen() - 10), defBg.getBlue());
		// Marks a drag from the table, so canImport refuses to take the table's own rows back as
		// an upload.
		MouseDragStateListener listener = new MouseDragStateListener()
		{
			protected void startedDrag(MouseEvent e)
			{
				dragFromTableInProgress = true;
			}

			protected void finishedDrag()
			{
				dragFromTableInProgress = false;
			}
		};
		if (!readOnly)
		table.addMouseMotionListener(listener);
		if (!readOnly)
		table.addMouseListener(listener);
		if (!readOnly)
		table.setTransferHandler(new TransferHandler()
		{
			public int getSourceActions(JComponent c)
			{
				return TransferHandler.COPY_OR_MOVE;
			}

			// Exports the SELECTED_DROP marker rather than file data. QueueDropListener recognises
			// it and reads the actual selection when the drop happens. dragStarted reveals the
			// queue as a drop target.
			public Transferable createTransferable(JComponent c)
			{
				int row = table.getSelectedRow();
				if (row != -1)
				{
					Transferable src = new StringSelection(getValueForRow(row));
					dragStarted();
					return src;
				}
				return null;
			}

			@Override
			public void exportDone(JComponent c, Transferable t, int action)
			{
				dragEnded();
			}

			

			// A file list dropped from outside becomes an upload into cdir. Any other flavour, or
			// a failure while reading the list, counts as a cancelled drag.
			@Override
			public boolean importData(JComponent comp, Transferable tf)
			{
				if (tf.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				{
					try
					{
						java.util.List list = (java.util.List)tf.getTransferData(DataFlavor.javaFileListFlavor);
						tableSelectionDropped(table,list);
						return true;
					}
					catch (java.awt.datatransfer.UnsupportedFlavorException x)
					{
						x.printStackTrace();
						dragCancelled();
						return false;
					}
					catch (Exception x)
					{
						dragCancelled();
						x.printStackTrace();
						return false;
					}
				}
				else
				{
					dragCancelled();
					return false;
				}
			}

			@Override
			public boolean canImport(JComponent comp, DataFlavor[] transferFlavors)
			{
				// Refuses drops while one of this pane's own drags is active, so tiles and table
				// rows are never uploaded back.
				if (dragFromQueueInProgress || dragFromTableInProgress) return false;
				for (DataFlavor flavor : transferFlavors)
				{
					if (flavor.isFlavorJavaFileListType()) return true;
				}

				return false;
			}
		});
		if (!readOnly)
		queue.setTransferHandler(new TransferHandler()
		{
			// Accepts any text flavour. DndTransferHandler extracts the text and passes it to
			// QueueDropListener.
			final DndTransferHandler handler = new DndTransferHandler(new QueueDropListener());

			public int getSourceActions(JComponent c)
			{
				return TransferHandler.COPY_OR_MOVE;
			}

			public boolean canImport(JComponent comp, DataFlavor[] transferFlavors)
			{
				for (DataFlavor flavor : transferFlavors)
				{
					if (flavor.isFlavorTextType()) return true;
				}

				return false;
			}

			public boolean importData(JComponent comp, Transferable tf)
			{
				handler.addListFromDrop(tf);
				return true;
			}

		});
		// Runs right away on a plain thread. If fs has not been set yet, Load disables the path
		// bar and clears the list.
		new Thread(new Load(null)).start();
		table.addMouseListener(new TableMouseListener());
		if (!readOnly)
		tableScrollPane.addMouseListener(new DragMouseListener());
		rename.addActionListener(this);
		delete.addActionListener(this);
		newfolder.addActionListener(this);
		if (!readOnly)
		{				
			// Registers DownloadHandler on the queue scroll pane as well; that handler only logs
			// what it receives.
			DragAndDropHandler dh = new DragAndDropHandler(new DownloadHandler());
			dh.addDragAndDropToComponent(queueScrollPane);
		}

	}

	/**
	 * Tracks which layout was last requested. Each transition method checks it first, so repeated
	 * calls do not restart an animation that is already heading the same way.
	 */
	private boolean shown = false;
	private final SLConfig noqueue,withqueue;

	@Override
	public void dragCancelled()
	{
		dragEnded();
	}

	/**
	 * The keyframe duration. max is the same span in milliseconds and bounds DoTransition's wait.
	 */
	float transition = 0.7f;
	long max = 700;

	/**
	 * Shows the strip when at least one tile exists and hides it when none remain. Uploader calls
	 * this after adding and after removing its tile.
	 */
	public void showOrHideQueue()
	{
		if (queue.getComponentCount() > 0)
		{
			if (!shown)
			{
				shown = true;
				SLTransition trans = createTransition().push(
						new SLKeyframe(withqueue, transition));
				new DoTransition(trans).start();
			}
		}
		else if (queue.getComponentCount() == 0)
		{
			if (shown)
			{
				shown = false;
				SLTransition trans = createTransition().push(
						new SLKeyframe(noqueue, transition));
				new DoTransition(trans).start();
			}
		}
	}

	/**
	 * Only ever shows the queue. Hiding is left to dragEnded and showOrHideQueue once the queue is
	 * empty.
	 */
	@Override
	public void dragStarted()
	{
		if (!shown)
		{
			shown = true;
			SLTransition trans = createTransition().push(
					new SLKeyframe(withqueue, transition));
			new DoTransition(trans).start();
		}
	}

	/**
	 * Hides the strip only when no tiles remain, so finished downloads still waiting to be dragged
	 * out keep it open.
	 */
	private void dragEnded()
	{
		if (queue.getComponentCount() == 0)
		{
			if (shown)
			{
				shown = false;
				SLTransition trans = createTransition().push(
						new SLKeyframe(noqueue, transition));
				new DoTransition(trans).start();
			}
		}

	}

	/**
	 * Calls trans.play() every 100 ms until it returns true or max + 300 = 1000 ms have passed,
	 * whichever comes first.
	 */
	class DoTransition extends Thread
	{
		final SLTransition trans;

		public DoTransition(SLTransition trans)
		{
			this.trans = trans;
		}

		public void run()
		{
			long until = System.currentTimeMillis() + max + 300;
			while (System.currentTimeMillis() < until)
			{
				if (trans.play()) break;
				try
				{
					Thread.sleep(100);
				}
				catch (Exception x)
				{
				}
			}
		}
	}

	

	/**
	 * Attached to the queue scroll pane; it only logs what it receives.
	 */
	private class DownloadHandler implements TextDropListener
	{
		public void textDropped(String s)
		{
			System.out.println("DONE");
		}
	}

	

	DecimalFormat df = new DecimalFormat("###,###,###,###,###,###,###,##0.#");
	private final SHJTable table;
	private final GbPanel main;
	private final JPanel buttons;
	private final JPanel queue;
	private final JButton rename,delete,newfolder;
	private final JToggleButton dozip; 
	private final Color defBg,altBg;
	private final JScrollPane queueScrollPane;
	/**
	 * Formats the MOD column.
	 */
	private final EasyDateTimeFormatter elapsedTimeFormatter = new EasyDateTimeFormatter();

	/**
	 * Renders the three columns by identifier. NAME shows a drive icon while the path bar lists
	 * volumes and a folder or file icon otherwise. A MOD value of 0 and a SIZE value of -1 both
	 * render blank, so placeholder entries such as volumes show no date.
	 */
	private class FSRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JLabel label = (JLabel) super
					.getTableCellRendererComponent(table, value, isSelected,
							hasFocus, row, column);
			if (value == null) return label;
			String cid = (String) table.getColumnModel().getColumn(column)
					.getIdentifier();
			if (cid.equals("NAME"))
			{
				GFile file = (GFile) value;
				if (pathBar.isVolumeListSelected())
					label.setIcon(SystemIconUtil.getDefaultDriveIcon());
				else
				{
					if (file.dir)
					{
						label.setIcon(SystemIconUtil.getDefaultFolderIcon());
					}
					else
						label.setIcon(SystemIconUtil.getDefaultFileIcon());
				}
				label.setText(file.name);
				label.setHorizontalAlignment(JLabel.LEFT);
				// Selected rows get white text. The other columns use black or dark gray when
				// unselected.
				if (isSelected) label.setForeground(Color.white);
				else
					label.setForeground(Color.BLACK);
			}
			else if (cid.equals("MOD"))
			{
				long val = (Long) value;
				if (val == 0) label.setText("");
				else
					label.setText(elapsedTimeFormatter.formatDateTime(val));
				label.setHorizontalAlignment(JLabel.RIGHT);
				if (isSelected) label.setForeground(Color.white);
				else
					label.setForeground(Color.DARK_GRAY);
			}
			else if (cid.equals("SIZE"))
			{
				long val = (Long) value;
				if (val == -1) label.setText("");
				else
					label.setText(DataSizeFormatter.INSTANCE
							.getFormattedSize(val));
				label.setHorizontalAlignment(JLabel.RIGHT);
				if (isSelected) label.setForeground(Color.white);
				else
					label.setForeground(Color.DARK_GRAY);
			}
			return label;
		}
	}

	/**
	 * Rename and delete need a selection. New folder stays enabled regardless, even in the volume
	 * view.
	 */
	private void updateEnabled()
	{
		newfolder.setEnabled(true);
		if (table.getSelectedRowCount() == 0)
		{
			rename.setEnabled(false);
			delete.setEnabled(false);
		}
		else
		{
			rename.setEnabled(true);
			delete.setEnabled(true);
		}
	}

	/**
	 * Example: with remoteOS 0 and roots A:, C:, D:, the result is the C: path. Otherwise, or if
	 * no volume starts with C:, the result is roots[0]. The caller must ensure roots is not empty,
	 * as Load does.
	 */
	private String getPrimaryDrivePath(GVolume[] roots)
	{
		// remote OS 0 is Windows: prefer the C: drive
		if (remoteOS == 0)
		{		
			for (GVolume vol : roots)
			{
				if (vol.path.startsWith("C:")) return vol.path;
			}
		}
		return roots[0].path;
	}
	
	/**
	 * Lists the roots, disables the action buttons and opens either the given directory or the
	 * primary drive. With no file system or no roots, it disables the path bar and empties the
	 * list. It runs off the event thread, so the setDir calls here list synchronously.
	 */
	class Load implements Runnable
	{
		final GFile dir;

		public Load(GFile dir)
		{
			this.dir = dir;
		}

		public void run()
		{
			try
			{
				if (fs != null)
				{
					roots = fs.listRoots();
					pathBar.setFileSystemRoots(roots);
				}
				rename.setEnabled(false);
				delete.setEnabled(false);
				newfolder.setEnabled(false);
				// roots is only checked when fs is set, because it is only refreshed in that case.
				if (fs != null && roots.length > 0)
				{
					pathBar.setEnabled(true);
					if (dir == null)
					{
						String path = getPrimaryDrivePath(roots);
						File primaryFile = new File(path);
						pathBar.setCurrentFolder(primaryFile);
						setDir(new GFile(path,path,0,0,true,false));
					}
					else
					{
						pathBar.setCurrentFolder(new File(dir.path()));
						setDir(dir);
					}
				}
				else
				{
					pathBar.setEnabled(false);
					slist.clear();
				}
			}
			catch (Exception x)
			{
				x.printStackTrace();
			}
		}
	}

	/**
	 * Stand-alone harness that shows the pane over the local file system in a test frame.
	 */
	public static void main(String[] args) throws Exception
	{		
		SafeResourceBundle.loadTestBundle();
		final JFrame frame = QuaneVikFrame.getTestFrame();
		final FSPane fsp = new FSPane();
		frame.getContentPane().add(fsp);
		fsp.initUI(frame, new LocalFS());
		frame.setVisible(true);
	}

	/**
	 * On the event thread, this re-posts itself to requestThreadPool and returns at once, so cdir
	 * is not yet updated when it returns. Elsewhere it sets cdir, lists, sorts and replaces
	 * slist's contents in one batch, then updates buttons on the event thread. If listDir throws,
	 * cdir already points at the new directory.
	 */
	private void setDir(final GFile file) throws IOException
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			requestThreadPool.runAsync(new Runnable()
			{
				public void run()
				{
					try
					{
						setDir(file);
					}
					catch (IOException x)
					{
						x.printStackTrace();
					}
				}
			});
			return;
		}
		cdir = file;
		GFile[] all = fs.listDir(file);
		// The sort order follows OS.isWindows() on the machine running the pane, not remoteOS.
		java.util.Arrays.sort(all,getOSDependentComparator());
		slist.clear();
		slist.startBatch();
		try
		{
			for (GFile sub : all)
			{
				slist.add(sub);
			}
		}
		finally
		{
			slist.endBatch();
		}
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				updateEnabled();
			}
		});
	}

	/**
	 * Replaces the rows with one entry per root and leaves cdir unchanged. It reads roots, so a
	 * Load with a file system must have run first.
	 */
	private void showVolumes()
	{
		slist.clear();
		slist.startBatch();
		try
		{
			for (GVolume volume : roots)
			{
				slist.add(new GFile(volume.path,volume.name,0,0,true,false));
			}
		}
		finally
		{
			slist.endBatch();
		}
		updateEnabled();
	}

	int getSelectionCount()
	{
		return table.getSelectedRowCount();
	}

	private GFile getSelectedFile()
	{
		if (table.getSelectedRow() == -1) return null;
		return slist.get(table.getSelectedRow());
	}

	/**
	 * Returns entries in the table's selected-row order, using each row index directly as an index
	 * into slist.
	 */
	private GFile[] getSelectedFiles()
	{
		GFile[] tmp = new GFile[table.getSelectedRowCount()];
		int[] rows = table.getSelectedRows();
		for (int i = 0; i < tmp.length; i++)
			tmp[i] = slist.get(rows[i]);
		return tmp;
	}

	/**
	 * Rename refuses any name exactly equal, case included, to an entry already listed. On
	 * success, the new entry takes the old one's index. For delete, one deleteFiles call covers
	 * every selected row, and on an IOException the list is left untouched. A new folder is
	 * created in cdir, which is then listed again.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();
		if (o == rename)
		{
			GFile gf = getSelectedFile();
			if (gf != null)
			{
				String newname = SHGlassOptionPane.showInputDialog(
						rpc,
						Language.get("RENAME_LOCAL_FILE_NAME"),
						Language.get("RENAME_FILE"),
						ImageLoader
								.getImageIcon("O[images/svg/text/text.svg,48 | images/svg/general/pencil.svg,24]"),
						Language.get("OK"), gf.name);
				if (newname != null)
				{
					System.out.println("Renaming " + gf.path() + " to "
							+ newname);
					try
					{
						for (GFile tmp : slist)
						{
							if (newname.equals(tmp.name))
							{
								SHGlassOptionPane.showErrorDialog(
										rpc,
										Language.get("FILE_EXISTS_SORRY"),
										Language.get("FILE_EXISTS"),
										ImageLoader
												.getImageIcon("images/svg/dialogs/warning.svg,48"),
										Language.get("CLOSE"));
								return;
							}
						}
						GFile newfile = fs.renameFile(gf, newname);
						int index = slist.indexOf(gf);
						slist.remove(index);
						slist.add(index, newfile);
					}
					catch (IOException e1)
					{
					}
				}
			}
		}
		else if (o == delete)
		{
			GFile[] all = getSelectedFiles();
			if (all.length > 0)
			{
				if (SHGlassOptionPane.showConfirmDialog(
						rpc,
						Language.get("CONFIRM_DELETE_REMOTE_MSG"),
						Language.get("DELETE"),
						ImageLoader
								.getImageIcon("images/svg/dialogs/warning.svg,48"),
						Language.get("DELETE")))
				{
					System.out.println("Deleting files");
					try
					{
						fs.deleteFiles(all);
					}
					catch (IOException e1)
					{
						return;
					}
					for (GFile anAll : all)
					{
						slist.remove(anAll);
					}

				}
			}
		}
		else if (o == newfolder)
		{
			String name = SHGlassOptionPane
					.showInputDialog(
							rpc,
							Language.get("NEW_LOCAL_FOLDER_NAME"),
							Language.get("NEW_FOLDER"),
							ImageLoader
									.getImageIcon("O[images/svg/files-folders/folder.svg,24 | images/svg/general/add.svg,12]"),
							Language.get("OK"), Language
									.get("FILES_COL_NAME"));
			if (name != null)
			{
				try
				{
					fs.createFolder(cdir, name);
					setDir(cdir);
				}
				catch (IOException x)
				{
					x.printStackTrace();
				}
			}
		}
	}

	/**
	 * Casts each dropped item to File while logging it, then uploads the whole list on a separate
	 * Uploader thread.
	 */
	@Override
	public void tableSelectionDropped(JTable srcTable, List filesToCopy)
	{
		for (Object aFilesToCopy : filesToCopy)
		{
			File f = (File) aFilesToCopy;
			System.out.println("[FSPane] Upload: " + f);
		}
		new Uploader(filesToCopy).start();
	}

	/**
	 * Set by the table and queue drag listeners and read by the table's canImport.
	 */
	private boolean dragFromQueueInProgress = false;
	private boolean dragFromTableInProgress = false;

	/**
	 * Checks monitoringOnly, upgrades fs, and then snapshots both the file system and cdir, so
	 * later navigation does not change the target. The tile is named after the first file, or
	 * after the directory when the list is empty. A failed file is logged and the loop moves on.
	 * The finally block always removes the tile.
	 */
	private class Uploader extends Thread
	{
		final List	files;

		public Uploader(java.util.List list)
		{
			this.files = list;
		}

		public void run()
		{
			if (monitoringOnly)
			{
				MonitoringOnlyUtil.disallowedPopup(rpc,FSPane.this);
				return;
			}
			upgradeFS();
			final GenericFS cfs = fs;
			GFile dir = cdir;
			String filename = dir.name;
			if (files != null && files.size() > 0) filename = ((File)files.get(0)).getName();
			PackageUpload pkg = new PackageUpload(filename);
			showOrHideQueue();
			try
			{
				for (Object file : files)
				{
					File f = (File) file;
					try
					{
						uploadToDir(cfs, f,dir);
					}
					catch (java.io.IOException x)
					{
						x.printStackTrace();
					}
				}
				try
				{
					// Lists whatever directory is current now, which may differ from dir if the
					// user navigated during the upload.
					setDir(cdir);
					repaint();
				}
				catch (java.io.IOException x)
				{
					x.printStackTrace();
				}
			}
			finally
			{
				pkg.removeFromQueue();
				showOrHideQueue();
			}
		}
	}

	/**
	 * Marker text exported by table drags. QueueDropListener starts a download only on text
	 * identical to it, so real dropped text must never match it.
	 */
	private static final String SELECTED_DROP = "TableSelectedDrop34784782489";

	/**
	 * Returns the same marker for every row, because the drop handler reads the live table
	 * selection.
	 */
	@Override
	public String getValueForRow(int row)
	{
		return SELECTED_DROP;
	}

	/**
	 * Wraps the header's default renderer, which is cast to DefaultTableCellRenderer. Column 0
	 * aligns left and the others align right, each with 3-pixel side padding.
	 */
	public class FSPaneTableHeaderRenderer implements TableCellRenderer
	{
		final DefaultTableCellRenderer	renderer;

		public FSPaneTableHeaderRenderer(JTable table)
		{
			this.renderer = (DefaultTableCellRenderer) table.getTableHeader()
					.getDefaultRenderer();
			renderer.setBorder(SHBorderFactory
					.createEmptyBorder(0, 3, 0, 3));
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int col)
		{
			switch (col)
			{
				case 0 :
					renderer.setHorizontalAlignment(JLabel.LEFT);
					break;
				default :
					renderer.setHorizontalAlignment(JLabel.RIGHT);
					break;
			}
			JLabel result = (JLabel) renderer
					.getTableCellRendererComponent(table, value, isSelected,
							hasFocus, row, col);
			result.setBorder(SHBorderFactory.createEmptyBorder(0, 3, 0,
					3));
			return result;
		}
	}

	/**
	 * Also forwards the value to the path bar.
	 */
	public void setRemoteOS(int remoteOS)
	{
		this.remoteOS=remoteOS;
		pathBar.setOS(remoteOS);
	}
	
	/**
	 * These values must keep matching the order of the download dialog's options, since the chosen
	 * index is used directly as the type.
	 */
	private static final int DL_FILES = 0;
	private static final int DL_ZIP = 1;
	private static final int DL_SYNC = 2;

	/**
	 * Height in pixels of the queue strip and of its layout row.
	 */
	private static final int Q_HEIGHT = 66;

	/**
	 * Backing list for the table through wrapper. Row indexes from the table are applied to it
	 * directly.
	 */
	private final SimpleList<GFile> slist;
	private final FilterWrapper<GFile> wrapper;
	
	public static final Comparator<GFile> getOSDependentComparator()
	{
		if (OS.isWindows()) return FILE_ENTRY_WINDOWS;
		return FILE_ENTRY_OTHER;
	}
	
	/**
	 * Orders nulls first, then directories before files, each group by lower-cased name. Example:
	 * directory b, file A.txt and directory a sort as a, b, A.txt.
	 */
	public static final Comparator<GFile> FILE_ENTRY_WINDOWS = new Comparator<GFile>()
	{
		@Override
		public int compare(GFile o1, GFile o2)
		{
			if (o1 == null && o2 == null) return 0;
			if (o1 == null) return -1;
			if (o2 == null) return 1;
			if (o1.dir && o2.dir || (!o1.dir && !o2.dir)) return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
			else if (o1.dir) return -1;
			else
			return 1;					
		}
	};

	/**
	 * Compares only lower-cased names, so directories and files are interleaved: a, A.txt, b.
	 */
	public static final Comparator<GFile> FILE_ENTRY_OTHER = new Comparator<GFile>()
	{
		@Override
		public int compare(GFile o1, GFile o2)
		{
			return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
		}
	};

	
}
