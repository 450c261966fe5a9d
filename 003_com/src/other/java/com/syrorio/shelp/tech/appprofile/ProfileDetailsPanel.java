/*
 * Shows the details of one app profile in Swing: a header with an editable title, a content area
 * filled by a per-type profile UI, and a footer with delete, optional mass deploy, download and
 * link buttons. setAppProfile switches the shown profile, reusing the current AbstractProfileUI
 * when it handles the new type, while null switches to the no-contents view. Footer clicks go
 * through actionPerformed, and deletion runs on a background thread that re-enables the delete
 * button on the event thread when done. Callbacks from the embedded profile UIs reach this object
 * as a ProfileUIListener and are forwarded to the listener given to the constructor; save also
 * refreshes the mass deploy button first.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.profiles.model.ProfileType;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.appprofile.ui.AbstractProfileUI;
import com.jw.SHJWUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.browser.Browser;
import utils.swing.components.JEditableLabel;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.GlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.CardPanel;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

public class ProfileDetailsPanel  implements ActionListener,ProfileUIListener {
    /**
     * Holds the default card (scroller plus footer) and, for a while, any mass deploy panel;
     * showDefault flips back to the default card.
     */
    private CardPanel cards = new CardPanel();;
    /**
     * Wraps the cards and shows a no-contents view while setHasContents(false) is in effect, which
     * is also where the type explainer's title, icon and text appear.
     */
    private NoContentsInfoPanel rootComponent = new NoContentsInfoPanel(null, null, false, true);
    private JScrollPane scroller = new JScrollPane();

    // The main panel, shown inside the scroller.
    private JPanel mainPanel = new JPanel(new BorderLayout());

    // The header panel.
    private GbPanel header = new GbPanel();
    private JEditableLabel title = new JEditableLabel(false);

    // The footer panel.
    private GbPanel footer = new GbPanel(new ScaledInsets(0, 3, 0, 3));
    private JButton deleteProfile = new JButton(Language.get("REMOVE_APP_PROFILE"));

    // The currently selected app.
    private AppProfile app;

    private JPanel contentPanel = new JPanel(new GridLayout(1, 1));
    private JButton massButton = new JButton(Language.get("APP_PROFILE_MASS_DEPLOY"));
    private JButton downloadButton = new JButton(Language.get("APP_PROFILE_DOWNLOAD"));
    private JButton linkButton = new JButton(Language.get("APP_PROFILE_GET_LINK"));
    private Component defaultCard;
    private String profilesUrl;
    private ProfileUIListener uiListener;
    private RootPaneContainer rpc;
    private TechClient client;

    private GlassDialog close;


    /**
     * The per-type UI now inside contentPanel; it is kept across profiles of the same type and is
     * null while no profile is shown.
     */
    AbstractProfileUI currentlyShowingProfileUI;


    public JComponent	getRootComponent() {
        return rootComponent;
    }

    public ProfileDetailsPanel(RootPaneContainer	rpc,TechClient client,ProfileUIListener uiListener) {
        this.rpc = rpc;
        this.uiListener = uiListener;
        this.client = client;
        this.profilesUrl = SHJWUtil.getUpdateURLProtocol()+"://"+client.getHost()+":"+client.getPort()+"/app/";
        initUI();
    }

    public void setCloseDialog(GlassDialog dialog) {
        this.close = dialog;
    }
    private void initUI() {
        scroller.setBorder(SHBorderFactory.createEmptyBorder());
        mainPanel.add(header,BorderLayout.NORTH);
        header.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.PANEL_BACKGROUND_DARKEST));
        header.setLayout(new GridLayout(1,1));
        header.add(title,0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE);
        title.setRightIcon( ImageLoader.getImageIconDisabled("images/svg/general/pencil.svg,16") );
        // When an edit is committed, the new name goes to the listener together with the current
        // app; the app object itself is not renamed here.
        title.addListener(new JEditableLabel.EditListener() {
            public void editableLabelStartEdit() { }
            public void editableLabelValueSet(String newValue) {
                uiListener.renameProfile(app, newValue);
            }
        });
        SwingUtil.setHeight(header, UIConstants.getHeaderHeight());
        title.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        title.setFont(SHStyle.largeFont);
        title.setHorizontalAlignment(SwingConstants.CENTER);

        footer.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR),SHBorderFactory.createEmptyBorder(5,5,5,5)));
        footer.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        SHButtonUI.makeButtonRed(deleteProfile);
        footer.add(deleteProfile,0,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE);
        // This empty label with x weight 1000 takes nearly all spare width, pushing delete to the
        // left edge and the other buttons to the right.
        footer.add(new JLabel(),1,  0,  1,  1,  1000,   1,  GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL);
        // The mass deploy button is only placed in the footer when the switch is on, though its
        // action listener is attached either way.
        if ( Switches.SH_massDeploy )
            footer.add(massButton,2,0,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
        footer.add(downloadButton,3,0,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
        footer.add(linkButton,4,0,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
        deleteProfile.addActionListener(this);
        downloadButton.addActionListener(this);
        linkButton.addActionListener(this);
        massButton.addActionListener(this);

        mainPanel.add(contentPanel,BorderLayout.CENTER);

        scroller.setViewportView(mainPanel);

        BorderPanel master = new BorderPanel();

        master.addCenter(scroller);
        master.addSouth(footer);

        // Kept so showDefault can return here after a temporary card such as the mass deploy
        // panel.
        defaultCard = master;
        cards.add	(defaultCard);

        rootComponent.setContentsPanel(cards);
    }

    private void showDefault() {
        cards.showCard(defaultCard);
    }

    public void showAppProfileTypeExplainer(ProfileType type) {
        // Clearing the profile first switches to the no-contents view and disables the mass
        // button; the explainer then fills that view.
        setAppProfile(null);
        rootComponent.setNoContentsBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
        rootComponent.setTitle(type.getName()+" "+Language.get("APP"));
        rootComponent.setIcon(ImageLoader.getImageIcon(type.getIconKey()+",48"));
        // One sub text line per explainer key, translated in the same order.
        String text[] = new String[type.getExplainerKeys().length];
        for (int i=0;i<text.length;i++) {
            text[i] = Language.get(type.getExplainerKeys()[i]);
        }
        rootComponent.setSubText(text);
    }

    public void setAppProfile(AppProfile app) {
        // Showing the default card first dismisses any mass deploy card still open when another
        // profile is chosen.
        showDefault();
        if (app == null) {
            rootComponent.setHasContents(false);
            currentlyShowingProfileUI = null;
        } else {
            // Reuse the current profile UI if it handles this app type, otherwise build a new one.
            if ( currentlyShowingProfileUI != null && currentlyShowingProfileUI.isForAppType(app.getType()) ) {
                currentlyShowingProfileUI.loadFromProfile(app);
            } else {
                // On a type change the old UI is dropped and a new one is built with this object
                // as its listener, so its callbacks return through the forwarding methods below;
                // setHasContents(true) only happens here, which covers the first profile after
                // null because the UI reference was cleared then.
                contentPanel.removeAll();
                currentlyShowingProfileUI = AppProfileUIs.initProfileUIFor(app,this,rpc,this.client);
                contentPanel.add (currentlyShowingProfileUI.getRootComponent());
                contentPanel.revalidate();
                rootComponent.setHasContents(true);
            }
            this.app = app;
            title.setText(app.getName());
            mainPanel.repaint();
        }
        // Runs for null too; the null profile makes updateMassButton fall into its catch and
        // disable the button.
        updateMassButton(app);
    }


    /**
     * Starts itself from its constructor; run calls the listener's deleteProfile off the event
     * thread, and the finally block re-enables the delete button on the event thread even if
     * deletion throws.
     */
    class DeleteProfilerRunner extends Thread {
        private final AppProfile profile;

        public DeleteProfilerRunner(AppProfile app) {
            super("DeleteProfileRunner - "+app.getName());
            this.profile = app;
            start();
        }

        public void run() {
            try {
                uiListener.deleteProfile(profile);
            } finally {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() { deleteProfile.setEnabled(true); }
                });
            }
        }

    }

    public void actionPerformed(ActionEvent e) {

        // Delete a profile.
        if ( e.getSource() == deleteProfile ) {
            // Only after the user confirms is the button disabled and the thread started, so a
            // second delete cannot begin while one is running.
            if (
                    SHGlassOptionPane.showOkCancelDialog(
                            SwingUtil.getRootPaneContainer(rootComponent),
                            Language.get("APP_PROFILE_REMOVE_MESSAGE"),
                            Language.get("APP_PROFILE_REMOVE_TITLE"),
                            ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"),
                            Language.get("REMOVE_APP_PROFILE")
                    )
            ) {
                deleteProfile.setEnabled(false);
                // The deletion runs on a separate thread; the button is re-enabled once it finishes.
                new DeleteProfilerRunner(app);
            }
        } else if ( e.getSource() == massButton ) {
            // Shown as a temporary card; its close listener brings back the default card.
            MassDeployPanel mdp = new MassDeployPanel(client,app,true);
            mdp.addCloseListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showDefault();
                }
            });
            cards.showTemporaryCard(mdp);
        } else if (e.getSource() == downloadButton) {
            // A malformed URL raises MalformedURLException, a subclass of IOException, so it is
            // caught here too and only printed.
            try {
                System.out.println("[ProfileDetailsPanel] Downloading "+profilesUrl+app.getID());
                Browser.openURL(new URL(profilesUrl+app.getID()));
            } catch (IOException x) {
                x.printStackTrace();
            }
        } else if (e.getSource() == linkButton) {
            try {
                ClipboardUtil.setClipboardAsText(profilesUrl+app.getID());
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }


    // Forward calls from individual panels to the listener placed on the UI.

    public void showAppsOfType(ProfileType type) {
        uiListener.showAppsOfType(type);
    }

    public void showApp(AppProfile app) {
        uiListener.showApp(app);
    }

    public void deleteProfile(AppProfile app) {
        uiListener.deleteProfile(app);
    }

    public void newProfile(ProfileType selectedProfileType) {
        uiListener.newProfile(selectedProfileType);
    }

    /**
     * The mass button is refreshed before forwarding because the saved launch properties may have
     * changed.
     */
    public void save(AppProfile appProfile) {
        updateMassButton(appProfile);
        uiListener.save(appProfile);
    }

    public void renameProfile(AppProfile app, String newValue) {
        uiListener.renameProfile(app, newValue);
    }

    public String[][] getVisibleMachineGroups() {
        return uiListener.getVisibleMachineGroups();
    }
    
    /**
     * Enables the mass button only when launch property sg_silent_install equals "true" ignoring
     * case, so "TRUE" enables it and "yes" does not; any exception, such as from a null profile,
     * leaves it disabled.
     */
    private void updateMassButton(AppProfile appProfile) {
        try {
        	if (appProfile.getLaunchProperties().getProperty("sg_silent_install").equalsIgnoreCase("true")) {
                massButton.setEnabled(true);
            } else {
                massButton.setEnabled(false);
            }
        } catch(Exception x) {
            massButton.setEnabled(false);
        }
    }
}
