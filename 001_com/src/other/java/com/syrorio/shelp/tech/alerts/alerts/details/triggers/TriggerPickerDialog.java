/*
 * Shows a modal dialog where the user picks an alert trigger type and configures it, or edits an
 * existing alert when one is passed in. The embedded TriggerPickerPanel reports acceptability
 * through the TriggerConfigListener callback, which reads picker.isAcceptable() back and enables
 * or disables the OK button. The OK button, the Enter key on it, the cancel button and Escape each
 * only record the outcome and hide the dialog. Callers then read isOKResult, mustCreatePair and
 * getConfiguredAlert.
 */
package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;

public class TriggerPickerDialog extends ScaledGlassDialog implements TriggerConfigListener, ActionListener, KeyListener {
	protected JPanel main=new JPanel();
	protected JButton bok,bcancel;
	protected boolean isOK=false,createPair=false;
	protected JPanel contentPanel;
	protected TriggerPickerPanel picker;
	private boolean amEditing=false;


	private TechClient client;
	private MachineTreeModel machines;
	public TriggerPickerDialog(TechClient client, MachineTreeModel machines, RootPaneContainer rootPane) {
		this(client,machines,rootPane,null);
	}
	/**
	 * Passing loadme switches to edit mode: the panel preselects that alert and the OK button
	 * reads FINISH instead of CREATE.
	 */
	public TriggerPickerDialog(TechClient client, MachineTreeModel machines, RootPaneContainer rootPane, Alert loadme) {
		super(rootPane,700,550,true,true,false);
		if(loadme!=null)
			amEditing=true;
		this.machines=machines;
		this.client=client;
		setModal(true);
		initUI(loadme);
		setTitle(Language.get("ALERT_TRIGGER_CREATE_DIALOG"));
		// This overrides the isValid() state set in initUI: a new trigger starts disabled and an
		// edit starts enabled, and later picker callbacks re-evaluate it through changed().
		if(loadme==null)
			bok.setEnabled(false);
		else
			bok.setEnabled(true);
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

	protected boolean isValid(){
		return picker.isAcceptable();
	}


	protected void initUI(Alert loadme){
		main.setLayout(new BorderLayout());
		contentPanel=new JPanel(new BorderLayout());

		main.add("Center",contentPanel);
		contentPanel.setLayout(new GridLayout(1,1));
		picker = new TriggerPickerPanel(client, machines, loadme);
		picker.setTriggerPickerListener(this);
		contentPanel.add(picker);


		if(amEditing)
			bok=new JButton(Language.get("FINISH"));
		else
			bok=new JButton(Language.get("CREATE"));
		SHButtonUI.makeButtonBlue(bok);
		bcancel=new JButton(Language.get("CANCEL"));
		bcancel.addActionListener(this);
		JPanel buttons=initButtonsPanel();
		main.add("South",buttons);
		bok.addActionListener(this);
		bok.setEnabled(isValid());
		this.setFocusComponent(bok);
		bok.addKeyListener(this);
		getContentPane().add(main);
	}

	private JPanel initButtonsPanel(){
		JPanel buttons=new JPanel();
		buttons.setLayout(new ScaledFlowLayout(FlowLayout.RIGHT,QuaneVikLookAndFeel.scale(10),QuaneVikLookAndFeel.scale(10)));
		buttons.add(bcancel);
		buttons.add(bok);
		SwingUtil.setSizesToWidest(bcancel,bok);
		return buttons;
	}


	public void actionPerformed(ActionEvent e) {
		// Only bok and bcancel register this listener, so any source other than bok is treated as
		// cancel.
		if(e.getSource()==bok)
			okPressed(true);
		else
			cancelPressed();
	}




	public void changed(){
		// bok is created after the picker's listener is set, so a callback arriving in between
		// finds it null.
		if(bok!=null)
			bok.setEnabled(isValid());
	}

	public void keyTyped(KeyEvent e) {

	}



	public void keyPressed(KeyEvent e) {

	}



	public void keyReleased(KeyEvent e) {
		// Enter closes with createPair false, unlike a click on bok, which passes true; Enter is
		// ignored while the picker is not acceptable.
		if(e.getKeyCode()==KeyEvent.VK_ENTER && isValid())
			okPressed(false);
		else if(e.getKeyCode()==KeyEvent.VK_ESCAPE)
			cancelPressed();
	}

	protected void okPressed(boolean createPair){
		isOK=true;
		this.createPair=createPair;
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
	 * The argument is ignored; changed() reads the flag back from the picker instead.
	 */
	@Override
	public void isAcceptable(boolean acceptable) {
		changed();
	}
}
