package utils.swing.components;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;

import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * JSplitPane in the program's style: no border, a thin divider, continuous layout.
 */
public class SHSplitPane extends JSplitPane {

    public SHSplitPane() {
        this(HORIZONTAL_SPLIT);
    }

    public SHSplitPane(int orientation) {
        super(orientation);
        setBorder(BorderFactory.createEmptyBorder());
        setDividerSize(QuaneVikLookAndFeel.scale(5));
        setContinuousLayout(true);
    }
}
