/*
 * Holds the technician settings pages backed by TechProperties.INSTANCE. loadProperties takes its
 * current Properties, and saveProperties has each page write into them before storing and saving
 * the result.
 */
package com.syrorio.shelp.tech.properties;

import com.syrorio.shelp.common.properties.TechProperties;

import utils.swing.pagedproperties.PropertiesPage;
import utils.swing.pagedproperties.PropertiesPanel;

/**
 * properties panel holding the technician settings pages, backed by TechProperties
 *
 */
public class TechPropertiesPanel extends PropertiesPanel {

    @Override
    protected void loadProperties() {
        currentProperties = TechProperties.INSTANCE.getMyProperties();
    }

    public void saveProperties() {

        try {


            // Each page is saved separately, so a failure in one page is printed and the remaining
            // pages are still saved.
            for (PropertiesPage propertiesPage : panels) {
                try {
                    propertiesPage.save(currentProperties);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // This runs even if some pages failed, storing whatever the other pages wrote.
            TechProperties.INSTANCE.setMyPropertiesAndSave(currentProperties);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
