/*
 * Wraps another GGInputStream and makes reads wait, polling once per interval, until the delegate
 * reports enough bytes or another thread calls interrupt. Only read and available wait; skip,
 * positioning, size and mark calls pass straight to the delegate.
 */
package com.pelvofen.atg.trail.io;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A (blocking) input stream which waits until
 * enough data is available to satisfy the read
 * request
 */
public class BlockingInputStream extends GGInputStream
{
	private static final Logger logger = LoggerFactory.getLogger(BlockingInputStream.class);
	private GGInputStream _delegate;
	/**
	 * Sleep in milliseconds between polls of the delegate's available count.
	 */
	private long _timeout = 1000;
	/**
	 * Volatile so that a change made by one thread is seen by the thread polling inside _block.
	 */
	private volatile boolean _interrupted = false;
	private volatile boolean _blocked = false;
	
	public BlockingInputStream(GGInputStream delegate)
	{
		_delegate = delegate;
	}
	
	/**
	 * interrupt blocking, if blocked
	 */
	public void interrupt()
	{
		_interrupted = true;
	}

	/**
	 * Returns true once the delegate has at least required_len bytes and false if interrupt was
	 * called. The flag is cleared on entry, so an interrupt issued while no call is waiting does
	 * not affect the next one, and it is checked only between sleeps, so waking can take up to one
	 * poll interval.
	 */
	private boolean _block(int required_len)
		throws IOException
	{
		_interrupted = false;
		while(_delegate.available() < required_len && !_interrupted)
		{
			_blocked = true;
			try
			{
				Thread.sleep(_timeout);
				logger.debug("No records in: "+_delegate+" waiting "+_timeout);
			}
			catch(InterruptedException ie)
			{
				_blocked = false;
				throw new IOException("Interrupted in blocking");
			}
		}
		logger.debug("Records found in: "+_delegate+" resuming");
		_blocked = false;
		return !_interrupted;
	}

	public boolean isBlocked()
	{
		return _blocked;
	}

	public int read() throws java.io.IOException
	{
		if(_block(1))
		{
			return _delegate.read();
		}
		// An interrupted wait yields -2 without touching the delegate.
		return -2;
	}
	
	public int available() throws java.io.IOException
	{
		if(_block(1))
		{
			return _delegate.available();
		}
		return 0;
	}

	public void close() throws java.io.IOException
	{
		_delegate.close();
	}

	public void mark(int readlimit)
	{
		_delegate.mark(readlimit);
	}

	public boolean markSupported()
	{
		return _delegate.markSupported();
	}

	public int read(byte[] b) throws java.io.IOException
	{
		if(_block(b.length))
		{
			return _delegate.read(b);
		}
		return -2;
	}

	public int read(byte[] b, int off, int len)
		throws java.io.IOException
	{
		if(_block(len))
		{
			return _delegate.read(b, off, len);
		}
		return -2;
	}

	public void reset() throws java.io.IOException
	{
		_delegate.reset();
	}

	public long skip(long n) throws java.io.IOException
	{
		return _delegate.skip(n);
	}

	public long getPosition() throws java.io.IOException
	{
		return _delegate.getPosition();
	}

	public long getFullPosition() throws java.io.IOException
	{
		return _delegate.getFullPosition();
	}


	public String getFileName()
	{
		return _delegate.getFileName();
	}

	public long getCurrentSize() throws java.io.IOException
	{
		return _delegate.getCurrentSize();
	}

	public long getFullSize() throws java.io.IOException
	{
		return _delegate.getFullSize();
	}

	public long gotoFirst() throws java.io.IOException
	{
		return _delegate.gotoFirst();
	}

	public long gotoLast() throws java.io.IOException
	{
		return _delegate.gotoLast();
	}

	public void gotoFileAndPosition(String fileName, long position) throws java.io.IOException
	{
		_delegate.gotoFileAndPosition(fileName, position);
	}

	public String toString()
	{
		return "Blocking on: "+_delegate;
	}

}
