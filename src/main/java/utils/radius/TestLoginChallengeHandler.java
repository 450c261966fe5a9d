package utils.radius;

import java.io.IOException;

/**
 * Marks a test login: a challenge from the server already proves that the server accepted the
 * credentials, so nobody is asked.
 */
public class TestLoginChallengeHandler implements ChallengeHandler {

    public static final TestLoginChallengeHandler INSTANCE = new TestLoginChallengeHandler();

    private TestLoginChallengeHandler() {
    }

    @Override
    public String getChallengeResponse(String message) throws IOException {
        throw new IOException("A test login answers no challenge");
    }
}
