/*
 * Wraps an HtmlEmailer so that each send or draft request runs under one static lock and through
 * retryRun, which repeats the request until it succeeds or five attempts have failed. Each public
 * method captures its arguments in an anonymous EmailSend and passes it to retryRun inside
 * synchronized(LOCK). Because LOCK is static, requests from all Emailer instances in the JVM queue
 * behind one another, including during the pauses between attempts.
 */
package utils.email;

import com.quanevik.credentials.MailCredentials;

/**
 * A simple emailer class.  this has auto-retry behaviour where if the email fails, it will retry and backoff
 * with time.  We return upon the first success or throw when we run out of retries.  Sending is also SYNCHRONIZED
 * on a shared lock, so only one email is sent at a time.
 *
 */
public class Emailer {

	/**
	 * Counts all attempts, not extra retries: the first try plus four more.
	 */
	private static final int RETRIES = 5;
	
	/**
	 * Static, so one lock is shared by every Emailer instance rather than held per object.
	 */
	private static final Object LOCK = new Object();
	
	private HtmlEmailer emailer;
    
    public Emailer(MailCredentials credentials) {
		// Every instance uses the Gmail provider settings and UTF-8, with the login and sending
		// address taken from the credentials.
		this.emailer = new HtmlEmailer(CommonEmailer.PROVIDER_GMAIL, credentials.getUsername(), credentials.getPassword(), credentials.getSendingAddress(), "UTF-8");
	}

    /**
     * After the last failed attempt this throws, with the last failure as its cause.
     */
    private void retryRun(EmailSend run) {
    	boolean success = false;
    	Throwable last = null;
    	
    	int count = 0;
    	// count holds the attempts already made; the loop ends on the first success or once count
    	// reaches RETRIES.
    	while (count < RETRIES && ! success) {
    		// sleep longer each time.  We don't sleep on the first call
    		if (count > 0) {
	    		try {
	    			int sleep;
	    			// Pauses before attempts two to five: 1 s before the second, 10 s before the
	    			// third and 60 s before each of the last two, so five failures wait 131 s in
	    			// total.
	    			if (count <= 1) sleep = 1000;
	    			else if (count == 2) sleep = 1000 * 10;
	    			else sleep = 1000 * 60;
					Thread.sleep(sleep);
				} catch (InterruptedException e) {}
    		}
    		// Incremented before the send so the log line numbers attempts from 1 to RETRIES.
    		count++;
    		
    		try {
    			run.sendEmail();
    			success = true;
    		} catch (Throwable t) {
    			// Throwable is caught, so Errors are retried as well; each failure is printed and
    			// only the most recent one is kept as the eventual cause.
    			System.out.println("[Emailer] Attempt " + count + " / " + RETRIES + " failed.");
    			t.printStackTrace();
    			last = t;
    		}
    	}
    	if (!success)
    		throw new RuntimeException("[Emailer] All " + RETRIES + " attempts failed.", last);
    }
    
    public void createDraftGmailEmail(final String to, final String subject, final String content, final String mime, final CommonEmailer.EmailAttachment[] attachedFiles) throws Exception {
    	// The lock is held across the whole retry sequence, so another caller can wait through up
    	// to 131 s of pauses plus the send times.
    	synchronized(LOCK) {
    		// The callback reads the same final parameters on every run, so each retry repeats the
    		// identical request.
    		retryRun(new EmailSend() {
				public void sendEmail() throws Exception {
					emailer.createDraftGmailEmail(to, subject, content, mime, attachedFiles);
				}
    		});
    	}
    }
    
    /**
     * HtmlEmailer addresses this to its own sending address and chooses HTML or plain text from
     * the content.
     */
    public void send(final String subject, final String content) throws Exception {
	synchronized(LOCK) {
			retryRun(new EmailSend() {
				public void sendEmail() throws Exception {
					emailer.send(subject, content);
				}
    		});
    	}
    }

    public void send(final String[] to, final String subject, final String content) throws Exception {
    	synchronized(LOCK) {
    		retryRun(new EmailSend() {
				public void sendEmail() throws Exception {
					emailer.send(to, subject, content);
				}
    		});
    	}
    }

    public void send(final String[] to, final String subject, final String content, final String mime, final CommonEmailer.EmailAttachment[] attachedFiles, final String[] replyTo) throws Exception {
	    synchronized(LOCK) {
			retryRun(new EmailSend() {
				public void sendEmail() throws Exception {
					emailer.send(to, subject, content, mime, attachedFiles, replyTo);
				}
    		});
    	}
    }

    public void send(final String[] to, final String subject, final String content, final String mime, final CommonEmailer.EmailAttachment[] attachedFiles, final String[] replyTo, final String from) throws Exception {
    	synchronized(LOCK) {
    		retryRun(new EmailSend() {
				public void sendEmail() throws Exception {
					emailer.send(to, subject, content, mime, attachedFiles, replyTo, from);
				}
    		});
    	}
    }
    
    public void sendHtmlAndPlainTextEmail(final String[] to, final String subject, final String plaintTextContent, final String htmlContent, final String[] replyTo, final String overrideFrom, final CommonEmailer.EmailAttachment[] attachedFiles) throws Exception {
    	synchronized(LOCK) {
    		retryRun(new EmailSend() {
				public void sendEmail() throws Exception {
					emailer.sendHtmlAndPlainTextEmail(to, subject, plaintTextContent, htmlContent, replyTo, overrideFrom, attachedFiles);
				}
    		});
    	}
    }

    public void sendHtmlAndPlainTextEmail(final String[] to, final String[] cc, final String subject, final String plaintTextContent, final String htmlContent, final String[] replyTo, final String overrideFrom, final CommonEmailer.EmailAttachment[] attachedFiles) throws Exception {
    	synchronized(LOCK) {
    		retryRun(new EmailSend() {
				public void sendEmail() throws Exception {
					emailer.sendHtmlAndPlainTextEmail(to, cc, subject, plaintTextContent, htmlContent, replyTo, overrideFrom, attachedFiles);
				}
    		});
    	}
    }
    
    public void send(final String[] to, final String subject, final String content, final String mime, final CommonEmailer.EmailAttachment[] attachedFiles) throws Exception {
	    synchronized(LOCK) {
			retryRun(new EmailSend() {
				public void sendEmail() throws Exception {
					emailer.send(to, subject, content, mime, attachedFiles);
				}
    		});
    	}
    }

    /**
     * Single-method callback that lets retryRun repeat any of the delegated calls without knowing
     * their arguments.
     */
    private static interface EmailSend {
    	public void sendEmail() throws Exception;
    }
    
}
