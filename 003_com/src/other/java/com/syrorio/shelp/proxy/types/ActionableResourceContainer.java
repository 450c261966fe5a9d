/*
 * Extends a resource container with an active flag and two lists of logging targets, trigger and
 * reset, and carries them in Message form. Trigger targets travel through toMessage and
 * fromMessage after the base container's fields. Reset targets travel separately through
 * toMessageAppend and fromMessageAppend, which have to be used as a pair. Each list is a count
 * followed by one nested message per target, with an empty nested message standing for a null
 * entry. fromMessage also reads the format of version 12 and earlier, where a LocatedAlert kept
 * its reset target in the trigger list.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.common.Language;

import utils.loggingframework.targets.AbstractTarget;
import utils.message.Message;

public abstract class ActionableResourceContainer extends ResourceContainer {

    protected AbstractTarget[] triggerTargets = null;
    protected AbstractTarget[] resetTargets = null;
    protected boolean isActive = true;

    @Override
    public void toMessage(Message m) {
        super.toMessage(m);
        m.append(isActive());
        if (this.triggerTargets == null) {
            // A null array is written as count 0, so it reads back as an empty array rather than
            // null.
            m.append(0);
        } else {
            m.append(this.triggerTargets.length);
            for (AbstractTarget triggerTarget : this.triggerTargets) {
                Message targetMessage = new Message();
                // A null target is sent as an empty nested message, which the readers turn back
                // into null.
                if (triggerTarget != null) {
                    triggerTarget.toMessage(targetMessage);
                }
                m.append(targetMessage);
            }
        }
    }

    /**
     * Builds the reset list in the same layout as the trigger list; the caller decides where the
     * returned message goes.
     */
    protected Message toMessageAppend() {
        Message m = new Message();
        if (this.resetTargets == null) {
            m.append(0);
        } else {
            m.append(this.resetTargets.length);
            for (AbstractTarget resetTarget : this.resetTargets) {
                Message targetMessage = new Message();
                if (resetTarget != null) {
                    resetTarget.toMessage(targetMessage);
                }
                m.append(targetMessage);
            }
        }
        return m;
    }

    private static int readTargetCount(Message m) {
        int count = m.getNextInt();
        // every target occupies at least one entry of the message
        if (count < 0 || count > m.length()) {
            // For example, a count of 5 in a message of length 3 throws before any array is
            // allocated.
            throw new IllegalArgumentException("Invalid target count: " + count);
        }
        return count;
    }

    protected void fromMessageAppend(Message m) {
        int resetCount = readTargetCount(m);
        this.resetTargets = new AbstractTarget[resetCount];
        for (int i = 0; i < resetCount; i++) {
            Message resetMessage = m.getNextMessage();
            if (resetMessage.length() == 0) {
                this.resetTargets[i] = null;
            } else {
                this.resetTargets[i] = AbstractTarget.loadFromMessage(resetMessage, Language.DEFLANG);
            }
        }
    }

    public void fromMessage(byte version, Message m) {
        super.fromMessage(version, m);
        setActive(m.getNextBoolean());
        // Version 12 and earlier carried every target in this one list.
        if (version <= 12) {
            int targetCount = readTargetCount(m);
            // Only a LocatedAlert with exactly two entries is split into trigger and reset. Any
            // other count is read entirely as triggers, and resetTargets keeps its previous value.
            if ((this instanceof LocatedAlert) && (targetCount == 2)) {
                // older LocatedAlert format: one trigger target followed by one reset target
                triggerTargets = new AbstractTarget[1];
                Message targetMessage = m.getNextMessage();
                if (targetMessage.length() == 0) {
                    triggerTargets[0] = null;
                } else {
                    triggerTargets[0] = AbstractTarget.loadFromMessage(targetMessage, Language.DEFLANG);
                }
                resetTargets = new AbstractTarget[1];
                targetMessage = m.getNextMessage();
                if (targetMessage.length() == 0) {
                    resetTargets[0] = null;
                } else {
                    resetTargets[0] = AbstractTarget.loadFromMessage(targetMessage, Language.DEFLANG);
                }
            } else {
                triggerTargets = new AbstractTarget[targetCount];
                for (int i = 0; i < targetCount; i++) {
                    Message targetMessage = m.getNextMessage();
                    if (targetMessage.length() == 0) {
                        triggerTargets[i] = null;
                    } else {
                        triggerTargets[i] = AbstractTarget.loadFromMessage(targetMessage, Language.DEFLANG);
                    }
                }
            }
        } else {
            // Later versions carry only trigger targets here; reset targets arrive through
            // fromMessageAppend.
            int targetCount = readTargetCount(m);
            triggerTargets = new AbstractTarget[targetCount];
            for (int i = 0; i < targetCount; i++) {
                Message targetMessage = m.getNextMessage();
                if (targetMessage.length() == 0) {
                    triggerTargets[i] = null;
                } else {
                    triggerTargets[i] = AbstractTarget.loadFromMessage(targetMessage, Language.DEFLANG);
                }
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
