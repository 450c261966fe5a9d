/*
 * Swing panel that shows one session recording: a summary card on the left (storage icon,
 * duration, size, play button) and a sharing column on the right whose buttons depend on where the
 * recording is stored, its encoding state and the technician's permissions. setSessionVideoDetails
 * stores the details and schedules ServerVideoUpdater on the event thread, which rebuilds both
 * areas and tells sessionPanel whether to show the video section. All button clicks go through
 * actionPerformed. Uploads are queued with the SessionUploader singleton, which reports back
 * through startingSessionUpload, progress and finishedSessionUpload. Encoding requests and
 * finished uploads end with sessionPanel.queryServer. setTechClient must be called before
 * permission-dependent buttons can appear or server calls can work.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.messages.RecordingDetails;
import com.syrorio.shelp.tech.TechUi;
import com.syrorio.shelp.tech.video.TechVideoRepository;
import com.syrorio.shelp.tech.video.VideoPlayer;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;
import com.syrorio.shelp.util.progress.SHProgressIcons;
import com.syrorio.shelp.util.progress.SHSingleLightColorProvider;
import com.syrorio.utils.clipboard.SHClipboardUtil;
import com.jw.SHJWUtil;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import utils.dataservice.gziplist.SplitChunkList;
import utils.files.FileUtil;
import utils.progtools.DataUtil;
import utils.progtools.TimeUtil;
import utils.swing.SwingUtil;
import utils.swing.borders.RoundRectBorder;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.icons.CircularProgressIcon;
import utils.swing.icons.ProgressRef;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Acts as the action listener for every one of its buttons, telling them apart by event source,
 * and as the upload listener registered in setTechClient.
 */
public class VideoPanel extends ColorPropagatingGBPanel implements SessionUploader.UploaderListener, ActionListener {
	
	/**
	 * Owning panel; it supplies the selected session that every action works on and receives the
	 * visibility, deletion and refresh calls.
	 */
	private final SessionPanel sessionPanel;

	/**
	 * Null until setTechClient runs; while null, updateControlsPanel adds no upload, password or
	 * delete buttons.
	 */
	private TechClient tc;
	/**
	 * Last details passed to setSessionVideoDetails; the password dialog, the copy URL action and
	 * PlayVideoThread read it.
	 */
	private RecordingDetails selectedSessionVideoDetails = null;

	private final ElapsedTimeFormatter timeFormatter = new ElapsedTimeFormatter();
	private JButton deleteVideoButton;
	private JButton sendVideoToServerButton;
	private JButton copyURLButton;
	private JButton setPasswordButton;
	private JButton encodeButton;
	private JLabel encodingLabel;
	private CircularProgressIcon uploadingIcon;

	/**
	 * progress() writes the sent fraction, from 0 to 1, here, and uploadingIcon draws from it.
	 */
	private ProgressRef uploadingProgressRef;

	private GbPanel summaryPanel;

	private JButton playVideoButton;

	private JLabel recordingIcon;

	private JLabel durationLabel;

	private JLabel sizeLabel;

	private JLabel locationLabel;

	private GbPanel sharingPanel;

	private GbPanel sharingButtonsPanel;

	/**
	 * The UI is built at once; tc is still null, so the controls panel starts empty.
	 */
	public VideoPanel(SessionPanel sessionPanel) {
		this.sessionPanel = sessionPanel;
		initUI();
	}
	
	public void initUI() {
		summaryPanel = new GbPanel();
		playVideoButton = new JButton(Language.get("VIDEO_PLAY"), ImageLoader.getImageIcon(TechnicianIcons.PLAY));
		playVideoButton.addActionListener(this);
		playVideoButton.setHorizontalAlignment(SwingConstants.CENTER);
		recordingIcon = new JLabel(ImageLoader.getImageIcon(TechnicianIcons.RECORDING_LOCAL));
		durationLabel = new JLabel();
		durationLabel.setHorizontalAlignment(SwingConstants.CENTER);
		durationLabel.setFont(SHStyle.largeFont);
		sizeLabel = new JLabel();
		sizeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		sizeLabel.setFont(SHStyle.mediumFont);
		sizeLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		// The icon spans two rows so duration and size stack beside it, and the play button spans
		// both columns below them.
		summaryPanel.add(recordingIcon, 0, 0, 1, 2, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(10, 10, 10, 10));
		summaryPanel.add(durationLabel, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(10, 10, 0, 10));
		summaryPanel.add(sizeLabel, 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(5, 10, 0, 10));
		summaryPanel.add(playVideoButton, 0, 2, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(5, 10, 0, 10));
		
		
		sharingPanel = new GbPanel(new ScaledInsets(0, 5, 8, 0));
		JLabel sharingTitle = new JLabel(Language.get("SHARING"));
		sharingTitle.setFont(SHStyle.largeFont);
 		locationLabel = new JLabel();
		
		// Both texts the label can show are measured, and the label is fixed to the wider one, so
		// the layout does not shift when updateSessionSummaryPanel swaps the text.
		locationLabel.setText(Language.get("VIDEO_CONVERTED"));
		int targetWidth = locationLabel.getPreferredSize().width;

		locationLabel.setText(Language.get("VIDEO_SYNC_DESC"));
		targetWidth = Math.max(targetWidth, locationLabel.getPreferredSize().width);
		SwingUtil.setWidth(locationLabel, targetWidth);
		
		locationLabel.setHorizontalAlignment(SwingConstants.LEFT);
		locationLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		// Its contents are cleared and re-added by updateControlsPanel on every details update.
		sharingButtonsPanel = new GbPanel(new ScaledInsets(SHLF.scale(0), 0, SHLF.scale(8), SHLF.scale(8)));
		
		int Y = 0;
		sharingPanel.add(locationLabel, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(10, 10, 0, 10));
		sharingPanel.add(sharingButtonsPanel, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(10, 10, 0, 10));
		// The spacer has weighty 1, which pushes the label and buttons to the top of the column.
		sharingPanel.add(new GbPanel.SpacerPanel(), 0, Y++, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new ScaledInsets(10, 10, 0, 10));

		deleteVideoButton = new JButton(Language.get("DELETE"));
		deleteVideoButton.addActionListener(this);
		deleteVideoButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.DELETE));
		SHButtonUI.makeButtonRed(deleteVideoButton);
		
		setPasswordButton = new JButton(Language.get("VIDEO_PASSWORD2"));
		setPasswordButton.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.SECURE_16));
		setPasswordButton.addActionListener(this);
		sendVideoToServerButton = new JButton();
		// Only the false branch may run here, because uploadingIcon and uploadingProgressRef are
		// created below; it also sets the text that setSizesToWidest measures.
		setUploading(false);

		sendVideoToServerButton.addActionListener(this);
		uploadingIcon = SHProgressIcons.getCircular(SHProgressIcons.SIZE_16);
		uploadingProgressRef = new ProgressRef();
		uploadingIcon.addProgressRef(uploadingProgressRef);
		
		copyURLButton = new JButton(Language.get("VIDEO_SHARE"));
		copyURLButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.RECORDINGS_SHARE));
		copyURLButton.addActionListener(this);
		
		encodeButton = new JButton(Language.get("VIDEO_ENCODE"));
		encodeButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.RECORDINGS_QUEUE));
		encodeButton.addActionListener(this);
		
		encodingLabel = new JLabel(Language.get("ENCODING_REC"));
		encodingLabel.setIcon(SHProgressIcons.getCircularInfinite(SHLF.scale(16), new SHSingleLightColorProvider()));
		encodingLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		// Giving the stacked, left-aligned buttons equal widths makes their icons and text line up
		// in one column.
		SwingUtil.setSizesToWidest(
				copyURLButton,
				encodeButton,
				deleteVideoButton,
				sendVideoToServerButton, 
				setPasswordButton);
		SwingUtil.setHeightToTallest(
				playVideoButton,
				copyURLButton,
				encodeButton,
				deleteVideoButton,
				sendVideoToServerButton, 
				setPasswordButton);
		
		deleteVideoButton.setHorizontalAlignment(SwingConstants.LEFT);
		copyURLButton.setHorizontalAlignment(SwingConstants.LEFT);
		encodeButton.setHorizontalAlignment(SwingConstants.LEFT);
		sendVideoToServerButton.setHorizontalAlignment(SwingConstants.LEFT);
		setPasswordButton.setHorizontalAlignment(SwingConstants.LEFT);
		encodeButton.setHorizontalAlignment(SwingConstants.LEFT);

		// With null details the method only empties sharingButtonsPanel.
		updateControlsPanel(null);;
		
		Border border = new RoundRectBorder(
				SHStyle.BORDER_COLOR,
				SHLF.scale(4), 
				SHLF.scale(10), 
				SHStyle.PANEL_BACKGROUND_WHITE 
				).setWidth(SHLF.scale(1f));
		summaryPanel.setBorder(border);
		
		// The summary card has weightx 0 and keeps its preferred width, while the sharing column,
		// with weightx 1, takes the extra width.
		add(summaryPanel, 0, 0, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new ScaledInsets(10, 10, 10, 10));
		add(sharingPanel, 1, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new ScaledInsets(10, 10, 10, 10));
	}
	
	/**
	 * Null details leave the labels as they were. The icon and location text choose between server
	 * and local storage.
	 */
	private void updateSessionSummaryPanel(RecordingDetails details) {
		if (details == null)
			return;
		if (details.existsOnServer) {
			recordingIcon.setIcon(ImageLoader.getImageIcon(TechnicianIcons.RECORDING_SERVER));
			locationLabel.setText(Language.get("VIDEO_CONVERTED"));
		} else {
			recordingIcon.setIcon(ImageLoader.getImageIcon(TechnicianIcons.RECORDING_LOCAL));
			locationLabel.setText(Language.get("VIDEO_SYNC_DESC"));
		}
		
		long videoDuration = details.duration;
		// Durations of 30 days or more are treated as invalid
		if (videoDuration > 0 && videoDuration < 2592000000L) {
			videoDuration = TimeUtil.stripMS(videoDuration);
			durationLabel.setText(timeFormatter.getCompleteFormattedTime(videoDuration));
		} else {
			durationLabel.setText("");
		}

		// A length of 0 bytes leaves the size blank instead of showing a zero capacity.
		if (details.lengthInBytes > 0) {
			sizeLabel.setText(DataUtil.formatSensibleCapacity(details.lengthInBytes));
		} else {
			sizeLabel.setText("");
		}
		
		summaryPanel.repaint();
	}

	/**
	 * Rebuilds the sharing buttons from scratch, one row per button. If the recording is only
	 * local, it offers upload when uploading is allowed but not mandatory. On the server, it shows
	 * copy URL while encoding or once encoded, then a spinner, password or encode button depending
	 * on that state. Delete comes last for users who can manage recordings.
	 */
	private void updateControlsPanel(RecordingDetails details) {
		sharingButtonsPanel.removeAll();
		int Y = 0;
		int sharingY = 0;
		boolean appendWarning = false;
		if (details != null) {
			if (!details.existsOnServer) {
				if (tc != null && !tc.getPermissions().mustAlwaysUpload() && tc.getPermissions().canUpload())
					sharingButtonsPanel.add(sendVideoToServerButton, 0, sharingY++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
			} else {
				if (details.isBeingEncoded || details.encodedVersionExistsOnServer) {
					// While encoding is in progress the URL is shown but cannot be copied yet.
					sharingButtonsPanel.add(copyURLButton, 0, sharingY++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
					copyURLButton.setEnabled(!details.isBeingEncoded);
				}
				
				if (details.isBeingEncoded) {
					// The copy URL button should remain here
					sharingButtonsPanel.add(encodingLabel, 1, sharingY - 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
				} else if (details.encodedVersionExistsOnServer) {
					if (tc != null && tc.getPermissions().canManageRecordings()) {
						sharingButtonsPanel.add(setPasswordButton, 0, sharingY++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
						updatePasswordIcon(details.hasPassword());
					}
				} else {
					if (details.encodingPermitted && !details.autoEncoding) {
						// Re-enabled on each rebuild, because a click on it disables it until
						// fresh details arrive.
						encodeButton.setEnabled(true);
						sharingButtonsPanel.add(encodeButton, 0, sharingY++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
						appendWarning = true;
					}
				}
			}
			
			int YY = 0;
			if (tc != null && tc.getPermissions().canManageRecordings()) {
				sharingButtonsPanel.add(deleteVideoButton, 0, sharingY++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
			}
			
			// The warning accompanies only the encode button; it gets text only for
			// INSUFFICIENT_MEMORY, and other codes show just the icon.
			if (appendWarning && details.encodingError != null) {
				JLabel errorLabel = new JWrapLabel();
				errorLabel.setIcon(ImageLoader.getImageIcon(Icons.WARNING_DIALOG_SMALL));
				if (details.encodingError == RecordingDetails.EncodingErrorCode.INSUFFICIENT_MEMORY) {
					// The "<html>" prefix makes Swing render the message as HTML.
					errorLabel.setText("<html>" + Language.get("REC_ERROR_MEM_MSG"));
				} 
				sharingButtonsPanel.add(errorLabel, 0, sharingY++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
			}
		}
		
	}
	
	/**
	 * A full-colour lock means a password is set; a light grey lock means none.
	 */
	private void updatePasswordIcon(boolean hasPassword) {
		if (hasPassword) {
			setPasswordButton.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.SECURE_16));
		} else {
			setPasswordButton.setIcon(ImageLoader.getImageIconLightGrey(ClientSharedIcons.SECURE_16));			
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == setPasswordButton) {
			// The dialog is prefilled with the current password; a null result leaves everything
			// unchanged.
			String password = SHGlassOptionPane.showInputDialog(
					SwingUtil.getRootPaneContainer(getRootPane()),
					Language.get("VIDEO_PASSWORD"),
					Language.get("VIDEO_PASSWORD2"),
					ImageLoader.getImageIcon(TechnicianIcons.ADMIN_V2_PASSWORD),
					Language.get("VIDEO_PASSWORD2"),
					selectedSessionVideoDetails.getPassword());
			if (password != null) {
				// An emptied field is sent as null, and the icon then turns grey.
				if (password.length() == 0)
					password = null;
				savePassword(password);
				updatePasswordIcon(password != null);
			}
		} else if (e.getSource() == playVideoButton) {
			// The thread starts itself in its constructor.
			new PlayVideoThread();
		} else if (e.getSource() == deleteVideoButton) {
			if (SHGlassOptionPane.showOkCancelDialog(
					SwingUtil.getRootPaneContainer(this),
					Language.get("VIDEO_REMOVE_MSG"),
					Language.get("VIDEO_REMOVE"),
					null,
					Language.get("REMOVE"), Language.get("CANCEL"))) {
				// The local and server deletions are tried independently, so failure of one does
				// not stop the other, and videoDeleted runs after any confirmed delete.
				try {
					File videoFile = TechVideoRepository.getVideoFileFor(sessionPanel.getSelectedSession());
					if (videoFile.exists())
						videoFile.delete();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				try {
					tc.deleteVideo(sessionPanel.getSelectedSession());
				} catch (Throwable t) {
					t.printStackTrace();
				}
				sessionPanel.videoDeleted();
			}
		} else if (e.getSource() == sendVideoToServerButton) {
			File videoFile = TechVideoRepository.getVideoFileFor(sessionPanel.getSelectedSession());
			if (!CentralDebugging.SIMULATE_VIDEO_UPLOADS) {
				// Each chunk is queued separately for the same session; SplitChunkList.iterate
				// yields the next chunk's file, and the loop ends at the first one that does not
				// exist.
				while (videoFile.exists()) { // First iteration + loop cover chunked file
					SessionUploader.INSTANCE.addFileToUpload(sessionPanel.getSelectedSession(), videoFile, true, true);
					videoFile = SplitChunkList.iterate(videoFile);
				}
			} else {
				// The simulated upload drives this panel's own listener callbacks without sending
				// anything.
				new DummyUploader(sessionPanel.getSelectedSession().getSessionID()).start();
			}			
		} else if (e.getSource() == copyURLButton) {
			SHClipboardUtil.INSTANCE.setClipboardAsText(SHJWUtil.getUpdateURLProtocol() + "://" + tc.getVirtualServerHostname() + "/session/" + selectedSessionVideoDetails.videoID + ".webm");
		} else if (e.getSource() == encodeButton) {
			// Disabling the button blocks repeat requests until updateControlsPanel re-enables it.
			encodeButton.setEnabled(false);
		
			// The request runs off the event thread. After a one-second pause it asks sessionPanel
			// to query the server for this recording's file.
			TechUi.TECH_THREAD_POOL.runAsync(() -> {
				try {
					tc.requestEncodingForVideo(sessionPanel.getSelectedSession());
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}

				File videoFile = TechVideoRepository.getVideoFileFor(sessionPanel.getSelectedSession());
				sessionPanel.queryServer(videoFile);
			});
			;
		}
	}
	
	/**
	 * Besides storing the client, it registers this panel with the SessionUploader singleton so
	 * upload events reach it.
	 */
	public void setTechClient(TechClient tc) {
		this.tc = tc;
		SessionUploader.INSTANCE.setUploaderListener(this);
	}

	/**
	 * The update is posted with invokeLater so Swing components are touched only on the event
	 * thread, whichever thread calls this; the runnable keeps its own reference to these details.
	 */
	public void setSessionVideoDetails(RecordingDetails selectedSessionVideoDetails) {
		this.selectedSessionVideoDetails = selectedSessionVideoDetails;
		SwingUtilities.invokeLater(new ServerVideoUpdater(selectedSessionVideoDetails));
	}
	
	class ServerVideoUpdater implements Runnable {

		private RecordingDetails details;

		public ServerVideoUpdater(RecordingDetails details) {
			this.details = details;
		}

		@Override
		public void run() {
			updateSessionSummaryPanel(details);
			updateControlsPanel(details);
			// Null details, or a recording stored neither locally nor on the server, hide the
			// video section.
			if (details == null || !(details.existsLocally || details.existsOnServer)) {
				// Neither stored locally nor on the server
				sessionPanel.setVideoSectionVisible(false);
			} else {
				if (details.existsLocally) {
					sessionPanel.setVideoSectionVisible(true);
					// The upload button state is rebuilt from the uploader queue, so returning to
					// a session whose upload is queued or running shows it as uploading.
					if (SessionUploader.INSTANCE.isUploadingOrQueued(sessionPanel.getSelectedSession().getSessionID())) {
						setUploading(true);
					} else {
						setUploading(false);
					}
					sessionPanel.setVideoSectionVisible(true);
				} else {
					sessionPanel.setVideoSectionVisible(true);
					sessionPanel.setVideoSectionVisible(true);
				}
			}
		}
	}
	
	/**
	 * No selected session means nothing is sent. The password is keyed by the session's start time
	 * and ID; null is passed when the field was emptied.
	 */
	private void savePassword(String videoPassword) {
		if (sessionPanel.getSelectedSession() == null)
			return;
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
	 * During a download the play button is disabled and shows an animated icon; afterwards the
	 * play icon returns.
	 */
	private void setPlayButtonState(boolean isDownloading) {
		if (isDownloading) {
			playVideoButton.setEnabled(false);
			playVideoButton.setIcon(new SHProgressAnimatedIcon());
		} else {
			playVideoButton.setEnabled(true);
			playVideoButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.PLAY));
		}
	}

	/**
	 * Opens the selected recording in a player window, downloading it
	 * to a temporary directory first if it is stored on the server.
	 */
	private class PlayVideoThread extends Thread {
		
		/**
		 * When true, run stops after fetching the file and opens no player window.
		 */
		boolean die = false;
		/**
		 * Set only for server recordings; the first window listener deletes it when the player
		 * window closes.
		 */
		File tempVideoDir = null;
		
		public PlayVideoThread() {
			super("PlayVideoThread");
			start();
		}
		
		@Override
		public void run() {
			File videoFile = null;
			ArrayList<File> files = null;
			// The server copy is downloaded synchronously on this thread. The play button is
			// disabled meanwhile, and the finally block restores it even if the download throws.
			if (selectedSessionVideoDetails.existsOnServer) {
				SwingUtilities.invokeLater(() -> setPlayButtonState(true));
				try {
					try {
						tempVideoDir = FileUtil.createTempDirectory("shrecording");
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
					downloader.run();
					files = downloader.getDownloadedFiles();
					// Only the first downloaded file is handed to the player.
					videoFile = files.get(0);
				} finally {
					SwingUtilities.invokeLater(() -> setPlayButtonState(false));
				}
			} else {
				videoFile = TechVideoRepository.getVideoFileFor(sessionPanel.getSelectedSession());
			}

			if (die)
				return;
			
			QuaneVikFrame frame = new QuaneVikFrame();
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setTitle(sessionPanel.getSelectedSession().getDescription());
			frame.setSize(700, 512);
			frame.setIconImage(ImageLoader.getAsImage(ClientBaseIcons.SH_BLUE_48));
			// windowClosing fires before windowClosed under DISPOSE_ON_CLOSE, so the temporary
			// directory is deleted before the listener from initCleanup calls player.cleanup.
			frame.addWindowListener(new WindowListener() {
				@Override
				public void windowOpened(WindowEvent e) { }
				
				@Override
				public void windowClosing(WindowEvent e) {
					if (tempVideoDir != null)
						FileUtil.deleteDir(tempVideoDir);
				}
				
				@Override
				public void windowClosed(WindowEvent e) {	}
				
				@Override
				public void windowIconified(WindowEvent e) {	}
				
				@Override
				public void windowDeiconified(WindowEvent e) {	}
				
				@Override
				public void windowActivated(WindowEvent e) {	}
				
				@Override
				public void windowDeactivated(WindowEvent e) {	}
			});
			VideoPlayer player = new VideoPlayer(videoFile, true);
			
			initCleanup(player, frame);
			
			// The frame is shown before loading; a load failure is printed, and playback from the
			// start is still requested.
			frame.setContentPane(player.getRootComponent());
			frame.setVisible(true);
			
			try {
				player.loadVideo();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			player.playFromIndex(0, 0);
		}

		/**
		 * Ties the player's cleanup to the frame's windowClosed event, so it runs once the window
		 * is disposed.
		 */
		private void initCleanup(VideoPlayer player, QuaneVikFrame frame) {
			frame.addWindowListener(new WindowListener() {
				@Override
				public void windowOpened(WindowEvent e) { }
				
				@Override
				public void windowClosing(WindowEvent e) { }
				
				@Override
				public void windowClosed(WindowEvent e) {
					player.cleanup();
				}
				
				@Override
				public void windowIconified(WindowEvent e) {	}
				
				@Override
				public void windowDeiconified(WindowEvent e) {	}
				
				@Override
				public void windowActivated(WindowEvent e) {	}
				
				@Override
				public void windowDeactivated(WindowEvent e) {	}
			});
		}
	}

	/**
	 * Simulates an upload for the given session ID: ten steps of 500 ms each, about five seconds
	 * in all, calling the listener methods from this thread.
	 */
	private class DummyUploader extends Thread {
		private String id;

		public DummyUploader(String id) {
			this.id = id;
		}
		
		public void run() {
			startingSessionUpload(id);
			for (int i = 0; i < 10; i++) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Reports 1/10 up to 10/10, so progress moves from 0.1 to 1.0.
				progress(id, i+1, 10);
			}
			finishedSessionUpload(id);
		}
	}

	@Override
	public void startingSessionUpload(String id) {
		// Events for sessions other than the selected one, or arriving when nothing is selected,
		// are ignored.
		if (id == null || sessionPanel.getSelectedSession() == null)
			return;

		if (id.equals(sessionPanel.getSelectedSession().getSessionID())) {
			setUploading(true);
			sendVideoToServerButton.repaint();
		}
	}

	/**
	 * Uploading disables the button, swaps in the progress icon and resets progress to 0;
	 * otherwise the button returns to its enabled send state.
	 */
	private void setUploading(boolean isUploading) {
		if (isUploading) {
			sendVideoToServerButton.setEnabled(false);
			sendVideoToServerButton.setText(Language.get("UPLOADING_REC"));
			sendVideoToServerButton.setIcon(uploadingIcon);
			uploadingIcon.setUpdateComponent(sendVideoToServerButton);
			uploadingProgressRef.setProgress(0);
		} else {
			sendVideoToServerButton.setEnabled(true);
			sendVideoToServerButton.setText(Language.get("VIDEO_SEND_TO_SERVER"));
			sendVideoToServerButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.RECORDING_UPLOAD));
		}
	}

	@Override
	public void progress(String id, long sentBytes, long totalBytes) {
		if (id == null || sessionPanel.getSelectedSession() == null)
			return;

		if (id.equals(sessionPanel.getSelectedSession().getSessionID())) {
			// setUploading(true) resets progress to 0 on each call, and the fraction set next
			// replaces it.
			setUploading(true);
			// For example, 512 of 2048 bytes gives 0.25.
			double percentage = (double) sentBytes / totalBytes;
			uploadingProgressRef.setProgress(percentage);
		}
	}

	@Override
	public void finishedSessionUpload(String id) {
		if (id == null || sessionPanel.getSelectedSession() == null)
			return;

		if (id.equals(sessionPanel.getSelectedSession().getSessionID())) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setUploading(false);
			File videoFile = TechVideoRepository.getVideoFileFor(sessionPanel.getSelectedSession());
			sessionPanel.queryServer(videoFile);
		}
	}

}
