package com.syrorio;

/**
 * Manages the build date and can build BuildDate-sensitive connection attempts
 * for different configurations (eg: TechMagic, CustMagic)
 *
 * It does this by prefixing a 4-digit code to the *real* build date, that
 * allows that connection attempt.
 */
public class BuildDateUtil {

  public static long getMyBuildDateAsLong() {
    // Gives 14 digits, for example 20190527165048 for the current constants.
    return Long.parseLong(BuildDate.YMD + BuildDate.HMS);
  }

  /**
   * Replaces the 4-digit prefix of a magic build date with the tech magic prefix.
   */
  public static long getFakeTechMagicBuildDate(long YMDHMS) {
    // The remainder keeps the last 14 digits, the build date. 650120190527165048 becomes
    // 20190527165048, then 792520190527165048. Eighteen digits still fit in a long.
    return Long.parseLong("7925" + YMDHMS % 100000000000000L);
  }

  public static long getTechMagicBuildDate() {
    return Long.parseLong("7925" + BuildDate.YMD + BuildDate.HMS);
  }

  public static long getCustMagicBuildDate() {
    return Long.parseLong("6736" + BuildDate.YMD + BuildDate.HMS);
  }

  public static long getServiceMagicBuildDate() {
    return Long.parseLong("6501" + BuildDate.YMD + BuildDate.HMS);
  }

  public static long getPatchMagicBuildDate() {
    return Long.parseLong("8141" + BuildDate.YMD + BuildDate.HMS);
  }

  public static boolean isAnyPatchConnectionAttempt(long build) {
    // Compared as text, so a negative value never matches.
    if ((build + "").startsWith("8141")) return true;
    return false;
  }

  public static long getBigPipeMagicBuildDate() {
    return Long.parseLong("9800" + BuildDate.YMD + BuildDate.HMS);
  }

  /**
   * This value and the admin client value carry no build date, so they stay the same across
   * builds.
   */
  public static long getPeerPipeMagicBuildDate() {
    return Long.parseLong("9955");
  }

  public static long getAdminClientMagicBuildDate() {
    return Long.parseLong("1337");
  }

  public static void main(String[] args) {

    System.out.println(BuildDate.YMD + "-" + BuildDate.HMS);
    System.out.println(getMyBuildDateAsLong());

    System.out.println(getTechMagicBuildDate());
    System.out.println(getCustMagicBuildDate());
    System.out.println(getServiceMagicBuildDate());
    System.out.println(getFakeTechMagicBuildDate(getServiceMagicBuildDate()));
  }

}
