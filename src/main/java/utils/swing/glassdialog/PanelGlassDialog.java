/*
 * Glass dialog that shows a caller-supplied panel instead of CUI fields; the panel travels as
 * userData and is added to the content area once the base layout is built.
 */
package utils.swing.glassdialog;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.cui.types.CUIField;

public abstract class PanelGlassDialog extends OKCancelCUIGlassDialog {
    public PanelGlassDialog(RootPaneContainer rootPane, JPanel panel, String title, int width, int height, boolean showCancel) {
        super(rootPane, width, height, title, showCancel, null, panel);
    }

    @Override
    protected void initUI(ImageIcon icon) { 
        super.initUI(icon);
        // userData is assigned before the base constructor calls initUI, so the cast sees the
        // panel; a description label placed at Center loses that slot to it.
        contentPanel.add((JPanel)userData, "Center");
    }

    protected JPanel getContentPanel() {
        return (JPanel)userData;
    }
    
    @Override
    protected CUIField[] initFields() {
        // The empty array makes the base initUI skip the field panel, so isValid returns true and
        // OK is always enabled.
        return new CUIField[] { };
    }

    @Override
    protected void collectDataAfterOKPressed() {
    }

    @Override
    protected abstract String getOKButtonText();

    @Override
    protected abstract String getCancelButtonText();
}
