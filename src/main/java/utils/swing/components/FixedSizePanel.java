/*
 * A JPanel sized at construction through SwingUtil.setSize to w by h.
 */
package utils.swing.components;

import javax.swing.JPanel;

import utils.swing.SwingUtil;

public class FixedSizePanel extends JPanel {
    public FixedSizePanel(int w, int h){
        SwingUtil.setSize(this, w, h);
    }
}
