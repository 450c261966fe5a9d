/*
 * Prompts for one line of text: a label above a text field, an optional icon on the left and
 * Cancel and OK buttons below, all built and shown by the constructor. OK or Enter records a
 * confirmed answer, and Cancel or Escape a refused one; both hide the dialog. getInput then
 * returns the field text only when the answer was confirmed, and null otherwise.
 */
package utils.swing.dialog.glassdialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.icons.SpacerIcon;
import utils.swing.layout.GbPanel;

public class GlassInputDialog extends ScaledGlassDialog implements
        ActionListener, KeyListener {
    JLabel label = new JLabel("Input:", SwingConstants.LEFT);
    JTextField field = new JTextField(25);

    JPanel panel = new JPanel();

    GbPanel buttons = new GbPanel(new ScaledInsets(2, 10, 2, 0));

    JButton bok = new JButton(UIManager.getString("OptionPane.okButtonText"));

    JButton bc = new JButton(
            UIManager.getString("OptionPane.cancelButtonText"));

    /**
     * okstring replaces the OK label when it is non-null, and definput pre-fills the field; the
     * field is the focus target once the dialog is shown.
     */
    public GlassInputDialog(RootPaneContainer rootPane, String title,
			String text, Icon icon, String okstring,
			String definput) {
        super(rootPane, 300, 200, true, false, false);

        SHButtonUI.makeButtonBlue(bok);
        
        if (okstring != null)
            bok.setText(okstring);

        setTitle(title);

        getContentPane().add(panel);
        panel.setLayout(new BorderLayout());

        if (icon != null)
            panel.add("West", new JLabel(new SpacerIcon(icon, 5, 5, 5, 5),
                    SwingConstants.CENTER));

        panel.add("South", buttons);

        buttons.add(bc, 0, 0, 1, 1, 1000, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        buttons.add(bok, 1, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        // Adding bc and bok here moves them out of buttons, because a component has only one
        // parent; the one-row, two-column grid gives both buttons the same width with a 10-pixel
        // gap, and this panel alone fills the button row.
        JPanel buttonWidthPanel = new JPanel(new GridLayout(1, 2, 10, 10));
        buttonWidthPanel.add(bc);
        buttonWidthPanel.add(bok);
        buttons.add(buttonWidthPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST,
                GridBagConstraints.NONE);

        buttons.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 6));

        label.setText(text);
        field.setText(definput);

        GridBagLayout gbl = new GridBagLayout();
        JPanel tmp = new JPanel();
        tmp.setLayout(gbl);
        // Equal weights split the space; anchoring the label to the bottom of its cell and the
        // field to the top of its cell keeps the two together in the middle.
        gbl.setConstraints(label, new GridBagConstraints(0, 0, 1, 1, 100, 100,
                GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(5,
                        5, 5, 5), 0, 0));
        gbl.setConstraints(field, new GridBagConstraints(0, 1, 1, 1, 100, 100,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));

        tmp.add(label);
        tmp.add(field);

        panel.add("Center", tmp);

        bok.addActionListener(this);
        bc.addActionListener(this);
        field.addKeyListener(this);

        // Set before packing and showing, so setFocus has a target.
        setFocusComponent(field);
        
        // Packs to content, with GlassDialog's minimum size and extra width, and then shows the
        // dialog.
        super.initAndPack();
        setVisible(true);

    }

    /**
     * Starts false, so getInput returns null unless OK was chosen.
     */
    boolean OK = false;

    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        actionPerformed(o);
    }

    /**
     * Any source other than the two buttons leaves OK unchanged but still hides the dialog.
     */
    public void actionPerformed(Object o){

        if (o == bok) {
            OK = true;
        } else if (o == bc) {
            OK = false;
        }

        setVisible(false);
    }

    public String getInput() {
        if (OK)
            return field.getText();
        else
            return null;
    }

    /**
     * Enter and Escape in the field act like OK and Cancel.
     */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            this.actionPerformed(bok);
        } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            this.actionPerformed(bc);
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

}
