package utils.radius;

import java.io.IOException;

/**
 * Asks the person logging in to answer a RADIUS challenge, e.g. for a one-time code.
 */
public interface ChallengeHandler {

    /**
     * @param message the server's prompt (its Reply-Message)
     * @return the answer to send back
     */
    String getChallengeResponse(String message) throws IOException;
}
