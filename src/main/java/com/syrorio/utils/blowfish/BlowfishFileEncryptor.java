package com.syrorio.utils.blowfish;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Command line tool that uses the blowfish encryption algorithm to encrypt any file.<br>
 * Usage: BlowfishFileEncryptor [-d] <key> <file><br>
 * To decrypt data, use the -d argument.
 */
public class BlowfishFileEncryptor {

    /**
     * Removes an argument from an array of Strings.
     */
    private static String[] cutArg(String[] args, int a) {
        // Returns a copy of args without index a and keeps the order; a must be a valid index
        // because the result is one shorter. For ["-nv","k","f"] and a=0 the result is ["k","f"].
        String[] newargs = new String[args.length - 1];
        for(int i=0;i<args.length;i++) {
            if(i == a)
                continue;
            else if(i < a)
                newargs[i] = args[i];
            else if(i > a)
                newargs[i-1] = args[i];
        }
        return newargs;
    }

    public static void main(String args[]) {  
        // The cipher's self test runs before any file is opened, so on failure nothing is read or
        // written.
        Blowfish bf = new Blowfish();
        if(!bf.test()) {
            System.out.println("error, test failed");
            return;
        }
        System.out.println("blowfish encryption working ok :)");
        // usage stays true unless one of the two modes matches, so any other argument shape prints
        // the help text at the end.
        boolean usage = true;
        boolean verify = true;
        // -nv may appear anywhere and in any case; it is removed so the remaining positions are
        // [-d] key file.
        for(int i=0;i<args.length;i++) {
            if(args[i].equalsIgnoreCase("-nv")) {
                args = cutArg(args,i);
                verify = false;
            }
        }
        if(args.length > 1) {
            // Decryption needs -d plus key and file; "-d" with only one more argument matches
            // neither branch and falls through to the usage text.
            if(args[0].equals("-d") && args.length > 2) {
                usage = false;
                try {
                    String key = args[1];
                    String filename = args[2];
                    FileInputStream fin = new FileInputStream(filename);
                    // The extension is searched in a lowercased copy, so ".FISH" also matches, and
                    // the index found there cuts the original name: "notes.txt.fish" becomes
                    // "notes.txt".
                    int n = filename.toLowerCase().lastIndexOf(".fish");
                    // Without the extension the program ends with status 0 and writes nothing.
                    if(n == -1) {
                        System.out.println("The file does not have a .fish extenstion");
                        System.exit(0);
                    }
                    filename = filename.substring(0,n);
                    FileOutputStream fout = new FileOutputStream(filename);
                    BufferedInputStream bin = new BufferedInputStream(fin);
                    BufferedOutputStream bout = new BufferedOutputStream(fout);
                    DataInputStream din = new DataInputStream(bin);
                    DataOutputStream dout = new DataOutputStream(bout);
                    bf.init(key);
                    // The first four bytes hold the plaintext length written at encryption time;
                    // passThrough uses it to trim the padded last block.
                    int size = din.readInt();
                    System.out.println("Decrypting...");
                    passThrough(bf,size,din, dout,false);
                } catch (Exception e) {
                    // Decryption errors print a stack trace and return, while encryption errors
                    // below exit with status -1.
                    e.printStackTrace();
                    return;
                }
            } else if(!args[0].equals("-d")) {
                usage = false;
                try {
                    String key = args[0];
                    String filename = args[1];
                    FileInputStream fin = new FileInputStream(filename);
                    // The output name is the input name with ".fish" appended; an existing file of
                    // that name is overwritten.
                    FileOutputStream fout = new FileOutputStream(filename+".fish");
                    BufferedInputStream bin = new BufferedInputStream(fin);
                    BufferedOutputStream bout = new BufferedOutputStream(fout);
                    DataInputStream din = new DataInputStream(bin);
                    DataOutputStream dout = new DataOutputStream(bout);
                    bf.init(key);
                    // The header length comes from available() on the freshly opened input, taken
                    // before any byte is consumed.
                    int size = fin.available();
                    dout.writeInt(size);
                    System.out.println("Encrypting...");
                    passThrough(bf,size,din,dout,true);
                    if(verify) {
                        // The temporary name is the current time in milliseconds; while that file
                        // exists, a counter suffix is tried instead, and the file is removed when
                        // the JVM exits.
                        File tmpout = new File(System.currentTimeMillis()+".temporary");
                        int n = 0;
                        while(tmpout.exists()) {
                            n++;
                            tmpout = new File(System.currentTimeMillis()+".temporary_"+n);
                        }
                        tmpout.deleteOnExit();
                        fin = new FileInputStream(filename+".fish");
                        fout = new FileOutputStream(tmpout);
                        bin = new BufferedInputStream(fin);
                        bout = new BufferedOutputStream(fout);
                        din = new DataInputStream(bin);
                        dout = new DataOutputStream(bout);
                        // bf is initialised again with the same key before the .fish file just
                        // written is decrypted into the temporary file.
                        key = args[0];
                        bf.init(key);
                        // size now comes from the header just written, and it also scales the
                        // percentages shown by verify.
                        size = din.readInt();
                        System.out.println("Verifying (Decrypting)...");
                        passThrough(bf,size,din,dout,false);
                        fin.close();
                        fout.close();
                        FileInputStream originalIn = new FileInputStream(filename);
                        FileInputStream decryptedIn = new FileInputStream(tmpout);
                        System.out.println("Verifying (Comparing)...");
                        // verify throws IOException on the first difference, which the catch below
                        // reports before exiting with -1.
                        verify(originalIn, decryptedIn, size);
                        originalIn.close();
                        decryptedIn.close();
                    }
                } catch (Exception e) {
                    System.out.println("Error:"+e.getMessage());
                    System.exit(-1);
                }
            }
        }
        if(usage) {
            System.out.println("Usage: java Blowfish [-nv] [-d] <key> < file>");
            System.out.println("\t-d\t\tdecrypt (default is to encrypt)");
            System.out.println("\t-nv\t\tdo not verify data");
        }
    }
  
    /**
     * Compares two streams which are expected to be the same length.
     */
    private static void verify(InputStream orig, InputStream dec, int max) throws IOException {
        // Both streams are read in rounds of up to 4096 bytes; a round fails if the two streams
        // gave different counts or any byte differs.
        byte[] b1 = new byte[4096];
        byte[] b2 = new byte[4096];
        int r1,r2,t1,t2;
        // pcmult turns a byte count into a percentage: for max 32768 it is 100/32768, so after
        // 16384 bytes it prints 50%.
        double pcmult = (double)max;
        pcmult = 100/pcmult;
        int total = 0;
        while(true) {
            r1 = 0;
            r2 = 0;
            t1 = 0;
            t2 = 0;
            // Each inner loop keeps reading until its count reaches the buffer length or the
            // stream reports end, which leaves -1 in r1 or r2.
            while(t1 != b1.length) {
                r1 = orig.read(b1,0,b1.length);
                if(r1 == -1)
                    break;
                t1+=r1;
            }
            while(t2 != b2.length) {
                r2 = dec.read(b2,0,b2.length);
                if(r2 == -1)
                    break;
                t2+=r2;
            }
            if(t1 != t2)
                throw new IOException("Data do not match");
            for(int i=0;i<t1;i++) {
                total++;
                // Progress is printed every 16384 compared bytes, counted across rounds.
                if(total%(4096*4) == 0)
                    System.out.print("\r"+(int)(total*pcmult)+"%");
                if(b1[i] != b2[i])
                    throw new IOException("Data do not match");
            }
            // Success needs both streams to reach their end in the same round; otherwise another
            // round is read.
            if(r1 == -1 && r2 == -1) {
                System.out.println("\r100% - all data verified ok");
                return;
            }
        }
    }

    /**
     * Reads bytes in from a file, encrypts or decrypts them, writes them out to another file
     */
    private static void passThrough(Blowfish bf, int size, DataInputStream in, DataOutputStream dout, boolean encrypt) throws IOException {
        int L = 0;
        int R = 0;
        int ints = 0;
        byte[] intbuffer = new byte[8];
        // The same percentage scaling as in verify, based on size.
        double pcmult = (double)size;
        pcmult = 100/pcmult;
        int total = 0;
        int read = 0;
        int written = 0;
        while(true) {
            // The block is zeroed before each read, so a short final read leaves zero padding in
            // the bytes it did not fill.
            for(int i=0;i<4;i++) {
                intbuffer[i] = 0;
                intbuffer[i+4] = 0;
            }
            read = in.read(intbuffer);
            if(read ==  -1)       
                break;
            // The 8 bytes become two big-endian 32-bit halves; the & 0xFF stops negative bytes
            // from sign-extending over the higher bits.
            L = ((intbuffer[0]&0xFF)<<24)|((intbuffer[1]&0xFF)<<16)|((intbuffer[2]&0xFF)<<8)|(intbuffer[3]&0xFF);
            R = ((intbuffer[4]&0xFF)<<24)|((intbuffer[5]&0xFF)<<16)|((intbuffer[6]&0xFF)<<8)|(intbuffer[7]&0xFF);
            long tmplong;
            // encrypt and decrypt return the block as one long, with the left half in the upper 32
            // bits and the right half in the lower 32.
            if(encrypt)
                tmplong = bf.encrypt(L,R);
            else
                tmplong = bf.decrypt(L,R);
            // An unsigned shift and a mask split the long back into halves, which are stored
            // big-endian in the same byte order they were read.
            L = (int)((tmplong>>>32)& 0xFFFFFFFFL);
            R = (int)(tmplong & 0xFFFFFFFFL);
            intbuffer[0] = (byte)(0xFF & (L>>>24));
            intbuffer[1] = (byte)(0xFF & (L>>>16));
            intbuffer[2] = (byte)(0xFF & (L>>>8));
            intbuffer[3] = (byte)(0xFF & L);
            intbuffer[4] = (byte)(0xFF & (R>>>24));
            intbuffer[5] = (byte)(0xFF & (R>>>16));
            intbuffer[6] = (byte)(0xFF & (R>>>8));
            intbuffer[7] = (byte)(0xFF & R);
            written += 8;
            total += 8;
            if(total%(4096*4) == 0)
                System.out.print("\r"+(int)(total*pcmult)+"%");
            // When decrypting, the block that crosses size is cut to the bytes that remain. For
            // size 10, the second block brings written to 16, so 10-16+8 = 2 bytes are written.
            // Encryption always writes full 8-byte blocks, so a 10-byte file becomes 16 bytes
            // after the header.
            if(written > size && !encrypt) 
                dout.write(intbuffer,0,size-written+8);
            else 
                dout.write(intbuffer,0,8);
            ints+=2;
        }
        // Flushing pushes the buffered tail to the file; the streams are not closed here.
        dout.flush();
        System.out.println("\r100% - all data "+(encrypt?"encrypted":"decrypted")+" ok");
    }
}
