package com.syrorio;

/**
 * Told by CdbgLauncher when the session console shortcut was typed.
 */
public interface CdbgLauncherListener {
  void consoleLaunched();
}
