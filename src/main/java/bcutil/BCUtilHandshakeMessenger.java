package bcutil;

import java.io.IOException;

/**
 * Carries BCUtil handshake turns over a transport that is not a plain stream pair. The handshake
 * writes to and reads from the streams it was given; these calls move the bytes between turns.
 */
public interface BCUtilHandshakeMessenger {

    /** Client: send what the handshake wrote since the last turn, and make the reply readable. */
    void clientSendAndReceive() throws IOException;

    /** Server: wait until the client's next turn is readable. */
    void serverReceive() throws IOException;

    /** Server: the answer to the client's turn has been written and may be sent. */
    void serverRespond();
}
