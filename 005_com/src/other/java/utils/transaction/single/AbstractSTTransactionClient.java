/*
 * Sends one typed payload through the writer and reads the next message from the reader as its
 * reply, holding LOCK so concurrent callers cannot interleave a request with another's reply.
 */
package utils.transaction.single;

import java.io.IOException;

import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;

public abstract class AbstractSTTransactionClient<T> {

	protected Object LOCK;
	protected AbstractTransactionReader<T> min;
	protected AbstractTransactionWriter<T> mout;
	
	
	public T doTransaction(T m) throws IOException{
		synchronized(LOCK){
			mout.writeTypedPayload(-987978468, m, true);
			return min.read();
		}
	}
	
}
