package com.syrorio;

import java.util.Arrays;

import utils.progtools.DataUtil;

public class VersionUtil {
  private final static VersionInfo SERVER_VERSION =  new VersionInfo(5, 1, 0, BuildDate.YMD, BuildDate.HMS);
  
  /**
   * Represents a server version. Can be compared to other versions.
   * 
   * Does not require that all parts of the version are specified.
   */
  public static class VersionInfo implements Comparable<VersionInfo> {
    /**
     * A value of -1, or null for the build parts, marks a part as absent. compareTo skips absent
     * parts.
     */
    int major=-1;
    int minor=-1;
    int sub=-1;
    String buildYMD=null;
    String buildHMS=null;
    
    public VersionInfo(int major,int minor,int sub,String buildYMD,String buildHMS) {
      super();
      this.major=major;
      this.minor=minor;
      this.sub=sub;
      this.buildYMD=buildYMD;
      this.buildHMS=buildHMS;
    }
    
    /**
     * Dots and dashes both act as separators; a third dotted part in the leading segment is the
     * sub part. Example: "SSuite-4.2-20150604-152326" gives 4, 2, "20150604", "152326". For
     * "5.0.12", the "12" becomes sub. A non-numeric major or minor throws NumberFormatException.
     */
    public VersionInfo(String versionString) {
      if(versionString.startsWith("SSuite-")) versionString = versionString.substring("SSuite-".length());
      boolean hasSub = versionString.split("-")[0].split("\\.").length>2;
      versionString = versionString.replace(".","-");
      String[] bits = versionString.split("\\-");
      if(bits.length>0) major=Integer.parseInt(bits[0]);
      if(bits.length>1) minor=Integer.parseInt(bits[1]);
      int buildIdx = hasSub ? 3 : 2;
      if(hasSub) sub=Integer.parseInt(bits[2]);
      if(bits.length>buildIdx) buildYMD=bits[buildIdx];
      if(bits.length>buildIdx+1) buildHMS=bits[buildIdx+1];
    }
    
    public String getMajorMinorString() {
      return major+"."+minor;
    }
 
    public String getMajorMinorSubString() {
      return major+"."+minor+"."+sub;
    }

    /**
     * Absent build parts print as "null".
     */
    public String getSSuiteString() {
      return "SSuite-"+major+"-"+minor+"-"+buildYMD+"-"+buildHMS;
    }

    @Override
    public String toString() {
      return getSSuiteString();
    }

    /**
     * Parts absent on either side are skipped, so two versions that differ only in an absent part
     * compare as 0. Build strings are compared as text.
     */
    @Override
    public int compareTo(VersionInfo o) {
      if (major != o.major) return DataUtil.compare(major,o.major);
      if (minor != o.minor) return DataUtil.compare(minor,o.minor);
      // minor versions are the same
      if (sub != -1 && o.sub != -1 && sub != o.sub) return DataUtil.compare(sub,o.sub);
      // parts missing on either side are not compared
      if(buildYMD!=null && o.buildYMD!=null && !buildYMD.equals(o.buildYMD)) {
        return buildYMD.compareTo(o.buildYMD);
      }
      if(buildHMS!=null && o.buildHMS!=null && !buildHMS.equals(o.buildHMS)) {
        return buildHMS.compareTo(o.buildHMS);
      }
      return 0;
    }
    
    public int compareMajorMinorOnly(VersionInfo o) {
      if (major != o.major) return DataUtil.compare(major,o.major);
      if (minor != o.minor) return DataUtil.compare(minor,o.minor);
      return 0;
    }
    
    public String getYYYYMMDDBuildString() {
      return buildYMD;
    }
  }
  
  public static String getVersion() {
    return SERVER_VERSION.getSSuiteString();
  }
  
  public static String getShortVersion() {
    return SERVER_VERSION.getMajorMinorString();
  }

  public static String getShortVersionWithSub() {
    return SERVER_VERSION.getMajorMinorSubString();
  }
  
  /**
   * Returns true when version1 sorts before version2. Example: ("3.12", "5.0.12") gives true. A
   * null version2 gives false, and a null version1 then gives true.
   */
  public static boolean isLaterThan(String version1,String version2) {
    if(version2==null) return false;
    if(version1==null) return true;
    VersionInfo info1 = new VersionInfo(version1);
    VersionInfo info2 = new VersionInfo(version2);
    return info1.compareTo(info2) < 0;
  }
  
  public static boolean isFullVersionLaterThan(String version1,String version2) {
    return isLaterThan(version1,version2);
  }
  
  public static boolean isVersionValid(String s) {
    s = s.trim();
    s = s.toLowerCase();
    // Checks only the prefix, ignoring case, and a maximum length of 34 characters. A null
    // argument throws.
    if (s.startsWith("ssuite") && s.length() <= "SSuite-AAAAA-BBBBB-YYYYMMDD-HHMMSS".length()) return true;
    return false;
  }
  
  /** Parses the major, minor and (if numeric) sub version from a dotted version string.
   * 
   *  @return [major,minor,sub], or [major,minor] if there is no numeric sub version
   */
  public static int[] getMajorMinorSubFrom(String version) {
    // Example: "3.12.12" gives [3,12,12], "5.0" gives [5,0], and "5.0.x" gives [5,0]. Fewer than
    // two parts throws.
    String[] parts = version.split("\\.");
    if(parts.length==2) return new int[]{Integer.parseInt(parts[0]),Integer.parseInt(parts[1])};
    try {
      return new int[]{Integer.parseInt(parts[0]),Integer.parseInt(parts[1]),Integer.parseInt(parts[2])};
    } catch(Throwable t) {
      // Third part is missing or not a number: return major and minor only
      return new int[]{Integer.parseInt(parts[0]),Integer.parseInt(parts[1])};
    }
  }
  
  /** Are the two versions equal (ie, major, minor, sub and build date the same?) */
  public static boolean areEqualVersions(String version1,String version2) {
    if(version1==null && version2==null) return true;
    if(version2==null) return false;
    if(version1==null) return false;
    // Absent parts are not compared, so "4.2" equals "4.2-20150604-152326".
    VersionInfo info1 = new VersionInfo(version1);
    VersionInfo info2 = new VersionInfo(version2);
    return info1.compareTo(info2)==0;
  }

  public static void main(String[] args) {
    System.out.println(Arrays.toString(getMajorMinorSubFrom("5.0")));
    System.out.println(Arrays.toString(getMajorMinorSubFrom("3.12")));
    System.out.println(Arrays.toString(getMajorMinorSubFrom("3.12.12")));
    System.out.println(isLaterThan("3.12","5.0.12"));
    System.out.println(new VersionInfo("SSuite-4.2-20150604-152326").getYYYYMMDDBuildString());
    System.out.println(new VersionInfo("4.2-20150604-152326").getYYYYMMDDBuildString());
    System.out.println(new VersionInfo("4.2"));
    System.out.println(new VersionInfo("4-2"));
    System.out.println(new VersionInfo("SSuite-4-2-20150604-152326").getYYYYMMDDBuildString());
    System.out.println(areEqualVersions("SSuite-4-2-20150604-152326","SSuite-4-2-20150604-152326"));
    System.out.println(areEqualVersions("4-2-20150604-152326","SSuite-4-2-20150604-152327"));
  }
  
  /** Prints this build's version to the log, as "[tag] prefix5.1.0 (SSuite-...)". */
  public static void printVersion(String tag, String prefix) {
    System.out.println("[" + tag + "] " + prefix + getShortVersionWithSub() + " (" + getVersion() + ")");
  }

  public static VersionInfo getVersionInfo(String ourVersion) {
    return new VersionInfo(ourVersion);
  }
}
