/*
 * Reads a trail as one byte stream over the files in a directory whose names start with the trail
 * name, taken in sorted name order. Each file keeps its own FileInputStream in a sorted map, which
 * _refreshStreamList resyncs with the directory before each move between files, so files that
 * appear or vanish while reading are noticed. One stream is current at a time; available, read and
 * skip move to the next or previous file when the current one runs out.
 */
package com.pelvofen.atg.trail.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrailInputStream extends GGInputStream
{
	private static final Logger logger = LoggerFactory.getLogger(TrailInputStream.class);
    private String _trailLocation;
    private String _trailName;
    /**
     * Keyed by file name; the TreeMap's string order is the reading order, and each stream is
     * opened once and kept until its file disappears or close is called.
     */
    private SortedMap _inputStreams = new TreeMap();
    /**
     * Null if _currentTrail is not in the map, because _setCurrentStream stores whatever the
     * lookup returns.
     */
    private FileInputStream _currentStream;
    private String _currentTrail;

    private class TrailNameFilter implements FilenameFilter
    {
        private String _trailName;

        public TrailNameFilter(String trailName)
        {
            _trailName = trailName;
        }

        public boolean accept(File dir, String name)
        {
            return name.startsWith(_trailName);
        }
    }

    // syncs the open streams with the trail files currently in the directory
    private void _refreshStreamList()
    {
        File trailDir = new File(_trailLocation);
        File[] trailFiles = trailDir.listFiles(new TrailNameFilter(_trailName));
        List trailFileNames = new ArrayList();
        try
        {
            // Opens a stream only for names not yet in the map, so a file already open keeps its
            // position.
            for(int i=0; i<trailFiles.length; i++)
            {
                if(_inputStreams.get(trailFiles[i].getName()) == null)
                {
                    FileInputStream fis = new FileInputStream(trailFiles[i]);
                    logger.debug("Added TrailFile: "+trailFiles[i].getName());
                    _inputStreams.put(trailFiles[i].getName(), fis);
                }
                trailFileNames.add(trailFiles[i].getName());
            }
            // Names absent from the directory are collected first and removed afterwards, because
            // removing from a TreeMap during its key iteration would throw
            // ConcurrentModificationException.
            List toRemove = new ArrayList();
            Iterator it = _inputStreams.keySet().iterator();
            while(it.hasNext())
            {
                String trailName = (String) it.next();
                if(!trailFileNames.contains(trailName))
                {
                    toRemove.add(trailName);
                }
            }

            Iterator removeIt = toRemove.iterator();
            while(removeIt.hasNext())
            {

                String trailName = (String) removeIt.next();
                FileInputStream removed = (FileInputStream) _inputStreams.remove(trailName);
                // The current stream is dropped from the map but left open, so reading can go on
                // from it.
                if(removed != null && removed != _currentStream)
                {
                    removed.close();
                }
                logger.debug("Removed TrailFile: "+trailName);
            }
        }
        catch(Exception e)
        {
            // Errors are logged and swallowed, which can leave the map only partly refreshed.
            logger.error("Exception Refreshing Streamlist: "+e);
            e.printStackTrace();
        }
    }

    public TrailInputStream(String trailLocation, String trailName)
    {
        _trailLocation = trailLocation;
        _trailName = trailName;
        logger.info("Initializing TrailInputStream: dir="+trailLocation+" Trail="+trailName);
        _setFirstStreamCurrent();
    }
    private FileInputStream _getTrailInputStream(String trailName)
    {
        return ((FileInputStream) _inputStreams.get(trailName));
    }

    private void _setCurrentStream()
    {
        _currentStream = _getTrailInputStream(_currentTrail);
        logger.info("Current Trail File is now: "+_currentTrail);
    }

    private String _getFirstTrailName()
    {
        _refreshStreamList();
        // Needs at least one matching file: TreeMap.firstKey throws NoSuchElementException on an
        // empty map, as does lastKey in _getLastTrailName.
        return (String) _inputStreams.firstKey();
    }
    private void _setFirstStreamCurrent()
    {
        _currentTrail = _getFirstTrailName();
        _setCurrentStream();
    }

    /**
     * Returns the name after currName in sorted order, or currName itself when it is last or no
     * longer listed; callers compare for equality to learn that there is no next file.
     */
    private String _getNextTrailName(String currName)
    {
        _refreshStreamList();
        String newName = currName;
        Iterator it = _inputStreams.keySet().iterator();
        while(it.hasNext())
        {
            String trailName = (String) it.next();
            if(currName.equals(trailName))
            {
                if(it.hasNext())
                {
                    newName = (String) it.next();
                    break;
                }
            }
        }
        return newName;
    }

    private void _setNextStreamCurrent()
    {
        _currentTrail = _getNextTrailName(_currentTrail);
        _setCurrentStream();
    }

    /**
     * Mirror of _getNextTrailName: the name just before currName, or currName itself when it is
     * first or not listed.
     */
    private String _getPreviousTrailName(String currName)
    {
        _refreshStreamList();
        Iterator it = _inputStreams.keySet().iterator();
        String newName = currName;
        String prevTrailName = null;
        while(it.hasNext())
        {
            String trailName = (String) it.next();
            if(currName.equals(trailName))
            {
                if(prevTrailName != null)
                {
                    newName = prevTrailName;
                    break;
                }
            }
            prevTrailName=trailName;
        }
        return newName;
    }
    private void _setPreviousStreamCurrent()
    {
        _currentTrail = _getPreviousTrailName(_currentTrail);
        _setCurrentStream();
    }
    private String _getLastTrailName()
    {
        _refreshStreamList();
        return (String)_inputStreams.lastKey();
    }
    private void _setLastStreamCurrent()
    {
        _currentTrail = _getLastTrailName();
        _setCurrentStream();
    }


    /**
     * When the current file is exhausted, the next file is rewound to 0 and becomes current only
     * if it has bytes and the current file is still empty on a second check, since data may have
     * been appended meanwhile. The result counts only the current file.
     */
    public int available() throws java.io.IOException
    {
        if(_currentStream.available() <= 0)
        {
            String nextTrail = _getNextTrailName(_currentTrail);
            if(!_currentTrail.equals(nextTrail))
            {
                FileInputStream nextStream = _getTrailInputStream(nextTrail);
                if(nextStream != null)
                {
                    nextStream.getChannel().position(0L);
                    if(nextStream.available() > 0)
                    {
                        if(_currentStream.available() <= 0)
                        {
                            _setNextStreamCurrent();
                        }
                    }
                }
            }
        }

        return _currentStream.available();
    }

    public void close() throws java.io.IOException
    {
        Iterator it = _inputStreams.entrySet().iterator();
        while(it.hasNext())
        {
            InputStream aStream = (InputStream) ((Map.Entry)it.next()).getValue();
            aStream.close();
        }
        logger.debug("TrailInputStream Closed");
    }

    public synchronized void mark(int readlimit)
    {
        logger.debug("TrailInputStream Mark: "+readlimit);
        _currentStream.mark(readlimit);
    }

    /**
     * FileInputStream inherits markSupported from InputStream, which reports false, so reset on
     * this stream throws IOException.
     */
    public boolean markSupported()
    {
        return _currentStream.markSupported();
    }

    /**
     * Reads exactly len bytes or none: after a short read the channel goes back to the saved
     * position, available() may switch files, and the read is retried only if len bytes are then
     * available, with at most two attempts. Example: at the end of one file, with 100 bytes in the
     * next and len 16, the first read returns -1, available switches files, and the second attempt
     * reads 16 bytes from offset 0.
     */
    public int read(byte[] b, int off, int len)
        throws java.io.IOException
    {
        int retryCount = 0;
        long position = 0L;

        while(retryCount < 2)
        {
            try
            {
                position = _currentStream.getChannel().position();
                if(_currentStream.read(b, off, len) < len)
                {
                    throw new Exception("Switch trails");
                }
                _currentStream.getChannel().position(position + len);
                retryCount = 2;
            }
            catch(Exception e)
            {
                _currentStream.getChannel().position(position);
                int avail = available();
                // Bytes from two files are never joined: with 10 bytes left and len 16, available
                // reports 10 without switching, so -1 is returned and nothing is consumed.
                if(avail >= len)
                {
                    retryCount++;
                }
                else
                {
                    return -1;
                }
            }
        }
        return len;
    }

    public int read(byte[] b) throws java.io.IOException
    {
        return read(b, 0, b.length);
    }

    public synchronized void reset() throws java.io.IOException
    {
        logger.debug("TrailInputStream Reset");
        _currentStream.reset();
    }

    public long skip(final long n) throws java.io.IOException
    {
        return _skip(n, false, false);
    }

    /**
     * Moves by n within the current file, crossing at most one file boundary, and rewinds the file
     * it leaves to 0. Example: a 1000-byte file at 900 skipping 300 lands at 200 in the next file;
     * at 50 skipping -120, with a 500-byte previous file, it lands at 430.
     */
    private long _skip(final long n, boolean first, boolean last)
		throws java.io.IOException
    {
        FileChannel fc = _currentStream.getChannel();
        long currentPosition = fc.position();
        long bytesSkipped = n;

        logger.debug("Skip "+n+" bytes requested");
        logger.debug("Position of trail: "+_currentTrail+" was "+currentPosition);

        long newPosition = currentPosition + n;

        // gotoFirst and gotoLast pass n = 0, so they always return 0; first lands at offset 0 of
        // the first file, last at the end of the last file.
        if(first)
        {
            _currentStream.getChannel().position(0L);
            _setFirstStreamCurrent();
            fc = _currentStream.getChannel();
            newPosition = 0;
        }
        else if(last)
        {
            _currentStream.getChannel().position(0L);
            _setLastStreamCurrent();
            fc = _currentStream.getChannel();
            newPosition = fc.size();
        }
        else
        {
            long lastPosition = fc.size();
            if(newPosition < 0L)
            {
                String prevTrail = _getPreviousTrailName(_currentTrail);
                if(_currentTrail.equals(prevTrail))
                {
                    // With no earlier file, the position clamps to the start and 0 is reported;
                    // otherwise n is returned unchanged.
                    newPosition = 0L;
                    bytesSkipped = 0L;
                }
                else
                {
                    _currentStream.getChannel().position(0L);
                    _setPreviousStreamCurrent();
                    fc = _currentStream.getChannel();
                    currentPosition = fc.size();
                    newPosition = currentPosition + newPosition;
                }
            }
            else if(newPosition > lastPosition)
            {
                String nextTrail = _getNextTrailName(_currentTrail);
                if(_currentTrail.equals(nextTrail))
                {
                    newPosition = lastPosition;
                    bytesSkipped = 0L;
                }
                else
                {
                    _currentStream.getChannel().position(0L);
                    _setNextStreamCurrent();
                    fc = _currentStream.getChannel();
                    newPosition = newPosition - lastPosition;
                }
            }
        }
        fc.position(newPosition);
        currentPosition = fc.position();
        logger.debug("Position of trail: "+_currentTrail+ " is now "+currentPosition);

        return bytesSkipped;
    }

    /**
     * At end of file, available() may make the next file current, and one more byte is then read
     * from it.
     */
    public int read() throws java.io.IOException
    {
        int value = _currentStream.read();
        if(value == -1)
        {
            if(available() != 0)
            {
                value = _currentStream.read();
            }
        }

        return value;
    }

    /**
     * Joins directory and file with a backslash, then adds position and size; returns null if the
     * channel cannot be queried.
     */
    public String toString()
    {
        try
        {
            return _trailLocation+"\\"+_currentTrail+":"+
                _currentStream.getChannel().position()
                + "/" + _currentStream.getChannel().size();
        }
        catch(Throwable t)
        {return null;}
    }

    public long getPosition() throws java.io.IOException
    {
        return _currentStream.getChannel().position();
    }
    public String getFileName()
    {
        return _currentTrail;
    }

    public long gotoFirst() throws java.io.IOException
    {
        return _skip(0L, true, false);
    }
    public long gotoLast() throws java.io.IOException
    {
        return _skip(0L, false, true);
    }

    public long getCurrentSize() throws java.io.IOException
    {
        return _currentStream.getChannel().size();
    }

    /**
     * Sums the sizes of the files now in the map, without refreshing it first.
     */
    public long getFullSize() throws java.io.IOException
    {
        long size = 0L;
        Iterator it = _inputStreams.entrySet().iterator();
        while(it.hasNext())
        {
            FileInputStream aStream = (FileInputStream) ((Map.Entry)it.next()).getValue();
            size += aStream.getChannel().size();
        }
        return size;
    }

    /**
     * Adds the sizes of the files sorted before the current one to the offset within it; with
     * files of 1000 and 2000 bytes and the second one current at 300, the result is 1300.
     */
    public long getFullPosition() throws java.io.IOException
    {
        long pos = 0L;
        Iterator it = _inputStreams.entrySet().iterator();
        while(it.hasNext())
        {
            FileInputStream aStream = (FileInputStream) ((Map.Entry)it.next()).getValue();
            if(aStream == _currentStream)
            {
                break;
            }
            pos += aStream.getChannel().size();
        }
        pos += _currentStream.getChannel().position();
        return pos;
    }

    /**
     * Searches only the files known from the last refresh, so a file created since then is
     * reported as not found; the previously current stream keeps its position.
     */
    public void gotoFileAndPosition(String fileName, long position)
		throws java.io.IOException
    {
        boolean found = false;
        Iterator it = _inputStreams.keySet().iterator();
        String name = null;
        while(it.hasNext())
        {
            name = (String) it.next();
            if(fileName.equals(name))
            {
               _currentTrail = name;
               _setCurrentStream();
               _currentStream.getChannel().position(position);
               found = true;
               break;
            }
        }

        if(!found)
        {
            throw new IOException("File Not Found: "+fileName);
        }
    }
}
