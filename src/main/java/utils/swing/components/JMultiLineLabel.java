package utils.swing.components;

import javax.swing.JLabel;

/**
 * A label built up from paragraphs, shown one under the other.
 */
public class JMultiLineLabel extends JLabel {

    private final StringBuilder paras = new StringBuilder();

    public JMultiLineLabel() {
    }

    public JMultiLineLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    public void addPara(String para) {
        paras.append("<p>").append(para).append("</p>");
        setText("<html>" + paras);
    }
}
