package utils.swing.dialog.panels;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import utils.swing.dialog.glassdialog.AbstractGlassDialog;

/**
 * A key listener that passes Enter and Escape keystrokes back to the dialog.
 */
public class DialogShortcutKeyListener extends KeyAdapter
{
    private final AbstractGlassDialog dialog;

    /**
     * @param dialog the dialog to pass yes/no calls back to
     */
    public DialogShortcutKeyListener(AbstractGlassDialog dialog)
    {
        super();
        this.dialog=dialog;
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
        // Only Enter and Escape are handled, both on release. Every other key is left untouched
        // for the focused component.
        if (e.getKeyCode()== KeyEvent.VK_ENTER) dialog.okPressed();
        else if (e.getKeyCode()==KeyEvent.VK_ESCAPE) dialog.cancelPressed();
    }
}
