/*
 * Adds content-type detection and a combined plain-text and HTML message builder on top of
 * CommonEmailer. The short send overloads test whether the text begins with an html tag and hand
 * MIME_HTML or MIME_PLAIN_TEXT, with no attachments, to the inherited five-argument send.
 * sendHtmlAndPlainTextEmail instead builds its own MIME tree on the message from initMimeMessage:
 * a mixed container holding an alternative part with both bodies, then one part per attachment,
 * and sends it through Transport.
 */
package utils.email;

import java.util.Date;

import javax.activation.DataHandler;
import javax.activation.FileTypeMap;
import javax.mail.Multipart;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Extends the CommonEmailer class with HTML support as needed.
 * 
 */
public class HtmlEmailer extends CommonEmailer {
	
	public HtmlEmailer(Settings provider, String user, String pass, String from, String encoding) {
		super(provider, user, pass, from, encoding);
	}
	
	/**
	 * Tells us whether the input string just IS html content or not.
	 * @param content
	 */
	private static boolean isHTML(String content) {
		// Leading whitespace is trimmed and case is ignored, so "  <html>" and "<HTML lang=en>"
		// count as HTML, while text starting with <!DOCTYPE or <p does not.
		if (content == null) return false;
		if (content.trim().toUpperCase().startsWith("<HTML"))
			return true;
		return false;
	}
	
	public void send(String subject, String content) throws Exception {
		if (isHTML(content)) {
			// With no recipients given, the message is addressed to the sender's own std_from
			// address.
			send(new String[]{this.std_from}, subject, content, MIME_HTML, null);
		} else {
			send(new String[]{this.std_from}, subject, content, MIME_PLAIN_TEXT, null);
		}
	}
	
	public void send(String[] to, String subject, String content) throws Exception {
		if (isHTML(content)) {
			send(to, subject, content, MIME_HTML, null);
		} else {
			send(to, subject, content, MIME_PLAIN_TEXT, null);	
		}
	}
	
	
	public void sendHtmlAndPlainTextEmail(String[] to, String subject, String plaintTextContent, String htmlContent, String[] replyTo, String overrideFrom, EmailAttachment[] attachedFiles) throws Exception {
		// Delegates with a null cc list, which initMimeMessage receives unchanged.
		sendHtmlAndPlainTextEmail(to, null, subject, plaintTextContent, htmlContent, replyTo, overrideFrom, attachedFiles);
	}
	
	/**
	 * This is a more advanced version of the sendHtmlAndPlainTextEmail method.  This email method provides a newer method for 
	 * handling of the common use case of sending both plain text and rich text (HTML) versions of the email.
	 * 
	 * @param to
	 * @param cc
	 * @param subject
	 * @param plaintTextContent
	 * @param htmlContent
	 * @param replyTo
	 * @param overrideFrom
	 * @param attachedFiles
	 * @throws Exception
	 */
	public void sendHtmlAndPlainTextEmail(String[] to, String[] cc, String subject, String plaintTextContent, String htmlContent, String[] replyTo, String overrideFrom, EmailAttachment[] attachedFiles) throws Exception {
		MimeMessage msg = initMimeMessage(to, cc, subject, replyTo, overrideFrom);

		// Resulting tree: mixed { alternative { text/plain, text/html }, attachments }; in an
		// alternative part mail clients prefer the last version they can render, so HTML is added
		// after plain text.
		MimeMultipart allContent = new MimeMultipart("mixed");
		
		Multipart bodyContent = new MimeMultipart("alternative");
		
		MimeBodyPart bodyPart = new MimeBodyPart();
		
        // A charset is named only for a non-null encoding other than exactly "ASCII"; with UTF-8
        // the type becomes text/plain;charset=UTF-8.
        if ((this.encoding != null) && (!this.encoding.equals("ASCII"))) {            
	        bodyPart.setContent(plaintTextContent, "text/plain;charset=" + this.encoding);	
        } else {     
	        bodyPart.setContent(plaintTextContent, "text/plain");
        }
        bodyContent.addBodyPart(bodyPart);
        
        MimeBodyPart bodyPart1 = new MimeBodyPart();
        if ((this.encoding != null) && (!this.encoding.equals("ASCII"))) {            
        	bodyPart1.setContent(htmlContent, "text/html;charset=" + this.encoding);
        } else {
        	bodyPart1.setContent(htmlContent, "text/html");
        }
        bodyContent.addBodyPart(bodyPart1);
        
        // The alternative multipart has to be wrapped in a body part before it can be added to the
        // mixed one.
        MimeBodyPart bodyContentWrapper = new MimeBodyPart();
        bodyContentWrapper.setContent(bodyContent);
        allContent.addBodyPart(bodyContentWrapper);
        
        if (attachedFiles != null) {
	        for(EmailAttachment attachment : attachedFiles) {
	        	// A file on disk is attached directly; otherwise the in-memory bytes are typed by
	        	// guessing from the file name through the default FileTypeMap, which gives
	        	// application/octet-stream for an unknown extension.
	        	if (attachment.fileToAttach != null) {
		            MimeBodyPart attachmentBody = new MimeBodyPart();
		            attachmentBody.attachFile(attachment.fileToAttach);
		            allContent.addBodyPart(attachmentBody);
	        	} else {
	        		String contentType = FileTypeMap.getDefaultFileTypeMap().getContentType(attachment.filename);
		            ByteArrayDataSource bads = new ByteArrayDataSource(attachment.data, contentType);
		            MimeBodyPart attachmentBody = new MimeBodyPart();
		            attachmentBody.setDataHandler(new DataHandler(bads));
		            attachmentBody.setFileName(attachment.filename); 
		            attachmentBody.setDisposition("attachment");
		            allContent.addBodyPart(attachmentBody);
	        	}
	        }
        }
        msg.setContent(allContent);
        msg.setSentDate(new Date());
        
        try {
        	// Failures are printed and rethrown; a Throwable that is not an Exception is rethrown
        	// as a plain Exception built from its message and cause.
        	Transport.send(msg);
        } catch (Throwable t) {
        	t.printStackTrace();
        	if (t instanceof Exception) {
        		throw (Exception) t;
        	} else {
        		throw new Exception(t.getMessage(), t.getCause());
        	}
        }
	}
	
}
