/*
 * Browses a GenericFS in a sortable table with a path bar, rename/delete/new-folder buttons and a
 * side queue of transfers. Directory listings run off the event dispatch thread: setDir hands
 * calls made on that thread to a pool, and the pool thread lists the folder, sorts it and refills
 * the SimpleList behind the table model. Files dropped from the desktop onto the table are
 * uploaded into the current directory cdir by an Uploader thread. Rows dragged from the table onto
 * the queue become PackageDownload jobs, each shown as a TransferBlock that can later be dragged
 * out as local files. The threads share fs, which upgradeFS may replace before a transfer, along
 * with cdir and the drag flags that the two overlay panels read when painting. initUI must be
 * called to supply the root pane container and file system, after which Load lists the roots and
 * opens the starting folder.
 */
package com.syrorio.shelp.mdupload.fs;

import aurelienribon.slidinglayout.SLTransition;

import bcutil.BCUtil;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.RAClient;
import com.syrorio.shelp.tech.gstarted.MonitoringOnlyUtil;
import com.syrorio.shelp.util.EasyDateTimeFormatter;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import utils.ostools.OS;
import utils.progtools.ExceptionNameStripper;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.PrintingUtil;
import utils.progtools.Sizes;
import utils.swing.SafeJFileChooser;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHJTable;
import utils.swing.components.animated.arrow.ArrowOverlayIcon;
import utils.swing.components.path.PathBar;
import utils.swing.components.path.PathBarListener;
import utils.swing.components.path.elements.FilePathElement;
import utils.swing.components.path.elements.PathElement;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.ScalingUtil;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.dnd.FileDropListener;
import utils.swing.dnd.FileTransferable;
import utils.swing.dnd.TableFileDropListener;
import utils.swing.dnd.TextDropListener;
import utils.swing.dnd.awt.DragAndDropHandler;
import utils.swing.dnd.awt.DropStatusListener;
import utils.swing.dnd.swing.DndTransferHandler;
import utils.swing.formatters.DataSizeFormatter;
import utils.swing.icons.SystemIconUtil;
import utils.swing.images.ImageHelper;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.HierarchyPanel;
import utils.swing.layout.VariableLinePanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;
import utils.switches.Switches;

public class FSPane2 extends BorderPanel implements ActionListener,TableFileDropListener
{
	/**
	 * When true, the constructor puts the table and queue in a HierarchyPanel split; otherwise the
	 * queue sits on the east edge beside the table.
	 */
	private boolean USE_SPLIT_PANE=false;
	
	/**
	 * Runs the directory listings that setDirAttempt hands off from the event dispatch thread, so
	 * listing a folder does not block the UI.
	 */
	private OnDemandThreadPool requestThreadPool=new OnDemandThreadPool("FSPaneThreadPool",1,1,5);
	/**
	 * Runs the Load jobs queued by initUI; the constructor turns on setDumpOldJobsOnBufferMaxed
	 * for it.
	 */
	private OnDemandThreadPool fsConfigFetcher=new OnDemandThreadPool("FSPaneFetcher",5,5,5);
	
	/**
	 * Every listing, rename, delete and transfer goes through this; upgradeFS may swap it for an
	 * upgraded instance.
	 */
	private GenericFS fs;
	/**
	 * Optional; when null, no upgrade is attempted and amDirect reports false.
	 */
	private FsAutoUpgrade fsUpgrader;
	
	/**
	 * When set, Uploader shows MonitoringOnlyUtil's disallowed popup and uploads nothing.
	 */
	private boolean monitoringOnly=false;
	/**
	 * Read by initTable to decide whether table rows can be dragged; the constructor's own
	 * readOnly argument governs the buttons and drop handlers.
	 */
	private boolean readOnly=false;
		
	private final JPanel qbuttons;
	private final JScrollPane tableScrollPane;
	private SHJTable table;
	/**
	 * Backing list of the rows on screen; setDirAttempt and showVolumes replace its whole contents
	 * in one batch.
	 */
	private SimpleList<GFile> slist;
	private FilterWrapper wrapper;
	/**
	 * Transparent layer over the table that paints the upload prompt while showTableDrop is set.
	 */
	private final JPanel overlay;
	private final GbPanel buttonBar;
	private final PathBar pathBar=new PathBar(false);
	private final JPanel buttonsPanel;
	private final JToggleButton showqueue;
	private final JButton rename;
	private final JButton delete;
	private final JButton newfolder;
	
	/**
	 * Only consulted when Switches.SH_fspaneZipButton is on: selected means a queue drop downloads
	 * as zip (option 1), otherwise as plain files (option 0).
	 */
	private final JToggleButton dozip;
	
	/**
	 * Holds the queue and its overlay; it stays hidden until the showqueue toggle is selected.
	 */
	private final JLayeredPane qLayeredPane;
	
	private final JPanel queueOverlay;
	private final NoContentsInfoPanel noContentsInfoPanel;
	private final JScrollPane queueScrollPane;
	/**
	 * Holds one TransferBlock per active or finished transfer; refreshQueue must follow every add
	 * or remove so the placeholder panel stays in step.
	 */
	private final VariableLinePanel queuePanel;
	
	/**
	 * Parent for the glass dialogs; set by initUI, so dialogs opened before that get a null
	 * parent.
	 */
	private RootPaneContainer rpc;
	
	/**
	 * When set, the next Load calls upgradeFS right after listing instead of waiting for the first
	 * transfer.
	 */
	private boolean requestImmediateFsUpgrade=false;
	/**
	 * When set, folder-type transfer blocks pick one of two overlaid icons based on amSecure at
	 * the moment the block is built.
	 */
	private boolean showSecureIcons=false;
	
	public void setShowSecureIcons(boolean b)
	{
		this.showSecureIcons=b;
	}
		
	/**
	 * Static, so once set it affects every pane: folder-type transfer blocks use the larger folder
	 * icon and ignore showSecureIcons.
	 */
	private static boolean useLargerScale=false;
	public static void useLargerScale()
	{
		useLargerScale=true;
	}
	
	public boolean amSecure()
	{
		// Only an RAClient reports its own security; any other file system counts as secure.
		if (fs instanceof RAClient) return ((RAClient)fs).isSecure();
		return true;
	}
	
	public boolean amDirect()
	{
		if (fsUpgrader==null) return false;
		return fsUpgrader.amDirect();
	}
	
	/**
	 * Only swaps the reference; the table keeps the old listing until the next setDir or Load.
	 */
	public void setFS(GenericFS fs)
	{
		this.fs=fs;
	}
	
	/**
	 * Called on transfer threads before each download or upload and by Load on request; a null
	 * result from the upgrader keeps the current fs.
	 */
	private void upgradeFS()
	{
		if (fsUpgrader!=null)
		{
			GenericFS upgraded=fsUpgrader.upgradeIfPossible(fs);
			if (upgraded!=null)
			{
				System.out.println("[FSPane] Upgraded FS to "+upgraded);
				this.fs=upgraded;
			}
		}
	}
	
	public String isTransferring()
	{
		// Collects direct children and their own children, so a TransferBlock placed inside one
		// JPanel wrapper is still found; deeper nesting is not searched.
		ArrayList<Component> comps=new ArrayList<Component>();
		Component[] list=queuePanel.getComponents();
		for (Component c:list)
		{
			comps.add(c);
			if (c instanceof JPanel)
			{
				Component[] list2=((JPanel)c).getComponents();
				for (Component cc:list2)
				{
					comps.add(cc);
				}
			}
		}
		
		for (Component comp:comps)
		{
			// A failure while reading one component is swallowed and the scan moves on to the
			// next.
			try
			{
				if (comp instanceof TransferBlock)
				{
					TransferBlock block=(TransferBlock)comp;
					if (block.isTransferring()) return block.transfer.getText()+" "+block.name.getText();
				}
			} catch (Exception x)
			{
				
			}
		}
		return null;
	}
	
	/**
	 * Only takes effect for a Load that checks the flag after this call.
	 */
	public void requestImmediateFsUpgrade()
	{
		requestImmediateFsUpgrade=true;
	}
	
	/**
	 * Receives text dropped on the queue and acts only when it equals this pane's SELECTED_DROP
	 * tag, which is what the table exports when its rows are dragged.
	 */
	private class QueueDropListener implements TextDropListener
	{
		public void textDropped(String s)
		{
			if (s.equals(SELECTED_DROP))
			{
				System.out.println("[FSPane] Adding selected files to queue");
				GFile[] all=getSelectedFiles();
				
				// The sync choice is offered only for a single selected folder; all[0] is read
				// unguarded because the table export that yields SELECTED_DROP starts only when a
				// row is selected.
				boolean showSync=true;
				if (all.length>1) showSync=false;
				if (!all[0].dir) showSync=false;
				
				int option;
				// The returned index doubles as dl_type: 0 plain files, 1 zip, 2 sync, matching
				// the branches in PackageDownload.run and the icons in TransferBlock.
				if (Switches.SH_fspaneZipButton)
				{
					if (dozip.isSelected()) option=1;
					else option=0;
				} else  {
					String[] options;
					if (showSync) options=new String[]{Language.get("DOWNLOAD_AS_FILES"),Language.get("DOWNLOAD_AS_ZIP"),Language.get("DOWNLOAD_AS_SYNC")};
					else options=new String[]{Language.get("DOWNLOAD_AS_FILES"),Language.get("DOWNLOAD_AS_ZIP")};
					option=SHGlassOptionPane.showChoiceConfirmDialog(rpc,Language.get("FSPANE_PACKAGE_MESSAGE"),Language.get("FSPANE_PACKAGE_TITLE"),ImageLoader.getImageIcon("images/svg/dialogs/question.svg,48"),options);
				}
				// The download runs on its own thread; PackageDownload.run adds the block to the
				// queue through invokeLater.
				new Thread(new PackageDownload(all,option)).start();
			}
		}
	}
	
	/**
	 * JTable.getSelectedRow gives the first selected row, so a multi-selection yields only that
	 * row's path.
	 */
	public String getSelectedFileOrFolder(boolean acceptCurrentFolderIfNoSelection)
	{
		if (table.getSelectedRow()!=-1)
		{
			GFile gfile=slist.get(table.getSelectedRow());
			return gfile.path();
		}
		if (acceptCurrentFolderIfNoSelection) return getCurrentFolder();
		return null;
	}
	
	/**
	 * Reads the path bar's folder, which can differ from cdir while a listing is still pending.
	 */
	private String getCurrentFolder()
	{
		return pathBar.getCurrentFolder().getRemotePath();
	}

	/**
	 * Shows the faded icon under an ArrowOverlayIcon while a transfer runs; hideProgress swaps in
	 * the full icon.
	 */
	class DownloadPanel extends BorderPanel
	{
		final ArrowOverlayIcon progressBar;
		private final JLabel iconLabel;
		
		private final Icon icon;
		private final Icon fadedIcon;
		
		public DownloadPanel(Icon icon,Icon fadedIcon)
		{
			this.icon=icon;
			this.fadedIcon=fadedIcon;
			progressBar=new ArrowOverlayIcon(fadedIcon);
			progressBar.setDrawerColor(Color.white);
			progressBar.setArrowOffsets(0,QuaneVikLookAndFeel.scale(3));
			iconLabel=new JLabel(progressBar);
			addCenter(iconLabel);
		}
		public void hideProgress()
		{
			iconLabel.setIcon(icon);
		}
	}
	
	/**
	 * One queue row: icon, file name, transfer label and a remove icon. The transfer label's text
	 * doubles as the busy flag read by isTransferring.
	 */
	class TransferBlock extends BorderPanel
	{		
		JLabel name;
		DownloadPanel downloadPanel;
		
		JLabel transfer;
		JLabel remove;
		final TransferBlockListener listener;
		
		/**
		 * Earliest time of the next label update; it throttles updates from fast progress
		 * callbacks.
		 */
		long nextRepaint=System.currentTimeMillis();
		
		void hideProgress()
		{
			transfer.setText("");
			downloadPanel.hideProgress();
		}
		
		/**
		 * True from construction, where the label reads the translated "comparing" text, until
		 * hideProgress empties the label.
		 */
		public boolean isTransferring()
		{
			return transfer.getText().length()>0;
		}
		
		long lastRevalidate=0;
		public void setTransferredBytes(long bytes)
		{
			 // Updates the label at most once every 50 ms and revalidates at most once a second;
			 // the rest of the progress calls are dropped.
			 if (System.currentTimeMillis()>nextRepaint)
			 {
				nextRepaint=System.currentTimeMillis()+50;

				// Integer division, so anything under one megabyte shows as 0 MB.
				transfer.setText((bytes/Sizes.ONE_MEGABYTE)+" MB");
				if (System.currentTimeMillis()-lastRevalidate>1000)
				{
					revalidate();
					lastRevalidate=System.currentTimeMillis();
				}
				repaint();
			}
		}
		
		public void setName(String filename)
		{
			name.setText(filename);
			name.setToolTipText(filename);
			repaint();
		}
		
		public TransferBlock(TransferBlockListener listener,String filename,int dl_type)
		{
			this.listener=listener;
			System.out.println("[FSPane] New package download : "+filename);
			Icon icon;
			Icon fadedIcon;
			// dl_type picks the icon: 0 folder, 1 zip, 2 sync; any other value is logged and
			// leaves both icons null.
			if (dl_type==0)
			{
				if (useLargerScale)
				{
					icon=ImageLoader.getImageIcon("images/svg/files-folders/folder.svg,38");
					fadedIcon=ImageLoader.getImageIconLighter("images/svg/files-folders/folder.svg,38");
				} else {
					if (!showSecureIcons)
					{
						icon=ImageLoader.getImageIcon("images/svg/files-folders/folder.svg,32");
						fadedIcon=ImageLoader.getImageIconLighter("images/svg/files-folders/folder.svg,32");
					} else if (amSecure())
					{
						icon=ImageLoader.getImageIcon("O[images/svg/files-folders/folder.svg,32 | images/svg/general/shield.svg,12]");
						fadedIcon=ImageLoader.getImageIconLighter("O[images/svg/files-folders/folder.svg,32 | images/svg/general/shield.svg,12]");
					} else {
						icon=ImageLoader.getImageIcon("O[images/svg/files-folders/folder.svg,32 | images/svg/general/plainfile.svg,12]");
						fadedIcon=ImageLoader.getImageIconLighter("O[images/svg/files-folders/folder.svg,32 | images/svg/general/plainfile.svg,12]");
					}
				}
			} else if (dl_type==1)
			{
				icon=ImageLoader.getImageIcon("images/svg/files-folders/zip.svg,32");
				fadedIcon=ImageLoader.getImageIconLighter("images/svg/files-folders/zip.svg,32");
			} else if (dl_type==2)
			{
				icon=ImageLoader.getImageIcon("images/svg/files-folders/sync-files.svg,32");
				fadedIcon=ImageLoader.getImageIconLighter("images/svg/files-folders/sync-files.svg,32");
			} else {
				System.out.println("[FSPane] Unknown download type : "+dl_type);
				icon=null;
				fadedIcon=null;
			}
			
			transfer=new JLabel(Language.get("COMPARING").toLowerCase());
			transfer.setHorizontalAlignment(SwingConstants.CENTER);
			transfer.setFont(SHStyle.smallFont);
			transfer.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			
			remove=new JLabel();
			remove.setVisible(false);
			remove.setIcon(ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
			// Pressing the remove icon asks the owning upload or download to cancel and leave the
			// queue.
			remove.addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
					listener.cancelAndRemove();
				}
			});
			
			name=new JLabel(filename);
			name.setToolTipText(filename);
			name.setHorizontalAlignment(SwingConstants.LEFT);		
			name.setFont(SHStyle.smallFont);
			// A tiny preferred size keeps long names from widening the block; the center slot
			// still stretches the label to the remaining width, and the tooltip carries the full
			// name.
			name.setPreferredSize(new Dimension(10,10));
		
			downloadPanel=new DownloadPanel(icon,fadedIcon);
			
			setBorder(SHBorderFactory.createEmptyBorder(0,0,0,5));
			Border leftBorder=SHBorderFactory.createEmptyBorder(5,5,5,0);
			downloadPanel.setBorder(leftBorder);
			remove.setBorder(leftBorder);
			
			addWest(downloadPanel);
			addEast(remove);
			BorderPanel inner=new BorderPanel();
			inner.addCenter(name);
			inner.addEast(transfer);
			addCenter(inner);
			
			name.setBorder(leftBorder);
			transfer.setBorder(leftBorder);
			// Moving over the block reveals its remove icon; the AWT listener from
			// initAWTEventListener hides it again when another block is entered.
			addMouseMotionListener(new MouseMotionListener()
			{
				public void mouseDragged(MouseEvent e)
				{
				}
				public void mouseMoved(MouseEvent e)
				{
					if (!remove.isVisible()) showRemoveIcon();
				}
			});
		}
		
		private void showRemoveIcon()
		{
			remove.setVisible(true);
			repaint();
		}
		
		private void hideRemoveIcon()
		{
			remove.setVisible(false);
			repaint();
		}
		
		/**
		 * Registered on the name label as well, because the label receives its own mouse events
		 * and a drag starting on the text would otherwise go unseen.
		 */
		public void setDragStateListener(MouseDragStateListener listener)
		{
			addMouseMotionListener(listener);
			addMouseListener(listener);
			name.addMouseMotionListener(listener);
			name.addMouseListener(listener);			
		}
	}
	
	/**
	 * Queue entry for uploads and cross copies; its constructor adds a folder-type block to the
	 * queue at once and refreshes it.
	 */
	class PackageUpload implements FSProgress,TransferBlockListener
	{
		TransferBlock transferBlock;
		boolean cancelled=false;
		long totalBytes;
		
		public PackageUpload(String filename)
		{
			transferBlock=new TransferBlock(this,filename,0);
			queuePanel.add(transferBlock);
			refreshQueue();
		}
		
		public void setName(String filename)
		{
			transferBlock.setName(filename);
		}
		
		public boolean isCancelled()
		{
			return cancelled;
		}

		public void removeFromQueue()
		{
			queuePanel.remove(transferBlock);
			refreshQueue();
		}
		
		public void transferredBytes(long bytes) throws FSTransferCancelled
		{
			// A value of -1 marks a finished cross copy: the entry leaves the queue and cdir is
			// re-listed on the event dispatch thread, which passes the listing on to the pool.
			if (bytes==-1)
			{
				System.out.println("[PackageUpload] Cross copy finished, removing");
				SwingUtilities.invokeLater(new Runnable(){
					public void run()
					{
						removeFromQueue();
						try
						{
							setDir(cdir,false);
							repaint();
						} catch (Exception x)
						{
							x.printStackTrace();
						}
					}
				});
				return;
			}
			
			// Throwing here aborts the transfer inside the file system call; otherwise the byte
			// counts are deltas summed into totalBytes.
			if (isCancelled()) throw new FSTransferCancelled();
			totalBytes+=bytes;
			transferBlock.setTransferredBytes(totalBytes);
		}
		
		/**
		 * The block leaves the queue at once, but the transfer stops only at its next progress
		 * callback, when the cancelled flag makes it throw.
		 */
		public void cancelAndRemove()
		{
			removeFromQueue();
			cancelled=true;
		}
	}
	
	/**
	 * Besides repainting, switches noContentsInfoPanel between its placeholder and the queue list
	 * depending on whether any block remains.
	 */
	private void refreshQueue()
	{
		queuePanel.revalidate();
		queuePanel.repaint();
		queueScrollPane.repaint();
		noContentsInfoPanel.setHasContents(queuePanel.getContainedComponentCount()>0);
	}
	
	/**
	 * Downloads the selection in the background; once finished, the same object serves as the
	 * block's TransferHandler, exporting readyFiles when the block is dragged out.
	 */
	class PackageDownload extends TransferHandler implements Runnable,FSProgress,TransferBlockListener
	{
		final int dl_type;
		TransferBlock block;
		final GFile[] all;
		boolean cancelled=false;
		
		public PackageDownload(GFile[] all,int dl_type)
		{		
			// SH_noZipDownload forces plain file downloads whatever was chosen.
			if (Switches.SH_noZipDownload) dl_type=0;
			this.dl_type=dl_type;
			this.all=all;
			// The block is titled after the first selected file even when several are downloaded.
			block=new TransferBlock(this,all[0].name,dl_type);
			
			for (int i=0;i<all.length;i++)
			{
				System.out.println("[FSPane] Downloading "+(i+1)+"/"+all.length+" : "+all[i].path()+" using "+fs);
			}
		}
		
		public boolean isCancelled()
		{
			return cancelled;
		}
				
		/**
		 * Local results handed to FileTransferable when the finished block is dragged out.
		 */
		final ArrayList<File> readyFiles=new ArrayList<File>();
		long totalBytes;
		
		public void run()
		{
			SwingUtilities.invokeLater(new Runnable(){
				public void run()
				{
					queuePanel.add(block);
					refreshQueue();
				}
			});
			
			// Upgrade happens on this worker thread before any bytes move, so the transfer uses
			// the upgraded fs when one is available.
			upgradeFS();
			
			File sample=null;
			try
			{
				if (dl_type==0) //let's download the files
				{
					// Creating a temp file, deleting it and making a directory with the same name
					// yields a fresh directory with a unique name.
					File temp=File.createTempFile("FsPaneFilesDL","fspane");
					temp.delete();
					temp.mkdirs();
					
					boolean retry=true;
					// A cancellation ends the loop without retrying; any other failure asks
					// fslistener, and a true answer restarts the whole selection from its first
					// file.
					while (retry)
					{
						retry=false;
						try
						{
							for (GFile gf:all)
							{
								File local=downloadToDir(temp,gf,this);
								System.out.println("[FSPane] Locally downloaded file is "+local+" from "+fs);
								readyFiles.add(local);
								if (sample==null) sample=local;
							}
						} catch (FSTransferCancelled x)
						{
							System.out.println("[FSPane] Download cancelled");
						} catch (Exception x)
						{
							x.printStackTrace();
							System.out.println("[FSPane] Download FAILED: "+x);
							if (fslistener!=null) retry=fslistener.transferFailed(all[0].name,ExceptionNameStripper.toFriendly(x));
							if (retry) System.out.println("[FSPane] Download will RETRY");
							else System.out.println("[FSPane] Download will NOT retry");
						}						
					}
					
				} else if (dl_type==1) //zip them
				{
					File temp=File.createTempFile("FsPaneZippedDL","fspane");
					temp.delete();
					temp.mkdirs();
					
					// The pattern yyyy-MM-dd-HH-mm-ss keeps successive archive names distinct down
					// to the second.
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
					File zip=new File(temp,"Downloaded-"+sdf.format(new Date())+".zip");
					ZipOutputStream zout=new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
					
					readyFiles.add(zip);
					sample=zip;
					
					for (GFile gf:all) new File(temp,gf.name);
					zout.finish();
					zout.close();
				} else if (dl_type==2) //let the user pick where to sync
				{
					// Sync asks for a local target and starts an FSSync between it and the first
					// selected folder; the sync is not awaited and sample stays null.
					File file=SafeJFileChooser.pickFile(buttonBar);
					if (file!=null)
					{
						LocalFS lfs=new LocalFS();
						GFile locfile=LocalFS.getFile(file);
						
						FSSync sync=new FSSync(lfs,locfile,fs,all[0]);
						sync.start();
					}
				}
			} catch (Exception x)
			{
				x.printStackTrace();
			}
			// Runs after every branch, including failures, so the block always stops showing
			// progress and becomes draggable.
			block.hideProgress();
			block.repaint();
			block.setTransferHandler(this);
			
			// The first drag on the block sets dragFromQueueInProgress and starts a MOVE export
			// through the block's transfer handler.
			MouseDragStateListener listener=new MouseDragStateListener()
			{
				protected void startedDrag(MouseEvent e)
				{
					System.out.println("[FSPane] Detected drag from queue");
					dragFromQueueInProgress=true;
					block.getTransferHandler().exportAsDrag(block,e,TransferHandler.MOVE);
				}
				protected void finishedDrag()
				{
					dragFromQueueInProgress=false;
				}
			};
			block.setDragStateListener(listener);
			
			// Keeps the block queued, polling every 500 ms, until the sample file no longer
			// exists; when sample is null (sync, or nothing downloaded) the block is removed right
			// away.
			while (sample!=null && sample.exists())
			{
				try
				{
					Thread.sleep(500);
				} catch (Exception x)
				{
				}
			}
			queuePanel.remove(block);
			refreshQueue();
		}
	
		/**
		 * Only MOVE is offered, matching the MOVE export started by the drag listener.
		 */
		public int getSourceActions(JComponent c)
		{
			return MOVE;
		}
		
		public Transferable createTransferable(JComponent c)
		{
			return new FileTransferable(readyFiles);
		}
		
		/**
		 * Clears the flag even when the export is cancelled, so the overlays go back to normal.
		 */
		public void exportDone(JComponent c,Transferable t,int action)
		{
			dragFromQueueInProgress=false;
		}
		
		public void transferredBytes(long bytes) throws FSTransferCancelled
		{
			// Checked before counting, so a cancelled download throws at its next callback; bytes
			// arrive as deltas and are summed.
			if (isCancelled()) throw new FSTransferCancelled();
			totalBytes+=bytes;
			block.setTransferredBytes(totalBytes);
		}
		
		public void cancelAndRemove()
		{
			queuePanel.remove(block);
			refreshQueue();
			cancelled=true;
		}
	}
	
	/**
	 * Turns raw mouse events into one startedDrag per drag, on the first mouseDragged, and one
	 * finishedDrag on the next press, release or click after a drag.
	 */
	abstract class MouseDragStateListener implements MouseMotionListener,MouseListener
	{
		boolean amDragging=false;
		
		protected abstract void startedDrag(MouseEvent e);
		protected abstract void finishedDrag();
		
		public void mouseClicked(MouseEvent e)
		{
			if (amDragging) finishedDrag();
			amDragging=false;
		}
		public void mousePressed(MouseEvent e)
		{
			if (amDragging) finishedDrag();
			amDragging=false;
		}
		public void mouseReleased(MouseEvent e)
		{
			if (amDragging) finishedDrag();
			amDragging=false;
		}
		public void mouseEntered(MouseEvent e)
		{
		}
		public void mouseExited(MouseEvent e)
		{
			// Leaving the block also clears the table's upload overlay.
			hideTableDrop();
		}
		
		public void mouseDragged(MouseEvent e)
		{
			if (!amDragging) startedDrag(e);
			amDragging=true;
		}
		public void mouseMoved(MouseEvent e)
		{
		}
	}
	
	/**
	 * Takes the file system explicitly; downloadToDir instead reads the fs field at the moment it
	 * is called.
	 */
	private void uploadToDir(GenericFS curfs,File local,GFile dir,FSProgress progress) throws IOException
	{
		curfs.uploadIntoDir(local,dir,progress);
	}
	
	private File downloadToDir(File localDir,GFile remote,FSProgress progress) throws IOException
	{
		return fs.downloadIntoDir(localDir,remote,progress);
	}
		
	/**
	 * Read by the overlay painters: a drag from the table shows the download prompt over the queue
	 * and suppresses the upload prompt over the table.
	 */
	private boolean dragFromQueueInProgress=false;
	private boolean dragFromTableInProgress=false;
	
	/**
	 * Presses and releases on the table's scroll pane call dragCancelled, an empty hook in this
	 * class.
	 */
	private class DragMouseListener implements MouseListener
	{
		public void mouseExited(MouseEvent e){}
		public void mouseClicked(MouseEvent e){}
		public void mouseEntered(MouseEvent e){}
		public void mousePressed(MouseEvent e)
		{
			dragCancelled();
		}
		public void mouseReleased(MouseEvent e)
		{
			dragCancelled();
		}
	}
	
	private class TableMouseListener implements MouseListener
	{
		public TableMouseListener()
		{
		}
		
		public void mouseExited(MouseEvent e) {}
		public void mouseClicked(MouseEvent e)
		{
			// Only a plain double click with no shift or control counts; on a folder row it moves
			// the path bar and lists the folder as a user action, while file rows are ignored.
			if (e.getClickCount()>1 && !e.isShiftDown() && !e.isControlDown())
			{
				GFile gfile=slist.get(table.getSelectedRow());
				if (gfile.dir)
				{
					pathBar.setCurrentFolder(new File(gfile.path()));
					try
					{
						// Listing failures are already handled by setDir's retry loop; anything
						// else that escapes is dropped.
						setDir(gfile,true);
					} catch (Exception x)
					{
					}
				}
			}
		}
		public void mouseEntered(MouseEvent e) {}
		public void mousePressed(MouseEvent e) {}
		public void mouseReleased(MouseEvent e) {}
	}
	
	public GFile getCurrentDir()
	{
		// Set at the start of each listing attempt, so it may name a folder whose listing failed.
		return cdir;
	}

	private void initUI(RootPaneContainer rpc,GenericFS fs)
	{
		// No starting folder and no upgrader: Load opens the primary drive.
		initUI(rpc,fs,null,null);
	}
	
	public void initUI(RootPaneContainer rpc,GenericFS fs,GFile dir,FsAutoUpgrade fsUpgrader)
	{
		this.rpc=rpc;
		this.fs=fs;
		this.fsUpgrader=fsUpgrader;
		// The roots and the first listing load on the fetcher pool; a null dir opens the primary
		// drive.
		fsConfigFetcher.runAsync(new Load(dir));
	}
	
	public void useTallRows()
	{
		// Default height is 20 scaled pixels; this raises it to 24.
		table.setRowHeight(QuaneVikLookAndFeel.scale(24));
	}
	
	/**
	 * When set, the size column shows plain megabytes, with one decimal below 10, instead of
	 * DataSizeFormatter's output.
	 */
	boolean formatAsMB=false;
	/**
	 * Optional; asked whether to retry failed listings and transfers, and told about
	 * user-initiated directory changes.
	 */
	FSPaneListener fslistener;
	
	public void formatAsMB()
	{
		formatAsMB=true;
	}
	
	public void setMonitoringOnly(boolean mon)
	{
		this.monitoringOnly=mon;
	}
	
	public void setReadOnly(boolean ro)
	{
		this.readOnly=ro;
	}
		
	public FSPane2()
	{
		this(false);
	}
	
	public FSPane2(boolean readOnly)
	{
		this(readOnly,null);
	}
	
	public FSPane2(boolean readOnly,FSPaneListener fslistener)
	{
		// The table is built first because the renderers, transfer handlers and drop handler wired
		// later all attach to it.
		this.fslistener=fslistener;
		
		fsConfigFetcher.setDumpOldJobsOnBufferMaxed(true);
		
		buttonBar=new GbPanel();
		initTable();
		
		buttonsPanel=new JPanel();
		buttonsPanel.setLayout(new ScaledFlowLayout(FlowLayout.RIGHT));
		qbuttons=new JPanel();
		qbuttons.setLayout(new ScaledFlowLayout(FlowLayout.RIGHT));
		
		queuePanel=new VariableLinePanel(0,false,true);
		queuePanel.setGridSpacing(new ScaledInsets(5,5,0,5));
		queuePanel.setBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
		
		noContentsInfoPanel=new NoContentsInfoPanel(Language.get("FSPANE2_DOWNLOAD"),ImageLoader.getImageIcon("images/svg/computing/download-light.svg,48"),false,false);
		queueScrollPane=new JScrollPane(queuePanel);
		queueScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		queueScrollPane.setBorder(SHBorderFactory.createMatteBorder(1,1,0,0,SHStyle.BORDER_COLOR));
		noContentsInfoPanel.setContentsPanel(queueScrollPane);
		
		// Paints the download prompt over the queue only while a table drag is in progress and the
		// queue already has blocks; an empty queue shows noContentsInfoPanel's icon instead, which
		// createTransferable swaps.
		queueOverlay=new JPanel(){
			public void paintComponent(Graphics g)
			{
				Graphics2D g2=(Graphics2D)g;
				g2.setRenderingHints(ImageHelper.getQualityRenderingHints());
				if (queuePanel.getContainedComponentCount()>0 && dragFromTableInProgress)
				{
					// The red channel of the darker panel colour serves as a gray level, and alpha
					// 180 lets the list show through the tint.
					int gg=SHStyle.PANEL_BACKGROUND_DARKER.getRed();
					g.setColor(new Color(gg,gg,gg,180));
					g.fillRect(0,0,getWidth(),getHeight());
					
					g.setColor(SHStyle.EXAMPLE_TEXT_COLOR);
					g.setFont(SHStyle.largeFont);
					String message=Language.get("FSPANE2_DOWNLOAD");
					int sw=g.getFontMetrics().stringWidth(message);
					// Centered horizontally; the baseline sits at the vertical middle, so the text
					// lies slightly above center.
					g.drawString(message,getWidth()/2-sw/2,getHeight()/2);
				}
			}
		};
		queueOverlay.setOpaque(false);
		qLayeredPane=new JLayeredPane()
		{
			public Dimension getPreferredSize()
			{
				Dimension d=super.getPreferredSize();
				// Keeps the queue at a fixed scaled width of 250 whatever its contents prefer.
				d.width=QuaneVikLookAndFeel.scale(250);
				return d;
			}
		};
		// Stretches every layer to the full pane so the overlay covers the content exactly.
		qLayeredPane.setLayout(new FillLayeredPaneLayout());
		qLayeredPane.add(noContentsInfoPanel,0);
		qLayeredPane.add(queueOverlay,JLayeredPane.POPUP_LAYER);
		qLayeredPane.setVisible(false);
		
		rename=new JButton(ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
		delete=new JButton(ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
		newfolder=new JButton(ImageLoader.getImageIcon("images/svg/files-folders/folder.svg,16"));
		showqueue=new JToggleButton(ImageLoader.getImageIcon("images/svg/computing/download.svg,16"));
		dozip=new JToggleButton(ImageLoader.getImageIcon("images/svg/files-folders/zip.svg,16"));
		
		rename.setToolTipText(Language.get("TT_RENAME_FILE_REMOTE"));
		delete.setToolTipText(Language.get("CONFIRM_DELETE_REMOTE_TITLE"));
		newfolder.setToolTipText(Language.get("TT_NEW_FOLDER_REMOTE"));
		dozip.setToolTipText(Language.get("TT_ZIP_REMOTE"));
		
		// In read-only mode the buttons are built and get their listeners but are never shown.
		if (!readOnly)
		{
			buttonsPanel.add(rename);
			buttonsPanel.add(delete);
			buttonsPanel.add(newfolder);
			// The zip toggle appears only when the zip button switch is on and zip downloads are
			// not disabled.
			if (Switches.SH_fspaneZipButton && !Switches.SH_noZipDownload) buttonsPanel.add(dozip);
			buttonsPanel.add(showqueue);
		}
	
		buttonsPanel.revalidate();
		qbuttons.setPreferredSize(new Dimension(buttonsPanel.getPreferredSize()));
	
		tableScrollPane=new JScrollPane(table);
		tableScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		tableScrollPane.setBorder(SHBorderFactory.createEmptyBorder());
		
		overlay=new JPanel(){
			public void paintComponent(Graphics g)
			{
				Graphics2D g2=(Graphics2D)g;
				g2.setRenderingHints(ImageHelper.getQualityRenderingHints());
				// The upload prompt is suppressed while the drag started from this table, so
				// dragging rows toward the queue does not offer an upload onto the table itself.
				if (showTableDrop && !dragFromTableInProgress)
				{
					int gg=SHStyle.PANEL_BACKGROUND_DARKER.getRed();
					g.setColor(new Color(gg,gg,gg,180));
					g.fillRect(0,0,getWidth(),getHeight());
					
					g.setColor(SHStyle.EXAMPLE_TEXT_COLOR);
					g.setFont(SHStyle.largeFont);
					String message=Language.get("FSPANE_UPLOAD");
					int sw=g.getFontMetrics().stringWidth(message);
					g.drawString(message,getWidth()/2-sw/2,getHeight()/2);
				}
			}
		};
		overlay.setOpaque(false);
		JLayeredPane layeredPane=new JLayeredPane();
		layeredPane.setLayout(new FillLayeredPaneLayout());
		layeredPane.add(tableScrollPane,0);
		layeredPane.add(overlay,JLayeredPane.POPUP_LAYER);
		
		buttonBar.add(pathBar.getRootComponent(),0,0,1,1,1,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
		buttonBar.add(buttonsPanel,1,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
		
		addNorth(buttonBar);
		
		if (USE_SPLIT_PANE)
		{
			HierarchyPanel split=new HierarchyPanel();
			split.getHierarchyPanel().setLayout(new GridLayout(1,1));
			split.getHierarchyPanel().add(layeredPane);
			split.getContentsPanel().setLayout(new GridLayout(1,1));
			split.getContentsPanel().add(qLayeredPane);
			split.setDetailsPanelVisible(false);
			split.setContentsPanelVisible(true);
			split.setHierarchyPanelVisible(true);
			split.setDividerLocations(QuaneVikLookAndFeel.scale(500),0);
			addCenter(split.getRootComponent());
		} else {
			addEast(qLayeredPane);
			addCenter(layeredPane);
		}
		
		// A FilePathElement lists that folder as a user action; any other element shows the volume
		// list built from roots.
		pathBar.addPathBarListener(new PathBarListener()
		{
			public void selectedPathElement(PathBar source,PathElement element)
			{
				if (element instanceof FilePathElement)
				{
					FilePathElement fileElement=(FilePathElement)element;
					File targetFile=fileElement.getFile();
					System.out.println("[FSPane] Switching to "+targetFile+" ("+targetFile.getPath()+")");
					try
					{
						setDir(new GFile(targetFile.getPath(),targetFile.getName(),0,0,true,false),true);
					} catch (Exception x)
					{
						x.printStackTrace();
					}
				} else {
					showVolumes();
				}
			}
			public void setShowHiddenFiles(PathBar source,boolean showingHiddenFiles){}
			public String resolveEnvironmental(String variableString,PathBar source)
			{
				return null;
			}
		});
	
		FSRenderer renderer=new FSRenderer();
		table.setDefaultRenderer(Object.class,renderer);
		table.setDefaultRenderer(Boolean.class,renderer);
		table.setDefaultRenderer(GFile.class,renderer);
		table.setDefaultRenderer(Long.class,renderer);
		
		if (!readOnly)
		{
			// Dragging table rows exports only the SELECTED_DROP tag, not file data; the queue's
			// drop handler recognises the tag and reads the actual selection from the table.
			table.setTransferHandler(new TransferHandler()
			{
				public int getSourceActions(JComponent c)
				{
					return COPY_OR_MOVE;
				}
				
				public Transferable createTransferable(JComponent c)
				{
					int row=table.getSelectedRow();
					if (row!=-1)
					{
						Transferable src=new StringSelection(getValueForRow(row));
						
						dragStarted();
						
						// Set before the queue opens so its overlay paints the download prompt
						// during this drag.
						dragFromTableInProgress=true;
						noContentsInfoPanel.setIcon(ImageLoader.getImageIcon("images/svg/computing/download.svg,48"));
						noContentsInfoPanel.repaint();
						queueOverlay.repaint();
						showQueue();
						return src;
					}
					return null;
				}
				protected void exportDone(JComponent source,Transferable data,int action)
				{
					dragFromTableInProgress=false;
					noContentsInfoPanel.setIcon(ImageLoader.getImageIcon("images/svg/computing/download-light.svg,48"));
					noContentsInfoPanel.repaint();
					queueOverlay.repaint();
				}
			});
		
			tableScrollPane.addMouseListener(new DragMouseListener());
			
			// Accepts any text flavour and passes it to DndTransferHandler, which calls
			// QueueDropListener; the tag check happens there.
			TransferHandler transferHandler=new TransferHandler()
			{
				final DndTransferHandler handler=new DndTransferHandler(new QueueDropListener());
				
				public int getSourceActions(JComponent c)
				{
					return COPY_OR_MOVE;
				}
				
				public boolean canImport(JComponent comp,DataFlavor[] transferFlavors)
				{
					for (DataFlavor flavor:transferFlavors)
					{
						if (flavor.isFlavorTextType()) return true;
					}
					return false;
				}
				
				public boolean importData(JComponent comp,Transferable tf)
				{
					handler.addListFromDrop(tf);
					return true;
				}
			};
			queuePanel.setTransferHandler(transferHandler);
			noContentsInfoPanel.setTransferHandler(transferHandler);
		}
		
		// Runs with fs still null unless initUI or setFS has run in the meantime, in which case
		// Load lists the roots.
		new Thread(new Load(null)).start();
		
		table.addMouseListener(new TableMouseListener());
		rename.addActionListener(this);
		delete.addActionListener(this);
		newfolder.addActionListener(this);
		showqueue.addActionListener(this);
		
		if (!readOnly)
		{
			// Files dropped from the desktop are uploaded through tableSelectionDropped.
			DragAndDropHandler dh=new DragAndDropHandler(new FileDropListener(){
						public void filesDropped(File[] files)
						{
							ArrayList<File> list=new ArrayList<File>();
							for (File f:files) list.add(f);
							showTableDrop=false;
							overlay.repaint();
							tableSelectionDropped(table,list);
						}
					})
				{
					// A serialized-object flavour carrying a String is a cross-copy drop: a
					// "Pending" upload entry is queued, crossCopy returns the copied file's name
					// or null, and a null drops the entry again.
					public void drop(DropTargetDropEvent dtde)
					{
						DataFlavor[] flavs=dtde.getTransferable().getTransferDataFlavors();
						for (DataFlavor flav:flavs)
						{
							if (flav.isFlavorSerializedObjectType())
							{
								try
								{
									dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
									Object o=dtde.getTransferable().getTransferData(flav);
									if (o instanceof String && crossCopy!=null)
									{
										PackageUpload pkg=new PackageUpload("Pending");
										String filename=crossCopy.crossCopy(""+o,pkg);
										if (filename==null) pkg.removeFromQueue();
										else pkg.setName(filename);
										showQueue();
									}
								} catch (Exception x)
								{
									x.printStackTrace();
								}
							}
						}
						showTableDrop=false;
						FSPane2.this.repaint();
						// The overlay is cleared first, then the base handler processes the drop,
						// including the file drop that reaches filesDropped.
						super.drop(dtde);
					}
				};
			dh.setStatusListener(new DropStatusListener(){
				public void dragEnter()
				{
					showTableDrop=true;
					overlay.repaint();
				}
				public void dragExit()
				{
					showTableDrop=false;
					overlay.repaint();
				}
				// Only sets the flag; the repaint was already done by dragEnter.
				public void dragOver(){
					showTableDrop=true;
				}
			});
			dh.addDragAndDropToComponent(table);
		}
		
		initAWTEventListener();
	}
	
	private void initTable()
	{
		// The renderer treats the first column's value as the GFile itself and the other two as
		// Long values for size and modification time.
		TableStructure ts=TableStructure.createTableStructure(GFile.class,
				new String[]{"","getSize","lastmodified"},new String[]{"",Language.get("FILES_COL_SIZE"),Language.get("FILES_COL_MOD")}
				);
		slist=new SimpleList<GFile>();
		wrapper=new FilterWrapper<GFile>(slist);
		SimpleTableModel slm=new SimpleTableModel(wrapper,ts);
		table=new SHJTable();
		table.setFillsViewportHeight(true);
		table.setModel(slm);
		if (!readOnly) table.setDragEnabled(true);
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				updateEnabled();
			}
		});
	
		// Row height scales with the look and feel; useTallRows can raise it later.
		table.setRowHeight(QuaneVikLookAndFeel.scale(20));
	
		table.getTableHeader().setDefaultRenderer(new FSPaneTableHeaderRenderer(table));
	
		table.getColumnModel().getColumn(1).setMaxWidth(QuaneVikLookAndFeel.scale(70));
		table.getColumnModel().getColumn(2).setMaxWidth(QuaneVikLookAndFeel.scale(140));
		table.getColumnModel().getColumn(1).setPreferredWidth(QuaneVikLookAndFeel.scale(70));
		table.getColumnModel().getColumn(2).setPreferredWidth(QuaneVikLookAndFeel.scale(140));
		
		// FSRenderer picks its format by these identifiers, so translated header text does not
		// affect rendering.
		table.getColumnModel().getColumn(0).setIdentifier("NAME");
		table.getColumnModel().getColumn(1).setIdentifier("SIZE");
		table.getColumnModel().getColumn(2).setIdentifier("MOD");
	}
	
	/** Shows the remove icon only on the transfer block the mouse has entered. **/
	private void initAWTEventListener()
	{
		// The listener sees mouse events from the whole application, but acts only on
		// MOUSE_ENTERED while the queue has blocks; entering a child such as the name label
		// resolves to its enclosing block.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener()
		{
			private TransferBlock last=null;
			
			public void eventDispatched(AWTEvent event)
			{
				if (event instanceof MouseEvent && queuePanel.getContainedComponentCount()>0 && event.getID()==MouseEvent.MOUSE_ENTERED)
				{
					Object source=event.getSource();
					TransferBlock tb;
					if (source instanceof TransferBlock)
					{
						tb=(TransferBlock)source;
					} else {
						tb=(TransferBlock)SwingUtilities.getAncestorOfClass(TransferBlock.class,(Component)source);
					}
					if (tb!=null)
					{
						if (last!=null) last.hideRemoveIcon();
					
						tb.showRemoveIcon();
						
						last=tb;
					} else {
						// Entering anything outside a block hides the icon last shown.
						if (last!=null) last.hideRemoveIcon();
						last=null;
					}
				}
			}
		},AWTEvent.MOUSE_EVENT_MASK);
	}
	
	private void showQueue()
	{
		// doClick rather than setSelected, so actionPerformed also makes the queue pane visible.
		if (!showqueue.isSelected()) showqueue.doClick();
	}
	
	private boolean showTableDrop=false;
	/**
	 * Also re-enables the table and clears the prompt; the MouseDragStateListener calls it when
	 * the pointer leaves a transfer block.
	 */
	private void hideTableDrop()
	{
		showTableDrop=false;
		table.setEnabled(true);
		overlay.repaint();
	}
	
	private void showTableDrop()
	{
		showTableDrop=true;
		table.setEnabled(false);
		overlay.repaint();
	}
	
	/**
	 * Waits the given delay, then retries trans.play() every 100 ms for up to one second until it
	 * succeeds; cancelled is checked only once, after the delay.
	 */
	class DoTransition extends Thread
	{
		final SLTransition trans;
		long delay;
		boolean cancelled=false;
		public DoTransition(SLTransition trans,long delay)
		{
			this.trans=trans;
			this.delay=delay;
		}
		
		public void run()
		{
			{
				try
				{
					Thread.sleep(delay);
				} catch (Exception x)
				{
				}
				
				if (cancelled) return;
				
				long until=System.currentTimeMillis()+1000;
				while (System.currentTimeMillis()<until) //keep trying for up to a second
				{
					if (trans.play())
					{
						break;
					} else {
						try
						{
							Thread.sleep(100);
						} catch (Exception x)
						{
						}
					}
				}
			}
		}
	}
	
	/**
	 * Counts both slash kinds, so "C:\" gives 1 and "/home/user" gives 2.
	 */
	private int countSlashes(String s)
	{
		int n=0;
		for (char c:s.toCharArray())
		{
			if (c=='/' || c=='\\') n++;
		}
		return n;
	}
	
	private final EasyDateTimeFormatter elapsedTimeFormatter=new EasyDateTimeFormatter();
		
	/**
	 * Volumes from the last Load; showVolumes and getPrimaryDrivePath read them.
	 */
	private GVolume[] roots;
	
	/**
	 * One renderer serves every column type and picks the format by column identifier.
	 */
	private class FSRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int column)
		{
			JLabel label=(JLabel)super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
			label.setBorder(SHBorderFactory.createEmptyBorder(0,4,0,4));
			
			// The label is reused across cells, so the icon is cleared on every call before a new
			// one is set.
			label.setIcon(null);
			if (value==null) return label;
			
			String cid=(String)table.getColumnModel().getColumn(column).getIdentifier();
			if (cid.equals("NAME"))
			{
				GFile file=(GFile)value;
				if (pathBar.isVolumeListSelected())
				{
					//entries under /Volumes or nested paths get a folder icon, the rest a drive icon
					try
					{
						String path=file.path();
						// For example "/Volumes/Data" and "/home/user" (two slashes) get folder
						// icons, while "C:\" (one slash) gets a drive icon.
						if (path.startsWith("/Volumes")) label.setIcon(SystemIconUtil.getDefaultFolderIcon());
						else if (countSlashes(file.path())>1) label.setIcon(SystemIconUtil.getDefaultFolderIcon());
						else label.setIcon(SystemIconUtil.getDefaultDriveIcon());
					} catch (Exception x)
					{
						label.setIcon(SystemIconUtil.getDefaultDriveIcon());
					}					
				} else {
					if (file.dir) label.setIcon(SystemIconUtil.getDefaultFolderIcon());
						else label.setIcon(SystemIconUtil.getDefaultFileIcon());
				}
				label.setText(file.name);
				label.setHorizontalAlignment(SwingConstants.LEFT);
				if (isSelected) label.setForeground(UIManager.getColor("Table.selectionForeground"));
					else label.setForeground(UIManager.getColor("Table.foreground"));
			} else if (cid.equals("MOD"))
			{
				long val=(Long)value;
				// A modification time of 0 shows as blank instead of a formatted date.
				if (val==0) label.setText("");
				else label.setText(elapsedTimeFormatter.formatDateTime(val));
				label.setHorizontalAlignment(SwingConstants.RIGHT);
				if (isSelected) label.setForeground(UIManager.getColor("Table.selectionForeground"));
					else label.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
			} else if (cid.equals("SIZE"))
			{
				long val=(Long)value;
				// A size of -1 shows as blank, which covers folders and volumes whose size is not
				// reported.
				if (val==-1) label.setText("");
				else
				{
					if (FSPane2.this.formatAsMB)
					{
						double MBs=val;
						MBs/=Sizes.MB;
						if (MBs<10) label.setText(PrintingUtil.df1(MBs)+" MB");
							else label.setText(PrintingUtil.df0(MBs)+" MB");
					} else label.setText(DataSizeFormatter.INSTANCE.getFormattedSize(val));
				}
				label.setHorizontalAlignment(SwingConstants.RIGHT);
				if (isSelected) label.setForeground(UIManager.getColor("Table.selectionForeground"));
					else label.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
			}
			
			return label;
		}
	}
	
	private void updateEnabled()
	{
		// New folder is re-enabled on any selection change, even after Load disabled it.
		newfolder.setEnabled(true);
		if (table.getSelectedRowCount()==0)
		{
			rename.setEnabled(false);
			delete.setEnabled(false);
		} else
		{
			rename.setEnabled(true);
			delete.setEnabled(true);
		}
	}
	
	private String getPrimaryDrivePath(GVolume[] roots)
	{
		//remote OS 0: prefer the C: drive
		if (remoteOS==0) for (GVolume vol:roots)
		{
			if (vol.path.startsWith("C:")) return vol.path;
		}
		// Falls back to the first root; Load calls this only after checking that roots is not
		// empty.
		return roots[0].path;
	}
	
	/**
	 * While Load runs, setDir sends no changedDirectory reports, even for user-initiated calls
	 * that land in that window.
	 */
	boolean noDirReports=false;
	private GFile cdir;
	/**
	 * Set by setCrossCopyHandler; a null leaves cross-copy drops on the table unhandled.
	 */
	CrossCopyHandler crossCopy;
	
	class Load implements Runnable
	{
		GFile dir;
		public Load(GFile dir)
		{
			this.dir=dir;
		}
		/**
		 * Lists the roots, feeds them to the path bar, disables the buttons, then opens dir or the
		 * primary drive; the button states are restored by updateEnabled after the listing.
		 */
		public void run()
		{
			try
			{
				noDirReports=true;
				if (fs!=null)
				{
					roots=fs.listRoots();
					pathBar.setFileSystemRoots(roots);
				}
				
				rename.setEnabled(false);
				delete.setEnabled(false);
				newfolder.setEnabled(false);
				
				// The fs null check must come first: without it roots.length would be read on a
				// null or stale array.
				if (fs==null || roots.length==0)
				{
					pathBar.setEnabled(false);
					slist.clear();
				} else {
					pathBar.setEnabled(true);
					if (dir==null)
					{
						String path=getPrimaryDrivePath(roots);
						File primaryFile=new File(path);
						pathBar.setCurrentFolder(primaryFile);
						setDir(new GFile(path,path,0,0,true,false),false);
					} else {
						pathBar.setCurrentFolder(new File(dir.path()));
						setDir(dir,false);
					}
				}
				if (requestImmediateFsUpgrade)
				{
					System.out.println("[FSPane] Requesting immediate FS upgrade");
					upgradeFS();
				}
			} catch (Exception x)
			{
				x.printStackTrace();
			} finally
			{
				// Reset in finally so an exception cannot leave directory reports suppressed.
				noDirReports=false;
			}
		}
	}
	
	//debugging / testing only
	public static void main(String[] args) throws Exception
	{
		// Manual test harness: 150 % scaling, tall rows and the local file system in a test frame.
		ScalingUtil.forceScalingPercentage(150);
		Language.loadTranslations();
		JFrame frame=QuaneVikFrame.getTestFrame();
		FSPane2 fsp=new FSPane2();
		fsp.useTallRows();
		frame.getContentPane().add(fsp);
		fsp.initUI(frame,new LocalFS());
		frame.setVisible(true);
	}
	
	private void setDir(GFile file,boolean userInitiated)
	{
		// An IOException asks fslistener whether to retry; without a listener the first failure
		// ends the loop.
		boolean retry=true;
		while (retry)
		{
			retry=false;
			try
			{
				setDirAttempt(file,userInitiated);
			} catch (IOException x)
			{
				x.printStackTrace();
				System.out.println("[FSPane] SetDir FAILED: "+x);
				// The null name marks a failure of the directory listing itself rather than of a
				// named transfer.
				if (fslistener!=null) retry=fslistener.transferFailed(null,ExceptionNameStripper.toFriendly(x));
				if (retry) System.out.println("[FSPane] SetDir will RETRY");
				else System.out.println("[FSPane] SetDir will NOT retry");
			}
			try
			{
				// Reported after each attempt, including failed ones, but only for user actions
				// outside a Load; listener errors are ignored.
				if (userInitiated && fslistener!=null && !noDirReports) fslistener.changedDirectory(file);
			} catch (Exception x)
			{
			
			}
		}
	}
	
	/** Calls from the EDT are handed off to the request thread pool; any other thread lists the directory directly. **/
	private void setDirAttempt(final GFile file,final boolean userInitiated) throws IOException
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			// On the event dispatch thread the request is re-queued as a fresh setDir on the pool,
			// so retries and reports also happen there.
			requestThreadPool.runAsync(new Runnable(){
				public void run()
				{
					try
					{
						setDir(file,userInitiated);
					} catch (Exception x)
					{
						x.printStackTrace();
					}
				}
			});		
			return;
		}
		// Set before listing, so a failed listing still leaves cdir pointing at the requested
		// folder.
		cdir=file;
		GFile[] all=fs.listDir(file);
		Arrays.sort(all,getOSDependentComparator());
		
		slist.clear();
		// endBatch sits in finally so the batch is closed even if adding fails.
		slist.startBatch();
		try
		{
			Collections.addAll(slist,all);
		} finally
		{
			slist.endBatch();
		}
		// Button states are updated back on the event dispatch thread once the list is filled.
		SwingUtilities.invokeLater(new Runnable(){
			public void run()
			{
				updateEnabled();
			}
		});
	}
	
	/**
	 * Replaces the listing with one folder row per root; cdir is left unchanged.
	 */
	private void showVolumes()
	{
		slist.clear();
		slist.startBatch();
		try
		{
			for (GVolume volume:roots)
			{
				slist.add(new GFile(volume.path,volume.name,0,0,true,false));
			}
		} finally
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
		if (table.getSelectedRow()==-1) return null;
		return slist.get(table.getSelectedRow());
	}
	
	public GFile[] getCrossCopyFiles()
	{
		return this.getSelectedFiles();
	}
	
	/**
	 * Indices from getSelectedRows are used directly against slist.
	 */
	private GFile[] getSelectedFiles()
	{
		GFile[] tmp=new GFile[table.getSelectedRowCount()];
		int[] rows=table.getSelectedRows();
		for (int i=0;i<tmp.length;i++)
		{
			tmp[i]=slist.get(rows[i]);
		}
		return tmp;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		Object o=e.getSource();
		// Rename checks for a name clash in the current listing, renames through fs and puts the
		// returned GFile in the same position; an IOException leaves the list unchanged with no
		// message.
		if (o==rename)
		{
			GFile gf=getSelectedFile();
			if (gf!=null)
			{
				String newname=SHGlassOptionPane.showInputDialog(rpc,Language.get("RENAME_LOCAL_FILE_NAME"),Language.get("RENAME_FILE"),ImageLoader.getImageIcon("O[images/svg/text/text.svg,48 | images/svg/general/pencil.svg,24"),Language.get("OK"),gf.name);
				if (newname!=null)
				{
					System.out.println("Renaming "+gf.path()+" to "+newname);
					try
					{
						//check for file existence
						for (GFile tmp:slist)
						{
							// An exact, case-sensitive match, so a name that differs only in
							// letter case passes this check.
							if (newname.equals(tmp.name))
							{
								SHGlassOptionPane.showErrorDialog(rpc,Language.get("FILE_EXISTS_SORRY"),Language.get("FILE_EXISTS"),ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"),Language.get("CLOSE"));
								return;
							}
						}
		
						GFile newfile=fs.renameFile(gf,newname);
						int index=slist.indexOf(gf);
						slist.remove(index);
						slist.add(index,newfile);
					} catch (IOException x) {
					}
				}
			}
		} else if (o==delete)
		{
			GFile[] all=getSelectedFiles();
			if (all.length>0)
			{
				// All confirmed files go to the file system in one call; on failure the trace is
				// printed and no rows are removed.
				if (SHGlassOptionPane.showConfirmDialog(rpc,Language.get("CONFIRM_DELETE_REMOTE_MSG"),Language.get("DELETE"),ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"),Language.get("DELETE")))
				{
					System.out.println("[FSPane] Deleting files");
			
					for (GFile file:all)
					{
						System.out.println("[FSPane] Deleting "+file);
					}
			
					try
					{
						fs.deleteFiles(all);
					} catch (IOException x)
					{
						x.printStackTrace();
						return;
					}
			
					for (GFile file:all)
					{
						slist.remove(file);
					}
				}
			}
		} else if (o==showqueue)
		{
			qLayeredPane.setVisible(showqueue.isSelected());
			revalidate();
			repaint();
		} else if (o==newfolder)
		{
			// The new folder is created in cdir, then cdir is re-listed as a user action so the
			// listener is told.
			String name=SHGlassOptionPane.showInputDialog(rpc,Language.get("NEW_LOCAL_FOLDER_NAME"),Language.get("NEW_FOLDER"),ImageLoader.getImageIcon("O[images/svg/files-folders/folder.svg,48 | images/svg/general/add.svg,24]"),Language.get("OK"),Language.get("FILES_COL_NAME"));
			if (name!=null)
			{
				try
				{
					fs.createFolder(cdir,name);
					setDir(cdir,true);
				} catch (IOException x)
				{
					x.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Empty hook called by the table's createTransferable when a row drag begins.
	 */
	public void dragStarted()
	{
		
	}
	
	public void dragCancelled()
	{
		
	}
	
	/**
	 * Entry point for desktop file drops (and for TableFileDropListener); each element must be a
	 * java.io.File.
	 */
	public void tableSelectionDropped(JTable srcTable,List filesToCopy)
	{
		hideTableDrop();
		for (Object aFilesToCopy : filesToCopy)
		{
			File f = (File) aFilesToCopy;
			System.out.println("[FSPane] Upload: " + f);
		}
		showQueue();
		new Uploader(filesToCopy).start();
	}
	
	/**
	 * Uploads the dropped files one after another into the directory current when the thread
	 * starts.
	 */
	private class Uploader extends Thread
	{
		final List files;
		public Uploader(List files)
		{
			this.files=files;
		}
		public void run()
		{
			if (monitoringOnly)
			{
				MonitoringOnlyUtil.disallowedPopup(rpc,FSPane2.this);
				return;
			}
			
			// Snapshot of cdir, so browsing elsewhere during the upload does not change the
			// target.
			GFile dir=cdir;
			
			// The queue entry is named after the first dropped file, or after the target folder
			// when the list is empty.
			String filename=dir.name;
			if (files!=null && files.size()>0)
			{
				filename=((File)files.get(0)).getName();
			}
	
			PackageUpload pkg=new PackageUpload(filename);
			
			upgradeFS();
			try
			{
				//upload the dropped files into the current directory
				boolean retry=true;
				while (retry)
				{
					retry=false;
					for (Object file:files)
					{
						// Checked before every file, so a cancel stops the remaining files without
						// an error.
						if (pkg.isCancelled()) break;
						File f=(File)file;
						try
						{
							uploadToDir(fs,f,dir,pkg);
						} catch (FSTransferCancelled x)
						{
							System.out.println("[FSPane] Upload cancelled");
						} catch (IOException x)
						{
							x.printStackTrace();
							System.out.println("[FSPane] Upload FAILED: "+x);
							if (fslistener!=null) retry=fslistener.transferFailed(filename,ExceptionNameStripper.toFriendly(x));
							if (retry) System.out.println("[FSPane] Upload will RETRY");
							else System.out.println("[FSPane] Upload will NOT retry");
						}
					}
				}
				
				try
				{
					// Re-lists cdir as it is now, which may differ from the snapshot taken at the
					// start.
					setDir(cdir,false);
					repaint();
				} catch (Exception x)
				{
					x.printStackTrace();
				}
			} finally
			{
				// The entry leaves the queue even when the upload fails or is cancelled.
				pkg.removeFromQueue();
			}
		}
	}
			
	public void setCrossCopyHandler(CrossCopyHandler handler)
	{
		crossCopy=handler;
	}
	
	/**
	 * Case-insensitive comparison with this pane's tag, so drops that started in another pane are
	 * rejected.
	 */
	public boolean verifyCrossCopySource(String id)
	{
		System.out.println("[ShftpApp] Our drop ID is "+SELECTED_DROP+" vs current drop "+id);
		return SELECTED_DROP.equalsIgnoreCase(id);
	}
	
	/**
	 * Per-instance tag made unique by appending BCUtil.getNextAbsID(); it is what table drags
	 * carry instead of file data.
	 */
	private String SELECTED_DROP="TableSelectedDrop"+BCUtil.getNextAbsID();
	public String getValueForRow(int row)
	{
		return SELECTED_DROP;
	}
	
	/**
	 * Wraps the table header's original default renderer so the header alignment matches the
	 * cells: the name column left, the other columns right.
	 */
	public class FSPaneTableHeaderRenderer implements TableCellRenderer
	{
		final DefaultTableCellRenderer renderer;
        
		public FSPaneTableHeaderRenderer(JTable table)
		{
			renderer=(DefaultTableCellRenderer)table.getTableHeader().getDefaultRenderer();
        	renderer.setBorder(SHBorderFactory.createEmptyBorder(0,3,0,3));
		}
    
		public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int col)
		{
			switch (col)
			{
				case 0: renderer.setHorizontalAlignment(SwingConstants.LEFT);
						break;
				default: renderer.setHorizontalAlignment(SwingConstants.RIGHT);
						break;
			}
			JLabel result=(JLabel)renderer.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,col);
			// The border is set again on each call because the wrapped renderer's component is
			// shared.
			result.setBorder(SHBorderFactory.createEmptyBorder(0,3,0,3));
			return result;
		}
	}
	
	/**
	 * Passed to the path bar and read by getPrimaryDrivePath.
	 */
	private int remoteOS;
	
	public void setRemoteOS(int remoteOS)
	{
		this.remoteOS=remoteOS;
		pathBar.setOS(remoteOS);
	}
	
	private static Comparator<GFile> getOSDependentComparator()
	{
		// Chosen by the local OS via OS.isWindows, not by remoteOS.
		if (OS.isWindows()) return FILE_ENTRY_WINDOWS;
		return FILE_ENTRY_OTHER;
	}
	
	/**
	 * Null entries first, then folders before files, then names case-insensitively; for example
	 * folder "zeta" sorts before file "Alpha.txt".
	 */
	private static final Comparator<GFile> FILE_ENTRY_WINDOWS=new Comparator<GFile>(){
		public int compare(GFile o1,GFile o2)
		{
			if (o1==null && o2==null) return 0;
			if (o1==null) return -1;
			if (o2==null) return 1;
			
			if ((o1.dir && o2.dir) || (!o1.dir && !o2.dir)) return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
			if (o1.dir) return -1;
			return 1;
		}
	};
	
	/**
	 * Orders by case-insensitive name only, so folders and files are interleaved; "alpha" sorts
	 * before "Zeta".
	 */
	private static final Comparator<GFile> FILE_ENTRY_OTHER=new Comparator<GFile>(){
		public int compare(GFile o1,GFile o2)
		{
			return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
		}
	};
	
	/**
	 * Every child gets the parent's full size, and the parent's current size is reported as both
	 * its preferred and minimum size.
	 */
	private class FillLayeredPaneLayout implements LayoutManager
	{
		public void addLayoutComponent(String name,Component comp){}
		
		public void removeLayoutComponent(Component comp){}
		
		public Dimension preferredLayoutSize(Container parent)
		{
			return parent.getSize();
		}
		
		public Dimension minimumLayoutSize(Container parent)
		{
			return parent.getSize();
		}
		
		public void layoutContainer(Container parent)
		{
			for (Component c:parent.getComponents())
			{
				c.setSize(parent.getSize());
			}
		}
	}
	
	/**
	 * Called when a block's remove icon is pressed; implementations both remove the block and
	 * cancel the transfer.
	 */
	interface TransferBlockListener
	{
		public void cancelAndRemove();
	}
}
