package utils.email;

import java.io.File;
import java.util.Date;

import javax.mail.Multipart;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class HtmlEmailer extends CommonEmailer {

	public HtmlEmailer(Settings provider, String user, String pass, String from, String encoding) {
		super(provider, user, pass, from, encoding);
	}

	private static boolean isHTML(String content){
		if (content==null) return false;
		// Content counts as HTML only if, after trimming, it starts with "<html" in any case;
		// "<!DOCTYPE html><html>" is sent as plain text.
		if (content.trim().toUpperCase().startsWith("<HTML")) return true;
		return false;
	}
	
	public void send(String subject, String content) throws Exception {
		if (isHTML(content)) {
			send(new String[] { std_from }, subject, content, MIME_HTML, null); 
		} else {
			send(new String[] { std_from }, subject, content, MIME_PLAIN_TEXT, null); 
		}
	}

	public void send(String[] to, String subject, String content) throws Exception {
		if (isHTML(content)) {
			send(to, subject, content, MIME_HTML, null); 
		} else {
			send(to, subject, content, MIME_PLAIN_TEXT, null); 
		}
	}
	
	public void sendHtmlAndPlainTextEmail(String[] to, String subject, String plaintTextContent, String htmlContent, String[] replyTo, String overrideFrom, File[] attachedFiles) throws Exception{
		MimeMessage msg = initMimeMessage(to, subject, replyTo, overrideFrom);
		
		// need to mix multiparts
		MimeMultipart allContent = new MimeMultipart("mixed");
		// need an internal multipart to hold the html and plain text parts
		Multipart bodyContent = new MimeMultipart("alternative");
		
		// set the plain text
		MimeBodyPart bodyPart = new MimeBodyPart();
		if (encoding!=null && !encoding.equals("ASCII")){
			bodyPart.setContent(plaintTextContent, "text/plain" + ";charset=" + encoding);
		}else{
			bodyPart.setContent(plaintTextContent, "text/plain");
		}
		// Plain text goes in before HTML because in multipart/alternative the last part is the one
		// clients prefer, so HTML shows wherever it is supported.
		bodyContent.addBodyPart(bodyPart);

		// add the html part
		MimeBodyPart bodyPart1 = new MimeBodyPart();
		if (encoding!=null && !encoding.equals("ASCII")){
			bodyPart1.setContent(htmlContent, "text/html" + ";charset=" + encoding);
		}else{
			bodyPart1.setContent(htmlContent, "text/html");
		}
		bodyContent.addBodyPart(bodyPart1);

		// add the body parts to the first content
		MimeBodyPart bodyContentWrapper = new MimeBodyPart();
		bodyContentWrapper.setContent(bodyContent);
		// The alternative part is wrapped in its own body part so attachments sit beside it in the
		// mixed multipart rather than being offered as alternatives to the text.
		allContent.addBodyPart(bodyContentWrapper);
		
		// now add in the attachments
		// and add each part to the top level multi part (not the inner one holding the 
		// message body parts).
		if (attachedFiles!=null){
			// A null array skips attachments; an empty one leaves the mixed part holding only the
			// body.
			for (int i=0; i<attachedFiles.length; i++){
				MimeBodyPart attachmentBody = new MimeBodyPart();
				attachmentBody.attachFile(attachedFiles[i]);
				allContent.addBodyPart(attachmentBody);
			}
		}
		
		msg.setContent(allContent);
		
		msg.setSentDate(new Date());
		 
		try{
			Transport.send(msg);
		}catch (Throwable t){
			t.printStackTrace();
			if (t instanceof Exception){
				throw (Exception) t;
			}else{
				throw new Exception(t.getMessage(), t.getCause());
			}
		}
		
	}
	
}
