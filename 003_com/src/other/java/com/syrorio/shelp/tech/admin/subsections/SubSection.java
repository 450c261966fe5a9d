/*
 * Base for one block of admin settings shown inside an `AdminSection`. Subclasses build their UI
 * into `rootComponent` in `initUI` and move values to and from the config in `loadFrom` and
 * `saveTo`. The other overridable methods are hooks with empty or neutral defaults that the
 * section calls. Validation reaches the section through `contentChanged`, and `checkIfValid` gives
 * offending components a red border. The title labels are created here, placed by `AdminSection`,
 * and restyled later through `updateTitleLabels` and the `setRightTitle` methods.
 */
package com.syrorio.shelp.tech.admin.subsections;

import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;

import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHStyle;
import utils.swing.sectionproperties.Section;

public abstract class SubSection implements ValidationKeyListener.ValidationInterface
{
	protected JPanel rootComponent = new ColorPropagatingPanel();
	protected TechClient techClient;
	protected ValidationKeyListener validateListener; //listens to stuff to determine if we need to raise an error
	protected Section section; //the parent section
	protected AdminSection.RequestSaveListener saveListener;
	protected JLabel leftTitleLabel = new JLabel(); // the actual title component -- once per subsection!
	protected JLabel rightTitleLabel = new JLabel(); // the actual title component -- once per subsection!
	/**
	 * Captured after `initUI`, so it is still null while a subclass builds its UI.
	 */
	protected Border defaultTextFieldBorder;
	
	protected abstract void initUI();
	
	public abstract String getTitle();
	public abstract void loadFrom(ServerConfig currentProperties);
	public abstract void saveTo(ServerConfig currentProperties);
	
    
	/**
	 * `initUI` runs before subclass field initialisers and constructor bodies, so fields a
	 * subclass assigns there are not yet set inside `initUI`; `validateListener` does already
	 * exist and can be attached.
	 */
	public SubSection()
	{
		validateListener = new ValidationKeyListener(this);
	    initUI();
	    
	    defaultTextFieldBorder = UIManager.getBorder("TextField.border");
	}
	
	public void setRequestSaveListener(AdminSection.RequestSaveListener listener)
	{
	    saveListener = listener;
	}
	
	public void setSection(Section section)
	{
		this.section = section;
	}
	
	public boolean insertDefaultPadding()
	{
		return true;
	}
	
	public void overrideBorderForSubSection()
	{
		
	}
	
	public boolean grabAllVerticalSpace()
	{
		return false;
	}
	
	public void saveComplete(ServerConfig currentProperties)
	{
		
	}
	
	public boolean forceSave()
	{
	    return false;
	}
	
	public void checkEnabled()
	{
		
	}
	
	@Override
	public void contentChanged(boolean isValid) 
	{
		// `section` is assigned by `AdminSection`'s constructor through `setSection`, so a content
		// change reported before then throws `NullPointerException`.
		section.setIsValidAndComplete(isValid);
	}
	
	public void setTechClient(TechClient techClient)
    {
        this.techClient = techClient;
    }
	
	/**
	 * The default null means this sub-section does no validation; an override returns the invalid
	 * components, and an empty list means everything is valid.
	 */
	protected ArrayList<JComponent> checkAndMarkValid() 
    { 
        return null;
    }

    public boolean checkIfValid()
    {
        ArrayList<JComponent> list = checkAndMarkValid();

        // Comparison here because null can signal the method doesn't do validation checking.
        if (list!=null)
        {
            for (JComponent comp : list)
            {
                // Only invalid components are changed here; borders of valid components are left
                // as they are.
                comp.setBorder(SHStyle.TEXTFIELDBORDER_RED);
            }
            return (list.size() == 0);
        }
        
        return true;
    }

	/**
	 * Returns true if the port number is valid.
	 */
	protected static boolean isValidPortField(String portText)
    {
        return isValidPortField(portText, false);
    }
	
	/**
     * Returns true if the port number is valid.
     */
    protected static boolean isValidPortField(String portText, boolean multiple)
    {
        // With `multiple`, the text is split on commas: `"80, 443"` gives `"80"` and `" 443"`,
        // both accepted after trimming, while `"80,,443"` fails on the empty middle item.
        String[] list;
        if (multiple)
            list = portText.split(",");
        else
            list = new String[] { portText };
        
        try
        {
	        for (String aList : list)
	        {
	            String port = aList.trim();
	            if (port.length() == 0) return false;
	            
	            int ii = Integer.parseInt(port);
	                        
	            // Accepts 1 to 65535; non-numeric or out-of-int text makes `parseInt` throw, which
	            // the catch turns into `false`.
	            if (ii < 1 | ii > 65535) return false;
	        }
        }
        catch(Exception x)
        {
            return false;
        }
        
        return true;
    }
	
    /**
     * The default null makes `AdminSection` and `updateTitleLabels` leave the right label's text
     * unchanged.
     */
    protected String getRightTitle() 
	{
	   return null;
	}       
	
	public JPanel getRootComponent() 
    {
	    
        return rootComponent;
    } 
	
	public JLabel getRightTitleLabel()
	{
	    return rightTitleLabel;
	}
	   
    public JLabel getLeftTitleLabel()
    {
        return leftTitleLabel;
    }

	/**
	 * Re-reads both titles so a subclass can change them after construction; the right label keeps
	 * its old text when `getRightTitle` returns null.
	 */
	protected void updateTitleLabels()
	{
	    if (leftTitleLabel == null)
	        return;

	    leftTitleLabel.setText(getTitle());
	    if (rightTitleLabel != null && getRightTitle()!=null) 
	    {
                rightTitleLabel.setText(getRightTitle());
	    }
	    leftTitleLabel.repaint();
	    rightTitleLabel.repaint();
	}
	
	/**
	 * Resets the colour to the look-and-feel default label foreground, undoing the green, yellow
	 * or red variants below.
	 */
	protected void setRightTitleNormal()
	{
	    rightTitleLabel.setForeground(UIManager.getColor("Label.foreground"));
        rightTitleLabel.repaint();
	}
	
	protected void setRightTitleGreen()
    {  
	    rightTitleLabel.setForeground(SHStyle.OK_TEXT_COLOR);
	    rightTitleLabel.repaint();
    }
    
    protected void setRightTitleYellow()
    {   
        rightTitleLabel.setForeground(SHStyle.WARNING_TEXT_COLOR);
        rightTitleLabel.repaint();
    }
    
    protected void setRightTitleRed()
    {
        rightTitleLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
        rightTitleLabel.repaint();
    }  
    
    protected void setRightTitleIcon( ImageIcon icon)
    {
        rightTitleLabel.setIcon( icon);
        rightTitleLabel.repaint();
    }
    
    public void switchedTo(){}
	
	public void switchedAway(){}
}
