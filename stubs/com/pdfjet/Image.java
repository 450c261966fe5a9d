package com.pdfjet;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Stand-in for a PDFjet image (PNG, JPEG or BMP as read by ImageIO), drawn at its pixel size times
 * its scale with its top left corner at the location.
 */
public class Image {
    private final PDImageXObject image;
    private float x, y, scale = 1;

    public Image(PDF pdf, InputStream in, int imageType) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null)
            throw new IOException("Unreadable image");
        image = LosslessFactory.createFromImage(pdf.document, read);
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void scaleBy(float factor) {
        scale *= factor;
    }

    public float getWidth() {
        return image.getWidth() * scale;
    }

    public float getHeight() {
        return image.getHeight() * scale;
    }

    public void drawOn(Page page) throws IOException {
        try (PDPageContentStream cs = page.open()) {
            cs.drawImage(image, x, page.getHeight() - y - getHeight(), getWidth(), getHeight());
        }
    }
}
