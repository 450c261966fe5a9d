/*
 * Shows the recorded video of the session selected in a SessionPanel and lets the user play,
 * share, upload, delete and password-protect it. setTechClient supplies the server client and
 * uploader and sets which controls the permissions allow. loadSelectedSessionVideo then queues a
 * ServerVideoUpdater on the Swing event thread, which picks between a server view (share link,
 * conversion status, password) and a local view (upload button and status). Clicks arrive in
 * actionPerformed, playback runs on a PlayVideoThread, and upload progress returns through
 * starting, progress and done, filtered by the selected session's ID.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.video.TechVideoRepository;
import com.syrorio.shelp.tech.video.VideoPlayer;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;
import com.jw.SHJWUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.files.FileUtil;
import utils.progtools.TimeUtil;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JSearchTextField;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Acts as the ActionListener for the four buttons and the password checkbox, and becomes the
 * uploader's listener once setTechClient receives a non-null uploader.
 */
public class VideoPanel extends ColorPropagatingGBPanel implements ActionListener, SessionUploader.UploaderListener {

	private final SessionPanel sessionPanel;

	/**
	 * Null until setTechClient is called; the permission checks in this class then treat upload,
	 * delete and password management as allowed.
	 */
	private TechClient tc;
	private SessionUploader uploader;

	private JButton playVideoButton;
	private JButton deleteVideoButton;

	private JButton syncVideoButton;
	private JButton copyURLButton;

	private JLabel videoLabel;
	/**
	 * Written by loadSelectedSessionVideo and read by PlayVideoThread and the share action; null
	 * means no server details are known.
	 */
	private TechClient.VideoDetails selectedSessionVideoDetails = null;
	private JSearchTextField passwordField;
	private JCheckBox passwordBox;
	private ColorPropagatingPanel passwordWrapper;

	private GbPanel syncPanel;
	private JLabel syncLabel;
	private JLabel htmlStatusLabel;

	private GbPanel copyPanel;
	private ColorPropagatingPanel copyPanelWrapper;
	/**
	 * HTML fragment holding duration and size, built by setVideoDetails; done() reuses it to
	 * switch the label from the local to the server prefix without recomputing.
	 */
	private String suffix;

	private ElapsedTimeFormatter timeFormatter = new ElapsedTimeFormatter();

	public VideoPanel(SessionPanel sessionPanel) {
		this.sessionPanel = sessionPanel;
		initUI();
	}

	public void initUI() {

		playVideoButton = new JButton(Language.get("VIDEO_PLAY"), ImageLoader.getImageIcon("images/svg/av/play.svg,16"));
		deleteVideoButton = new JButton(Language.get("DELETE"));

		playVideoButton.addActionListener(this);
		deleteVideoButton.addActionListener(this);

		videoLabel = new JLabel();

		SHButtonUI.makeButtonRed(deleteVideoButton);

		syncVideoButton = new JButton(Language.get("VIDEO_SEND_TO_SERVER"));
		copyURLButton = new JButton(Language.get("VIDEO_SHARE"));

		// The sync and copy buttons take the play button's height, which includes its icon, and
		// the next step gives all four buttons the widest width so their left-aligned text lines
		// up in one column.
		SwingUtil.setHeight(syncVideoButton, playVideoButton.getPreferredSize().height);
		SwingUtil.setHeight(copyURLButton, playVideoButton.getPreferredSize().height);

		syncLabel = new JLabel();
		syncLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		SwingUtil.setSizesToWidest(new JComponent[] { playVideoButton, copyURLButton, deleteVideoButton, syncVideoButton });

		playVideoButton.setHorizontalAlignment(SwingConstants.LEFT);
		deleteVideoButton.setHorizontalAlignment(SwingConstants.LEFT);
		copyURLButton.setHorizontalAlignment(SwingConstants.LEFT);
		syncVideoButton.setHorizontalAlignment(SwingConstants.LEFT);

		passwordField = new JSearchTextField(Language.get("VIDEO_NO_PASSWORD"));
		passwordBox = new JCheckBox(Language.get("VIDEO_PASSWORD"));
		passwordBox.addActionListener(this);
		SwingUtil.setWidth(passwordField, QuaneVikLookAndFeel.scale(200));

		// Saving on focus loss sends whatever was typed to the server with no separate save
		// button; every focus loss triggers a save, even when the text is unchanged.
		passwordField.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent arg0) {
				savePassword();
			}

			@Override
			public void focusGained(FocusEvent arg0) {

			}
		});

		htmlStatusLabel = new JLabel();
		htmlStatusLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		syncPanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 5, 3, 0));
		syncPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		syncPanel.add(syncVideoButton, 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		syncPanel.add(syncLabel, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);

		copyPanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 5, 3, 0));
		copyPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		copyPanel.add(copyURLButton, 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		copyPanel.add(htmlStatusLabel, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);

		// A GridLayout(1, 1) wrapper makes its single child fill the wrapper, so the darker sync
		// and copy panels stretch across the two-column span.
		JPanel syncPanelWrapper = new ColorPropagatingPanel(new GridLayout(1, 1));
		syncPanelWrapper.add(syncPanel);

		copyPanelWrapper = new ColorPropagatingPanel(new GridLayout(1, 1));
		copyPanelWrapper.add(copyPanel);

		passwordWrapper = new ColorPropagatingPanel(new BorderLayout());
		passwordWrapper.add(passwordBox, BorderLayout.WEST);
		passwordWrapper.add(passwordField, BorderLayout.CENTER);

		syncVideoButton.addActionListener(this);
		copyURLButton.addActionListener(this);

		// row++ gives rows 0 to 5 in call order, so reordering these calls reorders the panel from
		// top to bottom.
		int row = 0;
		add(videoLabel, 0, row++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 5, 3, 0));
		add(playVideoButton, 0, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3, 5, 3, 0));
		add(copyPanelWrapper, 0, row++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
		add(syncPanelWrapper, 0, row++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
		add(deleteVideoButton, 0, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3, 5, 3, 0));
		add(passwordWrapper, 0, row++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3, 5, 3, 0));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == passwordBox) {
			updatePasswordBoxEnabled();
		} else if (e.getSource() == playVideoButton) {
			// The thread starts itself in its constructor, so no start() call is needed here.
			new PlayVideoThread();
		} else if (e.getSource() == deleteVideoButton) {

			// Deletion goes ahead only when the dialog returns true for the Remove choice.
			if (!SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(this), Language.get("VIDEO_REMOVE_MSG"), Language.get("VIDEO_REMOVE"), null, Language.get("REMOVE"), Language.get("CANCEL"))) {
				return;
			}

			// The local file is removed first, then the server copy; a server error is only
			// printed, and the video section is hidden either way.
			File videoFile = TechVideoRepository.getVideoFileFor(sessionPanel.getSelectedSession());
			if (videoFile.exists()) {
				videoFile.delete();
			}
			try {
				tc.deleteVideo(sessionPanel.getSelectedSession());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			sessionPanel.setVideoSectionVisible(false);
		} else if (e.getSource() == syncVideoButton) {
			File videoFile = TechVideoRepository.getVideoFileFor(sessionPanel.getSelectedSession());
			// With no uploader, DummyUploader drives this panel's own starting, progress and done
			// methods, so the upload UI can run without a server.
			if (uploader != null) {
				uploader.addFileToUpload(sessionPanel.getSelectedSession(), videoFile);
			} else {
				new DummyUploader(sessionPanel.getSelectedSession().getSessionID()).start();
			}

			// The button stays disabled with a spinner; done() removes the spinner but leaves it
			// disabled.
			syncVideoButton.setEnabled(false);
			syncVideoButton.setIcon(new SHProgressAnimatedIcon());
		} else if (e.getSource() == copyURLButton) {
			ClipboardUtil.setClipboardAsText(SHJWUtil.getUpdateURLProtocol() + "://" + tc.getVirtualServerHostname() + "/session/" + selectedSessionVideoDetails.videoID);
		}
	}

	public void setTechClient(TechClient tc, SessionUploader uploader) {
		this.tc = tc;
		this.uploader = uploader;
		if (uploader != null) {
			uploader.setUploaderListener(this);
		}

		// The upload row is hidden when the server requires every session to be uploaded or
		// forbids uploading; with no client it is shown, and setSyncPanelVisible checks canUpload
		// again.
		boolean showUploadButton = true;
		if (tc != null) {
			if (tc.getPermissions().mustAlwaysUpload())
				showUploadButton = false;
			else if (!tc.getPermissions().canUpload())
				showUploadButton = false;
		}
		setSyncPanelVisible(showUploadButton);

		// Delete and password controls appear only without a client or when the permissions allow
		// managing recordings.
		deleteVideoButton.setVisible(tc == null || tc.getPermissions().canManageRecordings());
		passwordWrapper.setVisible(tc == null || tc.getPermissions().canManageRecordings());

	}

	/**
	 * The details are stored right away so a play click sees them at once; the widget changes are
	 * deferred to the event thread, and isLocal says whether a local file exists.
	 */
	public void loadSelectedSessionVideo(TechClient.VideoDetails selectedSessionVideoDetails, boolean isLocal) {
		this.selectedSessionVideoDetails = selectedSessionVideoDetails;

		SwingUtilities.invokeLater(new ServerVideoUpdater(selectedSessionVideoDetails, isLocal));
	}

	class ServerVideoUpdater implements Runnable {

		private TechClient.VideoDetails details;
		private boolean existsLocally;

		public ServerVideoUpdater(TechClient.VideoDetails details, boolean existsLocally) {
			this.details = details;
			this.existsLocally = existsLocally;
		}

		@Override
		public void run() {
			// Resetting first stops the previous session's password from staying visible when the
			// new session is local-only or has none.
			passwordBox.setSelected(false);
			passwordField.setEnabled(false);
			passwordField.setText(null);

			// Three outcomes: a server copy gives the server view, a local file alone gives the
			// upload view, and neither hides the section.
			if ((details != null && details.existsOnServer) || existsLocally) {

				if (details != null && details.existsOnServer) {

					if (details != null && details.existsOnServer) {

						sessionPanel.setVideoSectionVisible(true);
						setSyncPanelVisible(false);
						copyURLButton.setVisible(true);
						htmlStatusLabel.setVisible(true);
						if (details.htmlExistsOnServer) {
							htmlStatusLabel.setText(Language.get("VIDEO_CONVERTED"));
						} else {
							htmlStatusLabel.setText(Language.get("VIDEO_NOT_YET_CONVERTED"));
						}

						// setVideoDetails writes the label with the local prefix; the setText
						// below replaces it with the server prefix and the same suffix, so this
						// call must come first.
						setVideoDetails(details.lengthInBytes, details.duration);
						if (details.hasPassword()) {
							passwordBox.setSelected(true);
							passwordField.setEnabled(true);
							passwordField.setText(details.getPassword());
						} else {
							passwordBox.setSelected(false);
							passwordField.setEnabled(false);
							passwordField.setText(null);
						}
						videoLabel.setText("<html>" + Language.get("VIDEO_SERVER") + suffix);
						sessionPanel.setVideoSectionVisible(true);
					}

				} else {
					sessionPanel.setVideoSectionVisible(true);
					setSyncPanelVisible(true);
					copyURLButton.setVisible(false);
					htmlStatusLabel.setVisible(false);
					// If this session is already uploading or queued, the waiting state with a
					// spinner is shown instead of an enabled button, so it cannot be queued a
					// second time.
					if (uploader != null && uploader.isUploadingOrQueued(sessionPanel.getSelectedSession().getSessionID())) {
						syncLabel.setText(Language.get("VIDEO_UPLOAD_WAIT") + "...");
						syncVideoButton.setEnabled(false);
						syncVideoButton.setIcon(new SHProgressAnimatedIcon());
					} else {
						syncLabel.setText(Language.get("VIDEO_SYNC_DESC"));
						syncVideoButton.setEnabled(true);
						syncVideoButton.setIcon(null);
					}

					sessionPanel.setVideoSectionVisible(true);
				}

			} else {
				sessionPanel.setVideoSectionVisible(false);
			}
		}

	}

	/**
	 * The requested visibility is ANDed with canUpload, and the panel, button and label are all
	 * toggled together.
	 */
	private void setSyncPanelVisible(boolean visible) {
		boolean canUpload = true;
		if (tc != null)
			if (!tc.getPermissions().canUpload())
				canUpload = false;
		syncPanel.setVisible(visible && canUpload);
		syncVideoButton.setVisible(visible && canUpload);
		syncLabel.setVisible(visible && canUpload);
	}

	private void updatePasswordBoxEnabled() {
		if (passwordBox.isSelected()) {
			passwordField.setEnabled(true);
			// Both branches send the field's current text. Unchecking disables and clears the
			// field, so an empty password is sent.
			savePassword();
		} else {
			passwordField.setEnabled(false);
			passwordField.setText(null);
			savePassword();
		}
	}

	/**
	 * Returns quietly when no session is selected; without a client it only logs. Otherwise it
	 * sends the session's start time, ID and the field text, and prints any exception.
	 */
	private void savePassword() {
		if (sessionPanel.getSelectedSession() == null)
			return;

		String videoPassword = passwordField.getText();
		try {
			if (tc != null) {
				tc.setVideoPassword(sessionPanel.getSelectedSession().getStartTime(), sessionPanel.getSelectedSession().getSessionID(), videoPassword);
			} else {
				System.out.println("[SessionPanel] Save password requested, but there is no TC? Demo test?");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * true shows a disabled button with a spinner; false re-enables it and restores the play icon.
	 */
	private void setPlayButtonState(boolean isDownloading) {
		if (isDownloading) {
			playVideoButton.setEnabled(false);
			playVideoButton.setIcon(new SHProgressAnimatedIcon());
		} else {
			playVideoButton.setEnabled(true);
			playVideoButton.setIcon(ImageLoader.getImageIcon("images/svg/av/play.svg,16"));
		}
	}

	// === DUMMY PROGRESS THING ===
	private class DummyUploader extends Thread {
		private String id;

		public DummyUploader(String id) {
			this.id = id;
		}

		@Override
		public void run() {
			starting(id);
			// Ten steps of 500 ms each, about five seconds in all, report 1/10 through 10/10 (10%
			// to 100%) from this thread rather than the event thread.
			for (int i = 0; i < 10; i++) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				progress(id, i + 1, 10);
			}
			done(id);
		}
	}

	private class PlayVideoThread extends Thread {

		/**
		 * Checked once, after the download; when set, no player window opens.
		 */
		boolean die = false;

		File tempVideoDir = null;

		public PlayVideoThread() {
			super("PlayVideoThread");
			this.start();
		}

		public void die() {
			die = true;
		}

		public void run() {
			ArrayList<File> files = null;
			File videoFile;
			// A video stored on the server is downloaded first; otherwise the file from the local
			// repository is played.
			if (selectedSessionVideoDetails != null && selectedSessionVideoDetails.existsOnServer) {

				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						setPlayButtonState(true);

					}
				});
				try {
					try {
						// createTempFile reserves a unique name, and deleting that file and
						// recreating it as a directory yields a fresh, empty download directory.
						tempVideoDir = File.createTempFile("shvideo", "tmp");
						tempVideoDir.delete();
						tempVideoDir.mkdirs();
					} catch (IOException e) {
						e.printStackTrace();
					}

					System.out.println("[SessionPanel] Requested to view a video stored on the server.");
					System.out.println("[SessionPanel] Downloading to " + tempVideoDir);

					SessionDownloader downloader = new SessionDownloader(tc, sessionPanel.getSelectedSession(), selectedSessionVideoDetails, tempVideoDir, new SessionDownloader.DownloaderListener() {

						@Override
						public void starting(String id) {
							System.out.println("[SessionPanel] Starting download " + id);
						}

						@Override
						public void progress(String id, long gotBytes, long totalBytes) {
							System.out.println("[SessionPanel] Progress " + id + " " + gotBytes + "/" + totalBytes);
						}

						@Override
						public void done(boolean worked, String id, File targetFile) {
							System.out.println("[SessionPanel] Finished " + id + " " + worked + " - " + targetFile);
						}
					});

					// run() is called directly, so the download blocks this thread; the first
					// downloaded file is the one played.
					downloader.run();
					files = downloader.getDownloadedFiles();
					videoFile = files.get(0);
				} finally {
					// Because this sits in finally, the play button is restored even if the
					// download throws.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							setPlayButtonState(false);
						}
					});
				}
			} else {
				videoFile = TechVideoRepository.getVideoFileFor(sessionPanel.getSelectedSession());
			}

			if (die) {
				return;
			}
			QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
			frame.setDefaultCloseOperation(QuaneVikFrame.DISPOSE_ON_CLOSE);

			frame.setTitle(sessionPanel.getSelectedSession().getDescription());

			frame.setSize(700, 512);
			frame.setIconImage(ImageLoader.getAsImage("images/svg/logos/quanevik-blue.svg,48"));
			// Closing the window deletes the download directory; for local playback tempVideoDir
			// stays null, so the repository file is kept.
			frame.addWindowListener(new WindowListener() {

				@Override
				public void windowOpened(WindowEvent arg0) {
				}

				@Override
				public void windowIconified(WindowEvent arg0) {
				}

				@Override
				public void windowDeiconified(WindowEvent arg0) {
				}

				@Override
				public void windowDeactivated(WindowEvent arg0) {
				}

				@Override
				public void windowClosing(WindowEvent arg0) {

					if (tempVideoDir != null)
						FileUtil.deleteDir(tempVideoDir);

				}

				@Override
				public void windowClosed(WindowEvent arg0) {
				}

				@Override
				public void windowActivated(WindowEvent arg0) {
				}
			});

			VideoPlayer player = new VideoPlayer(videoFile, true);
			// The player is cleaned up in windowClosed, which comes after the DISPOSE_ON_CLOSE
			// dispose, while the directory is deleted earlier, in windowClosing.
			initCleanup(player, frame);
			frame.setContentPane(player.getRootComponent());
			frame.setVisible(true);

			try {
				// A load failure is only printed, and playback is still requested from index 0.
				player.loadVideo();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			player.playFromIndex(0);
		}

		private void initCleanup(final VideoPlayer player, QuaneVikFrame frame) {
			frame.addWindowListener(new WindowListener() {

				@Override
				public void windowOpened(WindowEvent arg0) {
				}

				@Override
				public void windowIconified(WindowEvent arg0) {
				}

				@Override
				public void windowDeiconified(WindowEvent arg0) {
				}

				@Override
				public void windowDeactivated(WindowEvent arg0) {
				}

				@Override
				public void windowClosing(WindowEvent arg0) {
				}

				@Override
				public void windowClosed(WindowEvent arg0) {
					player.cleanup();
				}

				@Override
				public void windowActivated(WindowEvent arg0) {
				}
			});

		}
	}

	@Override
	public void starting(String id) {
		// In all three callbacks, events with a null id, with no selected session, or for another
		// session are ignored.
		if (id == null || sessionPanel.getSelectedSession() == null)
			return;
		if (id.equals(sessionPanel.getSelectedSession().getSessionID())) {
		}
	}

	@Override
	public void progress(String id, long sentBytes, long totalBytes) {
		if (id == null || sessionPanel.getSelectedSession() == null)
			return;
		if (id.equals(sessionPanel.getSelectedSession().getSessionID())) {
			// Integer percentage, truncated: 2,500,000 of 10,000,000 bytes gives 25, and 999 of
			// 1,000 gives 99.
			long percentage = sentBytes * 100 / totalBytes;
			syncLabel.setText(Language.get("VIDEO_UPLOAD_PROGRESS") + "... (" + percentage + "%)");
		}

	}

	@Override
	public void done(String id) {
		if (id == null || sessionPanel.getSelectedSession() == null)
			return;
		if (id.equals(sessionPanel.getSelectedSession().getSessionID())) {

			// The button stays disabled after completion. The done text shows for two seconds
			// through a sleep on the calling thread and is then cleared. The label switches to the
			// server prefix, and queryServer(false) refreshes the session data.
			syncVideoButton.setEnabled(false);
			syncVideoButton.setIcon(null);

			syncLabel.setText(Language.get("VIDEO_UPLOAD_DONE"));
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			syncLabel.setText("");
			videoLabel.setText("<html>" + Language.get("VIDEO_SERVER") + suffix);
			sessionPanel.queryServer(false);
		}
	}

	/**
	 * Rebuilds suffix from scratch on each call; a zero or negative duration or length leaves its
	 * part out. The duration loses its milliseconds before formatting. The size is rounded to one
	 * decimal: 12,345,678 bytes is 11.77 MB, times 10 is 117.7, which rounds to 118 and gives 11.8
	 * MB.
	 */
	public void setVideoDetails(long length, long videoDuration) {

		suffix = "";

		if (videoDuration > 0) {
			videoDuration = TimeUtil.stripMS(videoDuration);
			suffix = " - <font color=\"#8A8A8A\">" + timeFormatter.getCompleteFormattedTime(videoDuration);
		}

		if (length > 0) {
			double sizeInMB = length / 1024. / 1024.;

			sizeInMB = Math.round(sizeInMB * 10);
			sizeInMB = sizeInMB / 10;
			suffix += " (" + sizeInMB + " MB)";
		}
		videoLabel.setText("<html>" + Language.get("VIDEO_LOCAL") + suffix);
	}

}
