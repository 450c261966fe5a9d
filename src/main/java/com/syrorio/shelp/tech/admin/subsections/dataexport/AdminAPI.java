/*
 * Builds the API admin tab: a description, a button that opens the token dialog, and an editable
 * list of API restriction expressions. loadFrom copies the regular expressions from the config's
 * restriction array into the list, and saveTo rebuilds that array from the list in the same order.
 * The nested list asks for new entries through an input dialog and reports each change, with its
 * validity, through contentChanged.
 */
package com.syrorio.shelp.tech.admin.subsections.dataexport;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.PatternWrapper;
import com.syrorio.shelp.util.swing.IconedAbstractListUI;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

/**
 * API Admin tab, uses {@link TokenDialog} to show a token list
 */
public class AdminAPI extends SubSection implements ValidationKeyListener.ValidationInterface {

    /**
     * This list is the only place that holds the edited restriction strings between loadFrom and
     * saveTo.
     */
    private APIRestrictionList apiRestrictionList;
    private RoundBorderPanel restrictionsPanel;
    private JButton manageTokensButton;
    private JLabel address;

    @Override
    protected void initUI() {
        rootComponent.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
        //- Add widgets -//
        JLabel desc = new JWrapLabel("<html>"
                + Language.get("ADMIN_API_DESC"));
        manageTokensButton = new JButton(Language.get("ADMIN_API_MANAGE"));
        address = new JLabel("<html>" +
                Language.get("ADMIN_API_DESC_2"));

        restrictionsPanel = new RoundBorderPanel();
        GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);
        // The description sits at column 0 with weights 1,1 and takes the spare space, the button
        // stays unstretched at column 1, and the restrictions panel in row 2 spans both columns.
        wrapper.add(desc, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        wrapper.add(manageTokensButton, 1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        wrapper.add(address, 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(10, 0, 0, 0));
        wrapper.add(restrictionsPanel, 0, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(10, 0, 0, 0));
        //------------- IP Resctriction panel -----------------------------------------------------------------------//
        GbPanelWrapper restrictionsWrapper = new GbPanelWrapper(restrictionsPanel);
        // This label reads the DEFLANG bundle directly, while the labels above go through
        // Language.get.
        JWrapLabel descriptionLabel = new JWrapLabel("<html>" + Language.DEFLANG.getString(("ADMIN_APIREST_DESC")) + "</html>");
        // The list starts empty and is filled only when loadFrom is called.
        apiRestrictionList = new APIRestrictionList(Language.DEFLANG, new String[]{});
        // Width and height are fixed after scaling, so the list does not grow with the tab.
        SwingUtil.setWidth(apiRestrictionList, QuaneVikLookAndFeel.scale(350));
        SwingUtil.setHeight(apiRestrictionList, QuaneVikLookAndFeel.scale(60));
        restrictionsWrapper.add(descriptionLabel, 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 5, 0));
        restrictionsWrapper.add(apiRestrictionList, 0, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
        //------------- Listeners -----------------------------------------------------------------------------------//
        manageTokensButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showManageTokensDialog();
            }
        });
    }

    private void showManageTokensDialog() {
        // The current techClient is read at click time, so a client set after initUI is used.
        TokenDialog.showDialog(SwingUtil.getRootPaneContainer(rootComponent), techClient);
    }

    //------------- Provided methods --------------------------------------------------------------------------------//
    @Override
    public String getTitle() {
        return Language.get("ADMIN_API_TITLE");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        // A null array gives an empty list, so entries from an earlier load are cleared and not
        // left in place.
        if (config.apiRestrictions != null) {
            // config restrictions to an array
            String[] objects = new String[config.apiRestrictions.length];
            for (int i = 0; i < objects.length; i++)
                objects[i] = config.apiRestrictions[i].getRegularExpression();
            // add all manually added filters to list
            apiRestrictionList.setObjects(objects);
        }
        else
            apiRestrictionList.setObjects(new String[]{});
    }

    @Override
    public void saveTo(ServerConfig config) {
        String[] objects = apiRestrictionList.getObjects(new String[]{});
        // The array is always replaced, so an empty list saves a zero-length array and never null;
        // loadFrom handles both the same way.
        config.apiRestrictions = new PatternWrapper[objects.length];
        for (int i = 0; i < objects.length; i++)
            config.apiRestrictions[i] = new PatternWrapper(objects[i], false);
    }

    @Override
    public void checkEnabled() {

    }

    @Override
    public void setTechClient(TechClient techClient) {
        super.setTechClient(techClient);
    }
    //--------------- API Restriction list --------------------------------------------------------------------------//

    class APIRestrictionList extends IconedAbstractListUI<String> {

        public APIRestrictionList(ResourceBundle lang, String[] initialList) {
            super(lang, initialList, false, false);
        }

        @Override
        protected Icon getIconForObject(String element) {
            // Every entry gets the same network icon whatever its text.
            return ImageLoader.getImageIcon("images/svg/computing/network.svg,16");
        }

        @Override
        protected String getNewObject() {
            // The dialog's default input is "*", and the string it returns is handed back to the
            // superclass as the new entry.
            return SHGlassOptionPane.showInputDialog(SwingUtil.getRootPaneContainer(rootComponent),
                    "<html>" + lang.getString("ADMIN_APIREST_DESC") + "<br><br>" + lang.getString("ADMIN_IP_RESTRICTION_1") + "<br>" +
                            lang.getString("ADMIN_IP_RESTRICTION_2") + "</html>", lang.getString("ADMIN_APIREST_NEW_TITLE"),
                    ImageLoader.getImageIcon("images/svg/general/lock-open.svg,48"),
                    lang.getString("OK"), "*");
        }

        @Override
        protected void listChanged() {
            // Each edit passes the result of checkIfValid to contentChanged, so the tab's validity
            // state follows the list.
            contentChanged(checkIfValid());
        }
    }
}
