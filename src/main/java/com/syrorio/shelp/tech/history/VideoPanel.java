/*
 * Shows the recorded video of the session selected in a SessionPanel and offers play, share-link,
 * upload, delete and password actions for it. setTechClient supplies the client and uploader and
 * sets which controls are shown from the client's permissions. loadSelectedSessionVideo posts a
 * ServerVideoUpdater to the event dispatching thread, which picks between a server-copy view and a
 * local-only view. Button clicks go through actionPerformed; playing runs on a PlayVideoThread
 * that first downloads a server copy into a temporary directory. Upload events come back through
 * the UploaderListener methods, keyed by session ID, and the suffix field carries the duration and
 * size text between setVideoDetails and later label updates.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.video.TechVideoRepository;
import com.syrorio.shelp.tech.video.VideoPlayer;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.jw.SHJWUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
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
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import utils.files.FileUtil;
import utils.progtools.TimeUtil;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JSearchTextField;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Listens to its own buttons and password checkbox as an ActionListener, and to upload events as
 * the uploader's listener; every event is applied to whatever session sessionPanel currently has
 * selected.
 */
public class VideoPanel extends ColorPropagatingGBPanel implements ActionListener, SessionUploader.UploaderListener {

    /**
     * Owner panel that supplies the selected session and is asked to show or hide the whole video
     * section.
     */
    private final SessionPanel            sessionPanel;

    /**
     * May be null; permission checks then treat every action as allowed, and savePassword only
     * logs.
     */
    private TechClient                    tc;
    /**
     * When null, the send-to-server button starts a DummyUploader instead of queueing a real
     * upload.
     */
    private SessionUploader               uploader;

    private JButton                       deleteVideoButton;
    private JButton                       syncVideoButton;
    private JButton                       copyURLButton;
    private JLabel                        videoLabel;
    /**
     * Set by loadSelectedSessionVideo before the UI update runs, so the play thread and the
     * copy-URL action read the latest server details.
     */
    private TechClient.VideoDetails       selectedSessionVideoDetails = null;

    private JCheckBox                     passwordBox;

    private ColorPropagatingPanel         copyPanelWrapper;
    private ColorPropagatingPanel         passwordWrapper;

    private ElapsedTimeFormatter timeFormatter = new ElapsedTimeFormatter();

    /**
     * HTML fragment holding formatted duration and size, built by setVideoDetails and appended
     * after the local or server prefix in videoLabel.
     */
    private String                  suffix;

    /**
     * Builds the components at once; the client and uploader arrive later through setTechClient.
     */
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

        // The sync and copy buttons take the play button's height, which includes its 16-pixel
        // icon, so the rows line up.
        SwingUtil.setHeight(syncVideoButton, playVideoButton.getPreferredSize().height);
        SwingUtil.setHeight(copyURLButton, playVideoButton.getPreferredSize().height);

        syncLabel = new JLabel();
        syncLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

        // All four action buttons share the widest one's size, giving an even left-aligned column.
        SwingUtil.setSizesToWidest(new JComponent[] { playVideoButton, copyURLButton, deleteVideoButton, syncVideoButton });

        playVideoButton.setHorizontalAlignment(JButton.LEFT);
        deleteVideoButton.setHorizontalAlignment(JButton.LEFT);
        copyURLButton.setHorizontalAlignment(JButton.LEFT);
        syncVideoButton.setHorizontalAlignment(JButton.LEFT);

        // and password for server video
        passwordField = new JSearchTextField(Language.get("VIDEO_NO_PASSWORD"));
        passwordBox = new JCheckBox(Language.get("VIDEO_PASSWORD"));
        passwordBox.addActionListener(this);
        SwingUtil.setWidth(passwordField, 200);

        // Typing alone sends nothing; the password is committed to the server when the field loses
        // focus.
        passwordField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                savePassword();
            }
        });

        htmlStatusLabel = new JLabel();
        htmlStatusLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

        // Sync and copy rows are darker strips, each pairing a button with a status label that
        // takes the spare width.
        syncPanel = new ColorPropagatingGBPanel(new ScaledInsets(3,5,3,0));
        syncPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        syncPanel.add(syncVideoButton,  0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        syncPanel.add(syncLabel,        1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);

        copyPanel = new ColorPropagatingGBPanel(new ScaledInsets(3,5,3,0));
        copyPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        copyPanel.add(copyURLButton,    0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        copyPanel.add(htmlStatusLabel,  1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);

        // A one-cell GridLayout makes the strip fill the wrapper, so its darker background spans
        // the full row width.
        JPanel syncPanelWrapper = new ColorPropagatingPanel(new GridLayout(1,1));
        syncPanelWrapper.add(syncPanel);

        copyPanelWrapper = new ColorPropagatingPanel(new GridLayout(1,1));
        copyPanelWrapper.add(copyPanel);

        passwordWrapper = new ColorPropagatingPanel(new BorderLayout());
        passwordWrapper.add(passwordBox, BorderLayout.WEST);
        passwordWrapper.add(passwordField, BorderLayout.CENTER);

        syncVideoButton.addActionListener(this);
        copyURLButton.addActionListener(this);

        // Row counter, incremented after each add: label, play, copy strip, sync strip, delete,
        // password, in rows 0 to 5.
        int Y = 0;
        add(videoLabel,         0,Y++,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(3,5,3,0));
        add(playVideoButton,    0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(3,5,3,0));

        // Zero insets let the darker strips reach the panel edges; the buttons inside get their
        // padding from the strip's own insets.
        add(copyPanelWrapper,   0,Y++,2,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));
        add(syncPanelWrapper,   0,Y++,2,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));

        add(deleteVideoButton,  0,Y++,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(3,5,3,0));
        add(passwordWrapper,    0,Y++,2,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(3,5,3,0));
    }

    private JButton playVideoButton;

    private GbPanel syncPanel;
    private JLabel  syncLabel;
    private JLabel  htmlStatusLabel;
    private GbPanel copyPanel;

    private JSearchTextField passwordField;

    /**
     * Dispatches on the event source; each control registered with this listener has its own
     * branch.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == passwordBox) {
            updatePasswordBoxEnabled();
        } else if (e.getSource() ==  playVideoButton){
            // PlayVideoThread starts itself in its constructor, so creating it is enough to begin
            // playback.
            PlayVideoThread t = new PlayVideoThread();
        } else if (e.getSource() == deleteVideoButton) {
            // Cancel makes the dialog return false, and nothing is deleted.
            if (!SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(this), Language.get("VIDEO_REMOVE_MSG"),
                                                      Language.get("VIDEO_REMOVE"), null,
                                                      Language.get("REMOVE"), Language.get("CANCEL"))) {
                return;
            }

            // The local file is removed first, then the server copy; a server failure is only
            // printed, and the video section is hidden either way.
            File videoFile = TechVideoRepository.getVideoFileFor(sessionPanel.getSelectedSession());
            if (videoFile.exists()) {
                videoFile.delete();
            }

            try {
                tc.deleteVideo(sessionPanel.getSelectedSession());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            sessionPanel.setVideoSectionVisible(false);

        } else if (e.getSource() == syncVideoButton) {
            // With an uploader the file is queued; otherwise a DummyUploader drives the same
            // listener callbacks. Either way the button stays disabled with an animated icon until
            // done runs.
            File videoFile = TechVideoRepository.getVideoFileFor(sessionPanel.getSelectedSession());
            if (uploader != null) {
                uploader.addFileToUpload(sessionPanel.getSelectedSession(), videoFile);
            } else {
                DummyUploader d = new DummyUploader(sessionPanel.getSelectedSession().getSessionID());
                d.start();
            }
            syncVideoButton.setEnabled(false);
            syncVideoButton.setIcon(new ArrowAnimatedIcon());
        } else if (e.getSource() == copyURLButton){
            ClipboardUtil.setClipboardAsText(SHJWUtil.getUpdateURLProtocol() + "://" + tc.getVirtualServerHostname() +
                                             "/session/" +
                                             (selectedSessionVideoDetails).videoID);
        }
    }

    /**
     * Stores the client and uploader and registers this panel for upload events. The upload row is
     * hidden when the client must always upload or cannot upload; a null client shows everything.
     */
    public void setTechClient(TechClient tc, SessionUploader uploader){
        this.tc = tc;
        this.uploader = uploader;

        if (uploader != null) {
            uploader.setUploaderListener(this);
        }

        boolean showUploadButton = true;

        if (tc != null){
            if (tc.getPermissions().mustAlwaysUpload()) {
                showUploadButton = false;
            } else if (!tc.getPermissions().canUpload()) {
                showUploadButton = false;
            }
        }

        setSyncPanelVisible(showUploadButton);

        // Delete and password controls need the canManageRecordings permission, or no client at
        // all.
        deleteVideoButton.setVisible(tc == null || tc.getPermissions().canManageRecordings());

        passwordWrapper.setVisible(tc == null || tc.getPermissions().canManageRecordings());
    }

    /**
     * Schedules a UI update on the event dispatching thread showing the options available for the given video.
     *
     * @param selectedSessionVideoDetails details of the server copy of the video, may be null
     *
     * @param isLocal whether the video exists locally
     */
     public void loadSelectedSessionVideo(TechClient.VideoDetails selectedSessionVideoDetails, boolean isLocal){
         // Stored immediately rather than in the updater so actions clicked before the UI refresh
         // already see the new details.
         this.selectedSessionVideoDetails = selectedSessionVideoDetails;
         // Posted to the event dispatching thread so this method can be called from any thread.
         SwingUtilities.invokeLater(new ServerVideoUpdater(selectedSessionVideoDetails, isLocal));
     }

    // Updates the video section from the given details; runs on the event dispatching thread.
    class ServerVideoUpdater implements Runnable {
        /**
         * Server details captured when the update was scheduled; null means no server information.
         */
        private TechClient.VideoDetails details;

        private boolean existsLocally;

        public ServerVideoUpdater(TechClient.VideoDetails details, boolean existsLocally) {
            this.details = details;
            this.existsLocally = existsLocally;
        }

        /**
         * Password controls are reset first so the previous session's password never carries over
         * to a session without one.
         */
        public void run() {
            passwordBox.setSelected(false);
            passwordField.setEnabled(false);
            passwordField.setText(null);


            // Neither a server copy nor a local file exists, so the section is hidden.
            if ((details == null || !details.existsOnServer) && !existsLocally){
                sessionPanel.setVideoSectionVisible(false);
            } else {
                // A server copy takes precedence even if a local file also exists: the upload row
                // is hidden and the share button and conversion status are shown.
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

                        // This sets the label with the local prefix; it is replaced below with the
                        // server prefix, reusing the suffix just built.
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

                        // The local-only branch does not change the label text.
                        videoLabel.setText("<html>" + Language.get("VIDEO_SERVER") + suffix);

                        sessionPanel.setVideoSectionVisible(true);
                    }
                } else {
                    // Only a local file exists: show the upload row and hide sharing, since there
                    // is no server video ID to link to.
                    sessionPanel.setVideoSectionVisible(true);
                    setSyncPanelVisible(true);
                    copyURLButton.setVisible(false);
                    htmlStatusLabel.setVisible(false);

                    // If this session is already uploading or queued, the button stays disabled
                    // with the animation so it cannot be queued twice.
                    if (uploader != null  && uploader.isUploadingOrQueued(sessionPanel.getSelectedSession().getSessionID())) {
                        syncLabel.setText(Language.get("VIDEO_UPLOAD_WAIT") + "...");
                        syncVideoButton.setEnabled(false);
                        syncVideoButton.setIcon(new ArrowAnimatedIcon());
                    } else {
                        syncLabel.setText(Language.get("VIDEO_SYNC_DESC"));
                        syncVideoButton.setEnabled(true);
                        syncVideoButton.setIcon(null);
                    }
                    sessionPanel.setVideoSectionVisible(true);
                }
            }
        }
    }

    /**
     * Shows the upload row only when asked and when the client can upload; a null client counts as
     * allowed.
     */
    private void setSyncPanelVisible(boolean visible){
        boolean canUpload = true;
        if (tc != null && !tc.getPermissions().canUpload()) {
            canUpload = false;
        }
        syncPanel.setVisible(visible && canUpload);
        syncVideoButton.setVisible(visible && canUpload);
        syncLabel.setVisible(visible && canUpload);
    }

    /**
     * The password is saved both when the box is checked and when it is unchecked. Unchecking
     * disables and clears the field, so an empty password is what gets sent.
     */
    private void updatePasswordBoxEnabled() {
        if (passwordBox.isSelected()) {
            passwordField.setEnabled(true);
            savePassword();
        } else {
            passwordField.setEnabled(false);
            passwordField.setText(null);
            savePassword();
        }
    }

    /**
     * Does nothing without a selected session. Sends the session start time and ID with the field
     * text; failures are printed, not shown to the user.
     */
    private void savePassword() {
        if (sessionPanel.getSelectedSession() == null) return;

        String videoPassword = passwordField.getText();
        try {
            if (tc != null) {
                tc.setVideoPassword(sessionPanel.getSelectedSession().getStartTime(), sessionPanel.getSelectedSession().getSessionID(),
                                    videoPassword);
            } else {
                System.out.println("[SessionPanel] Save password requested, but there is no TC? Demo test?");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * While downloading, the play button is disabled with an animated icon; afterwards the play
     * icon is restored.
     */
    private void setPlayButtonState(boolean isDownloading){
        if (isDownloading){
            playVideoButton.setEnabled(false);
            playVideoButton.setIcon(new ArrowAnimatedIcon());
        } else {
            playVideoButton.setEnabled(true);
            playVideoButton.setIcon(ImageLoader.getImageIcon("images/svg/av/play.svg,16"));
        }
    }

    /**
     * Simulates an upload on its own thread by calling this panel's starting, progress and done
     * methods with the session ID.
     */
    private class DummyUploader extends Thread {
        private String id;

        public DummyUploader (String id) {
            this.id = id;
        }

        public void run() {
            starting(id);
            // Ten steps of 500 ms each, about five seconds; reporting i+1 of 10 moves the label
            // from 10% to 100%.
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                progress(id, i+1, 10);
            }
            done(id);
        }
    }

    /**
     * Fetches or locates the selected session's video and opens it in a new player window, off the
     * event dispatching thread.
     */
    private class PlayVideoThread extends Thread {
        boolean die = false;

        File tempVideoDir = null;

        public PlayVideoThread() {
            super("PlayVideoThread");
            start();
        }

        public void die(){ die = true; }

        public void run(){
            File videoFile;
            ArrayList <File> files = null;
            // A server copy is downloaded first; otherwise the local repository file is played
            // directly.
            if (selectedSessionVideoDetails != null && selectedSessionVideoDetails.existsOnServer) {
                // Button changes are posted to the event dispatching thread because this code runs
                // on the worker thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setPlayButtonState(true);
                    }
                });

                try {
                    try {
                        // A unique temporary file name is reserved, then deleted and recreated as
                        // a directory to hold the download.
                        tempVideoDir = File.createTempFile("shvideo", "tmp");
                        tempVideoDir.delete();
                        tempVideoDir.mkdirs();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    System.out.println("[SessionPanel] Requested to view a video stored on the server.");
                    System.out.println("[SessionPanel] Downloading to " + tempVideoDir);

                    SessionDownloader downloader = new SessionDownloader(tc, sessionPanel.getSelectedSession(), selectedSessionVideoDetails, tempVideoDir, new SessionDownloader.DownloaderListener() {
                        public void starting(String id) {
                            System.out.println("[SessionPanel] Starting download " + id);
                        }

                        public void progress(String id, long gotBytes, long totalBytes) {
                            System.out.println("[SessionPanel] Progress " + id + " " + gotBytes + "/" + totalBytes);
                        }

                        public void done(boolean worked, String id, File targetFile) {
                            System.out.println("[SessionPanel] Finished " + id + " " + worked + " - " + targetFile);
                        }
                    });

                    // run is called directly, so the download finishes on this thread before the
                    // first downloaded file is chosen for playback.
                    downloader.run();
                    files = downloader.getDownloadedFiles();
                    videoFile = files.get(0);
                } finally {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            setPlayButtonState(false);
                        }
                    });
                }
            } else {
                videoFile = TechVideoRepository.getVideoFileFor(sessionPanel.getSelectedSession());
            }

            if (die) return;

            // Disposing on close makes windowClosed fire, which triggers the player cleanup
            // registered in initCleanup; windowClosing removes the temporary download directory.
            QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.setTitle(sessionPanel.getSelectedSession().getDescription());
            frame.setSize(700, 512);
            frame.setIconImage(ImageLoader.getAsImage("images/svg/logos/quanevik-blue.svg,48"));

            frame.addWindowListener(new WindowListener() {

                public void windowOpened(WindowEvent e) {}

                public void windowClosing(WindowEvent e) {
                    if (tempVideoDir != null) {
                        FileUtil.deleteDir(tempVideoDir);
                    }
                }

                public void windowClosed(WindowEvent e) {}

                public void windowIconified(WindowEvent e) {}

                public void windowDeiconified(WindowEvent e) {}

                public void windowActivated(WindowEvent e) {}

                public void windowDeactivated(WindowEvent e) {}

            });

            VideoPlayer player = new VideoPlayer(videoFile, true);
            initCleanup(player, frame);

            frame.setContentPane(player.getRootComponent());
            frame.setVisible(true);

            //get it loaded
            try {
                // A load failure is only printed; playback from index 0 is still requested.
                player.loadVideo();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            player.playFromIndex(0);
        }

        /**
         * Releases the player's resources once the window has been closed and disposed.
         */
        private void initCleanup(final VideoPlayer player, QuaneVikFrame frame) {
            frame.addWindowListener(new WindowListener() {
                public void windowOpened(WindowEvent e) {
                }

                public void windowClosing(WindowEvent e) {
                }

                public void windowClosed(WindowEvent e) {
                    player.cleanup();
                }

                public void windowIconified(WindowEvent e) {
                }

                public void windowDeiconified(WindowEvent e) {
                }

                public void windowActivated(WindowEvent e) {
                }

                public void windowDeactivated(WindowEvent e) {
                }
            });
        }
    }

    /**
     * Events for other sessions, or with no selection, are ignored; a matching start changes
     * nothing in the UI.
     */
    public void starting(String id) {
        if (id == null || sessionPanel.getSelectedSession() == null) return;

        if (id.equals(sessionPanel.getSelectedSession().getSessionID())) {
            // there is no starting animation yet
        }
    }

    /**
     * Integer percentage of bytes sent, for example 512 of 2048 bytes gives 25; progress for a
     * session that is not selected is ignored.
     */
    public void progress(String id, long sentBytes, long totalBytes) {
        if (id == null || sessionPanel.getSelectedSession() == null) return;

        if (id.equals(sessionPanel.getSelectedSession().getSessionID())) {
            long percentage = sentBytes * 100 / totalBytes;
            syncLabel.setText(Language.get("VIDEO_UPLOAD_PROGRESS") + "... (" + percentage + "%)");
        }
    }

    /**
     * For the selected session, leaves the button disabled, shows the done message for two seconds
     * by sleeping on the calling thread, then clears it. It then switches the label to the server
     * prefix and asks sessionPanel to query the server again.
     */
    public void done(String id) {
        if (id == null || sessionPanel.getSelectedSession() == null) return;

        if (id.equals(sessionPanel.getSelectedSession().getSessionID())) {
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
     * Converts bytes to megabytes rounded to one decimal: 5,400,000 bytes is about 5.15 MB, times
     * 10 rounds to 51, giving 5.1. Milliseconds are stripped before the duration is formatted into
     * suffix, and the label starts with the local prefix.
     */
    public void setVideoDetails(long length, long videoDuration) {
        double sizeInMB = (double) length / 1024 / 1024;
        sizeInMB = Math.round(sizeInMB * 10.0);
        sizeInMB /= 10;

        videoDuration = TimeUtil.stripMS(videoDuration);
        suffix = " - <font color=\"#8A8A8A\">" + timeFormatter.getCompleteFormattedTime(videoDuration) + " (" + sizeInMB + " MB)";
        videoLabel.setText("<html>" + Language.get("VIDEO_LOCAL") + suffix);
    }



}
