/*
 * Edits the technician-console restrictions of one AppProfile. The combo box stores simplified or
 * full UI as the GroupAccessKeyset.ENABLED launch property. The three check boxes map to the
 * file-transfer, diagnostics and chat permissions of the TechGroup that ProfileAccountsConfig gets
 * or creates for the profile. Controls are filled only once the config reports it is ready. After
 * that, any user change writes both the profile, through the TechClient, and the group config. The
 * combo also decides which sub-panel is visible.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.keysets.GroupAccessKeyset;
import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechUi;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;

public class TechConsoleRestrictionsPanel extends BorderPanel implements ActionListener, ProfileAccountsConfig.ProfileAccountsReadyListener {

    private final ColorPropagatingGBPanel rootComponent;
    private AppProfile profile;
    private ProfileAccountsConfig pconfig;
    private TechClient client;
    private RootPaneContainer rpc;
    private JComboBox useSimplifiedUIBox;
    private JCheckBox allowFiles;
    private JCheckBox allowDiagnostics;
    private JCheckBox allowChat;
    /**
     * simplifiedUIPanel holds the check boxes and shows only at combo index 0; complexUIPanel
     * shows only at index 1.
     */
    private final ColorPropagatingGBPanel simplifiedUIPanel;
    private final ColorPropagatingGBPanel complexUIPanel;

    /**
     * Becomes true once profileAccountsReady has fired; until then loadFromProfile only stores the
     * profile.
     */
    private boolean  loadedConfig  =false;
    /**
     * True while loadProfile fills the controls, so the ActionEvent that setSelectedIndex fires
     * does not write anything back.
     */
    private boolean loading = false;

    public TechConsoleRestrictionsPanel(RootPaneContainer rpc, TechClient client, AppProfile profile, ProfileAccountsConfig config) {
        this.profile = profile;
        this.pconfig = config;
        this.client = client;
        this.rpc = rpc;

        config.addProfileAccountsReadyListener(this);
        // Index 0 means simplified and index 1 means full; loadProfile, actionPerformed and
        // updateVisiblePanels all rely on this order.
        useSimplifiedUIBox = new JComboBox(new String[]{Language.get("GA_UI_SIMPLE"), Language.get("GA_UI_FULL")});
        allowFiles = new JCheckBox(Language.get("ADMIN_GROUP_CAN_FILE_TRANSFER"));
        allowChat = new JCheckBox(Language.get("GROUP_ACCESS_ALLOW_CHAT"));
        allowDiagnostics = new JCheckBox(Language.get("GROUP_ACCESS_ALLOW_DIAG"));

        rootComponent = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 5));
        // All four controls share one handler, so any single change rewrites every setting.
        useSimplifiedUIBox.addActionListener(this);
        allowFiles.addActionListener(this);
        allowChat.addActionListener(this);
        allowDiagnostics.addActionListener(this);

        int N = 0;
        ColorPropagatingGBPanel uiPanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 5));

        simplifiedUIPanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 10, 3, 5));
        simplifiedUIPanel.add(allowFiles, 0,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
        simplifiedUIPanel.add(allowDiagnostics, 0,1,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
        simplifiedUIPanel.add(allowChat, 0,2,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE);

        complexUIPanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 5));
        uiPanel.add(useSimplifiedUIBox, 0,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.VERTICAL);
        uiPanel.add(simplifiedUIPanel, 0,1,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH);
        uiPanel.add(complexUIPanel, 0,2,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH);

        {
            // Jump to group button
            JLabel label = new JWrapLabel("<html>" + Language.get("JUMP_GROUP_DESC"));

            JButton jumpToGroupNow = new JButton(Language.get("SHOW_TECHNICIAN_GROUP"), ImageLoader.getImageIcon("images/svg/users/group.svg,16"));
            jumpToGroupNow.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    pconfig.getOrCreateGroupForAppProfile(profile);
                    jumpToGroup();
                }
            });

            uiPanel.add(label, 0,3,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH);
            uiPanel.add(jumpToGroupNow, 1,3,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
        }


        rootComponent.add(uiPanel, 0,N++,2,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH);
        addCenter(rootComponent);
    }

    private void jumpToGroup(){

        TechUi.INSTANCE.selectGroupInAdministrationTab(pconfig.getOrCreateGroupForAppProfile(profile));
    }

    /**
     * The null check covers setBackground calls made before the constructor has assigned
     * rootComponent.
     */
    @Override
    public void setBackground(Color c){
        super.setBackground(c);
        if ( rootComponent != null){
            rootComponent.setBackground(c);
        }
    }

    private void loadProfile(){
        TechGroup tg = pconfig.getOrCreateGroupForAppProfile(profile);
        System.out.println("[Group Perms] Tech Group is " + tg.getName() + " / " + tg.getAssociatedAppProfileID());

        // JCheckBox.setSelected fires no ActionEvent, so these lines run safely before loading is
        // set.
        allowFiles.setSelected(tg.getPermissions().canUseFileTransfer());
        allowDiagnostics.setSelected(tg.getPermissions().canUseDiagnostics());
        allowChat.setSelected(tg.getPermissions().canUseChat());

        loading = true;
        try {
            Properties launchProperties = profile.getLaunchProperties();
            // When the profile has no launch properties, the combo and panel visibility keep their
            // previous state.
            if ( launchProperties != null){

                String value = launchProperties.getProperty(GroupAccessKeyset.ENABLED);

                // A missing value, or anything other than "true" ignoring case, selects the full
                // UI at index 1.
                if ( Boolean.parseBoolean(value) ){
                    useSimplifiedUIBox.setSelectedIndex(0);
                } else {
                    useSimplifiedUIBox.setSelectedIndex(1);
                }
                updateVisiblePanels();
            }
        } finally {
            loading = false;
        }
    }

    public void loadFromProfile(AppProfile appProfile) {
        this.profile = appProfile;

        if (loadedConfig) {
            loadProfile();
        }
    }

    @Override
    public void profileAccountsReady() {
        loadedConfig = true;

        if ( profile != null ){
            loadFromProfile(profile);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (loading) {
            return;
        }

        // A change is ignored when there is no profile, no config or no group.
        if ( profile == null ){ return; }
        if (pconfig == null ){ return; }

        TechGroup tg = pconfig.getOrCreateGroupForAppProfile(profile);

        if ( tg == null ){
            return;
        }

        updateVisiblePanels();

        Properties launchProperties = profile.getLaunchProperties();
        // A fresh Properties is created when none exists; setLaunchProperties below stores it on
        // the profile.
        if ( launchProperties == null ){ launchProperties = new Properties(); }

        if (useSimplifiedUIBox.getSelectedIndex()==0 ){
            launchProperties.setProperty(GroupAccessKeyset.ENABLED, "true");
        } else {
            launchProperties.setProperty(GroupAccessKeyset.ENABLED, "false");
        }

        profile.setLaunchProperties(launchProperties);

        // The group's permissions are changed in place and then persisted by pconfig.saveAsync.
        tg.getPermissions().setCanUseFileTransfer(allowFiles.isSelected());
        tg.getPermissions().setCanUseDiagnostics(allowDiagnostics.isSelected());
        tg.getPermissions().setCanUseChat(allowChat.isSelected());

        // A failed profile save is only printed; the group config is still saved afterwards.
        try {
            client.saveAppProfiles(new AppProfile[]{profile});
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        pconfig.saveAsync();
    }

    /**
     * Exactly one of the two sub-panels is visible, matching the combo index.
     */
    private void updateVisiblePanels() {
        simplifiedUIPanel.setVisible(useSimplifiedUIBox.getSelectedIndex()==0);
        complexUIPanel.setVisible(useSimplifiedUIBox.getSelectedIndex()==1);
    }
}
