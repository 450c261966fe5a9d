/*
 * A growable bit set packed eight bits per byte, with bit index % 8 of byte index / 8. set
 * enlarges the array when needed, get reads any bit past the end as false, and equals compares the
 * raw bytes.
 */
package utils.progtools.arrays;

import java.util.Arrays;

public class BitStore {
	private byte[] bytes = new byte[1];

	public BitStore() {

	}

	public BitStore(byte[] existingStore) {
		// The given array is used directly, so later changes made through either reference are
		// seen by both.
		this.bytes = existingStore;
	}


	public void set(int index, boolean value) {
		// Example: index 19 goes to byte 2 with mask 1 << 3 = 8. The array grows to exactly
		// byteIndex + 1 bytes, and a negative index throws.
		int byteIndex = index / 8;
		if (byteIndex >= bytes.length) {
			byte[] newBytes = new byte[byteIndex + 1];
			System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
			bytes = newBytes;

		}

		int offset = index % 8;
		int onIndex = 1 << offset;

		if (value) {
			bytes[byteIndex] = (byte) (bytes[byteIndex] | onIndex);
		} else {
			bytes[byteIndex] = (byte) (bytes[byteIndex] & (~ onIndex));
		}
	}

	/**
	 * An index past the stored bytes reads as false.
	 */
	public boolean get(int index) {
		int byteIndex = index / 8;
		if (byteIndex >= bytes.length) return false;
		return (bytes[byteIndex] & (1 << (index % 8))) != 0;
	}

	public void clear() {
		Arrays.fill(bytes, (byte) 0);
	}

	public byte[] getStore() {
		return bytes;
	}

	public void setStore(byte[] store) {
		this.bytes = store;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof BitStore) {
			// Because raw bytes are compared, a store grown by set(i, false) differs from a
			// shorter store holding the same set bits.
			return Arrays.equals(((BitStore)o).bytes, bytes);
		}
		return false;
	}

}
