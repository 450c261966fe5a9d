/*
 * Edits the list of technician restriction patterns. loadFrom turns each stored PatternWrapper
 * into its string form for TechRestrictionList. saveTo rebuilds a new PatternWrapper array from
 * the current strings. New entries come from an input dialog whose default text is "*", and every
 * change to the list reports the section's validity through contentChanged.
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
        techRestrictionList = new TechRestrictionList(Language.DEFLANG, new String[0]);
        // The list gets a fixed base height of 80, scaled to the look-and-feel, so it stays
        // visible even before any entries exist.
        SwingUtil.setHeight(techRestrictionList, QuaneVikLookAndFeel.scale(80));

        GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);
        JWrapLabel descriptionLabel = new JWrapLabel("<html>" + Language.get("ADMIN_TECHREST_DESC") + "</html>");

        wrapper.add(descriptionLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0));
        // A vertical weight of 100 against the label's 1 gives almost all extra height to the
        // list.
        wrapper.add(techRestrictionList,0,1,1,1,1,100,GridBagConstraints.CENTER, GridBagConstraints.BOTH,new ScaledInsets(0,0,0,0));
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_TECHREST_TITLE");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        // A null array loads nothing and leaves the current list as it is.
        if(config.techRestrictions!=null) {
            String[] restrictions = new String[config.techRestrictions.length];
            for(int i = 0; i < restrictions.length; i++) {
                restrictions[i] = config.techRestrictions[i].toString();
            }
            techRestrictionList.setObjects(restrictions);
        }
    }

    @Override
    public void saveTo(ServerConfig config) {
        // An empty list is saved as a zero-length array, not null, so saving always replaces the
        // stored restrictions.
        String[] objects = techRestrictionList.getObjects(new String[0]);
        config.techRestrictions = new PatternWrapper[objects.length];
        for(int i = 0; i < objects.length; i++) {
            config.techRestrictions[i] = new PatternWrapper(objects[i], false);
        }
    }

    /**
     * Inner class, so that it can use the enclosing rootComponent to place dialogs and can report
     * changes through the enclosing section.
     */
    class TechRestrictionList extends IconedAbstractListUI<String> {

        public TechRestrictionList(ResourceBundle lang, String[] initialList) {
            super(lang, initialList, false, false);
        }

        @Override
        protected Icon getIconForObject(String element) {
            // Every entry shows the same network icon, whatever its text.
            return ImageLoader.getImageIcon("images/svg/computing/network.svg,16");
          }

        @Override
        protected String getNewObject() {
            // The prompt text comes from lang, the bundle passed to the constructor, and combines
            // the description with two lines of restriction help.
            return SHGlassOptionPane.showInputDialog(SwingUtil.getRootPaneContainer(AdminTechRestrictions.this.rootComponent),"<html>" + lang.getString("ADMIN_TECHREST_DESC") +
                      "<br><br>" + lang.getString("ADMIN_IP_RESTRICTION_1") + "<br>" + lang.getString("ADMIN_IP_RESTRICTION_2") + "</html>",
                      lang.getString("ADMIN_TECHREST_NEW_TITLE"), ImageLoader.getImageIcon("images/svg/general/lock-open.svg,48"),
                      lang.getString("OK"), "*");
          }

        @Override
        protected void listChanged() {
            // Reports the result of checkIfValid on every add, edit or removal, so the section's
            // saved state follows the list.
            AdminTechRestrictions.this.contentChanged(AdminTechRestrictions.this.checkIfValid());
        }

    };

};
