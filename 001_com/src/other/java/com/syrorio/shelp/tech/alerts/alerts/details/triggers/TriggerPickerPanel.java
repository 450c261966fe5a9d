/*
 * Builds a two-level sliding chooser with one item per entry of AlertCategory.ALL. Each category
 * item holds one item per alert type that ResourceSerialiser returns for it, and each type item
 * carries its own TriggerConfigPanel. The field cNT tracks the config panel of the type the user
 * slid to, or of the preselected type when editing, and getConfiguredAlert reads the result from
 * it. Acceptability reported by that panel is stored here and relayed to the registered listener.
 */
package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import com.syrorio.shelp.common.Language;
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
import utils.swing.images.transofmspecs.OverlaySpec;

public class TriggerPickerPanel extends JPanel implements TriggerConfigListener, SlidingChoiceListener {

	private TriggerConfigListener listener;
	private final TechClient client;
	private final MachineTreeModel machines;
	private TriggerConfigPanel cNT;

	public void setTriggerPickerListener(TriggerConfigListener tcl){
		listener=tcl;
	}

	public TriggerPickerPanel(TechClient client, MachineTreeModel machines, Alert alert){
		this.client=client;
		this.machines=machines;
		initUI(alert);
	}

	private ChoiceItem getChoiceItem(Alert at){
		Icon icon;
		if(at.getTypeOverlayKey()!=null)
			icon=ImageLoader.getImageIcon(new OverlaySpec(at.getTypeIconKey(),at.getTypeOverlayKey()));
		else
			icon=ImageLoader.getImageIcon(at.getTypeIconKey());
		// The type item's content panel is the TriggerConfigPanel for this alert; transitionedTo
		// and the preselection code cast it back.
		ChoiceItem ci=new ChoiceItem(Language.get(at.getTypeNameKey()),Language.get(at.getTypeDescKey()),null,icon,new TriggerConfigPanel(client,machines,at));
		return ci;
	}

	private ChoiceItem getChoiceItem(AlertCategory cat,Alert loadme){
		ArrayList<Alert> alerts=ResourceSerialiser.getCategory(cat);
		ArrayList<ChoiceItem>choices=new ArrayList<ChoiceItem>();
		for(Alert alert : alerts){
			if(loadme!=null){
				// Exact class comparison: only the type whose class equals loadme's is replaced by
				// loadme itself, so an edit keeps the existing alert and its ID. Every other type
				// gets a copy from cloneWithNewID.
				if(alert.getClass()==loadme.getClass()){
					ChoiceItem item=getChoiceItem(loadme);
					item.setPreSelected(true);
					cNT=(TriggerConfigPanel)item.getContentPanel();
					// Only the preselected panel gets a listener here; the other panels are wired
					// up when the user slides to them.
					cNT.setTriggerConfigListener(this);
					choices.add(item);
				}else
					choices.add(getChoiceItem(alert.cloneWithNewID()));
			}else
				choices.add(getChoiceItem(alert.cloneWithNewID()));
		}
		String exampleKey=cat.getName()+"_EX";
		String example=Language.get(exampleKey);
		// A lookup that comes back equal to its key is treated as no text, so a category without
		// an _EX entry shows no example.
		if(example.equals(exampleKey))
			example=null;
		ChoiceItem gauges=new ChoiceItem( Language.get(cat.getName()) , Language.get(cat.getName()+"_DESC"), example, ImageLoader.getImageIcon(cat.getIcon()), choices);
		return gauges;
	}

	private void initUI(Alert loadme){
		AlertCategory[] cats=AlertCategory.ALL;
		ArrayList<ChoiceItem> list=new ArrayList<ChoiceItem>();
		for(AlertCategory cat : cats){
			list.add(getChoiceItem(cat,loadme));
		}
		SlidingChoiceList choiceList=new SlidingChoiceList(list);
		choiceList.setSlidingChoiceListener(this);
		setLayout(new BorderLayout());
		add("Center",choiceList.getRootComponent());
	}

	@Override
	public void transitionedTo(ChoiceItem item) {
		JComponent jc=item.getContentPanel();
		// An item without a content panel marks the selection unacceptable, and cNT keeps pointing
		// at the previous panel.
		if(jc!=null){
			cNT=(TriggerConfigPanel)jc;
			cNT.setTriggerConfigListener(this);
		}else{
			isAcceptable(false);
		}
	}

	public Alert getConfiguredAlert(){
		// cNT is null until a type has been preselected or slid to, so call this only after that.
		return cNT.getConfiguredAlert();
	}

	boolean acceptable=false;

	public boolean isAcceptable() {
		return acceptable;
	}

	@Override
	public void  isAcceptable(boolean acceptable) {
		// The flag is stored before forwarding because the dialog reads isAcceptable() back.
		// The preselected panel calls back before listener is set; that state is only stored.
		this.acceptable=acceptable;
		if(listener!=null)
			listener.isAcceptable(acceptable);
	}

}
