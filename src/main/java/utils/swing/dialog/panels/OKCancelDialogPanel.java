/*
 * Builds a dialog panel with an OK button and an optional cancel button, both queued as right
 * buttons that report back to this panel. A press records whether OK was chosen and asks the
 * dialog handler, if one is set, to close the dialog, passing the pressed button as the source.
 */
package utils.swing.dialog.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

import utils.swing.SwingUtil;

public class OKCancelDialogPanel extends AbstractDialogPanel implements ActionListener
{
    protected JButton okButton;
    private JButton cancelButton;


    private boolean isOK=false;

    public OKCancelDialogPanel(String okText)
    {
        if (okText!=null) okButton=addRightButton(okText,true,this);
    }

    public OKCancelDialogPanel(String okText, String cancelText)
    {
            // Each right button is inserted at the front of the queue, so the queue becomes cancel
            // then OK, which puts OK at the far right.
            if (okText!=null) okButton=addRightButton(okText,true,this);
            if (cancelText!=null)   cancelButton=addRightButton(cancelText,false,this);

        if (okText!=null && cancelText!=null)
        {
            int okWidth=okButton.getPreferredSize().width;
            int cancelWidth=cancelButton.getPreferredSize().width;
            // Resizing happens only when cancel is wider; if OK is already at least as wide, both
            // keep their own sizes.
            if (cancelWidth>okWidth) SwingUtil.setSizesToWidest(okButton,cancelButton);
        }
    }

    public void setOkButtonText(String text)
    {
        okButton.setText(text);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() instanceof JButton)
        {
            buttonPressed((JButton)e.getSource());
        }
    }

    public JComponent getInitialFocusComponent()
    {
        return okButton;
    }

    private void buttonPressed(JButton e)
    {
        // A source that is neither button does nothing.
        if (e==okButton) okPressed();
        else if (e==cancelButton) cancelPressed();
    }


    public boolean isOK()
    {
        return isOK;
    }

    public void cancelPressed()
    {
        // With no cancel button, the close request carries a null source.
        finish(false,cancelButton);
    }

    private void finish(boolean isOK, final JComponent source)
    {
        this.isOK=isOK;
        if (dialogHandler!=null) dialogHandler.closeDialog(source);
    }

    public void okPressed()
    {
        // This check stops a call from elsewhere, such as a key handler, from finishing past a
        // disabled OK button; with no OK button at all, the dialog still finishes as OK.
        if (okButton!=null && !okButton.isEnabled()) return;
        finish(true,okButton);
    }

    public void setOkEnabled(boolean okEnabled)
    {
        if (okButton!=null)
        {
            okButton.setEnabled(okEnabled);
            okButton.repaint();
        }
    }
}
