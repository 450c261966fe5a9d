/*
 * Builds a panel where a technician enters a heading and a message to send as a notification to a
 * set of machines. The constructor stores the target machines and two listeners, then builds the
 * Swing tree under rootComponent, which the caller embeds. Both buttons go through
 * actionPerformed. Send starts a background NotifierThread that passes the machines and the
 * trimmed text to AccessPanelListener. Both Send and Cancel then clear the machine array and
 * report cancelled() to the service listener, and isConfiguring reports whether that array is
 * still set.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.sgateway.ui.configure.ServiceConfigureListener;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

import utils.swing.components.debug.SHDebugTextArea;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.GbPanel;

public class MachineNotificationPanel implements ActionListener{

    private GbPanel                         		buttonsPanel             				= new GbPanel();
    private JButton                         		sendButton, cancelButton;
    
    private GbPanel									msgPanel								= new GbPanel(new ScaledInsets(5,5,5,5));
    private JTextField	                            subject									= new JTextField();
    private JTextArea								content									= new SHDebugTextArea();
    private JScrollPane								scroll									= new JScrollPane(content);
    private JPanel			                		rootComponent							= new JPanel(new BorderLayout());
    private BorderPanel                         	contentPanel							= new BorderPanel();
    
    /**
     * Machines to notify; a non-null value means the panel is still configuring, and
     * stopConfiguring, okPressed and cancelPressed all set it to null.
     */
    private Machine									configuringMachines[];
    private AccessPanelListener						accessPanelListener;
    private ServiceConfigureListener				serviceListener;
    
    
    public JPanel getRootComponent() {
        return rootComponent;
    }
    

    public MachineNotificationPanel(Machine machines[], AccessPanelListener listener,ServiceConfigureListener serviceListener) {
        super();
        this.accessPanelListener=listener;
        this.configuringMachines=machines;
        this.serviceListener=serviceListener;
        initUI();
    }
    
    
    private void initUI() {
        
        JLabel title=new JLabel(); 
        title.setFont(SHStyle.largeFont);
        title.setText(Language.get("RANOTIFY_TITLE"));
        title.setBorder(SHBorderFactory.createEmptyBorder(3,3,3,3));
        title.setHorizontalAlignment(JLabel.CENTER);
        
        // Word wrapping keeps long messages inside the scroll pane's width instead of growing one
        // long line.
        content.setLineWrap(true);
        content.setWrapStyleWord(true);

        rootComponent.add(title, BorderLayout.NORTH);
        rootComponent.add(contentPanel, BorderLayout.CENTER);
    
        sendButton=new JButton(Language.get("SEND_NOTIFICATION"));
        cancelButton=new JButton(Language.get("CANCEL"));
        
        buttonsPanel=new GbPanel(new ScaledInsets(0,3,3,3));
        buttonsPanel.add(cancelButton, 0, 0, 1, 0, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        buttonsPanel.add(sendButton, 1, 0, 1, 0, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        buttonsPanel.setOpaque(false);
        buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(3,3,3,3));

        SHButtonUI.makeButtonBlue(sendButton);
        
        JLabel ltitle=new JLabel(Language.get("HEADING"));
        JLabel lmsg=new JLabel(Language.get("MESSAGE"));

        // One shared empty border adds 5 pixels of top padding to both field labels, which are
        // anchored NORTHEAST in their cells.
        Border shunt=SHBorderFactory.createEmptyBorder(5, 0, 0, 0);
        ltitle.setBorder(shunt);
        lmsg.setBorder(shunt);
        
        msgPanel.add(ltitle, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE);
        msgPanel.add(subject, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        msgPanel.add(lmsg, 0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE);
        msgPanel.add(scroll, 1, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        
        contentPanel.addCenter(msgPanel);
        contentPanel.addSouth(buttonsPanel);
        // Both buttons share this listener, and actionPerformed tells them apart by the event
        // source.
        cancelButton.addActionListener(this);
        sendButton.addActionListener(this);
        
    }
    
    public boolean isConfiguring() {
        if(configuringMachines==null)return false;
        return true;
    }


    /**
     * Only clears the target machines, so isConfiguring turns false; unlike okPressed and
     * cancelPressed, it calls no listener.
     */
    public void stopConfiguring(boolean saveResult) {
        configuringMachines=null;
        
    }

    
    /**
     * The null check stops a second Send from starting another thread after the array was cleared;
     * cancelled() is still reported to the service listener even when a notification was sent.
     */
    private void okPressed() {
    	if(configuringMachines!=null) {
    		new NotifierThread(configuringMachines).start();
    	}
    	configuringMachines=null;
        serviceListener.cancelled();
    }
    
    private void cancelPressed() {
        configuringMachines=null;
        serviceListener.cancelled();
    }


    @Override
    public void actionPerformed(ActionEvent e) {
    	// Any source other than the Send button is treated as Cancel.
    	if(e.getSource()==sendButton) {
    		okPressed();
    	} else {
    		cancelPressed();
    	}    	
    }
    
    
    /**
     * Runs the notification off the Swing event thread and keeps its own reference to the machine
     * array, so clearing configuringMachines afterwards does not affect it.
     */
    class NotifierThread extends Thread{
    	
    	Machine machines[];
    	
    	public NotifierThread(Machine machines[]) {
    		this.machines=machines;
    	}
    	
    	@Override
    	public void run() {
    		// Subject and message are read and trimmed when the thread runs, not when Send is
    		// pressed; for example, a subject of "  Reboot " is sent as "Reboot".
    		accessPanelListener.doRemoteMachinesNotification(machines,subject.getText().trim(),content.getText().trim());
    	}
    }
    
}
