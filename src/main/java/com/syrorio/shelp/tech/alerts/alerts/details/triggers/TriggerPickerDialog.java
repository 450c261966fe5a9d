/*
 * Shows a modal dialog around a TriggerPickerPanel, where the admin picks a trigger type and
 * configures it, with Cancel, Create pair and Create one or Finish buttons. The picker reports
 * validity through isAcceptable(boolean), which calls changed() to re-enable both create buttons
 * from the picker's stored state and to show the pair button only when a corollary is possible.
 * okPressed or cancelPressed records the outcome and hides the dialog. Callers then read
 * isOKResult, mustCreatePair and getConfiguredAlert once showDialog returns, as main does.
 */
package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;

/**
 * Popup dialog used to allow the admin to select the desired trigger type
 * and configure the details of it.<br><br>
 *
 * The panel that presents the alert choices is {@link TriggerPickerPanel}.
 * This dialog merely wraps this panel, and up to one option choice from
 * the panels related corollary.
 * 
 */
public class TriggerPickerDialog extends ScaledGlassDialog implements ActionListener, KeyListener, TriggerConfigListener {

	protected JPanel main=new JPanel();
	
	/**
	 * bokpair shares bok's enabled state throughout and is only laid out when creating a new
	 * alert.
	 */
	protected JButton 	bok,
						bokpair,
						bcancel;

	protected Object userData;
	/**
	 * Set only by okPressed (true) and cancelPressed (false).
	 */
	protected boolean isOK=false;
	/**
	 * Only okPressed writes this, so a cancel keeps whatever value was last stored.
	 */
	protected boolean createPair = false;
	
	protected JPanel contentPanel;

	protected TriggerPickerPanel picker;
	
	
	/**
	 * Must be set before initUI, which reads it to choose the OK label and which buttons to lay
	 * out.
	 */
	boolean amEditing = false;
	
	TechClient client;
	MachineTreeModel machines;
	
	
	
	
	/**
	 * Runs the dialog twice against a test frame with a null client and machine model.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		Language.loadTranslations();
		JFrame frame = QuaneVikFrame.getTestFrame();
		frame.setSize(800,800);
		frame.setVisible(true);
		TriggerPickerDialog dialog=new TriggerPickerDialog(null, null, frame);
        dialog.showDialog();
        System.out.println(dialog.isOKResult());        
        dialog.getConfiguredAlert();
        
        dialog=new TriggerPickerDialog(null, null, frame);
        dialog.showDialog();
        System.out.println(dialog.isOKResult());  
}
	
	public TriggerPickerDialog(TechClient client, MachineTreeModel machines, RootPaneContainer rootPane){
		this(client, machines, rootPane, null);
	}
	
	public TriggerPickerDialog(  TechClient client, 
								 MachineTreeModel machines, 
								 RootPaneContainer rootPane, Alert loadme){
		super(rootPane,  QuaneVikLookAndFeel.scale(600),
						 QuaneVikLookAndFeel.scale(500), 
						 true, true, false);
		// A non-null alert puts the dialog into edit mode with that alert preselected.
		if(loadme!=null) amEditing=true;
		this.machines=machines;
		this.client=client;
		setModal(true);
		initUI(loadme);
		setTitle(Language.get("ALERT_TRIGGER_CREATE_DIALOG"));
		// Overrides the isValid() state set in initUI: a new alert starts disabled, while an
		// edited one starts enabled whatever the picker reports.
		if(loadme==null) bok.setEnabled(false);
		else bok.setEnabled(true);
		bokpair.setEnabled(bok.isEnabled());
	}
	
	public boolean mustCreatePair(){
		return createPair;
	}
	

	
	public boolean isOKResult(){
		return isOK;
	}
	
	public void showDialog(){
		setVisible(true);
	}
	
	protected String getDescription(){
		return null;		
	}
	
	protected Insets getFieldInsets(){
		return new Insets(3,3,3,3);
	}
	
	
	/**
	 * Return true if the configured alert may be OKed.
	 */
	protected boolean isValid(){
		return picker.isAcceptable();
	}
	
	protected void initUI(Alert loadme){
		main.setLayout(new BorderLayout());
	
		contentPanel=new JPanel(new BorderLayout());
		main.add("Center", contentPanel);
		contentPanel.setLayout(new GridLayout(1,1));
		
		// The listener is attached only after the picker is built, so validity reported during
		// construction is not forwarded here and is read later through isValid().
		picker=new TriggerPickerPanel(client, machines, loadme);
		picker.setTriggerPickerListener(this);
		contentPanel.add(picker);

        if(amEditing){
        	bok=new JButton(Language.get("FINISH"));
        } else {
        	bok=new JButton(Language.get("CREATE_ONE"));
        }
        SHButtonUI.makeButtonBlue(bok); 
       
        bokpair=new JButton(Language.get("CREATE_PAIR"));
        SHButtonUI.makeButtonBlue(bokpair);
       
        bcancel=new JButton(Language.get("CANCEL"));    
        
        bcancel.addActionListener(this);
       
        JPanel buttons=initButtonsPanel();
        main.add("South", buttons);
        
        bok.addActionListener(this);
        bok.setEnabled(isValid());          
       
        bokpair.addActionListener(this);
        bokpair.setEnabled(bok.isEnabled());
        
        // Enter and Escape are caught only by a key listener on bok, so they work only while that
        // button has focus.
        setFocusComponent(bok);	
        bok.addKeyListener(this);
        
        getContentPane().add(main);
        
	}
	
	
	
	private JPanel initButtonsPanel(){
		JPanel buttons=new JPanel();
		// Right-aligned, so the order is Cancel, then Create pair when present, then the OK button
		// at the far right.
		buttons.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        buttons.add(bcancel);
        if(!amEditing) {
        	buttons.add(bokpair);
        }
        buttons.add(bok);
        if(!amEditing){
        	// Only the buttons actually laid out are sized to the widest, so edit mode does not
        	// size against the absent pair button.
        	SwingUtil.setSizesToWidest(new JComponent[]{bcancel, bok, bokpair});       
        } else {
        	SwingUtil.setSizesToWidest(new JComponent[]{bcancel, bok});       
        }

		return buttons;
	}
	

	/**
	 * Any other source is treated as Cancel; bcancel is the only other button registered here.
	 */
	public void actionPerformed(ActionEvent e){
		if(e.getSource()==bok){
			okPressed(false);
		} else if(e.getSource()==bokpair)  {
			okPressed(true);
		} else cancelPressed();
	}
	
	
	/**
	 * Gets called every time a change is detected in the trigger's validity.
	 */
	public void changed(){
		// Guards calls that arrive before initUI has created the buttons.
		if(bok!=null) {
			bok.setEnabled(isValid());
			bokpair.setEnabled(bok.isEnabled());
		}
		// Visibility follows the current trigger's corollary support, separately from whether the
		// buttons are enabled.
		bokpair.setVisible(picker.canCreateCorollary());
	}
	
	public void keyTyped(KeyEvent e){
		
	}
	public void keyPressed(KeyEvent e){
		
	}
	
    public void keyReleased(KeyEvent e){
    	// Enter confirms only when the picker is acceptable, and always as a single alert, never a
    	// pair.
    	if(e.getKeyCode()==KeyEvent.VK_ENTER && isValid()){
    		okPressed(false);
    	} else if(e.getKeyCode()==KeyEvent.VK_ESCAPE){
    		cancelPressed();
    	}
    }
	
	protected void okPressed(boolean createPair){
		isOK=true;
		this.createPair = createPair;
		setVisible(false);
	}
	
	protected void cancelPressed(){
		isOK=false;
		setVisible(false);
	}
	
	public Alert getConfiguredAlert(){
		return picker.getConfiguredAlert();
	}

	
	/**
	 * Callback from the TriggerConfigPanels, which indicates whether or not
	 * they currently consider that the admin has furnished valid info of that
	 * alert type that is being configured.<br><br>
	 * This will call {@link #changed()} to trigger an update to the
	 * buttons on this panel.
	 */
	public void isAcceptable(boolean acceptable){
		// The argument is ignored, because changed() reads the stored validity back from the
		// picker.
		changed();
	}
	
	
}
