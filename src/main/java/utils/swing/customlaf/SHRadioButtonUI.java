/*
 * Installs SHRadioButtonIcon as the default icon for radio buttons.
 */
package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;

public class SHRadioButtonUI extends BasicRadioButtonUI
{
   /**
    * One instance is shared by every radio button.
    */
   private static final SHRadioButtonUI staticButtonUI
      = new SHRadioButtonUI();

   public static ComponentUI createUI(JComponent c)
   {
      return staticButtonUI;
   }

   /**
    * Install all necessary defaults.
    */
   @Override
   public void installUI(JComponent c)
   {
      super.installUI(c);
      // Set after super.installUI, so it replaces the icon that the basic defaults installed.
      icon = new SHRadioButtonIcon();
   }
}
