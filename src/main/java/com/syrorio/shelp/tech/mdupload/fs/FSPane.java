/*
 * Shows a remote file system as a sortable table under a path bar, with buttons to rename, delete
 * and create folders, uploads of files dropped from outside, and downloads started by dragging
 * selected rows into a queue drawer that slides open under the table. Listings run off the event
 * dispatch thread: Load runs on fsConfigFetcher or a plain thread, and setDir moves itself to
 * requestThreadPool when called on the EDT, filling slist, which backs the table model. Drag state
 * lives in shared flags (dragFromQueueInProgress, dragFromTableInProgress, showTableDrop, shown)
 * and dragEnded resets it, closing the drawer once the queue is empty. initUI must supply the
 * GenericFS; until then the constructor's Load finds fs null, disables the path bar and clears the
 * list. Every transfer first calls upgradeFS, which may swap fs for an upgraded instance.
 */
package com.syrorio.shelp.tech.mdupload.fs;

import static utils.swing.customlaf.QuaneVikLookAndFeel.scale;

import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.mdupload.fs.FSPaneListener;
import com.syrorio.shelp.mdupload.fs.FSProgress;
import com.syrorio.shelp.mdupload.fs.FSSync;
import com.syrorio.shelp.mdupload.fs.FsAutoUpgrade;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.GVolume;
import com.syrorio.shelp.mdupload.fs.GenericFS;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.tech.gstarted.MonitoringOnlyUtil;
import com.syrorio.shelp.util.EasyDateTimeFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import utils.files.FileUtil;
import utils.ostools.OS;
import utils.progtools.DataUtil;
import utils.progtools.ExceptionNameStripper;
import utils.progtools.OnDemandThreadPool;
import utils.swing.SafeJFileChooser;
import utils.swing.components.SHJTable;
import utils.swing.components.SimpleMessagePanel;
import utils.swing.components.animated.arrow.ArrowOverlayIcon;
import utils.swing.components.path.PathBar;
import utils.swing.components.path.PathBarListener;
import utils.swing.components.path.elements.FilePathElement;
import utils.swing.components.path.elements.PathElement;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.dnd.FileTransferable;
import utils.swing.dnd.MouseDragStateListener;
import utils.swing.dnd.TextDropListener;
import utils.swing.dnd.awt.DragAndDropHandler;
import utils.swing.dnd.swing.DndTransferHandler;
import utils.swing.formatters.DataSizeFormatter;
import utils.swing.icons.SystemIconUtil;
import utils.swing.images.ImageHelper;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.IdentityTypedSupplier;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.jtable.TypedSupplier;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

/**
 * Handles clicks on the rename, delete and new-folder buttons through actionPerformed; the sliding
 * drawer comes from the SLPanel configs noqueue and withqueue.
 */
@SuppressWarnings({ "unused", "serial" })
public class FSPane extends SLPanel implements ActionListener {
	// ============================================================================
	// Runs directory listings off the event dispatch thread
	private OnDemandThreadPool requestThreadPool = new OnDemandThreadPool("FSPaneThreadPool", 1, 1, 5);
	// For loading FS config
	private OnDemandThreadPool fsConfigFetcher = new OnDemandThreadPool("FSPaneFetcher", 5, 5, 5);
	// ============================================================================
	private final LocalFS locFS = new LocalFS();
	// Null until initUI; background transfer and listing threads read it, and upgradeFS may
	// replace it mid-session.
	private GenericFS fs;
	// Optional; when null, upgradeFS leaves fs unchanged.
	private FsAutoUpgrade fsUpgrader;

	// Asks the upgrader for a replacement file system and keeps the current one when it returns
	// null. Runs before each upload and download, and after a Load when requestImmediateFsUpgrade
	// is set.
	private void upgradeFS() {
		if (this.fsUpgrader != null) {
			GenericFS upgraded = this.fsUpgrader.upgradeIfPossible(this.fs);
			if (upgraded != null) {
				System.out.println("[FSPane] Upgraded FS to " + upgraded);
				this.fs = upgraded;
			}

		}

	}

	// Receives text dropped on the queue through DndTransferHandler; only the marker text exported
	// by this pane's table starts a download, and any other text is ignored.
	private class QueueDropListener implements TextDropListener {

		@Override
		public void textDropped(String s) {
			// This literal is what getValueForRow returns for every row, so the match means the
			// drop came from this pane's table.
			if (s.equals("TableSelectedDrop34784782489")) {
				System.out.println("[FSPane] Adding selected files to queue");
				// Accept the actual download
				GFile[] all = getSelectedFiles();
				// A sync is only possible for a single folder
				boolean showSync = true;
				if (all.length > 1)
					showSync = false;
				if (!all[0].dir)
					showSync = false;
				// Maps the zip toggle to a download type: 1 when zip is selected, otherwise 0, and
				// passes it to PackageDownload.
				int option = 0;
				if (dozip.isSelected())
					option = 1;
				else
					option = 0;
				// Uses its own thread rather than a pool, because PackageDownload.run blocks until
				// the downloaded file disappears.
				new Thread(new PackageDownload(all, option)).start();
			}

		}

	}

	// The view row is used as an index into slist with no conversion, so table rows and list
	// positions must line up. With several rows selected, getSelectedRow gives the first one.
	public String getSelectedFileOrFolder(boolean acceptCurrentFolderIfNoSelection) {
		if (table.getSelectedRow() != -1) {

			GFile gfile = slist.get(table.getSelectedRow());
			return gfile.path();
		}

		if (acceptCurrentFolderIfNoSelection)
			return getCurrentFolder();

		return null;
	}

	// Reads the path bar's folder, not cdir.
	private String getCurrentFolder() {
		return pathBar.getCurrentFolder().getRemotePath();
	}

	// ============================================================================
	// Downloading
	// ============================================================================
	class DownloadPanel extends JPanel {
		/**
		 * Overlay drawn over the faded icon while the transfer runs; hideProgress swaps it out.
		 */
		final ArrowOverlayIcon progressBar;
		private final JLabel iconLabel;
		private final Icon icon;
		private final Icon fadedIcon;

		public DownloadPanel(Icon icon, Icon fadedIcon) {
			this.icon = icon;
			this.fadedIcon = fadedIcon;
			setLayout(new BorderLayout(0, 0));
			this.progressBar = new ArrowOverlayIcon(fadedIcon);
			this.progressBar.setDrawerColor(Color.white);
			this.progressBar.setArrowOffsets(0, 3);
			this.iconLabel = new JLabel(progressBar);
			add(this.iconLabel, BorderLayout.SOUTH);
		}

		/**
		 * Shows the full-colour icon in place of the progress overlay, marking the tile as
		 * finished.
		 */
		public void hideProgress() {
			this.iconLabel.setIcon(this.icon);

		}
	}

	// Fixed-size tile in the queue: file name in grid row 0, icon in row 1, byte count in row 2.
	class TransferBlock extends GbPanel {
		JLabel name;
		DownloadPanel downloadPanel;
		JLabel transfer;
		/**
		 * Earliest time the byte label may change again, used to throttle repaints.
		 */
		long nextRepaint = System.currentTimeMillis();

		/**
		 * Updates the label at most once per 50 ms. Example: created at 1000 ms, calls at 1001
		 * (shown, next 1051), 1030 (skipped) and 1052 (shown). Skipped totals are not stored, so
		 * the label can trail the real total until a later call.
		 */
		public void setTransferredBytes(long bytes) {
			if (System.currentTimeMillis() > nextRepaint) {
				nextRepaint = System.currentTimeMillis() + 50;
				transfer.setText(DataUtil.formatSensibleCapacity(bytes));
				repaint();
			}

		}

		/**
		 * dl_type chooses the icon: 0 plain files (large or normal size), 1 zip, 2 sync; any other
		 * value leaves both icons null.
		 */
		public TransferBlock(String filename, int dl_type) {
			int bWid = scale(100);
			// Six scaled pixels less than the drawer height, so the tile fits inside the queue
			// row.
			int bHigh = Q_HEIGHT - scale(6);
			setMinimumSize(new Dimension(bWid, bHigh));
			setPreferredSize(new Dimension(bWid, bHigh));
			setMaximumSize(new Dimension(bWid, bHigh));
			String shortname;
			shortname = filename;

			System.out.println("[FSPane] New package download : " + shortname);
			Icon icon;
			Icon fadedIcon;
			if (dl_type == 0) {
				if (useLargerScale) {
					icon = ImageLoader.getImageIcon(TechnicianIcons.FILES_DL_LRG);
					fadedIcon = ImageLoader.getImageIconLighter(TechnicianIcons.FILES_DL_LRG);
				} else {
					icon = ImageLoader.getImageIcon(TechnicianIcons.FILES_DL);
					fadedIcon = ImageLoader.getImageIconLighter(TechnicianIcons.FILES_DL);
				}
			} else if (dl_type == 1) {
				icon = ImageLoader.getImageIcon(TechnicianIcons.ZIP_DL);
				fadedIcon = ImageLoader.getImageIconLighter(TechnicianIcons.ZIP_DL);
			} else if (dl_type == 2) {
				icon = ImageLoader.getImageIcon(TechnicianIcons.SYNC_DL);
				fadedIcon = ImageLoader.getImageIconLighter(TechnicianIcons.SYNC_DL);
			} else {
				System.out.println("[FSPane] Unknown download type : " + dl_type);
				icon = null;
				fadedIcon = null;
			}

			// Shows the COMPARING text until the first byte count arrives.
			transfer = new JLabel(Language.get("COMPARING"));
			transfer.setHorizontalAlignment(SwingConstants.CENTER);
			transfer.setFont(SHStyle.smallFont);

			name = new JLabel(shortname);
			name.setHorizontalAlignment(SwingConstants.CENTER);
			name.setFont(SHStyle.smallFont);
			downloadPanel = new DownloadPanel(icon, fadedIcon);

			// Added out of order; the gridy values alone set the vertical order.
			add(downloadPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 3, 0, 3));
			add(transfer, 0, 2, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
					new ScaledInsets(3, 3, 2, 3));
			add(name, 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
					new ScaledInsets(1, 3, 2, 3));
		}
	}

	// Progress sink for Uploader: building it puts its tile in the queue at once, and
	// removeFromQueue takes it out again.
	class PackageUpload implements FSProgress {
		TransferBlock transferBlock;
		long totalBytes;

		public PackageUpload(String filename) {
			this.transferBlock = new TransferBlock(filename, 0);
			queue.add(this.transferBlock);
			queue.repaint();
			refreshQueue();
		}

		public void removeFromQueue() {
			queue.remove(this.transferBlock);
			queue.repaint();
			refreshQueue();
		}

		/**
		 * Each call carries a delta; two calls of 4096 show a total of 8192 bytes.
		 */
		@Override
		public void transferredBytes(long bytes) {
			totalBytes += bytes;
			transferBlock.setTransferredBytes(totalBytes);
		}
	}

	// Invalidates and revalidates so the flow layout reflows the tiles after one is added or
	// removed, then repaints the queue and its scroll pane.
	void refreshQueue() {
		queue.invalidate();
		queue.revalidate();
		queue.repaint();
		queueScrollPane.repaint();
	}

	// Runs one download on its own thread, then turns its tile into a drag source that exports the
	// local files as a file list. The tile stays until the first downloaded file no longer exists.
	class PackageDownload extends TransferHandler implements FSProgress, Runnable {
		final int dl_type;// 0 = all, 1 = zip, 2 = sync
		TransferBlock block;
		final GFile[] all;

		public PackageDownload(GFile[] all, int dl_type) {
			dl_type = 0;// all
			this.dl_type = dl_type;
			this.all = all;
			// The tile is named after the first selected item.
			block = new TransferBlock(all[0].name, dl_type);
			for (int i = 0; i < all.length; i++)
				System.out.println("[FSPane] Downloading " + (i + 1) + "/" + all.length + " : " + all[i].path()
						+ " using " + fs);
		}

		/**
		 * Local results gathered by run; createTransferable exports the whole list.
		 */
		final ArrayList<File> readyFiles = new ArrayList<File>();
		long totalBytes;

		@Override
		public void run() {
			// Adds the tile on the EDT, since run executes on a worker thread.
			SwingUtilities.invokeLater(() -> {
				queue.add(block);
				queue.repaint();
				refreshQueue();
			});

			// Lets the upgrader swap the file system before any bytes move.
			upgradeFS();
			File sample = null;
			try {

				if (dl_type == 0) {
					// Takes a unique temp file name, deletes the file and recreates it as a
					// directory to download into.
					File temp = File.createTempFile("FsPaneFilesDL", "fspane");
					temp.delete();
					temp.mkdirs();
					boolean retry = true;
					// On failure the listener decides whether to retry; a retry starts again with
					// the first item of all. With no listener the loop ends after one failed pass.
					while (retry) {
						retry = false;
						try {
							for (GFile gf : all) {
								File local = downloadToDir(temp, gf, this);
								System.out.println("[FSPane] Locally downloaded file is " + local + " from " + fs);
								readyFiles.add(local);
								if (sample == null)
									sample = local;
							}
						} catch (Exception x) {
							x.printStackTrace();
							System.out.println("[FSPane] Download FAILED: " + x);
							if (fslistener != null)
								retry = fslistener.transferFailed(all[0].name, ExceptionNameStripper.toFriendly(x));
							if (retry) {
								System.out.println("[FSPane] Download will RETRY");
								continue;
							} else
								System.out.println("[FSPane] Download will NOT retry");
						}
					}
				} else if (dl_type == 1) {
					File temp = FileUtil.createTempDirectory("FsPaneZippedDL");
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
					File zip = new File(temp, "Downloaded-" + sdf.format(new Date()) + ".zip");
					// The archive is added to readyFiles and becomes the sample before entries are
					// written, so the tile exports the zip file.
					try (ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));) {
						readyFiles.add(zip);
						sample = zip;
						for (GFile gf : all) {
							File dest = new File(temp, gf.name);
						}
						zout.finish();
					}
				} else if (dl_type == 2) {
					// Sync
					File file = SafeJFileChooser.pickFile(main);
					// The chooser returns null when cancelled, and then no sync starts; otherwise
					// the picked local file is paired with the first selected remote item.
					if (file != null) {
						LocalFS lfs = new LocalFS();
						GFile locfile = LocalFS.getFile(file);
						// Start sync
						FSSync sync = new FSSync(lfs, locfile, fs, all[0]);
						sync.start();
					}

				}
			} catch (Exception x) {
				x.printStackTrace();
			}
			// Reached after any branch, including one whose exception was caught above, so the
			// tile is marked finished and made draggable regardless.
			block.downloadPanel.hideProgress();
			block.repaint();
			// This object serves as the tile's TransferHandler, supplying readyFiles when dragged.
			block.setTransferHandler(this);
			// A drag from the tile sets dragFromQueueInProgress, so the table's canImport turns
			// the drop down, and starts a MOVE export.
			MouseDragStateListener listener = new MouseDragStateListener() {
				@Override
				protected void startedDrag(MouseEvent e) {
					System.out.println("[DragStarted] Detected drag from queue");
					dragFromQueueInProgress = true;
					block.getTransferHandler().exportAsDrag(block, e, TransferHandler.MOVE);
				}

				@Override
				protected void finishedDrag() {
					dragFromQueueInProgress = false;
				}

				@Override
				public void mouseExited(MouseEvent e) {
					hideTableDrop();
				}
			};
			this.block.addMouseMotionListener(listener);
			block.addMouseListener(listener);
			// Keep the block in the queue while the downloaded file still exists
			while (sample != null && sample.exists()) {
				try {
					Thread.sleep(500);
				} catch (Exception e1) {
				}
			}
			// dragEnded closes the drawer if this was the last tile.
			queue.remove(this.block);
			queue.repaint();
			dragEnded();
		}

		/**
		 * Only MOVE is offered, so a target that carries out the move takes the files away,
		 * letting the existence check end.
		 */
		@Override
		public int getSourceActions(JComponent c) {
			return MOVE;
		}

		@Override
		public Transferable createTransferable(JComponent c) {
			return new FileTransferable(readyFiles);
		}

		/**
		 * Resets the drag state whatever the drop's outcome.
		 */
		@Override
		public void exportDone(JComponent c, Transferable t, int action) {
			dragEnded();
			dragFromQueueInProgress = false;
		}

		/**
		 * Accumulates deltas the same way PackageUpload does.
		 */
		@Override
		public void transferredBytes(long bytes) {
			totalBytes += bytes;
			block.setTransferredBytes(totalBytes);

		}
	}

	// Uploads through the file system the caller passes in.
	private void uploadToDir(GenericFS fs, File local, GFile dir, FSProgress progress) throws IOException {
		fs.uploadIntoDir(local, dir, progress);
	}

	// Downloads through the current fs field, which upgradeFS may just have replaced.
	private File downloadToDir(File localDir, GFile remote, FSProgress progress) throws IOException {
		return fs.downloadIntoDir(localDir, remote, progress);
	}

	// ============================================================================
	// Dragging
	// ============================================================================
	private class DragMouseListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			// Cleanup all
			dragCancelled();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Cleanup all
			dragCancelled();
		}
	}

	// A double click without Shift or Ctrl on a folder row opens it; the first click of the pair
	// has already selected the row.
	private class TableMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Double-click opens a folder
			if (e.getClickCount() > 1)
				if (!e.isShiftDown())
					if (!e.isControlDown()) {
						GFile gfile = slist.get(table.getSelectedRow());
						if (gfile.dir) {
							// The path bar moves first, then setDir hands the listing to the pool
							// because this runs on the EDT; exceptions are ignored.
							pathBar.setCurrentFolder(new File(gfile.path()));
							try {
								setDir(gfile);
							} catch (Exception x) {
							}
						}
					}
		}
	}

	// ============================================================================
	// End dragging
	// ============================================================================

	// ============================================================================
	// Things linked to this
	// ============================================================================
	private RootPaneContainer rpc;
	// ============================================================================
	// UI
	// ============================================================================

	private final PathBar pathBar = new PathBar(false);
	// When true, Uploader shows a disallowed popup instead of uploading.
	private boolean monitoringOnly = false;
	private boolean readOnly = false;
	// Rows of the table; setDirAttempt replaces its contents from a worker thread.
	private final SimpleList<GFile> slist;
	@SuppressWarnings("rawtypes")
	private final FilterWrapper wrapper;
	private final JPanel buttons;
	private final JPanel queue;
	private final JButton rename;
	private final JButton delete;
	private final JButton newfolder;
	private final JToggleButton dozip;
	private final Color defBg;
	// Derived from white in the constructor: red 255-15=240, green 255-10=245, blue 255.
	private final Color altBg;
	private final SHJTable table;
	private final JScrollPane tableScrollPane;
	private final JPanel overlay;
	private final GbPanel main;
	private final JScrollPane queueScrollPane;
	// Two layouts for this panel: the second row, holding the queue, is 0 high in noqueue and
	// Q_HEIGHT high in withqueue.
	private final SLConfig noqueue, withqueue;
	// Scaled drawer height; tile height is derived from it.
	private static int Q_HEIGHT = scale(66);
	private static boolean useLargerScale = false;
	// Set while a finished tile is dragged, so the table's canImport returns false.
	private boolean dragFromQueueInProgress = false;
	// Set while a drag starts on the table, so the pane does not offer to upload its own rows.
	private boolean dragFromTableInProgress = false;
	// When true, the overlay paints the upload prompt and the table is disabled.
	private boolean showTableDrop = false;
	// When true, Load calls upgradeFS after its listing.
	private boolean requestImmediateFsUpgrade = false;

	public FSPane() {
		this(false);

	}

	public FSPane(boolean readOnly) {
		this(readOnly, (FSPaneListener) null);
	}

	// readOnly gates table dragging, the edit buttons and both transfer handlers; the button
	// listeners and the initial Load are set up either way.
	public FSPane(boolean readOnly, FSPaneListener fslistener) {
		this.fslistener = fslistener;

		fsConfigFetcher.setDumpOldJobsOnBufferMaxed(true);

		main = new GbPanel();
		table = new SHJTable();
		// Column 0 supplies the GFile itself, drawn by FSRenderer's NAME case; columns 1 and 2
		// supply size and last-modified time as long values. The name header is empty.
		TableStructure<GFile> ts = new TableStructure<GFile>(
				Arrays.asList(new TypedSupplier[] { new IdentityTypedSupplier<>(GFile.class),
						new TypedSupplier<>(GFile::getSize, long.class),
						new TypedSupplier<>(GFile::getLastModified, long.class) }),
				new String[] { "", Language.get("FILES_COL_SIZE"), Language.get("FILES_COL_MOD") });
		slist = new SimpleList<GFile>();
		wrapper = new FilterWrapper(slist);

		SimpleTableModel slm = new SimpleTableModel(wrapper, ts);
		table.setFillsViewportHeight(true);
		table.setModel(slm);
		if (!readOnly)
			table.setDragEnabled(true);
		// Selection changes refresh rename and delete enablement.
		table.getSelectionModel().addListSelectionListener(e -> updateEnabled());
		table.setRowHeight(scale(20));
		table.getTableHeader().setDefaultRenderer(new FSPaneTableHeaderRenderer(table));

		table.getColumnModel().getColumn(1).setMaxWidth(scale(100));
		table.getColumnModel().getColumn(2).setMaxWidth(scale(200));
		table.getColumnModel().getColumn(1).setPreferredWidth(scale(100));
		table.getColumnModel().getColumn(2).setPreferredWidth(scale(200));

		// FSRenderer switches on these identifiers rather than on column indexes.
		table.getColumnModel().getColumn(0).setIdentifier("NAME");
		table.getColumnModel().getColumn(1).setIdentifier("SIZE");
		table.getColumnModel().getColumn(2).setIdentifier("MOD");

		buttons = new JPanel();
		buttons.setLayout(new ScaledFlowLayout(FlowLayout.RIGHT));

		queue = new SimpleMessagePanel(Language.get("FSPANE_DOWNLOAD"), SHStyle.EXAMPLE_TEXT_COLOR, SHStyle.PANEL_BACKGROUND_DARKER);
		// Tiles line up left to right inside the queue.
		queue.setLayout(new ScaledFlowLayout(FlowLayout.LEFT));
		queueScrollPane = new JScrollPane(queue);
		queueScrollPane.setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR));
		// Fixed height of Q_HEIGHT with no vertical scroll bar, so extra tiles extend sideways.
		queueScrollPane.setPreferredSize(new Dimension(Q_HEIGHT, Q_HEIGHT));
		queueScrollPane.setMinimumSize(new Dimension(Q_HEIGHT, Q_HEIGHT));
		queueScrollPane.setMaximumSize(new Dimension(100000, Q_HEIGHT));
		queueScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

		rename = new JButton(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_FS_RENAME));
		delete = new JButton(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_FS_REMOVE));
		newfolder = new JButton(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_FS_NEW));
		dozip = new JToggleButton(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_FS_ZIP));

		rename.setToolTipText(Language.get("TT_RENAME_FILE_REMOTE"));
		delete.setToolTipText(Language.get("CONFIRM_DELETE_REMOTE_TITLE"));
		newfolder.setToolTipText(Language.get("TT_NEW_FOLDER_REMOTE"));
		dozip.setToolTipText(Language.get("TT_ZIP_REMOTE"));

		// Read-only panes get no edit buttons.
		if (!readOnly) {
			buttons.add(rename);
			buttons.add(delete);
			buttons.add(newfolder);

		}

		tableScrollPane = new JScrollPane(table);
		tableScrollPane.setBorder(SHBorderFactory.createEmptyBorder());

		// Paints a translucent shade with the upload prompt over the table while showTableDrop is
		// set; otherwise it paints nothing.
		overlay = new JPanel() {
			@Override
			public void paintComponent(Graphics g) {
				final Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHints(ImageHelper.getQualityRenderingHints());
				if (showTableDrop) {
					// Builds a grey from the red channel of the darker panel colour at alpha 180
					// of 255.
					int gg = SHStyle.PANEL_BACKGROUND_DARKER.getRed();
					g.setColor(new Color(gg, gg, gg, 180));
					g.fillRect(0, 0, getWidth(), getHeight());
					g.setColor(SHStyle.EXAMPLE_TEXT_COLOR);
					g.setFont(SHStyle.largeFont);
					String message = Language.get("FSPANE_UPLOAD");
					final int sw = g.getFontMetrics().stringWidth(message);
					// Centres the text horizontally: width 400 and text width 120 give x = 200 -
					// 60 = 140, with the baseline at half height.
					g.drawString(message, (getWidth() / 2) - (sw / 2), getHeight() / 2);
				}
			}
		};
		// Left non-opaque so the table shows through when nothing is painted.
		overlay.setOpaque(false);
		JLayeredPane layeredPane = new JLayeredPane();
		// FillLayeredPaneLayout stretches both layers to the full pane; the overlay sits on the
		// popup layer above the table.
		layeredPane.setLayout(new FillLayeredPaneLayout());

		layeredPane.add(tableScrollPane, 0);
		layeredPane.add(overlay, JLayeredPane.POPUP_LAYER);

		// Path bar fills row 0 next to the buttons; the layered table spans both columns in row 1
		// and takes the extra space.
		main.add(pathBar.getRootComponent(), 0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		main.add(buttons, 1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		main.add(layeredPane, 0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		this.pathBar.addPathBarListener(new PathBarListener() {

			@Override
			public void selectedPathElement(PathBar source, PathElement element) {
				// Either a file or the list of volume
				if (element instanceof FilePathElement) {
					FilePathElement fileElement = (FilePathElement) element;
					File targetFile = fileElement.getFile();
					System.out.println("[FSPane] Switching to " + targetFile + " (" + targetFile.getPath() + ")");
					// Builds a folder GFile with zero size and time from the element's file and
					// lists it.
					FSPane.this.setDir(new GFile(targetFile.getPath(), targetFile.getName(), 0, 0, true, false));
				} else
					showVolumes();
			}

			@Override
			public void setShowHiddenFiles(PathBar source, boolean showHiddenFiles) {
			}

			@Override
			public String resolveEnvironmental(String env, PathBar source) {
				return null;
			}
		});
		// Two rows: main takes the remaining height, and the queue row height switches between 0
		// and Q_HEIGHT.
		noqueue = new SLConfig(this).gap(0, 0).col(1f).row(1f).row(0).place(0, 0, main).place(1, 0, queueScrollPane);
		withqueue = new SLConfig(this).gap(0, 0).col(1f).row(1f).row(Q_HEIGHT).place(0, 0, main).place(1, 0, queueScrollPane);

		setTweenManager(SLAnimator.createTweenManager());
		// The drawer starts closed, matching shown = false.
		initialize(noqueue);

		FSRenderer renderer = new FSRenderer();
		table.setDefaultRenderer(Object.class, renderer);
		table.setDefaultRenderer(Boolean.class, renderer);
		table.setDefaultRenderer(GFile.class, renderer);
		table.setDefaultRenderer(Long.class, renderer);
		defBg = Color.white;
		this.altBg = new Color(Math.min(this.defBg.getRed(), this.defBg.getRed() - 15),
				Math.min(this.defBg.getGreen(), this.defBg.getGreen() - 10), this.defBg.getBlue());

		// Tracks drags that start on the table; leaving the table hides the drop overlay.
		MouseDragStateListener listener = new MouseDragStateListener() {
			@Override
			protected void startedDrag(MouseEvent e) {
				System.out.println("[Drag Started] Detected drag from table");
				dragFromTableInProgress = true;
			}

			@Override
			protected void finishedDrag() {
				dragFromTableInProgress = false;
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Mouse exited - so hiding drop
				hideTableDrop();
			}

		};
		if (!readOnly) {
			this.table.addMouseMotionListener(listener);
			table.addMouseListener(listener);

			table.setTransferHandler(new TransferHandler() {
				@Override
				public int getSourceActions(JComponent c) {
					return TransferHandler.COPY_OR_MOVE;
				}

				@Override
				public Transferable createTransferable(JComponent c) {
					// Exports the marker text, which QueueDropListener recognises on the queue,
					// and opens the drawer as a drop target. No selection means no drag.
					final int row = table.getSelectedRow();
					if (row != -1) {
						Transferable src = new StringSelection(getValueForRow(row));
						dragStarted();
						return src;
					} else
						return null;
				}

				@Override
				public void exportDone(JComponent c, Transferable t, int action) {
					dragEnded();
				}

				@SuppressWarnings({ "rawtypes" })
				@Override
				public boolean importData(JComponent comp, Transferable tf) {
					// Must be from outside - upload
					if (tf.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						try {
							final java.util.List list = (java.util.List) tf.getTransferData(DataFlavor.javaFileListFlavor);
							tableSelectionDropped(table, list);
							return true;
						} catch (UnsupportedFlavorException e) {
							e.printStackTrace();
							dragCancelled();
						} catch (Exception e1) {
							dragCancelled();
							e1.printStackTrace();
						}
						// Reached only after one of the exceptions above.
						dragCancelled();
						return false;
					} else
						return false;
				}

				@Override
				public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
					// While either drag of this pane is running, every drop is refused. Otherwise
					// the overlay shows as soon as anything is dragged over, even content that is
					// then refused because it is not a file list.
					if (!dragFromQueueInProgress && !dragFromTableInProgress) {
						if (!showTableDrop)
							showTableDrop();
						for (DataFlavor flavor : transferFlavors)
							if (flavor.isFlavorJavaFileListType())
								return true;

						return false;
					} else
						return false;
				}
			});
			this.tableScrollPane.addMouseListener(new DragMouseListener());
		}

		if (!readOnly) {

			// Accepts any text flavor; DndTransferHandler passes the text to QueueDropListener,
			// which acts only on the marker.
			queue.setTransferHandler(new TransferHandler() {
				final DndTransferHandler handler = new DndTransferHandler(new QueueDropListener());

				@Override
				public int getSourceActions(JComponent c) {
					return TransferHandler.COPY_OR_MOVE;
				}

				@Override
				public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
					for (DataFlavor flavor : transferFlavors)
						if (flavor.isFlavorTextType())
							return true;
					return false;
				}

				@Override
				public boolean importData(JComponent comp, Transferable tf) {
					// Reports success whether or not the text started a download.
					handler.addListFromDrop(tf);
					return true;

				}
			});

		}
		// Runs with fs still null, so the path bar is disabled and the list stays empty until
		// initUI.
		new Thread(new Load(null)).start();
		table.addMouseListener(new TableMouseListener());
		rename.addActionListener(this);
		delete.addActionListener(this);
		newfolder.addActionListener(this);
		if (!readOnly) {
			// Drops on the queue scroll pane go to DownloadHandler.
			DragAndDropHandler dh = new DragAndDropHandler(new DownloadHandler());
			dh.addDragAndDropToComponent(queueScrollPane);
		}
	}

	// Re-enables the table and repaints so the overlay clears.
	private void hideTableDrop() {
		showTableDrop = false;
		table.setEnabled(true);
		overlay.repaint();
	}

	// Disables the table while a drop hovers, so it does not react under the overlay.
	private void showTableDrop() {
		showTableDrop = true;
		table.setEnabled(false);
		overlay.repaint();
	}

	// True while the drawer is open or opening; stops duplicate open and close transitions.
	private boolean shown = false;

	public void dragCancelled() {
		dragEnded();
	}

	// While non-null, showOrHideQueue does nothing; dragEnded resets it to null.
	Point dragBegin = null;

	// Milliseconds an open transition waits before playing; close transitions use 0.
	int openDelay = 300;
	DoTransition openTransition;

	// Opens the drawer when it holds tiles and is closed; closes it when empty and shown,
	// cancelling a pending open. Example: an upload finishes, its tile goes, the count drops to 0
	// with shown true, so the drawer closes.
	public void showOrHideQueue() {
		if (dragBegin != null)
			return;
		if (queue.getComponentCount() > 0) {
			if (!shown) {
				shown = true;
				SLTransition trans = createTransition().push(new SLKeyframe(withqueue, 0.7f));
				openTransition = new DoTransition(trans, openDelay);
				openTransition.start();
			}

		} else if (queue.getComponentCount() == 0 && shown) {
			shown = false;
			if (openTransition != null) {
				openTransition.cancelled = true;
				openTransition = null;
			}

			SLTransition trans = createTransition().push(new SLKeyframe(noqueue, 0.7f));
			new DoTransition(trans, 0).start();

		}

	}

	// Opens the drawer even when empty, so the queue is visible as a drop target during a table
	// drag.
	public void dragStarted() {
		if (!shown) {
			System.out.println("[DragStarted] Showing drawer");
			shown = true;
			SLTransition trans = createTransition().push(new SLKeyframe(withqueue, 0.7f));
			openTransition = new DoTransition(trans, openDelay);
			openTransition.start();
		}
	}

	// Resets the drag state, re-enables the table, sends a synthetic click to its mouse listeners
	// and closes the drawer if no tiles remain.
	private void dragEnded() {
		dragBegin = null;
		table.setEnabled(true);
		tableScrollPane.setEnabled(true);
		fixTableME();
		System.out.println("[Drag Ended] Drag ended, table enabled");
		if (queue.getComponentCount() == 0 && shown) {
			shown = false;
			if (openTransition != null) {
				openTransition.cancelled = true;
				openTransition = null;
			}
			SLTransition trans = createTransition().push(new SLKeyframe(noqueue, 0.7f));
			new DoTransition(trans, 0).start();
		}
	}

	// Plays a layout transition on its own thread after a delay, unless cancelled first.
	class DoTransition extends Thread {
		final SLTransition trans;
		long delay;
		/**
		 * Set by the closing paths; it is checked once, after the delay.
		 */
		boolean cancelled = false;

		public DoTransition(SLTransition trans, long delay) {
			this.trans = trans;
			this.delay = delay;
		}

		public void run() {
			try {
				Thread.sleep(delay);
			} catch (Exception x) {
			}
			if (cancelled)
				return;
			// Keeps calling play every 100 ms until it returns true or one second passes; with a
			// 300 ms delay the last try comes about 1.3 s after start.
			long until = System.currentTimeMillis() + (1000);
			while ((System.currentTimeMillis() < until) && !trans.play())
				try {
					Thread.sleep(100);
				} catch (Exception x) {
				}

		}
	}

	// Receives drops on the queue scroll pane and only logs them.
	private class DownloadHandler implements TextDropListener {

		@Override
		public void textDropped(String s) {
			System.out.println("DONE");
		}

	}

	// Null when no row is selected.
	private GFile getSelectedFile() {
		if (table.getSelectedRow() == -1)
			return null;
		return slist.get(table.getSelectedRow());
	}

	DecimalFormat df = new DecimalFormat("###,###,###,###,###,###,###,##0.#");
	private final EasyDateTimeFormatter elapsedTimeFormatter = new EasyDateTimeFormatter();
	// Set by Load and read by showVolumes and the path bar.
	private GVolume[] roots;
	// Folder last passed to setDirAttempt; target for uploads and new folders.
	private GFile cdir;
	// Must be set through setRemoteOS before a Load with no start folder, because
	// getPrimaryDrivePath calls it.
	private OS remoteOS;

	// One renderer for all cell types, switching on the column identifier.
	private class FSRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
					column);
			// The label is reused across cells, so the icon from a previous cell is cleared first.
			label.setIcon(null);
			if (value == null)
				return label;
			String cid = (String) table.getColumnModel().getColumn(column).getIdentifier();
			switch (cid) {
				case "NAME": {
					final GFile file = (GFile) value;
					// In the volume list every row gets the drive icon.
					if (pathBar.isVolumeListSelected())
						label.setIcon(SystemIconUtil.getDefaultDriveIcon());

					else if (file.dir)
						label.setIcon(SystemIconUtil.getDefaultFolderIcon());
					else
						label.setIcon(SystemIconUtil.getDefaultFileIcon());
					label.setText(file.name);
					label.setHorizontalAlignment(SwingConstants.LEFT);
					if (isSelected)
						label.setForeground(UIManager.getColor("Table.selectionForeground"));
					else
						label.setForeground(UIManager.getColor("Table.foreground"));
					break;
				}
				case "MOD":
					final long val = (Long) value;
					// A time of 0, used for volumes and path-bar folders, shows as blank.
					if (val == 0)
						label.setText("");
					else
						label.setText(elapsedTimeFormatter.formatDateTime(val));
					label.setHorizontalAlignment(SwingConstants.RIGHT);
					if (isSelected)
						label.setForeground(UIManager.getColor("Table.selectionForeground"));
					else
						label.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
					break;
				case "SIZE": {
					final long val1 = (Long) value;
					// A size of -1 shows as blank. In MB mode 1572864 bytes print as 1.5 MB, while
					// 1000000 print as the raw double 0.95367431640625 MB.
					if (val1 == -1)
						label.setText("");
					else if (formatAsMB) {
						double MBs = (val1);
						MBs = MBs / (1024 * 1024);
						label.setText(MBs + " MB");
					} else
						label.setText(DataSizeFormatter.INSTANCE.getFormattedSize(val1));
					label.setHorizontalAlignment(SwingConstants.RIGHT);
					if (isSelected)
						label.setForeground(UIManager.getColor("Table.selectionForeground"));
					else
						label.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
					break;
				}
			}
			return label;
		}
	}

	// New folder stays enabled; rename and delete need at least one selected row. Load disables
	// all three until this runs again.
	private void updateEnabled() {
		this.newfolder.setEnabled(true);
		if (table.getSelectedRowCount() == 0) {
			rename.setEnabled(false);
			delete.setEnabled(false);
		} else {
			rename.setEnabled(true);
			delete.setEnabled(true);
		}
	}

	// For a Windows remote it picks the first volume whose path starts with C:, otherwise the
	// first root; Load calls it only when roots is non-empty.
	private String getPrimaryDrivePath(GVolume[] roots) {
		if (remoteOS.isWindowsInstance())
			for (GVolume vol : roots)
				if (vol.path.startsWith("C:"))
					return vol.path;
		return roots[0].path;
	}

	// Lists the roots, then opens the given folder or the primary drive, or clears the view when
	// there is no file system or no root.
	class Load implements Runnable {
		final GFile dir;

		public Load(GFile dir) {
			this.dir = dir;
		}

		@Override
		public void run() {
			try {
				if (fs != null) {
					roots = fs.listRoots();
					pathBar.setFileSystemRoots(roots);
				}
				rename.setEnabled(false);
				delete.setEnabled(false);
				newfolder.setEnabled(false);

				// The length check runs only when fs is non-null, because || short-circuits, and
				// roots was just filled in that case.
				if (fs == null || roots.length == 0) {
					pathBar.setEnabled(false);
					slist.clear();
				} else {
					pathBar.setEnabled(true);
					if (dir == null) {
						// Start at the primary drive
						String path = getPrimaryDrivePath(roots);
						File primaryFile = new File(path);
						pathBar.setCurrentFolder(primaryFile);
						// The drive path serves as both path and name of the start folder.
						setDir(new GFile(path, path, 0, 0, true, false));
					} else {
						pathBar.setCurrentFolder(new File(dir.path()));
						setDir(dir);
					}

				}
				if (requestImmediateFsUpgrade) {
					System.out.println("[FSPane] Requesting immediate FS upgrade");
					upgradeFS();
				}
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

	// Retries while the listener returns true; without a listener a failure is logged once. On the
	// EDT, setDirAttempt hands off and returns normally, so the retry loop also runs on the worker
	// thread.
	private void setDir(GFile file) {
		boolean retry = true;
		while (retry) {
			retry = false;
			try {
				setDirAttempt(file);
			} catch (IOException x) {
				x.printStackTrace();
				System.out.println("[FSPane] SetDir FAILED: " + x);
				if (fslistener != null)
					retry = fslistener.transferFailed(null, ExceptionNameStripper.toFriendly(x));
				if (retry) {
					System.out.println("[FSPane] SetDir will RETRY");
					continue;
				} else
					System.out.println("[FSPane] SetDir will NOT retry");
			}
		}
	}

	private void setDirAttempt(GFile file) throws IOException {
		if (SwingUtilities.isEventDispatchThread()) {
			// Re-enters setDir on the pool thread, so the listing and any retry happen there.
			requestThreadPool.runAsync(() -> setDir(file));
			return;
		}
		// Listings arrive in pages; a full page means more may follow
		int page = 2000;
		// Set before listing, so cdir moves to the new folder even if the listing fails.
		cdir = file;
		ArrayList<GFile> result = new ArrayList<>();
		int fromIndex = 0;
		GFile[] items = fs.listDir(file, fromIndex);
		if (items != null)
			Collections.addAll(result, items);

		while (items != null && items.length == page) {
			fromIndex += page;
			items = fs.listDir(file, fromIndex);
			if (items != null)
				Collections.addAll(result, items);
		}

		// Sorted with the comparator chosen by the local OS, not remoteOS.
		result.sort(getOSDependentComparator());
		slist.setListContents(result);
		SwingUtilities.invokeLater(this::updateEnabled);
	}

	// Lists roots as folder rows between startBatch and endBatch; the finally closes the batch
	// even if adding fails.
	private void showVolumes() {
		slist.clear();
		slist.startBatch();
		try {

			for (GVolume volume : roots)
				slist.add(new GFile(volume.path, volume.name, 0, 0, true, false));
		} finally {
			slist.endBatch();
		}
		updateEnabled();
	}

	// One entry per selected row, in the order getSelectedRows returns; no selection gives an
	// empty array.
	private GFile[] getSelectedFiles() {
		GFile[] tmp = new GFile[table.getSelectedRowCount()];
		int[] rows = table.getSelectedRows();
		for (int i = 0; i < tmp.length; i++)
			tmp[i] = slist.get(rows[i]);
		return tmp;
	}

	// When null, failed transfers and listings are not retried.
	FSPaneListener fslistener;
	// Switches the size column from formatted sizes to raw megabyte values.
	boolean formatAsMB = false;

	// Supplies the file system and upgrader and loads dir, or the primary drive when dir is null,
	// on the fetcher pool.
	public void initUI(RootPaneContainer rpc, GenericFS fs, GFile dir, FsAutoUpgrade fsUpgrader) {
		this.rpc = rpc;
		this.fs = fs;
		this.fsUpgrader = fsUpgrader;
		this.fsConfigFetcher.runAsync(new Load(dir));
	}

	// Sends a press, release and single click at (10,10) to every mouse listener on the table; a
	// click count of 1 keeps TableMouseListener from opening a folder.
	private void fixTableME() {
		MouseEvent me = new MouseEvent(table, 0, System.currentTimeMillis(), 0, 10, 10, 1, false);
		MouseListener[] mls = table.getMouseListeners();
		for (MouseListener ml : mls)
			ml.mousePressed(me);
		for (MouseListener ml : mls)
			ml.mouseReleased(me);
		for (MouseListener ml : mls)
			ml.mouseClicked(me);

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		GFile gf;
		if (o == rename) {
			gf = getSelectedFile();
			if (gf != null) {
				// The dialog starts with the current name; null means cancelled.
				String newname = SHGlassOptionPane.showInputDialog(rpc, Language.get("RENAME_LOCAL_FILE_NAME"), Language.get("RENAME_FILE"),
						ImageLoader.getImageIcon(TechnicianIcons.FTP_RENAME_DIALOG), Language.get("OK"), gf.name);
				if (newname != null) {
					System.out.println("Renaming " + gf.path() + " to " + newname);
					try {
						// Rejects a name equal, case-sensitively, to any entry in the current
						// listing.
						for (GFile tmp : slist) {
							if (newname.equals(tmp.name)) {
								SHGlassOptionPane.showErrorDialog(rpc, Language.get("FILE_EXISTS_SORRY"), Language.get("FILE_EXISTS"),
										ImageLoader.getImageIcon(TechnicianIcons.FTP_EXISTS_WARNING), Language.get("CLOSE"));
								return;
							}
						}

						// Rename
						GFile newfile = fs.renameFile(gf, newname);

						// Update on JTable
						int index = slist.indexOf(gf);
						// Puts the renamed entry at the old index so the row keeps its position;
						// an IOException leaves the list unchanged.
						slist.remove(index);
						slist.add(index, newfile);
					} catch (IOException e1) {
						return;
					}
				}
			}
		} else if (o == delete) {
			GFile[] all = getSelectedFiles();
			if (all.length > 0) {
				if (SHGlassOptionPane.showConfirmDialog(rpc, Language.get("CONFIRM_DELETE_REMOTE_MSG"), Language.get("DELETE"),
						ImageLoader.getImageIcon(TechnicianIcons.FTP_DELETE_WARNING), Language.get("DELETE"))) {
					System.out.println("[FSPane] Deleting files");
					for (GFile file : all)
						System.out.println("[FSPane] Deleting " + file);
					// Entries leave the list only after deleteFiles succeeds; on an exception none
					// are removed.
					try {
						fs.deleteFiles(all);
					} catch (IOException x) {
						x.printStackTrace();
						return;
					}
					for (int i = 0; i < all.length; i++)
						slist.remove(all[i]);
				}
			}
		} else if (o == newfolder) {
			// The localised name-column title is the suggested folder name.
			String name = SHGlassOptionPane.showInputDialog(rpc, Language.get("NEW_LOCAL_FOLDER_NAME"), Language.get("NEW_FOLDER"),
					ImageLoader.getImageIcon(TechnicianIcons.NEW_FOLDER_DIALOG), Language.get("OK"),
					Language.get("FILES_COL_NAME"));

			if (name != null) {
				try {
					// Creates inside cdir, then relists it so the new folder appears.
					fs.createFolder(cdir, name);
					setDir(cdir);
				} catch (IOException x) {
					x.printStackTrace();
				}
			}
		}
	}

	// Elements must be File objects; the upload runs on its own thread.
	public void tableSelectionDropped(JTable srcTable, List filesToCopy) {
		hideTableDrop();
		for (Object aFilesToCopy : filesToCopy) {
			File f = (File) aFilesToCopy;
			System.out.println("[FSPane] Upload: " + f);

		}
		new Uploader(filesToCopy).start();

	}

	// Uploads dropped files into the folder that was current when it started, showing one tile for
	// the whole batch.
	private class Uploader extends Thread {
		final List files;

		public Uploader(List list) {
			this.files = list;
		}

		@Override
		public void run() {
			if (monitoringOnly) {
				MonitoringOnlyUtil.disallowedPopup(rpc, FSPane.this);
				return;
			}
			// Captured once, so navigating away during the upload does not change the target.
			GFile dir = cdir;
			// The tile is named after the first dropped file, or after the folder when the list is
			// empty.
			String filename = dir.name;
			if (files != null && files.size() > 0)
				filename = ((File) files.get(0)).getName();
			PackageUpload pkg = new PackageUpload(filename);
			showOrHideQueue();
			upgradeFS();
			try {
				boolean retry = true;
				// A failure's continue moves on to the next file; after the pass, a true retry
				// from the last failure restarts the whole list.
				while (retry) {
					retry = false;
					for (Object file : files) {
						File f = (File) file;
						try {
							uploadToDir(fs, f, dir, pkg);
						} catch (IOException x) {
							x.printStackTrace();
							System.out.println("[FSPane] Upload FAILED: " + x);
							if (fslistener != null)
								retry = fslistener.transferFailed(filename, ExceptionNameStripper.toFriendly(x));
							if (retry) {
								System.out.println("[FSPane] Upload will RETRY");
								continue;
							} else
								System.out.println("[FSPane] Upload will NOT retry");
						}
					}
				}
				// Relists the folder shown now, which may differ from the upload target if the
				// user navigated meanwhile.
				setDir(FSPane.this.cdir);
				repaint();
			} finally {
				// Runs even on failure, removing the tile and closing the drawer if it was the
				// last.
				pkg.removeFromQueue();
				showOrHideQueue();
			}
		}

	}

	// Ignores the row and returns the marker that QueueDropListener checks for.
	public String getValueForRow(final int row) {
		return "TableSelectedDrop34784782489";
	}

	// Wraps the table's default header renderer: column 0 aligned left, the others right, with 3
	// pixels of side padding.
	public class FSPaneTableHeaderRenderer implements TableCellRenderer {
		final DefaultTableCellRenderer renderer;

		public FSPaneTableHeaderRenderer(JTable table) {
			renderer = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
			renderer.setBorder(SHBorderFactory.createEmptyBorder(0, 3, 0, 3));
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int col) {
			if (col == 0)
				renderer.setHorizontalAlignment(SwingConstants.LEFT);
			else
				renderer.setHorizontalAlignment(SwingConstants.RIGHT);
			JLabel result = (JLabel) renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
					col);
			result.setBorder(SHBorderFactory.createEmptyBorder(0, 3, 0, 3));
			return result;
		}
	}

	// Also tells the path bar which OS type to display, by index.
	public void setRemoteOS(OS remoteOS) {
		this.remoteOS = remoteOS;
		pathBar.setOS(remoteOS.getType().getIndex());
	}

	// Picks the comparator from the OS this program runs on.
	public static Comparator<GFile> getOSDependentComparator() {
		if (OS.isWindows())
			return FILE_ENTRY_WINDOWS;
		else
			return FILE_ENTRY_OTHER;
	}

	// Nulls first, folders before files, then case-insensitive names; b.txt, folder A and a.txt
	// sort as A, a.txt, b.txt.
	public static final Comparator<GFile> FILE_ENTRY_WINDOWS = (o1, o2) -> {
		if (o1 == null && o2 == null)
			return 0;
		else if (o1 == null)
			return -1;
		else if (o2 == null)
			return 1;
		// Directory check
		if ((o1.dir && o2.dir) || (!o1.dir && !o2.dir)) {
			return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
		} else if (o1.dir) {
			return -1;
		} else {
			return 1;
		}
	};

	// Orders by lowercased name alone, so folders and files mix.
	public static final Comparator<GFile> FILE_ENTRY_OTHER = Comparator.comparing(o -> o.name.toLowerCase());

	// Gives each child the parent's full size; the preferred and minimum sizes are the parent's
	// current size.
	private class FillLayeredPaneLayout implements LayoutManager {
		@Override
		public void addLayoutComponent(String name, Component comp) {
		}

		@Override
		public void removeLayoutComponent(Component comp) {
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			return parent.getSize();
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return parent.getSize();
		}

		@Override
		public void layoutContainer(Container parent) {
			for (Component c : parent.getComponents()) {
				c.setSize(parent.getSize());
			}
		}

	}

}
