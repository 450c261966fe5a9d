package utils.message.mappedfile;

import valriza.message.Message;

/**
 * Receives what arrives over an MFMessageHandler's channel.
 */
public interface MessageHandler {

	void handleMessage(Message m);

	/**
	 * The channel has closed; no more messages follow.
	 */
	void closed();

}
