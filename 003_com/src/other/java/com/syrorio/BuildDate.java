/*
 * Holds the build timestamp as the digit strings YMD and HMS, and a check program that prints them
 * and asks for confirmation when they differ from the private expected copies.
 */
package com.syrorio;

import javax.swing.JOptionPane;

public class BuildDate {

  public static String YMD = "20190527";
  public static String HMS = "165048";

  private static String TEST1 = "20190527";
  private static String TEST2 = "165048";


  public static void main(String[] args) {

    System.out.println(YMD + "-" + HMS);

    if (YMD.equals(TEST1) && HMS.equals(TEST2)) {

      return;
    }

    // no match, ask for confirmation

    if (0 == JOptionPane.showConfirmDialog(null, "NOTE! Build date is "
            + YMD + "-" + HMS + "\nIs this CORRECT?", "Build Date Check", JOptionPane.YES_NO_CANCEL_OPTION)) {

      // Exits with 0 only for Yes; No, Cancel or a closed dialog exit with 1.
      System.exit(0);
    } else {

      System.exit(1);
    }

  }
}
