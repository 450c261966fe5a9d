package utils.swing.layout;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.listeners.SystemExitWindowListener;

/**
 * A panel with a main and a hidden {@link JComponent}. The hidden component fades in to visible
 * when the mouse hovers over the panel, and is hidden again at once when the mouse leaves the
 * panel.
 *
 */
@SuppressWarnings("serial")
public class FadeOnHoverPanel extends GbPanel implements MouseListener {

    public FadeOnHoverPanel() {
        addMouseListener(this);
    }

    /**
     * fadeOut sets this flag. Every queued fade step checks it, so a fade-in in progress stops
     * once the mouse leaves.
     */
    boolean amOut = false;
    JComponent main;
    JComponent hidden;

    /**
     * addBoth must have run first, because main and hidden are null before that.
     */
    private void fadeIn() {
        amOut = false;
        fadeIn(0);
    }

    /**
     * N is the alpha of hidden, and main gets 255 - N. With steps of 70 the values are 0, 70, 140,
     * 210 and then 255 after the cap.
     */
    private void fadeIn(int N) {
        if (amOut) {
            // cancel further fadeIns.
            fadeOut();
            return;
        }
        if (N > 255)
            N = 255;
        // Both components take the RGB of main's current colours. Only the alpha differs between
        // them.
        Color fg = main.getForeground();
        Color bg = main.getBackground();
        hidden.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), N));
        hidden.setForeground(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), N));
        main.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 255 - N));
        main.setForeground(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 255 - N));
        repaint();
        try {
            Thread.sleep(20);
        }
        catch (Exception e) {
        }
        // The fade is finished at full opacity, so no further step is queued.
        if (N == 255)
            return;
        // The anonymous Runnable needs an effectively final copy of N.
        int NN = N;
        // Each step is queued on the event thread instead of looping here, so repaints and mouse
        // events can run between steps.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                fadeIn(NN + 70);
            }
        });
    }

    private void fadeOut() {
        amOut = true;
        Color fg = main.getForeground();
        Color bg = main.getBackground();
        hidden.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0));
        hidden.setForeground(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 0));
        main.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 255));
        main.setForeground(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 255));
        repaint();
    }

    /**
     * Add the two components to this panel. The main component is shown by default, the other
     * component is hidden by default and shown when the panel is hovered over.
     * 
     * @param main
     * @param hidden
     */
    public void addBoth(JComponent main, JComponent hidden) {
        this.main = main;
        this.hidden = hidden;
        // Both components share grid cell 0,0 and overlap, so the alpha values decide which one
        // shows.
        add(main, 0, 0, 1, 1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        add(hidden, 0, 0, 1, 1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        // This also sets amOut, so the panel starts in the left state.
        fadeOut(); // start with the hidden component fully transparent
    }

    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setBounds(0, 0, 500, 500);
        SwingUtil.centreFrame(frame);
        frame.addWindowListener(new SystemExitWindowListener());
        FadeOnHoverPanel fp = new FadeOnHoverPanel();
        fp.addBoth(new JLabel("MAIN"), new JLabel("explanation..."));
        frame.getContentPane().add(fp);
        frame.setVisible(true);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        fadeIn();
    }

    @Override
    public void mouseExited(MouseEvent e) {
        fadeOut();
    }
}
