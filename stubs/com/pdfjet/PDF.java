package com.pdfjet;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Stand-in for the PDFjet PDF document, built on Apache PDFBox: pages are added to it and close()
 * writes the document to the stream it was made with.
 */
public class PDF {
    final PDDocument document = new PDDocument();
    private final OutputStream out;

    public PDF(OutputStream out) {
        this.out = out;
    }

    public void close() throws IOException {
        document.save(out);
        document.close();
        out.flush();
    }
}
