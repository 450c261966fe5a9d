/*
 * Plain text document that keeps only the characters found in a given allowed set and silently
 * drops the rest; the no-argument form allows none.
 */
package com.syrorio.utils.gui.verifiers;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class CharacterSubSetDocument extends PlainDocument {
    private char[] allowedCharacters;

    public CharacterSubSetDocument() {
        this(new char[0]);
    }

    public CharacterSubSetDocument(char[] allowedCharacters) {
        this.allowedCharacters = allowedCharacters;
    }

    public void insertString(int offs, String str, AttributeSet a)
            throws BadLocationException {

        if (str == null) {
            return;
        }
        char[] addedFigures = str.toCharArray();
        // Characters are inserted one at a time at the same offset, from last to first, so the
        // kept ones stay in order: "ab" at 0 inserts b, then a before it.
        for (int i = addedFigures.length; i > 0; --i) {
            char c = addedFigures[i - 1];

            if (include(c)) {
                super.insertString(offs, new String(new Character(c).toString()), a);
            }
        }
    }

    protected boolean include(char c) {
        for (char cc : allowedCharacters) {
            if (cc == c)
                return true;
        }
        return false;
    }
}
