/*
 * Builds a Swing form for a FileTarget's log file name, directory, XML flag and timestamp flag,
 * and copies values between the form and a FileTarget. initWithTarget fills the controls from a
 * target, and populateTarget writes them back; both silently ignore any target that is not a
 * FileTarget. Key presses in the fields and clicks on the checkboxes go to changedAllListener, and
 * notifyIfComplete reports the form complete only when both text fields hold text. Ticking the XML
 * box disables the timestamp box, because FileTarget writes no timestamp when logging as XML.
 */
package utils.loggingframework.targets.file;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * The user interface to configure a FileTarget.
 * 
 */
public class FileTargetUI extends AbstractTargetUI
{
    private ColorPropagatingGBPanel rootComponent=new ColorPropagatingGBPanel();
    private JLabel directoryLabel=new JLabel();
    private JLabel logNameLabel=new JLabel();
    private JTextField directoryField=new JTextField();
    private JTextField logNameField=new JTextField();
    private JCheckBox timeStampBox=new JCheckBox();
    private JCheckBox logAsXML=new JCheckBox();

    @Override
	public void notifyIfComplete()
    {
        // Both fields must be non-empty here, even though FileTarget.logEvent falls back to "./"
        // for an empty directory; a blank file name would leave the target with no file to open.
        if (directoryField.getText().length()>0 && logNameField.getText().length()>0)
            notifyComplete();
        else
            notifyIncomplete();
    }
    /**
     * Initializes this component.
     */
    @Override
	protected void initUI()
    {
        logNameLabel.setText(bundle.getString("TARGET_UI_FILE_LOGNAME"));
        directoryLabel.setText(bundle.getString("TARGET_UI_FILE_DIRECTORY"));
        timeStampBox.setText(bundle.getString("TARGET_UI_FILE_TIMESTAMP"));
        logAsXML.setText(bundle.getString("TARGET_UI_FILE_XML"));

        rootComponent.add(logNameLabel,0,0,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(3,3,3,3));
        rootComponent.add(logNameField,1,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(3,3,3,3));
        rootComponent.add(directoryLabel,0,1,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(3,3,3,3));
        rootComponent.add(directoryField,1,1,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(3,3,3,3));
        rootComponent.add(logAsXML,1,2,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
        rootComponent.add(timeStampBox,1,3,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
        
        rootComponent.add(style.getPaddyPannel(true),0,4,2,1,100,100,GridBagConstraints.CENTER,GridBagConstraints.BOTH);

        SwingUtil.setWidth(logNameField,QuaneVikLookAndFeel.scale(200));
        SwingUtil.setWidth(directoryField,QuaneVikLookAndFeel.scale(300));
        directoryField.addKeyListener(changedAllListener);
        logNameField.addKeyListener(changedAllListener);
        timeStampBox.addActionListener(changedAllListener);
        logAsXML.addActionListener(changedAllListener);
        // This second listener on the XML box runs alongside the shared change listener and keeps
        // the timestamp box's enabled state in step with the XML choice.
        logAsXML.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                checkEnabled();
            }
        });

        rootComponent.setBackground(style.getInnerBorderColor());
    }
    
    /**
     * Disables the timestamp checkbox when logging as XML.
     */
    private void checkEnabled()
    {
        // Disabling the box keeps its checked value, so populateTarget still copies it to the
        // target; that value only stops mattering while logAsXML is true.
        timeStampBox.setEnabled(!logAsXML.isSelected());
    }
    
    /**
     * @return Our root component for displaying this UI
     */
    @Override
	public JComponent getRootComponent()
    {
        return rootComponent;
    }

    /**
     * Does nothing, this UI has no disabled states.
     */
    @Override
	public void setEnabled(boolean enabled)
    {
    }

    /**
     * Transforms all information in this UI to the supplied target.
     * @param target The target representation we want to fill with information.
     */
    @Override
	public void populateTarget(AbstractTarget target)
    {
        if (!(target instanceof FileTarget))
            return;
        FileTarget fileTarget=(FileTarget)target;
        // An empty directory is stored as an empty string, which logEvent treats the same as null
        // and resolves to "./". perMachine is not set here, so the target keeps its previous
        // value.
        fileTarget.logFileLocation=directoryField.getText();
        fileTarget.logFileName=logNameField.getText();
        fileTarget.timestamp=timeStampBox.isSelected();
        fileTarget.logAsXML=logAsXML.isSelected();
    }

    /**
     * Initializes this UI with the information from the supplied target.
     * @param target The target to gain information from to initialize this UI.
     */
    @Override
	public void initWithTarget(AbstractTarget target)
    {
        if (!(target instanceof FileTarget))
            return;
        FileTarget ft=(FileTarget)target;
        directoryField.setText(ft.logFileLocation);
        logNameField.setText(ft.logFileName);
        timeStampBox.setSelected(ft.timestamp);
        logAsXML.setSelected(ft.logAsXML);
        // This call is needed because setSelected does not fire the action listeners, so the XML
        // listener would not otherwise update the timestamp box.
        checkEnabled();
    }    
}
