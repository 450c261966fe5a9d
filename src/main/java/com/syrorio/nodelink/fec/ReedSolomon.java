package com.syrorio.nodelink.fec;

/**
 * Reed-Solomon erasure code over GF(2^8): from dataShards equal-length shards it makes
 * parityShards more, and any dataShards of all of them give back the rest. The coding matrix is
 * a Vandermonde matrix made systematic (its top rows are the identity), so data shards are sent
 * as they are.
 */
public class ReedSolomon {

	private static final int[] EXP = new int[512];
	private static final int[] LOG = new int[256];

	static {
		int x = 1;
		for (int i = 0; i < 255; i++) {
			EXP[i] = x;
			LOG[x] = i;
			x <<= 1;
			if (x >= 256) {
				x ^= 0x11d;
			}
		}
		for (int i = 255; i < 512; i++) {
			EXP[i] = EXP[i - 255];
		}
	}

	private static int mul(int a, int b) {
		return (a == 0 || b == 0) ? 0 : EXP[LOG[a] + LOG[b]];
	}

	private static int div(int a, int b) {
		return a == 0 ? 0 : EXP[LOG[a] + 255 - LOG[b]];
	}

	private final int dataShards;
	private final int parityShards;
	private final byte[][] matrix; // (data + parity) x data

	private ReedSolomon(int dataShards, int parityShards, byte[][] matrix) {
		this.dataShards = dataShards;
		this.parityShards = parityShards;
		this.matrix = matrix;
	}

	public static ReedSolomon create(int dataShards, int parityShards) {
		int total = dataShards + parityShards;
		if (dataShards <= 0 || parityShards < 0 || total > 256) {
			throw new IllegalArgumentException("Bad shard counts " + dataShards + "+" + parityShards);
		}
		byte[][] vandermonde = new byte[total][dataShards];
		for (int r = 0; r < total; r++) {
			for (int c = 0; c < dataShards; c++) {
				int v = 1;
				for (int k = 0; k < c; k++) {
					v = mul(v, r);
				}
				vandermonde[r][c] = (byte) v;
			}
		}
		byte[][] top = new byte[dataShards][];
		System.arraycopy(vandermonde, 0, top, 0, dataShards);
		return new ReedSolomon(dataShards, parityShards, times(vandermonde, invert(top)));
	}

	/**
	 * Another coder for the same counts; the coding matrix is shared, as it never changes.
	 */
	public static ReedSolomon createClone(ReedSolomon rs) {
		return new ReedSolomon(rs.dataShards, rs.parityShards, rs.matrix);
	}

	/**
	 * Fills the parity shards (after the data shards in shards) from the data shards, over
	 * byteCount bytes from offset.
	 */
	public void encodeParity(byte[][] shards, int offset, int byteCount) {
		byte[][] rows = new byte[parityShards][];
		byte[][] outputs = new byte[parityShards][];
		for (int i = 0; i < parityShards; i++) {
			rows[i] = matrix[dataShards + i];
			outputs[i] = shards[dataShards + i];
		}
		code(rows, shards, outputs, offset, byteCount);
	}

	/**
	 * Rebuilds the shards not present (all shards have their full length) from dataShards of
	 * those present.
	 */
	public void decodeMissing(byte[][] shards, boolean[] shardPresent, int offset, int byteCount) {
		int present = 0;
		for (boolean p : shardPresent) {
			present += p ? 1 : 0;
		}
		if (present == shards.length) {
			return;
		}
		if (present < dataShards) {
			throw new IllegalArgumentException("Not enough shards present");
		}
		byte[][] sub = new byte[dataShards][];
		byte[][] subShards = new byte[dataShards][];
		for (int i = 0, n = 0; i < shards.length && n < dataShards; i++) {
			if (shardPresent[i]) {
				sub[n] = matrix[i];
				subShards[n++] = shards[i];
			}
		}
		byte[][] decode = invert(sub);
		int missing = 0;
		byte[][] rows = new byte[dataShards][];
		byte[][] outputs = new byte[dataShards][];
		for (int i = 0; i < dataShards; i++) {
			if (!shardPresent[i]) {
				rows[missing] = decode[i];
				outputs[missing++] = shards[i];
			}
		}
		code(java.util.Arrays.copyOf(rows, missing), subShards, java.util.Arrays.copyOf(outputs, missing), offset, byteCount);
		missing = 0;
		rows = new byte[parityShards][];
		outputs = new byte[parityShards][];
		for (int i = dataShards; i < shards.length; i++) {
			if (!shardPresent[i]) {
				rows[missing] = matrix[i];
				outputs[missing++] = shards[i];
			}
		}
		code(java.util.Arrays.copyOf(rows, missing), shards, java.util.Arrays.copyOf(outputs, missing), offset, byteCount);
	}

	// outputs[i] = sum over c of rows[i][c] * inputs[c]
	private void code(byte[][] rows, byte[][] inputs, byte[][] outputs, int offset, int byteCount) {
		for (int i = 0; i < outputs.length; i++) {
			byte[] out = outputs[i];
			for (int b = offset; b < offset + byteCount; b++) {
				int v = 0;
				for (int c = 0; c < dataShards; c++) {
					v ^= mul(rows[i][c] & 0xff, inputs[c][b] & 0xff);
				}
				out[b] = (byte) v;
			}
		}
	}

	private static byte[][] times(byte[][] a, byte[][] b) {
		byte[][] r = new byte[a.length][b[0].length];
		for (int i = 0; i < a.length; i++) {
			for (int j = 0; j < b[0].length; j++) {
				int v = 0;
				for (int k = 0; k < b.length; k++) {
					v ^= mul(a[i][k] & 0xff, b[k][j] & 0xff);
				}
				r[i][j] = (byte) v;
			}
		}
		return r;
	}

	// Gauss-Jordan inverse of a square matrix
	private static byte[][] invert(byte[][] m) {
		int n = m.length;
		int[][] w = new int[n][2 * n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				w[i][j] = m[i][j] & 0xff;
			}
			w[i][n + i] = 1;
		}
		for (int col = 0; col < n; col++) {
			int pivot = col;
			while (pivot < n && w[pivot][col] == 0) {
				pivot++;
			}
			if (pivot == n) {
				throw new IllegalArgumentException("Matrix is singular");
			}
			int[] t = w[col];
			w[col] = w[pivot];
			w[pivot] = t;
			int scale = w[col][col];
			for (int j = 0; j < 2 * n; j++) {
				w[col][j] = div(w[col][j], scale);
			}
			for (int i = 0; i < n; i++) {
				if (i != col && w[i][col] != 0) {
					int f = w[i][col];
					for (int j = 0; j < 2 * n; j++) {
						w[i][j] ^= mul(f, w[col][j]);
					}
				}
			}
		}
		byte[][] inv = new byte[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				inv[i][j] = (byte) w[i][n + j];
			}
		}
		return inv;
	}
}
