package utils.swing.cui.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JLabel;

import utils.swing.SwingStyleInterface;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

/**
 * Top class to configure CUI types.
 */
public abstract class ConfigUI
{
    /**
     * The root component.
     */
    protected GbPanel rootComponent = new GbPanel(new ScaledInsets(3, 3,
            3, 3));

    /**
     * The bundle for translations.
     */
    protected ResourceBundle bundle;

    /**
     * The slider for choosing the width of the field.
     */
    protected WidthSlider sliderUI;

    /**
     * The label describing what the slider is for.
     */
    protected JLabel sliderLabel;

    /**
     * The style used by the UI.
     */
    private SwingStyleInterface style;

    /**
     * Change listener to change listener above UI hierarchy.
     */
    private AbstractField.ChangeListener listener;

    /**
     * Notify or edit changes.
     */
    protected ActionChangeListener actionChangeListener = new ActionChangeListener();

    /**
     * Notify or edit changes.
     */
    protected KeyChangeListener keyChangeListener = new KeyChangeListener();

    /**
     * Initialize the UI.
     * 
     * @param bundle
     * @param style
     */
    public ConfigUI(final ResourceBundle bundle,
            final SwingStyleInterface style, AbstractField.ChangeListener listener)
    {
        // Fields are assigned before initUI because subclass initUI reads bundle and may notify
        // the listener. rootComponent and the listener objects come from field initializers, which
        // have already run. Subclass fields have not been initialized yet, so any subclass field
        // set in initUI must have no initializer.
        this.listener = listener;
        this.bundle = bundle;
        this.style = style;
        initUI();
    }

    /**
     * Notify upwards that something has changed.
     */
    protected void notifyOfChange()
    {
        // A null listener turns every change notification into a no-op; changed always receives
        // null.
        if (listener != null)
        {
            listener.changed(null);
        }
    }

    /**
     * @return the rootComponent
     */
    public GbPanel getRootComponent() {
        return rootComponent;
    }

    /**
     * Initialize the UI.
     */
    public abstract void initUI();

    /**
     * Load configuration from the UI type.
     * 
     * @param type
     *            The UI type
     */
    public abstract void loadConfigurationFrom(final CUIField type);

    /**
     * Save configuration to the CUIType.
     * 
     * @param type
     *            The CUIType to save to.
     */
    public abstract void saveConfigurationTo(final CUIField type);

    /**
     * Notify or edit changes.
     */
    class KeyChangeListener extends KeyAdapter
    {
        public void keyReleased(final KeyEvent e)
        {
            // Firing on release means a typed key has already reached the text when the listener
            // runs.
            if (listener != null)
            {
                listener.changed(null);
            }
        }
    }

    /**
     * Notify or edit changes.
     */
    class ActionChangeListener implements ActionListener
    {
        public void actionPerformed(final ActionEvent e)
        {
            if (listener != null)
            {
                listener.changed(null);
            }
        }
    }
}
