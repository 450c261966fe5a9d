/*
 * Swing view that lists peer server configurations and lets an administrator pair the connected
 * server with another server. The list is rebuilt from scratch by initWith whenever the set
 * changes: reloadPeers fetches it on a background thread, and addPeerConfig and deletePeerConfig
 * edit the current list. Each entry is a PeerConfigUI given a reference back to this object. The
 * add button pushes an AdminLogin card onto the overlay; its worker thread creates matching
 * configs on both servers and then returns to card 0. setTechClient must be called before any
 * method that talks to the server.
 */
package com.syrorio.shelp.tech.admin.enterprise;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.adminclient.AdminClient;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import utils.progtools.net.URLParser;
import utils.swing.JFixedWidthPasswordField;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.CardPanel;
import utils.swing.layout.GbPanel;

/**
 * currentPeerConfigs is the list object last passed to initWith, not a copy, so addPeerConfig and
 * deletePeerConfig mutate the caller's list as well.
 */
public class PeerServerList implements ActionListener
{
    private TechClient client;
    /**
     * Card container hosting this view as card 0; the login form is shown as a temporary card, and
     * both ways of closing it call showCard(0).
     */
    private CardPanel overlay;
    private JPanel rootComponent = new ColorPropagatingPanel(new BorderLayout());
    private JPanel titleBar = new ColorPropagatingPanel( new BorderLayout(5,5));
    private JButton connectToPeerButton = new JButton(Language.get("PEER_NEW"),ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
    private GbPanel serverListPanel = new ColorPropagatingGBPanel();
    /**
     * Entries are added through this wrapper but cleared through serverListPanel.removeAll in
     * initWith.
     */
    private StrippedContentPanel serverListContentPanel = new SHStrippedContentPanel(serverListPanel);
    private ArrayList<PeerConfig> currentPeerConfigs = new ArrayList<PeerConfig>();
    private JLabel titleLabel = new JLabel(Language.get("PEER_TITLE"));
    private JLabel desc = new JLabel(Language.get("PEER_DESC"));
    private JScrollPane scroller;

    public PeerServerList(CardPanel panel)
    {
        overlay = panel;
        initUI();
    }

    public void setTechClient( TechClient client)
    {
        this.client = client;
    }

    private void initUI()
    {
        rootComponent.add(titleBar,"North");
        GbPanel mainContent = new ColorPropagatingGBPanel();
        JPanel footer = new JPanel();
        // The list sits in row 0 with weighty 0 while the footer in row 3 has weighty 1, so spare
        // height goes to the footer and entries stay at the top.
        mainContent.add(serverListPanel,0,0,1,1,1,0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        mainContent.add(footer,0,3,1,1,1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        rootComponent.add(mainContent,"Center");
        titleLabel.setFont(SHStyle.largeFont);
        connectToPeerButton.addActionListener(this);
        // Minimum size equals preferred size, so a parent layout that honours minimum sizes cannot
        // squeeze the pane below its content.
        scroller = new JScrollPane(rootComponent) {
            public Dimension getMinimumSize() { return getPreferredSize();}
        };
        scroller.setBorder(SHBorderFactory.createEmptyBorder());
    }

    /**
     * The title bar is not set here; setHasContents copies the root panel's background onto it
     * when it rebuilds.
     */
    public void setBackground( Color c)
    {
        scroller.setBackground(c);
        rootComponent.setBackground(c);
        serverListPanel.setBackground(c);
    }

    /**
     * Two title bar layouts. With an empty list, the title, description and add button are stacked
     * vertically. Otherwise the title is centred with the button on the right, and the description
     * is not shown. A new buttons panel is built on every call, but the same button instance is
     * moved into it.
     */
    private void setHasContents(boolean hasContents)
    {
        // Deferred with invokeLater, so even when called on the event thread the title bar changes
        // only after the current event finishes.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                titleBar.removeAll();
                JPanel buttons = new JPanel( new ScaledFlowLayout() );
                buttons.add(connectToPeerButton);
                if ( !hasContents)
                {
                    desc.setBorder(SHBorderFactory.createEmptyBorder(0,5,0,0));
                    titleBar.setBorder(SHBorderFactory.createEmptyBorder(10,5,0,0));
                    titleBar.add(titleLabel,"North");
                    titleBar.add(desc,"Center");
                    titleBar.add(buttons,"South");
                }
                else
                {
                    titleBar.setBorder(SHBorderFactory.createEmptyBorder(5,5,5,0));
                    titleBar.add(titleLabel,"Center");
                    titleBar.add(buttons,"East");
                }
                titleBar.setBackground(rootComponent.getBackground());
                titleBar.revalidate(); titleBar.repaint();
            }
        } );
    }

    /**
     * For an empty list, only the vertical filler is added and the title bar switches to its
     * explanatory layout. reloadPeers and the login worker reach this method through invokeLater,
     * so it runs on the event thread.
     */
    public void initWith( ArrayList<PeerConfig> peerConfigs)
    {
        setHasContents(peerConfigs.size()>0);
        currentPeerConfigs = peerConfigs;
        serverListPanel.removeAll();
        for( PeerConfig config : peerConfigs)
        {
            PeerConfigUI ui = new PeerConfigUI(config,this);
            serverListContentPanel.addContent(ui.getRootComponent(),null);
        }
        // The filler follows the last entry so the entries pack at the top rather than spreading
        // over the panel.
        serverListContentPanel.addVerticalFiller();
        serverListContentPanel.setBackgroundColours(true);
        serverListPanel.revalidate();
        serverListPanel.repaint();
    }

    /**
     * A failed server delete is only printed; the entry is still removed from the local list and
     * the view, which then no longer matches the server until reloadPeers runs.
     */
    public void deletePeerConfig( PeerConfig peerConfig)
    {
        try
        {
            client.deletePeerConfig(peerConfig);
        }catch ( Exception x )
        {
            x.printStackTrace();
        }
        currentPeerConfigs.remove(peerConfig);
        initWith(currentPeerConfigs);
    }

    /**
     * Membership is tested with equals, so a config already present is ignored and the list is not
     * rebuilt.
     */
    public void addPeerConfig( PeerConfig peerConfig)
    {
        if ( !currentPeerConfigs.contains(peerConfig))
        {
            currentPeerConfigs.add(peerConfig);
            initWith(currentPeerConfigs);
        }
    }

    public JComponent getRootComponent()
    {
        return scroller;
    }

    /**
     * Only the add-peer button is registered with this listener.
     */
    public void actionPerformed( ActionEvent e)
    {
        if ( e.getSource() == connectToPeerButton)
        {
            AdminLogin configurator = new AdminLogin();
            overlay.showTemporaryCard(configurator);
        }
    }

    /**
     * The server call runs off the event thread so the UI does not block. On failure the trace is
     * printed and the displayed list stays unchanged.
     */
    public void reloadPeers()
    {
        new Thread() {
            public void run()
            {
                try
                {
                    final ArrayList<PeerConfig> configs = client.getPeerConfigs();
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            initWith(configs);
                        }
                    });
                }catch (Exception x)
                {
                    x.printStackTrace();
                }
            }
        }.start();
    }

    public ArrayList<PeerConfig> getCurrentPeerConfigs()
    {
        return currentPeerConfigs;
    }

    /**
     * Saves on a new thread with the second argument true, which the login worker marks as
     * enabled. Errors are only printed, and the displayed list is not refreshed.
     */
    public void save( final PeerConfig configThatRequestedSave )
    {
        new Thread() {
            public void run()
            {
                try
                {
                    client.savePeerConfig(configThatRequestedSave,true);
                }catch( Exception x )
                {
                    x.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Form for the remote host and its admin password. Pressing Continue, or releasing Enter in
     * either field, calls doSetup, which runs this object's run method on a new thread.
     */
    class AdminLogin extends GbPanel implements Runnable, KeyListener
    {
        JLabel error;
        JButton cont;
        JTextField host = new JTextField(20);
        JFixedWidthPasswordField pword = new JFixedWidthPasswordField(20);
        CircularProgressLabel progress;
        AdminClient peerAdmin;

        public AdminLogin()
        {
            super( new ScaledInsets(3,3,3,3));
            init();
        }

        void init()
        {
            // Y is the grid row and advances only after the last component of a row. This gives a
            // spacer in row 0, then the error, host, password and button rows, then a trailing
            // spacer. The two 1000-weight spacers at opposite corners centre the form.
            int Y = 0;
            add(new JPanel(),0,Y++,1,1,1000,1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            error = new JLabel();
            error.setForeground(new Color(100,0,0));
            add(error,1,Y++,8,1,1,1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            add(new JLabel(Language.get("PEER_HOSTNAME")),1,Y,1,1,1,1, GridBagConstraints.EAST, GridBagConstraints.NONE);
            add(host,2,Y++,8,1,1,1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            add(new JLabel(Language.get("PEER_ADMIN_PWORD")),1,Y,1,1,1,1, GridBagConstraints.EAST, GridBagConstraints.NONE);
            add(pword,2,Y++,8,1,1,1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            JButton cancel = new JButton(Language.get("CANCEL"));
            cont = new JButton(Language.get("CONTINUE"));
            SHButtonUI.makeButtonBlue(cont);
            progress = SHProgressIcons.getCircularInfiniteLabel( SHProgressIcons.SIZE_24);
            progress.getCircular().switchOff();
            // The weightx 100 spacer pushes the progress icon, Cancel and Continue to the right.
            add(new JPanel(),3,Y,1,1,100,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            add(progress,4,Y,1,1,1,1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            add(cancel,5,Y,1,1,1,1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            add(cont,6,Y++,1,1,1,1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            add(new JPanel(),11,Y,1,1,1000,1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            cancel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    closeAndBack();
                }
            });
            cont.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    doSetup();
                }
            });
            host.addKeyListener(this);
            pword.addKeyListener(this);
        }

        /**
         * Disabling both fields and the button keeps a second click or Enter from starting another
         * worker while one is running. They are re-enabled only when setup fails.
         */
        private void doSetup()
        {
            progress.getCircular().switchOn();
            host.setEnabled(false);
            pword.setEnabled(false);
            cont.setEnabled(false);
            new Thread(this).start();
        }

        /**
         * Used after a successful setup; closeAndBack, used by Cancel, performs the same
         * showCard(0).
         */
        public void closeAndContinue()
        {
            overlay.showCard(0);
        }

        public void closeAndBack()
        {
            overlay.showCard(0);
        }

        // Registers each server as a peer of the other, sharing one auth token
        public void run()
        {
            String url = host.getText();
            if ( !url.contains("://")) url = "http://" + url;
            URLParser parser = new URLParser(url);
            // The username is the fixed OEM admin name; only the password from these credentials
            // is used below.
            TechCredentials creds = new TechCredentials(OemBranding.OEM_ADMIN_USERNAME,pword.getText(),null);
            boolean connected = false;
            boolean setupDone = false;
            String errormsg = "";
            try
            {
                String hostname = parser.getHostname();
                int port = parser.getPort(true);
                peerAdmin = new AdminClient(hostname,port,creds.getPassword());
                // Set only after the AdminClient constructor returns. Failures before this point
                // are reported as connect errors, later ones as setup errors.
                connected = true;
                // The same token goes into both configs, so each server holds a matching token for
                // the other.
                String authToken = PeerConfig.createAuthToken();
                // myConfig describes the remote server (its name, host:port and key hash) and is
                // stored on this side. peerConfig describes this side's server and is sent to the
                // remote.
                PeerConfig myConfig = PeerConfig.createNewConfig(
                        peerAdmin.getServerPeerName(),
                        hostname+":"+port,
                        peerAdmin.getPubkeyHashFromConnect(),
                        authToken );
                PeerConfig peerConfig = PeerConfig.createNewConfig(
                        client.getServerPeerName(),
                        client.getHost()+":"+client.getPort(),
                        client.getPubKeyHashFromConnect(),
                        authToken );

                System.out.println("[PeerServerList] Config to send to peer is " + peerConfig);
                System.out.println("[PeerServerList] Config to send to my server is " + myConfig);

                // Order matters: the remote is set up first, this side saves the entry disabled,
                // the remote reloads its peers, and only then is the local entry saved enabled.
                peerAdmin.setUpPeer(peerConfig);
                client.savePeerConfig(myConfig,false);   // not enabled
                peerAdmin.reloadPeers();
                client.savePeerConfig(myConfig,true);   // enabled
                // The list is updated on the event thread through addPeerConfig, so an equal
                // config already shown is not added twice.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        addPeerConfig(myConfig);
                    }
                });
                setupDone = true;
            }catch( Exception x)
            {
                x.printStackTrace();
                errormsg = x.getMessage();
            }
            // Shutdown is attempted after both success and failure, and any exception from it is
            // ignored so it cannot change the outcome handled below.
            try
            {
                peerAdmin.shutdown();
            }catch( Exception e1) {}

            // The message is the localized prefix followed by the exception message in
            // parentheses. The inputs are then re-enabled on the event thread so the user can
            // correct them and retry.
            if ( !setupDone)
            {
                if ( !connected )
                    error.setText(Language.get("PEER_CONNECT_ERROR") + " (" +  errormsg + ")");
                else
                {
                    error.setText(Language.get("PEER_SETUP_ERROR") + " (" +  errormsg + ")");
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        progress.getCircular().switchOff();
                        host.setEnabled(true);
                        pword.setEnabled(true);
                        cont.setEnabled(true);
                    }
                });
            }
            else
            {
                // On success the form closes on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        closeAndContinue();
                    }
                });
            }
        }

        public void keyTyped(KeyEvent e) {}
        public void keyPressed(KeyEvent e) {}
        /**
         * Only the key release of Enter is acted on, so a single press starts the setup once.
         */
        public void keyReleased(KeyEvent e) {
            if ( e.getKeyCode() == KeyEvent.VK_ENTER)
                doSetup();
        }
    }

    /**
     * Manual display harness with three test configs, a null overlay and no TechClient, so only
     * the list rendering and title layout can be exercised.
     */
    public static void main( String [] args ) throws IOException, InterruptedException
    {
        Language.loadTranslations();
        JFrame frame = QuaneVikFrame.getTestFrame();
        PeerServerList serverList = new PeerServerList(null);
        frame.getContentPane().add(serverList.getRootComponent());
        ArrayList<PeerConfig> specs = new ArrayList<PeerConfig>();
        specs.add(PeerConfig.createTestConfig());
        specs.add(PeerConfig.createTestConfig());
        specs.add(PeerConfig.createTestConfig());
        serverList.initWith(specs);
        frame.setVisible(true);
    }
}
