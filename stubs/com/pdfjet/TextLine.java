package com.pdfjet;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

/**
 * Stand-in for a PDFjet line of text: its location is the start of the baseline.
 */
public class TextLine {
    final Font font;
    float fontSize = 12;
    String text = "";
    private int color = 0;
    private float x, y;

    public TextLine(Font font) {
        this.font = font;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    /** The colour as 0xRRGGBB. */
    public void setColor(int color) {
        this.color = color;
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    float getWidth() throws IOException {
        return font.font.getStringWidth(text) / 1000 * fontSize;
    }

    public void drawOn(Page page) throws IOException {
        try (PDPageContentStream cs = page.open()) {
            cs.beginText();
            cs.setFont(font.font, fontSize);
            cs.setNonStrokingColor(new Color(color));
            cs.newLineAtOffset(x, page.getHeight() - y);
            cs.showText(text);
            cs.endText();
        }
    }
}
