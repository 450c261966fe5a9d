package com.pdfjet;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Stand-in for a PDFjet font of a document: one of the core fonts.
 */
public class Font {
    final PDType1Font font;

    public Font(PDF pdf, CoreFont coreFont) {
        this.font = coreFont.font;
    }
}
