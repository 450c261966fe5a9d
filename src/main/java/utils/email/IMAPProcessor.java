package utils.email;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Handles each message that IMAPUtil.searchAndProcessMessages finds matching.
 */
public interface IMAPProcessor {

    void process(Message msg) throws MessagingException;
}
