/*
 * Holds a creation time for a file, in milliseconds since the epoch, taken the first time it is
 * asked for. With persistence on, the time is also written to a companion file named after the
 * file with "-CREATED.txt" appended, so later instances read the same time back instead of taking
 * a new one. A createTime of -1 means no time is held yet, and delete returns to that state.
 */
package com.pelvofen.atg.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to store (and persist) the timestamp for a certain file for the first time it is referenced
 */
public class FileTimestamp
{
  private static final Logger logger = LoggerFactory.getLogger(FileTimestamp.class);
  /** time the file was created (if created by this delegate) */
  private long createTime = -1;
  private File fileStamp = null;
  private boolean persist = false;

  public FileTimestamp(File dir, String file) {
    this(dir, file, false);
  }
  public FileTimestamp(File dir, String file, boolean doPersistTime)
  {
    persist = doPersistTime;
    if (persist) {
      // The stamp file sits in dir; without persistence fileStamp stays null and is never used.
      fileStamp = new File(dir, file+"-CREATED.txt");
    }
  }

  public void resetAndSaveTimestamp() throws ConfigException {
    createTime = System.currentTimeMillis();
    if (persist) {		// save creation-time in file:
      try{
        if (logger.isTraceEnabled()) {
          logger.trace("record file creation time: file='" + fileStamp + "', time="+createTime);
        }
        // Opened without append, so the file holds only the latest time as decimal digits; an
        // IOException becomes a ConfigException.
        FileWriter w = new FileWriter(fileStamp, false);
        w.write(String.valueOf(createTime));
        w.close();
      } catch (IOException  e) {
        throw new ConfigException("Failed to write file creation time: " + e);
      }
    }
  }

  public void delete() {
    createTime = -1;
    if (persist) {
      fileStamp.delete();
    }
  }
  
	public long getCreateTime() {
	  // Without persistence the first call takes the current time, and later calls return that
	  // same time until delete resets it.
	  if (persist == false) {
	    if (createTime == -1) {
        resetAndSaveTimestamp();
	    }
	    return createTime;
	  }
		if (createTime == -1) {
			internalLoadTime();
		}
		return createTime;
	}

	private void internalLoadTime() {
	  assert(persist) : "only load file when file-create timestamp is persistent";
		//load creation-time from file:
		try {
			// A missing stamp file is created with the current time; an existing one supplies its
			// first line.
			if (fileStamp.exists()) {
				FileReader fin = new FileReader(fileStamp);
				BufferedReader in = new BufferedReader(fin);
				String firstLine = in.readLine();
				in.close();            
				// An empty file makes readLine return null, and Long.parseLong then throws
				// NumberFormatException, which is reported as a ConfigException just like
				// non-numeric content.
				createTime = Long.parseLong(firstLine);
			} else {
        resetAndSaveTimestamp();
			}
		} catch (IOException e) {
			throw new ConfigException("Error reading creation time file: " + e);
		} catch (NumberFormatException e) {
			throw new ConfigException("Error reading creation time: " + e);
		}
	}
}
