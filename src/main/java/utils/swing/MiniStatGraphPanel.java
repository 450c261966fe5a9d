package utils.swing;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * A panel showing one or more MiniStatGraphs over each other, each with its own data, filling the
 * panel. The first graph paints its background.
 */
public class MiniStatGraphPanel extends JPanel {

    private final List<MiniStatGraph> graphs = new ArrayList<>();
    private final List<double[]> data = new ArrayList<>();

    public MiniStatGraphPanel() {
    }

    public MiniStatGraphPanel(MiniStatGraph graph) {
        addGraph(graph, null);
    }

    public synchronized void addGraph(MiniStatGraph graph, double[] values) {
        graphs.add(graph);
        data.add(values);
        repaint();
    }

    /**
     * New data for the first graph.
     */
    public synchronized void setData(double[] values) {
        if (graphs.isEmpty()) return;
        data.set(0, values);
        repaint();
    }

    @Override
    protected synchronized void paintComponent(Graphics g) {
        super.paintComponent(g);
        for (int i = 0; i < graphs.size(); i++)
            graphs.get(i).paint(g, data.get(i), 0, 0, getWidth(), getHeight(), i == 0);
    }
}
