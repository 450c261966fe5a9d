/*
 * Sends a request down an output stream and waits for its reply on an input stream, one request at
 * a time. Subclasses supply the reader and writer through the two factory methods, which the
 * constructor calls. doTransaction holds LOCK while it writes the request and reads the reply, so
 * concurrent callers cannot interleave their requests and replies.
 */
package utils.transaction.single;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;

public abstract class AbstractSTTransactionClient<T> 
{
	/**
	 * Serializes doTransaction across threads; min and mout are only used while it is held.
	 */
	protected Object LOCK = new Object();

    /* sync */ protected AbstractTransactionReader<T> min;
    /* sync */ protected AbstractTransactionWriter<T> mout;

    protected abstract AbstractTransactionWriter<T> createNewTransactionWriter(OutputStream out);
    
    protected abstract AbstractTransactionReader<T> createNewTransactionReader(InputStream in, ThreadGroup tg, String name);

    public AbstractSTTransactionClient(InputStream bin, OutputStream bout, ThreadGroup tg, String name)
	{
		min = createNewTransactionReader(bin, tg, name);
        mout = createNewTransactionWriter(bout);
	}
	
    public AbstractSTTransactionClient(InputStream bin, OutputStream bout)
	{
		this(bin, bout, Thread.currentThread().getThreadGroup(), "ASTTransactionClient");
	}
	
    public T doTransaction(T m) throws IOException
    {
        T resp;
        // only one at a time
        synchronized(LOCK)
        {
            // -987978468 marks a transaction request expecting a reply
            mout.writeTypedPayload(-987978468, m, true);
            // The reply is simply the next message the reader returns; holding LOCK across both
            // the write and the read is what pairs it with this request.
            resp = min.read();
            return resp;
        }
    }

}
