/*
 * Builds a form with a heading field and a wrapping message area, and on Send passes the chosen
 * machines with the trimmed heading and message to the access-panel listener on a new thread. The
 * machines array given at construction is the only state that marks an open session. Send, Cancel
 * and stopConfiguring all clear it, and isConfiguring reports whether it is still set. Both
 * buttons finish by calling cancelled() on the service listener. The layout is built once in the
 * constructor, and callers embed the JPanel returned by getRootComponent.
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
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.GbPanel;

// shows the notification messages panel to send to users
public class MachineNotificationPanel implements ActionListener {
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
     * Non-null while a notification session is open. The null check in okPressed and the result of
     * isConfiguring both depend on this field.
     */
    private Machine[] configuringMachines = null;
    private AccessPanelListener accessPanelListener;
    private ServiceConfigureListener serviceListener;

    public JPanel getRootComponent() {
        return rootComponent;
    }

    /**
     * Machines may be null, and then Send starts no thread. The service listener is called by both
     * buttons, so it must be set before any button is pressed.
     */
    public MachineNotificationPanel(Machine[] machines, AccessPanelListener l, ServiceConfigureListener sl) {
        accessPanelListener = l;
        configuringMachines = machines;
        serviceListener = sl;
        initUI();
    }

    private void initUI() {
        JLabel title = new JLabel();
        title.setFont(SHStyle.largeFont);
        title.setText(Language.get("RANOTIFY_TITLE"));
        title.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
        title.setHorizontalAlignment(SwingConstants.CENTER);

        content.setLineWrap(true);
        content.setWrapStyleWord(true);

        rootComponent.add(title, BorderLayout.NORTH);
        rootComponent.add(contentPanel, BorderLayout.CENTER);

        sendButton = new JButton(Language.get("SEND_NOTIFICATION"));
        cancelButton = new JButton(Language.get("CANCEL"));
        buttonsPanel = new GbPanel(new ScaledInsets(0, 3, 3, 3));
        // Cancel is anchored east in column 0 and Send is anchored west in column 1, so the two
        // buttons meet in the middle of their cells.
        buttonsPanel.add(cancelButton, 0, 0, 1, 0, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        buttonsPanel.add(sendButton, 1, 0, 1, 0, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        buttonsPanel.setOpaque(false);
        buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
        SHButtonUI.makeButtonBlue(sendButton);

        JLabel ltitle = new JLabel(Language.get("HEADING"));
        JLabel lmsg = new JLabel(Language.get("MESSAGE"));
        // One shared empty border gives both labels 5 pixels of top space.
        Border shunt = SHBorderFactory.createEmptyBorder(5, 0, 0, 0);
        ltitle.setBorder(shunt);
        lmsg.setBorder(shunt);

        msgPanel.add(ltitle, 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE);
        msgPanel.add(subject, 1, 0, 1, 1, 1000, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        msgPanel.add(lmsg, 0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE);
        msgPanel.add(scroll, 1, 1, 1, 1, 1000, 10000, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        contentPanel.addCenter(msgPanel);
        contentPanel.addSouth(buttonsPanel);

        // Both buttons share this object as their listener, and actionPerformed tells them apart
        // by event source.
        cancelButton.addActionListener(this);
        sendButton.addActionListener(this);

    }

    /**
     * Standalone preview. It loads translations before building the panel because initUI reads
     * every label through Language.get.
     */
    public static void main(String args[]) throws IOException, InterruptedException {
        QuaneVikFrame frame = new QuaneVikFrame();
        frame.setSize(500, 200);
        Language.loadTranslations();
        MachineNotificationPanel mcp = new MachineNotificationPanel(null, null, null);
        frame.getContentPane().add(mcp.getRootComponent());
        frame.setVisible(true);
        Thread.sleep(1000);
    }

    public boolean isConfiguring() {
        if (configuringMachines == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Clears the pending machines whatever saveResult is, so isConfiguring then returns false.
     */
    public void stopConfiguring(boolean saveResult) {
        configuringMachines = null;
    }

    /**
     * Starts a send only while machines are pending. A later press after the field is cleared
     * sends nothing and only notifies the listener.
     */
    private void okPressed() {
        if (configuringMachines != null) {
            // The thread keeps its own reference to the array, so nulling the field on the next
            // line does not affect the send.
            new NotifierThread(configuringMachines).start();
        }
        configuringMachines = null;
        serviceListener.cancelled();
    }

    private void cancelPressed() {
        configuringMachines = null;
        serviceListener.cancelled();
    }

    /**
     * Any source other than the Send button, Cancel included, is treated as a cancel.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == sendButton) {
            okPressed();
        } else {
            cancelPressed();
        }
    }

    /**
     * Runs the listener call off the event thread. It reads the outer text fields when run()
     * executes, not when the thread is created.
     */
    class NotifierThread extends Thread {
        Machine[] machines;

        public NotifierThread(Machine[] machines) {
            this.machines = machines;
        }

        public void run() {
            // Both texts are trimmed, so a heading of "  Reboot at 5 " is sent as "Reboot at 5".
            accessPanelListener.doRemoteMachinesNotification(machines, subject.getText().trim(),
                    content.getText().trim());
        }
    }

}
