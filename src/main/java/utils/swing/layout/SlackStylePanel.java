/*
 * Places three panels side by side on a GbPanel, with the left and middle panels given widths
 * through setWidths, and the right panel taking the remaining room.
 */
package utils.swing.layout;

import javax.swing.JPanel;

import utils.swing.SwingUtil;

public class SlackStylePanel {



    public final GbPanel rootComponent = new GbPanel();
    private final JPanel leftPanel = new JPanel();
    private final JPanel middlePanel = new JPanel();
    private final JPanel rightPanel = new JPanel();

    private final boolean vertical = false;

    public SlackStylePanel() {

        initUI();

    }

    public JPanel getLeftPanel() {
        return leftPanel;
    }

    public JPanel getRightPanel() {
        return rightPanel;
    }

    public JPanel getMiddlePanel()
    {
        return middlePanel;
    }

    public void setLeftPanelVisible(boolean visible) {
        leftPanel.setVisible(visible);
        rootComponent.repaint();
    }

    private void initUI() {

        // Only the right panel takes extra horizontal space
        int X = 0;
        // X gives the three calls the values 0, 1 and 2 in the same argument position. Besides
        // that, they differ only in the sixth argument, which is 1 for the right panel.
        rootComponent.add(leftPanel, X++, 0, 1, 1, 0, 1, 10, 1);
        rootComponent.add(middlePanel, X++, 0, 1, 1, 0, 1, 10, 1);
        rootComponent.add(rightPanel, X++, 0, 1, 1, 1, 1, 10, 1);

    }

    /**
     * Both widths are applied through SwingUtil.setWidth; the right panel's width is not set here.
     */
    public void setWidths(int leftWidth, int middleWidth) {
        SwingUtil.setWidth(leftPanel, leftWidth);
        SwingUtil.setWidth(middlePanel, middleWidth);
    }

    public JPanel getRootComponent() {
        return rootComponent;
    }
}
