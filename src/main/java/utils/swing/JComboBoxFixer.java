package utils.swing;

import javax.swing.JComboBox;
import javax.swing.JPopupMenu;

/**
 * Makes popups heavyweight, so they show above glass dialogs and native components instead of
 * being hidden behind them.
 */
public class JComboBoxFixer {

    public static void fix(JComboBox<?> comboBox) {
        comboBox.setLightWeightPopupEnabled(false);
    }

    public static void fix(JPopupMenu menu) {
        menu.setLightWeightPopupEnabled(false);
    }
}
