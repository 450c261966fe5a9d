package com.pdfjet;

/**
 * Stand-in for the PDFjet A4 page sizes: width and height in points.
 */
public class A4 {
    public static final float[] PORTRAIT = new float[] { 595.0f, 842.0f };
    public static final float[] LANDSCAPE = new float[] { 842.0f, 595.0f };
}
