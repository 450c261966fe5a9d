/*
 * Shows a scrollable Swing list of peer server configurations and lets an administrator link this
 * server to another peer server. The list keeps its configs in currentPeerConfigs and rebuilds
 * every row through initWith whenever configs are loaded, added or deleted. reloadPeers, save and
 * deletePeerConfig go through the TechClient, so setTechClient must be called before any of them.
 * The new-peer button shows an AdminLogin form as a temporary card on the shared CardPanel. That
 * form logs in to the other server's admin interface, gives each server a config for the other
 * built on one shared auth token, adds the new config to this list and shows card 0 again.
 */
package com.syrorio.shelp.tech.admin.enterprise;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.adminclient.AdminClient;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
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
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.CardPanel;
import utils.swing.layout.GbPanel;

/**
 * Listens for its own new-peer button; the scroll pane from getRootComponent is the component to
 * embed.
 */
public class PeerServerList implements ActionListener {

    /**
     * Backend used for loading, saving and deleting configs and as the local side of a new link;
     * it stays null until setTechClient is called.
     */
    private TechClient client;
    /**
     * Shared card panel: the login form is shown on it as a temporary card, and card 0 is shown
     * again when the form closes.
     */
    private CardPanel overlay;
    private JPanel rootComponent = new JPanel(new BorderLayout());
    private JPanel titleBar = new JPanel(new BorderLayout(5, 5));
    private JButton connectToPeerButton = new JButton(Language.get("PEER_NEW"), ImageLoader.getImageIcon("images/svg/general/add.svg," + 16));
    private GbPanel serverListPanel = new GbPanel();
    /**
     * Rows are added through this wrapper, while initWith clears serverListPanel directly before
     * refilling it.
     */
    private StrippedContentPanel serverListContentPanel = new StrippedContentPanel(serverListPanel);
    /**
     * initWith replaces this with the caller's list, so addPeerConfig and deletePeerConfig later
     * change that same list object.
     */
    private ArrayList<PeerConfig> currentPeerConfigs = new ArrayList<PeerConfig>();
    private JLabel titleLabel = new JLabel(Language.get("PEER_TITLE"));
    private JLabel desc = new JLabel(Language.get("PEER_DESC"));

    private JScrollPane scroller;

    public PeerServerList(CardPanel panel) {
        overlay = panel;
        initUI();
    }

    public void setTechClient(TechClient client) {
        this.client = client;
    }

    private void initUI() {
        rootComponent.add(titleBar, BorderLayout.NORTH);

        GbPanel mainContent = new GbPanel();
        JPanel footer = new JPanel();
        mainContent.add(serverListPanel, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        mainContent.add(footer, 0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        rootComponent.add(mainContent, BorderLayout.CENTER);

        titleLabel.setFont(SHStyle.largeFont);

        connectToPeerButton.addActionListener(this);

        // Reporting the preferred size as the minimum keeps a layout that honours minimum sizes
        // from shrinking the scroll pane below its content.
        scroller = new JScrollPane(rootComponent) {
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        scroller.setBorder(SHBorderFactory.createEmptyBorder());
    }

    /**
     * Runs on the event thread. With no configs it stacks the title, description and button; with
     * configs it puts the title on the left and the button on the right, with no description. A
     * new button panel is built on every call because removeAll has detached the old one.
     */
    private void setHasContents(final boolean hasContents) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                titleBar.removeAll();
                JPanel buttons = new JPanel(new FlowLayout());

                buttons.add(connectToPeerButton);

                if (!hasContents) {
                    titleBar.setBorder(SHBorderFactory.createEmptyBorder(10, 5, 0, 0));
                    titleBar.add(titleLabel, BorderLayout.NORTH);
                    titleBar.add(desc, BorderLayout.CENTER);
                    titleBar.add(buttons, BorderLayout.SOUTH);
                } else {
                    titleBar.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 0));
                    titleBar.add(titleLabel, BorderLayout.CENTER);
                    titleBar.add(buttons, BorderLayout.EAST);
                }

                titleBar.revalidate();
                titleBar.repaint();

            }
        });
    }

    /**
     * Edits Swing components directly, so it must run on the event thread; reloadPeers moves there
     * before calling it. For example, three configs give three rows followed by the filler. An
     * empty list still adds the filler and switches the title bar to the layout that shows the
     * description.
     */
    public void initWith(ArrayList<PeerConfig> peerConfigs) {
        // The title bar change is queued with invokeLater, so it lands after this method returns,
        // even when the caller is already on the event thread.
        setHasContents(peerConfigs.size() > 0);
        currentPeerConfigs = peerConfigs;

        serverListPanel.removeAll();
        for (PeerConfig config : peerConfigs) {
            PeerConfigUI ui = new PeerConfigUI(config, this);
            serverListContentPanel.addContent(ui.getRootComponent(), null);
        }
        serverListContentPanel.addVerticalFiller();
        serverListContentPanel.setBackgroundColours(true);
        serverListPanel.revalidate();
        serverListPanel.repaint();
    }


    /**
     * The server delete blocks the caller, and a failure is only printed. The config is still
     * removed from the list and the rows are rebuilt.
     */
    public void deletePeerConfig(PeerConfig peerConfig) {
        try {
            client.deletePeerConfig(peerConfig);
        } catch (Exception x) {
            x.printStackTrace();
        }
        currentPeerConfigs.remove(peerConfig);
        initWith(currentPeerConfigs);
    }


    public void addPeerConfig(PeerConfig peerConfig) {
        // contains relies on PeerConfig equality, so a config that equals one already listed is
        // ignored rather than shown twice.
        if (currentPeerConfigs.contains(peerConfig)) {
            return;
        }
        currentPeerConfigs.add(peerConfig);
        initWith(currentPeerConfigs);
    }

    public JComponent getRootComponent() {
        return scroller;
    }

    public void actionPerformed(ActionEvent e) {

        // Only the new-peer button is registered here, and it opens a fresh login form each time
        // it is pressed.
        if (e.getSource() == connectToPeerButton) {
            AdminLogin configurator = new AdminLogin();
            overlay.showTemporaryCard(configurator);
        }
    }


    /**
     * Fetches the configs on a new thread so the network call doesn't block the UI, then hands
     * them to initWith on the event thread. On failure the stack trace is printed and the current
     * list is left as it is.
     */
    public void reloadPeers() {
        new Thread() {
            public void run() {
                try {
                    final ArrayList<PeerConfig> configs = client.getPeerConfigs();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            initWith(configs);
                        }
                    });
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }.start();
    }

    public ArrayList<PeerConfig> getCurrentPeerConfigs() {
        return currentPeerConfigs;
    }

    /**
     * Saves on a background thread with no UI update afterwards; a failure is only printed.
     */
    public void save(final PeerConfig configThatRequestedSave) {
        new Thread() {
            public void run() {
                try {
                    client.savePeerConfig(configThatRequestedSave, true);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Form that collects the peer host and the admin password. Continue, or Enter in either field,
     * runs the setup on a new thread while the inputs are disabled and the spinner is on.
     */
    class AdminLogin extends GbPanel implements Runnable, KeyListener {

        JLabel error;
        JButton cont;
        JTextField host = new JTextField(20);
        JFixedWidthPasswordField pword = new JFixedWidthPasswordField(20);
        CircularProgressLabel progress;

        AdminClient peerAdmin;

        public AdminLogin() {
            super(new Insets(3, 3, 3, 3));
            init();
        }

        void init() {
            // Y is the current grid row; it moves on after the last component placed in each row.
            int Y = 0;
            // This empty panel and the one placed after the buttons sit in opposite corners with
            // large weights, so they soak up spare space and keep the fields together.
            add(new JPanel(), 0, Y++, 1, 1, 1000, 1000,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            error = new JLabel();
            error.setForeground(new Color(100, 0, 0));
            add(error, 1, Y++, 8, 1, 1, 1, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL);

            // Hostname
            add(new JLabel(Language.get("PEER_HOSTNAME")), 1, Y, 1, 1, 1, 1,
                    GridBagConstraints.EAST,
                    GridBagConstraints.NONE);
            add(host, 2, Y++, 8, 1, 1, 1, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL);

            /// Password
            add(new JLabel(Language.get("PEER_ADMIN_PWORD")), 1, Y, 1, 1, 1, 1,
                    GridBagConstraints.EAST,
                    GridBagConstraints.NONE);

            add(pword, 2, Y++, 8, 1, 1, 1, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL);

            // Continue / cancel button
            JButton cancel = new JButton(Language.get("CANCEL"));
            cont = new JButton(Language.get("CONTINUE"));
            SHButtonUI.makeButtonBlue(cont);

            progress = SHProgressIcons.getCircularInfiniteLabel(SHProgressIcons.SIZE_24);
            // The spinner starts off and is switched on only while a setup attempt runs.
            progress.getCircular().switchOff();

            add(new JPanel(), 3, Y, 1, 1, 100, 1, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL);
            add(progress, 4, Y, 1, 1, 1, 1,
                    GridBagConstraints.WEST,
                    GridBagConstraints.NONE);
            add(cancel, 5, Y, 1, 1, 1, 1,
                    GridBagConstraints.WEST,
                    GridBagConstraints.NONE);
            add(cont, 6, Y++, 1, 1, 1, 1,
                    GridBagConstraints.WEST,
                    GridBagConstraints.NONE);

            add(new JPanel(), 11, Y, 1, 1, 1000, 1000,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH);

            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    closeAndBack();
                }
            });

            cont.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doSetup();
                }
            });

            host.addKeyListener(this);
            pword.addKeyListener(this);
        }

        /**
         * Disables the inputs and Continue before starting the thread, so Continue can't start a
         * second attempt until a failure enables them again.
         */
        private void doSetup() {
            progress.getCircular().switchOn();
            host.setEnabled(false);
            pword.setEnabled(false);
            cont.setEnabled(false);
            new Thread(this).start();
        }

        public void closeAndContinue() {
            overlay.showCard(0);
        }

        public void closeAndBack() {
            overlay.showCard(0);
        }

        /**
         * Runs off the event thread. It connects to the peer, exchanges configs, then either
         * closes the form or shows an error and enables the inputs again.
         */
        public void run() {
            String url = host.getText();
            if (!url.contains("://")) {
                url = "http://" + url;
            }
            URLParser parser = new URLParser(url);
            // Only the password from these credentials goes to AdminClient; the username is the
            // fixed OEM admin name.
            TechCredentials creds = new TechCredentials(OemBranding.OEM_ADMIN_USERNAME, pword.getText(), null);

            // connected becomes true once AdminClient is built, which chooses between the connect
            // error message and the setup error message.
            boolean connected = false;
            boolean success = false;
            String errormsg = "";
            try {
                String hostname = parser.getHostname();
                int port = parser.getPort(true);
                peerAdmin = new AdminClient(hostname, port, creds.getPassword());
                connected = true;
                // Both configs carry the same token. myConfig describes the remote peer and is
                // saved here; peerConfig describes this server and is sent to the remote.
                String authToken = PeerConfig.createAuthToken();
                PeerConfig myConfig = PeerConfig.createNewConfig(peerAdmin.getServerPeerName(), hostname + ":" + port, peerAdmin.getPubkeyHashFromConnect(), authToken);
                PeerConfig peerConfig = PeerConfig.createNewConfig(client.getServerPeerName(), client.getHost() + ":" + client.getPort(), client.getPubKeyHashFromConnect(), authToken);
                System.out.println("[PeerServerList] Config to send to peer is "+peerConfig);
                System.out.println("[PeerServerList] Config to send to my server is "+myConfig);
                // Order of steps: set up the remote side first, save locally with false, ask the
                // remote to reload its peers, then save locally again with true.
                peerAdmin.setUpPeer(peerConfig);
                client.savePeerConfig(myConfig, false);
                // Now do reload peers on admin client so that it goes ahead and connects to it.
                peerAdmin.reloadPeers();
                client.savePeerConfig(myConfig, true);
                // addPeerConfig rebuilds Swing rows, so it is queued onto the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        addPeerConfig(myConfig);
                    }
                });
                success = true;


            } catch (Exception x) {
                x.printStackTrace();
                errormsg = x.getMessage();
            }

            // Shuts the admin connection down after every attempt, whatever the outcome, and
            // ignores any exception it throws.
            try {
                peerAdmin.shutdown();
            } catch (Exception x) {
            }

            if (!success) {
                if (!connected){
                    error.setText(Language.get("PEER_CONNECT_ERROR") + " (" + errormsg + ")");
                } else {
                    peerAdmin.shutdown();
                    error.setText(Language.get("PEER_SETUP_ERROR") + " (" + errormsg + ")");
                }
                // Turns the spinner off and enables the inputs again so the user can correct them
                // and retry.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progress.getCircular().switchOff();
                        host.setEnabled(true);
                        pword.setEnabled(true);
                        cont.setEnabled(true);
                    }
                });
            } else {
                // On success the form closes on the event thread and the list shows again.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        closeAndContinue();
                    }
                });
            }

        }

        public void keyTyped(KeyEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
            // Enter does the same as Continue, and it works from either field.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                doSetup();
            }
        }
    }


    /**
     * Shows the list with three test configs in a test frame, with no CardPanel and no TechClient
     * supplied.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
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
