/*
 * Configures an HTTPPostTarget with a URL field and a choice between XML and URL-encoded posting.
 * initUI builds the layout, the ButtonGroup and the key listener. initWithTarget copies a target's
 * values into the fields, and populateTarget copies them back. The group exists only after initUI
 * has run, so initWithTarget needs initUI first. Each key release in the URL field reports
 * completeness and a change.
 */
package utils.loggingframework.targets.httppost;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;

/**
 * Provides a GUI to configure a target for a special HTTP post logging target implementation.
 */
public class HTTPPostTargetUI extends AbstractTargetUI
{
	private ColorPropagatingGBPanel rootComponent = new ColorPropagatingGBPanel();
	private JLabel       postURLLabel             = new JLabel();
	private JTextField   postURLField             = new JTextField();
    private JRadioButton postAsXML                = new JRadioButton();
    private JRadioButton postAsEncoded            = new JRadioButton();
    private ButtonGroup  group;
	
	public void setEnabled(boolean enabled)
	{	
	}

	public void notifyIfComplete()
	{
		// Any non-empty text counts as complete, even whitespace alone.
		if (postURLField.getText().length() > 0)
		{
			notifyComplete();
		}
		else
		{
			notifyIncomplete();
		}
	}
	
	/**
	 * The root component for this GUI
	 */
	public JComponent getRootComponent()
	{
		return rootComponent;
	}

    /**
     * builds the components and their layout
     */
    protected void initUI()
    {
    	postURLLabel.setText(bundle.getString("TARGET_UI_HTTPPOST_URL"));
        postAsXML.setText(bundle.getString("TARGET_UI_HTTPPOST_XML"));
        postAsEncoded.setText(bundle.getString("TARGET_UI_HTTPPOST_ENCODED"));
    	
    	rootComponent.add(postURLLabel,            0,0,1,1, 0,1, GridBagConstraints.EAST,    GridBagConstraints.NONE,       new Insets(3,3,3,3));
    	rootComponent.add(postURLField,            1,0,1,1, 1,1, GridBagConstraints.WEST,    GridBagConstraints.NONE,       new Insets(3,3,3,3));
        rootComponent.add(postAsXML,               0,1,2,1, 0,1, GridBagConstraints.WEST,    GridBagConstraints.NONE,       new Insets(10,3,3,3));
        rootComponent.add(postAsEncoded,           0,2,2,1, 0,1, GridBagConstraints.WEST,    GridBagConstraints.NONE,       new Insets(0,3,3,3));
        // The padding panel's weights of 100 take up the spare space, which keeps the fields
        // packed at the top left.
        rootComponent.add(style.getPaddyPannel(true), 0,3,2,1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
    	
    	postURLField.addKeyListener(new KeyAdapter()
    	{
    		// The listener uses keyReleased, so the field's text already includes the typed key
    		// when completeness is checked.
    		public void keyReleased(KeyEvent e)
    		{
    			notifyIfComplete();
    			notifyChanged();
    		}
    	});
    	
    	group = new ButtonGroup();
        group.add(postAsXML);
        group.add(postAsEncoded);
        // A new target defaults to XML posting until initWithTarget selects otherwise.
        postAsXML.setSelected(true);
        
		SwingUtil.setWidth(postURLField,    350);
        
        rootComponent.setBackground(style.getInnerBorderColor());
    }

    /**
     * populates a target with the data defined in this target ui
     * @param target
     */
    public void populateTarget(AbstractTarget target)
    {
        // Other target types are ignored without error. perMachine is never set here.
        if (!(target instanceof HTTPPostTarget)) return;
        HTTPPostTarget postTarget = (HTTPPostTarget)target;
        postTarget.postAsXML        = postAsXML    .isSelected();
        postTarget.postURL          = postURLField .getText();
    }

    /**
     * initializes this target ui with the data defined in a target
     * @param target
     */
    public void initWithTarget(AbstractTarget target)
    {
        if (!(target instanceof HTTPPostTarget)) return;
        
        HTTPPostTarget et = (HTTPPostTarget)target;
        
        postURLField.setText(et.postURL);
        
        if (et.postAsXML)
        {
            // Selecting through the group's button model also deselects the other radio button.
            group.setSelected(postAsXML.getModel(), true);
        }
        else
        { 
            group.setSelected(postAsEncoded.getModel(), true);
        }
    }
}
