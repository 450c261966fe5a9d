/*
 * Callback that receives each print job's raw bytes from SHPrint.
 */
package com.syrorio.shelp.print;

public interface SHPrintListener
{
	public void printPdf(byte pdfContent[]);
}
