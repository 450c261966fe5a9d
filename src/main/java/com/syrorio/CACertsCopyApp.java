/*
 * Post-install step that copies a cacerts file from the application folder over the cacerts file
 * in the JRE's lib/security folder, logging each path and whether it exists. A failed copy is only
 * printed and is not rethrown, and control then passes to
 * JWInstallApp.exitJvm_ContinueAndPerformStandardSetup.
 */
package com.syrorio;

import java.io.File;
import java.io.IOException;

import dortanix.jwutils.JWInstallApp;
import dortanix.jwutils.JWSystem;

import utils.files.FileUtil;

/**
 * Post-install app that copies the bundled cacerts file into the JRE's security folder.
 */
@Deprecated
public class CACertsCopyApp {

  public static void main(String[] args) {

    System.out.println("[CACertsCopyApp] CACerts management post install app launched.");

    File sourceFile = new File(JWSystem.getAppFolder(), "cacerts");
    File targetFile = new File(JWSystem.getMyJreHome() + File.separator + "lib"
            + File.separator + "security" + File.separator + "cacerts");

    System.out.println("[CACertsCopyApp] Source  = " + sourceFile + " " + sourceFile.exists());
    System.out.println("[CACertsCopyApp] Target  = " + targetFile + " " + targetFile.exists());

    try {

      FileUtil.copy(sourceFile, targetFile);
    } catch (IOException ie) {

      ie.printStackTrace();
      System.out.println("[CACertsCopyApp] Patching cacerts failed.");
    }

    // Reached whether or not the copy succeeded.
    JWInstallApp.exitJvm_ContinueAndPerformStandardSetup();
  }
}
