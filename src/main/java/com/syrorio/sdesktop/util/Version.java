/*
 * Supplies the product's version strings and build identifiers, and compares build strings to
 * decide which features a service build supports. Full build identifiers are a fixed SSuite-5-1-
 * prefix followed by the date and time parts taken from BuildDate. Each capability check passes
 * its own fixed threshold build to isBuildSameOrNewer, which compares the strings character by
 * character. main only prints sample results.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.BuildDate;
import com.syrorio.sdesktop.interfaces.GC;

/**
 * This is the "canonical" place where version names exist for SSuite.
 * Please don't add variables with version names anywhere else.
 *
 */

public class Version implements GC {

    /**
     * User-facing version (MAJOR.MINOR), e.g. 5.1
     */
    public static String get(){
        return "5.1";
    }

    /**
     * Extended version (MAJOR.MINOR.PATCH), e.g. 5.1.0
     */

    public static String getExtended(){
        return "5.1.0";
    }

    public static String getExtendedUserFacing(){
        return "5.1";
    }

    public static String getBuildDate(){
        // Joins the two BuildDate parts with a dash, the same suffix getSsuiteFullBuildVersion
        // appends after its fixed prefix.
        return BuildDate.YMD+"-"+BuildDate.HMS;
    }

    public static String getSsuiteFullBuildVersion(){
        StringBuilder sb = new StringBuilder();
        sb.append("SSuite-5-1-");
        sb.append(BuildDate.YMD);
        sb.append("-");
        sb.append(BuildDate.HMS);
        return sb.toString();
    }

    public static int getEncodedVersion(double maj, double min){
        // Major is weighted by 100000 and minor by 100, then the sum is truncated to int: maj 5,
        // min 1 gives 500000 + 100 = 500100.
        return (int)((100000*maj) + (100*min));
    }

    // Encoded form of the current version 5.1 (see getEncodedVersion)
    public static int getEncodedCurrentVersion(){
        return 500100;
    }

    public static boolean canProvideFsyncAccess(String serviceBuild){
        // True when serviceBuild is equal to or later than the threshold build; a null
        // serviceBuild gives false.
        if (isBuildSameOrNewer("SSuite-4-2-20140409-000000", serviceBuild)){
            return true;
        }
        return false;
    }

    public static boolean canProvideMachineStreams(String serviceBuild){
        if (isBuildSameOrNewer("SSuite-5-0-20170801-235000", serviceBuild)){
            return true;
        }
        return false;
    }   

    /**
     * Returns true if the second provided version is newer
     * than or equal to the first version provided.
     */
    public static boolean isBuildSameOrNewer(String baseBuild, String compareBuild){
        if (compareBuild == null){
            return false;
        }
        // String.compareTo works character by character, so the shared SSuite- prefix ties and the
        // first differing digit of major, minor, date or time decides; base SSuite-4-2-... against
        // SSuite-5-0-... differs at '4' versus '5', giving a negative result and true.
        return (baseBuild.compareTo(compareBuild) <= 0);
    }

    public static boolean isBuildNewer(String baseBuild, String compareBuild){
        if (compareBuild == null){
            return false;
        }
        // Same comparison as isBuildSameOrNewer but strict, so an identical build string returns
        // false.
        return (baseBuild.compareTo(compareBuild) < 0);
    }
    
    public static void main(String[] args) throws Exception{
        String build = getSsuiteFullBuildVersion();
        String compare = "SSuite-4-2-20140407-154211";
        System.out.println(build);
        if (isBuildSameOrNewer(build,compare)){
            System.out.println("Build is NEWER");
        }else{
            System.out.println("Build is OLDER");
        }
        
        System.out.println(isBuildNewer(BUILD_USES_NEW_ALERTS_HASHING,"SSuite-4-2-20140407-154211"));
        System.out.println(isBuildNewer(BUILD_USES_NEW_ALERTS_HASHING,"SSuite-4-5-20140407-154211"));
        System.out.println(isBuildNewer(BUILD_USES_NEW_ALERTS_HASHING,"SSuite-4-5-20170407-154211"));
        
        System.out.println(getBuildDateFromFullVersion("SSuite-4-5-20170407-154211"));
        
    }
    
    /**
     * Given a build like SSuite-4-0-20160602-122615, returns only: 20160602-122615
     */
    public static String getBuildDateFromFullVersion(String ssuiteBuild){
        if (ssuiteBuild == null){
            return null;
        }
        // Counts dashes up to the third, then keeps everything after it: in the example above the
        // third dash sits at index 10, so substring(11) keeps only the date and time parts. With
        // fewer than three dashes chars_to_drop stays 0 and the whole string is returned.
        int chars_to_drop = 0;
        int ccount = 0;
        for (int i = 0; i < ssuiteBuild.length(); i++){
            if (ssuiteBuild.charAt(i) == '-'){
                ccount++;
                if (ccount == 3){
                    chars_to_drop = i+1;
                    break;
                }
            }
        }    
        return ssuiteBuild.substring(chars_to_drop);
    }
    
    /**
     * Threshold build used with isBuildNewer; main prints the result against three sample builds.
     */
    public static String BUILD_USES_NEW_ALERTS_HASHING = "SSuite-4-4-20161119-035915";

}
