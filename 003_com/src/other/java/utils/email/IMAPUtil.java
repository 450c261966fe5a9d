/*
 * Uses JavaMail over IMAP to save drafts to a Gmail account and to scan folders for matching
 * messages. createDraftGmailEmail connects through connectIMAP, which also stores a new Session in
 * the session field, opens a drafts folder by one of two paths, builds a MimeMessage on that
 * session, appends it to the folder and closes the store. The static searchAndProcessMessages
 * overloads open a folder read-only, choose messages by a SearchTerm or by position, and pass each
 * one whose subject or sender matches a regex to an IMAPProcessor. getGMailAllMail and
 * getGMailInbox look up folders on an open store.
 */
package utils.email;

import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileTypeMap;
import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.SearchTerm;
import javax.mail.util.ByteArrayDataSource;

/**
 * 
 * <br><b>Description:</b> This is a utility class for operating with a number of GMail
 * functions over standard IMAP.
 * 
 */
public class IMAPUtil 
{
	
	/**
	 * Tried first; if getDrafts throws on it, DRAFTS2 is looked up under the "[Google Mail]"
	 * parent instead.
	 */
	private static final String DRAFTS = "[Gmail]/Drafts";
	private static final String DRAFTS2 = "Drafts";
	
	private Session session;

	/**
	 * Opens read-write first because createDraftGmailEmail appends to the returned folder, falling
	 * back to read-only on a MessagingException.
	 */
	private Folder getDrafts(Store store, String mailBox) throws Exception {
		Folder folder = store.getDefaultFolder();
		Folder inboxFolder = folder.getFolder(mailBox);  
		try {
			inboxFolder.open(Folder.READ_WRITE);
		} catch(MessagingException ex) {
			//The mailbox cannot be opened in READ_WRITE mode
			inboxFolder.open(Folder.READ_ONLY);
		}
		
		//If is not there !!!!
		if(!inboxFolder.exists()) throw new Exception("The inbox '" + mailBox + "' does not exist");
		return inboxFolder;
	}

	private Folder getDrafts2(Store store) throws Exception {
		Folder folder = store.getDefaultFolder();
		Folder inboxFolder = folder.getFolder("[Google Mail]");
		
		inboxFolder = inboxFolder.getFolder(DRAFTS2);
		try {
			inboxFolder.open(Folder.READ_WRITE);
		} catch(MessagingException ex) {
			//The mailbox cannot be opened in READ_WRITE mode
			inboxFolder.open(Folder.READ_ONLY);
		}
		
		//If is not there !!!!
		if(!inboxFolder.exists()) throw new Exception("The drafts mailbox does not exist");
		return inboxFolder;
	}
	

	public void createDraftGmailEmail(
				//machine information
				String username, String password, String host, int port, boolean secure,
				//short email info
				String fromAddress, String toAddress, String subject, String bodyText, String contentType, CommonEmailer.EmailAttachment[] attachedFiles ) throws Exception
	{
		
		Store store = null;
		
		// connectIMAP must run before the message is built, because it sets the session field the
		// MimeMessage uses.
		store = connectIMAP("imap.gmail.com", port, secure, username, password);
		
		//a reference to the drafts folder.
		Folder draftsFolder = null;
		// Any exception from the first path, whether from open or the existence check, switches to
		// the alternate path; a failure there propagates to the caller.
		try { draftsFolder = getDrafts(store, DRAFTS); } catch(Exception ex) { draftsFolder = getDrafts2(store); }
		
		
		//Building the Message
		Message msg = new MimeMessage(session);
		
		
		// A single To recipient is set; InternetAddress parses each string and throws
		// AddressException when it is malformed.
		msg.setFrom(new InternetAddress(fromAddress));
		
		InternetAddress[] addresses = { new InternetAddress(toAddress) };
		msg.setRecipients(Message.RecipientType.TO, addresses);
		
		msg.setSubject(subject);
		msg.setSentDate(new Date());
		
		Multipart parts = new MimeMultipart();
		
		MimeBodyPart mainBody = new MimeBodyPart();
		// The body takes the content type the caller gives, e.g. text/plain or text/html.
		mainBody.setContent(bodyText, contentType);
		parts.addBodyPart(mainBody);
		
		if (attachedFiles != null) {
	        for(CommonEmailer.EmailAttachment attachment : attachedFiles) {
	        	// Same attachment handling as HtmlEmailer: a file is attached directly, otherwise
	        	// the bytes are typed from the file name.
	        	if (attachment.fileToAttach != null) {
		            MimeBodyPart attachmentBody = new MimeBodyPart();
		            attachmentBody.attachFile(attachment.fileToAttach);
		            parts.addBodyPart(attachmentBody);
	        	} else {
	        		String contentType = FileTypeMap.getDefaultFileTypeMap().getContentType(attachment.filename);
		            ByteArrayDataSource bads = new ByteArrayDataSource(attachment.data, contentType);
		            MimeBodyPart attachmentBody = new MimeBodyPart();
		            attachmentBody.setDataHandler(new DataHandler(bads));
		            attachmentBody.setFileName(attachment.filename); 
		            attachmentBody.setDisposition("attachment");
		            parts.addBodyPart(attachmentBody);
	        	}
	        }
		}
		
		msg.setContent(parts);
		
		// Appending stores the message in the drafts folder on the server; it is not sent.
		draftsFolder.appendMessages( new Message[] { msg } );
		
		if (store != null) disconnectIMAP(store);
	}
	
	/**
	 * Makes an IMAP connection to a machine.
	 * 
	 * @param imapHost
	 * @param username
	 * @param password
	 * @throws MessagingException 
	 * @throws NoSuchProviderException 
	 */
	public Store connectIMAP(String imapHost, int port, boolean secure, String username, String password) throws NoSuchProviderException, MessagingException {
		
		// These are the JVM-wide system properties, so the port and SSL settings written here stay
		// in place for any later code reading them.
		Properties props = System.getProperties();
		
		String protocol = "imap";
		
		// Secure mode uses the imaps protocol with server identity checking and no fallback to a
		// plain socket; e.g. port 993 sets both mail.imaps.port and the socket factory port to
		// "993".
		if (secure) {
			props.setProperty("mail.imaps.ssl.checkserveridentity", "true");
			props.setProperty("mail.imaps.socketFactory.fallback", "false");
			props.setProperty("mail.imaps.port", Integer.toString(port));
			props.setProperty("mail.imaps.socketFactory.port", Integer.toString(port));
			protocol = "imaps";
		} else {
			props.setProperty("mail.imap.port", Integer.toString(port));
			protocol = "imap";
		}
		
		// getInstance makes a fresh Session on each call, replacing the session field used for
		// building drafts.
		session = Session.getInstance(props, null);
		Store store = session.getStore(protocol);
		store.connect(imapHost, port, username, password);
		return store;
	}
	
	/**
	 * Disconnects from an IMAP connection.
	 * @throws MessagingException 
	 */
	public void disconnectIMAP(Store store) throws MessagingException {
		store.close();
	}

	public static void searchAndProcessMessages(Folder folder, IMAPProcessor proc, 
			SearchTerm search, String subjectMatch, String fromMatch) throws MessagingException 
	{
		// Passes 0 for max, which the worker reads only when search is null.
		searchAndProcessMessages(folder, proc, search, 0, subjectMatch, fromMatch);
	}

	public static void searchAndProcessMessages(Folder folder, IMAPProcessor proc, 
			int max, String subjectMatch, String fromMatch) throws MessagingException 
	{
		searchAndProcessMessages(folder, proc, null, max, subjectMatch, fromMatch);
	}
	
	/**
	 * Processes mail on a folder, selecting either by a search term or up to a given count
	 * @param folder
	 * @throws MessagingException 
	 */
	private static void searchAndProcessMessages(Folder folder, IMAPProcessor proc, 
			SearchTerm search, int max, String subjectMatch, 
			String fromMatch) throws MessagingException {
		
		// Opened here and closed without expunging in the finally below; JavaMail throws
		// IllegalStateException if the folder is already open.
		folder.open(Folder.READ_ONLY);
		
		// Both patterns must match the whole string, since matches is used rather than find.
		Pattern subP = Pattern.compile(subjectMatch);
		Pattern fromP = Pattern.compile(fromMatch);
		
		try {
		
			int count = folder.getMessageCount();
			
			long T = System.currentTimeMillis();
			
			System.out.println("[IMAP Search] Folder " + folder.getName() + " has " + count + " emails");
			
			Message[] messages;
			if (search == null) {
				// Message numbers start at 1; with max 20 and 150 messages this fetches numbers 1
				// to 20, and with max 500 all 150.
				messages = folder.getMessages(1, Math.min(max, count));	
			} else {
				messages = folder.search(search);
			}
			
			for (Message msg : messages) {
				
				String subject = msg.getSubject();
				Address[] froms = msg.getFrom();
				
				// A message is processed when its subject or any From address matches; e.g.
				// subjectMatch ".*Invoice.*" accepts "Your Invoice 12" whatever the sender.
				boolean match=false;
				if (subject != null && subP.matcher(subject).matches()) {
					match=true;
				}
				for (Address from : froms) {
					// For an InternetAddress, toString includes any personal name, so the pattern
					// must cover that as well as the address.
					if (fromP.matcher(from.toString()).matches()) {
						match=true;
					}
				}
				
				if (match)
					proc.process(msg);

			}
	
			T = System.currentTimeMillis() - T;
			
			System.out.println("IMAP processing took " + T + "ms");
			
		} finally {
			folder.close(false);
		}
	}	
	
	/**
	 * Returns the folder unopened and unchecked; searchAndProcessMessages opens the folder itself.
	 */
	public static Folder getGMailAllMail(Store store) throws MessagingException {
		Folder folder = store.getFolder("[Gmail]");
		Folder allMail = folder.getFolder("All Mail");
		return allMail;
	}

	public static Folder getGMailInbox(Store store) throws MessagingException {
		Folder folder = store.getFolder("Inbox");
		return folder;
	}
	
}
