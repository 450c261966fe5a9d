package com.syrorio.sdesktop.client.settings.api;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.client.controller.IgnoredCommandResponseListener;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.ReconnectableClientController;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.config.TransientTechUser;

import java.util.Properties;

import javax.swing.Icon;
import javax.swing.RootPaneContainer;

import valriza.message.Message;

import utils.ostools.OS;

/**
 *
 * A session setting is a part of the overall configuration UI for the system.
 *
 */
public abstract class SessionSetting implements NodeLinkStatusListener {

    /**
     * These group names are looked up through Language once, when the class is initialised.
     */
    protected static final String GENERAL_GROUP = Language.get("TOOLS_GROUP_GENERAL");
    protected static final String GRAPHICS_GROUP = Language.get("TOOLS_GROUP_GRAPHICS");
    protected static final String SECURITY_GROUP = Language.get("TOOLS_GROUP_SECURITY");
    protected static final String CONTROL_GROUP = Language.get("TOOLS_GROUP_CONTROL");
    protected static final String CAPTURE_GROUP = Language.get("TOOLS_GROUP_CAPTURE");

    protected static final String TECH_ADV_GROUP = Language.get("TECH_ADV");

    public final String group;
    public final String title;
    public final Icon icon;

    /**
     * Off by default. When on, the shown subclasses update their state without actuating the tool.
     */
    protected boolean simulateTool = false; // by default this is disabled.
    /**
     * May stay null, e.g. when settings are built without UI; callers check before use.
     */
    protected SessionSettingUI buttonUI = null;
    protected ClientUserInterface ui;
    private ReconnectableClientController controller;
    /**
     * Starts true. AbstractOnOffSetting reads it in loadFrom and returns it from isPermitted.
     */
    protected boolean allowed = true;

    /**
     * Subclass constructors in this package call their default getter during this constructor,
     * before their own fields are set.
     */
    public SessionSetting(String title, String group, Icon icon) {
        this.title = title;
        this.group = group;
        this.icon = icon;
    }

    /**
     * Provides access to Tool's methods from UI
     * 
     * @return the live connected tool, or null if there is no controller.
     */
    protected ToolsInterface getCurrentToolsInterface() {

        // The controller is null until setRunningContext is called. SessionSettingCache only calls
        // it when both controller and gui are non-null.
        if (controller == null)
            return null;

        return controller.getController();

    }

    /**
     * Sends an on/off setting's new state to the remote machine, as getDesiredStateAsMessage of
     * AbstractOnOffSetting lays it out; the session's AsyncServer hands it to a ToolServer. For
     * the settings that have no call of their own on ToolsInterface.
     *
     * @return false if there is no session to send it on.
     */
    protected boolean sendStateToRemote(boolean on) {
        Message state = new Message(ToolsInterface.ONOFF_TOOL_TYPE);
        state.append(getUniqueID());
        state.append(on);
        return sendStateToRemote(state);
    }

    /**
     * Sends a valued setting's new value, as AbstractFireSessionSetting lays it out.
     */
    protected boolean sendStateToRemote(String value) {
        Message state = new Message(2);
        state.append(getUniqueID());
        state.append(value);
        return sendStateToRemote(state);
    }

    private boolean sendStateToRemote(Message state) {
        ClientController cc = getClientController();
        if (cc == null)
            return false;
        Message m = new Message(MSG.prePROTOCOL_TOOLS_MESSAGE);
        m.append(state);
        cc.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);
        return true;
    }

    /**
     * The session's controller, or null outside a session.
     */
    protected ClientController getClientController() {
        return controller == null ? null : controller.getController();
    }

    /**
     * Set the User Interface for this setting.
     */
    public void setSessionSettingUI(SessionSettingUI buttonUI) {
        this.buttonUI = buttonUI;
    }

    /**
     * Both values are stored as given, including null.
     */
    public void setRunningContext(ReconnectableClientController controller, ClientUserInterface gui) {
        this.controller = controller;
        this.ui = gui;
    }

    /**
     * Root pane container to use for configuration UI, or null if there is no setting UI.
     */
    protected final RootPaneContainer getRpcForConfigurationUI() {

        // Without a setting UI there is no window to host configuration dialogs, so null is
        // returned.
        if (buttonUI != null)
            return buttonUI.getRpcForConfigurationUI();

        return null;
    }


    /**
     * @return true if this setting should be shown for the given remote OS.
     */
    public abstract boolean showForThisRemoteOS(OS remoteOS);
    
    /**
     * @return unique ID for to create or use for the tool.
     */
    public abstract int getUniqueID();
    
    /**
     * 
     * @return true if this is an advanced tool.
     */
    public abstract boolean isAdvanced();

    /**
     * @return true if this is an advanced tool being used for Tech Advanced mode. 
     */
    public boolean isTechAdvancedTool() {

        return false;
        
    }

    /**
     * @return true if this tool should only be visible on the technician's side.
     */
    public abstract boolean isTechnicianSideOnly();

    /**
     * Implementation of how to toggle or actuate the tool.
     *
     * @return false if there was an attempt to toggle the tool but it should now be in the opposite state of what was attempted.
     *
     * E.g. if a tool was turned on, but that failed, this method should return false, and the tool should be off.
     *
     * If successful, it should return true and the state of the tool should be what the caller is expecting.
     */
    public abstract boolean toolActioned();


    /**
     * Don't actually apply anything to the tool when action'd; only the state is updated.
     * 
     * @param simulate true to simulate
     */
    public void setSimulateTool(boolean simulate) {

        this.simulateTool = simulate;

    }

    /**
     * @return if this tool is simulating the toggle(up) or action.
     */
    public boolean isSimulate() {

        return simulateTool;

    }
    
    /**
     * Some tools need to know the credentials of the tech user for actions that the 
     * Tech User will perform (e.g. capturing the desktop for the tech user.)
     * @param user info about current tech's credentials (User might not be associated with any particular organisation).
     */
    public void setTechUser(TransientTechUser user) {
        
    }
    
    /**
     * Link status callbacks do nothing here; subclasses override the ones they need.
     */
    @Override
    public void linkDown(NodeLink link, Throwable error) {
    }

    @Override
    public void linkOK(NodeLink link) {
    }

    @Override
    public void linkDead(NodeLink link, String reason) {
    }

    // ---------------------------------------------------------------- //
    // Loading/saving.
    // ---------------------------------------------------------------- //

    /**
     * Load this setting's state from properties, update the UI, and optionally
     * apply the setting.
     */
    public abstract void loadFrom(Properties props, boolean applySettings);

    /**
     * Save this setting's state to properties.
     */
    public abstract void saveTo(Properties props);

    /**
     * @return the desired state of this setting encoded as a message.
     */
    public abstract Message getDesiredStateAsMessage();


    /**
     * Checks if the setting is permitted for use.
     */
    public abstract boolean isPermitted(TechGroupPermissions permissions);

    /**
     * Used to allow or block a tool from being used.
     */
    public void setAllowed(boolean allowed) {
        // AbstractOnOffSetting applies this only during loadFrom. Changing it afterwards does not
        // switch off a setting that is already on.
        this.allowed = allowed;
    }
    
}
