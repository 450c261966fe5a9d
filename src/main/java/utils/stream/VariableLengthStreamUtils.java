package utils.stream;

import java.io.IOException;
import java.io.OutputStream;

public class VariableLengthStreamUtils extends valriza.stream.VariableLengthStreamUtils {
	
	/**
	 * Relies on there being exactly 8 booleans passed in
	 * @param out
	 * @param bools
	 * @throws IOException
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public static void writeMasked(OutputStream out, boolean[] bools) throws IOException, ArrayIndexOutOfBoundsException {
		// bools[0] is the lowest bit: {true,false,true,false,false,false,false,false} writes
		// 0b00000101, which is 5.
		if (bools.length!=8)
			throw new ArrayIndexOutOfBoundsException("bools must be exactly 8 long");
		byte temp = 0;
		if (bools[0]) temp^=0b00000001;
		if (bools[1]) temp^=0b00000010;
		if (bools[2]) temp^=0b00000100;
		if (bools[3]) temp^=0b00001000;
		if (bools[4]) temp^=0b00010000;
		if (bools[5]) temp^=0b00100000;
		if (bools[6]) temp^=0b01000000;
		if (bools[7]) temp^=0b10000000;
		// When bools[7] is set, temp is negative; write(int) keeps only the low 8 bits, so the
		// byte is still right.
		out.write(temp);
	}
}
