package utils.swing.glassdialog;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * An option pane that wraps its message into short lines, for narrow places.
 */
public class NarrowOptionPane extends JOptionPane {

    public NarrowOptionPane(Object message, int messageType, int optionType, Icon icon, Object[] options) {
        super(message, messageType, optionType, icon, options);
    }

    @Override
    public int getMaxCharactersPerLineCount() {
        return 40;
    }
}
