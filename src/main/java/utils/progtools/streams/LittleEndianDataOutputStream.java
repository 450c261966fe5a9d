package utils.progtools.streams;

import java.io.DataOutput;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
* A filter writes primitive data types in a "little endian" format
* (LSB at lowest index), compared to big endian
* (MSB at lowest index) written by java.io.DataOutputStream.
*/
public class LittleEndianDataOutputStream extends FilterOutputStream implements DataOutput {
    /** Keeps the count of written bytes */
    protected int mWritten;
    
    /** 
     * Creates a little endian output stream filtering <code>pStream</code>.
     * 
     * @param   pStream the stream to write to.
     */
    public LittleEndianDataOutputStream(OutputStream pStream) {
        super(pStream);
    }

    /** 
     * Writes a byte to the underlying output stream.
     * 
     * @param   pByte the byte.
     * @throws  java.io.IOException if an I/O error occurs.
     */
    public synchronized void write(int pByte) throws IOException {
        // Only the low 8 bits of pByte reach the stream.
        out.write(pByte);
        mWritten++;
    }

    /** 
     * Writes <code>pLength</code> bytes from <code>pBytes</code> starting at 
     * offset <code>pOffset</code> to the underlying output stream.
     * 
     * @param   pBytes an array containing the bytes to be written.
     * @param   pOffset the start offset.
     * @param   pLength the number of bytes to write.
     * @throws  java.io.IOException if an I/O error occurs.
     */
    public synchronized void write(byte[] pBytes, int pOffset, int pLength) throws IOException {
        // Forwards the whole range in one call instead of FilterOutputStream's byte-by-byte
        // default.
        out.write(pBytes, pOffset, pLength);
        mWritten += pLength;
    }

    /** 
     * Writes a boolean to the underlying output stream.
     * 
     * @param   pBoolean the boolean.
     * @throws  java.io.IOException if an I/O error occurs.
     */
    public void writeBoolean(boolean pBoolean) throws IOException {
        // One byte per boolean: 1 for true, 0 for false.
        if (pBoolean) {
            write(1);
        } else {
            write(0);
        }    
    }

    /** 
     * Writes a byte to the underlying output stream.
     * 
     * @param   pByte the byte.
     * @throws  java.io.IOException if an I/O error occurs.
     */
    public void writeByte(int pByte) throws IOException {
        write(pByte);
    }

    /** 
     * Writes a short to the underlying output stream.
     * 
     * @param   pShort the short.
     * @throws  java.io.IOException if an I/O error occurs.
     */
    public void writeShort(int pShort) throws IOException {
        // Low byte first: 0x1234 writes 0x34 then 0x12. Bits above 16 are dropped. Bytes go
        // straight to out, and the count is added once per value.
        out.write(pShort & 0xFF);
        out.write((pShort >>> 8) & 0xFF);
        mWritten += 2;
    }

    /** 
     * Writes a char to the underlying output stream.
     * 
     * @param   pChar the char.
     * @throws  java.io.IOException if an I/O error occurs.
     */
    public void writeChar(int pChar) throws IOException {
        // Same layout as writeShort: 'A' (0x0041) writes 0x41 then 0x00.
        out.write(pChar & 0xFF);
        out.write((pChar >>> 8) & 0xFF);
        mWritten += 2;    
    }

    /** 
     * Writes an int to the underlying output stream.
     * 
     * @param   pInt the int.
     * @throws  java.io.IOException if an I/O error occurs.
     */
    public void writeInt(int pInt) throws IOException {
        // Low byte first: 0x12345678 writes 78 56 34 12.
        out.write(pInt & 0xFF);
        out.write((pInt >>> 8) & 0xFF);
        out.write((pInt >>> 16) & 0xFF);
        out.write((pInt >>> 24) & 0xFF);
        mWritten += 4;    
    }

    /** 
     * Writes a long to the underlying output stream.
     * 
     * @param   pLong the long.
     * @throws  java.io.IOException if an I/O error occurs.
     */
    public void writeLong(long pLong) throws IOException {
        // Each shift happens on the long before the cast, so all eight bytes are taken from the
        // full 64 bits, low byte first.
        out.write((int)pLong & 0xFF);
        out.write((int)(pLong >>> 8) & 0xFF);
        out.write((int)(pLong >>> 16) & 0xFF);
        out.write((int)(pLong >>> 24) & 0xFF);
        out.write((int)(pLong >>> 32) & 0xFF);
        out.write((int)(pLong >>> 40) & 0xFF);
        out.write((int)(pLong >>> 48) & 0xFF);
        out.write((int)(pLong >>> 56) & 0xFF);
        mWritten += 8;    
    }

    /** 
     * Writes a float to the underlying output stream.
     * 
     * @param   f the float.
     * @throws  java.io.IOException if an I/O error occurs.
     */
    public final void writeFloat(float f) throws IOException {
        // floatToIntBits writes the IEEE 754 bits and folds every NaN into one canonical NaN.
        writeInt(Float.floatToIntBits(f));
    }

    /** 
     * Writes a double to the underlying output stream.
     * 
     * @param   d the double.
     * @throws  java.io.IOException if an I/O error occurs.
     */
    public final void writeDouble(double d) throws IOException {
		writeLong(Double.doubleToLongBits(d));
    }

    /** 
     * Writes a String to the underlying output stream.
     * 
     * @param   pString the String.
     * @throws  java.io.IOException if an I/O error occurs.
     */
    public void writeBytes(String pString) throws IOException {
        int length = pString.length();
        for (int i = 0; i < length; i++) {
            writeByte((byte) pString.charAt(i));
        }    
    }

    /** 
     * Writes a String to the underlying output stream.
     * 
     * @param   pString the String.
     * @throws  java.io.IOException if an I/O error occurs.
     */
    public void writeChars(String pString) throws IOException {
        int length = pString.length();
        for (int i = 0; i < length; i++) {
            // Two bytes per UTF-16 unit, low byte first; a surrogate pair goes out as two chars.
            writeChar((int) pString.charAt(i));
        }    
    }

    /** 
     * Not implemented.
     *
     * @param   pString the string.
     * @throws  java.lang.UnsupportedOperationException.
     */
    public void writeUTF(String pString) throws IOException {
        // Always throws, so callers need writeBytes or writeChars for strings.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the number of written bytes.
     * 
     * @return the number of bytes written to the output stream.
     */
    public int size() {
        // The count is an int and wraps after Integer.MAX_VALUE bytes.
        return mWritten;
    }
}
