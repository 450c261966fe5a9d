/*
 * Runs the technician's account page, which shows the login name, display name, an optional email
 * address, an avatar, a password-change button and a language picker with a restart button. The
 * constructor builds every widget through initUI, leaving the labels empty. setTechClient later
 * fills them from the client's user and starts a background thread that loads the avatar. Avatar
 * edits flow back to the client through avatarChangeListener. Both setTechClient and the password
 * branch of actionPerformed read techUser and client, so a non-null client must be set before the
 * password button is used.
 */
package com.syrorio.shelp.tech.properties;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechUi;
import com.syrorio.shelp.tech.admin.PasswordDialog;
import com.syrorio.shelp.tech.utils.LanguagePanel;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;

import dortanix.jwutils.JWInstallApp;
import dortanix.jwutils.JWSystem;

import utils.progtools.SafeSystem;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.components.avatar.AvatarPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.swing.pagedproperties.PageListener;
import utils.swing.pagedproperties.PropertiesPage;

public class TechAccountProperties extends PropertiesPage implements ActionListener {

    private JButton changePasswordButton;
    /**
     * Always created and wired to this listener, but placed in the layout only when
     * CentralDebugging.SHOW_RECONNECT_IN_TECH_UI_DEBUG is set.
     */
    private JButton reconnectButton_debug;

    /**
     * Null until setTechClient runs with a non-null client. The avatar listener and the fetch
     * thread both read it and write avatarBytes into it.
     */
    private TransientTechUser techUser;
    private TechClient client;
    private AvatarPanel avatarPanel;
    private TechUi techui;
    private JLabel emailDesc;

    public TechAccountProperties(PageListener listener, TechUi techui) {
        super(listener);
        this.techui = techui;
        initUI();
    }

    /**
     * A null client is stored as null and every widget is left exactly as it was.
     */
    public void setTechClient(TechClient client) {
        this.client = client;

        if(client!=null) {
            techUser = client.getTechUser();

            changePasswordButton.setVisible(techUser.techUserCanChangePassword());
            // The avatar is hidden for the admin-specific user and for anonymous logins.
            avatarPanel.setVisible(!techUser.isQuaneVikAdminUserSpecifically() && !techUser.isAnonymousLogin);

            usernameLabel.setText(techUser.username);

            displayNameLabel.setText(techUser.displayName);

            // An address of "  " trims to length 0, so showEmail is false and both the value label
            // and its caption are hidden.
            boolean showEmail = techUser.emailAddress != null && techUser.emailAddress.trim().length() != 0;
            emailLabel.setVisible(showEmail);
            emailDesc.setVisible(showEmail);
            emailLabel.setText(techUser.emailAddress);

            if(techUser!=null && !techUser.isQuaneVikAdminUserSpecifically()) {

                // Shows the loading state until the fetch thread delivers bytes, or an empty array
                // if the fetch fails.
                avatarPanel.setAvatarLoading();

                // replace any fetch still running for a previous client
                synchronized (AVATAR_LOCK) {
                    // die only sets a flag: the older thread still runs its fetch to the end, but
                    // it then drops its result instead of writing it to the panel.
                    if (avatarFetchThread != null) avatarFetchThread.die();
                    avatarFetchThread = new TechAvatarFetchThread(techUser);
                    avatarFetchThread.start();
                }
            }

            repaint();
        }
    }

    /**
     * Guards the swap of avatarFetchThread so that two overlapping setTechClient calls cannot both
     * start a thread without stopping the other.
     */
    private final Object AVATAR_LOCK = new Object();
    private TechAvatarFetchThread avatarFetchThread = null;

    /**
     * Caches the new bytes on techUser before sending them, so later fetch threads reuse them. If
     * the send fails, the error is only printed and the local copy keeps the new image.
     */
    private AvatarPanel.AvatarChangeListener avatarChangeListener = new AvatarPanel.AvatarChangeListener() {
        @Override
        public void avatarChanged(byte[] imageBytes) {
            techUser.avatarBytes = imageBytes;
            try {
                client.setAvatarImage(techUser.username,imageBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private JLabel emailLabel;
    private JLabel displayNameLabel;
    private JLabel usernameLabel;

    private void initUI() {

        GbPanel panel = new GbPanel();
        StrippedContentPanel contentsPanel = new SHStrippedContentPanel(panel);

        GbPanel mainWrapper = new GbPanel();
        mainWrapper.add(panel,0,0,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.BOTH);
        JScrollPane pane = new JScrollPane(mainWrapper);
        pane.setBorder(SHBorderFactory.createEmptyBorder());
        setLayout(new GridLayout(1, 1));
        add(pane);

        JPanel subPanel = new ColorPropagatingPanel();
        subPanel.setBorder(SHBorderFactory.createEmptyBorder(10,10,10,0));
        GbPanelWrapper availabilityWrapper = new GbPanelWrapper(subPanel,new ScaledInsets(5,5,5,5));

        JLabel usernameDesc = new JLabel(Language.get("ADMIN_LOGIN_NAME") + " ");
        usernameDesc.setHorizontalAlignment(JLabel.RIGHT);
        usernameDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

        usernameLabel = new JLabel();

        JLabel displayNameDesc = new JLabel(Language.get("ADMIN_TECH_NAME") + " ");
        displayNameDesc.setHorizontalAlignment(JLabel.RIGHT);
        displayNameDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

        displayNameLabel = new JLabel();

        emailDesc = new JLabel(Language.get("EMAIL_ADDRESS") + " ");
        emailDesc.setHorizontalAlignment(JLabel.RIGHT);
        emailDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

        emailLabel = new JLabel();


        changePasswordButton = new JButton(Language.get("ADMIN_PASSWORD"), ImageLoader.getImageIcon(TechnicianIcons.ADMIN_PASSWORD));
        changePasswordButton.addActionListener(this);

        reconnectButton_debug = new JButton(Language.get("RECONNECT"));
        reconnectButton_debug.addActionListener(this);

        avatarPanel = new AvatarPanel(AvatarPanel.LARGE,AvatarPanel.LARGE,null, ImageLoader.getAsImage(ClientBaseIcons.AVATAR_DEFAULT),avatarChangeListener,ImageLoader.getImageIconDisabled(ClientBaseIcons.CANCEL_SMALL));

        // Y counts the rows in the details grid. After the filler row it equals the row count and
        // becomes the gridheight of the avatar and button columns. Without the debug button the
        // rows are username 0, display name 1, email 2 and filler 3, so Y is 4. With the button it
        // is 5.
        int Y=0;
        GbPanel buttonsPanel = new ColorPropagatingGBPanel(new ScaledInsets(5,5,5,5));
        buttonsPanel.add(changePasswordButton,0,0,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
        // This empty cell takes all the spare height (weighty 1), which keeps the password button
        // at the top of its column.
        buttonsPanel.add(new JPanel(),0,2,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);

        availabilityWrapper.add(usernameDesc,1,Y,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
        availabilityWrapper.add(usernameLabel,2,Y++,1,1,100,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);

        if(CentralDebugging.SHOW_RECONNECT_IN_TECH_UI_DEBUG) {
            // Takes a row of its own, so the display-name and email rows below move down by one.
            availabilityWrapper.add(reconnectButton_debug,3,Y++,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE,new ScaledInsets(3,3,3,0));
        }

        availabilityWrapper.add(displayNameDesc,1,Y,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
        availabilityWrapper.add(displayNameLabel,2,Y++,1,1,100,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);

        availabilityWrapper.add(emailDesc,1,Y,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
        availabilityWrapper.add(emailLabel,2,Y++,1,1,100,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);

        // The filler carries weighty 100 and absorbs the extra height, so the label rows stay
        // packed at the top.
        availabilityWrapper.add(new JPanel(),1,Y++,2,1,100,100,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);

        availabilityWrapper.add(avatarPanel,0,0,1,Y,0,0,GridBagConstraints.NORTH,GridBagConstraints.NONE,new ScaledInsets(0,10,0,20));
        availabilityWrapper.add(buttonsPanel,3,0,1,Y,0,0,GridBagConstraints.NORTHEAST,GridBagConstraints.BOTH,new ScaledInsets(0,0,0,0));


        contentsPanel.addContent(subPanel, Language.get("TECH_UI_ACCOUNT_DETAILS"));

        // restarts the app so the newly chosen language takes effect
        final JButton restartButton = new JButton(Language.get("SWITCH_LANGUAGE"));
        // Forks a new instance of this app, pauses one second, then exits this process. On any
        // exception the trace is printed and the current app keeps running.
        restartButton.addActionListener(e -> {
			try {
				JWSystem.forkVirtualApp(JWSystem.getMyAppName(), null, null, false, true);
				Thread.sleep(1000);
				SafeSystem.exit(0);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		});
        // Stays disabled until a language is picked in the panel below.
        restartButton.setEnabled(false);

        GbPanel restartButtonPanel = new GbPanel();
        restartButtonPanel.setBorder(SHBorderFactory.createEmptyBorder(0,0,0,5));
        restartButtonPanel.add(restartButton,0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE);

        final ColorPropagatingPanel languagePanel = new ColorPropagatingPanel(new BorderLayout());
        LanguagePanel languageChangePanel = new LanguagePanel() {
            @Override
            protected void selectLanguage(String languageCode) {
                // The chosen code is stored through JWInstallApp after the base behaviour runs. If
                // storing throws an IOException, it is printed and the restart button is still
                // enabled.
                super.selectLanguage(languageCode);
                try {
                    JWInstallApp.setChosenLanguage(languageCode);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                restartButton.setEnabled(true);
            }
        };
        languagePanel.add(languageChangePanel.getRootComponent(), BorderLayout.WEST);
        languagePanel.add(restartButtonPanel,BorderLayout.EAST);
        contentsPanel.addContent(languagePanel, Language.get("TECH_UI_LANGUAGE"));

        contentsPanel.addVerticalFiller();

        contentsPanel.setBackgroundColours();

    }

    /**
     * Account data comes from the TechClient rather than the properties object, so load and save
     * do nothing here.
     */
    @Override
    public void load(Object loadFromObject) {

    }

    @Override
    public void save(Object saveToObject) {

    }

    @Override
    public void actionPerformed(ActionEvent e) {

        Object o = e.getSource();

        if(o==reconnectButton_debug) {
            try {
                techui.reconnectTechnician();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if(o==changePasswordButton){

            // The dialog is parented to the window that holds this page's root pane, and the
            // password is sent only when isOK reports true.
            PasswordDialog dialog= new PasswordDialog((RootPaneContainer)getRootPane().getParent(),false,techUser.username,null,false);
            if(dialog.isOK()){

                String newPassword = new String(dialog.getSetPassword());
                boolean changed;
                try {
                    // A success message appears only when the client returns true. A false result
                    // shows nothing. A thrown error opens an error dialog carrying its message.
                    changed = client.setTechnicianPassword(newPassword);

                    if(changed) SHGlassOptionPane.showMessageDialog(
                            (RootPaneContainer)getRootPane().getParent(),
                            Language.get("PASSWORD_CHANGED_MESSAGE"),Language.get("PASSWORD_CHANGED_TITLE"),ImageLoader.getImageIcon(TechnicianIcons.SUCCESS_DIALOG),Language.get("CLOSE"));

                } catch (Throwable t) {
                    t.printStackTrace();
                    SHGlassOptionPane.showErrorDialog((RootPaneContainer)getRootPane().getParent(),t.getMessage(),Language.get("CONFIG_SAVE_ERROR"), ImageLoader.getImageIcon(Icons.ERROR_DIALOG),Language.get("CLOSE"));
                }
            }

        }
    }

    @Override
    public boolean checkIfValid() {

        return true;
    }

    /**
     * Uses avatar bytes already cached on the panel's current techUser, and otherwise asks the
     * client for the user's image. On failure it sets an empty byte array on the panel and
     * returns.
     */
    class TechAvatarFetchThread extends Thread {

        private TransientTechUser user;
        private boolean die = false;

        public TechAvatarFetchThread(TransientTechUser user) {
            super("TechAvatarFetchThread");
            this.user = user;
        }

        public void die() { this.die = true; }

        @Override
        public void run() {

            byte[] avatar;

            try {
                avatar = techUser.avatarBytes==null? client.getAvatarImage(user.username):techUser.avatarBytes;
            } catch (Exception e) {
                System.out.println("[TechAvatarFetchThread] Unable to fetch avatar for user " + user.username);
                e.printStackTrace();
                // The failure path sets the empty image without checking die.
                byte[] dummy = new byte[0];
                avatarPanel.setAvatarImage(dummy);
                return;
            }

            // A thread that was replaced while it was fetching skips both the cache write and the
            // panel update.
            if(!die) {
                user.avatarBytes = avatar;
                avatarPanel.setAvatarImage(avatar);
            }

        }

    }

}
