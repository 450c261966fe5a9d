package utils.swing.pagedproperties;

/**
 * Told when a properties page's content changes, and whether it can now be saved.
 */
public interface PageListener {
    void contentChanged(boolean enableSave);
}
