/*
 * Sends Enter key releases to the dialog's okPressed and Escape key releases to its cancelPressed;
 * any other key is ignored.
 */
package utils.swing.dialog.panels;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import utils.swing.dialog.glassdialog.AbstractGlassDialog;

public class DialogKeyHandler extends KeyAdapter
{
    private final AbstractGlassDialog dialog;

    public DialogKeyHandler(AbstractGlassDialog dialog)
    {
        super();
        this.dialog=dialog;
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
        if (e.getKeyCode()== KeyEvent.VK_ENTER) dialog.okPressed();
        else if (e.getKeyCode()==KeyEvent.VK_ESCAPE) dialog.cancelPressed();
    }
}
