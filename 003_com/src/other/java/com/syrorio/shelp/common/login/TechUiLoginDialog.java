/*
 * Shows a modal dialog that asks for a server host, port and password, laid out as a three-row
 * label and field grid above login and exit buttons. The constructor builds the layout, registers
 * the dialog as action and key listener, and then shows it. Because the dialog is modal,
 * setVisible(true) returns only once it is hidden, so the constructor itself returns after the
 * user has answered. The caller then reads the entered values through the getters, which return
 * null unless login was chosen.
 */
package com.syrorio.shelp.common.login;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.utils.gui.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;

public class TechUiLoginDialog extends JDialog implements ActionListener, KeyListener
{
    JTextField server=new JTextField();
    JTextField port=new JTextField();
    JPasswordField pass=new JPasswordField();

    JLabel lserver;
    JLabel lport;
    JLabel lpass;

    JPanel main=new JPanel();
    JPanel panel=new JPanel();
    JPanel buttons=new JPanel();

    JButton bok;
    JButton bcancel;

    /**
     * Opens with empty host and port fields.
     */
    public TechUiLoginDialog(Container frame, ResourceBundle lang)
    {
        this(frame, lang, null, null);
    }

    /**
     * inithost and initport prefill the fields when not null; when both are given, the password
     * field gets focus, since only the password is left to type.
     */
    public TechUiLoginDialog(
        Container frame,
        ResourceBundle lang,
        String inithost,
        String initport)
    {
        super();
        setModal(true);

        lserver = new JLabel(lang.getString("SERVER_HOST_OR_IP"));
        lport = new JLabel(lang.getString("SERVER_PORT"));
        lpass = new JLabel(lang.getString("SERVER_PASSWORD"));

        bok=new JButton(lang.getString("LOGIN"), ImageLoader.getImageIcon("images/svg/arrows/right-moving.svg,16"));
        bcancel=new JButton(lang.getString("EXIT"), ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"));

        // Centres a provisional 300 by 300 size before any content exists; it is centred again
        // with the real packed size further down.
        GuiUtils.centreComponent
            (this,
            frame,
            300,
            300);

        // Set up the main layout
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        // Labels sit in column 0 with weightx 100 and fields in column 1 with weightx 300, so
        // extra width is shared 1:3; with 400 spare pixels the labels gain 100 and the fields 300.
        // Rows 0, 1 and 2 hold host, port and password.
        gbl.setConstraints(
            lserver,
            new GridBagConstraints(
                0,
                0,
                1,
                1,
                100,
                100,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new ScaledInsets(2,2,2,2),
                0,
                0));

        gbl.setConstraints(
            server,
            new GridBagConstraints(
                1,
                0,
                1,
                1,
                300,
                100,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new ScaledInsets(2,2,2,2),
                0,
                0));

        gbl.setConstraints(
            lport,
            new GridBagConstraints(
                0,
                1,
                1,
                1,
                100,
                100,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new ScaledInsets(2,2,2,2),
                0,
                0));

        gbl.setConstraints(
            port,
            new GridBagConstraints(
                1,
                1,
                1,
                1,
                300,
                100,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new ScaledInsets(2,2,2,2),
                0,
                0));

        gbl.setConstraints(
            lpass,
            new GridBagConstraints(
                0,
                2,
                1,
                1,
                100,
                100,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new ScaledInsets(2,2,2,2),
                0,
                0));
        gbl.setConstraints(
            pass,
            new GridBagConstraints(
                1,
                2,
                1,
                1,
                300,
                100,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new ScaledInsets(2,2,2,2),
                0,
                0));
        panel.setLayout(gbl);

        // The order of these add calls does not decide placement, because each component's cell
        // comes from the constraints registered above with setConstraints.
        panel.add(server);
        panel.add(port);
        panel.add(pass);
        panel.add(lserver);
        panel.add(lport);
        panel.add(lpass);

        this.getContentPane().add(main);
        main.setLayout(new BorderLayout());
        main.add("Center", panel);
        main.add("South", buttons);
        buttons.setLayout(new ScaledFlowLayout(1));
        buttons.add(bok);
        buttons.add(bcancel);

        bok.addActionListener(this);
        bcancel.addActionListener(this);
        server.addKeyListener(this);
        port.addKeyListener(this);
        pass.addKeyListener(this);
        setTitle(ClientBranding.get().getApplicationName(false)+" "+lang.getString("SERVER_LOGIN"));

        // pack sizes the dialog to its content first, so the second centring uses the measured
        // size; a packed 240 by 150 dialog is centred as 300 by 150.
        pack();
        Rectangle bounds=getBounds();
        // Enforce a minimum dialog width
        if (bounds.width<300) bounds.width=300;
        GuiUtils.centreComponent
            (this,
            frame,
            bounds.width,
            bounds.height);
        if (inithost!=null) server.setText(inithost);
        if (initport!=null) port.setText(initport);
        if (inithost!=null && initport!=null)
        {
            
            pass.requestFocus();
            pass.grabFocus();
        }
        // Blocks here until the dialog is hidden, because it was made modal above.
        this.setVisible(true);
        if (inithost!=null && initport!=null)
        {
            pass.requestFocus();
            pass.grabFocus();
        }
    }

    /**
     * Host text captured when login was chosen by button or Enter; null after exit, Escape, or
     * closing the window.
     */
    public String getServer()
    {
        return sserver;
    }

    public String getPort()
    {
        return sport;
    }

    public String getPass()
    {
        return spass;
    }

    /**
     * Results copied out of the text fields when the dialog is dismissed; they stay null until
     * login is chosen.
     */
    String sserver=null;
    String sport=null;
    String spass=null;

    public void actionPerformed(ActionEvent e)
    {
        Object o=e.getSource();

        actionPerformed(o);
    }


    /**
     * Shared by the button listener and the key handler: the login source copies all three fields,
     * the exit source clears the results, and every call hides the dialog, which ends the modal
     * wait in the constructor.
     */
    public void actionPerformed(Object o)
    {
        if (o==bok)
        {
            sserver=server.getText();
            sport=port.getText();
            spass=pass.getText();
        }
        else if (o==bcancel)
        {
            sserver=null;
            sport=null;
            spass=null;
        }
        setVisible(false);
    }

    // KEY LISTENER
    public void keyPressed(KeyEvent e)
    {
        // The dialog listens on all three text fields, so Enter in any of them acts as login and
        // Escape as exit.
        if (e.getKeyCode()==KeyEvent.VK_ENTER)
        {
            actionPerformed(bok);
        }
        else if (e.getKeyCode()==KeyEvent.VK_ESCAPE)
        {
            actionPerformed(bcancel);
        }
    }

    public void keyReleased(KeyEvent e)
    {
    }

    public void keyTyped(KeyEvent e)
    {
    }
}
