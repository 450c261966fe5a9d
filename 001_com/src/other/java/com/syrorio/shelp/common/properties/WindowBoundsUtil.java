package com.syrorio.shelp.common.properties;

import com.syrorio.CentralDebugging;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;

import utils.swing.customlaf.QuaneVikLookAndFeel;

public class WindowBoundsUtil {
    /**
     * The maximized flag is always saved. When maximized, the size is not written, so the last
     * normal bounds stay stored.
     */
    public static void saveLastTechUIBounds(Rectangle bounds, boolean isMax){
        if(isMax){
            LocalProperties.INSTANCE.setPropAndSave(LocalProperties.PROP_LAST_TECH_MAXIMIZED, Boolean.toString(true));
        }else{
            LocalProperties.INSTANCE.setPropAndSave(LocalProperties.PROP_LAST_TECH_MAXIMIZED, Boolean.toString(false));
            // A null bounds updates only the maximized flag.
            if(bounds ==null) {
                return;
            }
            // Stored as "x,y,width,height", for example "10,20,800,600".
            String result = bounds.x + ","+bounds.y+","+bounds.width+","+bounds.height;
            LocalProperties.INSTANCE.setPropAndSave(LocalProperties.PROP_LAST_TECH_UI_SIZE, result);
        }
    }
    /**
     * Retrieves the bounds from the local properties, parses them if they exist. If an exception occurs
     * or nothing usable was saved, the default values from the parameters are applied; if those are -1,
     * a size relative to the screen is used.
     * @param defaultWidth default width, or -1
     * @param defaultHeight default height, or -1
     * @return the desired window bounds
     */
    public static DesiredWindowBounds getDesiredTechUIWindowBounds(int defaultWidth, int defaultHeight){
        //Check to see if they were saved
        String windowSizeOption = LocalProperties.INSTANCE.getProp(LocalProperties.PROP_LAST_TECH_UI_SIZE, null);
        boolean isMaximized = LocalProperties.INSTANCE.getBooleanProp(LocalProperties.PROP_LAST_TECH_MAXIMIZED, false);
        // The saved string is used only when CentralDebugging.TECH_UI_REMEMBER_SIZE is on. A null
        // result or a parse error falls through to the defaults below.
        if(windowSizeOption != null && CentralDebugging.TECH_UI_REMEMBER_SIZE){
            try {
                DesiredWindowBounds result = DesiredWindowBounds.fromStringRepresentation(windowSizeOption, isMaximized, defaultWidth, defaultHeight);
                if(result!=null) return result;
            }catch (Throwable t){
                t.printStackTrace();
                //Do nothing otherwise, we will calculate default bounds
            }
        }
        //If there are default values set, then we honor them by returning a DesiredWindowBounds object w/ a target size set
        if(defaultWidth!=-1 && defaultHeight!=-1) {
            DesiredWindowBounds desiredWindowBounds = DesiredWindowBounds.withSize(new Dimension(defaultWidth, defaultHeight));
            return desiredWindowBounds;
        }else{
            // On a 1920x1080 screen with a 40 px bottom inset, 70% gives 1344x728. With a scale of
            // 1, the cap below makes that 1200x728.
            Dimension windowSizeAsPercentageOfScreen = getWindowSizeAsPercentageOfScreen(0.7);
            //Cap the size at 1200x800 (scaled)
            windowSizeAsPercentageOfScreen.width = Math.min(windowSizeAsPercentageOfScreen.width, QuaneVikLookAndFeel.scale(1200));
            windowSizeAsPercentageOfScreen.height =  Math.min(windowSizeAsPercentageOfScreen.height, QuaneVikLookAndFeel.scale(800));
            return DesiredWindowBounds.withSize(windowSizeAsPercentageOfScreen);
        }
    }

    public static DesiredWindowBounds getDesiredTechHelpUIWindowBounds() {
        int option = 0;
        String windowSizeOption = TechProperties.INSTANCE.getProp(TechProperties.PROP_WINDOW_SIZE);
        System.out.println("[WindowBoundsUtil] Window size option is " + windowSizeOption);
        // An unset property gives null, and Integer.parseInt throws on null or non-numeric text.
        // Both cases land on option 1.
        try {
            option = Integer.parseInt(windowSizeOption);
        }catch (Throwable t){
            option = 1; //Default to 80%
        }
        DesiredWindowBounds bounds = new DesiredWindowBounds();
        // A number outside 0-6 leaves bounds empty, so applyToWindow only centres the frame at its
        // current size.
        switch(option){
            case 0:
                bounds.setMaximized(true);
                //No target size, the window is just maximized
                break;
            case 1:
                bounds.setTargetSize(getWindowSizeAsPercentageOfScreen(0.8));
                break;
            case 2:
                bounds.setTargetSize(getWindowSizeAsPercentageOfScreen(0.7));
                break;
            case 3:
                bounds.setTargetSize(getWindowSizeAsPercentageOfScreen(0.6));
                break;
            case 4:
                bounds.setTargetSize(getWindowSizeAsPercentageOfScreen(0.5));
                break;
            // Keeps the previous width and height only. The window is still centred.
            case 5:
                //Previous size
                Rectangle previousSize = SessionProperties.getPreviousWindowSize(SessionProperties.INSTANCE.getMyProperties());
                System.out.println("[WindowBoundsUtil] Previous size is " + previousSize);
                if(previousSize!=null) {
                    bounds.setTargetSize(new Dimension(previousSize.width, previousSize.height));
                }
                break;
            // Restores the previous position as well as the size. With no previous value, nothing
            // is set and the frame is centred.
            case 6:
                //Previous bounds
                previousSize = SessionProperties.getPreviousWindowSize(SessionProperties.INSTANCE.getMyProperties());
                System.out.println("[WindowBoundsUtil] Previous size is " + previousSize);
                if(previousSize!=null) {
                    bounds.setTargetBounds(previousSize);
                }
                break;
        }
        return bounds;
    }


    /**
     * The percentage is a fraction: 0.8 means 80%. Only the default screen is measured. Insets are
     * removed before scaling, so a 1920x1080 screen with a 40 px taskbar gives 1536x832 at 0.8.
     * The int casts truncate.
     */
    public static Dimension getWindowSizeAsPercentageOfScreen(double percentage) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsConfiguration defaultConfiguration =
                ge.getDefaultScreenDevice().getDefaultConfiguration();
        Rectangle screenBounds = defaultConfiguration.getBounds();
        Dimension orig = screenBounds.getSize();
        Dimension screenSize = screenBounds.getSize();
        Insets screenInsets =
                Toolkit.getDefaultToolkit().getScreenInsets(defaultConfiguration);
        screenSize.width -= (screenInsets.left + screenInsets.right);
        screenSize.height -= (screenInsets.top + screenInsets.bottom);
        screenSize.width = (int) (screenSize.width * percentage);
        screenSize.height = (int) (screenSize.height * percentage);
        System.out.println("[GUI] " + percentage + " % of " + orig + " is " + screenSize);
        return screenSize;
    }

    /**
     * Changes the bounds of the specified frame to meet the conditions of the supplied desired window bounds.
     * This includes checking for maximization, setting absolute bounds, or just setting a size and centering.
     * Checks for multi-monitor and out-of-bounds scenarios.
     * @param frame The frame to modify
     * @param bounds The bounds to apply
     */
    public static void applyToWindow(JFrame frame, DesiredWindowBounds bounds){
        // This mutates the target bounds or size held by the bounds object in place.
        try {
            GraphicsConfiguration graphicsConfiguration = getConfiguration(bounds);
            Rectangle screenBounds = graphicsConfiguration.getBounds();
            Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration);
            // Fitting to the screen runs before the minimum-size check. So the minimum size wins
            // even when it is larger than the usable area.
            Dimension minimumSize = frame.getMinimumSize();
            if(bounds.isMaximized()){
                //Apply the target bounds before maximizing
                if(bounds.getTargetBounds()!=null) {
                    fitBoundsToScreenBounds(bounds.getTargetBounds(), screenBounds, screenInsets);
                    //Do not go below the frame's minimum size
                    bounds.getTargetBounds().width = Math.max(bounds.getTargetBounds().width, minimumSize.width);
                    bounds.getTargetBounds().height = Math.max(bounds.getTargetBounds().height, minimumSize.height);
                    // Setting the bounds before maximizing makes them the size the frame returns
                    // to when un-maximized.
                    frame.setBounds(bounds.getTargetBounds());
                }
                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
            }else if(bounds.getTargetBounds()!=null){
                //Use the actual bounds
                fitBoundsToScreenBounds(bounds.getTargetBounds(), screenBounds, screenInsets);
                //Do not go below the frame's minimum size
                bounds.getTargetBounds().width = Math.max(bounds.getTargetBounds().width, minimumSize.width);
                bounds.getTargetBounds().height = Math.max(bounds.getTargetBounds().height, minimumSize.height);
                frame.setBounds(bounds.getTargetBounds());
            }else{
                if(bounds.getTargetSize()!=null){
                    //Make sure the size fits on the screen
                    fitSizeToScreenBounds(bounds.getTargetSize(), screenBounds, screenInsets);
                    //Do not go below the frame's minimum size
                    bounds.getTargetSize().width = Math.max(bounds.getTargetSize().width, minimumSize.width);
                    bounds.getTargetSize().height = Math.max(bounds.getTargetSize().height, minimumSize.height);
                    frame.setSize(bounds.getTargetSize());
                }
                // Without target bounds, the frame is centred, which places it on the default
                // screen.
                frame.setLocationRelativeTo(null);
            }
        }catch (Throwable t){
            //Not fatal
            t.printStackTrace();
        }
    }

    /**
     * Finds the configuration of the screen containing the target location, falling back to the default screen.
     * @param bounds the desired window bounds
     * @return the graphics configuration to use
     */
    private static GraphicsConfiguration getConfiguration(DesiredWindowBounds bounds){
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        if(bounds.getTargetBounds()==null){
            return ge.getDefaultScreenDevice().getDefaultConfiguration();
        }else{
            for(GraphicsDevice device : ge.getScreenDevices()){
                Rectangle altbounds = device.getDefaultConfiguration().getBounds();
                if(altbounds.contains(bounds.getTargetBounds().getLocation())){
                    return device.getDefaultConfiguration();
                }
            }
            return ge.getDefaultScreenDevice().getDefaultConfiguration();
        }
    }

    /**
     * This only shrinks a size and never enlarges it.
     */
    private static void fitSizeToScreenBounds(Dimension targetSize, Rectangle screenBounds, Insets screenInsets){
        //Limit to the usable height and width of the monitor
        if (targetSize.width > screenBounds.width - screenInsets.left - screenInsets.right) {
            targetSize.width = screenBounds.width - screenInsets.left - screenInsets.right;
        }
        if (targetSize.height > screenBounds.height - screenInsets.top - screenInsets.bottom) {
            targetSize.height = screenBounds.height - screenInsets.top - screenInsets.bottom;
        }
    }

    private static void fitBoundsToScreenBounds(Rectangle appBounds, Rectangle screenBounds, Insets screenInsets){
        Rectangle insetDisplayArea = new Rectangle(
                screenBounds.x + screenInsets.left, screenBounds.y + screenInsets.top,
                screenBounds.width - screenInsets.right - screenInsets.left,
                screenBounds.height - screenInsets.top - screenInsets.bottom);
        // Clipping keeps only the visible part. A window at x=-500 with width 800 on a screen
        // starting at x=0 becomes x=0, width 300.
        Rectangle resultAppBounds = appBounds.intersection(insetDisplayArea);
        // No overlap means the window would be fully off screen. It is moved to the screen's
        // corner, not the inset corner.
        if (resultAppBounds.isEmpty()) {
            //Set at origin
            resultAppBounds.setLocation(screenBounds.x, screenBounds.y);
            //Size to at most the size of the screen
            //If this ends up being too small, the minimum size applied by the caller keeps it at a workable size
            resultAppBounds.setSize(Math.min(screenBounds.width, appBounds.width), Math.min(screenBounds.height, appBounds.height));
        }
        appBounds.setBounds(resultAppBounds);
    }
}
