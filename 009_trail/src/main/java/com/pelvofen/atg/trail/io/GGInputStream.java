/*
 * Extends InputStream for a trail spread over several files, adding position and size within the
 * current file and across all files, the current file name, and jumps to the first, last or a
 * named file.
 */
package com.pelvofen.atg.trail.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * a GG input stream which reads from the trail
 */
public abstract class GGInputStream extends InputStream
{
	public abstract long getPosition()
		throws IOException;
	public abstract long getFullPosition()
		throws IOException;
	public abstract String getFileName();
	public abstract void gotoFileAndPosition(String fileName, long position)
		throws IOException;
	public abstract long getCurrentSize()
		throws IOException;
	public abstract long getFullSize()
		throws IOException;
	public abstract long gotoFirst()
		throws IOException;
	public abstract long gotoLast()
		throws IOException;
}
