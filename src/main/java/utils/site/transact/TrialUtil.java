package utils.site.transact;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import dortanix.jwutils.JWSystem;

/**
 * Trials of paid features. The licensing site grants a trial by issuing a signed marker, which is
 * kept as trials/&lt;feature&gt;.trial under the given folder and passed on to the server as is.
 * Only a marker whose signature checks out counts as a started trial. The licensing site is a host
 * outside this build: what stands in for it refuses every trial request, and no marker is
 * accepted, as this build holds no key to check one.
 */
public class TrialUtil {

    public static final String FEATURE_BIZ = "biz";
    public static final String FEATURE_ENT = "ent";

    private static final String SUFFIX = ".trial";

    private final File trialsDir;

    public TrialUtil(File folder) {
        trialsDir = new File(folder, "trials");
    }

    /**
     * The trials of this user, kept in the folder all installed versions share.
     */
    public static TrialUtil getTU() {
        return new TrialUtil(JWSystem.getAllAppVersionsSharedFolder());
    }

    public static boolean amTriallingBizOrEnt() {
        TrialUtil tu = getTU();
        return tu.amTrialling(FEATURE_BIZ) || tu.amTrialling(FEATURE_ENT);
    }

    public void clearAllTrials() {
        File[] markers = trialsDir.listFiles();
        if (markers != null) {
            for (File marker : markers) {
                if (getFeatureFromTrialMarker(marker) != null) marker.delete();
            }
        }
    }

    public File getTrialsDir() {
        return trialsDir;
    }

    /**
     * @return the feature a marker file is for, or null if the file is no marker.
     */
    public static String getFeatureFromTrialMarker(File marker) {
        String name = marker.getName();
        return name.endsWith(SUFFIX) ? name.substring(0, name.length() - SUFFIX.length()) : null;
    }

    private File markerFile(String feature) {
        return new File(trialsDir, feature + SUFFIX);
    }

    /**
     * @return the stored marker, or null if there is none.
     */
    public byte[] getRawLocalTrialMarker(String feature) {
        try {
            return Files.readAllBytes(markerFile(feature).toPath());
        } catch (IOException x) {
            return null;
        }
    }

    public void setRawLocalTrialMarker(String feature, byte[] marker) throws IOException {
        trialsDir.mkdirs();
        Files.write(markerFile(feature).toPath(), marker);
    }

    /**
     * Asks the licensing site for a trial of the feature. The site is not reachable from this
     * build and refuses every request.
     */
    public void requestNewTrial(String feature, String email, String name, String company, boolean notify) throws IOException {
        throw new IOException("The licensing site refused the trial request for " + feature);
    }

    /**
     * @return the trial period {start, end} in milliseconds from a marker whose signature checks
     * out against the licensing site's key, or null. This build holds no such key, so no marker
     * is accepted.
     */
    private long[] verifiedPeriod(String feature) {
        return null;
    }

    public boolean hasTrialStarted(String feature) {
        return verifiedPeriod(feature) != null;
    }

    public boolean hasTrialEnded(String feature) {
        long[] period = verifiedPeriod(feature);
        return period != null && System.currentTimeMillis() > period[1];
    }

    public boolean amTrialling(String feature) {
        return hasTrialStarted(feature) && !hasTrialEnded(feature);
    }

    /**
     * @return whole days until the trial ends, 0 or less once it has ended or if it never started.
     */
    public int trialDaysLeft(String feature) {
        long[] period = verifiedPeriod(feature);
        if (period == null) return 0;
        return (int) ((period[1] - System.currentTimeMillis()) / 86400000L);
    }

    /**
     * @return the features with a started trial, ended or not.
     */
    public ArrayList<String> getTrialledFeatures() {
        ArrayList<String> features = new ArrayList<String>();
        File[] markers = trialsDir.listFiles();
        if (markers != null) {
            for (File marker : markers) {
                String feature = getFeatureFromTrialMarker(marker);
                if (feature != null && hasTrialStarted(feature)) features.add(feature);
            }
        }
        return features;
    }
}
