package utils.progtools.buffers;

/**
 * A fixed-size ring of bytes. When a push does not fit: with blockWhenFull it waits for pops to
 * make room, with failWhenFull it throws, otherwise the oldest bytes are overwritten.
 */
public class CircularByteBuffer {
	private final byte[] data;
	private final boolean blockWhenFull;
	private final boolean failWhenFull;
	private int start = 0;
	private int size = 0;

	public CircularByteBuffer(int capacity, boolean blockWhenFull, boolean failWhenFull) {
		this.data = new byte[capacity];
		this.blockWhenFull = blockWhenFull;
		this.failWhenFull = failWhenFull;
	}

	public synchronized int size() {
		return size;
	}

	public synchronized void push(byte[] b, int off, int len) throws InterruptedException {
		for (int i = 0; i < len; i++) {
			if (size == data.length) {
				if (failWhenFull) throw new IllegalStateException("CircularByteBuffer is full");
				if (blockWhenFull) {
					while (size == data.length) wait();
				} else {
					start = (start + 1) % data.length;
					size--;
				}
			}
			data[(start + size) % data.length] = b[off + i];
			size++;
		}
	}

	/** Takes the oldest dest.length bytes, or as many as there are; gives the count taken. */
	public synchronized int pop(byte[] dest) {
		int n = Math.min(dest.length, size);
		for (int i = 0; i < n; i++) dest[i] = data[(start + i) % data.length];
		start = (start + n) % data.length;
		size -= n;
		notifyAll();
		return n;
	}
}
