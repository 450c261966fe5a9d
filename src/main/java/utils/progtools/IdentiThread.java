package utils.progtools;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A thread with a unique number, added to its name, so threads of one kind can be told apart.
 */
public class IdentiThread extends Thread {
	private static final AtomicLong NEXT = new AtomicLong();
	public final long ident = NEXT.incrementAndGet();

	public IdentiThread() {
		super();
		setName(getName() + " #" + ident);
	}

	public IdentiThread(String name) {
		super(name);
		setName(name + " #" + ident);
	}

	public IdentiThread(ThreadGroup group, String name) {
		super(group, name);
		setName(name + " #" + ident);
	}
}
