package utils.swing.logview;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultHighlighter;

/**
 * A window showing log files, one tab each, with the lines that the added miner sets pick out
 * highlighted.
 */
public class LogView {

    /**
     * Patterns picking out interesting log lines, each with its highlight colour.
     */
    public interface MinerSet {
        Pattern[] getPatterns();

        Color getColor(int pattern);
    }

    private final List<MinerSet> minerSets = new ArrayList<>();
    private final JFrame frame = new JFrame("LogView");
    private final JTabbedPane tabs = new JTabbedPane();

    public LogView() {
        frame.getContentPane().add(tabs);
        frame.setSize(1000, 700);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }

    public void addMinerSet(MinerSet set) {
        minerSets.add(set);
    }

    /**
     * Opens the file in a new tab, and shows the window.
     */
    public void addLogFile(File file) throws Exception {
        final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        SwingUtilities.invokeLater(() -> {
            JTextArea area = new JTextArea(text);
            area.setEditable(false);
            area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            for (MinerSet set : minerSets) {
                Pattern[] patterns = set.getPatterns();
                for (int p = 0; p < patterns.length; p++) {
                    DefaultHighlighter.DefaultHighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(set.getColor(p));
                    Matcher m = patterns[p].matcher(text);
                    while (m.find()) {
                        try {
                            int start = text.lastIndexOf('\n', m.start()) + 1;
                            int end = text.indexOf('\n', m.end());
                            area.getHighlighter().addHighlight(start, end < 0 ? text.length() : end, painter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            area.setCaretPosition(0);
            tabs.addTab(file.getName(), new JScrollPane(area));
            frame.setVisible(true);
        });
    }
}
