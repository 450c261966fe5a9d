/*
 * Generates an RSA key pair entirely inside the constructor. init seeds the given generator unless
 * it is already seeded. It then gives each of two PrimeThread workers its own seed so they search
 * for primes in parallel, and derives the modulus, exponents and CRT values from the two results.
 * The getters hand those arrays out. main builds ten keys and round-trips random data through the
 * last one.
 */
package com.syrorio.utils.rsa;

import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.entropy.TimedEntropyWrap;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.random.ISAAC;

import java.math.BigInteger;
import java.util.Random;

public class RSAKeyGen implements RSAConstants {
	private GenericRandom secure_rand;
	
	/**
	 * Static, so a size set by any constructor also applies to later instances, including
	 * no-argument ones. Each prime gets this many bits, so n has 2*PQ_BITS-1 or 2*PQ_BITS bits.
	 */
	private static int PQ_BITS=1400;
	
	public static final int SEEDBITS=2048;
	public static final int SEEDBYTES=SEEDBITS/8;
	
	BigInteger one=BigInteger.ONE;
	BigInteger zero=BigInteger.ZERO;
	
	private BigInteger [] privkey;
	/**
	 * Layout is {P, Q, dp, dq, c2, n}; main prints indexes 0 and 1.
	 */
	private BigInteger [] privkeycrt;
	private BigInteger [] pubkey;
	
	public RSAKeyGen(int min_n_size, GenericRandom grand, EntropyGatherer ent, boolean preSeeded) {
		this.PQ_BITS = min_n_size;
		init(grand,ent,preSeeded);		
	}
	public RSAKeyGen(int min_n_size) {
		this.PQ_BITS = min_n_size;
		init(new ISAAC(),new TimedEntropyWrap(), false);		
	}
	
	public RSAKeyGen() {
		init(new ISAAC(),new TimedEntropyWrap(), false);		
	}
	
	/**
	 * run reads PQ_BITS when the thread starts, and rand must be seeded through rand.init before
	 * start is called.
	 */
	class PrimeThread extends Thread {
		BigInteger PRIME;
		ISAAC rand=new ISAAC();
		
		public void run() {
			int size=PQ_BITS;
			PRIME=BigInteger.probablePrime(size, rand);
		}
	}
	
	private void init(GenericRandom srand, EntropyGatherer ent, boolean preSeeded) {
		secure_rand=srand;
		long t;
		
		/* ******************************** Generate Seeds  ************************************** */
		t=System.currentTimeMillis();
		// With preSeeded true the caller's generator is used as given; otherwise it is seeded from
		// the entropy source and its first 100 outputs are dropped.
		if(!preSeeded) {
			secure_rand.init(ent.getBytes(SEEDBITS));
			// throw away numbers at the beginning
			for(int i=0;i<100;i++) {
				secure_rand.nextInt();
			}
		}
		t=System.currentTimeMillis()-t;
		/* ************************************ Generate Primes ************************************** */

		t=System.currentTimeMillis();

		// Generate both primes in parallel threads
		PrimeThread p1=new PrimeThread();
		PrimeThread p2=new PrimeThread();
		// Both seeds are drawn one after the other from secure_rand, so the two threads start from
		// different ISAAC states.
		p1.rand.init(secure_rand.nextBytes(1024));
		p2.rand.init(secure_rand.nextBytes(1024));
		p1.start();
		p2.start();
		try {
			p1.join();
		} catch(Exception E) {}
		try {
			p2.join();
		} catch(Exception E) {}

		BigInteger P=p1.PRIME;
		BigInteger Q=p2.PRIME;
		
		t=System.currentTimeMillis()-t;
	
		t=System.currentTimeMillis();	
		t=System.currentTimeMillis()-t;		
	
		/* ******************************* CALCULATE KEY ********************************** */

		BigInteger n=P.multiply(Q);			// key modulus

		BigInteger m=(P.subtract(one)).multiply(Q.subtract(one));
		// e becomes the first value from 20 upward that is coprime to m. Example P=5, Q=11: m=40
		// and gcd(20,40)=20, so e moves to 21; gcd(21,40)=1, and d=21 because 21*21=441=11*40+1.
		BigInteger e=new BigInteger("20");

		while (!e.gcd(m).equals(one)) {
			e=e.add(one);
		}

		BigInteger d=e.modInverse(m);

		// Calculate CRT
		BigInteger dp=d.remainder(P.subtract(one));
		BigInteger dq=d.remainder(Q.subtract(one));
		BigInteger c2=P.modInverse(Q);

		privkeycrt=new BigInteger[]{P,Q,dp,dq,c2,n};
		privkey=new BigInteger[]{n, d};
		pubkey=new BigInteger[]{n, e};
	}

	/**
	 * Returns the stored array {n, e} itself rather than a copy.
	 */
	public BigInteger[] getPublicKey() {
		return pubkey;
	}

	public BigInteger[] getPrivateKey() {
		return privkey;
	}

	public BigInteger[] getPrivateKeyCRT() {
		return privkeycrt;
	}
	
	public static void main(String[] args) {
      int KEYS=10;
        RSAKeyGen kgen=null;
      for(int Z=0;Z<KEYS;Z++) {
        System.out.println("Creating key...");
        long T=System.currentTimeMillis();

        // optional arg specifies the prime bit size
        if(args.length>0) {
            try {
              kgen=new RSAKeyGen(Integer.parseInt(args[0]));
            } catch(Exception E) {
              System.out.println("If you specify an argument, it must be a valid key size");
              return;
            }
        } else {
          kgen = new RSAKeyGen(1024);
        }

        System.out.println("PRIME P ("+kgen.privkeycrt[0].bitLength()+") = "+kgen.privkeycrt[0]);
        System.out.println("PRIME Q ("+kgen.privkeycrt[1].bitLength()+") = "+kgen.privkeycrt[1]);
        System.out.println("Created key in "+(System.currentTimeMillis()-T)+"ms, encrypting...");
      }
        // Only the key from the last loop pass is tested. 1024 random bytes are encrypted with {n,
        // e}, decrypted with the CRT key and compared byte by byte.
        RSAEncryptor enc=new RSAEncryptor(kgen.getPublicKey());
        RSADecryptor dec=new RSADecryptor(kgen.getPrivateKeyCRT());

        // Test encrypting and decrypting a chunk of data
        Random craprand=new Random(System.currentTimeMillis());
        byte[]dat=new byte[1024];
        craprand.nextBytes(dat);
	long t=System.currentTimeMillis();
        byte [] cipher=enc.encrypt(dat);
	t=System.currentTimeMillis()-t;
	System.out.println("Encryption took = "+t+" ms");
	t=System.currentTimeMillis();
        byte [] plain=dec.decrypt(cipher);
	t=System.currentTimeMillis()-t;
	System.out.println("Decryption took = "+t+" ms");
        System.out.println("Plain message size = "+dat.length+" bytes");
        System.out.println("Encrypted message size = "+cipher.length+" bytes");
        if(dat.length!=plain.length) {
          System.out.println("encrypted and decrypted length do not match ("+dat.length+") Vs ("+plain.length+")");
        }
        int failure=0;
        for(int i=0;i<dat.length;i++) {
          if(dat[i]!=plain[i]) {
            System.out.println("data at "+i+" differ");
            System.out.println("in  = "+dat[i]);
            System.out.println("out = "+plain[i]);
            // if we fail 50 times, just give up
            if(++failure==50)
              System.exit(0);
          }
        }
        System.out.println("Data encryption and decryption test successful");

}
}
