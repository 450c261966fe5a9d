/*
 * Builds a PDF in memory with one A4 landscape page per chart image. Each page carries a title,
 * the image scaled to the page width between the margins, and a centred footer. The constructor
 * opens the PDF over a byte buffer and creates its fonts, addReportPage may then be called any
 * number of times, and finish ends the document and returns its bytes. finish must come last,
 * since it closes the PDF.
 */
package com.syrorio.shelp.tech.history.reports;

import com.pdfjet.A4;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Paragraph;
import com.pdfjet.TextColumn;
import com.pdfjet.TextLine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PdfReportUtil {
	
	/**
	 * The PDF writes into bout; both are kept until finish.
	 */
	PDF pdf;
	ByteArrayOutputStream bout;
	
	// ----------- pdf fonts -------------------------
	private Font  titleFont, normalFont, normalBold;

	// ----------- report variables -----------------

	public float MARGIN = 25,
			SPACING = 15,
			HEADING = 26,
			SUBHEADING = 11;
	
	public PdfReportUtil() throws Exception{
		bout = new ByteArrayOutputStream();
		
		pdf = new PDF(bout);
		titleFont = new Font(pdf, CoreFont.HELVETICA);
		normalFont = new Font(pdf, CoreFont.HELVETICA);
		normalBold = new Font(pdf, CoreFont.HELVETICA_BOLD);
	}
	
	/**
	 * Wraps the PNG bytes in a stream so the stream overload can read and close it.
	 */
	public void addReportPage(byte[] pngImage, String title, String footerText) throws Exception{
		addReportPage(new ByteArrayInputStream(pngImage), title, footerText);
	}
	
	public void addReportPage(InputStream pngImage, String title, String footerText) throws Exception{

		Page page = new Page(pdf, A4.LANDSCAPE);
		float pageWidth = page.getWidth();
		float pageHeight = page.getHeight();
				
		Image image = null;
		// The stream is closed even when the image can't be read, and the exception still
		// propagates to the caller.
		try{
			image = new Image(pdf,pngImage, 1);
		}
		finally{
			pngImage.close();
		}

		int border = 7;
		// Y grows down the page: the title baseline sits at MARGIN plus HEADING, 25 + 26 = 51 by
		// default, and the image starts 7 below that, at 58.
		float Y = MARGIN;
		Y += HEADING;
		TextLine tl = new TextLine(titleFont);
		tl.setFontSize(HEADING);
		tl.setLocation(MARGIN,Y);
		tl.setText(title);
		tl.setColor(0x545454);
		tl.drawOn(page);

		Y += border;
		

		image.setLocation(MARGIN,Y);

		// Scales the image so its width fills the page between the margins; on an 842-point-wide
		// A4 landscape page with MARGIN 25, a 1000-pixel-wide image gets 792 / 1000 = 0.792.
		image.scaleBy(scaleToFullWide(page, image));
		image.drawOn(page);

		Y += SUBHEADING;
		
		TextLine tl1 = new TextLine(normalFont);
		tl1.setFontSize(SUBHEADING);
		tl1.setText(footerText);
		tl1.setColor(0x545454);

		Paragraph p1 = new Paragraph();
		p1.setAlignment(1048576); // centred
		p1.add(tl1);
		
		TextColumn tc = new TextColumn();
		// The footer is anchored MARGIN above the page bottom, whatever the image height.
		tc.setLocation(0, page.getHeight()-MARGIN);
		tc.addParagraph(p1);
		tc.setWidth(page.getWidth()-MARGIN);

		tc.drawOn(page);
	}

	/**
	 * Closing the PDF writes the rest of the document into bout, so the bytes are taken only after
	 * close.
	 */
	public byte[] finish() throws Exception{
		bout.flush();
		pdf.close();
		return bout.toByteArray();
	}
	
	private float scaleToFullWide(Page page, Image image){
		return getFullWide(page) / image.getWidth();
	}

	private float scaleToHalfWide(Page page, Image image){
		return getHalfWide(page) / image.getWidth();
	}
	
	private float getFullWide(Page page){
		float width = page.getWidth();
		width -= MARGIN + MARGIN ;
		return width;
	}
	
	/**
	 * Width of one of two columns separated by SPACING, e.g. (842 - 50 - 15) / 2 = 388.5 on A4
	 * landscape.
	 */
	private float getHalfWide(Page page){
		float width = page.getWidth();
		width -= MARGIN + MARGIN + SPACING;
		return width/2;
	}

	/**
	 * Standalone run that turns one PNG file into a one-page report file.
	 */
	public static void main(String[] args) throws Exception{
		PdfReportUtil pdf = new PdfReportUtil();
		pdf.addReportPage(new FileInputStream("/Users/example/Desktop/stacked.png"), "Title", "Footer");
		byte[] dat = pdf.finish();
		new FileOutputStream("/Users/example/Desktop/report.pdf").write(dat);
	}
	
}
