package utils.radius;

import net.jradius.exception.RadiusException;
import net.jradius.packet.RadiusPacket;

/**
 * An authenticator that answers an Access-Challenge by asking a ChallengeHandler.
 */
public interface ChallengeCapable {

    /**
     * Updates request so that, sent again, it answers the challenge.
     */
    void processChallenge(RadiusPacket request, RadiusPacket challenge, ChallengeHandler handler) throws RadiusException;
}
