/*
 * A JFrame that switches at run time among three modes held in an int: exclusive full screen on
 * the frame's graphics device, an undecorated frame sized to fill the screen, and a normal
 * decorated, resizable window. setMode disposes a displayable frame before changing its decoration
 * and then reapplies visibility. The bounds are saved whenever setMode is called while the frame
 * is decorated, and they are restored on returning to mode 2, so the window's size survives a trip
 * through full screen. Closing the frame exits the application.
 */
package utils.swing.frame;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;

public class FullFrame extends JFrame
{
	/**
	 * Set only by mode 0, and kept so that mode 2 can release exclusive full screen.
	 */
	private GraphicsDevice fullScreenDevice = null;
	// 0 = full screen, 1 = windowed full screen, 2 = decorated
	private int mode = 0;
	private Rectangle lastDecoratedBounds;
	/**
	 * When true, mode 1 covers the whole display, including taskbars and other screen insets; it
	 * is read only at the next switch to mode 1.
	 */
	private boolean ignoreInsets;

	public FullFrame(String title, int mode, boolean setVisible)
	{
		super(title);
		
		setupFullFrme(mode, setVisible);
	}

	private void setupFullFrme(int mode, boolean setVisible)
	{
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		setMode(mode, setVisible);
	}
	
	/**
	 * This checks the default screen device, which can differ from the one the frame is on. Any
	 * error, such as a HeadlessException, counts as not capable.
	 */
	public boolean isFullScreenCapable()
	{
		try
		{
			GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		    GraphicsDevice defaultDevice = env.getDefaultScreenDevice();
		    return defaultDevice.isFullScreenSupported();
		}
		catch(Throwable t)
		{
			return false;
		}
	}
	
	public void setMode(int mode)
	{
		setMode(mode, true);
	}
	
	public void ignoreInsetsForFullScreen(boolean ignoreInsets)
	{
		this.ignoreInsets = ignoreInsets;
	}
	
	public void setMode(int mode, boolean setVisible)
	{
		// This uses the old mode before it is overwritten, so only a decorated window's bounds are
		// remembered.
		if(this.mode == 2)
			lastDecoratedBounds = getBounds();
		
		try
		{
			// Captured once on entry, so the later dispose and validate calls act on the state the
			// frame had before switching.
			boolean isDisp = isDisplayable();
			
			this.mode = mode;
			
			System.out.println("[FullFrame] Switching to mode "+mode);
			
			switch (mode)
			{
				case 0:
				{
					// setUndecorated throws IllegalComponentStateException on a displayable frame,
					// which is why each mode disposes first.
					if(isDisp)
						dispose();
					
					try
					{
						fullScreenDevice = getGraphicsConfiguration().getDevice();
						
						if(fullScreenDevice != null)
						{
							if(fullScreenDevice.isFullScreenSupported())
							{
								setUndecorated(true);
						    	setResizable(false);
								System.out.println("[FullFrame] Setting frame to be full screen on "+fullScreenDevice+" / "+fullScreenDevice.getDefaultConfiguration());
								// setFullScreenWindow shows the window itself, so this path does
								// not call setVisible.
								fullScreenDevice.setFullScreenWindow(this);
							}
							else
							{
								System.out.println("[FullFrame] Full screen is NOT SUPPORTED on "+fullScreenDevice+" / "+fullScreenDevice.getDefaultConfiguration());
								if(setVisible)
									setVisible(true);
							}
						}
						else
						{
							System.out.println("[FullFrame] GraphicsDevice returned from SwingUtil was NULL");
						}
					}
					catch(Throwable t)
					{
						System.out.println("full screen mode failed "+t);
					}
					
					break;
				}
				case 1:
				{
					if(isDisp)
						dispose();
					
					try
					{
						System.out.println("[FullFrame] Switching to full screen");
						
				        setUndecorated(true);
				        setResizable(false);
				        GraphicsDevice device = getGraphicsConfiguration().getDevice();
				        // The size comes from the current display mode, and the position comes
				        // from the configuration bounds, which give the screen's offset on a
				        // multi-monitor desktop. For example, a 1920x1080 screen at x=1920 with a
				        // 40-pixel bottom inset yields bounds (1920,0,1920,1040) when insets are
				        // respected.
				        Dimension screenSize = new Dimension(device.getDisplayMode().getWidth(), device.getDisplayMode().getHeight());
				        Rectangle screenBounds = device.getDefaultConfiguration().getBounds();
				        
				        System.out.println("[FullFrame] Screen size: "+screenSize);
				        System.out.println("[FullFrame] Bounds: "+screenBounds);
				        
				        Rectangle bounds = new Rectangle();
				        if(ignoreInsets)
				        {
				        	bounds.setLocation(screenBounds.x, screenBounds.y);
				        	bounds.setSize(screenSize.width, screenSize.height);
				        }
				        else
				        {
					        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
					        
					        bounds.setLocation(screenBounds.x+screenInsets.left, screenBounds.y+screenInsets.top);
					        bounds.setSize(screenSize.width-screenInsets.left-screenInsets.right, screenSize.height-screenInsets.top-screenInsets.bottom);
				        }
				        
				        System.out.println("[FullFrame] Requesting: "+screenBounds);
				        
				        setBounds(bounds);
				        
						if(setVisible)
							setVisible(true);
						
						this.mode = 1;
						
						break;
					}
					catch(Throwable t)
					{
						System.out.println("fake full screen mode failed "+t);
					}
					
					// on failure, fall back to the decorated setup
				}
				case 2:
				{
					try
					{
						// Exclusive full screen is released before the frame is given its
						// decoration back.
						if(fullScreenDevice != null)
							fullScreenDevice.setFullScreenWindow(null);
						
						if(isDisp)
							dispose();
						setUndecorated(false);
						
						if(setVisible)
							setVisible(true);
						
						// The saved bounds are applied after setVisible, and only if a decorated
						// bounds was saved earlier; otherwise the frame keeps its current size.
						if(lastDecoratedBounds != null)
							setBounds(lastDecoratedBounds);
					}
					catch(Throwable t)
					{
						System.out.println("decorated mode failed "+t);
					}
					
					// This sits outside the try, so the frame becomes resizable again even when
					// redecoration failed.
					setResizable(true);
					
					break;
				}
			}
			
			// Only frames that were displayable on entry are revalidated.
			if(isDisp)
				validate();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * This returns the requested mode, which is stored before switching and stays set even if the
	 * switch failed.
	 */
	public int getMode()
	{
		return mode;
	}
}
