/*
 * Sends mail and creates Gmail drafts through an HtmlEmailer fixed to the Gmail SMTP preset and
 * UTF-8, with credentials taken from MailCredentials. Each public method captures its arguments in
 * an EmailSend and runs it through retryRun while holding a class-wide lock. As a result, only one
 * send or draft runs at a time across all instances, and the lock stays held during retry waits.
 * After RETRIES failures the caller gets a RuntimeException whose cause is the last failure.
 */
package utils.email;

import com.quanevik.credentials.MailCredentials;

import java.io.File;

public class Emailer {
	
	/** number of times we'll attempt to send an email */
	private static final int RETRIES = 5;

	/**
	 * Static, so the lock is shared by every Emailer instance, not just this one.
	 */
	private static final Object LOCK = new Object();
	
	private HtmlEmailer emailer;
	
	
	public Emailer(MailCredentials credentials){
		emailer = new HtmlEmailer(CommonEmailer.PROVIDER_GMAIL, credentials.getUsername(), credentials.getPassword(), credentials.getSendingAddress(), "UTF-8");
	}
	
	
	private interface EmailSend {
		void sendEmail() throws Exception;
	}
	
	/**
	 * Up to five attempts, with waits before attempt 2 of 1 s, before attempt 3 of 10 s, and
	 * before attempts 4 and 5 of 60 s each. That adds up to at most 131 s of sleeping, plus any
	 * SMTP timeouts.
	 */
	private void retryRun(EmailSend run) {
		boolean success = false;
		int count = 0;
		Throwable last = null;
		while (count < RETRIES && !success) {
			if (count > 0) { // Gets here on a retry or call after first failure
				try {
					int sleep;
					if (count <= 1) // the first retry waits 1 second, the second 10 seconds, the third and above 1 minute
						sleep = 1000;
					else if(count == 2)
						sleep = 10000;
					else
						sleep = 60000;
							
					// An interrupt only ends the wait early; the next attempt still runs.
					Thread.sleep(sleep);
				} catch (InterruptedException e) { }
			}
			
			++count;
			try {
				run.sendEmail();
				success = true; 
			} catch (Throwable t) {
				System.out.println("[Emailer] Attempt " + count + " / " + RETRIES + " failed.");
				t.printStackTrace();
				last = t;
			}
		}
		// Failure surfaces as an unchecked RuntimeException.
		if (!success)
			throw new RuntimeException("[Emailer] All " + RETRIES + " attempts failed.", last);
	}
	
	
	public void createDraftGmailEmail(final String to, final String subject, final String content, final String mime, final File[] attachedFiles) throws Exception {
		synchronized (LOCK) {
			retryRun(new EmailSend() {
				public void sendEmail() throws Exception {
					// This creates an IMAP draft rather than sending over SMTP, so retries here
					// append a new draft on each attempt that reaches the folder.
					emailer.createDraftGmailEmail(to, subject, content, mime, attachedFiles);
				}
			});
		}
	}

	public void send(final String subject, final String content) throws Exception{
		synchronized (LOCK) {
			retryRun(new EmailSend() {
				public void sendEmail() throws Exception {
					// HtmlEmailer sends this to the sending address itself, choosing HTML when the
					// trimmed content starts with "<html" in any case.
					emailer.send(subject, content);
				}
			});
		}
	}
	
	public void send(final String[] to, final String subject, final String content) throws Exception{
		synchronized (LOCK) {
			retryRun(new EmailSend() {
				public void sendEmail() throws Exception {
					emailer.send(to, subject, content);
				}
			});
		}
	}
	
	public void send(final String[] to, final String subject, final String content, final String mime, final File[] attachedFiles) throws Exception{
		synchronized (LOCK) {
			retryRun(new EmailSend() {
				public void sendEmail() throws Exception { 
					emailer.send(to, subject, content, mime, attachedFiles);
				}
			});
		}
	}
	
	public void send(final String[] to, final String subject, final String content, final String mime, final File[] attachedFiles, final String[] replyTo) throws Exception{
		synchronized (LOCK) {
			retryRun(new EmailSend() {
				public void sendEmail() throws Exception {
					emailer.send(to, subject, content, mime, attachedFiles, replyTo);
				}
			});
		}
	}
	
	public void send(final String[] to, final String subject, final String content, final String mime, final File[] attachedFiles, final String[] replyTo, final String from) throws Exception{
		synchronized (LOCK) {
			retryRun(new EmailSend() {
				public void sendEmail() throws Exception {
					emailer.send(to, subject, content, mime, attachedFiles, replyTo, from);
				}
			});
		}
	}
	
	
	public void sendHtmlAndPlainTextEmail(final String[] to, final String subject, final String plaintTextContent, final String htmlContent, final String[] replyTo, final String overrideFrom, final File[] attachedFiles) throws Exception{
		synchronized (LOCK) {
			retryRun(new EmailSend() {
				public void sendEmail() throws Exception {
					// The field is typed HtmlEmailer because this method is declared only there.
					emailer.sendHtmlAndPlainTextEmail(to, subject, plaintTextContent, htmlContent, replyTo, overrideFrom, attachedFiles);
				}
			});
		}
	}

}
