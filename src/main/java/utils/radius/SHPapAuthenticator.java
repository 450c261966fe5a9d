package utils.radius;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import net.jradius.client.auth.PAPAuthenticator;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.exception.RadiusException;
import net.jradius.packet.RadiusPacket;

/**
 * PAP that answers challenges (e.g. one-time codes): the answer is sent as the new password,
 * together with the challenge's State.
 */
public class SHPapAuthenticator extends PAPAuthenticator implements ChallengeCapable {

    @Override
    public void processChallenge(RadiusPacket request, RadiusPacket challenge, ChallengeHandler handler) throws RadiusException {
        if (handler == null) throw new RadiusException("The server asked a challenge that cannot be answered");
        try {
            super.processChallenge(request, challenge);
            Object prompt = challenge.getAttributeValue("Reply-Message");
            String response = handler.getChallengeResponse(prompt == null ? "" : prompt.toString());
            setPassword(new Attr_UserPassword(response));
            processRequest(request);
        } catch (IOException | NoSuchAlgorithmException x) {
            throw new RadiusException(x.toString());
        }
    }
}
