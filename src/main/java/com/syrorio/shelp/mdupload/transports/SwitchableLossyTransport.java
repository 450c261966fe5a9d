/*
 * Delegates every LossyTransport call to either a main or an alternative transport. useAltFor
 * switches to the alternative until a deadline, and checkReset falls back to main at the start of
 * most calls once that deadline has passed.
 */
package com.syrorio.shelp.mdupload.transports;

import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.MessageTooLargeException;

import valriza.message.Message;

import utils.progtools.clock.TimingClock;

public class SwitchableLossyTransport implements LossyTransport
{
    LossyTransport main;
    LossyTransport alt;
    LossyTransport current;

    /**
     * Clock time in ms at which the alternative stops being used; at 0, the first checkReset
     * selects main.
     */
    long useAltUntil;

    public static boolean trySwitchAlt(LossyTransport check, long ms)
    {
        if(check instanceof SwitchableLossyTransport)
        {
            SwitchableLossyTransport swt = (SwitchableLossyTransport) check;
            swt.useAltFor(ms);
            return true;
        } else {
            return false;
        }
    }

    public static boolean isUsingAlt(LossyTransport check)
    {
        if(check instanceof SwitchableLossyTransport)
        {
            SwitchableLossyTransport swt = (SwitchableLossyTransport) check;
            // Compares references as set by the last useAltFor or checkReset, without checking the
            // deadline first.
            return swt.current==swt.alt;
        } else {
            return false;
        }
    }

    public void useAltFor(long ms)
    {
        // For example, ms=5000 at time 1000 keeps alt in use until the clock passes 6000.
        useAltUntil=TimingClock.currentTimeMillis()+ms;
        current=alt;
    }

    private void checkReset()
    {
        // Strictly greater, so at exactly useAltUntil the alternative is still in use.
        if(TimingClock.currentTimeMillis()>useAltUntil)
            current=main;
    }

    @Override public boolean providesGuaranteedDelivery()
    {
        checkReset();
        return current.providesGuaranteedDelivery();
    }

    @Override public void sendMessage(LossyClient client, Message message) throws MessageTooLargeException
    {
        checkReset();
        current.sendMessage(client, message);
    }

    @Override public String getUnderlyingProtocolDescription()
    {
        checkReset();
        return current.getUnderlyingProtocolDescription();
    }

    @Override public String getNetworkLinkID()
    {
        return current.getNetworkLinkID();
    }
}
