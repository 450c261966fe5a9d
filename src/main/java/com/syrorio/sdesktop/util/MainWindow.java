/*
 * Builds the desktop client's main frame, a border-layout panel with five public sub-panels in
 * which the centre and east panels share a horizontal split pane in the Center slot. Hiding the
 * east panel tears the split pane down and puts the centre panel straight into Center; showing it
 * builds a fresh split pane and restores the east panel's remembered width. Other panels are
 * hidden and shown only through their visibility flag. The north panel can also be moved into the
 * root pane's palette layer, where a background thread slides it in or out from above the top
 * edge. The frame also acts as window and session listener, passing focus changes to a native
 * keyboard hook on Windows.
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
import javax.swing.JSplitPane;

import dortanix.hidden.JWNativeAPI;

import utils.ostools.OS;
import utils.swing.ExponentialSlider;
import utils.swing.aa.AntiAliasingEnforcer;
import utils.swing.components.SHSplitPane;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * This class is used to hold other items in a borderLayout. The components in the
 * borderLayout are NORTH, EAST, SOUTH, WEST and CENTRE; the centre and east panels
 * share a split pane.
*/

public class MainWindow extends FullFrame 
					implements GuiConstants, WindowListener, 	MainPanel, WindowFocusListener, NativeEventUtil.NativeEventListener {

	public void setBackColor( Color c ) {
		//doesnot do anything. FullFrame.setBackColor( c ) does.
	}
    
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
     * Filled by aflip with each component's parent and constraint; this class's flipPanel does not
     * read them.
     */
    HashMap flip_containers = new HashMap();
    HashMap flip_options = new HashMap();
    
    public MainWindow(String title) {
		// The constructor passes the same mode number that setFullScreen(false) later passes to
		// setMode.
		super(title, 2, false);

		QuaneVikFrame.checkTitleBarHeight(this);
		// keep the window at least 100x100
		this.addComponentListener( new ComponentAdapter() {
			// Each dimension is clamped separately. For example, a resize to 50x40 first becomes
			// 100x40, and the second check then makes it 100x100.
			public void componentResized(ComponentEvent e) {
				JFrame tmp = (JFrame) e.getSource();
				if( tmp.getWidth() < 100 ) {
					tmp.setSize( 100, tmp.getHeight() );
				}
				if( tmp.getHeight() < 100 ) {
					tmp.setSize( tmp.getWidth(), 100 );
				}
			}
		});

		initGraphics();
		initEventHandling();
    }
    
    /** Sets the icon list, using reflection - stops Java1.4 and Java1.5 complaining. */
    public static void setImageListUsingReflection(JFrame w) {
    	// On macOS no icon is set at all.
    	if (OS.isMacOS()) return;
    	String version = System.getProperty("java.version");
    	if ( ! (version.startsWith("1.4") || version.startsWith("1.5"))) {
    		try {
	    		//Java 1.6 and up, we set a list of icons, use the Window.setIconImages(List<? extends Image>) method
	    		ArrayList<Image> icons = new ArrayList<Image>();
	    		// Icons are collected largest first (256, 48, 32, 16), and any size the branding
	    		// returns as null is skipped.
	    		if (ClientBranding.get().getLogo256(ClientManagement.isQuaneVik()) != null) icons.add(ClientBranding.get().getLogo256(ClientManagement.isQuaneVik()).getImage());
	    		if (ClientBranding.get().getLogo48(ClientManagement.isQuaneVik()) != null) icons.add(ClientBranding.get().getLogo48(ClientManagement.isQuaneVik()).getImage());
	    		if (ClientBranding.get().getLogo32(ClientManagement.isQuaneVik()) != null) icons.add(ClientBranding.get().getLogo32(ClientManagement.isQuaneVik()).getImage());
	    		if (ClientBranding.get().getLogo16(ClientManagement.isQuaneVik()) != null) icons.add(ClientBranding.get().getLogo16(ClientManagement.isQuaneVik()).getImage());
	    		StringBuffer buffer = new StringBuffer();
	    		buffer.append("[MainWindow][!5] Setting icons to ");
	    		for (int i=0; i<icons.size(); i++) {
	    			Image image = icons.get(i);
	    			if (image != null) {
	    				// Image.getWidth(null) and getHeight(null) give -1 while the size is not
	    				// yet known, so the log line can show -1x-1.
	    				int width = image.getWidth(null), height = image.getHeight(null);
	    				buffer.append(i).append(":").append(width).append("x").append(height).append(" ");
	    			}
	    		}
	    		System.out.println(buffer);
	    		// setIconImages is looked up reflectively, so on runtimes that lack it the call
	    		// throws and control falls through to the single-icon branch below.
	    		Method method = Window.class.getMethod("setIconImages", List.class);
	    		method.invoke(w, icons);
	    		return;
    		} catch (Throwable t) {
    			//continue to below to try Java 1.5 method
    			t.printStackTrace();
    		}
    	}
    	//Java 1.5 and below, we just set a single icon, using the Window.setIconImage(Image) method
    	try {
    		// Windows XP and 2003 get the 32-pixel logo and all other systems get the 256-pixel
    		// one. A missing logo throws there, and the exception is only printed.
    		if (OS.isWindowsXpOr2003()) {
    			System.out.println("[MainWindow][5] Setting icons to 32x32");
    			w.setIconImage( ClientBranding.get().getLogo32(ClientManagement.isQuaneVik()).getImage() );
    		} else {
    			System.out.println("[MainWindow][5] Setting icons to 256x256");
    			w.setIconImage( ClientBranding.get().getLogo256(ClientManagement.isQuaneVik()).getImage() );
    		}
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
    }
    
	private void initGraphics() {
		// The initial bounds are 10,10 with size 900x600, each passed through the look-and-feel
		// scaling.
		setBounds(QuaneVikLookAndFeel.scale(10),QuaneVikLookAndFeel.scale(10),QuaneVikLookAndFeel.scale(900),QuaneVikLookAndFeel.scale(600));
		getContentPane().add(main_panel);
		
		// Attempt to use Java 1.6 code selectively, fallback to Java 1.5 if it is not present.
		setImageListUsingReflection(this);
	
		main_panel.setLayout(new BorderLayout(0,0));

		aflip(main_panel, "North", north_panel);
		aflip(main_panel, "West", west_panel);
		// A resize weight of 1.0 gives all extra width to the left (centre) side, so the east
		// panel keeps its width when the frame grows. The south panel is never added here, so
		// flipping it only changes its visibility flag.
		splitPane = new SHSplitPane(SHSplitPane.HORIZONTAL_SPLIT);
		splitPane.setLeftComponent(centre_panel);
		splitPane.setRightComponent(east_panel);
		splitPane.setOneTouchExpandable(false);
		splitPane.setResizeWeight(1.0D);
		splitPane.setBorder(null);
		aflip(main_panel, "Center", splitPane);

	}

	public void flipAllButCenter( boolean flipState ) {
		flipPanel(north_panel, flipState);
		flipPanel(east_panel, flipState);
		flipPanel(south_panel, flipState);
		flipPanel(west_panel, flipState);
	}

	private void initEventHandling() {
		addWindowListener(this);
		addWindowFocusListener(this);
	}
    
    public void aflip(Container box, String options, final Component item) {
		if (options == null) box.add(item);
		else {
			Debugger.info("adding panel with options " + options);
			box.add(item, options);
			flip_options.put(item, options);
		}
		flip_containers.put(item, box);
    }
    
    private JSplitPane splitPane;
    private int oldLocation;
    
    public void flipPanel( final JPanel item, boolean on ) {
		// The east panel is compared by identity through equals, so a null item throws
		// NullPointerException here.
		if (item.equals(east_panel)) {
			
			if (on == false) {
				if (splitPane.getDividerLocation() > 0 && splitPane.getWidth() > 0) {
					// The east panel's width is stored, measured from the right edge. For example,
					// a split width of 900 with the divider at 650 stores 250; restoring into a
					// 1000-wide centre area then places the divider at 750.
					oldLocation = splitPane.getWidth() - splitPane.getDividerLocation();
				} else {
					oldLocation = 0;
				}
				
				// removeAll takes both panels out of the split pane before the centre panel is
				// moved directly into the Center slot.
				splitPane.removeAll();
				main_panel.remove(splitPane);			
				
				main_panel.add(centre_panel, "Center");
				
			} else if (on == true) {
				main_panel.remove(centre_panel);
				main_panel.remove(splitPane);
				// A new split pane is built with the same settings as in initGraphics rather than
				// reusing the old one.
				splitPane = new SHSplitPane(SHSplitPane.HORIZONTAL_SPLIT);
				splitPane.setLeftComponent(centre_panel);
				splitPane.setRightComponent(east_panel);
				splitPane.setOneTouchExpandable(false);
				splitPane.setResizeWeight(1.0D);
				splitPane.setBorder(null);
				
				if (oldLocation > 0) {
					// The centre panel still fills the whole Center slot at this point, so its
					// width stands for the available width. When no width was stored, the divider
					// is left at its default position.
					splitPane.setDividerLocation(centre_panel.getWidth()-oldLocation);
				}
				
				main_panel.add(splitPane, "Center");
			}
		} else {
			// Panels other than east stay in the layout and only have their visibility switched.
			item.setVisible( on );
		}

		main_panel.revalidate();
		main_panel.repaint();
    }

    public void crash() throws Throwable {
    	// The null argument throws NullPointerException from flipPanel, which propagates out of
    	// this method, so the later calls are not reached.
    	flipPanel( (JPanel) null, true );
    	flipPanel( (JPanel) null, false );
    	flipPanel( new JPanel(), true );
    	flipPanel( new JPanel(), false );
    }

	public void windowActivated(WindowEvent e) { }
	public void windowClosed(WindowEvent e) {
	}
	
	public void windowClosing(WindowEvent e) {
		// On Windows the native keyboard hook is removed before System.exit ends the process.
		if ( OS.isWindows() && JWNativeAPI.getInstance() != null) {
			System.out.println("[MainWindow] Uninstalling Keyboard Hook.");
			JWNativeAPI.getInstance().uninstallHook();
		}
		Debugger.warning("Window closed");
		System.exit(0);
	}
	
	public void windowDeactivated(WindowEvent e) {
	}
	public void windowDeiconified(WindowEvent e) {
		
	}
	public void windowIconified(WindowEvent e) {
		
	}
	public void windowOpened(WindowEvent e) {
		
	}

	public void windowGainedFocus(WindowEvent e) {
		// The private overload is shared with sessionDeactivated, so losing the session and losing
		// window focus have the same effect.
		windowGainedFocus();
	}

	/**
	 * Enables the keyboard hook on Windows.
	 */
	private void windowGainedFocus() {
		if ( OS.isWindows() && JWNativeAPI.getInstance() != null) {
			System.out.println("[MainWindow] Enabling Keyboard Hook [Gained Focus].");
			JWNativeAPI.getInstance().setUIHasFocus(true);
		}
	}
	
	
	public void windowLostFocus(WindowEvent e) {
		windowLostFocus();   
	}

	/**
	 * Disables the keyboard hook on Windows.
	 */
	private void windowLostFocus() {
		if ( OS.isWindows() && JWNativeAPI.getInstance() != null) {
			System.out.println("[MainWindow] Disabling Keyboard Hook [Lost Focus].");
			JWNativeAPI.getInstance().setUIHasFocus(false);
		}
	}

	public static void main(String args[]) throws InterruptedException {
		// The demo gives each panel a coloured border and puts a filled panel into the east side
		// so the split pane has visible content on both sides.
		MainWindow window = new MainWindow("Hello");
		window.centre_panel.setBorder( SHBorderFactory.createLineBorder( Color.red ) );
		window.north_panel.setBorder( SHBorderFactory.createLineBorder( Color.blue ) );
		window.east_panel.setBorder( SHBorderFactory.createLineBorder( Color.green ) );
		window.west_panel.setBorder( SHBorderFactory.createLineBorder( Color.CYAN ) );

		window.north_panel.setPreferredSize( QuaneVikLookAndFeel.scale ( new Dimension( 100, 50 ) ) );
		JPanel redBlob = new JPanel();
		redBlob.setBackground( Color.red);
		redBlob.setBorder( SHBorderFactory.createLineBorder( Color.BLACK ) );
		window.east_panel().setLayout( new GridLayout (1,1) );
		window.east_panel().add( redBlob );
		window.setVisible( true );
    }

	public void sessionDeactivated() {
		// A deactivated session is treated as lost focus, telling the native layer the UI no
		// longer has focus. Activation does nothing, and the hook is re-enabled only when the
		// window regains focus.
		windowLostFocus();
	}

	public void sessionActivated() {
	}

	/**
	 * A power or logoff event has occurred.
	 */
	public void powerOrLogoff() {
		/**
		 * Don't do anything here.
		 */
	}

	public void willSleep() {
		/**
		 * Don't do anything here.
		 */
	}

	public void didWake() {
		/**
		 * Don't do anything here.
		 */
	}
	
	   static {
		// Runs once when the class loads, before any frame is built, so the look and feel and font
		// antialiasing are in place for every MainWindow. Enabling dynamic layout makes the
		// content lay itself out again while a resize is in progress.
		QuaneVikFrame.setLnf();
		AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
		System.out.println("[QuaneVikFrame] Active layout support is "+Toolkit.getDefaultToolkit().getDesktopProperty("awt.dynamicLayoutSupported"));
		Toolkit.getDefaultToolkit().setDynamicLayout(true);
	}

	/**
	 * isCurrentlyDroppedDown is the requested slide position of the north panel; setToDropDown
	 * records whether the panel lives in the layered pane.
	 */
	boolean isCurrentlyDroppedDown = false;
	boolean setToDropDown = false;
	/**
	 * Drop down or raise the top bar.
	 */
	public void dropDownNorthPanel( boolean down ) {
		// Repeating the current direction does nothing. The flag changes before the thread starts,
		// so it shows the target position rather than where the animation has reached.
		if( down && isCurrentlyDroppedDown ) return;
		if( (!down) && ( ! isCurrentlyDroppedDown )) return; 

		isCurrentlyDroppedDown = down;
		new DropDownNorthPanelThread( down ).start();
	}

	/**
	 * Moves the north panel between the main panel and the palette layer of the layered pane.
	 */
	public void setDropDownNorthPanel( boolean dropDown ) {

		JLayeredPane pane = getRootPane().getLayeredPane();
		if( dropDown == setToDropDown ) {
			//already the panel is like that
			return;
		}
		setToDropDown = dropDown;
		if( dropDown ) {
			// The panel is placed above the top edge at y = -height, so it starts hidden and the
			// drop-down flag is reset to match.
			isCurrentlyDroppedDown = false;
			//remove panel from the central area
			main_panel.remove( north_panel );

			//place the panel at the top offscreen
			Dimension northPanelSize = north_panel.getPreferredSize();
			north_panel.setBounds(
			/* At X */ 100, 
			/* At Y */ -northPanelSize.height, 
			/* With width */ northPanelSize.width, 
			/* And height */ northPanelSize.height
			);
			north_panel.setSize( northPanelSize );

			//place the panel in the other layer
			pane.add( north_panel, JLayeredPane.PALETTE_LAYER );
			main_panel.invalidate();
			main_panel.revalidate();
		} else {
			// remove it from other layer
			pane.remove( north_panel );

			//add it to the main layer
			main_panel.add( "North", north_panel );
			main_panel.invalidate();
			main_panel.revalidate();
		}
	}

	class DropDownNorthPanelThread extends Thread {

		private boolean down;

		public DropDownNorthPanelThread( boolean down ) {
			this.down = down;
		}

		public void run() {
			Rectangle bounds = north_panel.getBounds();
			int mainPanelWidth = main_panel.getWidth();
			// The panel is centred and clamped at 0. For example, a 900-wide main panel with a
			// 500-wide north panel gives x = 200.
			int northPanelX = Math.max( ( mainPanelWidth - north_panel.getWidth() )/2, 0 );
			if( down ) {

				ExponentialSlider ex = new ExponentialSlider( north_panel.getHeight(), 250 , 2, true );
				for( int i = 0; i < ex.getPositionCount(); i++ ) {
					try { 
						// An interrupted sleep is only printed, and the loop carries on to the
						// next step.
						Thread.sleep( ex.get25fpsSleep() ); 
					} 
					catch ( InterruptedException e ) {
						e.printStackTrace();
					}

					bounds.x = northPanelX;
					// Sliding down, y starts at -height and rises by the slider position, so the
					// panel's top reaches 0 when the position equals its height.
					bounds.y = -bounds.height + ex.getPositionForStepRounded( i );
					north_panel.setBounds( bounds );
				}
			} else {

				ExponentialSlider ex = new ExponentialSlider( north_panel.getHeight(), 250 , 2, true );

				for( int i = 0; i < ex.getPositionCount(); i++ ) {
					try { 
						Thread.sleep( ex.get25fpsSleep() ); 
					} 
					catch ( InterruptedException e ) {
						e.printStackTrace();
					}

					bounds.x = northPanelX;
					// Sliding up, y is the negated slider position, moving the panel above the top
					// edge.
					bounds.y = 0 - ex.getPositionForStepRounded( i );
					north_panel.setBounds( bounds );
				}
			}
		}
		
	}
	
	public void setFullScreen( boolean isFullScreen ) { 
		// Mode 0 is used for full screen, and the constructor's mode 2 is used otherwise.
		if( isFullScreen ) setMode( 0 );
		else setMode( 2 );
	}
}
