/*
 * Builds and immediately shows a borderless, always-on-top notification window that does not take
 * focus. The top section shows an icon over a centred title bar. The body below shows the wrapped
 * message above a single dismiss button. The caller's listener is attached only to that button.
 * After packing, the window is placed in a screen corner that depends on the operating system.
 */
package com.syrorio.shelp.util.notifications;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.PopupNotificationWindow;
import com.syrorio.utils.ui.CachedSplashLoader;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import utils.ostools.OS;
import utils.swing.components.JTextLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageHelper;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.GbPanel;

public class StandaloneNotification extends JFrame {

    /**
     * Always refers to this instance; it is set in the constructor and used for every window call.
     */
    private JFrame frame;
    private JButton dismiss;
    /**
     * Gap in pixels kept between the window and the screen edges, scaled once when the class
     * loads.
     */
    private static final int spacer = QuaneVikLookAndFeel.scale(10);
    /**
     * Shared between construction and the outer panel's border; drawn in the row-selection colour,
     * 5 pixels before scaling.
     */
    private PopupNotificationWindow.ModifiableLineBorder border = new PopupNotificationWindow.ModifiableLineBorder(SHStyle.ROW_SELECTION_BACKGROUND, QuaneVikLookAndFeel.scale(5));

    /**
     * Title and message must be non-null, since both are trimmed before any check. Because closing
     * does nothing and no code here hides the window, closing it is left to the listener.
     */
    public StandaloneNotification(Image icon, String title, String message, ActionListener listener) {

        try {
            // Any Throwable from this call is printed and construction goes on without it.
            new QuaneVikFrame();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        this.frame = this;
        title = title.trim();
        message = message.trim();
        // With no icon, a cached splash image of scaled 440 by 96 is used. Otherwise the given
        // image is converted to ARGB and shrunk to fit that same box.
        if (icon == null) {
            icon = CachedSplashLoader.getSplashFromCache(QuaneVikLookAndFeel.scale(440), QuaneVikLookAndFeel.scale(96));
        } else {
            icon = ImageHelper.scaleDownToFitInside(ImageHelper.toBufferedImageARGB(icon), QuaneVikLookAndFeel.scale(440), QuaneVikLookAndFeel.scale(96));
        }

        BorderPanel nomargin = new BorderPanel(new ScaledInsets(0, 0, 0, 0));

        BorderPanel upper = new BorderPanel(new ScaledInsets(0, 0, 0, 0));
        nomargin.addNorth(upper);

        JLabel titleLabel = new JLabel(title);
        titleLabel.setOpaque(true);
        titleLabel.setFont(SHStyle.largeFont);
        titleLabel.setBorder(SHBorderFactory.createEmptyBorder(7, 7, 7, 7));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        upper.addSouth(titleLabel);
        titleLabel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

        BorderPanel bp = new BorderPanel(new ScaledInsets(7, 7, 7, 7));
        bp.setBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
        nomargin.addCenter(bp);

        JLabel iconLabel = new JLabel(new ImageIcon(icon));
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        upper.addCenter(iconLabel);
        iconLabel.setBorder(SHBorderFactory.createEmptyBorder(7, 7, 7, 7));

        dismiss = new JButton(Language.get("DISMISS"));
        dismiss.setMargin(new ScaledInsets(7, 10, 7, 10));
        GbPanel panel = new GbPanel();
        panel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

        panel.setBorder(SHBorderFactory.createEmptyBorder(2, 2, 2, 2));
        panel.add(dismiss, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
        bp.addSouth(panel);

        JTextLabel label = new JTextLabel(message);
        // Fixes the message width to the icon box width, so wrapped text lines up with the image
        // above.
        label.fixSizeByWidth(QuaneVikLookAndFeel.scale(440));
        label.setWrapStyleWord(true);
        bp.addCenter(label);

        nomargin.setBorder(border);
        frame.getContentPane().add(nomargin);
        dismiss.addActionListener(listener);
        frame.setUndecorated(true);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setResizable(false);
        frame.setAlwaysOnTop(true);
        // Together with setFocusable, showing the notification does not pull keyboard focus from
        // the window the user is working in.
        frame.setFocusableWindowState(false);
        frame.setFocusable(false);
        frame.pack();

        // Cleared only after pack, so the packed layout used the width-fixed size set above.
        label.setPreferredSize(null);
        Toolkit toolkit = frame.getToolkit();
        Insets insets = toolkit.getScreenInsets(frame.getGraphicsConfiguration());
        Dimension frameSize = frame.getSize();
        Dimension size = toolkit.getScreenSize();
        // x is the screen width less the frame width, both horizontal insets and the spacer. For
        // example, a 1920-wide screen, a 460-wide frame, zero insets and a spacer of 10 give x =
        // 1450. On Windows, y leaves room for the bottom inset, such as a taskbar; elsewhere it
        // sits just below the top inset.
        if (OS.isWindows()) {
            //on Windows place the window at the bottom-right of the screen
            frame.setLocation(size.width - (int) frameSize.getWidth() - insets.left - insets.right - spacer,
                    size.height - (int) frameSize.getHeight() - insets.bottom - spacer);
        } else {
            //elsewhere place the window at the top-right of the screen
            frame.setLocation(size.width - (int) frameSize.getWidth() - insets.left - insets.right - spacer,
                    insets.top + spacer);
        }
        frame.setVisible(true);

    }
}
