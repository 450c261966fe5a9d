package com.syrorio.shelp.tech.video;

import com.syrorio.utils.CursorInfo;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Writes a recording as one HTML page that plays it back: every updated screen area is a PNG
 * (as a data URL) drawn on a canvas, every frame end is a time in ms since the start, and the
 * cursor is an image moved over the canvas. Each line is complete when written, so the page is
 * valid however far the conversion got.
 */
class PngExtractor {
	private static final String HEAD = "<!DOCTYPE html><html><body style=\"margin:0;background:#000\">"
		+ "<div style=\"position:relative\"><canvas id=\"c\"></canvas><img id=\"k\" style=\"position:absolute;display:none\"></div>\n<script>"
		+ "var c=document.getElementById('c'),g=c.getContext('2d'),k=document.getElementById('k'),q=[],hx=0,hy=0;"
		+ "function s(w,h){q.push(function(){c.width=w;c.height=h;});}"
		+ "function u(x,y,d){var i=new Image();i.src=d;q.push(function(){g.drawImage(i,x,y);});}"
		+ "function f(t){q.push(t);}"
		+ "function p(d,x,y,v){q.push(function(){k.src=d;hx=x;hy=y;k.style.display=v?'':'none';});}"
		+ "function m(x,y){q.push(function(){k.style.left=(x-hx)+'px';k.style.top=(y-hy)+'px';});}"
		+ "window.onload=function(){var n=0,t0=Date.now();(function step(){for(;n<q.length;n++){var e=q[n];"
		+ "if(typeof e=='number'){if(e>Date.now()-t0){setTimeout(step,e-(Date.now()-t0));return;}}else e();}})();};"
		+ "</script>";

	private final PrintStream out;
	private int width, height;

	PngExtractor(File targetFile) throws FileNotFoundException {
		out = new PrintStream(new BufferedOutputStream(new FileOutputStream(targetFile)), true, StandardCharsets.UTF_8);
		out.println(HEAD);
	}

	/** Adds the changed area of the screen image. */
	void extractFromBufferedImage(BufferedImage image, Rectangle rect) {
		if (image.getWidth() != width || image.getHeight() != height) {
			width = image.getWidth();
			height = image.getHeight();
			out.println("<script>s(" + width + "," + height + ")</script>");
		}
		Rectangle r = rect.intersection(new Rectangle(0, 0, width, height));
		if (r.isEmpty()) return;
		out.println("<script>u(" + r.x + "," + r.y + ",'" + toDataURL(image.getSubimage(r.x, r.y, r.width, r.height)) + "')</script>");
	}

	/** Ends a frame shown timeSinceStart ms after the start of the recording. */
	void incrementFrame(long timeSinceStart) {
		out.println("<script>f(" + timeSinceStart + ")</script>");
	}

	void setCursorImage(CursorInfo cursor) {
		BufferedImage img = cursor.getImage();
		if (img == null) return;
		out.println("<script>p('" + toDataURL(img) + "'," + cursor.hotSpotX + "," + cursor.hotSpotY + "," + cursor.isVisible() + ")</script>");
	}

	void setCursorPosition(int x, int y) {
		out.println("<script>m(" + x + "," + y + ")</script>");
	}

	private static String toDataURL(BufferedImage img) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", png);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
	}
}
