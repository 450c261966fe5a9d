/*
 * Builds a settings page with three sections: system tray, audio and in-window frame
 * notifications. Each section has an enable checkbox and a choice of when to notify: on joins, on
 * leaves or on both. Every control change runs changeListener, which greys out the controls of
 * disabled sections and marks the page changed. The same change also reaches this page's own
 * actionPerformed, which asks the owning TechOptionsPanel to save. load fills the controls from a
 * Properties object and save writes them back, and both then push the current choices to whichever
 * notifiers NotifierController.INSTANCE holds, while the chat-message sound is instead read from
 * the properties through getChatNotificationSound.
 */
package com.syrorio.shelp.tech.notifiers;

import com.syrorio.sdesktop.server.sounds.SHSounds;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.TechOptionsPanel;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;
import com.syrorio.utils.TrayNotifier;
import com.syrorio.utils.sound.SampledSound;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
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
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.pagedproperties.PropertiesPage;

/**
 * specifies how the user should be notified when customers join.
 */
public class NotificationOptionsPanel extends PropertiesPage implements ActionListener {
  /**
   * Property keys under which load and save store each setting: the enable keys hold "true" or
   * "false", the notification keys hold the chosen option label, and the sound keys hold a name
   * from soundOptions.
   */
  public static final String
      SYSTRAY_ENABLE = "SYSTRAY_ENABLE",
      SYSTRAY_NOTIFICATION = "SYSTRAY_NOTIFICATION",
      AUDIO_ENABLE = "AUDIO_ENABLE",
      AUDIO_NOTIFICATION = "AUDIO_NOTIFICATION",
      AUDIO_SOUND = "AUDIO_SOUND",
      AUDIO_CHAT = "AUDIO_CHAT",
      FRAME_ENABLE = "FRAME_ENABLE",
      FRAME_NOTIFICATION = "FRAME_NOTIFICATION";

  private JCheckBox systemTrayEnable;
  private JLabel systemTrayLabel;
  private JComboBox systemTrayNotifications;
  private JComboBox audioNotificationsBox;
  private JCheckBox audioEnable;
  private JLabel audioLabel;
  private JLabel audioLabelChat;
  private JLabel chatNotificationsLabel;
  private JLabel soundLabel;
  private JLabel soundLabelChat;
  private JComboBox soundBox;
  private JComboBox soundBoxChat;
  private JButton playButton;
  private JButton playButtonChat;
  private JCheckBox frameEnable;
  private JLabel frameLabel;
  private JComboBox frameNotification;
  /**
   * Localized labels used by all three when-to-notify boxes; their order matters because
   * updateNotifiers maps index 0 to joins, 1 to leaves and 2 to both.
   */
  private String[] notificationOptions;
  /**
   * Owner of this page, asked to save whenever a checkbox or combo box fires an action.
   */
  private TechOptionsPanel techOptionsPanel;

  /**
   * Looks up the sound to play for a new chat message from the saved properties.
   *
   * @return the chat notification sound, or null if audio is disabled or the sound is unknown.
   */
  public static SampledSound getChatNotificationSound(Properties props) {
    // Any value other than a case-insensitive "true", including a missing key, counts as disabled
    // and gives no sound.
    boolean audioEnabled = (props.getProperty(AUDIO_ENABLE,"false")+"").equalsIgnoreCase("true");
    if (!audioEnabled) {
      return null;
    }
    String sound = props.getProperty(AUDIO_CHAT, soundOptions[0]);
    // binarySearch works only because soundOptions is in alphabetical order, and the found index
    // is then used in the parallel sounds array, so both arrays must keep the same order and
    // length; for example "Ding" gives index 3 and so SHSounds.ding, while a stored name not in
    // the list gives a negative index and null.
    int index = Arrays.binarySearch(soundOptions, sound);
    if (index < 0) {
      return null;
    }
    return sounds[index];
  }

  /**
   * Sound names shown in both sound boxes and stored in the properties; kept sorted for the binary
   * search in getChatNotificationSound and matched entry for entry with sounds.
   */
  private static final String[] soundOptions = new String[] {"Beep", "Bell", "Clang", "Ding", "Notify", "Pong", "Pop", "Ptwing"};
  /**
   * Sounds matching soundOptions by position, so a combo box index picks its sound directly.
   */
  private static final SampledSound[]
      sounds = new SampledSound[] {SHSounds.beep, SHSounds.bell, SHSounds.clang, SHSounds.ding,
                                   SHSounds.notify, SHSounds.pong, SHSounds.pop, SHSounds.ptwiiing};
  /**
   * listener to deal with whenever the user changes the options.
   */
  ActionListener changeListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      setEnabled();
      contentChanged(true);
    }
  };

  /**
   * Plays whatever sound the given combo box has selected; one instance serves each play button.
   */
  class AudioPlayerListener implements ActionListener {
    private JComboBox soundsBox;

    public AudioPlayerListener(JComboBox soundsBox) {
      this.soundsBox = soundsBox;
    }

    public void actionPerformed(ActionEvent e) {
      int sound = soundsBox.getSelectedIndex();
      // Skips playing when nothing is selected (index -1) or the index falls outside sounds.
      if (sound < 0 || sound >= sounds.length) {
        return;
      }
      SHSounds.play(sounds[sound]);
    }
  }

  /**
   * Constructs a new page for the config.
   */
  public NotificationOptionsPanel(TechOptionsPanel listener) {
    super(listener);
    techOptionsPanel = listener;
    notificationOptions = new String[] {
        Language.get("CUSTOMER_JOINS"),
        Language.get("CUSTOMER_LEAVES"),
        Language.get("CUSTOMER_JOINS_OR_LEAVES")};

    // Checked once; when false the page shows a warning with the OS name and the tray checkbox is
    // disabled, and setEnabled never re-enables it.
    boolean traySupported = TrayNotifier.isSupported();

    GbPanel panel = new GbPanel();
    StrippedContentPanel contentsPanel = new StrippedContentPanel(panel);
    GbPanel mainWrapper = new GbPanel();
    mainWrapper.add(panel, 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
    // The sections sit in mainWrapper inside a borderless scroll pane, which fills the whole page
    // through the one-cell grid.
    JScrollPane pane = new JScrollPane(mainWrapper);
    pane.setBorder(SHBorderFactory.createEmptyBorder());
    setLayout(new GridLayout(1, 1));
    add(pane);

    JPanel systemTray = new ColorPropagatingPanel();
    GridBagLayout gbl = new GridBagLayout();
    systemTray.setLayout(gbl);

    JPanel temp = new JPanel();
    temp.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
    temp.setLayout(new BoxLayout(temp, BoxLayout.Y_AXIS));
    if (!traySupported) {
      JLabel label = new JLabel();
      label.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
      String os = JWGenericOS.getInstance().getOSName();
      label.setText(Language.get("TRAY_ICON_NOT_SUPPORTED") + " " + os);
      temp.add(label);
      temp.add(Box.createVerticalStrut(10));
    }
    systemTrayEnable = new JCheckBox();
    systemTrayEnable.addActionListener(changeListener);
    systemTrayEnable.setText(Language.get("SYSTRAY_ENABLE"));
    // Capping the size at the preferred size stops the vertical BoxLayout from stretching the
    // checkbox across the panel.
    systemTrayEnable.setMaximumSize(systemTrayEnable.getPreferredSize());
    if (!traySupported) {
      systemTrayEnable.setEnabled(false);
    }
    temp.add(systemTrayEnable);
    temp.add(Box.createVerticalStrut(4));

    JPanel systemTrayChoice = new JPanel();
    systemTrayChoice.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
    systemTrayChoice.setLayout(new BoxLayout(systemTrayChoice, BoxLayout.X_AXIS));
    systemTrayLabel = new JLabel(Language.get("SYSTRAY_WHEN") + " ");
    // All three when-to-notify boxes are built from the same label array, so their indices mean
    // the same thing.
    systemTrayNotifications = new JComboBox(notificationOptions);
    fixHeight(systemTrayNotifications);
    systemTrayNotifications.addActionListener(changeListener);
    systemTrayChoice.add(systemTrayLabel);
    systemTrayChoice.add(Box.createHorizontalStrut(5));
    systemTrayChoice.add(systemTrayNotifications);
    systemTrayChoice.add(Box.createHorizontalGlue());

    systemTray.add(temp);
    gbl.setConstraints(temp, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    systemTray.add(systemTrayChoice);
    gbl.setConstraints(systemTrayChoice,
                       new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                              GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
    contentsPanel.addContent(systemTray, Language.get("SYSTRAY_TITLE"));

    audioEnable = new JCheckBox();
    audioEnable.addActionListener(changeListener);
    audioEnable.setText(Language.get("AUDIO_ENABLE"));

    audioLabel = new JLabel(Language.get("AUDIO_WHEN"));
    audioLabelChat = new JLabel(Language.get("AUDIO_WHEN"));
    audioNotificationsBox = new JComboBox(notificationOptions);
    fixHeight(audioNotificationsBox);
    audioNotificationsBox.addActionListener(changeListener);
    chatNotificationsLabel = new JLabel(Language.get("NEW_CHAT_MESSAGE"));
    soundLabel = new JLabel(Language.get("AUDIO_FILE"));
    soundLabelChat = new JLabel(Language.get("AUDIO_FILE"));
    soundBox = new JComboBox(soundOptions);
    fixHeight(soundBox);
    soundBox.addActionListener(changeListener);
    soundBoxChat = new JComboBox(soundOptions);
    fixHeight(soundBoxChat);
    soundBoxChat.addActionListener(changeListener);
    playButton = new JButton(Language.get("AUDIO_PLAY"),
                             ImageLoader.getImageIcon("images/svg/av/play.svg,16"));
    // Each play button previews the sound in its own row's box, whether or not that choice has
    // been saved.
    playButton.addActionListener(new AudioPlayerListener(soundBox));
    playButtonChat= new JButton(Language.get("AUDIO_PLAY"),
                             ImageLoader.getImageIcon("images/svg/av/play.svg,16"));
    playButtonChat.addActionListener(new AudioPlayerListener(soundBoxChat));

    GbPanel soundTray = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
    // Column counter, incremented as each control in row 1 is placed.
    int X = 0;
    soundTray.add(audioLabel, X++, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
    soundTray.add(audioNotificationsBox, X++, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
    soundTray.add(soundLabel, X++, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
    soundTray.add(soundBox, X++, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
    soundTray.add(playButton, X++, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(3, 20, 3, 3));
    // X is 5 after the five controls of row 1, so the enable checkbox in row 0 spans the full
    // width above both sound rows.
    soundTray.add(audioEnable, 0, 0, X, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    // Reset so the chat row 2 lines up column for column under row 1.
    X = 0;
    soundTray.add(audioLabelChat, X++, 2, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
    // In place of a when-to-notify box the chat row shows a fixed label, because this sound
    // applies only to new chat messages.
    soundTray.add(chatNotificationsLabel, X++, 2, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
    soundTray.add(soundLabelChat, X++, 2, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
    soundTray.add(soundBoxChat, X++, 2, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
    soundTray.add(playButtonChat, X++, 2, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,
                  new Insets(3, 20, 3, 3));
    contentsPanel.addContent(soundTray, Language.get("AUDIO_TITLE"));

    JPanel framePanel = new ColorPropagatingPanel();
    gbl = new GridBagLayout();
    framePanel.setLayout(gbl);
    temp = new JPanel();
    temp.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
    temp.setLayout(new BoxLayout(temp, BoxLayout.Y_AXIS));
    frameEnable = new JCheckBox();
    frameEnable.addActionListener(changeListener);
    frameEnable.setText(Language.get("FRAME_ENABLE"));
    temp.add(frameEnable);
    JPanel frameChoice = new JPanel();
    frameChoice.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
    frameChoice.setLayout(new BoxLayout(frameChoice, BoxLayout.X_AXIS));
    frameLabel = new JLabel(Language.get("FRAME_WHEN") + " ");
    frameNotification = new JComboBox(notificationOptions);
    fixHeight(frameNotification);
    frameNotification.addActionListener(changeListener);
    frameChoice.add(frameLabel);
    frameChoice.add(Box.createHorizontalStrut(5));
    frameChoice.add(frameNotification);
    frameChoice.add(Box.createHorizontalGlue());
    framePanel.add(temp);
    gbl.setConstraints(temp, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    framePanel.add(frameChoice);
    gbl.setConstraints(frameChoice,
                       new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                              GridBagConstraints.NONE, new Insets(4, 0, 4, 0), 0, 0));
    contentsPanel.addContent(framePanel, Language.get("FRAME_TITLE"));

    // Called after the last section is added.
    contentsPanel.addVerticalFiller();
    contentsPanel.setBackgroundColours();

    // event handling.
    systemTrayEnable.addActionListener(this);
    // Second listener on each control, so any change also reaches actionPerformed and asks the
    // options panel to save; the play buttons are left out because they change no setting.
    systemTrayNotifications.addActionListener(this);
    audioEnable.addActionListener(this);
    audioNotificationsBox.addActionListener(this);
    soundBox.addActionListener(this);
    soundBoxChat.addActionListener(this);
    frameEnable.addActionListener(this);
    frameNotification.addActionListener(this);

    // Applies the initial greyed-out state; every checkbox starts unselected until load runs.
    setEnabled();

  }

  /**
   * Keeps the preferred width but pins the height to 24 pixels scaled by the look and feel;
   * setting the minimum and maximum sizes as well stops layouts from growing or shrinking the box.
   */
  private void fixHeight(JComboBox box) {
    Dimension dim = box.getPreferredSize();
    dim.height = QuaneVikLookAndFeel.scale(24);
    box.setPreferredSize(dim);
    box.setMaximumSize(dim);
    box.setMinimumSize(dim);
  }

  /**
   * Deals with enabling / disabling fields in the page depending on whether items are enabling/disabled.
   */
  public void setEnabled() {
    // Each section's enable checkbox governs only its own labels, boxes and buttons, and the
    // checkboxes themselves are left untouched here.
    boolean enabled = systemTrayEnable.isSelected();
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
   * Loads the fields of this tab from the properties and applies them to the notifiers.
   */
  public void load(Object objectProps) {
    // The caller must pass a Properties object, or the cast fails.
    Properties props = (Properties) objectProps;
    boolean enabled = (props.getProperty(SYSTRAY_ENABLE, "false")+"").equalsIgnoreCase("true");
    systemTrayEnable.setSelected(enabled);
    // Stored notification values are localized labels, so a value that matches none of the current
    // labels, such as one saved under another language, leaves no selection; the -1 check then
    // falls back to the first option, notify on joins.
    String notification = props.getProperty(SYSTRAY_NOTIFICATION, notificationOptions[0]);
    systemTrayNotifications.setSelectedItem(notification);
    if (systemTrayNotifications.getSelectedIndex()==-1) {
      systemTrayNotifications.setSelectedIndex(0);
    }

    enabled = (props.getProperty(AUDIO_ENABLE, "false")+"").equalsIgnoreCase("true");
    audioEnable.setSelected(enabled);
    notification = props.getProperty(AUDIO_NOTIFICATION, notificationOptions[0]);
    audioNotificationsBox.setSelectedItem(notification);
    if (audioNotificationsBox.getSelectedIndex()==-1) {
      audioNotificationsBox.setSelectedIndex(0);
    }
    // Same fallback for sounds: an unknown name selects the first sound, Beep.
    String sound = props.getProperty(AUDIO_SOUND, soundOptions[0]);
    soundBox.setSelectedItem(sound);
    if (soundBox.getSelectedIndex()==-1) {
      soundBox.setSelectedIndex(0);
    }
    sound = props.getProperty(AUDIO_CHAT, soundOptions[0]);
    soundBoxChat.setSelectedItem(sound);
    if (soundBoxChat.getSelectedIndex()==-1) {
      soundBoxChat.setSelectedIndex(0);
    }

    enabled = (props.getProperty(FRAME_ENABLE, "false")+"").equalsIgnoreCase("true");
    frameEnable.setSelected(enabled);
    notification = props.getProperty(FRAME_NOTIFICATION, notificationOptions[0]);
    frameNotification.setSelectedItem(notification);
    if (frameNotification.getSelectedIndex()==-1) {
      frameNotification.setSelectedIndex(0);
    }

    // Applies the loaded choices to the live notifiers straight away, not only when the page is
    // saved.
    updateNotifiers();

  }

  /**
   * Saves the fields from this tab.
   */
  public void save(Object saveObject) {
    // Combo boxes built from non-empty arrays start with their first item selected, and load keeps
    // a selection, so getSelectedItem has a value to convert.
    Properties props = (Properties) saveObject;

    props.setProperty(SYSTRAY_ENABLE, Boolean.toString(systemTrayEnable.isSelected()));
    props.setProperty(SYSTRAY_NOTIFICATION, systemTrayNotifications.getSelectedItem().toString());
    props.setProperty(AUDIO_ENABLE, Boolean.toString(audioEnable.isSelected()));
    props.setProperty(AUDIO_NOTIFICATION, audioNotificationsBox.getSelectedItem().toString());
    props.setProperty(AUDIO_SOUND, soundBox.getSelectedItem().toString());
    props.setProperty(AUDIO_CHAT, soundBoxChat.getSelectedItem().toString());
    props.setProperty(FRAME_ENABLE, Boolean.toString(frameEnable.isSelected()));
    props.setProperty(FRAME_NOTIFICATION, frameNotification.getSelectedItem().toString());

    updateNotifiers();
  }

  private void updateNotifiers() {
    boolean enable = systemTrayEnable.isSelected();
    int index = systemTrayNotifications.getSelectedIndex();
    // Index 0 means joins only, 1 means leaves only and 2 means both; for example, index 2 sets
    // join and leave to true, and any other index, including -1, turns both off.
    boolean join = index == 0 || index == 2;
    boolean leave = index == 1 || index == 2;
    // The controller or any single notifier may be absent, and in that case that notifier is just
    // skipped.
    if (NotifierController.INSTANCE != null && NotifierController.INSTANCE.tray != null) {
      NotifierController.INSTANCE.tray.setSettings(enable, join, leave);
    }
    enable = audioEnable.isSelected();
    index = audioNotificationsBox.getSelectedIndex();
    join = index == 0 || index == 2;
    leave = index == 1 || index == 2;
    // Only the join/leave sound goes to the audio notifier; its index is used directly into
    // sounds, which relies on soundBox always having a selection.
    int sound = soundBox.getSelectedIndex();
    if (NotifierController.INSTANCE != null && NotifierController.INSTANCE.audio != null) {
      NotifierController.INSTANCE
          .audio.setSettings(enable, join, leave,
                             sounds[sound]);
    }
    enable = frameEnable.isSelected();
    index = frameNotification.getSelectedIndex();
    join = index == 0 || index == 2;
    leave = index == 1 || index == 2;
    if (NotifierController.INSTANCE != null && NotifierController.INSTANCE.frame != null) {
      NotifierController.INSTANCE.frame.setSettings(enable, join, leave);
    }

  }

  /**
   * Checks whether the fields of this tab are valid.
   *
   * @return true
   */
  public boolean checkIfValid() {
    // Every field is a checkbox or a fixed choice list, so there is nothing to reject.
    return true;
  }

  /**
   * Deals with the events for any of the fields.
   */
  public void actionPerformed(ActionEvent e) {
    // Asks the owning options panel to save after each control change; changeListener separately
    // handles the enabling of controls and the changed flag.
    techOptionsPanel.requestSave();
  }

}
