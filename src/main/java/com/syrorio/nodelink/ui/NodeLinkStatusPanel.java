package com.syrorio.nodelink.ui;

import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * NodeLinkStatusPanel shows a panel that is colour-coded to represent the
 * health and state of a NodeLink.
 */

public class NodeLinkStatusPanel extends JPanel implements NodeLinkStatusListener, Runnable {

    /**
     * Checked by run() once per pass. Setting it ends the blink thread within one 750 ms sleep.
     */
    boolean quit = false;
    boolean square = true;

    // states
    public boolean dead = false;
    public boolean ok = false;
    public boolean established = false;

    /**
     * Held by run() while it flips state.
     */
    Object LOCK = new Object();
    /**
     * Toggled by the internal thread so that the reconnecting indicator
     * alternates between two colours.
     */
    boolean state = true;

    ResourceBundle lang;
    
    public Dimension getMinimumSize() {
        // Lets layouts shrink the indicator to as little as 4 by 4 pixels.
        return new Dimension(4, 4);
    }

    /**
     * Create a square indicator, so usual use.
     */
    public NodeLinkStatusPanel() {
        this(true);
    }
    
    public NodeLinkStatusPanel(ResourceBundle lang) {
        this(true, lang);
    }

    /**
     * Create an indicator in the shape and size of its parent.
     * 
     * @param square
     *            true=draw a square indicator, false=fill parent's dimensions.
     */
    public NodeLinkStatusPanel(boolean square) {
        this.square = square;
        this.setToolTipText("");
        
        // Each panel starts its own daemon blink thread. As a daemon it does not keep the JVM
        // alive, and it ends only when quit is set.
        Thread t = new Thread(this, "NodeLinkStatusPanel");
        t.setName("NodeLinkStatusPanel");
        t.setDaemon(true);
        t.start();
    }

    
    public NodeLinkStatusPanel(boolean square, ResourceBundle lang) {
        // The blink thread is already running when lang is assigned.
        this(square);
        this.lang = lang;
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
        // NodeLink gone down, it may or may not be recoverable
        if (dead)
            return;
        try {
            // Clearing ok makes paint() choose the blinking colours, but only once established is
            // true. A down event before the first linkOK leaves the indicator in the background
            // colour.
            ok = false;
            if (lang == null)
                setToolTipText("Network link broken, trying to reconnect");
            else
                setToolTipText(lang.getString("NLNK_RECONNECTING"));
            repaint();
        } catch (Throwable t) {
        }
    }

    /**
     * Update the connection state panel when we get a linkOK message.
     * 
     * @param link
     *            The link that is now connected
     */
    public void linkOK(NodeLink link) {
        // Repeated OK events are ignored, so the tooltip and repaint change only on the transition
        // into OK.
        if (ok)
            return;
        if (dead)
            return;
        // Oh well, at least its alive!
        try {
            established = true;
            ok = true;
            dead = false;
            if (lang == null)
                setToolTipText("Connected OK");
            else
                setToolTipText(lang.getString("NLNK_CONNECTED"));
            repaint();
        } catch (Throwable t) {
        }
    }

    /**
     * linkDead is thrown when all retry attempts to reconnect have been
     * exhausted, and so when it gets thrown we should no longer listen to
     * NodeLink's state changes any more.
     * 
     * @param link
     *            The NodeLink that is now dead
     * @param msg
     *            The cause of death.
     */
    public void linkDead(NodeLink link, String msg) {
        // NodeLink died for some reason

        try {
            ok = false;
            dead = true;
            // A null or empty message gives the plain "finished" text. Otherwise the message is
            // appended after a comma.
            if (msg == null)
                msg = "";
            if (msg.length() > 0)
                if (lang == null)
                    setToolTipText("Connection finished, " + msg);
                else
                    setToolTipText(lang.getString("NLNK_FINISHED") + ", " + msg);
            else if (lang == null)
                setToolTipText("Connection finished");
            else
                setToolTipText(lang.getString("NLNK_FINISHED"));
            
            repaint();
        } catch (Throwable t) {
        }
    }

    public void paint(Graphics g2) {
        super.paint(g2);

        Graphics2D g = (Graphics2D) g2;
        Color edge = new Color(0, 0, 0, 200);

        g.setColor(getBackground());
        // Blanks the whole clip first, so the area around the square stays the background colour.
        g.fill(g.getClip());

        if (dead) {
            g.setColor(new Color(90, 10, 10));
        } else {
            // Until the first linkOK, the fill and the edge both match the background, so the
            // indicator is invisible while connecting.
            if (!established) {
                edge = getBackground();
                g.setColor(getBackground());
            } else if (ok) {
                g.setColor(new Color(70, 190, 70));
            } else {
                if (state) {
                    g.setColor(new Color(200, 140, 40));
                } else {
                    g.setColor(new Color(235, 220, 30));
                }
            }
        }

        // The indicator is sized from the clip bounds, not from the panel size.
        Rectangle r = g.getClipBounds();

        if (square) {
            // Cuts the longer side to the shorter one and centres it. For example, a 30 by 10 clip
            // gives diff (20+1)/2 = 10, so a 10-wide square at x = 10. x is assigned, not offset.
            if (r.width > r.height) {
                int diff = r.width - r.height;
                diff = (diff + 1) / 2;
                r.width = r.height;
                r.x = diff;
            } else {
                if (r.height > r.width) {
                    int diff = r.height - r.width;
                    diff = (diff + 1) / 2;
                    r.height = r.width;
                    r.y = diff;
                }
            }

            // Shrunk by one because draw(r) covers width+1 by height+1 pixels, and the outline
            // must stay inside the filled area.
            r.width--;
            r.height--;

        }

        g.fill(r);
        if (square) {
            g.setColor(edge);

            g.draw(r);

            // A darker inner outline, then a 2 by 2 highlight near the top-left corner.
            g.setColor(new Color(0, 0, 0, 100));
            g.draw(new Rectangle(r.x + 1, r.y + 1, r.width - 2, r.height - 2));
            g.setColor(new Color(255, 255, 255, 100));
            g.draw(new Rectangle(r.x + 2, r.y + 2, 1, 1));
        } else {
            g.setColor(new Color(0, 0, 0, 100));
            g.draw(r);
            g.setColor(new Color(255, 255, 255, 100));
            g.draw(new Rectangle(r.x + 1, r.y + 1, 1, 1));
        }

    }

    public void run() {
        InfiniteLoop x = new InfiniteLoop();
        // Flips state and repaints every 750 ms. paint() uses state only when established and not
        // ok, so the colours alternate only while reconnecting.
        while (!quit) {
            x.LOOP();
            try {
                synchronized (LOCK) {
                    state = !state;
                }
                Thread.sleep(750);
            } catch (Exception x1) {
            }
            try {
                repaint();
            } catch (Exception x2) {
            }
        }

    }

}
