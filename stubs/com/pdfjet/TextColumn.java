package com.pdfjet;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for a PDFjet text column: the lines of its paragraphs are drawn one under another from
 * its location, each aligned within the column width.
 */
public class TextColumn {
    private final ArrayList<Paragraph> paragraphs = new ArrayList<Paragraph>();
    private float x, y, width;

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void addParagraph(Paragraph paragraph) {
        paragraphs.add(paragraph);
    }

    public void drawOn(Page page) throws IOException {
        float baseline = y;
        for (Paragraph p : paragraphs) {
            for (TextLine line : p.lines) {
                baseline += line.fontSize;
                float free = width - line.getWidth();
                float lineX = p.alignment == Paragraph.CENTER ? x + free / 2 : p.alignment == Paragraph.RIGHT ? x + free : x;
                line.setLocation(lineX, baseline);
                line.drawOn(page);
            }
        }
    }
}
