package com.syrorio;

/**
 * Set while a process builds its UI ahead of use (a preloaded instance waiting to be handed a
 * session): panels then skip starting their timers and animation threads.
 */
public class SHPreloadUI {
  public static boolean PRELOADING = false;
}
