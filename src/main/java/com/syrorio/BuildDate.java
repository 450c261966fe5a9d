package com.syrorio;

import javax.swing.JOptionPane;

/**
 * This class shows a build date when it is run.
 */
public class BuildDate 
{
	/**
	 * The YYYYMMDD-HHMMSS build date value.
	 */
	public static String YMD = "20180317";
	public static String HMS = "170414";

	private static String TEST1 = "20180317";
	private static String TEST2 = "170414";

	public static void main(String[] args)
	{
		System.out.println(YMD+"-"+HMS);

		// The dialog appears only when YMD or HMS differs from the TEST values. When both match,
		// the date is just printed and main returns normally.
		if (!YMD.equals(TEST1) ||
				!HMS.equals(TEST2))
		{

			int confirm = JOptionPane.showConfirmDialog(null, 
					"NOTE! Build date is "+YMD+"-"+HMS+"\n"+
					"Is this CORRECT?", "Build Date Check",
					JOptionPane.YES_NO_CANCEL_OPTION);

			// exit with a failure status if they say this build is wrong

			if (0 == confirm)
			{
				System.exit(0);
			}
			else
			{
				System.exit(1);
			}
		}
	}
}
