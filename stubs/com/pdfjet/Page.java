package com.pdfjet;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Stand-in for a PDFjet page, on a PDFBox page added to the document. Locations given to the
 * objects drawn on it are measured from the top left corner, y growing downwards.
 */
public class Page {
    private final PDF pdf;
    final PDPage page;

    public Page(PDF pdf, float[] size) {
        this.pdf = pdf;
        this.page = new PDPage(new PDRectangle(size[0], size[1]));
        pdf.document.addPage(page);
    }

    public float getWidth() {
        return page.getMediaBox().getWidth();
    }

    public float getHeight() {
        return page.getMediaBox().getHeight();
    }

    /**
     * A content stream that adds to what is already drawn on the page.
     */
    PDPageContentStream open() throws IOException {
        return new PDPageContentStream(pdf.document, page, PDPageContentStream.AppendMode.APPEND, true);
    }
}
