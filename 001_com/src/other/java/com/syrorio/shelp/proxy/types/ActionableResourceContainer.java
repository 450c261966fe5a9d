/*
 * Adds an active flag and two arrays of logging targets, trigger and reset, to a resource
 * container's message form. toMessage writes the base fields, the flag and the trigger targets;
 * reset targets are serialised separately through toMessageAppend and read back by
 * fromMessageAppend. Each target is a nested message, and an empty nested message stands for a
 * null entry in both directions.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialisationMetadata;

import valriza.message.Message;

import utils.loggingframework.targets.AbstractTarget;

public abstract class ActionableResourceContainer extends ResourceContainer
{
	protected AbstractTarget triggerTargets[] = null;
	protected AbstractTarget resetTargets[] = null;

	protected boolean isActive = true; 
	
	public void toMessage(Message m, ResourceSerialisationMetadata metadata)
	{
		super.toMessage(m, metadata);

		m.append(isActive());

		// A null array is written as count 0, so after a round trip it comes back as an empty
		// array rather than null.
		if (triggerTargets == null)
			m.append((int)0);
		else
		{
			m.append(triggerTargets.length);
			for (AbstractTarget target : triggerTargets)
			{
				Message targetMessage = new Message();

				if (target != null)
					target.toMessage(targetMessage);

				m.append(targetMessage);
			}
		}
	}

	protected Message toMessageAppend()
	{
		Message m = new Message();
		if (resetTargets == null)
			m.append((int)0);
		else
		{
			m.append(resetTargets.length);
			for (AbstractTarget target : resetTargets)
			{
				Message targetMessage = new Message();

				if (target != null)
					target.toMessage(targetMessage);

				m.append(targetMessage);
			}
		}
		return m;
	}

	protected void fromMessageAppend(Message m)
	{
		// Set reset targets
		int resetCount = checkedCount(m.getNextInt(), m);
		// A count of zero gives an empty array, not null.
		resetTargets = new AbstractTarget[resetCount];
		for (int i = 0; i < resetCount; i++)
		{
			Message resetMessage = m.getNextMessage();
			if (resetMessage.length() == 0)
				resetTargets[i] = null;
			else
				resetTargets[i] = AbstractTarget.loadFromMessage(resetMessage, Language.getBundle());
		}
	}

	public void fromMessage(byte version, Message m)
	{
		super.fromMessage(version, m);

		setActive(m.getNextBoolean());

		// Up to version 12, a LocatedAlert with exactly two targets is split: the first becomes
		// the only trigger target and the second the only reset target; every other case loads all
		// targets as triggers.
		if (version <= 12)
		{
			// Get candidate trigger targets
			int targetCount = checkedCount(m.getNextInt(), m);

			if (this instanceof LocatedAlert && targetCount == 2)
			{
				// Older located alerts stored the trigger and reset targets together
				triggerTargets = new AbstractTarget[1];

				Message targetMessage = m.getNextMessage();
				if (targetMessage.length() == 0)
					triggerTargets[0] = null;
				else
					triggerTargets[0] = AbstractTarget.loadFromMessage(targetMessage, Language.getBundle());

				// Get candidate reset targets
				resetTargets = new AbstractTarget[1];

				targetMessage = m.getNextMessage();
				if (targetMessage.length() == 0)
					resetTargets[0] = null;
				else
					resetTargets[0] = AbstractTarget.loadFromMessage(targetMessage, Language.getBundle());
			}
			else
			{
				// Get candidate trigger targets
				triggerTargets = new AbstractTarget[targetCount];
				for (int i = 0; i < targetCount; i++)
				{
					Message targetMessage = m.getNextMessage();
					if (targetMessage.length() == 0)
						triggerTargets[i] = null;
					else
						triggerTargets[i] = AbstractTarget.loadFromMessage(targetMessage, Language.getBundle());
				}
			}
		}
		else
		{
			// Get candidate trigger targets
			int targetCount = checkedCount(m.getNextInt(), m);
			
			triggerTargets = new AbstractTarget[targetCount];
			for (int i = 0; i < targetCount; i++)
			{
				Message targetMessage = m.getNextMessage();
				if (targetMessage.length() == 0)
					triggerTargets[i] = null;
				else
					triggerTargets[i] = AbstractTarget.loadFromMessage(targetMessage, Language.getBundle());
			}
		}
	}

	/**
	 * Rejects a negative count, or one larger than the message length, with
	 * IllegalArgumentException before any array is sized from it.
	 */
	private static int checkedCount(int count, Message m)
	{
		if (count < 0 || count > m.length())
			throw new IllegalArgumentException("Invalid target count: " + count);
		return count;
	}

	public boolean isActive()
	{
		return isActive;
	}

	public void setActive(boolean isActive)
	{
		this.isActive = isActive;
	}
}
