/*
 * Sets a dialog's icon image, catching and discarding any Throwable the call raises.
 */
package utils.swing.icons;

import java.awt.Dialog;
import java.awt.Image;

public class SafeDialogIcon
{
	public static void setDialogIcon(Dialog dialog, Image image)
	{
		try
		{
			dialog.setIconImage(image);
		}
		catch (Throwable t)
		{
			
		}
	}
}
