/*
 * Shows the server's log for a time range picked on a timeline slider, and can save that range
 * into a zip file. Background LogFetcher threads ask techClient for the log and read it back in
 * chunks. The chunks go either to the text area through newLogData or to the zip stream, and the
 * threads switch the progress indicators in the bottom bar. LOG_FETCHER_LOCK guards logFetcher and
 * logDownloader, so only one display fetch runs at a time. Paging cuts the selected range at the
 * time of the last shown line and keeps earlier pages in pages for the previous button.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.LogReader;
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
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

import valriza.message.Message;

import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.debug.SHDebugTextArea;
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

/**
 * Listens both to timeline selection changes and to clicks on its own buttons, and every click is
 * dispatched in actionPerformed by event source.
 */
public class AdminServerLog extends SubSection implements TimelineModel.TimelineSelectionListener, ActionListener {

	//singleton pattern
	private static final AdminServerLog INSTANCE = new AdminServerLog();
	public static AdminServerLog getInstance() {
		return INSTANCE;
	}
	private AdminServerLog() {
	}


	/**
	 * Loaded once by the first LogFetcher run and then reused; its serverStartTime is the earliest
	 * time the timeline offers.
	 */
	private TechClient.ServerLogDetails details;
	private GbPanel progressPanel;
	private JTextArea textArea;

	/**
	 * Running count of bytes received since chunk 0 of the current fetch, compared against the 100
	 * MiB warning threshold.
	 */
	private long textAreaLength = 0;
	private JButton downloadLogButton;
	private JButton refreshLogButton;

	/**
	 * These two flags record what progressPanel currently holds, so the show and hide methods
	 * rebuild the panel only when its content really changes.
	 */
	private boolean showingRefreshProgress = false;
	private boolean showingDownloadProgress = false;
	private CircularProgressLabel refreshProgress;
	private CircularProgressLabel downloadProgress;

	//when too much data comes down, show a warning once fetching is done
	private boolean showWarningWhenDone = false;
	private JLabel warningLabel;

	private JButton cancelDownloadButton;
	private JButton nextPageButton;
	private JButton previousPageButton;
	private JPanel borderedSlider;
	private TimelineSlider timelineSlider;
	private TimelineModel timelineModel;

	private final Object LOG_FETCHER_LOCK = new Object();
	/**
	 * Null while no display fetch is running; fetchLogsNow sets it and the thread clears it itself
	 * in its finally block.
	 */
	private LogFetcher logFetcher = null;
	private LogFetcher logDownloader = null;
	/**
	 * Range of the page now shown; pages keeps the earlier pages, and its last element is the one
	 * the previous button restores.
	 */
	private LogPage currentPage;
	private final LinkedList<LogPage> pages = new LinkedList<LogPage>();

	@Override
	public boolean grabAllVerticalSpace() {
		return true;
	}

	@Override
	protected void initUI() {
		// Reports its minimum size as its preferred size, so the preferred size does not grow with
		// the amount of log text.
		rootComponent = new ColorPropagatingPanel() {
			@Override
			public Dimension getPreferredSize() {
				return getMinimumSize();
			}
		};
		// Initial selection is the last 24 hours (86,400,000 ms); LogFetcher resets the bounds
		// once it has loaded the server details.
		timelineModel = new TimelineModel(System.currentTimeMillis()-86400000L, System.currentTimeMillis(), 1);
		timelineSlider = new TimelineSlider(timelineModel);
		timelineSlider.getModel().addTimelineListener(this);
		GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);

		textArea = new SHDebugTextArea();
		textArea.setEditable(false);
		textArea.setBorder(SHBorderFactory.createEmptyBorder());
		JPanel textAreaWrapper = new JPanel(new GridLayout(1,1));
		textAreaWrapper.setBorder(DEFAULT_BORDER);
		textAreaWrapper.setBackground(textArea.getBackground());
		textAreaWrapper.add(textArea);

		//Keep the scroll position when text is appended
		DefaultCaret caret = (DefaultCaret)textArea.getCaret();
		caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

		JScrollPane pane = new JScrollPane(textAreaWrapper);
		pane.setBorder(SHBorderFactory.createEmptyBorder());

		downloadLogButton = new JButton();
		downloadLogButton.setText(Language.get("DOWNLOAD"));
		downloadLogButton.setToolTipText(Language.get("SAVE_LOG_TO_DISK"));
		downloadLogButton.addActionListener(this);

		refreshLogButton = new JButton();
		refreshLogButton.setText(Language.get("REFRESH"));
		refreshLogButton.setToolTipText(Language.get("REFRESH_SERVER_LOG"));
		refreshLogButton.addActionListener(this);

		SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new JButton[]{downloadLogButton, refreshLogButton});

		progressPanel = new ColorPropagatingGBPanel(new ScaledInsets(0, 20, 0, 0));
		progressPanel.setBorder(SHBorderFactory.createEmptyBorder(0,20,0,10));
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
		warningLabel.setIcon(ImageLoader.getImageIcon(Icons.WARNING_DIALOG_SMALL));

		nextPageButton = new JButton(ImageLoader.getImageIcon(TechnicianIcons.LOG_NEXT));
		nextPageButton.setToolTipText(Language.get("NEXT"));
		previousPageButton = new JButton(ImageLoader.getImageIcon(TechnicianIcons.LOG_PREV));
		previousPageButton.setToolTipText(Language.get("PREVIOUS"));
		SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(previousPageButton, nextPageButton);
		SwingUtil.setSizesToWidest(new JButton[]{nextPageButton, previousPageButton});
		nextPageButton.addActionListener(this);
		previousPageButton.addActionListener(this);

		// Page buttons stay hidden until a fetch crosses the size warning threshold in
		// hideRefreshProgress.
		nextPageButton.setVisible(false);
		previousPageButton.setVisible(false);


		GbPanel buttonsBar = new ColorPropagatingGBPanel();
		buttonsBar.setBorder(SHBorderFactory.createCompoundBorder(
				SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR), 
				SHBorderFactory.createEmptyBorder(5,10,5,10)));
		buttonsBar.add(downloadLogButton, 0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
		buttonsBar.add(refreshLogButton, 1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
		SwingUtil.setSizesToWidest(new JButton[]{refreshLogButton, downloadLogButton});
		buttonsBar.add(progressPanel, 2,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.VERTICAL);
		buttonsBar.add(previousPageButton, 3,0,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
		buttonsBar.add(nextPageButton, 4,0,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
		SwingUtil.setHeight(buttonsBar, QuaneVikLookAndFeel.scale(60));
		
		borderedSlider = new ColorPropagatingPanel(new GridLayout(1, 1));
		SwingUtil.setHeight(borderedSlider, QuaneVikLookAndFeel.scale(60));

		borderedSlider.add(timelineSlider.getRootComponent());
		borderedSlider.setBorder(SHBorderFactory.createCompoundBorder(
				SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR), 
				SHBorderFactory.createEmptyBorder(0, 10, 0, 10)));
		// The slider only becomes visible once LogFetcher finds that the timeline model has time
		// periods.
		borderedSlider.setVisible(false);

		wrapper.add(borderedSlider, 0,0,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		wrapper.add(pane, 0,1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		wrapper.add(buttonsBar, 0,2,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);

		progressPanel.setBackground(buttonsBar.getBackground());

		//Force initialization and layout of refresh progress
		showRefreshProgress();
		// Both calls are queued with invokeLater and run in order, so the panel ends up holding
		// refreshProgress already laid out but switched off and hidden.
		hideRefreshProgress();
	}

	/**
	 * Runs on the Swing thread and always restarts the spinner. It rebuilds the panel only if
	 * download content is not already shown, replacing the refresh spinner or the warning with the
	 * spinner plus the cancel button.
	 */
	public void showDownloadProgress() {
		SwingUtilities.invokeLater(() -> {
			downloadProgress.switchOn();
			downloadProgress.setVisible(true);
			if (showingDownloadProgress) return;
			progressPanel.removeAll();
			progressPanel.add(downloadProgress,0,0,1,1,0,1,GridBagConstraints.WEST, GridBagConstraints.BOTH);
			progressPanel.add(cancelDownloadButton,1,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE);
			progressPanel.revalidate();
			progressPanel.repaint();
			showingDownloadProgress = true;
			showingRefreshProgress = false;
		});
	}
	/**
	 * If download content was shown, puts the hidden refresh label back and marks refresh as
	 * showing, so a later showRefreshProgress only switches it on instead of rebuilding the panel.
	 */
	public void hideDownloadProgress() {
		SwingUtilities.invokeLater(() -> {
			downloadProgress.switchOff();
			downloadProgress.setVisible(false);
			if (!showingDownloadProgress) return;
			progressPanel.removeAll();
			progressPanel.add(refreshProgress,0,0,1,1,0,1,GridBagConstraints.WEST, GridBagConstraints.BOTH);
			progressPanel.revalidate();
			progressPanel.repaint();
			showingDownloadProgress = false;
			showingRefreshProgress = true;
		});
	}

	public void showRefreshProgress() {
		SwingUtilities.invokeLater(() -> {
			refreshProgress.switchOn();
			refreshProgress.setVisible(true);
			if (showingRefreshProgress) return;
			// While a download is shown, the refresh spinner is switched on but is not placed in
			// the panel, so the download controls stay visible.
			if (showingDownloadProgress) return;
			progressPanel.removeAll();
			progressPanel.add(refreshProgress,0,0,1,1,0,1,GridBagConstraints.WEST, GridBagConstraints.BOTH);
			progressPanel.revalidate();
			progressPanel.repaint();
			showingDownloadProgress = false;
			showingRefreshProgress = true;
		});
	}

	public void hideRefreshProgress() {
		SwingUtilities.invokeLater(() -> {

			refreshProgress.switchOff();
			refreshProgress.setVisible(false);
			// Clears both flags so the next show call always rebuilds the panel.
			showingDownloadProgress = false;
			showingRefreshProgress = false;

			// If the fetch crossed the size threshold, the warning replaces the spinner, and the
			// page buttons appear with next enabled so the rest of the range can be paged through.
			if (showWarningWhenDone) {
				progressPanel.removeAll();
				progressPanel.add(warningLabel, 0,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.VERTICAL);
				progressPanel.revalidate();
				progressPanel.repaint();
				showingDownloadProgress = false;
				showingRefreshProgress = false;
				nextPageButton.setVisible(true);
				previousPageButton.setVisible(true);
				nextPageButton.setEnabled(true);
			} else {
				nextPageButton.setEnabled(false);
			}
			// Previous can only be used when an earlier page has been pushed by the next button.
			previousPageButton.setEnabled(pages != null && pages.size() > 0);
		});
	}

	/**
	 * Called from the fetcher thread: the byte count is updated there, and the text is changed on
	 * the Swing thread.
	 */
	public void newLogData(final int index, final byte[] data, final boolean finished, final boolean append) {

		//Calculate show warning when done
		if (index == 0) {showWarningWhenDone = false; textAreaLength = 0;}
		if (data != null) textAreaLength += data.length;
		// The threshold is 100*1024*1024 = 104,857,600 bytes; for example, three 40 MiB chunks
		// reach 120 MiB on the third, which sets the flag.
		if (textAreaLength >= 100*1024*1024) {
			showWarningWhenDone = true;
		}

		SwingUtilities.invokeLater(() -> {
			// Chunk 0 replaces the old text on a normal fetch; on a refresh (append) the new lines
			// go after what is already shown.
			if (index == 0 && !append) {
				textArea.setText("");
			}
			textArea.append(new String(data, StandardCharsets.UTF_8));
		});
	}

	/**
	 * Any change of selection resets paging to a single page covering the new range. While the
	 * user is still dragging, only the state is reset and the fetch waits for the final value.
	 */
	@Override
	public void timelineChanged(long startTime, long endTime, boolean valueIsAdjusting) {
		//First page
		currentPage = new LogPage(startTime, endTime);
		pages.clear();
		nextPageButton.setVisible(false);
		nextPageButton.setEnabled(false);
		previousPageButton.setVisible(false);
		previousPageButton.setEnabled(false);
		if (valueIsAdjusting) return;
		fetchLogsNow(false);
	}

	/**
	 * A request made while a display fetch is running is dropped rather than queued; the
	 * LogFetcher constructor starts the thread itself.
	 */
	private void fetchLogsNow(boolean onlyFetchNewStuff) {
		synchronized(LOG_FETCHER_LOCK) {
			if (logFetcher == null) {
				logFetcher = new LogFetcher(onlyFetchNewStuff);
			}
		}
	}



	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == nextPageButton) {
			//should only ever be enabled if there is new stuff
			long currentEndTime = getCurrentlyShownLastLineTime();
			// Cuts the current page at the last shown line's time. For example, a 10:00–12:00 page
			// whose last line reads 10:45 is saved as 10:00–10:45, and the new page covers
			// 10:45–12:00.
			LogPage newPage = new LogPage(currentEndTime, currentPage.endTime);
			currentPage.endTime = currentEndTime;
			pages.add(currentPage);
			currentPage = newPage;
			textArea.setText("");
			fetchLogsNow(false);
		} else if (e.getSource() == previousPageButton) {
			previousPageButton.setEnabled(false);
			nextPageButton.setEnabled(false);
			// removeLast throws NoSuchElementException on an empty list, so this relies on
			// previous being enabled only when pages is non-empty. The restored page is widened to
			// the current end, so it covers everything after its start again.
			LogPage lastPage = pages.removeLast();
			lastPage.endTime = currentPage.endTime;
			currentPage = lastPage;
			textArea.setText("");
			fetchLogsNow(false);

		} else if (e.getSource().equals(downloadLogButton)) {
			File f = SafeJFileChooser.saveFile(rootComponent, 
					new String[]{"zip"}, "serverlog.zip");
			if (f != null) {
				//ensure that the user entered a valid file name (.zip)
				if (!f.getName().trim().endsWith(".zip")) {
					f = new File(f.getParentFile(), f.getName().trim()+".zip");
				}
				try {
					AtomicFileOutputStream afos = new AtomicFileOutputStream(f);
					ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(afos));
					//Will only SAVE the log file to the disk, not actual display it
					out.putNextEntry(new ZipEntry("server.log"));
					synchronized(LOG_FETCHER_LOCK) {
						// A new download stops any one still running, so only the latest download
						// keeps writing.
						if (logDownloader != null) logDownloader.die();
						logDownloader = new LogFetcher(out, afos, false);
					}
				} catch (Exception ex) {
					SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), 
							Language.get("LOG_SAVE_FAIL_MSG") + "\n" + ex.getMessage(), 
							Language.get("LOG_SAVE_FAIL_TITLE"), 
							ImageLoader.getImageIcon(Icons.ERROR_DIALOG), Language.get("CLOSE"));
					ex.printStackTrace();
				}
			}
		} else if (e.getSource().equals(refreshLogButton)) {
			// Refresh fetches only from the last shown line onward and appends, keeping the text
			// already shown.
			fetchLogsNow(true);
		} else if (e.getSource().equals(cancelDownloadButton)) {
			//Cancel download
			synchronized(LOG_FETCHER_LOCK) {
				if (logDownloader != null) {
					// die only sets a flag that the thread checks between chunks, so the thread
					// stops after its current chunk read returns; the progress is hidden at once.
					logDownloader.die();
					logDownloader = null;
					hideDownloadProgress();
				}
			}
		}
	}

	//Should not block for too long.
	private long getCurrentlyShownLastLineTime() {
		//Look at the last log line in the current text area, and figure out the time for it.
		int lines = textArea.getLineCount();
		// Because attempts is decremented before the check, at most 9 lines from the end are
		// examined before giving up and returning 0.
		int attempts = 10;
		for (int i=lines-1; i>=0; i--) {
			if (--attempts == 0) return 0;

			try {
				int lineStartOffset = textArea.getLineStartOffset(i);
				int lineEndOffset = textArea.getLineEndOffset(i);
				// Only the first 100 characters of a line are parsed; -1 means the line has no
				// timestamp, so the line above is tried.
				long res = LogReader.getTimeForLine(textArea.getText(lineStartOffset,
						Math.min(100, lineEndOffset-lineStartOffset)));
				if (res == -1) continue;
				return res;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return 0;
	}


	@Override
	public String getTitle() {
		return Language.get("ADMIN_SERVER_LOG_PANEL");
	}
	@Override
	public void loadFrom(ServerConfig config) {
		//do nothing
	}
	@Override
	public void saveTo(ServerConfig config) {
		//do nothing
	}
	@Override
	public boolean insertDefaultPadding() {
		return false;
	}
	@Override
	public void switchedTo() {
		// Each time the section is shown, the current page is fetched again (unless a fetch is
		// already running).
		fetchLogsNow(false);
	}

	/**
	 * Constructing one starts the thread. A null output stream means a display fetch; otherwise
	 * the data is written to the zip file.
	 */
	class LogFetcher extends Thread {

		private final OutputStream saveToOutputStream;
		private final AtomicFileOutputStream afos;
		private final boolean onlyFetchNewStuff;
		private boolean die;

		LogFetcher(OutputStream savetoOut, AtomicFileOutputStream afos, boolean onlyFetchNewStuff) { 
			super("LogFetcher");
			this.saveToOutputStream = savetoOut;
			this.afos = afos;
			this.onlyFetchNewStuff = onlyFetchNewStuff;
			start();
		}

		LogFetcher(boolean onlyFetchNewStuff) { this(null, null, onlyFetchNewStuff); }

		public void die() {
			die = true;
		}

		@Override
		public void run() {
			try {
				if (details == null) {
					//get info about the timestamps for the log before anything else
					details = techClient.getLoggingDetails();
					timelineSlider.getModel().setTotalDuration(details.serverStartTime, 
							System.currentTimeMillis());
					long start = Math.max(details.serverStartTime, System.currentTimeMillis()-86400000L);
					timelineSlider.getModel().setTimeSelection(start, System.currentTimeMillis());
				}
				// Each run moves the timeline's end to the present moment.
				timelineModel.setTotalDuration(details.serverStartTime, System.currentTimeMillis());
				borderedSlider.setVisible(timelineModel.hasTimePeriods());

				if (saveToOutputStream == null) {
					showRefreshProgress();
				} else {
					showDownloadProgress();
				}
	
				// Start time of the fetch, used below to keep the progress animation up for at
				// least a second.
				long startTime = System.currentTimeMillis();
	
				if (currentPage == null) {
					currentPage = new LogPage(timelineModel.getSelectionStartTime(), 
							timelineModel.getSelectionEndTime());
					pages.clear();
				}
	
				// A download ignores paging and always requests the whole current selection.
				if (saveToOutputStream != null) {
	
					techClient.requestServerLog(timelineModel.getSelectionStartTime(), 
							timelineModel.getSelectionEndTime(), saveToOutputStream != null);
	
				} else if (onlyFetchNewStuff) {
					long lastLogTime = getCurrentlyShownLastLineTime();
					// Falls back to the page start when no timestamp could be found in the shown
					// lines.
					if (lastLogTime == 0) lastLogTime = currentPage.startTime;
					techClient.requestServerLog(lastLogTime, currentPage.endTime, saveToOutputStream != null);
				} else {
					techClient.requestServerLog(currentPage.startTime, currentPage.endTime, saveToOutputStream != null);
				}
	
				boolean gotAnyData = false;
				boolean finished = false;
				// Each non-empty message holds, in this order, a chunk index, a byte array and a
				// finished flag, and the reads must follow that order.
				while(!die && !finished) {
					Message message = techClient.getNextServerLogChunk();
					if (message.length() == 0) {
						//an empty message means there is no more data
						finished = true;
						// A display fetch with no data sends an empty chunk 0; outside append mode
						// this clears the text area.
						if (gotAnyData == false && saveToOutputStream == null) {
							//there was no log data to display, send one empty
							newLogData(0, new byte[]{}, true, onlyFetchNewStuff);
						}
					} else {
						int chunk = message.getNextInt();
						byte[] data = message.getNextByteArray();
						finished = message.getNextBoolean();
	
						if (saveToOutputStream == null) {
							gotAnyData = true;
							newLogData(chunk, data, finished, onlyFetchNewStuff);
						} else {
							// Download chunks are written straight into the zip entry in the order
							// they arrive.
							saveToOutputStream.write(data);
						}
					}
	
	
					if (finished) {
						//work out time remaining
						long diff = System.currentTimeMillis() - startTime;
						//Display the loading animation for at least a second
						diff = 1000 - diff;
						// For example, a fetch that took 300 ms sleeps 700 ms more; one that took
						// 1500 ms gives -500 and does not sleep.
						if (diff > 0 && diff < 1000) {
							Thread.sleep(diff);
						}
	
						if (saveToOutputStream == null) {	
							hideRefreshProgress();
						} else {
							hideDownloadProgress();
						}
					}
	
				}
				// A cancelled download closes the zip stream and discards the output instead of
				// keeping a partial file.
				if (die && afos != null) {
					FileUtil.robustClose(saveToOutputStream);
					//delete temp file
					afos.closeAndDeleteResult();
				}
			} catch(Exception e) {
				e.printStackTrace();
				// Whichever indicator this fetch showed is hidden; a failed download is also
				// reported in a dialog on the Swing thread.
				if (saveToOutputStream == null) {
					hideRefreshProgress();
				} else {
					hideDownloadProgress();
					SwingUtilities.invokeLater(() -> SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), 
							Language.get("LOG_SAVE_FAIL_MSG") + "\n" + e.getMessage(), 
							Language.get("LOG_SAVE_FAIL_TITLE"), 
							ImageLoader.getImageIcon(Icons.ERROR_DIALOG), Language.get("CLOSE")));
				}
				if (afos != null) {
					FileUtil.robustClose(saveToOutputStream);
					try {
						//delete temp file
						afos.closeAndDeleteResult();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} finally {
				synchronized(LOG_FETCHER_LOCK) {
					// Only a display fetch is ever stored in logFetcher, so a finishing download
					// thread never clears a display fetch that is still running.
					if (logFetcher == this) logFetcher = null;
				}
				if (saveToOutputStream != null) {
					 // The zip stream is closed on every exit path; closing a ZipOutputStream is
					 // what completes the archive for a finished download.
					 FileUtil.robustClose(saveToOutputStream);
				}
			}
		}

		
	}

	/**
	 * Mutable time range in milliseconds; the paging buttons change endTime when they split or
	 * merge pages.
	 */
	class LogPage {
		public LogPage(long startTime, long endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}
		long startTime, endTime;
	}

}
