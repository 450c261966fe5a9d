/*
 * Callback telling which leaf ChoiceItem SlidingChoiceList has just opened.
 */
package utils.swing.components.animated.slider;

public interface SlidingChoiceListener {
    public void transitionedTo(ChoiceItem item);
}
