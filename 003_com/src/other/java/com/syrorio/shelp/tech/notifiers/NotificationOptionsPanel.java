/*
 * Builds a Swing options page with three sections (tray, audio and frame alerts), each with an
 * enable checkbox and controls for when the alert fires. load copies values from a Properties
 * object into the controls and falls back to the first choice for unknown values. save writes them
 * back, and both then call updateNotifiers, which turns each combo index into join and leave flags
 * for the notifiers in NotifierController.INSTANCE. Every setting control has two listeners:
 * changeListener refreshes enabled states and marks the page changed, and the panel itself asks
 * the TechOptionsPanel to save. The static getChatNotificationSound reads stored properties
 * without needing a panel instance.
 */
package com.syrorio.shelp.tech.notifiers;

import com.syrorio.sdesktop.server.sounds.SHSounds;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.TechOptionsPanel;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;
import com.syrorio.utils.sound.SampledSound;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import dortanix.jwutils.JWGenericOS;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.pagedproperties.PropertiesPage;
import utils.swing.systemtray.TrayNotifier;

/**
 * A PropertiesPage which provides options related to session notifications, and
 * passes the chosen settings on to the notifiers held by the
 * NotifierController.
 * 
 * @see NotifierController
 */
public class NotificationOptionsPanel extends PropertiesPage implements ActionListener {

    /* properties tag for turning tray notifications on/off */
    public static final String SYSTRAY_ENABLE = "SYSTRAY_ENABLE";

    /* properties tag for which notifications should trigger a tray alert */
    public static final String SYSTRAY_NOTIFICATION = "SYSTRAY_NOTIFICATION";

    /* properties tag for turning audio on/off */
    public static final String AUDIO_ENABLE = "AUDIO_ENABLE";

    /* properties tag for what alerts should trigger audio alerts */
    public static final String AUDIO_NOTIFICATION = "AUDIO_NOTIFICATION";

    /* properties tag for what sound plays */
    public static final String AUDIO_SOUND = "AUDIO_SOUND";

    /* properties tag for what audio plays for new chat messages */
    public static final String AUDIO_CHAT = "AUDIO_CHAT";

    /* properties tag for turning on/off frame related notifications */
    public static final String FRAME_ENABLE = "FRAME_ENABLE";

    /* properties tag for which notifications should trigger a frame alert */
    public static final String FRAME_NOTIFICATION = "FRAME_NOTIFICATION";

    /**
     * Gates the tray section; setEnabled greys out systemTrayLabel and systemTrayNotifications
     * when it is unchecked.
     */
    private JCheckBox systemTrayEnable;

    private JLabel systemTrayLabel;

    /**
     * Holds notificationOptions, so its selected index means join (0), leave (1) or either (2) in
     * updateNotifiers.
     */
    private JComboBox systemTrayNotifications;

    private JComboBox audioNotificationsBox;

    /**
     * Gates both audio rows, the join/leave row and the chat row, together.
     */
    private JCheckBox audioEnable;

    private JLabel audioLabel;

    private JLabel audioLabelChat;

    private JLabel chatNotificationsLabel;

    private JLabel soundLabel;

    private JLabel soundLabelChat;

    /* Box with sound options for customer connects/disconnects */
    private JComboBox soundBox;

    /* Box with sound options for new chat messages */
    private JComboBox soundBoxChat;

    private JButton playButton;

    private JButton playButtonChat;

    private JCheckBox frameEnable;

    private JLabel frameLabel;

    private JComboBox frameNotification;

    /**
     * Localized labels shared as the item list of all three trigger combo boxes; their order fixes
     * the index meaning that updateNotifiers decodes.
     */
    private String[] notificationOptions;

    /**
     * Kept so actionPerformed can call requestSave on the same panel that was given to the
     * superclass.
     */
    private TechOptionsPanel techOptionsPanel;

    /**
     * Returns the user's preferred notification sound for chat notifications.
     * 
     * @param props
     *            the user's current application configuration
     * @return the user's preferred option when receiving a chat notification,
     *         or <code>null</code> if audio is disabled or the stored sound is
     *         unknown.
     */
    public static SampledSound getChatNotificationSound(Properties props) {
        // Only a case-insensitive "true" enables audio; a missing key falls back to "false", so
        // chat sound is off by default.
        boolean audioEnabled = (props.getProperty(AUDIO_ENABLE, "false") + "").equalsIgnoreCase("true");
        if (!audioEnabled) return null;

        // With no stored value this falls back to "Beep". For example, "Ding" is found at index 3
        // and returns sounds[3], while an unknown name such as "Chime" gives a negative index and
        // null.
        String sound = props.getProperty(AUDIO_CHAT, soundOptions[0]);
        // soundOptions is sorted alphabetically, as binarySearch requires
        int index = Arrays.binarySearch(soundOptions, sound);
        if (index < 0) return null;

        return sounds[index];
    }

    /**
     * Must stay in case-sensitive alphabetical order for the binary search, and in step with
     * sounds: a new name must be inserted in order, with its sound at the same index.
     */
    private static final String[] soundOptions = { "Beep", "Bell", "Clang", "Ding", "Notify", "Pong", "Pop", "Ptwing" };

    private static final SampledSound[] sounds = { SHSounds.beep, SHSounds.bell, SHSounds.clang, SHSounds.ding,
            SHSounds.notify, SHSounds.pong, SHSounds.pop, SHSounds.ptwiiing };

    /**
     * Runs on every setting change: it re-derives which controls are enabled, then reports the
     * page as modified through contentChanged(true).
     */
    ActionListener changeListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            setEnabled();
            contentChanged(true);
        }
    };

    /**
     * Plays the sample at the bound box's selected index; this works because the box lists
     * soundOptions in the same order as sounds.
     */
    class AudioPlayerListener implements ActionListener {
        private JComboBox soundsBox;

        public AudioPlayerListener(JComboBox soundsBox) {
            this.soundsBox = soundsBox;
        }

        public void actionPerformed(ActionEvent e) {
            int sound = soundsBox.getSelectedIndex();
            // The range check skips playback when nothing is selected (-1), so no exception is
            // raised.
            if (sound >= 0 && sound < sounds.length) SHSounds.play(sounds[sound]);
        }
    }

    /**
     * Creates a new notification options panel, with a given tech options panel
     * as a PageListener for the PropertiesPage functionality.
     * 
     * @param listener
     *            the tech options panel associated with this panel
     */
    public NotificationOptionsPanel(TechOptionsPanel listener) {
        // The tech options panel becomes the PropertiesPage listener here; the same object also
        // receives requestSave calls later.
        super(listener);

        this.techOptionsPanel = listener;

        // Order matters: updateNotifiers treats index 0 as join, 1 as leave and 2 as both, so
        // reordering these labels changes which events alert.
        this.notificationOptions = new String[] { Language.get("CUSTOMER_JOINS"), Language.get("CUSTOMER_LEAVES"),
                Language.get("CUSTOMER_JOINS_OR_LEAVES") };

        // Queried once; it decides whether the warning label is shown and whether the tray
        // checkbox can be used.
        boolean traySupported = TrayNotifier.isSupported();

        /* main panel wraps strippedcontentpanel and panel wraps the content */
        GbPanel panel = new GbPanel();
        GbPanel mainWrapper;
        StrippedContentPanel contentsPanel = new SHStrippedContentPanel(panel);
        mainWrapper = new GbPanel();
        // The content panel is anchored top-left and fills the wrapper, and the wrapper is what
        // scrolls.
        mainWrapper.add(panel, 0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH);

        JScrollPane pane = new JScrollPane(mainWrapper);
        pane.setBorder(SHBorderFactory.createEmptyBorder());
        // A 1x1 grid makes the scroll pane take the whole page area.
        setLayout(new GridLayout(1, 1));
        add(pane);

        JPanel systemTray = new ColorPropagatingPanel();
        GridBagLayout gbl = new GridBagLayout();
        systemTray.setLayout(gbl);

        JPanel temp = new JPanel();
        temp.setBackground(SHStyle.PANEL_BACKGROUND_DARKER); // this panel is
        // the background
        // of the real
        // main panel
        temp.setLayout(new BoxLayout(temp, BoxLayout.Y_AXIS));

        if (!traySupported) {
            JLabel label = new JLabel();
            label.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
            String os = JWGenericOS.getInstance().getOSName();
            // The warning names the current operating system so the user sees why tray alerts are
            // unavailable.
            label.setText(Language.get("TRAY_ICON_NOT_SUPPORTED") + " " + os);
            temp.add(label);
            temp.add(Box.createVerticalStrut(10));
        }

        systemTrayEnable = new JCheckBox();
        systemTrayEnable.addActionListener(changeListener);
        systemTrayEnable.setText(Language.get("SYSTRAY_ENABLE"));

        // Pinning the maximum to the preferred size stops the vertical BoxLayout from stretching
        // the checkbox across the column.
        systemTrayEnable.setMaximumSize(systemTrayEnable.getPreferredSize());
        if (!traySupported) {
            // Without tray support only the checkbox is disabled; the label and combo box still
            // follow its selected state through setEnabled.
            systemTrayEnable.setEnabled(false);
        }

        temp.add(systemTrayEnable);
        temp.add(Box.createVerticalStrut(4));

        JPanel systemTrayChoice = new JPanel();
        systemTrayChoice.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        systemTrayChoice.setLayout(new BoxLayout(systemTrayChoice, BoxLayout.X_AXIS));
        systemTrayLabel = new JLabel(Language.get("SYSTRAY_WHEN") + " ");

        systemTrayNotifications = new JComboBox(this.notificationOptions);
        // Gives this combo box the same scaled height as the other combo boxes on the page.
        fixHeight(systemTrayNotifications);
        systemTrayNotifications.addActionListener(changeListener);

        systemTrayChoice.add(systemTrayLabel);
        systemTrayChoice.add(Box.createHorizontalStrut(5));
        systemTrayChoice.add(systemTrayNotifications);
        systemTrayChoice.add(Box.createHorizontalGlue());

        systemTray.add(temp);
        // Row 0 holds the warning and checkbox stack and row 1 holds the "when" row, both
        // left-aligned and unstretched.
        gbl.setConstraints(temp, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0), 0, 0));

        systemTray.add(systemTrayChoice);
        gbl.setConstraints(systemTrayChoice, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 4, 0), 0, 0));

        contentsPanel.addContent(systemTray, Language.get("SYSTRAY_TITLE"));

        // AUDIO
        audioEnable = new JCheckBox();
        audioEnable.addActionListener(changeListener);
        audioEnable.setText(Language.get("AUDIO_ENABLE"));

        audioLabel = new JLabel(Language.get("AUDIO_WHEN"));
        audioLabelChat = new JLabel(Language.get("AUDIO_WHEN"));
        audioNotificationsBox = new JComboBox(this.notificationOptions);
        fixHeight(audioNotificationsBox);
        audioNotificationsBox.addActionListener(changeListener);
        chatNotificationsLabel = new JLabel(Language.get("NEW_CHAT_MESSAGE"));
        soundLabel = new JLabel(Language.get("AUDIO_FILE"));
        soundLabelChat = new JLabel(Language.get("AUDIO_FILE"));
        soundBox = new JComboBox(this.soundOptions);
        fixHeight(soundBox);
        soundBox.addActionListener(changeListener);
        soundBoxChat = new JComboBox(this.soundOptions);
        fixHeight(soundBoxChat);
        soundBoxChat.addActionListener(changeListener);
        playButton = new JButton(Language.get("AUDIO_PLAY"), ImageLoader.getImageIcon("images/svg/av/play.svg,16"));
        // Each play button is bound to its own sound box, so it previews that row's current
        // choice.
        playButton.addActionListener(new AudioPlayerListener(this.soundBox));

        playButtonChat = new JButton(Language.get("AUDIO_PLAY"), ImageLoader.getImageIcon("images/svg/av/play.svg,16"));
        playButtonChat.addActionListener(new AudioPlayerListener(this.soundBoxChat));

        GbPanel soundTray = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));

        // X hands each item in a row the next column; afterwards it holds the
        // column count, which the enable checkbox spans
        int X = 0;
        soundTray.add(audioLabel, X++, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        soundTray.add(audioNotificationsBox, X++, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        soundTray.add(soundLabel, X++, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        soundTray.add(soundBox, X++, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        soundTray.add(playButton, X++, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3, 20, 3, 3));
        // After the five items of row 1, X is 5, so the checkbox on row 0 spans columns 0 to 4 and
        // fills that width.
        soundTray.add(audioEnable, 0, 0, X, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        X = 0;
        // The chat row mirrors row 1 but shows a fixed "new chat message" label where row 1 has a
        // trigger combo box, so chat sound has no join/leave choice.
        soundTray.add(audioLabelChat, X++, 2, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        soundTray.add(chatNotificationsLabel, X++, 2, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        soundTray.add(soundLabelChat, X++, 2, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        soundTray.add(soundBoxChat, X++, 2, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        soundTray.add(playButtonChat, X++, 2, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3, 20, 3, 3));

        contentsPanel.addContent(soundTray, Language.get("AUDIO_TITLE"));

        // FRAME
        JPanel framePanel = new ColorPropagatingPanel();
        // A new GridBagLayout is used because the constraints set through gbl belong to the layout
        // of framePanel alone.
        gbl = new GridBagLayout();
        framePanel.setLayout(gbl);

        temp = new JPanel();
        temp.setBackground(SHStyle.PANEL_BACKGROUND_DARKER); // this panel is
        // the background
        // of the real
        // main panel
        temp.setLayout(new BoxLayout(temp, BoxLayout.Y_AXIS));

        frameEnable = new JCheckBox();
        frameEnable.addActionListener(changeListener);
        frameEnable.setText(Language.get("FRAME_ENABLE"));

        temp.add(frameEnable);

        JPanel frameChoice = new JPanel();
        frameChoice.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        frameChoice.setLayout(new BoxLayout(frameChoice, BoxLayout.X_AXIS));
        frameLabel = new JLabel(Language.get("FRAME_WHEN") + " ");

        frameNotification = new JComboBox(this.notificationOptions);
        fixHeight(frameNotification);
        frameNotification.addActionListener(changeListener);

        frameChoice.add(frameLabel);

        frameChoice.add(Box.createHorizontalStrut(5));
        frameChoice.add(frameNotification);
        frameChoice.add(Box.createHorizontalGlue());

        framePanel.add(temp);
        gbl.setConstraints(temp, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0), 0, 0));

        framePanel.add(frameChoice);
        gbl.setConstraints(frameChoice, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(4, 0, 4, 0), 0, 0));

        contentsPanel.addContent(framePanel, Language.get("FRAME_TITLE"));

        // The filler and background colours are applied after all three sections are added, so
        // they cover the complete content.
        contentsPanel.addVerticalFiller();
        contentsPanel.setBackgroundColours();

        // A second listener on each setting control makes every change ask the tech options panel
        // to save; the play buttons get none because they change no setting.
        systemTrayEnable.addActionListener(this);
        systemTrayNotifications.addActionListener(this);
        audioEnable.addActionListener(this);
        audioNotificationsBox.addActionListener(this);
        soundBox.addActionListener(this);
        soundBoxChat.addActionListener(this);
        frameEnable.addActionListener(this);
        frameNotification.addActionListener(this);

        // The checkboxes start unchecked, so this first pass disables every dependent control
        // until load or the user selects them.
        setEnabled();
    }

    /**
     * Keeps the preferred width but forces a scaled height of 24, and pins minimum and maximum to
     * it so neither BoxLayout nor GridBagLayout resizes the box.
     */
    private void fixHeight(JComboBox box) {
        Dimension dim = box.getPreferredSize();
        dim.height = QuaneVikLookAndFeel.scale(24);
        box.setPreferredSize(dim);
        box.setMaximumSize(dim);
        box.setMinimumSize(dim);
    }

    /**
     * A no-argument overload, separate from Component.setEnabled(boolean), so it never disables
     * the page itself. Each section's controls follow only their own checkbox.
     */
    public void setEnabled() {
        boolean enabled;

        enabled = systemTrayEnable.isSelected();
        systemTrayLabel.setEnabled(enabled);
        systemTrayNotifications.setEnabled(enabled);

        enabled = audioEnable.isSelected();
        audioLabel.setEnabled(enabled);

        audioNotificationsBox.setEnabled(enabled);
        soundLabel.setEnabled(enabled);
        soundBox.setEnabled(enabled);
        playButton.setEnabled(enabled);

        audioLabelChat.setEnabled(enabled);
        chatNotificationsLabel.setEnabled(enabled);
        soundLabelChat.setEnabled(enabled);
        soundBoxChat.setEnabled(enabled);
        playButtonChat.setEnabled(enabled);

        enabled = frameEnable.isSelected();
        frameLabel.setEnabled(enabled);
        frameNotification.setEnabled(enabled);
    }

    /**
     * The argument must be a Properties object, or the cast throws ClassCastException.
     */
    public void load(Object objectProps) {
        Properties props = (Properties) objectProps;
        String notification;

        boolean enabled = (props.getProperty(SYSTRAY_ENABLE, "false") + "").equalsIgnoreCase("true");
        systemTrayEnable.setSelected(enabled);
        // Stored notification values are the localized label text, so a value saved under
        // different label text will not match and falls back to index 0 below.
        notification = props.getProperty(SYSTRAY_NOTIFICATION, this.notificationOptions[0]);
        systemTrayNotifications.setSelectedItem(notification);

        /**
         * make sure that a choice is always selected, if the setSelectedItem
         * failed, force one to be selected
         */
        if (systemTrayNotifications.getSelectedIndex() == -1) systemTrayNotifications.setSelectedIndex(0);

        enabled = (props.getProperty(AUDIO_ENABLE, "false") + "").equalsIgnoreCase("true");
        audioEnable.setSelected(enabled);

        notification = props.getProperty(AUDIO_NOTIFICATION, this.notificationOptions[0]);
        audioNotificationsBox.setSelectedItem(notification);

        // A value that matches no item leaves the selection at -1; forcing index 0 keeps save and
        // updateNotifiers working with a real item.
        if (audioNotificationsBox.getSelectedIndex() == -1) audioNotificationsBox.setSelectedIndex(0);

        // Sound names are matched exactly against soundOptions, and "Beep" is the default.
        String sound = props.getProperty(AUDIO_SOUND, soundOptions[0]);
        soundBox.setSelectedItem(sound);

        if (soundBox.getSelectedIndex() == -1) soundBox.setSelectedIndex(0);

        sound = props.getProperty(AUDIO_CHAT, soundOptions[0]);
        soundBoxChat.setSelectedItem(sound);

        // The same fallback as the other combo boxes; the first sound is chosen when the stored
        // chat sound name is unknown.
        if (soundBoxChat.getSelectedIndex() == -1) soundBoxChat.setSelectedIndex(0);

        enabled = (props.getProperty(FRAME_ENABLE, "false") + "").equalsIgnoreCase("true");
        frameEnable.setSelected(enabled);

        notification = props.getProperty(FRAME_NOTIFICATION, this.notificationOptions[0]);
        frameNotification.setSelectedItem(notification);

        // The frame trigger also falls back to the first option, joins only.
        if (frameNotification.getSelectedIndex() == -1) frameNotification.setSelectedIndex(0);

        /**
         * Pass the loaded settings on to the notifiers held by the
         * NotifierController
         */
        updateNotifiers();
    }

    /**
     * The argument must be a Properties object. Each combo box is expected to hold a selection,
     * which load ensures, because getSelectedItem() is dereferenced directly.
     */
    public void save(Object saveObject) {
        Properties props = (Properties) saveObject;
        props.setProperty(SYSTRAY_ENABLE, Boolean.toString(systemTrayEnable.isSelected()));
        // The localized label text is stored, not the index, and load matches it back by text.
        props.setProperty(SYSTRAY_NOTIFICATION, systemTrayNotifications.getSelectedItem().toString());

        props.setProperty(AUDIO_ENABLE, Boolean.toString(audioEnable.isSelected()));
        props.setProperty(AUDIO_NOTIFICATION, audioNotificationsBox.getSelectedItem().toString());
        props.setProperty(AUDIO_SOUND, soundBox.getSelectedItem().toString());
        props.setProperty(AUDIO_CHAT, soundBoxChat.getSelectedItem().toString());

        props.setProperty(FRAME_ENABLE, Boolean.toString(frameEnable.isSelected()));
        props.setProperty(FRAME_NOTIFICATION, frameNotification.getSelectedItem().toString());

        // Pushing the saved values to the live notifiers makes them take effect without a reload.
        updateNotifiers();
    }

    /**
     * Decodes each trigger index into flags: 0 gives join only, 1 gives leave only and 2 gives
     * both. For example, index 2 sets join and leave to true.
     */
    private void updateNotifiers() {
        /* tray updating */
        boolean enable = systemTrayEnable.isSelected();
        int index = systemTrayNotifications.getSelectedIndex();
        boolean join = index == 0 || index == 2;
        boolean leave = index == 1 || index == 2;

        // Skipped when no controller exists yet or it has no tray notifier, so the page can load
        // before notifications are set up.
        if (NotifierController.INSTANCE != null && NotifierController.INSTANCE.tray != null)
            NotifierController.INSTANCE.tray.setSettings(enable, join, leave);

        /* audio updating */
        enable = audioEnable.isSelected();
        index = audioNotificationsBox.getSelectedIndex();
        join = index == 0 || index == 2;
        leave = index == 1 || index == 2;

        // Only the join/leave sound is passed to the audio notifier; the chat sound is read
        // separately through getChatNotificationSound.
        int sound = soundBox.getSelectedIndex();

        // sounds[sound] relies on soundBox holding a selection, which load's fallback to index 0
        // provides.
        if (NotifierController.INSTANCE != null && NotifierController.INSTANCE.audio != null)
            NotifierController.INSTANCE.audio.setSettings(enable, join, leave, sounds[sound]);

        /* frame updates */
        enable = frameEnable.isSelected();
        index = frameNotification.getSelectedIndex();
        join = index == 0 || index == 2;
        leave = index == 1 || index == 2;

        // The frame notifier gets the same enable, join and leave decoding as the tray notifier.
        if (NotifierController.INSTANCE != null && NotifierController.INSTANCE.frame != null)
            NotifierController.INSTANCE.frame.setSettings(enable, join, leave);
    }

    /**
     * Every combination is accepted, because each choice is limited to a fixed list and load
     * replaces unmatched values.
     */
    public boolean checkIfValid() {
        return true;
    }

    /**
     * Fires for every setting control, after registration at the end of the constructor, so each
     * edit asks the tech options panel to save.
     */
    public void actionPerformed(ActionEvent e) {
        techOptionsPanel.requestSave();
    }
}
