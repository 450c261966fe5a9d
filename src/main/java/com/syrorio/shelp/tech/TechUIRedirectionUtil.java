/*
 * Moves the technician UI to the license page of the administration tab.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.tech.admin.AdministrationTab;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.AdminLicense;

public class TechUIRedirectionUtil {
    private final TechUi techUi;
    public TechUIRedirectionUtil(TechUi techUi) {
        this.techUi = techUi;
    }

    /**
     * Does nothing when the UI has no admin tab; otherwise the inner panel switches to
     * AdminLicense before the tab itself is selected.
     */
    public void switchToLicensesSectionOfAdminTab() {
        AdministrationTab adminTab = techUi.adminTab;
        if (adminTab != null) {
            adminTab.getAdminPanel().switchTo(AdminLicense.class);
            techUi.tabs.setSelectedComponent(adminTab.getRootComponent());
        }
    }
}
