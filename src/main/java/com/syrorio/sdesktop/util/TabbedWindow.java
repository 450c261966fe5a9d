/*
 * Builds the client's main window: a single static FullFrame whose content is a BorderLayout main
 * panel with north and west areas, plus a horizontal split pane holding the centre and east
 * panels. Only the instance that finds no frame yet creates and configures it, setting bounds, a
 * size floor, icons and listeners. With tabbed sessions switched on, every instance adds its own
 * main panel as a "Session" tab on the shared static tabbed pane. flipPanel hides or shows side
 * panels, rebuilding the split pane for the east panel and restoring its width.
 * setDropDownNorthPanel moves the north panel onto the layered pane so DropDownNorthPanelThread
 * can slide it in and out. Window focus events switch the native keyboard hook's focus state on
 * Windows, and closing the window removes the hook and ends the process.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.ClientManagement;
import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.NativeEventUtil;
import com.syrorio.utils.gui.FullFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import dortanix.hidden.JWNativeAPI;

import utils.ostools.OS;
import utils.swing.ExponentialSlider;
import utils.swing.aa.AntiAliasingEnforcer;
import utils.swing.components.SHSplitPane;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.switches.Switches;

public class TabbedWindow implements GuiConstants, WindowListener, MainPanel, WindowFocusListener, NativeEventUtil.NativeEventListener {
	/**
	 * Static, so getFrame, hasFocus, setVisible and getRootPane all act on the same frame
	 * whichever instance they are called on.
	 */
	static FullFrame fullFrame;
	// fullFrame is shared and must only be made once; only the first instance initialises it.
	boolean amIniter=true;
	/**
	 * The six panels belong to each instance and are created in initGraphics.
	 */
	public JPanel main_panel;
	public JPanel north_panel;
	public JPanel east_panel;
	public JPanel south_panel;
	public JPanel west_panel;
	public JPanel centre_panel;
	public JPanel main_panel()  {return main_panel;}
	public JPanel north_panel() {return north_panel;}
	public JPanel east_panel()  {return  east_panel;}
	public JPanel south_panel() {return south_panel;}
	public JPanel west_panel()  {return  west_panel;}
	public JPanel centre_panel(){return centre_panel;}
	public void setBackColor(Color c) {
	}
	public boolean hasFocus(){return fullFrame.hasFocus();}
	public boolean isFullScreenCapable(){return fullFrame.isFullScreenCapable();}
	/**
	 * flip_containers maps each component added through aflip to its parent container;
	 * flip_options maps it to its BorderLayout constraint, but only when one was given.
	 */
	HashMap flip_containers = new HashMap();
	HashMap flip_options = new HashMap();
	private JSplitPane splitPane;
	/**
	 * Width of the east panel, measured from the split pane's right edge, saved when it is hidden;
	 * 0 means no usable width was recorded, and the default divider is kept.
	 */
	private int oldLocation;

	static{
		// Makes the frame / window / dialog borders etc.
		QuaneVikFrame.setLnf();
		// Switch on anti-aliasing for all fonts.
		AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
		System.out.println("[QuaneVikFrame] Active layout support is "+Toolkit.getDefaultToolkit().getDesktopProperty("awt.dynamicLayoutSupported"));
		// Dynamic layout makes containers lay out again while the window is being resized, not
		// only when the drag ends.
		Toolkit.getDefaultToolkit().setDynamicLayout(true);
		tabs = new JTabbedPane();
	}
	/**
	 * One tabbed pane is shared by all instances; it is created in the static block above, before
	 * any constructor runs.
	 */
	static JTabbedPane tabs;
	
	public TabbedWindow(String title)
	{
		// Only need to init this once.
		if(fullFrame!=null)amIniter=false;
		else
			fullFrame = new FullFrame(title, 2, false);
		
		// Make space for the window title bar
		if(amIniter)QuaneVikFrame.checkTitleBarHeight(fullFrame);
		
		// Enforce minimum window size:
		if(amIniter)fullFrame.addComponentListener(new ComponentAdapter()
                {
                    // Enforces a 100 by 100 minimum one side at a time. For example, a resize to
                    // 80x300 becomes 100x300; the height check then reads the corrected width.
                    public void componentResized(ComponentEvent e) {
                        JFrame tmp = (JFrame)(e.getSource());
                        if (tmp.getWidth()<100) tmp.setSize(100, tmp.getHeight());
                        if (tmp.getHeight()<100) tmp.setSize(tmp.getWidth(), 100);
                    }
                }
		);
		// Both calls depend on amIniter, which the code above has already settled.
		initGraphics();
		initEventHandling();
	}

	@SuppressWarnings("unchecked")
	public static void setImageListUsingReflection(JFrame w)
	{
		// On macOS no icon is set at all.
		if (OS.isMacOS()) return;
		String version = System.getProperty("java.version");
		if((version.startsWith("1.4"))||(version.startsWith("1.5"))){}else
		{
			// Java 1.6 and later: set the whole icon list
			try{
				// Collects up to four logos, largest first, skipping any size the branding does
				// not supply.
				ArrayList<Image> icons = new ArrayList<Image>();
				if (ClientBranding.get().getLogo256(ClientManagement.isQuaneVik())!=null)icons.add(ClientBranding.get().getLogo256(ClientManagement.isQuaneVik()).getImage());
				if (ClientBranding.get().getLogo48(ClientManagement.isQuaneVik())!=null)icons.add(ClientBranding.get().getLogo48(ClientManagement.isQuaneVik()).getImage());
				if (ClientBranding.get().getLogo32(ClientManagement.isQuaneVik())!=null)icons.add(ClientBranding.get().getLogo32(ClientManagement.isQuaneVik()).getImage());
				if (ClientBranding.get().getLogo16(ClientManagement.isQuaneVik())!=null)icons.add(ClientBranding.get().getLogo16(ClientManagement.isQuaneVik()).getImage());
				StringBuffer buffer = new StringBuffer();
				buffer.append("[MainWindow][!5] Setting icons to ");
				for (int i = 0; i < icons.size(); i++) {
					Image image = icons.get(i);
					if (image != null) {
						int width = image.getWidth(null);
						int height = image.getHeight(null);
						buffer.append(i).append(":").append(width).append("x").append(height).append(" ");
					}
				}
				System.out.println(buffer);
				// Looked up by reflection because Window.setIconImages only exists from Java 6. On
				// success the method returns, and any Throwable falls through to the single-icon
				// path below.
				Method method = Window.class.getMethod("setIconImages", new Class[]{List.class});
				method.invoke(w, new Object[]{icons});
				return;
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
		// Fallback for java 1.4 / 1.5 or when setting the icon list failed: set a single icon
		try{
			// Windows XP and 2003 get the 32-pixel logo, all others the 256-pixel one. A missing
			// logo throws here and is only printed.
			if (OS.isWindowsXpOr2003()){
				System.out.println("[MainWindow][5] Setting icons to 32x32");
				w.setIconImage(ClientBranding.get().getLogo32(ClientManagement.isQuaneVik()).getImage());
			}else{
				System.out.println("[MainWindow][5] Setting icons to 256x256");
				w.setIconImage(ClientBranding.get().getLogo256(ClientManagement.isQuaneVik()).getImage());
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	public FullFrame getFrame() {
		return fullFrame;
	}

	private void initGraphics()
	{
		main_panel = new JPanel();
		north_panel = new JPanel();
		east_panel = new JPanel();
		south_panel = new JPanel();
		west_panel = new JPanel();
		centre_panel = new JPanel();
		
		// Only the initialising instance sets up the shared frame
		if(amIniter){
			// Starts at 10,10 with a 900x600 size, each value scaled by the look and feel.
			fullFrame.setBounds(QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(900), QuaneVikLookAndFeel.scale(600));
			// The frame holds either the shared tab pane or the first instance's main panel,
			// depending on the switch.
			if(Switches.SH_tabbedSessions) fullFrame.getContentPane().add(tabs); else fullFrame.getContentPane().add(main_panel);
		}
		
		if(Switches.SH_tabbedSessions) tabs.addTab("Session", main_panel);
		
		if(amIniter)setImageListUsingReflection(fullFrame);
		main_panel.setLayout(new BorderLayout(0, 0));
		aflip(main_panel, "North", north_panel);
		aflip(main_panel, "West", west_panel);
		// The split pane is rebuilt whenever the east panel is shown again (see flipPanel).
		splitPane = new SHSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setLeftComponent(centre_panel);
		splitPane.setRightComponent(east_panel);
		splitPane.setOneTouchExpandable(false);
		// A resize weight of 1.0 gives all extra width to the centre panel, so the east panel
		// keeps its width as the window grows.
		splitPane.setResizeWeight(1.0);
		splitPane.setBorder(null);
		// The centre and east panels reach the main panel only through the split pane, until
		// flipPanel hides the east panel.
		aflip(main_panel, "Center", splitPane);
	}

	/**
	 * The centre panel is never flipped; the east panel goes through flipPanel's split-pane path.
	 */
	public void flipAllButCenter(boolean flipState) {
		flipPanel(this.north_panel, flipState);
		flipPanel(this.east_panel,	flipState);
		flipPanel(this.south_panel, flipState);
		flipPanel(this.west_panel, 	flipState);
	}
	
	private void initEventHandling() {
		// Listeners go only on the frame's first owner, so closing and focus are handled once
		// however many instances exist.
		if(amIniter){
			fullFrame.addWindowListener(this);
			fullFrame.addWindowFocusListener(this);
		}
	}

	/**
	 * Adds with or without a constraint and records the parent, plus the constraint when given.
	 */
	public void aflip(Container box, String options, Component item) {
		if (options == null) {
			box.add(item);
		} else {
			Debugger.info("adding panel with options "+options);
			box.add(item, options);
			flip_options.put(item, options);
		}
		flip_containers.put(item, box);
	}

	public void flipPanel(JPanel item, boolean on) {
		if (item.equals(east_panel)) {
			// Remember the width of the east panel so the divider can be put
			// back in the same place when the panel is shown again.
			if (!on) {// we are removing the split pane by hiding east_panel
				// Needs a laid-out split pane; if the divider or width is still 0, nothing usable
				// is stored and 0 is kept.
				if (splitPane.getDividerLocation() > 0 && splitPane.getWidth() > 0) {
					oldLocation = splitPane.getWidth() - splitPane.getDividerLocation();
				} else {
					oldLocation = 0;
				}
				// Empties the old split pane, then puts the centre panel directly in the main
				// panel's centre.
				splitPane.removeAll();
				main_panel.remove(splitPane);
				main_panel.add(centre_panel, BorderLayout.CENTER);
			} else {// we are adding the split pane by showing east_panel
				// Removing both covers either current state before the new split pane is added.
				main_panel.remove(centre_panel);
				main_panel.remove(splitPane);
				// A new split pane is built on every show, and the field is replaced so a later
				// hide measures and removes this one.
				splitPane = new SHSplitPane(JSplitPane.HORIZONTAL_SPLIT);
				splitPane.setLeftComponent(centre_panel);
				splitPane.setRightComponent(east_panel);
				splitPane.setOneTouchExpandable(false);
				splitPane.setResizeWeight(1.0);
				splitPane.setBorder(null);
				if (oldLocation > 0) {
					// Keeps the east width unchanged. For example, a centre area 1000 wide with 200
					// stored puts the divider at 800.
					splitPane.setDividerLocation(centre_panel.getWidth() - oldLocation);
				}
				main_panel.add(splitPane, BorderLayout.CENTER);

			}
		} else {
			item.setVisible(on);
		}
		// Both branches change the component tree or visibility, so the layout is redone and the
		// panel repainted every time.
		main_panel.revalidate();
		main_panel.repaint();
	}

	public void crash() throws Throwable
	{
		flipPanel(null, true);
		flipPanel(null, false);
		flipPanel(new JPanel(), true);
		flipPanel(new JPanel(), false);
	}

	@Override
	public void windowActivated(WindowEvent e)	{}
	@Override
	public void windowClosed(WindowEvent e)		{}
	@Override
	public void windowClosing(WindowEvent e){
		// remove the native keyboard hook before exiting
		if(utils.ostools.OS.isWindows() && JWNativeAPI.getInstance()!=null){
			System.out.println("[MainWindow] Uninstalling Keyboard Hook.");
			JWNativeAPI.getInstance().uninstallHook();
		}
		Debugger.warning("Window closed");
		// Ends the whole JVM, whichever window or session triggered it.
		System.exit(0);
	}
	@Override
	public void windowDeactivated(WindowEvent e){}
	@Override
	public void windowDeiconified(WindowEvent e){}
	@Override
	public void windowIconified(WindowEvent e)	{}
	@Override
	public void windowOpened(WindowEvent e)		{}

	@Override
	public void windowGainedFocus(WindowEvent e){
		// Delegates to a private method so session events can reuse the same path.
		windowGainedFocus();
	}
	private void windowGainedFocus(){
		if(utils.ostools.OS.isWindows() && JWNativeAPI.getInstance()!=null){
			System.out.println("[MainWindow] Enabling Keyboard Hook [Gained Focus].");
			// Tells the native hook the UI has focus; this only happens on Windows and when the
			// native API has an instance.
			JWNativeAPI.getInstance().setUIHasFocus(true);
		}
	}
	@Override
	public void windowLostFocus(WindowEvent e){
		windowLostFocus();
	}
	private void windowLostFocus(){
		if(utils.ostools.OS.isWindows() && JWNativeAPI.getInstance()!=null){
			System.out.println("[MainWindow] Disabling Keyboard Hook [Lost Focus].");
			JWNativeAPI.getInstance().setUIHasFocus(false);
		}
	}
	/**
	 * Shows or hides the shared frame, not just this instance's panels.
	 */
	public void setVisible(boolean b){
		fullFrame.setVisible(b);
	}
	
	public static void main(final String args[]) throws InterruptedException
	{
		TabbedWindow g = new TabbedWindow("Hello"); 
		g.centre_panel.setBorder(SHBorderFactory.createLineBorder(Color.red));
		g.north_panel.setBorder(SHBorderFactory.createLineBorder(Color.blue));
		g.east_panel.setBorder(SHBorderFactory.createLineBorder(Color.green));
		g.west_panel.setBorder(SHBorderFactory.createLineBorder(Color.CYAN));
		g.north_panel.setPreferredSize(QuaneVikLookAndFeel.scale(new Dimension(100,50)));
		JPanel redBlob = new JPanel();
		redBlob.setBackground(Color.red);
		redBlob.setBorder(SHBorderFactory.createLineBorder(Color.BLACK));
		g.east_panel().setLayout(new GridLayout(1,1));
		g.east_panel().add(redBlob);
		g.setVisible(true);
	}
	@Override
	public void sessionDeactivated() {
		// A deactivated session is treated like a focus loss, switching the hook's focus state
		// off.
		windowLostFocus();
	}
	@Override
	public void sessionActivated() {
	}
	@Override
	public void powerOrLogoff() {
	}
	@Override
	public void willSleep() {
		
	}
	@Override
	public void didWake() {
		
	}
	/**
	 * isCurrentlyDroppedDown tracks whether the north panel has been slid down; setToDropDown
	 * tracks whether it currently sits on the layered pane.
	 */
	boolean isCurrentlyDroppedDown = false;
	boolean setToDropDown = false;

	public void dropDownNorthPanel(boolean down) 
	{
		// Repeated requests for the current state are ignored. The flag is set before the thread
		// starts, so a quick second call sees the new state.
		if (down && isCurrentlyDroppedDown) return;
		if (!down && !isCurrentlyDroppedDown) return;
		isCurrentlyDroppedDown = down;
		new DropDownNorthPanelThread(down).start();
	}

	public JRootPane getRootPane() {
		return fullFrame.getRootPane();
	}

	public void setDropDownNorthPanel(boolean dropDown)
		{
			JLayeredPane pane = getRootPane().getLayeredPane();
			// Does nothing if the panel is already in the requested mode.
			if (dropDown == setToDropDown) return;
			setToDropDown = dropDown;
			if (dropDown)
			{
				// Reset so that the next dropDownNorthPanel(true) is not ignored and actually
				// slides the panel in.
				isCurrentlyDroppedDown = false;
				// move the north panel from the main panel onto the layered pane, hidden above the top edge
				main_panel.remove(north_panel);
				final Dimension northPanelSize = north_panel.getPreferredSize();
				// Placed at x 100 with y equal to minus its height, so it sits just above the top
				// edge; for example, a 50-high panel goes to y -50.
				north_panel.setBounds(100, -northPanelSize.height, northPanelSize.width, northPanelSize.height);
				north_panel.setSize(northPanelSize);
				// The palette layer sits above the default layer, so the panel overlays the main
				// content instead of pushing it down.
				pane.add(north_panel, JLayeredPane.PALETTE_LAYER);
				// relayout the main panel now that the north panel has been taken out
				main_panel.invalidate();
				main_panel.revalidate();
			}
			else
			{
				pane.remove(north_panel);
				// Back in the BorderLayout north slot, where layout again sets its bounds.
				main_panel.add(BorderLayout.NORTH, north_panel);
				// relayout the main panel now that the north panel is back in it
				main_panel.invalidate();
				main_panel.revalidate();
			}
		}
	public void setFullScreen(boolean isFullScreen) {
		// Mode 0 is passed for full screen; otherwise 2, the same mode the frame is created with.
		if(isFullScreen)
			fullFrame.setMode(0);
		else
			fullFrame.setMode(2);
	}
	// a thread that slides the north panel down into view, centred horizontally, or back up out of view
	class DropDownNorthPanelThread extends Thread
	{
		/**
		 * True to slide the panel into view, false to slide it back up.
		 */
		private boolean down;
		public DropDownNorthPanelThread(boolean down)
		{
			this.down = down;
		}
		public void run()
		{
			// One Rectangle is reused and changed on each step; its width and height stay as they
			// were read here.
			Rectangle bounds = north_panel.getBounds();
			int mainPanelWidth = main_panel.getWidth();
			// Centres the panel: a main panel 900 wide with a 300-wide north panel gives x 300; a
			// north panel wider than the main panel gives 0.
			int northPanelX = Math.max((mainPanelWidth - north_panel.getWidth())/2, 0 );
			if (down)
			{
				ExponentialSlider ex = new ExponentialSlider(north_panel.getHeight(), 250, 2, true);
				for (int i = 0;i<ex.getPositionCount(); ++i)
				{
					try
					{
						// Sleeps between steps; an interrupt is only printed and the animation
						// goes on.
						Thread.sleep(ex.get25fpsSleep());
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					bounds.x = northPanelX;
					// For a 50-high panel at slider position p, y is p minus 50, so the panel
					// comes down as p grows and reaches the top edge when p equals 50.
					bounds.y = -bounds.height + ex.getPositionForStepRounded(i);
					north_panel.setBounds(bounds);
				}
			}
			else
			{
				ExponentialSlider ex = new ExponentialSlider(north_panel.getHeight(), 250, 2, true);
				for (int i = 0;i<ex.getPositionCount(); ++i)
				{
					try
					{
						Thread.sleep(ex.get25fpsSleep());
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					bounds.x = northPanelX;
					// Moves upward from y 0 as p grows, ending above the edge once p reaches the
					// panel height.
					bounds.y = 0- ex.getPositionForStepRounded(i);
					north_panel.setBounds(bounds);
				}
			}
		}
	}
}
