/*
 * Plain text document that accepts only digits, plus commas when commaSeparated is set and, when
 * includeDecimals is set, a '.', ',' or locale decimal separator.
 */
package com.syrorio.utils.gui.verifiers;

import java.text.DecimalFormat;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DigitDocument extends PlainDocument {
    boolean commaSeparated;
    boolean includeDecimals=false;
    private DecimalFormat df;

    public DigitDocument(boolean commaSeparated,boolean includeDecimals) {
        super();
        this.commaSeparated = commaSeparated;
        this.includeDecimals=includeDecimals;
        this.df=new DecimalFormat();
    }
    public DigitDocument(boolean commaSeparated) {
        this(commaSeparated,false);
    }
    public DigitDocument() {
        this(false,false);
    }
    private boolean isDecimalSeparator(char c){
        return df.getDecimalFormatSymbols().getDecimalSeparator()==c || c=='.' || c==',';
    }
    public void insertString(int offs, String str, AttributeSet a)
        throws BadLocationException {

        if (str == null) {
            return;
        }
        char[] addedFigures = str.toCharArray();
        // Walking the string backwards while always inserting at offs keeps the accepted
        // characters in order: "12" at 0 inserts 2, then 1 before it.
        for (int i = addedFigures.length; i > 0; --i) {
            char c = addedFigures[i - 1];
            boolean includeDecimalPoint = false;
            if (includeDecimals && isDecimalSeparator(c)) {
                // The text is read again for each character, so separators already inserted from
                // this same string count: "1.5." keeps its last dot and drops the first, giving
                // "15.".
                String text = getText(0, getLength());
                int firstIndex=text.indexOf(c);
                if(firstIndex!=-1){
                    int nextIndex=text.indexOf(c,firstIndex);
                    if(nextIndex==-1)
                        includeDecimalPoint=true;
                }else{
                    includeDecimalPoint=true;
                }
            }
            if (Character.isDigit(c) || (commaSeparated && c == ',') || includeDecimalPoint) {
                super.insertString(offs, new String(new Character(c).toString()), a);
            }
        }
    }
}
