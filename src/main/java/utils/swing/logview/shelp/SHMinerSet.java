package utils.swing.logview.shelp;

import java.awt.Color;
import java.util.regex.Pattern;

import utils.swing.logview.LogView;

/**
 * Picks out errors, exceptions and warnings in the program's logs.
 */
public class SHMinerSet implements LogView.MinerSet {

    public static final SHMinerSet SET = new SHMinerSet();

    private static final Pattern[] PATTERNS = {
            Pattern.compile("Exception|Error|ERROR|\\tat "),
            Pattern.compile("WARN|Warning|[Ff]ailed"),
    };
    private static final Color[] COLORS = {new Color(255, 200, 200), new Color(255, 240, 180)};

    @Override
    public Pattern[] getPatterns() {
        return PATTERNS;
    }

    @Override
    public Color getColor(int pattern) {
        return COLORS[pattern];
    }
}
