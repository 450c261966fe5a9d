package com.syrorio.shelp.tech.appprofile.massdeploy;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import com.jw.SHJWUtil;

/**
 * A mass deploy job for one host: it keeps a log of what it did, and fetches the offline installers
 * from the server once per run, shared by all jobs of that run.
 */
public abstract class AbstractJob implements Runnable {

    private static final HashMap<String, File> sources = new HashMap<String, File>();
    private static final Object source_LOCK = new Object();

    private final String name;
    protected final StringBuffer log = new StringBuffer();

    public AbstractJob(String name) {
        this.name = name;
    }

    protected void log(String s) {
        log.append(s).append('\n');
        System.out.println("[" + name + "] " + s);
    }

    /**
     * Forgets the installers fetched by earlier runs, so the next run fetches them again.
     */
    public static void clearDownloadedFiles() {
        synchronized (source_LOCK) {
            for (File f : sources.values())
                f.delete();
            sources.clear();
        }
    }

    /**
     * Downloads the offline installer of the app profile for a platform (such as "windows64" with
     * suffix "exe") from the technician's server, once per run.
     */
    public static File grabSource(TechClient client, String platform, String suffix, AppProfile app) throws IOException {
        String key = platform + "_" + suffix;
        synchronized (source_LOCK) {
            File source = sources.get(key);
            if (source != null)
                return source;

            String server = client.getHost() + ":" + client.getPort();
            String url = SHJWUtil.getUpdateURLProtocol() + "://" + server + "/access/"
                    + URLEncoder.encode(OemBranding.OEM_ACCESS_APP_NAME, "UTF-8") + "-" + platform + "-offline." + suffix
                    + "?hostname=" + URLEncoder.encode("http://" + server, "UTF-8") + "&app=" + app.getID();
            System.out.println("[AbstractJob] Downloading offline installer from " + url);

            source = new File(OemBranding.OEM_APPLICATION_NAME + "_" + platform + "_mass_deploy." + suffix);
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, source.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            sources.put(key, source);
            return source;
        }
    }
}
