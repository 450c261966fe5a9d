/*
 * Hosts a ToolBoxUI as a properties page and connects its save and resource-sync callbacks to a
 * TechClient. The anonymous ToolBoxUI built in initUI sends saves to saveBoxToServer and syncs to
 * SynchroniseToolboxThread, which runs either on its own thread or inline on the caller. Saves and
 * syncs share SAVE_AND_SYNC_LOCK, so they never overlap, and a sync started from the UI saves the
 * box first. Until setTechClient is called, saves and syncs make no server calls. A failed save
 * shows an error dialog and is rethrown as an Error.
 */
package com.syrorio.shelp.tech.properties;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResource;
import com.syrorio.shelp.mdupload.fs.FSMirror;
import com.syrorio.shelp.proxy.common.ToolBoxConstants;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.toolbox.ToolBoxResultWrapper;
import com.syrorio.shelp.tech.toolbox.ToolBoxUI;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

/**
 * See {@link ToolBoxUI}. This class just wraps that panel to include it as a
 * page in the technician properties dialog.
 */
public class ToolBoxPropertiesPanel implements ActionListener
{
	/**
	 * Outer panel given to callers; saveBoxToServer also uses it to find the root pane for its
	 * error dialog.
	 */
	private JPanel rootComponent = new JPanel();

	/**
	 * The main component of this panel.
	 */
	private ToolBoxUI toolBoxUI;

	/**
	 * If we are in context, this is for extra actions.
	 */
	private TechClient techClient;

	public JPanel getRootComponent()
	{
		return this.rootComponent;
	}

	/**
	 * Construct an empty panel.
	 */
	public ToolBoxPropertiesPanel()
	{
		initUI();
	}

	/**
	 * Dereferences techClient at once, so a client must be given; it also points the UI at that
	 * client's host and port.
	 */
	public void setTechClient(TechClient techClient)
	{
		this.techClient = techClient;
		this.toolBoxUI.setServerAddress(techClient.getHost(), techClient.getPort());
	}

	/**
	 * Any exception from load is printed and not passed on to the caller.
	 */
	public void setToolBox(ToolBox toolBox)
	{
		try
		{
			this.toolBoxUI.load(toolBox);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

        /**
         * Taken by both saveBoxToServer and SynchroniseToolboxThread.run; run calls
         * saveBoxToServer while already holding it, which works because Java monitors are
         * reentrant.
         */
        private final Object SAVE_AND_SYNC_LOCK = new Object();

	private void initUI()
	{
		GbPanel panel = new GbPanel();
		panel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));

		StrippedContentPanel contentsPanel = new SHStrippedContentPanel(panel);

		GbPanelWrapper mainWrapper = new GbPanelWrapper(this.rootComponent);
		mainWrapper.add(panel, 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);

		JPanel mainPanel = new ColorPropagatingPanel();
		GbPanelWrapper availabilityWrapper = new GbPanelWrapper(mainPanel, new ScaledInsets(3, 3, 3, 3));

		JLabel description = new JWrapLabel("<html>" + Language.get("TOOLBOX_DESCRIPTION") + "</html>");

		// Anonymous subclass supplies the server-backed save, sync and shared-group behaviour for
		// this page.
		toolBoxUI = new ToolBoxUI(true, null)
		{
			public void performSave()
			{
				savingLabel.saving();

				// save the toolbox and also clear all resources that have been removed...
				try
				{
					saveBoxToServer(getToolBox());
				}
				catch (Error e)
				{
					// The failed save has been shown to the user, so the label is hidden rather than
					// left saving or shown as saved.
					savingLabel.getRootComponent().setVisible(false);
					throw e;
				}

				savingLabel.saved();
			}

			// Items are not run from this page, so no result wrapper is produced.
			public com.syrorio.shelp.tech.toolbox.ToolBoxResultWrapper runItem(com.syrorio.shelp.common.toolbox.ToolBoxItem item)
			{
				return null;
			}

			// Returns at once; the thread gets the UI, so it saves the UI's current box before
			// syncing and reports upload progress back to it.
			public void	synchroniseResources(ToolBoxUI ui, ToolBoxItem item, SyncCancelledListener syncCancelledListener)
			{
				SynchroniseToolboxThread stt = new SynchroniseToolboxThread(ui, item);
				stt.setCancelListener(syncCancelledListener);
				stt.start();
			}

			// Runs on the caller's thread. Built with the toolbox constructor, so the thread's UI
			// is null: nothing is saved first and no progress is reported.
			public void synchroniseResourcesAndBlock(ToolBox toolbox, ToolBoxItem item, SyncCancelledListener syncCancelledListener)
			{
				SynchroniseToolboxThread stt = new SynchroniseToolboxThread(toolbox, item);
				stt.setCancelListener(syncCancelledListener);
				stt.run();
			}

			// Needs techClient to be set, as it is called without a null check.
			public ToolBoxGroup[] getSharedToolboxGroups() throws Exception
			{
				return techClient.getSharedToolBoxes();
			};
		};

		// Gives the UI an empty box before any setToolBox call.
		toolBoxUI.load(new ToolBox());
		toolBoxUI.getRootComponent().setBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR));

		availabilityWrapper.add(description, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		availabilityWrapper.add(toolBoxUI.getRootComponent(), 0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);

		contentsPanel.addContentGrabVertical(mainPanel, Language.get("TOOLBOX_DETAILS"), true);
	}

	public interface SyncCancelledListener
	{
		public boolean isCancelled();
	}

	/**
	 * Holds one sync of one item. Its progress totals are per instance, so each sync needs a new
	 * thread object.
	 */
	class SynchroniseToolboxThread extends Thread implements FSMirror.ProgressListener
	{
		private ToolBoxUI toolBoxUI;
		private ToolBoxItem item;
		private long totalFileSizeForAllResources = 0;
		private long totalDataSentSoFar = 0;
		private ToolBox toolBox;

		private boolean cancelled;

		public SynchroniseToolboxThread(ToolBoxUI ui, ToolBoxItem item)
		{
			super();
			this.toolBoxUI = ui;
			this.item = item;
		}

		public SynchroniseToolboxThread(ToolBox toolBox, ToolBoxItem item)
		{
			super();
			this.toolBox = toolBox;
			this.item = item;
		}

		private SyncCancelledListener cancelListener;

		public void setCancelListener(SyncCancelledListener listener)
		{
			this.cancelListener = listener;
		}

		/**
		 * Holding the lock across both steps keeps another save from running between this save and
		 * the sync.
		 */
		public void run()
		{
			synchronized(SAVE_AND_SYNC_LOCK)
			{
				if (toolBoxUI != null)
					saveBoxToServer(toolBoxUI.getToolBox());

				System.out.println("[ToolBoxProperties] Requesting sync of toolbox item to server");
				if (techClient != null)
					ToolBoxConstants.syncResources(techClient, toolBoxUI, item, this);
			}
		}

		/**
		 * Progress is the running byte count over the total. With a total of 200, calls of 50 then
		 * 100 report 0.25 then 0.75. With a total of zero, double division gives Infinity, or NaN
		 * when nothing has been sent, and no exception.
		 */
		public void transferred(long bytes)
		{
			this.totalDataSentSoFar += bytes;
			double percentageDone =  totalDataSentSoFar;
			percentageDone /= (double) totalFileSizeForAllResources;
			System.out.println("[UploadProgress] "+ totalDataSentSoFar + " / " + totalFileSizeForAllResources + "    = " + percentageDone);
			if (toolBoxUI != null)
				toolBoxUI.synchronisationProgress(item, percentageDone);
		}

		/**
		 * Only the first nonzero size is kept; later calls leave the total unchanged.
		 */
		public void totalSize(long size)
		{
			if (totalFileSizeForAllResources == 0)
				totalFileSizeForAllResources = size;
		}

		/**
		 * False when no cancel listener was set.
		 */
		public boolean cancelled()
		{
			return cancelListener != null && cancelListener.isCancelled();
		}
	}

	/**
	 * For each item, the removed resources are cleared on the server first and the box is saved
	 * afterwards. A failure to clear one resource is printed and the loop goes on. The list is
	 * emptied before the server calls, so a resource whose clear failed is not tried again on the
	 * next save.
	 */
	protected void saveBoxToServer(ToolBox box)
	{
		synchronized(SAVE_AND_SYNC_LOCK)
		{
			System.out.println("[ToolBoxProperties] Requesting save of toolbox to server");
			if (this.techClient != null)
			{
				Iterator<ToolBoxItem> itemIter = box.getAllItems().iterator();
				while(itemIter.hasNext())
				{
					ToolBoxItem item = itemIter.next();
					ArrayList<ToolBoxResource> recentlyRemovedResources = item.getRecentlyRemovedResources();
					ArrayList<ToolBoxResource> clonedList;
					// Copying under the list's own lock lets the server calls run without holding
					// that lock.
					synchronized(recentlyRemovedResources)
					{
						// clone list and clear it.
						clonedList = new ArrayList<ToolBoxResource>(recentlyRemovedResources);
						recentlyRemovedResources.clear();
					}

					Iterator<ToolBoxResource> resoureIter = clonedList.iterator();
					while(resoureIter.hasNext())
					{
						ToolBoxResource resource = resoureIter.next();
						try
						{
							System.out.println("[ToolBoxProperties] Clearing resource "+resource.getID() + " as it is no longer required.");
							this.techClient.clearResource(item, resource);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}

				try
				{
					this.techClient.saveToolBox(box);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// The dialog is queued onto the Swing event thread because this method can run
					// on a sync thread.
					SwingUtilities.invokeLater(() -> SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("FAILED_SAVE_MSG"), Language.get("FAILED_SAVE_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE")));
					// Shown to the user, then rethrown as an Error, so savingLabel.saved() never
					// runs and a sync thread stops before syncing.
					throw new Error(e);
				}
			}
		}
	}

	public boolean checkIfValid()
	{
		return true;
	}

	public void actionPerformed(ActionEvent arg0)
	{
	}
}
