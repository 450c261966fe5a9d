package com.syrorio.nodelink.ui;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A UI widget that indicates the status of a NodeLink. It is colour coded as
 * follows:
 * <ul>
 * <li>Background colour when the connection is in the process of being
 * established</li>
 * <li>Flashing orange/yellow when the connection is down and reconnecting</li>
 * <li>Green when the connection is established (or when it has been reconnected
 * after being down and/or reconnecting)</li>
 * <li>Dark Red when the connection has stopped attempting to be established or
 * reconnnected, so it is dead</li>
 * </ul>
 * The status text is shown in a label next to the coloured indicator.
 * 
 */

public class NodeLinkStatusLabel extends JPanel implements NodeLinkStatusListener {

    /**
     * The actual panel that shows all the UI componentry
     */
    protected NodeLinkStatusPanel panel;
    /**
     * The actual JLabel that has our status text in
     */
    protected JLabel label = new JLabel();

    /**
     * Stop the underlying status panel thread from running
     */
    public void quit() {
        // Only sets the panel's flag. Its blink thread sees it on the next pass, so it may run for
        // up to one more 750 ms sleep before it stops.
        if (panel != null)
            panel.quit = true;
    }

    /**
     * Create a new network link status widget.
     */
    public NodeLinkStatusLabel() {
        panel = new NodeLinkStatusPanel();
        setLayout(new BorderLayout());
        add("West", panel);
        add("Center", label);
        label.setText("");
    }
    
    /**
     * Same layout as the no-argument constructor, but the panel takes its status texts from lang.
     */
    public NodeLinkStatusLabel(ResourceBundle lang) {
        panel = new NodeLinkStatusPanel(lang);
        setLayout(new BorderLayout());
        add("West", panel);
        add("Center", label);
        label.setText("");
    }
    
    /**
     * TRUE when the connection has died and we should not update our UI any
     * more
     */
    protected boolean dead = false;

    /**
     * Copy the panel's status text into our label and repaint
     */
    protected void update() {
        try {
            // The panel's tooltip holds the status text its listener methods just set, so the
            // panel must be updated before this is called.
            label.setText("  (" + panel.getToolTipText() + ")");
            repaint();
        } catch (Throwable t) {
        }
    }

    /**
     * When the link goes down it has not yet died irreperably, so show the
     * visual state on the UI that indicates we've gone down but are trying
     * again.
     * 
     * @param link
     *            NodeLink that is now reconnecting
     * @param error
     *            The disconnect throwable
     */
    public void linkDown(NodeLink link, Throwable error) {
        // Once linkDead has been seen, later down or OK events are ignored, so the dead state
        // stays on screen.
        if (dead)
            return;
        panel.linkDown(link, error);
        update();
    }

    /**
     * Update the connection state panel when we get a linkOK message.
     * 
     * @param link
     *            The link that is now connected
     */
    public void linkOK(NodeLink link) {
        if (dead)
            return;
        panel.linkOK(link);
        update();
    }

    /**
     * linkDead is thrown when all retry attempts to reconnect have been
     * exhausted, and so when it gets thrown we should no longer listen to
     * NodeLink's state changes any more.
     * 
     * @param link
     *            The NodeLink that is now dead
     * @param value
     *            The cause of death.
     */
    public void linkDead(NodeLink link, String value) {
        // Set before forwarding, so any event that arrives afterwards is dropped by the checks in
        // linkDown and linkOK.
        dead = true;
        panel.linkDead(link, value);
        update();
    }

}
