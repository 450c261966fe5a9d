package utils.swing.icons.colorproviders;

import java.awt.Color;

/**
 * A ColorProvider for which the colors don't depend on the value.
 * 
 */
public abstract class StaticColorProvider implements ColorProvider {
    @Override
    public Color nextColor(double value) {
        // The value is ignored, so subclasses only implement the parameterless methods.
        return nextColor();
    }

    @Override
    public Color nextBackgroundColor(double value) {
        return nextBackgroundColor();
    }

    /**
     * Returns the next color.
     */
    protected abstract Color nextColor();

    /**
     * Returns the next background color.
     */
    protected abstract Color nextBackgroundColor();
}
