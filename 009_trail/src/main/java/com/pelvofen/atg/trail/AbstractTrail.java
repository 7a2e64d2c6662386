package com.pelvofen.atg.trail;

/**
 * Defines basic functionality for a Trail
 * extend from this to build a particular trail like
 * oracle trail, mysql trail etc
 *
 */
public abstract class AbstractTrail implements Trail
{
	private TrailReader _reader;
	private TrailWriter _writer;

	/**
	 * factory method to return the corresponding
	 * trail reader
	 * @return
	 */
	protected abstract TrailReader _getReader();

	/**
	 * gets the reader
	 * @return
	 */
	public TrailReader getReader()
	{
		// The reader is created on the first call and cached. Every later call returns the same
		// instance.
		if(_reader == null)
		{
			_reader = _getReader();
		}
		return _reader;
	}

	/**
	 * returns the trail writer
	 * @return
	 */
	protected abstract TrailWriter _getWriter();

	/**
	 * gets the writer, creating it on first use
	 * @return
	 */
	public TrailWriter getWriter()
	{
		// Same lazy caching as getReader: the writer comes from _getWriter once, then the cached
		// one is reused.
		if(_writer == null)
		{
			_writer = _getWriter();
		}
		return _writer;
	}
}
