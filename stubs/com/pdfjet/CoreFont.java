package com.pdfjet;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Stand-in for the PDFjet standard (core) fonts, mapped to the PDFBox standard 14 fonts.
 */
public enum CoreFont {
    HELVETICA(PDType1Font.HELVETICA), HELVETICA_BOLD(PDType1Font.HELVETICA_BOLD);

    final PDType1Font font;

    CoreFont(PDType1Font font) {
        this.font = font;
    }
}
