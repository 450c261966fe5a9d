package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.alerts.AlertCategory;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import utils.swing.components.animated.slider.ChoiceItem;
import utils.swing.components.animated.slider.SlidingChoiceList;
import utils.swing.components.animated.slider.SlidingChoiceListener;
import utils.swing.images.ImageLoader;

/**
 * Panel to sit in the center of {@link TriggerPickerDialog} and allow the user to choose
 * the desired trigger type.
 *
 */
public class TriggerPickerPanel extends JPanel implements SlidingChoiceListener, TriggerConfigListener{

	TriggerConfigListener listener;
	
	TechClient client;
	MachineTreeModel machines;
	
	TriggerConfigPanel current;
	
	/**
	 * Listener is notified when certain events occur.  See {@link TriggerConfigListener}.
	 */
	public void setTriggerPickerListener(TriggerConfigListener listener){
		this.listener=listener;
	}
	
	
	
	public TriggerPickerPanel(TechClient client, MachineTreeModel machines){
		this.client = client;
		this.machines = machines;
		initUI(null);
	}
	
	public TriggerPickerPanel(TechClient client, MachineTreeModel machines, Alert alert){
		this.client = client;
		this.machines = machines;
		initUI(alert);
	}

	
	/**
	 * Creates a choice item for the specified Alert instance, with a config panel
	 * for it as its content.<br>
	 * If there is an icon overlay,that will be applied by this method.
	 */
	private ChoiceItem getChoiceItem(Alert alert){
		Icon icon;
		if(alert.getTypeOverlayKey()!=null){
			icon=ImageLoader.getImageIcon(Icons.overlay(alert.getTypeIconKey(), alert.getTypeOverlayKey()));
		} else icon=ImageLoader.getImageIcon(alert.getTypeIconKey());
		
		ChoiceItem cc = new ChoiceItem(Language.get(alert.getTypeNameKey()), 
							 Language.get(alert.getTypeDescKey()), 
							 null, icon, new TriggerConfigPanel(client, machines, alert));
		return cc;
	
	}
	
	
	/**
	 * Creates a choice item with all the specified alert types under the specified category as children choices.
	 */
	private ChoiceItem getChoiceItem(AlertCategory cat, Alert loadme){
		ArrayList<Alert> alerts = ResourceSerialiser.getCategory(cat);
		ArrayList<ChoiceItem> choices = new ArrayList<ChoiceItem>();
		for(Alert alert : alerts){
			// When editing, the entry whose class matches the loaded alert uses that alert itself,
			// so its ID is kept. It is preselected and becomes current without any transition. If
			// several categories hold that class, the last one wins.
			if(loadme != null) {
				if(alert.getClass() == loadme.getClass()){
					ChoiceItem item = getChoiceItem(loadme);
					item.setPreSelected(true);					
					current = (TriggerConfigPanel) item.getContentPanel();
					current.setTriggerConfigListener(this);
					choices.add(item);
				} else {
					choices.add(getChoiceItem(alert.cloneWithNewID()));				
				}
			} else {
				// Every other entry gets a clone of the category's alert with a new ID.
				choices.add(getChoiceItem(alert.cloneWithNewID()));				
			}

		}
		
		//set cat. example to null if there is none defined
		String exampleKey = cat.getName() + "_EX";
		String example = Language.get(exampleKey);
		// A lookup that returns the key unchanged means no translation exists, so the category
		// shows no example.
		if(example.equals(exampleKey)) example=null;
		
		return new ChoiceItem(Language.get(cat.getName()), Language.get(cat.getName() +"_DESC"), 
				  			  example, ImageLoader.getImageIcon(cat.getIcon()), choices);
	}
	
	
	
	
	
	
	private void initUI(Alert loadme){		
		AlertCategory[] cats = AlertCategory.ALL;
		ArrayList<ChoiceItem> list = new ArrayList<ChoiceItem>();
		for(AlertCategory cat : cats){
			System.out.println("Alert category: " + cat.getName());
			list.add(getChoiceItem(cat, loadme));
		}
		
		SlidingChoiceList choiceList = new SlidingChoiceList(list);
		choiceList.setSlidingChoiceListener(this);
		this.setLayout(new BorderLayout());
		this.add(BorderLayout.CENTER, choiceList.getRootComponent());
		
	}

	
	
	/**
	 * Selecting an item with no content panel, such as a category, reports the trigger as not
	 * acceptable. Current is left unchanged, so it still points at the previously chosen config
	 * panel.
	 */
	public void transitionedTo(ChoiceItem item){
		JComponent jc = item.getContentPanel();
		if(jc!=null) {
			current=(TriggerConfigPanel)jc;
			// The listener is reattached on every transition to the panel being shown.
			current.setTriggerConfigListener(this);
		}
		else {
			isAcceptable(false);
		}
	}
	
	
	
	
	

	public Alert getConfiguredAlert(){
		// This relies on current having been set by preselection or by a transition.
		return current.getConfiguredAlert();
	}
	

	/**
	 * The flag starts false and only changes through config panel callbacks.
	 */
	boolean acceptable=false;
	public boolean isAcceptable(){
		return acceptable;
	}
	
	public void isAcceptable(boolean acceptable){
		this.acceptable=acceptable;
		// The preselected panel of an edited alert calls back while this panel is built, before
		// the listener is set; that first state is only stored.
		if(listener!=null) listener.isAcceptable(acceptable);
	}

	
	/**
	 * Returns whether the currently selected trigger can create a corollary.
	 */
	public boolean canCreateCorollary(){
		return current != null && current.canCreateCorollary();
	}
}
