/*
 * Shows the server's log in a read-only text area, or saves it to a zip file on disk, by streaming
 * chunks from the tech client on a background LogFetcher thread. One shared instance builds its UI
 * in initUI. The refresh button, a change in the timeline selection and switching to the page each
 * start a display fetch, but only when none is running. The download button starts a separate
 * fetch that writes into a zip entry. Fetcher threads report back through newLogData and the
 * show/hide progress methods, which hand all Swing work to the event thread. LOG_FETCHER_LOCK
 * guards both fetcher fields, and two flags record which spinner the progress panel holds.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.history.TimelineModel;
import com.syrorio.shelp.tech.history.TimelineSlider;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.message.Message;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminServerLog extends SubSection implements ActionListener, TimelineModel.TimelineSelectionListener
{
	
	/**
	 * Created eagerly; the private constructor leaves all UI building to initUI.
	 */
	private static final AdminServerLog INSTANCE = new AdminServerLog(); 	
	public static AdminServerLog getInstance() { return INSTANCE; }
	
	private AdminServerLog()
	{
	}
	
	public boolean grabAllVerticalSpace() { return true; }
	
	private GbPanel progressPanel;
	private JTextArea textArea;
	/**
	 * Running byte count of the shown log, reset when chunk 0 arrives and compared against the 10
	 * MiB warning limit.
	 */
	private long textAreaLength = 0;
	private JButton downloadLogButton;
	private JButton refreshLogButton;
	/**
	 * These flags record which spinner progressPanel currently holds, so the show and hide methods
	 * rebuild the panel only when that changes.
	 */
	private boolean showingRefreshProgress = false;
	private boolean showingDownloadProgress = false;
	private CircularProgressLabel refreshProgress; 
	private CircularProgressLabel downloadProgress;
	/**
	 * Set once the displayed log reaches 10 MiB; hideRefreshProgress then puts warningLabel in the
	 * panel instead of a spinner.
	 */
	private boolean showWarningWhenDone = false;
	private JLabel warningLabel;
	private JButton cancelDownloadButton; 
	private JPanel borderedSlider; 
	private TimelineSlider timelineSlider;
	private TimelineModel timelineModel; 
	/**
	 * Fetched by the first LogFetcher and reused by later ones; it supplies the server start time
	 * that bounds the timeline.
	 */
	private TechClient.ServerLogDetails logDetails; 
	
	@Override protected void initUI()
	{
		
		rootComponent = new ColorPropagatingPanel()
		{
			// Reports the minimum size as the preferred size, so the enclosing layout hands out
			// any extra room.
			@Override public Dimension getPreferredSize() { return getMinimumSize(); }
		}; 		
		// Starts as the last 24 hours (86,400,000 ms) until the first fetch resets the range from
		// the server's start time.
		timelineModel = new TimelineModel(System.currentTimeMillis() - (1000 * 60 * 60 * 24), System.currentTimeMillis(), 1);
		timelineSlider = new TimelineSlider(timelineModel); 
		
		// Selection changes call timelineChanged, which may start a fetch.
		timelineSlider.getModel().addTimelineListener(this);
	    
	    GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);
	    
	    textArea = new JTextArea(); 
	    textArea.setEditable(false);
	    textArea.setBorder(SHBorderFactory.createEmptyBorder());
	    
	    DefaultCaret caret = (DefaultCaret) textArea.getCaret();
	    // Appended chunks do not move the caret, so the view is not dragged along as text arrives.
	    caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
	    
	    JScrollPane pane = new JScrollPane(textArea);
	    pane.setBorder(SHBorderFactory.createEmptyBorder());
	    
	    downloadLogButton = new JButton(); 
	    downloadLogButton.setText(Language.get("DOWNLOAD")); 
	    downloadLogButton.setToolTipText(Language.get("SAVE_LOG_TO_DISK")); 
	    downloadLogButton.addActionListener(this); 
	    
	    refreshLogButton = new JButton(); 
	    refreshLogButton.setText(Language.get("REFRESH")); 
	    refreshLogButton.setToolTipText(Language.get("REFRESH_SERVER_LOG")); 
	    refreshLogButton.addActionListener(this); 
	    
	    SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(downloadLogButton, refreshLogButton); 	    
	    
	    progressPanel = new ColorPropagatingGBPanel(new ScaledInsets(0, 20, 0, 0)); 
	    progressPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 20, 0, 10)); 
	    
	    refreshProgress = SHProgressIcons.getCircularInfiniteLabel(SHProgressIcons.SIZE_24); 
	    downloadProgress = SHProgressIcons.getCircularInfiniteLabel(SHProgressIcons.SIZE_24); 
	    refreshProgress.setText(Language.get("ADMIN_SERVER_LOG_REFRESH")); 
	    downloadProgress.setText(Language.get("ADMIN_SERVER_LOG_DOWNLOAD")); 	 	    
	    
	    cancelDownloadButton = new JButton(Language.get("CANCEL"));
	    cancelDownloadButton.addActionListener(this); 
	    SHButtonUI.makeButtonNaked(cancelDownloadButton); 
	    cancelDownloadButton.setFont(SHStyle.smallerFont); 
	    
	    warningLabel = new JLabel(); 
	    warningLabel.setText(Language.get("ADMIN_SERVER_LOG_WARNING")); 
	    warningLabel.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
	    
	    GbPanel buttonsBar = new ColorPropagatingGBPanel();
	    buttonsBar.setBorder(
	            SHBorderFactory.createCompoundBorder(
	                    SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR), 
	                    SHBorderFactory.createEmptyBorder(5, 10, 5, 10)
	                    ));
	    
	    buttonsBar.add(downloadLogButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
	    buttonsBar.add(refreshLogButton, 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
	    SwingUtil.setSizesToWidest(refreshLogButton, downloadLogButton);
	    
	    buttonsBar.add(progressPanel, 2, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL); 
	    SwingUtil.setHeight(buttonsBar, QuaneVikLookAndFeel.scale(60)); 
	    
	    borderedSlider = new ColorPropagatingPanel(new GridLayout(1, 1)); 
	    SwingUtil.setHeight(borderedSlider, QuaneVikLookAndFeel.scale(60)); 
	    borderedSlider.add(timelineSlider.getRootComponent()); 
	    borderedSlider.setBorder(
	    		SHBorderFactory.createCompoundBorder(
	    				SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR), 
	    				SHBorderFactory.createEmptyBorder(0, 10, 0, 10)
	    				)); 
	    // Stays hidden until a fetch finds that the timeline has time periods.
	    borderedSlider.setVisible(false); 
	    wrapper.add(borderedSlider, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH); 
	    wrapper.add(pane, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	    wrapper.add(buttonsBar, 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	    
	    progressPanel.setBackground(buttonsBar.getBackground());
	    
	    // Both run in order on the event thread: the show places refreshProgress in progressPanel,
	    // then the hide switches it off and clears both flags, leaving the label placed but
	    // invisible.
	    showRefreshProgress(); 
	    hideRefreshProgress(); 
	}
	
	/**
	 * Callable from the fetcher thread because the work is queued on the event thread. The spinner
	 * restarts on every call, but the panel is rebuilt with the spinner and cancel button only
	 * when it is not already showing them.
	 */
	public void showDownloadProgress()
	{
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			
			downloadProgress.switchOn(); 
			downloadProgress.setVisible(true); 
			
			if (showingDownloadProgress) return; 
			progressPanel.removeAll(); 
			
			progressPanel.add(downloadProgress, 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH); 
			progressPanel.add(cancelDownloadButton, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE); 
			progressPanel.revalidate();
			progressPanel.repaint();	
			
			showingDownloadProgress = true;
			showingRefreshProgress = false;
		}}); 
	}
	
	/**
	 * Stops the download spinner and, only if it was being shown, puts refreshProgress back into
	 * the panel and marks it as the one shown.
	 */
	public void hideDownloadProgress()
	{
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			
			downloadProgress.switchOff(); 
			downloadProgress.setVisible(false); 
			if (!showingDownloadProgress) return; 
			progressPanel.removeAll(); 
			progressPanel.add(refreshProgress, 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH); 
			progressPanel.revalidate();
			progressPanel.repaint();	
			
			showingDownloadProgress = false;
			showingRefreshProgress = true;
		}}); 
	}
	
	public void showRefreshProgress()
	{
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			
			refreshProgress.switchOn(); 
			refreshProgress.setVisible(true); 
			
			// While a download holds the panel, the refresh spinner is switched on but not placed.
			if (showingRefreshProgress) return; 
			if (showingDownloadProgress) return; 
			progressPanel.removeAll(); 
			
			progressPanel.add(refreshProgress, 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH); 
			progressPanel.revalidate();
			progressPanel.repaint();
			
			showingDownloadProgress = false;
			showingRefreshProgress = true;
			
		}}); 
	}
	
	public void hideRefreshProgress()
	{
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			
			refreshProgress.switchOff(); 
			refreshProgress.setVisible(false);
			// Clears both flags whatever was shown, so the next show call always rebuilds the
			// panel.
			showingDownloadProgress = false;
			showingRefreshProgress = false;
			
			
			// Once a display fetch has passed the size limit, warningLabel replaces whatever the
			// panel holds.
			if (showWarningWhenDone)
			{
				progressPanel.removeAll(); 
				progressPanel.add(warningLabel, 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH); 
				progressPanel.revalidate();
				progressPanel.repaint();
				
				showingDownloadProgress = false;
				showingRefreshProgress = false;
				
				
			}
			
		}}); 
	}
	

	/**
	 * Called by the fetcher thread once per chunk. The byte count is updated on the calling
	 * thread, while text changes go to the event thread, where invokeLater keeps them in arrival
	 * order. Index 0 starts a new log: the count and the warning reset, and the text area is
	 * cleared before the append. The finished argument is not read here.
	 */
	public void newLogData(int index, byte[] data, boolean finished)
	{

		
		if (index == 0)
		{
			showWarningWhenDone = false;

			textAreaLength = 0;
		}
		
		if (data != null)  textAreaLength += data.length; 
		
		// 10 * 1024 * 1024 = 10,485,760 bytes. For example, chunks of 4 MiB give 8,388,608 bytes
		// after two chunks and 12,582,912 after three, so the third chunk sets the warning.
		if (textAreaLength >= (10 * 1024 * 1024))
		{
			showWarningWhenDone = true; 
		}
		
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			
			if (index == 0) textArea.setText("");
			
			textArea.append(new String(data, StandardCharsets.UTF_8));

			
		}}); 
		
	}
	

	/**
	 * Display fetcher and download fetcher; each runs as its own thread, and both fields are read
	 * and written under LOG_FETCHER_LOCK.
	 */
	private LogFetcher logFetcher; 
	private LogFetcher logDownloader; 
	
	private final Object LOG_FETCHER_LOCK = new Object();
	{
		logFetcher = null; 
		logDownloader = null; 
	}

	
	/**
	 * Background thread that starts itself when constructed. With a null output stream it passes
	 * chunks to newLogData for display; otherwise it writes each chunk to the stream and leaves
	 * the text area alone. afos is the file behind that stream, and its result is deleted if the
	 * fetch fails or is cancelled.
	 */
	class LogFetcher extends Thread
	{
		private final OutputStream saveToOutputStream; 
		private final AtomicFileOutputStream afos; 
		private boolean die;
		LogFetcher(OutputStream savetoOut, AtomicFileOutputStream afos) 
		{ 
			super("LogFetcher");
			this.saveToOutputStream = savetoOut; 
			this.afos = afos; 
			start();
		}
		
		LogFetcher() { this(null, null); }

		/**
		 * The flag is checked only between chunks, so a thread waiting for a chunk handles that
		 * chunk before it stops.
		 */
		public void die() { die = true; }
		
		@Override public void run()
		{
			try
			{
				// First fetch only: bounds the timeline by the server's start time and selects the
				// last three days (259,200,000 ms), or from the server start if that is later.
				if (logDetails == null) 
				{
					logDetails = techClient.getLoggingDetails(); 
					timelineSlider.getModel().setTotalDuration(logDetails.serverStartTime, System.currentTimeMillis());
					long start = Math.max(logDetails.serverStartTime, System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 3)); 
					timelineSlider.getModel().setTimeSelection(start, System.currentTimeMillis());
				}
				
				// Every fetch moves the timeline's end to now.
				timelineModel.setTotalDuration(logDetails.serverStartTime, System.currentTimeMillis());
					
				borderedSlider.setVisible(timelineModel.hasTimePeriods()); 				
				
				if (saveToOutputStream == null)
					showRefreshProgress(); 
				else
					showDownloadProgress();
				
				// Start of the timer behind the minimum display time applied when the stream
				// finishes.
				long startTime = System.currentTimeMillis();  
				// Requests the selected time range; the flag is true only for a download fetch.
				techClient.requestServerLog(
						timelineModel.getSelectionStartTime(),
						timelineModel.getSelectionEndTime(),
						saveToOutputStream != null); 
				
				boolean gotAnyData = false;
				
				boolean finished = false; 
				while(!die && !finished)
				{
					Message m = techClient.getNextServerLogChunk(); 
					// An empty message marks the end of the stream. If a display fetch got
					// nothing, index 0 with no bytes clears the text area.
					if (m.length() == 0) 
					{
						finished = true; 
						if (!gotAnyData && saveToOutputStream == null) newLogData(0, new byte[0], true); 
					}
					else
					{
						// A non-empty chunk message holds, in order, the chunk index, its bytes
						// and a finished flag.
						int chunk = m.getNextInt(); 
						byte[] data = m.getNextByteArray(); 
						finished = m.getNextBoolean(); 
						if (saveToOutputStream == null)
						{
							gotAnyData = true; 
							newLogData(chunk, data, finished);
							
						}
						else
						{
							saveToOutputStream.write(data);
						}
					}
					if (finished)
					{
						// keep the progress indicator visible for at least a second
						long diff = System.currentTimeMillis() - startTime; 
						diff = 1000 - diff; 
						// For example, if the log finishes 300 ms after startTime, diff is 700 and
						// the thread sleeps 700 ms; after 1,200 ms diff is -200 and there is no
						// sleep.
						if (diff > 0 && diff < 1000) Thread.sleep(diff); 
						if (saveToOutputStream == null) 
							hideRefreshProgress(); 
						else 
							hideDownloadProgress(); 
					}
					
				}
				// A cancelled download closes its stream and calls closeAndDeleteResult on afos,
				// so the partial file is not kept.
				if (die && afos != null)
				{
					FileUtil.robustClose(saveToOutputStream);
					afos.closeAndDeleteResult();
				}
				
			}
			catch(Exception ex)
			{
				// On any failure the matching spinner is stopped. Only a download also shows the
				// error dialog, queued to the event thread, and discards its file.
				ex.printStackTrace();
				if (saveToOutputStream == null)
					hideRefreshProgress(); 
				else
				{
					hideDownloadProgress(); 
					SwingUtilities.invokeLater(new Runnable() { public void run() {
						showSaveFailed(ex);
					}}); 
				}
				if (afos != null)
				{
					FileUtil.robustClose(saveToOutputStream);
					try { afos.closeAndDeleteResult(); } catch(Exception x) { x.printStackTrace(); }
				}
			}
			finally
			{
				// A download thread never matches logFetcher, so only a display fetch clears the
				// field, which lets the next refresh start a new one.
				synchronized(LOG_FETCHER_LOCK) { if (logFetcher == this) logFetcher = null; }
				if (saveToOutputStream != null) FileUtil.robustClose(saveToOutputStream);  
				
			}
		}
	}
	

	
	/**
	 * A selection change made while a display fetch runs is dropped, not queued; the running fetch
	 * reads the selection only when it sends its request.
	 */
	@Override public void timelineChanged(long startTime, long endTime) 
	{

		synchronized(LOG_FETCHER_LOCK) {
			if (logFetcher == null)
			{
				logFetcher = new LogFetcher(); 
			}
		}
		
	}

	/**
	 * Puts the exception message under the localized failure text in an error dialog over the
	 * page's root container.
	 */
	private void showSaveFailed(Exception ex)
	{
		SHGlassOptionPane.showErrorDialog(
				SwingUtil.getRootPaneContainer(rootComponent), 
				Language.get("LOG_SAVE_FAIL_MSG")+"\n"+ex.getMessage(),
				Language.get("LOG_SAVE_FAIL_TITLE"), 
				ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), 
				Language.get("CLOSE"));
	}

	@Override public void actionPerformed(ActionEvent e)
	{
		if (e.getSource().equals(downloadLogButton))
		{
	    	File selectedFile = SafeJFileChooser.saveFile(rootComponent, new String[] {"zip"}, "serverlog.zip");
	    	if (selectedFile != null)
	    	{
	    		// A name without .zip is trimmed and gets the suffix, e.g. " log " becomes
	    		// "log.zip"; a name whose trimmed form ends in .zip keeps its untrimmed form.
	    		if (!selectedFile.getName().trim().endsWith(".zip")) selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName().trim()+".zip"); 
	    		
	    		try
	    		{
	    			AtomicFileOutputStream afos = new AtomicFileOutputStream(selectedFile);
	    			// Chunks go into a single server.log entry of a zip written through the atomic
	    			// file stream; the fetcher's finally block closes it.
	    			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(afos));
	    			out.putNextEntry(new ZipEntry("server.log")); 
	    			synchronized(LOG_FETCHER_LOCK) 
	    			{
	    				// A running download is told to stop before the new one replaces it in the
	    				// field.
	    				if (logDownloader != null) logDownloader.die(); 
	    			
	    				logDownloader = new LogFetcher(out, afos); 
					}
	    		}
	    		catch(Exception ex)
	    		{
	    			showSaveFailed(ex);
	    			ex.printStackTrace(); 
	    		}
	    	}
		}
		else if (e.getSource().equals(refreshLogButton))
		{
			synchronized(LOG_FETCHER_LOCK) {
				if (logFetcher == null)
				{
					logFetcher = new LogFetcher(); 
				}
			}
		}
		else if (e.getSource().equals(cancelDownloadButton))
		{
			// Cancelling stops the download, drops the reference and restores the refresh
			// spinner's place at once, without waiting for the thread to end.
			synchronized(LOG_FETCHER_LOCK) { 
				if (logDownloader != null) 
				{
					logDownloader.die();
					logDownloader = null;
					hideDownloadProgress(); 
				}
				
			}
		}
	}


	@Override
	public String getTitle() {
		return Language.get("ADMIN_SERVER_LOG_PANEL");
	}


	/**
	 * The log is not part of the server configuration, so there is nothing to load or save.
	 */
	@Override public void loadFrom(ServerConfig config) 
	{
		
	}


	@Override public void saveTo(ServerConfig config) 
	{
		
	}

	public boolean insertDefaultPadding() { return false; } 

	/**
	 * Each visit refreshes the log unless a display fetch is already running.
	 */
	@Override public void switchedTo() 
	{
		synchronized(LOG_FETCHER_LOCK) {
			if (logFetcher == null)
			{
				logFetcher = new LogFetcher(); 
			}
		}
	}
}
