/*
 * Loads branding from lib/branding and then configuration/branding into the shared INSTANCE, and
 * starts one background thread on the first call. Every 10 seconds that thread compares the newest
 * modified time under configuration/branding with the newest among the loaded images. When the
 * disk copy is newer, it reloads from that folder and clears the cached DMG images in
 * WebDownloadServer.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.shelp.common.AbstractBranding;

import java.io.File;

//TODO: If the images are deleted, the images stay in memory and will be available until the server restarts. Probably not major
public class ServerBranding extends AbstractBranding
{
    /**
     * Set by the first loadLocalServerBranding call, whose null check keeps later calls from
     * starting another thread.
     */
    static ServerImageLoaderThread reloadThread = null;

    static class ServerImageLoaderThread extends Thread
    {
        public ServerImageLoaderThread() {
            super("BrandingImageLoaderThread");
        }
        @Override
        public void run() {
            while(true) {
                try {
                    // An interrupt is printed and the loop carries on, so the thread has no exit
                    // of its own.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                File brandingFolder = new File("./configuration/branding");
                long loadedLastModified = INSTANCE.getMostRecentLoadedImageLastModified();
                long onDiskLastModified = getMostRecentlyModifiedResource(brandingFolder);
                if (onDiskLastModified > loadedLastModified) { //Reload
                    System.out.println("[ServerBranding] Branding appears to have changed. Reloading... ("+onDiskLastModified+" > "+loadedLastModified+")");
                    // The disk time found is passed along with the reload, and the cached DMG
                    // images are cleared so they are rebuilt from the new branding.
                    INSTANCE.loadBrandingFrom(brandingFolder, true, onDiskLastModified);
                    WebDownloadServer.clearCachedDMGImages();
                }
            }
        }
    }

    public static void loadLocalServerBranding()
    {
        File branding = new File("lib", "branding");
        INSTANCE.loadBrandingFrom(branding, false);

        branding = new File("configuration", "branding");
        // The configuration folder is loaded after lib, with the same true flag that the reload
        // thread passes.
        INSTANCE.loadBrandingFrom(branding, true);

        if (reloadThread == null) {
            reloadThread = new ServerImageLoaderThread();
            reloadThread.start();
        }
    }

}
