package utils.swing.components.documents;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Accepts only digits making a number no greater than max. The minimum cannot be enforced while
 * typing (a longer number may still follow), so it is left to validation.
 */
public class IntegerRangeTextDocument extends PlainDocument {

    private final int max;

    public IntegerRangeTextDocument(int min, int max) {
        this.max = max;
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null) return;
        String text = getText(0, getLength());
        String result = text.substring(0, offs) + str + text.substring(offs);
        if (!result.matches("[0-9]{1,10}") || Long.parseLong(result) > max) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        super.insertString(offs, str, a);
    }
}
