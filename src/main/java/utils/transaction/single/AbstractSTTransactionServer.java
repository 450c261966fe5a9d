/*
 * Runs its own thread that reads messages from a buffered input stream and dispatches each one by
 * type code. One-way messages pass their payload to singlesListener if it is set. Transaction
 * requests go to tl, and the reply goes back through a writer that the subclass builds. When the
 * loop ends, sl is notified if it is set.
 */
package utils.transaction.single;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.transaction.AbstractSinglesListener;
import utils.transaction.AbstractTransactionListener;
import utils.transaction.AbstractTransactionServerListener;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.TransactionServer;

public abstract class AbstractSTTransactionServer<T> extends Thread implements TransactionServer<T>
{
    protected InputStream min;
    AbstractTransactionWriter<T> mout;

    AbstractTransactionListener<T> tl;
    AbstractTransactionServerListener<T> sl;
    AbstractSinglesListener<T> singlesListener;

    protected abstract AbstractTransactionWriter<T> createNewTransactionWriter(OutputStream out);

    public AbstractSTTransactionServer(InputStream bin, OutputStream bout, AbstractTransactionListener<T> tl, ThreadGroup tg, String threadname)
    {
    	super(tg, threadname);
        // Wraps the input only when it is not already a BufferedInputStream, so it is never
        // double-buffered.
        if (!(bin instanceof BufferedInputStream))
            min = new BufferedInputStream(bin);
        else
            min = bin;
        mout = createNewTransactionWriter(bout);
        this.tl = tl;
        // The thread starts as the last step of construction, after min, mout and tl are assigned;
        // sl and singlesListener are not set here, so they begin as null.
        start();
    }

    public AbstractSTTransactionServer(InputStream bin, OutputStream bout, AbstractTransactionListener<T> tl)
    {
    	this(bin, bout, tl, Thread.currentThread().getThreadGroup(), "AbstractSTTransactionServer");
    }
    
    public abstract int getType(T m);    
    
    public abstract T readMessage() throws IOException;
    
    public abstract T getPayload(T m);

    @Override
	public void run()
	{
		try
		{
			// The loop exits only through an exception: an IOException ends it quietly, and any
			// other exception is printed.
			while(true)
			{
				T m = readMessage();
				processMessage(m);
			}
		}
		catch (IOException e)
		{
			// stream ended, stop quietly
		}
		catch (Exception x)
		{
			x.printStackTrace();
			return;
		}
		finally
		{
			// Runs on every exit path, including the early return after a non-IO exception.
			if (sl != null)
				sl.serverEnding(this, tl);
		}
	}

	protected void processMessage(T m) throws Exception 
	{
		// A message whose type matches neither code is dropped without a reply.
		final int type = this.getType(m);
		// -753093860: one-way message, no reply
		if (type == -753093860)
		{
			T incoming = getPayload(m);
			m = null;               
			if (singlesListener != null)
			{
				singlesListener.doMessage(incoming);
			}
		}
		// -987978468: transaction request, a reply is written back
		else if (type == -987978468)
		{
			T incoming = getPayload(m);
			m = null; // ensure not still in use
			T resp = tl.doTransaction(incoming);
			try
			{
				incoming = null;
				// If writing the reply fails, the error is printed and the server keeps reading
				// messages instead of ending the thread.
				mout.write(resp);
			}
			catch (IOException x)
			{
				x.printStackTrace();
			}                
		}
	}
}
