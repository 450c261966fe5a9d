package com.pdfjet;

import java.util.ArrayList;

/**
 * Stand-in for a PDFjet paragraph: text lines with an alignment (the PDFjet Align values: LEFT
 * 0, CENTER 0x00100000, RIGHT 0x00200000).
 */
public class Paragraph {
    static final int CENTER = 0x00100000;
    static final int RIGHT = 0x00200000;

    final ArrayList<TextLine> lines = new ArrayList<TextLine>();
    int alignment = 0;

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void add(TextLine line) {
        lines.add(line);
    }
}
