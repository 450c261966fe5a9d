/*
 * Builds and sends SMTP messages through JavaMail, using a provider Settings, account credentials
 * and an optional charset held by each instance. Every send overload ends in the seven-argument
 * send. That method asks initMimeMessage for a message already bound to a session and carrying
 * from, to, reply-to and subject, then adds either a single body or a multipart with files, stamps
 * the date and hands it to Transport. The timeouts are read only inside initMimeMessage, so a
 * setter call applies from the next message built. Drafts take a separate path, over IMAP through
 * IMAPUtil.
 */
package utils.email;

import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/* use with sun mail and activation libraries. Supports a socket timeout and a connection timeout */
public class CommonEmailer {
	
	/**
	 * Constructor arguments are host, port, auth, TLS and SSL in that order. The Gmail preset is
	 * authenticated SSL on port 465; the second preset is unauthenticated plain SMTP on port 25.
	 */
	public static Settings PROVIDER_GMAIL = new Settings("smtp.gmail.com", "465", true, true, true);			
	public static Settings PROVIDER_BYTEMARK = new Settings("smtp.bytemark.co.uk", "25", false, false, false);
	
	public static String MIME_PLAIN_TEXT = "text/plain";
	public static String MIME_HTML = "text/html";
	
	IMAPUtil imapUtil = new IMAPUtil();
	
	/**
	 * The argument order puts auth before TLS, which differs from the order the fields are
	 * declared in, so check positions when adding a preset.
	 */
	public static class Settings{
		public Settings(String host, String port, boolean auth, boolean TLS, boolean SSL){
			SMTPHOST = host; SMTPPORT=port; this.TLS=TLS; this.AUTH=auth; this.SSL=SSL; 
		}
		public Settings(String host, String port, boolean auth, boolean TLS, boolean SSL, Properties customProperties){
			SMTPHOST = host; SMTPPORT=port; this.TLS=TLS; this.AUTH=auth; this.SSL=SSL;
			this.customProperties = customProperties;
		}
		String SMTPHOST, SMTPPORT;
		boolean TLS, AUTH, SSL;
		/**
		 * These keys are copied into the session properties before the fixed keys are written, so
		 * any key that initMimeMessage also sets, such as mail.smtp.port, is replaced by the fixed
		 * value.
		 */
		public Properties customProperties = null;
	}
	
	Settings prov;
	String std_user, std_pass, std_from;	
	/**
	 * Both values are in milliseconds: 20 s for socket reads and 30 s for connecting. They are
	 * passed to the session as decimal strings.
	 */
	protected int timeout = 20000;
	protected int connectiontimeout = 30000;
	/**
	 * When this is null or exactly "ASCII", content types carry no charset and the subject uses
	 * the default encoding. Otherwise ";charset=" plus the encoding is appended, for example
	 * "text/html;charset=UTF-8".
	 */
	protected String encoding;
	
	/**
	 * will use 'encoding' in all messages it sends (usually pass in UTF-8)
	 */
	public CommonEmailer(Settings provider, String user, String pass, String from, String encoding){
		prov = provider;
		std_user=user;
		std_pass=pass;
		std_from=from;
		this.encoding = encoding;
	}
	
	/**
	 * Set the socket timeout value for a send operation.
	 * @param time
	 */
	public void setTimeout(int time){
		timeout = time;
	}
	
	/**
	 * Set the timeout value for a socket connection.
	 * 
	 * @param time
	 */
	public void setConnectionTimeout(int time){
		connectiontimeout = time;
	}
	
	
	public void createDraftGmailEmail(String to, String subject, String content, String mime, File[] attachedFiles) throws Exception{
		String host = "imap.gmail.com";
		int port = 993;		 // ssl port
		
		// Always opens IMAP over SSL to the Gmail host on port 993, whatever the SMTP Settings
		// hold. The content type gets the same charset rule as send.
		imapUtil.createDraftGmailEmail(std_user, std_pass, host, port, true, std_from, to, subject, content, encoding!=null && !encoding.equals("ASCII") ? mime + ";charset=" + encoding : mime, attachedFiles);
	}
	
	public void send(String subject, String content) throws Exception{
		// With no recipients given, the message goes to the configured from address itself, as
		// plain text with no attachments.
		send(new String[] { std_from }, subject, content, MIME_PLAIN_TEXT, null);
	}
	
	public void send(String[] to, String subject, String content) throws Exception{
		send(to, subject, content, MIME_PLAIN_TEXT, null);
	}
	
	public void send(String[] to, String subject, String content, String mime, File[] attachedFiles) throws Exception{
		send(to, subject, content, mime, attachedFiles, null);
	}
	
	public void send(String[] to, String subject, String content, String mime, File[] attachedFiles, String[] replyTo) throws Exception{
		send(to, subject, content, mime, attachedFiles, replyTo, null);
	}
	
	public void send(String[] to, String subject, String content, String mime, File[] attachedFiles, String[] replyTo, String overrideFrom) throws Exception{
		
		MimeMessage msg = initMimeMessage(to, subject, replyTo, overrideFrom);
		
		// A null or empty array gives a single-part message. Otherwise the body is the first part
		// and each file follows in array order.
		if (attachedFiles!=null && attachedFiles.length!=0){
			
			Multipart parts = new MimeMultipart();
	
			// add main body
			MimeBodyPart mainBody = new MimeBodyPart();
			if (encoding!=null && !encoding.equals("ASCII")){
				mainBody.setContent(content, mime + ";charset=" + encoding);
			}else{
				mainBody.setContent(content, mime);
			}
			parts.addBodyPart(mainBody);
			
			// now add attached files
			for (int i=0;i<attachedFiles.length;i++){
				MimeBodyPart attachmentBody = new MimeBodyPart();
				attachmentBody.attachFile(attachedFiles[i]);
				parts.addBodyPart(attachmentBody);
			}
			
			msg.setContent(parts);
			
		}else{
			if (encoding!=null && !encoding.equals("ASCII")){
				msg.setContent(content, mime + ";charset=" + encoding);
			}else{
				msg.setContent(content, mime);
			}
		}
		
		msg.setSentDate(new Date());
		 
		// Any Throwable is printed and rethrown as an Exception, so callers only handle Exception.
		// A non-Exception is wrapped using its message and its cause rather than itself.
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

	protected MimeMessage initMimeMessage(String[] to, String subject, String[] replyTo, String overrideFrom) throws MessagingException {
		
		try {
			// Registers this SSL provider by reflection. If the class is absent, the failure is
			// only printed and building the message continues.
			Class clazz = Class.forName("com.sun.net.ssl.internal.ssl.Provider");
			Security.addProvider((Provider) clazz.newInstance());
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		String SMTPHOST = prov.SMTPHOST; 
		String SMTPUSER = std_user; 
		String SMTPPWORD = std_pass; 

		String SMTPPORT = prov.SMTPPORT; 
		boolean TLS = prov.TLS;
		boolean SSL = prov.SSL;
		
		String from = std_from; 
		if (overrideFrom!=null){
			from = overrideFrom; 
		}
		String[] recipients = to;
 
		// Each call builds a fresh Properties object, so nothing carries over between sends and
		// the system properties stay untouched.
		Properties props = new Properties();
		
		addCustomProperties(props, prov.customProperties);
		
		props.put("mail.smtp.user", SMTPUSER);
		props.put("mail.smtp.host", SMTPHOST);
		// Auth is written as "true" or "false" for both the smtp and smtps protocols.
		props.put("mail.smtp.auth", ""+prov.AUTH);
		props.put("mail.smtps.auth", ""+prov.AUTH);
		props.put("mail.smtp.port", SMTPPORT);
		// STARTTLS is only switched on when the setting is true. SSL additionally turns on server
		// identity checking.
		if (TLS) {
			props.put("mail.smtp.starttls.enable", ""+TLS);
		}
		if (SSL) {
			props.put("mail.smtp.ssl.enable", "true");
			props.put("mail.smtp.ssl.checkserveridentity", "true");
		}
		
		props.put("mail.smtp.socketFactory.port", SMTPPORT);
		props.put("mail.smtp.socketFactory.fallback", "false");
		
		props.put("mail.smtp.connectiontimeout", ""+connectiontimeout);
		props.put("mail.smtp.timeout", ""+timeout);
		
		
		
		
		// The session asks this authenticator for the stored user and password whenever the server
		// requires a login.
		Authenticator auth = new SMTPAuthenticator(SMTPUSER,SMTPPWORD);
		// create a new session from the properties
		Session session = Session.getInstance(props, auth);
		session.setDebug(false);
 
		MimeMessage msg = new MimeMessage(session);
		// set the sender and recipients here
		
		InternetAddress addressFrom = new InternetAddress(from);
		msg.setFrom(addressFrom);
		
		// Each recipient is parsed by InternetAddress, which throws on a malformed address. A null
		// array throws NullPointerException at recipients.length.
		InternetAddress[] addressTo = new InternetAddress[recipients.length];
		for (int i = 0; i < recipients.length; i++)	{
			addressTo[i] = new InternetAddress(recipients[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, addressTo);
		
		// Reply-To is only set when at least one address is given; otherwise the header is left
		// unset.
		if (replyTo!=null && replyTo.length>0){
			InternetAddress[] replyToAddresses = new InternetAddress[replyTo.length];
			for (int i = 0; i < replyTo.length; i++)	{
				replyToAddresses[i] = new InternetAddress(replyTo[i]);
			}
			msg.setReplyTo(replyToAddresses);
		}
		
		if (encoding!=null && !encoding.equals("ASCII")){
			msg.setSubject(subject, encoding);
		}else{
			msg.setSubject(subject);
		}
		return msg;
	}
	
	/**
	 * copies any key/value pairs from a properties object into the main properties object
	 * @param props
	 * @param customProperties
	 */
	protected void addCustomProperties(Properties props, Properties customProperties) {
		// A null map adds nothing. A key whose getProperty returns null, for example one holding a
		// non-String value, is skipped.
		if (customProperties==null) return;
		Iterator it = customProperties.keySet().iterator();
		while (it.hasNext()){
			String key = (String) it.next();
			if (key!=null){
				String value = customProperties.getProperty(key);
				if (value!=null){
					props.put(key, value);
				}
			}
		}
	}
	
	static class SMTPAuthenticator extends javax.mail.Authenticator {
		String SMTP_AUTH_USER; String SMTP_AUTH_PWD;
		public SMTPAuthenticator(String user, String pwd){
			SMTP_AUTH_USER = user; SMTP_AUTH_PWD=pwd;
		}
		public PasswordAuthentication getPasswordAuthentication(){
			String username = SMTP_AUTH_USER;
			String password = SMTP_AUTH_PWD;           
			return new PasswordAuthentication(username, password);
		}
	}
}
