/*
 * Wraps a ToolBoxUI editor in a bordered panel and wires its save, sync and shared-group hooks to
 * a TechClient. A save first asks the server to clear resources removed since the last save, then
 * saves the box. A sync runs on SynchroniseToolboxThread, which may save first and then uploads
 * the item's resources while reporting progress. SAVE_AND_SYNC_LOCK serialises saves and syncs.
 * Until setTechClient is called, saves and syncs do nothing but log. Running an item from this
 * editor returns null.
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
import com.syrorio.shelp.tech.access.model.machine.filters.RunToolMachineFilter;
import com.syrorio.shelp.tech.toolbox.ToolBoxUI;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

/**
 * Not a Swing component itself: callers place getRootComponent, which initUI fills with the
 * editor.
 */
public class ToolBoxPropertiesPanel implements ActionListener
{
	
	private JPanel rootComponent = new JPanel();
	private ToolBoxUI toolBoxUI;
	private TechClient techClient;

	public JPanel getRootComponent()
    {
    	return rootComponent;
    }
	
	public ToolBoxPropertiesPanel()
	{
		super();
		initUI();
	}
	
	public void setTechClient( TechClient techClient )
	{
		this.techClient = techClient;
		// The client must not be null, because its host and port are read at once.
		toolBoxUI.setServerAddress(techClient.getHost(), techClient.getPort());
	}


	/**
	 * A toolbox that fails to load is only printed, and the editor keeps whatever it showed
	 * before.
	 */
	public void setToolBox( ToolBox toolBox )
	{
		try
		{
			toolBoxUI.load(toolBox);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Held across a whole save and a whole sync. SynchroniseToolboxThread calls saveBoxToServer
	 * while holding it, which works because Java monitors are reentrant.
	 */
	private final Object SAVE_AND_SYNC_LOCK = new Object();
	
	
	private void initUI()
	{
		GbPanel panel = new GbPanel();
		panel.setBorder( SHBorderFactory.createEmptyBorder(5,5,5,5) );
		StrippedContentPanel contentsPanel = new StrippedContentPanel( panel );
		
		GbPanelWrapper mainWrapper = new GbPanelWrapper(this.rootComponent);
		mainWrapper.add( panel, 0,0, 1,1, 1,1, GridBagConstraints.NORTH, GridBagConstraints.BOTH );
		
		int Y;
		
		JPanel mainPanel = new ColorPropagatingPanel();
		GbPanelWrapper availabilityWrapper = new GbPanelWrapper(mainPanel,new Insets(3,3,3,3));
		
		Y = 0;
		
		JLabel description = new JWrapLabel("<html>" + Language.get("TOOLBOX_DESCRIPTION") + "</html>");
		
		toolBoxUI = new ToolBoxUI(true, null)
		{
			@Override
			public void performSave()
			{
				savingLabel.saving();
				try
				{
					// Runs on the caller's thread and blocks until the server save finishes or
					// throws.
					ToolBoxPropertiesPanel.this.saveBoxToServer(getToolBox());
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

			@Override
			public RunToolMachineFilter.ToolBoxResultWrapper runItem(ToolBoxItem item)
			{
				return null;
			}

			@Override
			public void synchroniseResources(ToolBoxUI ui, ToolBoxItem item,
					SyncCancelledListener syncCancelledListener)
			{
				SynchroniseToolboxThread stt = new SynchroniseToolboxThread(ui,item);
				stt.setCancelListener(syncCancelledListener);
				stt.start();
			}

			@Override
			public void synchroniseResourcesAndBlock(ToolBox toolbox,
					ToolBoxItem item, SyncCancelledListener syncCancelledListener)
			{
				// run() is called directly, so the sync happens on the caller's thread. This
				// thread was built from a ToolBox, so toolBoxUI is null, and no save first or
				// progress update happens.
				SynchroniseToolboxThread stt = new SynchroniseToolboxThread(toolbox,item);
				stt.setCancelListener(syncCancelledListener);
				stt.run();
			}

			@Override
			public ToolBoxGroup[] getSharedToolboxGroups() throws Exception
			{
				return techClient.getSharedToolBoxes();
			}
		};

		// Starts with an empty ToolBox, so the editor has content before setToolBox supplies the
		// real one.
		toolBoxUI.load(new ToolBox());
		toolBoxUI.getRootComponent().setBorder( SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR) );
		
		availabilityWrapper.add( description, 0, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		availabilityWrapper.add( toolBoxUI.getRootComponent(), 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH );
		
		contentsPanel.addContentGrabVertical( mainPanel, Language.get("TOOLBOX_DETAILS"), true);
	}

	/**
	 * Before saving, asks the server to clear each resource removed since the last save. The
	 * removed list is copied and emptied under its own lock, so removals made during the loop wait
	 * for the next save. Failed clears are logged and skipped, but a failed save is shown to the
	 * user in an error dialog and rethrown as an Error.
	 */
	protected void saveBoxToServer( ToolBox box )
	{
		synchronized(SAVE_AND_SYNC_LOCK)
		{
			System.out.println("[ToolBoxProperties] Requesting save of toolbox to server");
			// With no client, a save is only the log line above.
			if( techClient!=null )
			{
				for (ToolBoxItem item : box.getAllItems())
				{
					ArrayList<ToolBoxResource> recentlyRemovedResources = item.getRecentlyRemovedResources();
					ArrayList<ToolBoxResource> clonedList;
					synchronized(recentlyRemovedResources)
					{
						clonedList = new ArrayList<ToolBoxResource>(recentlyRemovedResources);
						recentlyRemovedResources.clear();
					}
					for (ToolBoxResource resource : clonedList)
					{
						try
						{
							System.out.println("[ToolBoxProperties] Clearing resource "+resource.getID()+" as it is no longer required.");
							techClient.clearResource( item, resource );
						}
						catch(Exception e){e.printStackTrace();}
					}
				}
				
				try
				{
					techClient.saveToolBox(box);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// The dialog is queued on the Swing event thread because saves can run on
					// SynchroniseToolboxThread.
					SwingUtilities.invokeLater(() -> SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("FAILED_SAVE_MSG"), Language.get("FAILED_SAVE_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE")));
					throw new Error(e);
				}
			}
		}
	}
	
	public void actionPerformed(ActionEvent arg0)
	{
	}
	
	public boolean checkIfValid()
	{
		return true;
	}
	
	/**
	 * Performs one sync and also serves as its progress listener. The UI constructor saves first
	 * and reports progress. The ToolBox constructor does neither.
	 */
	class SynchroniseToolboxThread extends Thread implements FSMirror.ProgressListener
	{
		
		private ToolBoxUI toolBoxUI;
		private ToolBoxItem item;
		private long totalFileSizeForAllResources = 0;
		private long totalDataSentSoFar = 0;
		private ToolBox toolBox;
		private boolean cancelled;
		private SyncCancelledListener cancelListener;

		public SynchroniseToolboxThread(ToolBoxUI ui, ToolBoxItem item)
		{
			this.toolBoxUI = ui;
			this.item = item;
		}
		
		public SynchroniseToolboxThread(ToolBox toolBox, ToolBoxItem item)
		{
			this.toolBox = toolBox;
			this.item = item;
		}
		
		public void setCancelListener(SyncCancelledListener listener)
		{
			cancelListener = listener;
		}

		public void run()
		{
			synchronized(SAVE_AND_SYNC_LOCK)
			{
				// Only the UI-built thread saves the current box before uploading.
				if( toolBoxUI!=null )
					saveBoxToServer( toolBoxUI.getToolBox() );
				
				System.out.println("[ToolBoxProperties] Requesting sync of toolbox item to server");
				if( techClient!=null ) 
				{
					// This object is passed as listener, so transferred, totalSize and cancelled
					// are called during the upload.
					ToolBoxConstants.syncResources(techClient,toolBoxUI,item,this);
				}
			}
		}
	
		public void transferred(long bytes)
		{
			totalDataSentSoFar+= bytes;
			// Gives a fraction from 0 to 1, not a percent. For example, with a total of 2000 and
			// two calls of 500, 1000/2000 gives 0.5. Before a nonzero total is set, double
			// division gives Infinity, or NaN for 0/0, rather than throwing.
			double percentageDone = totalDataSentSoFar; percentageDone /= totalFileSizeForAllResources;
			System.out.println("[UploadProgress] "+totalDataSentSoFar+" / "+totalFileSizeForAllResources+"    = "+percentageDone);
			if(toolBoxUI!=null)
				toolBoxUI.synchronisationProgress(item,percentageDone);
		}
	
		public void totalSize(long size)
		{
			totalFileSizeForAllResources = size;
		}

		public boolean cancelled()
		{
			// With no listener set, a sync is never cancelled.
			return (cancelListener!=null) && cancelListener.isCancelled();
		}
	}
	
	public interface SyncCancelledListener
    {
		
	    public boolean isCancelled();
	    
    }
}
