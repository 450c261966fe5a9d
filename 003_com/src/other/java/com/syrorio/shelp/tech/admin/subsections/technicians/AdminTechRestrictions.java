/*
 * Lets an admin edit a list of technician restriction patterns as plain strings. loadFrom turns
 * each PatternWrapper in the config into text with toString. saveTo builds a new PatternWrapper,
 * with a false flag, from each string. New entries come from an input dialog prefilled with "*",
 * and every list change reports whether the section is valid and notifies saveListener.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.PatternWrapper;
import com.syrorio.shelp.util.swing.IconedAbstractListUI;

import java.awt.GridBagConstraints;
import java.util.ResourceBundle;

import javax.swing.Icon;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

public class AdminTechRestrictions extends SubSection {

    private TechRestrictionList techRestrictionList;

    @Override
    protected void initUI() {
        // Starts empty using the default language bundle; loadFrom fills it in later.
        this.techRestrictionList = new TechRestrictionList(Language.DEFLANG, new String[]{});
        SwingUtil.setHeight(this.techRestrictionList, QuaneVikLookAndFeel.scale(80));
        GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);
        JWrapLabel descriptionLabel = new JWrapLabel("<html>" + Language.get("ADMIN_TECHREST_DESC") + "</html>");
        wrapper.add(descriptionLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0));
        // A weighty of 100 against the label's 1 gives almost all spare vertical space to the
        // list.
        wrapper.add(techRestrictionList, 0, 1, 1, 1, 1, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 0));
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_TECHREST_TITLE");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        // A null array leaves the list with whatever it held before instead of clearing it.
        if (config.techRestrictions != null) {
            String[] restrictions = new String[config.techRestrictions.length];
            for (int i = 0; i < restrictions.length; i++) restrictions[i] = config.techRestrictions[i].toString();
            this.techRestrictionList.setObjects(restrictions);
        }
    }

    @Override
    public void saveTo(ServerConfig config) {
        // Replaces the whole config array; an empty list saves an empty array, not null.
        String[] objects = this.techRestrictionList.getObjects(new String[0]);
        config.techRestrictions = new PatternWrapper[objects.length];
        for (int i = 0; i < objects.length; i++) {
            config.techRestrictions[i] = new PatternWrapper(objects[i], false);
        }
    }

    /**
     * Inner class, so it can reach rootComponent for the dialog owner and saveListener for change
     * notices.
     */
    class TechRestrictionList extends IconedAbstractListUI<String> {
        public TechRestrictionList(ResourceBundle lang, String[] initialList) {
            super(lang, initialList, false, false);
        }

        @Override
        protected Icon getIconForObject(String element) {
            return ImageLoader.getImageIcon("images/svg/computing/network.svg,16");
        }

        @Override
        protected String getNewObject() {
            // The text and title come from the list's own lang bundle, and the input box starts
            // with "*".
            return SHGlassOptionPane.showInputDialog(SwingUtil.getRootPaneContainer(rootComponent), "<html>" + lang.getString("ADMIN_TECHREST_DESC") + "<br><br>" + lang.getString("ADMIN_IP_RESTRICTION_1") + "<br>" + lang.getString("ADMIN_IP_RESTRICTION_2") + "</html>", lang.getString("ADMIN_TECHREST_NEW_TITLE"), ImageLoader.getImageIcon("images/svg/general/lock-open.svg,48"), lang.getString("OK"), "*");
        }

        @Override
        protected void listChanged() {
            // Reports the validity of the list's current contents first, then tells the save
            // listener that the restrictions changed.
            contentChanged(checkIfValid());
            saveListener.techRestrictionsChanged();
        }
    }
}
