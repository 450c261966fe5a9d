/*
 * Builds an applet whose content pane holds one border-layout panel with five public sub-panels
 * (north, east, south, west, centre) that callers fill and can hide or show by name. Each
 * sub-panel is placed through aflip, which records its container and layout constraint in two
 * maps. flipPanel uses those maps to take a panel out and put it back in the same slot. The most
 * recently constructed instance is kept in a static field; getApplet lays out the panels lazily on
 * its first call.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.utils.Debugger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;

import javax.swing.JApplet;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import utils.swing.SafeLookAndFeel;

public class MainApplet extends JApplet implements GuiConstants, MainPanel {
    
    public boolean isFullScreenCapable() {
	return false;
    }
    
    /**
     * Public fields and matching accessor methods expose the same panel objects, so callers may
     * use either form.
     */
    public JPanel main_panel = new JPanel();
    public JPanel main_panel() {
	return main_panel;
    }
    
    public JPanel north_panel = new JPanel();
    public JPanel north_panel() {
	return north_panel;
    }
    
    public JPanel east_panel = new JPanel();
    public JPanel east_panel() {
	return east_panel;
    }
    
    public JPanel south_panel = new JPanel();
    public JPanel south_panel() {
	return south_panel;
    }
    
    public JPanel west_panel = new JPanel();
    public JPanel west_panel() {
	return west_panel;
    }
    
    public JPanel centre_panel = new JPanel();
    public JPanel centre_panel() {
	return centre_panel;
    }
    
    /**
     * Both maps are keyed by the component itself: one holds the parent container and one holds
     * the constraint string. A component added with null options has a container entry but no
     * options entry.
     */
    HashMap flip_containers = new HashMap();
    HashMap flip_options = new HashMap();
    
    static MainApplet applet = null;
    private boolean graphics_initialised = false;
    /**
     * Lays out the most recently constructed applet's panels on the first call and returns it, or
     * null when no applet exists.
     */
    public static MainApplet getApplet() {
	if (applet != null && !applet.graphics_initialised) {
	    applet.graphics_initialised = true;
	    applet.initGraphics();
	}
	return applet;
    }

    public MainApplet() {
	// Each new instance replaces the shared reference, so getApplet returns the last one built.
	applet = this;
    }
    
    private void initGraphics() {
	// Every sub-panel goes through aflip rather than a plain add, because flipPanel can only
	// restore components that aflip recorded.
	getContentPane().add(main_panel);
	main_panel.setLayout(new BorderLayout());
	aflip(main_panel, "North", north_panel);
	aflip(main_panel, "East", east_panel);
	aflip(main_panel, "South", south_panel);
	aflip(main_panel, "West", west_panel);
	aflip(main_panel, "Center",centre_panel);
    }
    
    public void init() {
	System.out.println("SimpleDesktop client applet initialising");
	try {
	    String lfname = UIManager.getSystemLookAndFeelClassName();
	    // The look-and-feel class is loaded by name through the system class loader. Any failure
	    // is printed and the current look and feel stays in place.
	    Class c = ClassLoader.getSystemClassLoader().loadClass(lfname);
	    SafeLookAndFeel.setLookAndFeel( (LookAndFeel) c.newInstance() );
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    
    public void aflip(Container box, String options, final Component item) {
	if (options == null) box.add(item);
	else {
	    Debugger.info("adding panel with options " + options);
	    box.add(options, item);
	    flip_options.put(item, options);
	}
	flip_containers.put(item, box);
    }
    
    public void flipPanel(String s, boolean on) {
	// Names match case-insensitively, and the centre panel answers to both spellings; any other
	// name only logs a warning.
	if (s.equalsIgnoreCase("North")) flipPanel(north_panel,on);
	else if (s.equalsIgnoreCase("East")) flipPanel(east_panel,on);
	else if (s.equalsIgnoreCase("West")) flipPanel(west_panel,on);
	else if (s.equalsIgnoreCase("South")) flipPanel(south_panel,on);
	else if (s.equalsIgnoreCase("Centre")||s.equalsIgnoreCase("center")) flipPanel(centre_panel,on);
	else Debugger.warning("Asked to flip unknown panel \"" + s + "\"");
    }
    
    public void flipPanel(final JPanel item, boolean on) {
	Container box = (Container)flip_containers.get(item);
	String options = (String)flip_options.get(item);
	if (box == null) {
	    Debugger.warning("Asked to flip unflippable component " + item);
	    return;
	}
	// The panel is always removed first, so a call with on true re-adds it under its recorded
	// constraint even if it was already showing.
	box.remove(item);
	if (on) {
	    if (options == null) box.add(item);
	    else box.add(options, item);
	}
	main_panel.revalidate();
	main_panel.repaint();
    }

}
