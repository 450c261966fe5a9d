/*
 * Collects a heading and a message and sends them as a notification to a set of remote machines.
 * The constructor stores the target machines and the two listeners and builds the form, and the
 * Send and Cancel buttons both route through actionPerformed. Send starts a NotifierThread, which
 * passes the trimmed heading and message to AccessPanelListener.doRemoteMachinesNotification away
 * from the calling thread. After either button the machine set is cleared, which isConfiguring
 * then reports, and ServiceConfigureListener.cancelled is called in both cases.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.sgateway.ServiceConfigureListener;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.GbPanel;

public class MachineNotificationPanel implements ActionListener
{
    private GbPanel buttonsPanel = new GbPanel();
    private JButton sendButton;
    private JButton cancelButton;
    private GbPanel msgPanel = new GbPanel(new ScaledInsets(5, 5, 5, 5));
    private JTextField subject = new JTextField();
    private JTextArea content = new JTextArea();
    private JScrollPane scroll = new JScrollPane(content);
    private JPanel rootComponent = new JPanel(new BorderLayout());
    private BorderPanel contentPanel = new BorderPanel();

    /**
     * Target machines: non-null while the form is in use, and set to null once it is sent,
     * cancelled or stopped.
     */
    private Machine[] configuringMachines;
    private AccessPanelListener accessPanelListener;

    private ServiceConfigureListener serviceListener;

    public JPanel getRootComponent()
    {
        return rootComponent;
    }

    public MachineNotificationPanel(Machine []machines,AccessPanelListener listener,ServiceConfigureListener serviceListener)
    {
        this.accessPanelListener=listener;
        this.configuringMachines=machines;
        this.serviceListener=serviceListener;
        initUI();
    }

    private void initUI()
    {
        JLabel title=new JLabel();
        title.setFont(SHStyle.largeFont);
        title.setText(Language.get("RANOTIFY_TITLE"));
        title.setBorder(SHBorderFactory.createEmptyBorder(3,3,3,3));
        title.setHorizontalAlignment(JLabel.CENTER);

        content.setLineWrap(true);
        content.setWrapStyleWord(true);
        
        rootComponent.add(title,BorderLayout.NORTH);
        rootComponent.add(contentPanel,BorderLayout.CENTER);

        sendButton=new JButton(Language.get("SEND_NOTIFICATION"));
        cancelButton=new JButton(Language.get("CANCEL"));

        // Replaces the GbPanel created at the field so the button row gets its own insets.
        buttonsPanel=new GbPanel(new ScaledInsets(0,3,3,3));
        buttonsPanel.add(cancelButton,0,0,1,0,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
        buttonsPanel.add(sendButton,1,0,1,0,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE);
        buttonsPanel.setOpaque(false);
        buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(3,3,3,3));

        SHButtonUI.makeButtonBlue(sendButton);

        JLabel ltitle=new JLabel(Language.get("HEADING"));
        JLabel lmsg=new JLabel(Language.get("MESSAGE"));
        EmptyBorder shunt = new EmptyBorder(5,0,0,0);
        ltitle.setBorder(shunt);
        lmsg.setBorder(shunt);

        msgPanel.add(ltitle,0,0,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE);
        msgPanel.add(subject,1,0,1,1,1000,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);

        msgPanel.add(lmsg,0,1,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE);
        // The large weights on the heading field and the message area let them take nearly all
        // spare space, leaving the labels at their natural size; the message area also grows
        // vertically.
        msgPanel.add(scroll,1,1,1,1,1000,10000,GridBagConstraints.WEST,GridBagConstraints.BOTH);
        contentPanel.addCenter(msgPanel);
        contentPanel.addSouth(buttonsPanel);
        cancelButton.addActionListener(this);
        sendButton.addActionListener(this);

    }

    /**
     * Standalone preview: loads translations so the Language.get lookups have text, then opens the
     * form in a frame with no machines and no listeners.
     */
    public static void main(String []args) throws IOException, InterruptedException
    {
        QuaneVikFrame frame=new QuaneVikFrame();
        frame.setSize(500,200);
        Language.loadTranslations();
        MachineNotificationPanel mcp=new MachineNotificationPanel(null,null,null);
        frame.getContentPane().add(mcp.getRootComponent());
        frame.setVisible(true);
        Thread.sleep(1000);
    }

    public boolean isConfiguring()
    {
        if(configuringMachines==null) return false;
        return true;
    }

    /**
     * Ends the current use of the form by dropping the target machines, without notifying
     * serviceListener.
     */
    public void stopConfiguring(boolean saveResult)
    {
        configuringMachines=null;
    }

    private void okPressed()
    {
        // Nothing is sent if configuring has already stopped, but the listener is still told the
        // form is done.
        if(configuringMachines!=null)
        {
            new NotifierThread(configuringMachines).start();
        }
        configuringMachines=null;
        // The listener hears cancelled after a send as well as after Cancel, so the form closes
        // either way.
        serviceListener.cancelled();
    }

    private void cancelPressed()
    {
        configuringMachines=null;
        serviceListener.cancelled();
    }

    public void actionPerformed(ActionEvent e)
    {
        // Any source other than sendButton counts as Cancel; only the two buttons register this
        // listener.
        if(e.getSource()==sendButton)
            okPressed();
        else cancelPressed();
    }

    class NotifierThread extends Thread
    {
        Machine []machines;

        public NotifierThread(Machine []machines)
        {
            this.machines=machines;
        }

        /**
         * Reads the heading and message from the Swing fields at the time the thread runs, trims
         * surrounding whitespace, and passes them on with the machines given at construction.
         */
        public void run()
        {
            accessPanelListener.doRemoteMachinesNotification(machines,subject.getText().trim(),
                    content.getText().trim());
        }
    }

}
