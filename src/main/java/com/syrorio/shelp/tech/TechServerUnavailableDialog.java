/*
 * Entry point that builds the technician's server-unavailable dialog and then ends the JVM through
 * one of three exit calls, chosen by the dialog's isExit answer or by a failure.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.MatchedVersionServerUnavailableDialog;

import dortanix.jwutils.JWServerUnavailableApp;

import utils.swing.aa.AntiAliasingEnforcer;
import utils.swing.customlaf.QuaneVikFrame;

public class TechServerUnavailableDialog extends MatchedVersionServerUnavailableDialog {
  public static void main(final String[] args) {
    // Font, look-and-feel and translation setup failures are only printed, so the dialog is still
    // built without them.
    try {
      AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
      
      QuaneVikFrame.setLnf();
      Language.loadTranslations();
    } catch (final Throwable ex) {
      ex.printStackTrace();
    }

    try {
      final TechServerUnavailableDialog aemServerUnavailableDialog = new TechServerUnavailableDialog();
      if (aemServerUnavailableDialog.isExit()) {
        JWServerUnavailableApp.exitJvm_HideError();
      } else {
        JWServerUnavailableApp.exitJvm_UpdateUrlFixedInSourceLauncherSoRelaunch();
      }
    } catch (Throwable t) {
      JWServerUnavailableApp.exitJvm_ShowError();
    }
  }

  @Override
  public String getUpdateURLSuffix() {
    return "technician";
  }
}
