package utils.email;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileTypeMap;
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
import javax.mail.util.ByteArrayDataSource;

/**
 * Provide secure SMTP connections.
 */
public class CommonEmailer
{
    // Settings for main providers.
    /** Gmail SMTP server settings. */
    public static Settings PROVIDER_GMAIL = new Settings("smtp.gmail.com", "465", true, true, true);

    // MIME settings.
    public static String MIME_PLAIN_TEXT = "text/plain";
    public static String MIME_HTML = "text/html";

    /**
     * IMAP helper used to create drafts.
     */
    private IMAPUtil imapUtil = new IMAPUtil();

    // The current provider (SMTP) and account settings.
    Settings prov;
    String std_user;
    String std_pass;
    String std_from;

    /**
     * Storage class for attachments
     */
    public static class EmailAttachment
    {
        /**
         * Set either fileToAttach, or filename and data. send checks fileToAttach first and
         * ignores the others when it is set.
         */
        public File fileToAttach;
        public String filename;
        public byte[] data;

        /**
         * Email attachment from file.
         *
         * @param file the file to attach.
         */
        public EmailAttachment(File file)
        {
            this.fileToAttach = file;
        }

        /**
         * Email attachment from data.
         *
         * @param filename the base filename
         * @param data the attachment data
         */
        public EmailAttachment(String filename, byte[] data)
        {
            this.filename = filename;
            this.data = data;
        }
    }

    /**
     * Container class for SMTP settings.
     */
    public static class Settings
    {
        String SMTPHOST;
        String SMTPPORT;
        boolean TLS;
        boolean AUTH;
        boolean SSL;
        /**
         * These properties are copied before the standard SMTP keys, so any standard key set in
         * initMimeMessage overrides a custom one of the same name.
         */
        public Properties customProperties = null;

        /**
         * Creates a new SMTP Settings container.
         * @param host the SMTP host / IP.
         * @param port the SMTP port.
         * @param auth true if authorization is required.
         * @param tls true to use Transport Layer Security (TLS).
         * @param ssl true to use Secure Socket Layer (SSL).
         */
        public Settings(String host, String port, boolean auth, boolean tls, boolean ssl)
        {
            this.SMTPHOST = host;
            this.SMTPPORT = port;
            this.TLS = tls;
            this.AUTH = auth;
            this.SSL = ssl;
        }

        /**
         * Creates a new SMTP Settings container.
         *
         * @param host the SMTP host / IP.
         * @param port the SMTP port.
         * @param auth true if authorization is required.
         * @param tls true to use Transport Layer Security (TLS).
         * @param ssl true to use Secure Socket Layer (SSL).
         * @param props the protocol-specific properties.
         */
        public Settings(String host, String port, boolean auth, boolean tls, boolean ssl, Properties props)
        {
            this.SMTPHOST = host;
            this.SMTPPORT = port;
            this.TLS = tls;
            this.AUTH = auth;
            this.SSL = ssl;
            this.customProperties = props;
        }
    }

    /**
     * SMTP socket timeout
     */
    protected int timeout = 20000;

    /**
     * SMTP connection timeout
     */
    protected int connectiontimeout = 30000;

    /** Subject and content encoding */
    protected String encoding;

    /**
     * Creates a new CommonEmailer.
     * @param provider the SMTP e-mail server settings.
     * @param user the e-mail user / account name for sending messages.
     * @param pass the e-mail user's password.
     * @param addr the e-mail account address to send messages from.
     * @param encoding subject and content encoding
     */
    public CommonEmailer(Settings provider, String user, String pass, String addr, String encoding)
    {
        this.prov = provider;
        this.std_user = user;
        this.std_pass = pass;
        this.std_from = addr;
        this.encoding = encoding;

    }

    /**
     * Sets the SMTP socket timeout.
     * @param time the socket timeout in milliseconds.
     */
    public void setTimeout(int time)
    {
        timeout = time;
    }

    /**
     * Sets the SMTP connection timeout.
     * @param time the connection timeout in milliseconds.
     */
    public void setConnectionTimeout(int time)
    {
        connectiontimeout = time;
    }

    /**
     * Save an e-mail in Google Mail Drafts for the current account.
     * @param to the email TO field.
     * @param sub the email subject field.
     * @param msg the email message body.
     * @param mimeType e.g. text/plain or text/html
     * @param attachments the attachments
     * @throws Exception Thrown when saving the draft fails.
     */
    public void createDraftGmailEmail(String to, String sub, String msg, String mimeType, EmailAttachment[] attachments) throws Exception
    {
        // The IMAP host, port and SSL flag are fixed here, and the SMTP account credentials are
        // reused for IMAP.
        String imapHost = "imap.gmail.com";
        int port = 993;
        boolean ssl = true;
        this.imapUtil.createDraftGmailEmail(std_user, std_pass, imapHost, port, ssl, std_from, to, sub, msg, (encoding != null) && !encoding.equals("ASCII") ? mimeType + ";charset=" + encoding : mimeType, attachments);
    }

    /**
     * Sends a message to the account owner with the specified subject and message.
     * @param sub the subject line of the message.
     * @param msg the e-mail message body.
     * @throws Exception Thrown if the message could not be sent.
     */
    public void send(String sub, String msg) throws Exception
    {
        // Sends plain text with no attachments to the account's own From address.
        send(new String[]
                {
                std_from
                }, sub, msg, MIME_PLAIN_TEXT, null);
    }

    /**
     * Sends a message to the address with the specified subject and message.
     * @param to the target recipients.
     * @param sub the subject line of the message.
     * @param msg the e-mail message body.
     * @throws Exception Thrown if the message could not be sent.
     */
    public void send(String[] to, String sub, String msg) throws Exception
    {
        send(to, sub, msg, MIME_PLAIN_TEXT, null);
    }

    /**
     * Send Email
     *
     * @param to email address
     * @param sub subject
     * @param msg message
     * @param mimeType e.g. text/plain or text/html
     * @param attachments List of attachments
     * @throws Exception Exception
     */
    public void send(String[] to, String sub, String msg, String mimeType, EmailAttachment[] attachments) throws Exception
    {
        send(to, sub, msg, mimeType, attachments, null);
    }

    /**
     * Send e-mail with Reply To
     *
     * @param to email address
     * @param sub subject
     * @param msg message
     * @param mimeType e.g. text/plain or text/html
     * @param files List of files
     * @param replyTov The email addresses to set as reply to.
     * @throws Exception Thrown if sending fails
     */
    public void send(String[] to, String sub, String msg, String mimeType, EmailAttachment[] files, String[] replyTov) throws Exception
    {
        send(to, sub, msg, mimeType, files, replyTov, null);
    }

    /**
     * Send e-mail with Reply To and Override From
     *
     * @param to the To: e-mail recipients.
     * @param sub subject
     * @param msg message
     * @param mimeType e.g. text/plain or text/html
     * @param files List of files
     * @param replyTov The email addresses to set as reply to.
     * @param overrideFrom the overridden "From" address. Set to null to use the
     * default CommonEmailer "From:" address. 
     * @throws Exception Thrown if sending fails
     */
    public void send(String[] to, String sub, String msg, String mimeType, EmailAttachment[] files, String[] replyTov, String overrideFrom) throws Exception
    {
        // A null CC means no CC header is set.
        send(to, null, sub, msg, mimeType, files, replyTov, overrideFrom);
    }
    
    /**
     * Send e-mail with Reply To and Override From
     *
     * @param to the To: e-mail recipients.
     * @param cc the CC: e-mail recipients.
     * @param sub subject
     * @param msg message
     * @param mimeType e.g. text/plain or text/html
     * @param files List of files
     * @param replyTov The email addresses to set as reply to.
     * @param overrideFrom the overridden "From" address. Set to null to use the
     * default CommonEmailer "From:" address. 
     * @throws Exception Thrown if sending fails
     */
    public void send(String[] to, String[] cc, String sub, String msg, String mimeType, EmailAttachment[] files, String[] replyTov, String overrideFrom) throws Exception
    {
        MimeMessage msgx = initMimeMessage(to, cc, sub, replyTov, overrideFrom);

        if ((files == null) || (files.length == 0))
        {
            // A null or "ASCII" encoding omits the charset parameter. Otherwise text/html with
            // UTF-8 becomes "text/html;charset=UTF-8". The comparison is case-sensitive, so
            // "ascii" still adds a charset.
            if ((encoding != null) && !encoding.equals("ASCII"))
            {
                msgx.setContent(msg, mimeType + ";charset=" + encoding);
            }
            else
            {
                msgx.setContent(msg, mimeType);
            }
        }
        else
        {
            // With attachments, the text body becomes the first part of a multipart message.
            Multipart mp = new MimeMultipart();
            MimeBodyPart mbp = new MimeBodyPart();
            if (encoding != null && !encoding.equals("ASCII"))
            {
                mbp.setContent(msg, mimeType + ";charset=" + encoding);
            }
            else
            {
                mbp.setContent(msg, mimeType);
            }
            
            mp.addBodyPart(mbp);

            if (files != null)
            {
                for (int i = 0; i < files.length; ++i)
                {
                    // A file-backed attachment takes precedence; filename and data are ignored
                    // when fileToAttach is set.
                    if (files[i].fileToAttach != null)
                    {
                        MimeBodyPart attachFile = new MimeBodyPart();
                        attachFile.attachFile(files[i].fileToAttach);
                        mp.addBodyPart(attachFile);
                    }
                    else
                    {
                        // The content type is guessed from the filename by the default
                        // FileTypeMap.
                        String fileType = FileTypeMap.getDefaultFileTypeMap().getContentType(files[i].filename);
                        ByteArrayDataSource bads = new ByteArrayDataSource(files[i].data, fileType);
                        MimeBodyPart attachFile = new MimeBodyPart();
                        attachFile.setDataHandler(new DataHandler(bads));
                        attachFile.setFileName(files[i].filename);
                        attachFile.setDisposition(MimeBodyPart.ATTACHMENT);
                        mp.addBodyPart(attachFile);
                    }
                }
            }
            msgx.setContent(mp);
        }

        // The sent date is taken when the message is sent, after its content is built.
        msgx.setSentDate(new Date());
        try
        {
            // Send
            Transport.send(msgx);
        }
        catch (Throwable t)
        {
            // The stack trace is printed and the error is still rethrown.
            t.printStackTrace();
            if (t instanceof Exception)
            {
                throw (Exception) t;
            }
            else
            {
                // Throwables that are not Exceptions are rethrown as Exception so that callers
                // only need to handle Exception.
                throw new Exception(t.getMessage(), t.getCause());
            }
        }
    }

    /**
     * Initialize the inner e-mail Message object.
     *
     * @param to the message recipients.
     * @param sub the message subject.
     * @param replyTov The email addresses to set as reply to.
     * @param overrideFrom the overridden "From" address. Set to null to use the
     * default CommonEmailer "From:" address.
     * @param cc the CC: e-mail recipients.
     * @return Non-null if the message was initialized correctly.
     * @throws MessagingException Thrown if the message initialization fails.
     */
    protected MimeMessage initMimeMessage(String[] to, String[] cc, String sub, String[] replyTov, String overrideFrom) throws MessagingException
    {
        String SMTPHOST = prov.SMTPHOST;
        String SMTPUSER = std_user;
        String SMTPPWORD = std_pass;

        String SMTPPORT = prov.SMTPPORT;
        boolean TLS = prov.TLS;
        boolean SSL = prov.SSL;
        String from = std_from;

        if (overrideFrom != null)
        {
            from = overrideFrom;
        }

        // A fresh Properties object is built for every message. Custom properties go in first so
        // the keys set below take precedence.
        Properties props = new Properties();
        addCustomProperties(props, prov.customProperties);
        props.put("mail.smtp.user", SMTPUSER);
        props.put("mail.smtp.host", SMTPHOST);

        // Both the smtp and smtps auth keys are set, so the flag applies to either protocol name.
        props.put("mail.smtp.auth", "" + prov.AUTH);
        props.put("mail.smtps.auth", "" + prov.AUTH);

        props.put("mail.smtp.port", SMTPPORT);

        // When TLS is false the starttls key is left absent rather than set to false.
        if (TLS)
        {
            props.put("mail.smtp.starttls.enable", "" + TLS);
        }
        if (SSL)
        {
            props.put("mail.smtp.ssl.enable", "true");
            // With socketFactory.fallback set to false below, a failed SSL connection is not
            // retried over a plain socket.
            props.put("mail.smtp.socketFactory.class", javax.net.ssl.SSLSocketFactory.class.getName());
        }
        // The socket factory port is set even when SSL is off.
        props.put("mail.smtp.socketFactory.port", SMTPPORT);
        props.put("mail.smtp.socketFactory.fallback", "false");

        // JavaMail expects millisecond values as strings; the defaults are 30000 to connect and
        // 20000 for socket reads.
        props.put("mail.smtp.connectiontimeout", "" + connectiontimeout);
        props.put("mail.smtp.timeout", "" + timeout);

        Authenticator auth = new SMTPAuthenticator(SMTPUSER, SMTPPWORD);
        // Session.getInstance creates a new session per message instead of sharing the default
        // session.
        Session session = Session.getInstance(props, auth);
        session.setDebug(false);

        // create a message
        MimeMessage msg = new MimeMessage(session);
        InternetAddress addressFrom = new InternetAddress(from);
        msg.setFrom(addressFrom);

        // to must be non-null; an empty array sets no TO recipients. A malformed address throws
        // AddressException, which is a MessagingException.
        InternetAddress[] addressTo = new InternetAddress[to.length];
        for (int i = 0; i < to.length; ++i)
        {
            addressTo[i] = new InternetAddress(to[i]);
        }
        msg.setRecipients(Message.RecipientType.TO, addressTo);

        if (cc != null)
        {
            InternetAddress[] addressTo1 = new InternetAddress[cc.length];
            for (int i = 0; i < cc.length; ++i)
            {
                addressTo1[i] = new InternetAddress(cc[i]);
            }
            msg.setRecipients(Message.RecipientType.CC, addressTo1);
        }

        // Reply-To is only set for a non-empty array; otherwise replies go to the From address.
        if (replyTov != null && replyTov.length > 0)
        {
            InternetAddress[] replyTo = new InternetAddress[replyTov.length];
            for (int i = 0; i < replyTov.length; ++i)
            {
                replyTo[i] = new InternetAddress(replyTov[i]);
            }
            msg.setReplyTo(replyTo);
        }

        if (encoding != null && !encoding.equals("ASCII"))
        {
            // The subject is encoded in the given charset, matching the body.
            msg.setSubject(sub, encoding);
        }
        else
        {
            msg.setSubject(sub);
        }
        return msg;
    }

    /**
     * Adds the custom properties to the destination properties, skipping null keys and values.
     *
     * @param props the destination properties.
     * @param customProperties the properties to add to props.
     */
    protected void addCustomProperties(Properties props, Properties customProperties)
    {
        // A null source adds nothing.
        if ((customProperties == null))
        {
            return;
        }
        Iterator it = customProperties.keySet().iterator();
        while (it.hasNext())
        {
            // Keys must be Strings, or this cast throws ClassCastException. getProperty returns
            // null for values that are not Strings, so those entries are skipped.
            String key = (String) it.next();
            if (key == null)
            {
                continue;
            }
            String value = customProperties.getProperty(key);
            if (value == null)
            {
                continue;
            }
            props.put(key, value);
        }
    }

    /**
     * SMTPAuthenticator Class
     */
    static class SMTPAuthenticator extends javax.mail.Authenticator
    {
        // The current authentication settings.
        String SMTP_AUTH_USER;
        String SMTP_AUTH_PWD;

        /**
         * SMTPAuthenticator
         *
         * @param user username
         * @param pwd password
         */
        public SMTPAuthenticator(String user, String pwd)
        {
            SMTP_AUTH_USER = user;
            SMTP_AUTH_PWD = pwd;
        }

        /**
         * get the password Credentials
         *
         * @return Password Authentication
         */
        public PasswordAuthentication getPasswordAuthentication()
        {
            // The same stored credentials are returned every time the session asks.
            String username = SMTP_AUTH_USER;
            String password = SMTP_AUTH_PWD;
            return new PasswordAuthentication(username, password);
        }
    }
}
