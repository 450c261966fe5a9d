package utils.email;

import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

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

/**
 * Since we can use custom strategies to process messages in a folder, 
 * this class can return any kind of gmail emails for example, 
 * whether unopened, opened, drafts etc...
 * Moreover, since we can used this to open imap folders and process the messages in a variety of ways,
 * we should be able to reuse it in a variety of systems 
 */
public class IMAPUtil {

	
	private static final String DRAFTS = "[Gmail]/Drafts";
	private static final String DRAFTS2 = "Drafts";
	
	// session of the last IMAP connection
	private Session session;

	
	private Folder getDrafts(Store store, String mailBox) throws Exception{
		Folder folder = store.getDefaultFolder();
		// get the inbox
		Folder inboxFolder = folder.getFolder(mailBox);
		try{
			// Opening a folder that does not exist throws from both attempts, so a missing folder
			// fails here before the exists() check.
			inboxFolder.open(Folder.READ_WRITE);
		}catch (MessagingException ex){
			inboxFolder.open(Folder.READ_ONLY);
		}
		
		if (!inboxFolder.exists()){
			throw new Exception("The inbox '" + mailBox + "' does not exist");
		}
		return inboxFolder;
	}
	
	private Folder getDrafts2(Store store) throws Exception{
		Folder folder = store.getDefaultFolder();
		// get the inbox
		Folder inboxFolder = folder.getFolder("[Google Mail]");
		inboxFolder = inboxFolder.getFolder(DRAFTS2);
		try{
			inboxFolder.open(Folder.READ_WRITE);
		}catch (MessagingException ex){
			inboxFolder.open(Folder.READ_ONLY);
		}
		
		if (!inboxFolder.exists()){
			throw new Exception("The drafts mailbox does not exist");
		}
		return inboxFolder;
	}
	
	
	
	public void createDraftGmailEmail(String username, String password, String host, int port, boolean secure, 
			String fromAddress, String toAddress, String subject, String bodyText, String contentType, File[] attachmentFiles) throws Exception {
		
		Store store = null;
		store = connectIMAP("imap.gmail.com", port, secure, username, password);
		 
		Folder draftsFolder = null;
		try{//gmail
			// If "[Gmail]/Drafts" cannot be opened or does not exist, the draft goes to "[Google
			// Mail]/Drafts" instead; a failure there propagates to the caller.
			draftsFolder = getDrafts(store, DRAFTS);
		}catch(Exception ex){ // someone else
			draftsFolder = getDrafts2(store);
		}

		// Uses the session stored by connectIMAP, so connectIMAP must run first in the same call;
		// concurrent calls on one IMAPUtil share that field.
		Message msg = new MimeMessage(session);
		
		// set the from
		msg.setFrom(new InternetAddress(fromAddress));
		
		// add the recipient
		InternetAddress[] addresses = {new InternetAddress(toAddress)};
		msg.setRecipients(Message.RecipientType.TO, addresses);
		
		msg.setSubject(subject);
		
		msg.setSentDate(new Date());
		
		// create multipart to hold the attachments
		Multipart parts = new MimeMultipart();

		// add main body
		MimeBodyPart mainBody = new MimeBodyPart();
		mainBody.setContent(bodyText, contentType);
		parts.addBodyPart(mainBody);
		
		// now add attached files
		if (attachmentFiles!=null){
			for (int i=0;i<attachmentFiles.length;i++){
				MimeBodyPart attachmentBody = new MimeBodyPart();
				attachmentBody.attachFile(attachmentFiles[i]);
				parts.addBodyPart(attachmentBody);
			}
		}
		
		// add it all to the message
		msg.setContent(parts);
		
		// The draft is only stored in the folder; nothing is sent.
		draftsFolder.appendMessages(new Message[]{msg});
		
		if (store!=null){
			disconnectIMAP(store);
		}
	}
	
	/**
	 * connects to an IMAP server.
	 * @throws MessagingException 
	 * @throws NoSuchProviderException 
	 */
	public Store connectIMAP(String imapHost, int port, boolean secure, String username, String password) throws NoSuchProviderException, MessagingException{
		Store store = null;
		
		// These are the JVM-wide system properties: the values written below persist and are seen
		// by every later Session built from them.
		Properties props = System.getProperties();
	    String protocol = "imap";
	    if (secure){
	    	
	    	try {
				Class clazz = Class.forName("com.sun.net.ssl.internal.ssl.Provider");
				Security.addProvider((Provider) clazz.newInstance());
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			
	    	props.setProperty("mail.imaps.ssl.checkserveridentity", "true");
		    props.setProperty("mail.imaps.socketFactory.fallback", "false");
		    props.setProperty("mail.imaps.port", Integer.toString(port));
		    props.setProperty("mail.imaps.socketFactory.port", Integer.toString(port));
		    protocol = "imaps";
	    }else{
	    	props.setProperty("mail.imap.port", Integer.toString(port));
	    	protocol = "imap";
	    }		
		
		// Replaces the session kept for createDraftGmailEmail.
		session = Session.getInstance(props, null);
				
		store = session.getStore(protocol);
		store.connect(imapHost, port, username, password);
		return store;
	}
	
	/**
	 * disconnects from an IMAP server.
	 * @throws MessagingException 
	 */
	public void disconnectIMAP(Store store) throws MessagingException{
		store.close();
	}
	
	
	
	
	
	
	
	

	public static void searchAndProcessMessages(Folder folder, IMAPProcessor proc, SearchTerm search, String subjectMatch, String fromMatch) throws MessagingException{
		searchAndProcessMessages(folder, proc, search, 0, subjectMatch, fromMatch);
	}
	
	public static void searchAndProcessMessages(Folder folder, IMAPProcessor proc, int max, String subjectMatch, String fromMatch) throws MessagingException{
		searchAndProcessMessages(folder, proc, null, max, subjectMatch, fromMatch);
	}
	
	
	/**
	 * Uses the segment strategy object to process messages
	 * Both whole folder or on the fly search operations may happen. If it's on the fly then use Folder.search, for example:<br>
	 *
				SearchTerm search = 
			        new AndTerm(
			            new ReceivedDateTerm(ComparisonTerm.GE, new Date(System.currentTimeMillis()-24*3600*1000*5)),
			            new FlagTerm(new Flags(Flag.SEEN), false));		
	 *
	 * @param folder
	 * @param proc
	 * @throws MessagingException
	 */
	private static void searchAndProcessMessages(Folder folder, IMAPProcessor proc, SearchTerm search, int max, String subjectMatch, String fromMatch) throws MessagingException{
		// The folder must be closed when passed in, since opening an already open folder throws;
		// it is closed again in the finally block.
		folder.open(Folder.READ_ONLY);
		
		// Both patterns must be non-null.
		Pattern subP = Pattern.compile(subjectMatch);
		Pattern fromP = Pattern.compile(fromMatch);
		
		try{
			long T = 0;
			int count = folder.getMessageCount(); // may receive new emails since!
			T = System.currentTimeMillis();
			System.out.println("[IMAP Search] Folder " + folder.getName() + " has " + count + " emails");
			Message[] messages = null;
			if (search==null){
				// Message numbers start at 1; with max 50 and 12 messages in the folder, messages
				// 1 to 12 are read.
				messages = folder.getMessages(1, Math.min(max, count));
			}else{
				messages = folder.search(search);
			}
			
			for (Message msg : messages){
				
				String subject = msg.getSubject();
				Address[] froms = msg.getFrom();
				
				boolean match = false;
				// A message is processed if its subject or any sender matches; matches() needs the
				// pattern to cover the whole string, so "Invoice" does not match "Invoice 42".
				if (subject !=null && subP.matcher(subject).matches()){
					// matches subject!
					match = true;
				}
				for (Address from : froms){
					if (fromP.matcher(from.toString()).matches()){
						// matches sender!
						match = true;
					}
				}
				
				if (match){
					proc.process(msg);
				}
			}
			
			T = System.currentTimeMillis() - T;
			System.out.println("IMAP processing took " + T + "ms");
		}finally{
			folder.close(false); // don't expunge; as it can screw up the message count while we process things.
		}
	}
	
	/**
	 * need to log in to access it
	 * @param store
	 * @return
	 * @throws MessagingException
	 */
	public static Folder getGMailAllMail(Store store) throws MessagingException{
		// Returns the folder without opening it; whether it exists is only checked once it is
		// opened.
		Folder folder = store.getFolder("[Gmail]");
		Folder allMail = folder.getFolder("All Mail");
		return allMail;
	}
	
	public static Folder getGMailInbox(Store store) throws MessagingException{
		Folder folder = store.getFolder("Inbox");
		return folder;
	}
	
}
