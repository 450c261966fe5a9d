/*
 * Adds an active flag and a list of logging targets to a resource container's binary form, written
 * after the parent's fields. Writer and reader mirror each other: flag, target count, then one
 * nested message per target. An empty nested message stands for a null target.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.common.Language;

import utils.loggingframework.targets.AbstractTarget;
import valriza.message.Message;

public abstract class ActionableResourceContainer extends ResourceContainer {

    /**
     * Stays null until fromMessage runs; a null array is written as a count of 0.
     */
    protected AbstractTarget[] targets = null;
    protected boolean isActive = true;

    @Override
    public void toMessage(Message m) {
        super.toMessage(m);
        m.append(isActive());

        if (targets == null) {
            // Zero targets; the reader then builds an empty array rather than null.
            m.append(0);
        } else {
            m.append(targets.length);
            for (int i = 0; i < targets.length; i++) {
                Message targetMsg = new Message();
                if (targets[i] != null) {
                    targets[i].toMessage(targetMsg);
                }
                // A null target is sent as an empty nested message, which fromMessage turns back
                // into null.
                m.append(targetMsg);
            }
        }
    }

    @Override
    public void fromMessage(byte version, Message m) {
        super.fromMessage(version, m);
        this.setActive(m.getNextBoolean());

        int count = m.getNextInt();
        // Rejects a negative count or one larger than the message length before the array is
        // allocated, with an IllegalArgumentException.
        if (count < 0 || count > m.length()) {
            throw new IllegalArgumentException("Invalid target count: " + count);
        }
        targets = new AbstractTarget[count];

        for (int i = 0; i < targets.length; i++) {
            Message msg = m.getNextMessage();
            // A zero-length nested message is read back as a null target.
            if (msg.length() == 0) {
                targets[i] = null;
            } else {
                targets[i] = AbstractTarget.loadFromMessage(msg, Language.DEFLANG);
            }
        }
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }
}
