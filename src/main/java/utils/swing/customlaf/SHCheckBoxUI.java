/*
 * Check-box UI delegate that swaps in the custom tick icon, scales the icon-to-text gap and paints
 * no focus outline. One delegate instance is shared by all check boxes of an AppContext.
 */
package utils.swing.customlaf;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;

import sun.awt.AppContext;

public class SHCheckBoxUI extends BasicCheckBoxUI {

    private static final Object SH_CHECK_BOX_UI_KEY = new Object();
    private static final SHCheckBoxIcon checkBoxIcon = new SHCheckBoxIcon();

    public void installUI(JComponent c) {
        super.installUI(c);
        // replace the default icon
        icon = checkBoxIcon;

		if (c instanceof JCheckBox) {
			((JCheckBox)c).setIconTextGap(QuaneVikLookAndFeel.scale(4));
		}

    }
    
    /**
     * Creates the delegate on first use and caches it in the AppContext under a private key, so
     * each application context gets its own shared instance.
     */
    public static ComponentUI createUI(JComponent b) {
		AppContext appContext = AppContext.getAppContext();
		SHCheckBoxUI checkboxUI = (SHCheckBoxUI) appContext.get(SH_CHECK_BOX_UI_KEY);
		if (checkboxUI == null) {
	    	checkboxUI = new SHCheckBoxUI();
	    	appContext.put(SH_CHECK_BOX_UI_KEY, checkboxUI);
		}
		return checkboxUI;
	}

    /**
     * Left empty so no focus rectangle is drawn.
     */
    protected void paintFocus(Graphics g, Rectangle t, Dimension d) {
    }

}
