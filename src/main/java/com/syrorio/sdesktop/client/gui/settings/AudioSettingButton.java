/*
 * Shows an audio setting as a clickable row: an icon, the title, an audio-jack label that opens a
 * mixer picker, and a status icon showing on or off. A click runs buttonPressed on a UI thread
 * pool. buttonPressed shows a busy state, calls the setting's toolActioned, and moves to recording
 * or paused depending on the previous state and whether that call returned true. The listener is
 * notified only when the switch succeeds. The chosen output mixer name is saved under the "mxr"
 * property and applied to the AudioSessionSetting.
 */
package com.syrorio.sdesktop.client.gui.settings;

import com.syrorio.sdesktop.client.settings.AudioSessionSetting;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.util.font.ClickableLabel;
import com.syrorio.utils.sound.SoundUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.sound.sampled.Mixer;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.swing.SwingThreadPools;
import utils.swing.components.JSmartPopupMenu;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AudioSettingButton extends AbstractSettingButton implements ActionListener {

    private final GbPanel buttonRoot = new GbPanel();
    private final JLabel text = new JLabel();
    private final JLabel iconLabel = new JLabel();
    /**
     * Holds the last state set by setRecording or setPaused. setBusy leaves it unchanged, so
     * buttonPressed uses it to decide which way to toggle.
     */
    private boolean isOn = false;
    private JButton testButton;
    private final ChangeListener listener;
    /**
     * When false, buttonPressed returns without doing anything.
     */
    public boolean isEnabled = true;
    private GbPanel buttonContent;

    public AudioSettingButton(AudioSessionSetting sessionSetting, ChangeListener listener) {
        super(sessionSetting);
        this.listener = listener;

        initButtonUI();
    }

    private void initButtonUI() {
        buttonRoot.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);

        text.setText(sessionSetting.title);
        // Fixes the preferred height at 30 scaled units.
        text.setPreferredSize(new Dimension(-1, QuaneVikLookAndFeel.scale(30)));
        ClickableLabel pickOutputLabel = new ClickableLabel();
        pickOutputLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.GLYPH_AUDIO_JACK));
        pickOutputLabel.setToolTipText(Language.get("TOOLS_AUDIO_PICK_OUTPUT"));
        pickOutputLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                pickLineInput((Component) e.getSource());
            }
        });
        pickOutputLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 12));

        JLabel leftIcon = new JLabel(sessionSetting.icon);
        leftIcon.setBorder(SHBorderFactory.createEmptyBorder(0, 6, 0, 8));

        iconLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 6));

        buttonContent = new GbPanel();
        int X = 0;
        buttonContent.add(leftIcon, X++, 0, 1, 1, 0, 0, GridBagConstraints.WEST,       GridBagConstraints.VERTICAL);
        buttonContent.add(text,     X++, 0, 1, 1, 1, 1, GridBagConstraints.WEST,       GridBagConstraints.BOTH);
        buttonContent.add(pickOutputLabel, X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER,     GridBagConstraints.NONE);
        buttonContent.add(iconLabel,X++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,     GridBagConstraints.VERTICAL);
        buttonContent.setOpaque(false);

        buttonRoot.add(buttonContent, 0, 0, 1, 1, 100, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        // Swing delivers a mouse event to the deepest component that has mouse listeners, so
        // clicks on pickOutputLabel go to its own listener and do not trigger buttonPressed.
        buttonContent.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                buttonPressed();
            }
        });

        // The row starts in the paused display with isOn false.
        setPaused();
    }

    private void pickLineInput(Component source) {
        // Lists mixers that offer a source data line and compares each name with the saved "mxr"
        // value. Every item whose name matches is checked. If no item matches, for example because
        // nothing has been saved yet, the first item is checked. With no mixers, an empty menu is
        // shown.
        Mixer[] mixers = SoundUtils.getMixersWithSourceDataLine();
        String currentOption = TechProperties.INSTANCE.getProp("mxr");
        JSmartPopupMenu menu = new JSmartPopupMenu();
        JCheckBoxMenuItem first = null;
        boolean set = false;
        for (Mixer mixer : mixers) {
            String mixerName = mixer.getMixerInfo().getName();
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(mixerName);
            item.addActionListener(e -> setSourceDataLineMixer(mixer));
            if (first == null) first = item;
            if (currentOption != null && currentOption.equals(mixerName)) {
                set = true;
                item.setSelected(true);
            }
            menu.add(item);
        }
        if (!set && first != null) {
            first.setSelected(true);
        }
        // The popup opens at the top-left corner of the clicked label.
        menu.show(source, 0, 0);
    }

    /**
     * The name is saved before the mixer is applied, so the next pickLineInput checks this entry.
     */
    private void setSourceDataLineMixer(Mixer mixer) {
        TechProperties.INSTANCE.setPropAndSave("mxr", mixer.getMixerInfo().getName());
        ((AudioSessionSetting) sessionSetting).setSourceDataLineMixer(mixer);
    }

    @Override
    public JComponent getRootComponent() {
        return buttonRoot;
    }

    /**
     * isOn is set right away on the calling thread, while the icon change is queued on the event
     * thread, so the flag can run ahead of the display for a moment.
     */
    public void setRecording() {
        SwingUtilities.invokeLater(() -> {
            iconLabel.setVisible(true);
            text.setEnabled(true);
            iconLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TOOLS_EAST_PANEL_ON));
            iconLabel.repaint();
        });
        isOn = true;
    }

    public void setPaused() {
        SwingUtilities.invokeLater(() -> {
            iconLabel.setVisible(true);
            text.setEnabled(true);
            iconLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TOOLS_EAST_PANEL_OFF));
            iconLabel.repaint();
        });
        isOn = false;
    }

    /**
     * Hides the status icon and greys the title while toolActioned runs. isOn stays as it was.
     */
    public void setBusy() {
        SwingUtilities.invokeLater(() -> {
            iconLabel.setVisible(false);
            text.setEnabled(false);
            buttonRoot.invalidate();
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        buttonPressed();
    }

    /**
     * A true result from toolActioned flips the state and notifies the listener. A false result
     * restores the previous display. For example, if isOn is true and toolActioned returns false,
     * the row returns to recording and no event is sent.
     */
    private void buttonPressed() {
        if (!isEnabled) return;
        SwingThreadPools.UI_THREAD_POOL.runImmediately(() -> {
            setBusy();
            if (isOn) {
                if (sessionSetting.toolActioned()) {
                    setPaused();
                    if (listener != null) {
                        listener.stateChanged(new ChangeEvent(this));
                    }
                } else {
                    setRecording();
                }
            } else {
                if (sessionSetting.toolActioned()) {
                    setRecording();
                    if (listener != null) {
                        listener.stateChanged(new ChangeEvent(this));
                    }
                } else {
                    setPaused();
                }
            }
        });
    }

    /**
     * The hand cursor appears only while enabled. Unlike the state setters, this runs directly on
     * the calling thread.
     */
    @Override
    public void setEnabled(boolean b) {
        this.isEnabled = b;
        if (isEnabled) {
            buttonContent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            buttonContent.setCursor(null);
        }
        if (testButton != null) testButton.setEnabled(b);
        text.setEnabled(b);
        iconLabel.setEnabled(b);
    }

    /**
     * The display is resynced from the setting's isPlaying, not from isOn, which also corrects
     * isOn.
     */
    @Override
    public void update() {
        if (((AudioSessionSetting) sessionSetting).isPlaying()) {
            setRecording();
        } else {
            setPaused();
        }
    }

    @Override
    public void setVisible(boolean isVisible) {
        getRootComponent().setVisible(isVisible);
    }
}
