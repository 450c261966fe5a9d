/*
 * Lays out three panels side by side in a GbPanel. The left and middle panels take no spare width
 * and keep the widths set through setWidths, while the right panel, the only one given weight 1,
 * absorbs the rest of the space. Callers fill the panels through the getters and place
 * getRootComponent in a window.
 */
package utils.swing.layout;

import java.awt.Color;
import java.awt.GridBagConstraints;

import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class SlackStylePanel {

	private JPanel leftPanel = new JPanel();
	private JPanel middlePanel = new JPanel();
	private JPanel rightPanel = new JPanel();
	private boolean vertical = false;
	public GbPanel rootComponent = new GbPanel();
	
	public SlackStylePanel() {
		initUI();
	}

	public JPanel getLeftPanel() {
		return leftPanel;
	}

	public JPanel getRightPanel() {
		return rightPanel;
	}
	public JPanel getMiddlePanel() {
		return middlePanel;
	}


	public void setLeftPanelVisible(boolean visible) {
		leftPanel.setVisible(visible);
		rootComponent.repaint();
	}
	
	private void initUI() {
		if(!vertical) {
			int X = 0;
			// X++ gives columns 0, 1 and 2. Only the right panel's call passes 1 where the others
			// pass 0, which lets it take the spare width.
			rootComponent.add(leftPanel,X++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
			rootComponent.add(middlePanel,X++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
			rootComponent.add(rightPanel,X++,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		}
		else {
			int Y=0;
			rootComponent.add(leftPanel,0,Y++,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
			rootComponent.add(middlePanel,0,Y++,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
			rootComponent.add(rightPanel,0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		}
	}

	/**
	 * Only the two fixed panels are sized; the right panel's width follows from whatever space is
	 * left.
	 */
	public void setWidths(int leftWidth, int middleWidth) {
		SwingUtil.setWidth(leftPanel, leftWidth);
		SwingUtil.setWidth(middlePanel, middleWidth);
	}

    public JPanel getRootComponent() {
        return rootComponent;
    }
	
	/**
	 * Demo: after one second the left panel is hidden, so the middle panel moves to the left edge
	 * and the right panel widens.
	 */
	public static void main(String[] args) throws InterruptedException
	{
		QuaneVikFrame frame = new QuaneVikFrame();
		SlackStylePanel panel = new SlackStylePanel();
		panel.leftPanel.setBackground(Color.red);
		panel.middlePanel.setBackground(Color.green);
		panel.rightPanel.setBackground(Color.blue);
		panel.setWidths(QuaneVikLookAndFeel.scale(50),QuaneVikLookAndFeel.scale(200));
		frame.getContentPane().add(panel.getRootComponent());
		frame.setSize(500, 500);
		frame.setVisible(true);
		Thread.sleep(1000);
		panel.setLeftPanelVisible(false);
	}		
	
}
