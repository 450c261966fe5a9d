package utils.swing.components.documents;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Accepts no more than the given number of characters.
 */
public class MaxLengthTextDocument extends PlainDocument {

    private final int maxCharacters;

    public MaxLengthTextDocument(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null) return;
        if (getLength() + str.length() > maxCharacters) {
            Toolkit.getDefaultToolkit().beep();
            str = str.substring(0, Math.max(0, maxCharacters - getLength()));
            if (str.length() == 0) return;
        }
        super.insertString(offs, str, a);
    }
}
