/*
 * Sends replies back through a UDPResponder to the peer identified by uid. Replies are framed as
 * type 3002000, which is the type UdpClientLossyTransport.handleMessage treats as a response. The
 * 512-byte limit matches the client side.
 */
package com.syrorio.shelp.mdupload.transports;

import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.MessageTooLargeException;

import valriza.message.Message;
import utils.message.MessageUtils;

import utils.udp.bidirectional.UDPResponder;

public class UdpResponderLossyTransport implements LossyTransport
{
    final UDPResponder responder;
    final Object uid;

    String networkID;

    public UdpResponderLossyTransport(UDPResponder responder, Object uid)
    {
        this.responder = responder;
        this.uid = uid;
    }

    @Override public String toString()
    {
        return "UDPResponder["+uid+"]";
    }

    @Override public boolean providesGuaranteedDelivery()
    {
        return false;
    }

    @Override public void sendMessage(LossyClient client, Message message) throws MessageTooLargeException
    {
        // responses are wrapped in a 3002000 frame
        Message res = new Message(3002000);
        // The size is checked on the framed bytes, so the wrapper counts toward the 512-byte
        // limit.
        res.append(message);
        byte[] dat = MessageUtils.messageToBytes(res);
        if(dat.length>512 && message.getType()!=LossyClient.LOSSY_GUARANTEED_MESSAGE_PART_X) throw new MessageTooLargeException(dat.length);
        try
        {
            responder.send(dat, uid);
        }
        catch(Exception x)
        {
            // Send failures are swallowed, and their stack trace is printed only while the
            // responder is still open.
            if(!responder.isClosed()) x.printStackTrace();
        }
    }

    @Override public String getUnderlyingProtocolDescription()
    {
        return "UDP";
    }

    @Override public String getNetworkLinkID()
    {
        // Host and port for uid are looked up once and cached for later calls.
        if(networkID==null) networkID="udp:"+responder.getHostFor(uid)+":"+responder.getPortFor(uid);
        return networkID;
    }
}
