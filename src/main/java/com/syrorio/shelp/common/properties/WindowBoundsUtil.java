package com.syrorio.shelp.common.properties;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * Utility to handle the specs for getting desired window bounds. 
 * 
 */
public class WindowBoundsUtil {
	
	/**
	 * The type of information we might want to get from preferences
	 */
	public static class DesiredWindowBounds {
		/**
		 * At most one mode applies. Precedence is isMaximized, then targetBounds, then targetSize,
		 * in toString, applyToWindow and the string form.
		 */
		private boolean isMaximized;
		private Rectangle targetBounds;
		private Dimension targetSize;
		
		public DesiredWindowBounds() {
			isMaximized = false;
			targetBounds = null;
			targetSize = null;
		}
		
		/**
		 * Two nulls count as equal; one null and one non-null do not.
		 */
		private boolean safeEquals(Object o1, Object o2) {
			if (o1 == null && o2 == null)
				return true;
			if (o1 != null && o2 != null)
				return o1.equals(o2);
			return false;
		}
		
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof DesiredWindowBounds))
				return false;
			
			DesiredWindowBounds bounds = (DesiredWindowBounds)o;
			
			
			return (bounds.isMaximized == isMaximized) &&
				   safeEquals(bounds.targetBounds, targetBounds) &&
				   safeEquals(bounds.targetSize, targetSize);
		}
		
		public String toString() {
			if (isMaximized)
				return "DesiredWindowBounds (1): Maximized";
			if (targetBounds != null)
				return "DesiredWindowBounds (2): " + targetBounds;
			return "DesiredWindowBounds (3): " + targetSize;
		}
		
		public void applyToWindow(JFrame frame) {

			if (isMaximized){
				frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			} else if (targetBounds != null) {
				frame.setBounds(targetBounds);
			} else {
				if (targetSize != null) {
					frame.setSize(targetSize);
				}
				// Centred whether or not a size was set. With no size, the frame keeps its current
				// size.
				frame.setLocationRelativeTo(null); // centre window
			}
		
		}
		
		/**
		 * Get the string representation of this desired bounds object.
		 */
		public String getStringRepresentation() {
			// Maximised is encoded as "-1,-1,-1,-1", size only as "-1,-1,w,h", and full bounds as
			// "x,y,w,h". Returns null when nothing is set.
			if (isMaximized) {
		        return "-1,-1,-1,-1";
			} else if (targetBounds != null) {
				return targetBounds.x + "," + targetBounds.y + "," + targetBounds.width + "," + targetBounds.height;
			} else if (targetSize != null) {
				return "-1,-1," + targetSize.width + "," + targetSize.height;
			}
			
			return null;
		}
		
		/**
		 * Inverse of getStringRepresentation. Unlike getPreviousWindowSize, bad input throws
		 * NumberFormatException or ArrayIndexOutOfBoundsException. Bounds with x and y both -1 are
		 * read as size only, so a window placed at (-1,-1) loses its position.
		 */
		public static DesiredWindowBounds fromStringRepresentation(String rep) {
			if (rep == null)
				return null;
			
			DesiredWindowBounds windowBounds = new DesiredWindowBounds();
			
			//parse the string
	        String[] bounds = rep.split("\\,");
	        Rectangle size = new Rectangle(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]), Integer.parseInt(bounds[2]), Integer.parseInt(bounds[3]));
	        
	        //apply the string

	        if (size.x == -1 && size.y == -1 && size.width == -1 && size.height == -1) {
	        	windowBounds.isMaximized = true;
	        } else if (size.x == -1 && size.y == -1) {
	        	windowBounds.targetSize = new Dimension(size.width, size.height);
	        } else {
	            windowBounds.targetBounds = size;
	        }
	        
	        return windowBounds;
		}
	}
	
	/**
	 * Get the standard desired window bounds icluding the above specifications
	 */
	public static DesiredWindowBounds getDesiredWindowBounds() {
		//preferred window size
		String windowSizeOption = TechProperties.INSTANCE.getProp(TechProperties.PROP_WINDOW_SIZE);
		// A missing or non-numeric setting yields null (no sizing), not option 0.
		int option = 0;
		System.out.println("[WindowBoundsUtil] Window size option is " + windowSizeOption);

	    try {
	        option = Integer.parseInt(windowSizeOption);
	    } catch (Throwable t) {
	        //invalid value, ignore
	        windowSizeOption = null;
	    }
	    
	    
	    if (windowSizeOption != null) {
	    	DesiredWindowBounds bounds = new DesiredWindowBounds();
	    	
	    	///create the type of bounds we would like to have
	    	
	        switch (option) {
	        case 0:
	            //make it maximised :)
	        	bounds.isMaximized = true;
	            break;
	        case 1:
	            //this is the largest option
	        	bounds.targetSize = getWindowSizeAsPercentageOfScreen(0.8);
	            break;
	        case 2:
	        	bounds.targetSize = getWindowSizeAsPercentageOfScreen(0.7);
	            break;
	        case 3:
	        	bounds.targetSize = getWindowSizeAsPercentageOfScreen(0.6);
	            break;
	        case 4:
	        	bounds.targetSize = getWindowSizeAsPercentageOfScreen(0.5);
	            break;
	        case 5:
	            //use the size only option
		        Rectangle previousSize = SessionProperties.getPreviousWindowSize( SessionProperties.INSTANCE.getMyProperties() );
		        System.out.println("[WindowBoundsUtil] Previous size is " + previousSize);
		        if (previousSize != null) {
		        	bounds.targetSize = new Dimension(previousSize.width, previousSize.height); 
		        }
	            break;
	        case 6:
	            //use position/size option
		        Rectangle previousSize_2 = SessionProperties.getPreviousWindowSize( SessionProperties.INSTANCE.getMyProperties() );
		        System.out.println("[WindowBoundsUtil] Previous size is " + previousSize_2);
		        if (previousSize_2 != null) {
		        	bounds.targetBounds = previousSize_2;
		        }
	            break;
	        }	        
	        
	        return bounds;
	    }
	    
	    return null; //do not apply any sizing
	}
	
	/**
	 * Remembers the technician console's window: whether it is maximised, and otherwise its
	 * bounds. A null bounds updates only the maximised flag.
	 */
	public static void saveLastTechUIBounds(Rectangle bounds, boolean isMax) {
		LocalProperties.INSTANCE.setPropAndSave(LocalProperties.PROP_LAST_TECH_MAXIMIZED, Boolean.toString(isMax));
		if (!isMax && bounds != null)
			LocalProperties.INSTANCE.setPropAndSave(LocalProperties.PROP_LAST_TECH_UI_SIZE, bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);
	}

	/**
	 * The technician console's last window, as saved by saveLastTechUIBounds. Without one, the
	 * default size is used, or with -1 defaults 70% of the screen.
	 */
	public static DesiredWindowBounds getDesiredTechUIWindowBounds(int defaultWidth, int defaultHeight) {
		if (LocalProperties.INSTANCE.getBooleanProp(LocalProperties.PROP_LAST_TECH_MAXIMIZED, false))
			return DesiredWindowBounds.fromStringRepresentation("-1,-1,-1,-1");
		try {
			DesiredWindowBounds saved = DesiredWindowBounds.fromStringRepresentation(LocalProperties.INSTANCE.getProp(LocalProperties.PROP_LAST_TECH_UI_SIZE));
			if (saved != null)
				return saved;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		DesiredWindowBounds bounds = new DesiredWindowBounds();
		if (defaultWidth != -1 && defaultHeight != -1)
			bounds.targetSize = new Dimension(defaultWidth, defaultHeight);
		else
			bounds.targetSize = getWindowSizeAsPercentageOfScreen(0.7);
		return bounds;
	}

	/**
	 * Null bounds leave the window as it is.
	 */
	public static void applyToWindow(JFrame frame, DesiredWindowBounds bounds) {
		if (bounds != null)
			bounds.applyToWindow(frame);
	}

	/**
	 * Private sizing module for window size as a percentage of the screen size. 
	 */
    private static Dimension getWindowSizeAsPercentageOfScreen(double percentage) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsConfiguration config = ge.getDefaultScreenDevice().getDefaultConfiguration();
        Rectangle screenBounds = config.getBounds();
        Dimension screenSize = screenBounds.getSize();
        // A separate copy is kept for the log because screenSize is changed in place. Results
        // truncate; 0.8 of 1920x1080 gives 1536x864.
        Dimension orig = screenBounds.getSize();

        screenSize.width = (int)(screenSize.width * percentage);
        screenSize.height = (int)(screenSize.height * percentage);
        System.out.println("[GUI] " + percentage + " % of " + orig + " is " + screenSize);
        return screenSize;
    }
}
