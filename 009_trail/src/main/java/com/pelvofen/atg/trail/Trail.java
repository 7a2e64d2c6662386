package com.pelvofen.atg.trail;

/**
 * Represents GG Trail  - A contiguous stream of related trail files
 */
public interface Trail
{
	/**
	 * get a trail reader to read the trail
	 * @return a trail reader
	 */
	public TrailReader getReader();

	/**
	 * get a trail writer to write the trail
	 * @return a trail writer
	 */
	public TrailWriter getWriter();
}
