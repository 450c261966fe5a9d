/*
 * Runs a panel for setting up a time-based one-time password: it shows the secret, a QR code for
 * it that a background thread downloads, a field for the generated code, and a Cancel button. Each
 * key release in the field shows a spinner on the validation label and queues a save on a
 * SaverUtil; the save hands the typed code to a thread blocked in getEnteredCode. Escape and
 * Cancel hand over null instead. The code and codeReady fields are the shared state, guarded by
 * this object's monitor. setOK and setError replace the spinner with a coloured glyph.
 */
package com.syrorio.shelp.tech.authentication;

import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.font.GlyphIcons;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.files.FileUtil;
import utils.progtools.SaverUtil;
import utils.progtools.URIUtil;
import utils.swing.SwingUtil;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.icons.InfiniteCircularProgressIcon;
import utils.swing.layout.GbPanel;

public class TOTPRegistrationPanel implements KeyListener, SaverUtil.SaveListener, ActionListener {
    /**
     * The doubled percent signs become single ones after String.format, so chld is sent as M%7C0.
     * chs takes the width and height, for example 150x150, and chl takes the already encoded
     * otpauth URL.
     */
    private static final String QR_FORMAT = "https://chart.googleapis.com/chart?chs=%dx%d&chld=M%%7C0&cht=qr&chl=%s";
    private static final String CHL_PART = "otpauth://totp/%s@%s%%3Fsecret%%3D%s%%26digits=%d%%26issuer=%s";
    private final String secretCode;
    private final int codeLength;
    private final String username;
    private final String host;
    private final String issuer;
    private GbPanel rootComponent = new GbPanel(new ScaledInsets(5, 5, 5, 5));
    private JTextField codeEntryField;
    private JLabel validationLabel;
    private JButton closeButton;

    public JPanel getRootComponent() {
        return rootComponent;
    }

    public TOTPRegistrationPanel(String secretCode, int codeLength, String username, String host, String issuer) {
        this.secretCode = secretCode;
        this.codeLength = codeLength;
        this.username = username;
        this.host = host;
        this.issuer = issuer;
        initUI();
    }

    @Override
    public void keyTyped(KeyEvent e) {

    }

    @Override
    public void keyPressed(KeyEvent e) {

    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Escape takes the same path as the Cancel button. Null with codeReady set tells the
        // waiting caller the user cancelled.
        if (e.getKeyCode()==KeyEvent.VK_ESCAPE) {
            synchronized(this) {
                code = null;
                codeReady = true;
                notify();
            }
            return;
        }
        // Every other key release, including arrow or shift keys, shows the spinner and queues a
        // check of the field's current text.
        setChecking();
        serverRequestor.queueSave();
    }
    //This makes sure that we only process one server requestor at a time so that we don't have race conditions
    private SaverUtil serverRequestor = new SaverUtil("Server Code Query",500,this,false);


    //Hands the most recently entered code (without spaces) to the waiting caller.
    //Note it only performs one save at a time.
    @Override
    public void performSave() {
        try {
            String text = codeEntryField.getText().trim();
            synchronized(this) {
                // Surrounding whitespace is trimmed and inner spaces removed, so " 123 456 "
                // becomes "123456". A later save overwrites a code nobody has read yet. Only the
                // latest value reaches the waiter.
                code = text.replace(" ","");
                codeReady = true;
                notify();
            }
        } catch(Exception e) {
            // If reading the field fails, nothing is handed over and the waiter keeps blocking.
            e.printStackTrace();
        }
    }
    
    //Blocks until a code is entered; returns null if cancelled, otherwise the value
    public String getEnteredCode() {
        synchronized (this) {
            try {
                // The loop guards against spurious wakeups. It returns only once a save, Escape or
                // Cancel has set codeReady.
                while (!codeReady) {
                    wait();
                }
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
                
            // The flag is cleared before returning, so each handoff is consumed once and the next
            // call blocks for a new entry.
            codeReady = false;
            return code;
        }
    }
    
    
    private String code;
    private boolean codeReady;
    /**
     * Handles the Cancel button the same way as Escape: null is handed to the caller in
     * getEnteredCode.
     */
    public void actionPerformed(ActionEvent e) {
        synchronized(this) {
            code = null;
            codeReady = true;
            notify();
        }

    }
    
  
    /**
     * The number sits at the top of its own BorderLayout column, so it stays level with the first
     * line of a message that wraps over several lines.
     */
    private class NumberedPanel extends JPanel {
        public NumberedPanel(int number, String msg) {
            JLabel numLabel = new JLabel(Integer.toString(number)+". ");
            JPanel numberPanel = new JPanel(new BorderLayout());
            numberPanel.add(numLabel,BorderLayout.NORTH);
            JLabel messageLabel = new JLabel(msg);
            setLayout(new BorderLayout(5,5));
            add(numberPanel,BorderLayout.WEST);
            add(messageLabel,BorderLayout.CENTER);
        }
        
    }
  
    public void initUI() {
        rootComponent.setBorder(SHBorderFactory.createEmptyBorder(10, 5, 5, 5));
        JLabel title = new JLabel(Language.get("TOTP_TITLE"));
        title.setFont(SHStyle.largeFont);
        JLabel message = new JLabel("<html>"+Language.get("TOTP_MESSAGE"));
        JLabel qrCode = new JLabel();
        qrCode.setBackground(Color.white);
        
        qrCode.setBorder(SHBorderFactory.createLineBorder(Color.lightGray));
        SwingUtil.setSize(qrCode,150,150);
        // This must run before the validation label's font is set below, because getCodeEntryPanel
        // is what creates validationLabel.
        JPanel codeEntryPanel = getCodeEntryPanel();
        int Y=0;
        rootComponent.add(title,0,Y++,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(3,3,10,3));
        rootComponent.add(message,0,Y++,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(3,3,20,3));
        // Y is not advanced here because the QR code shares this row in column 1.
        rootComponent.add(new NumberedPanel(1,"<html>"+Language.get("TOTP_CONFIGURE",new Object[] {"<B>"+secretCode+"</B>"})),0,Y,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,15,5));
        // The QR code spans three rows, beside step 1, step 2 and the entry panel. Its weights are
        // zero, so it keeps its set size.
        rootComponent.add(qrCode,1,Y++,1,3,0,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
        rootComponent.add(new NumberedPanel(2,Language.get("TOTP_CODE")),0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        rootComponent.add(codeEntryPanel,0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
        closeButton = new JButton(Language.get("CANCEL"));
        closeButton.addActionListener(this);
        JPanel buttonsPanel = new JPanel(new BorderLayout());
        buttonsPanel.add(closeButton,BorderLayout.SOUTH);
        // The button row spans both columns and has weighty 1, so it takes the extra height and
        // the button sits at the bottom.
        rootComponent.add(buttonsPanel,0,Y,2,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE);
        Font f = GlyphIcons.getFont(20f);
        validationLabel.setFont(f);
        // The thread starts itself in its constructor and runs only after the label has been
        // placed in the layout.
        new QRCodeThread(qrCode);
    }

  
    private JPanel getCodeEntryPanel() {
        GbPanel codeEntryPanel = new GbPanel(new ScaledInsets(5,5,5,5));
        TextField textField = new TextField(null,null,1);
        textField.setExampleValue("123456");
        // The minimum and maximum length are both codeLength, so the field accepts exactly that
        // many characters.
        textField.setLengthConstraints(codeLength,codeLength);
        codeEntryField = (JTextField)textField.getComponent();
        codeEntryField.addKeyListener(this);
        validationLabel = new JLabel();
        SwingUtil.setWidth(codeEntryField,200);
        SwingUtil.setWidth(validationLabel,20);
        int X=0;
        JPanel leftBuffer = new JPanel();
        SwingUtil.setWidth(leftBuffer,21);
        codeEntryPanel.add(leftBuffer,X++,0,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.BOTH);
        codeEntryPanel.add(codeEntryField,X++,0,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.BOTH);
        codeEntryPanel.add(validationLabel,X++,0,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.BOTH);
        //right buffer
        codeEntryPanel.add(new JPanel(),X++,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH);
        return codeEntryPanel;
    }
    //////////////////////////
    // Handling loading of qr code image in separate thread
    // Since it requires an internet connection, it can hang for a while, so needs to be run in a separate thread
    class QRCodeThread extends Thread {
        private final JLabel qrCode;
        private boolean die = false;
        public void die() {
            die = true;
        }
        public QRCodeThread(JLabel qrCode) {
            this.qrCode = qrCode;
            // The thread starts as soon as it is constructed, so callers need only create it.
            start();
        }
        
        public void run() {
            // All icon changes go through the event thread. The animated arrow shows while the
            // download blocks this thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    qrCode.setHorizontalAlignment(SwingConstants.CENTER);
                    qrCode.setIcon(ArrowAnimatedIcon.INSTANCE);
                }
            });
            try {
                
                final BufferedImage image = getQRCodeImage();   
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // On success the grey placeholder border is removed and the downloaded
                        // image replaces the arrow.
                        qrCode.setBorder(SHBorderFactory.createEmptyBorder());
                        qrCode.setIcon(new ImageIcon(image));
                        qrCode.repaint();
                    }
                });
            } catch(Throwable t) {
                // If the download or decoding fails, the QR area is hidden and the step 1 text
                // still gives the secret.
                qrCode.setVisible(false);
                rootComponent.repaint();
                t.printStackTrace();
            }
        }
    }
  
    
  
    //////////////////////////////////
    // For displaying a different color or font, depending on whether 
    // authentication was verified or not
  
    public void setChecking() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                InfiniteCircularProgressIcon circularInfinite = SHProgressIcons.getCircularInfinite(16);
                circularInfinite.setUpdateComponent(validationLabel);
                circularInfinite.switchOn();
                validationLabel.setText("");
                validationLabel.setIcon(circularInfinite);
                validationLabel.repaint();
            }
        });
    }

    public void setOK() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                validationLabel.setForeground(SHStyle.JPANEL_BACKGROUND_COLOR_BLUE_DARKER);
                validationLabel.setIcon(null);
                validationLabel.setText("\uE194");
                validationLabel.repaint();
            }
        });
    }
    public void setError() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                validationLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
                validationLabel.setText("\uE193");
                validationLabel.setIcon(null);
                validationLabel.repaint();
            }
        });
    }
    
    
    
    ///////////////////////////////////
    // URL for generating QR code image
    public String getQRBarcodeURL(int width, int height, String user, String host, String issuer) {
        String query = URIUtil.createQueryString(new String[] {"secret","digits","issuer"},new String[] {secretCode,Integer.toString(codeLength),issuer});
        query = "?"+query;
        String chlUrl  = "otpauth://totp/"+user+"@"+host;
        chlUrl+=query;
        try {
            //Encode the whole otpauth URL as a single query value, then escape its percent symbols for the format string.
            chlUrl = URIUtil.urlEncodeSingleURLQueryKeyValue(chlUrl);
            chlUrl = URIUtil.escapeAllReservedPercentEncodingCharacters(chlUrl);
        } catch(Throwable t) {
            // If encoding fails, the unencoded otpauth URL is placed into the format as it stands.
            t.printStackTrace();
        }
        return String.format(QR_FORMAT, width, height, chlUrl);
    }
    
    
    
    
    /////////////////////////////////////////
    // Downloading the QR code image
    public BufferedImage getQRCodeImage() throws IOException{
        // The image is requested at 150 by 150, the same size the QR label was given in initUI.
        URL url = new URL(getQRBarcodeURL(150, 150, username, host, issuer));
        URLConnection conn = url.openConnection();
        InputStream in = new BufferedInputStream(conn.getInputStream());
        try {
            // ImageIO.read returns null when no installed reader recognises the response. The
            // stream is closed either way.
            return ImageIO.read(in);
        } finally {
            FileUtil.robustClose(in);
        }
    }
    
    /**
     * A standalone check: it loads the translations, prints a sample QR URL and shows the panel
     * with sample values in a test frame.
     */
    public static void main(String[] args) throws Exception {
        SafeResourceBundle bundle = Language.DEFLANG;
        SafeResourceBundle.addReplaceString("QuaneVik",
                "Alice's", null);
        Language.loadTranslations();
        
        QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
        TOTPRegistrationPanel reg = new TOTPRegistrationPanel("TOTP_SECRET_PLACEHOLDER",6,"Alice","helpdesk.example","It's a test");
        System.out.println(reg.getQRBarcodeURL(100,100,"bob","example.com","ACME's Co"));
        frame.getContentPane().add(reg.getRootComponent());
        frame.setVisible(true);
       
    }
    
}
