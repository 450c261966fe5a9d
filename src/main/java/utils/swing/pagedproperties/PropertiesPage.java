/*
 * Base for one page of a paged properties dialog: subclasses load and save a model and report
 * validity, and the page shows that validity on its button and passes it to the PageListener.
 */
package utils.swing.pagedproperties;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Code set for the property panels, breaks out an interface for loading/saving
 * properties.
 *
 */
public abstract class PropertiesPage extends JPanel {

    protected final PageListener listener;

    public abstract void save(Object model);

    public abstract void load(Object model);

    public abstract boolean checkIfValid();

    /**
     * Reruns the subclass's check and sends the result down the same path as a content change.
     */
    public void recheckValidity() {
        contentChanged(checkIfValid());
    }

    //Handle icon notification
    private JButton associatedButton = null;
    private Icon associatedIcon = null;
    private Icon associatedIconError = null;
    private Color originalColor;

    public void setIcon(JButton jb, Icon i, Icon ii) {
        this.associatedButton = jb;
        this.associatedIcon = i;
        this.associatedIconError = ii;
    }

    public PropertiesPage(PageListener listener) {
        this.listener = listener;
    }

    /**
     * setIcon must have been called first, because adjustIcon dereferences associatedButton.
     */
    protected void contentChanged(boolean enableSave) {
        adjustIcon(enableSave);
        listener.contentChanged(enableSave);
    }

    private void adjustIcon(boolean enableSave) {
        if (enableSave) {
            // The identity comparison skips resetting the icon and colour when the button already
            // shows that state.
            if (associatedButton.getIcon() != associatedIcon) {
                associatedButton.setIcon(associatedIcon);
                associatedButton.setForeground(originalColor);
            }
        } else {
            if (associatedButton.getIcon() != associatedIconError) {
                associatedButton.setIcon(associatedIconError);
                associatedButton.setForeground(Color.RED.darker());
            }
        }
    }
}
