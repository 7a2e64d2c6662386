package com.pelvofen.atg.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a writer that is designed to rollover output to a new file
 * when one of its rollover strategies says so.
 * <br>
 * Implementation info: A "rollover" operation copies the contents of the
 * active file to another file that is stored in the rollover directory,
 * then empties the active file and keeps writing to it.
 */
public class RollingWriter extends Writer
{    
    private static final Logger logger = LoggerFactory.getLogger(RollingWriter.class);

    /**
     * Width of the zero-padded count in rolled filenames. The regex in setDefaultUniqueCounter
     * hardcodes the same 8, so both must change together.
     */
    private static final int NUM_WIDTH_PADDED = 8;
    private static final String COUNT_FMT = "%1$d";
    private static final String COUNT_PADDED_FMT = "%1$0" + NUM_WIDTH_PADDED + "d";

    private static final String DATE_FMT = "%2$tF";
    private static final String TIME_FMT = "%3$tH-%3$tM-%3$tS";

    /**
     * Each {n} in the rollover pattern is replaced by FILE_FMT[n], which turns the pattern into a
     * String.format pattern. For example {1} becomes %1$08d, so id 42 renders as 00000042; {0}
     * renders it as 42, and {3} renders the hour, minute and second of the roll time joined by
     * dashes.
     */
    private static Object[] FILE_FMT = {COUNT_FMT, COUNT_PADDED_FMT, DATE_FMT, TIME_FMT};
    
    private static final String KEY_PREFIX = "rollover.";

    /** The rollover filename. */
    public static final String KEY_ROLLOVER_FILENAME = KEY_PREFIX + "filename";
    
    /** The rollover directory. */
    public static final String KEY_ROLLOVER_DIRECTORY = KEY_PREFIX + "directory";

    /** The default wait interval for checking a file to potentially rollover (checked in ms). */
    public static final long DEFAULT_ROLLOVER_CHECK_PERIOD = 60000L;
    
    /**
     * Neither the PRINTERS_SEMAPHORE object nor the WRITER_CHANGE_GATE object
     * may not be swapped out unless both are swapped out. This allows the WRITER_CHANGE_GATE
     * to be used in certain situations to block printing for purposes like rolling over
     * (closing and reopening) the file.
     * <br>Specifically, all writes to the writer in the "write" method need to
     * be synchronized on this object. The PRINTERS_SEMAPHORE is used to check when
     * those writes have all finished before the file is flushed and closed.
     * The outside world can hold the PRINTERS_SEMAPHORE object and WRITER_CHANGE_GATE
     * at the same time to prevent any changes to the file/writer (block writes
     * from occurring).
     */
    private final Object PRINTERS_SEMAPHORE = new Object();
    /**
     * Number of write calls currently inside the file writer, guarded by PRINTERS_SEMAPHORE. The
     * semaphore is notified when this drops to zero, so openWriter, close and doRolloverInternal
     * can then swap the writer.
     */
    private int printerCount = 0;
    /**
     * Nested locking always takes WRITER_CHANGE_GATE before PRINTERS_SEMAPHORE. Write only passes
     * through the gate, so holding it keeps new writes from starting.
     */
    private final Object WRITER_CHANGE_GATE = new Object();

    private Writer writer;
    private long bytesProcessed = 0;    
    /**
     * Receives writes while the active file is being rolled and after close. The chars collected
     * during a roll are replayed into the emptied active file and then cleared.
     */
    private StringWriter tempWriter = new StringWriter(1024);

    /**
     * The strategies to use for rolling over accumulated files.
     */
    private List<RolloverStrategy> strategyList;
    
    /** The currently active file. Files are rolled out of active existence. */
    private File currentActiveFile = null;
    
    /** The directory of the currently active output file. Files are rolled out of active existence. */
    private File currentActiveDirectory = null;

    /** The creation time of the current unique filename. */
    private FileTimestamp creationTime = null;

    /** The directory for all rolled files.  Can be distinct from current. */
    private File rolloverDirectory;

    /** The name pattern for the rollover filename. */
    private MessageFormat rolloverFileFormat;
    
    /** The format pattern used for the rolloverFileFormat. */
    private String rolloverFileFormatPattern;

    /** The file for writing all streaming output.  Not used for rollover writes. */
    private RandomAccessFile fileOut;

    /** The time to sleep between file checks for rollover operations. */
    private long rolloverPeriod;
    
    /** The timer for performing rollover checks. */
    private Timer timer;

    /** The unique ID to be use to distinguish file rolled over.*/
    private int uniqueFileId = 0;

    /** Optional object for reporting errors. */
    private ErrorReporter errorReporter;

    /** Indicates if the active file is deleted on exit. */
    private boolean deleteOnExit = false;

    /** Indicates if a rollover check found that the active file should be rolled. */
    private boolean isTimeToRoll = false;

    /**
     * Guards isTimeToRoll so a check and the rollover that follows see the same flag.
     */
    private final Object rollCheck = new Object();

    /** Whether to use a timer task thread, or rely on external thread calls. */
    private boolean useTimer = false;
    
    /**
     * Create a new rolling writer for the given parameters.
     * @param fileName The output filename.
     * @param strategy The rollover strategy for this rolling writer.
     * @param reporter The reporter which is passed errors that occur during
     * operation of this writer.
     */
    public RollingWriter(String fileName, RolloverStrategy strategy, ErrorReporter reporter)
    {
        this(fileName, new RolloverStrategy[] {strategy}, reporter);
    }

    /**
     * Create a new rolling writer for the given parameters.
     * @param fileName The output filename.
     * @param sList The rollover strategies for this rolling writer.
     * @param reporter The reporter which is passed errors that occur during
     * operation of this writer.
     */
    public RollingWriter(
        String fileName,
        List<RolloverStrategy> sList,
        ErrorReporter reporter)
    {
        this(fileName, sList.toArray(new RolloverStrategy[0]), reporter);
    }

    private RollingWriter(
        String fileName,
        RolloverStrategy[] sList,
        ErrorReporter reporter)
    {
        this(fileName, sList, new Properties(), reporter);
    }

    /**
     * Create a new rolling writer for the given parameters.
     * @param fileName The output filename.
     * @param sList The rollover strategies to apply to the currently open writer.
     * @param properties The key-based properties used to define this instance.
     * @param errorReporter The reporter which is passed errors that occur during
     * operation of this writer; may be null.
     */
    public RollingWriter(
        String fileName,
        RolloverStrategy[] sList,
        Properties properties,
        ErrorReporter errorReporter)
    {        
        if(logger.isTraceEnabled()) {
            logger.trace("Creating rolling writer: file='" + fileName + "', strategies: " + Convert.arrayToString(sList));
        }
        if (properties == null) {
            throw new IllegalArgumentException("Properties cannot be null when constructing the RollingWriter.");                                    
        }

        // The active file must be set first. The default rollover pattern is built from its name,
        // the default rollover directory is its parent, and the id scan below reads that
        // directory.
        setCurrentFile(fileName);
        
        // the error reporter, if any
        this.errorReporter = errorReporter;
                
        strategyList = new ArrayList<RolloverStrategy>();
        
        // use the smallest check interval of all strategies, if any set one
        long smallestTimeInterval = Long.MAX_VALUE;
        boolean checkIntervalSet = false;
        // Strategies whose check interval is zero or negative give no preference. For example,
        // intervals of 0, 30000 and 5000 give a period of 5000 ms; with none positive,
        // DEFAULT_ROLLOVER_CHECK_PERIOD (60 s) is used.
        for(RolloverStrategy s : sList) {
            strategyList.add(s);
            
            long thisCheck = s.getCheckInterval();
            if(thisCheck > 0 && thisCheck < smallestTimeInterval) {
                smallestTimeInterval = thisCheck;
                checkIntervalSet = true;
                logger.debug("searching for smallest interval check: checkIntervalSet="+ checkIntervalSet + ", smallestTimeInterval=" + (smallestTimeInterval == Long.MAX_VALUE ? "Long.MAX_VALUE" : smallestTimeInterval));
            }
        }
        if (checkIntervalSet) {
            logger.debug("setting interval check: checkIntervalSet="+ checkIntervalSet + ", smallestTimeInterval=" + (smallestTimeInterval == Long.MAX_VALUE ? "Long.MAX_VALUE" : smallestTimeInterval));                
            setCheckRolloverPeriod(smallestTimeInterval);
        }
        else {
            long defaultTimeInterval = DEFAULT_ROLLOVER_CHECK_PERIOD;
            logger.debug("setting default interval check (checkIntervalSet="+ checkIntervalSet + "), defaultTimeInterval=" + defaultTimeInterval);                
            setCheckRolloverPeriod(defaultTimeInterval);
        }
        
        String newRolloverFilenamePattern = properties.getProperty(KEY_ROLLOVER_FILENAME);
        setRolloverFileFormat(newRolloverFilenamePattern);

        // figure out where to put rolled files
        String newRolloverDirectoryName = properties.getProperty(KEY_ROLLOVER_DIRECTORY);
        setRolloverDirectory(newRolloverDirectoryName);

        // get one ready for opening up a new file
        setDefaultUniqueCounter();
        long uniqueID = getUniqueCounter();
        logger.debug("Starting to write to rollover file at offset: " + uniqueID);

        // now open up the first new file
        try {
            // A failure to open is reported rather than thrown, so construction still completes.
            openWriter();
        }
        catch (IOException ex) {
            logger.warn("Unable to set new output file: " + ex, ex);
            reportError("Unable to set new output file", ex, true);
        }

        // starts the checking and rolling over files, if we're supposed to
        if (useTimer) {
            // The timer runs only when useTimer is set; otherwise callers drive doRolloverCheck
            // and doRollover themselves.
            startTimerTask();
        }
        logger.debug("Created rolling writer, file='" + fileName );
    }
    
    private long getUniqueCounter() {
        if (uniqueFileId <= 0) {
            // get a better starting point filename number
            setDefaultUniqueCounter();
        }
        return uniqueFileId;
    }
    
    /**
     * Sets uniqueFileId to one more than the highest id found in the rollover directory, so a
     * restart does not reuse a name. For example, "out-00000042.txt" gives 43, and an empty or
     * unreadable directory gives 1.
     */
    private void setDefaultUniqueCounter() {
        
        // scan for the highest uniqueID in the rollover directory
        // so we know the best id with which to name our new files
        String[] filenames = getRolloverDirectory().list(
            new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Hidden files and archive or binary files are not scanned for ids.
                    return(!name.startsWith(".") &&
                        !name.endsWith(".exe") &&
                        !name.endsWith(".so") &&
                        !name.endsWith(".dll") &&
                        !name.endsWith(".jar") &&
                        !name.endsWith(".tar") &&
                        !name.endsWith(".gz") &&
                        !name.endsWith(".zip"));
                }
            }
        );
        
        int maximumFileId = 0;
        
        // the width of the count in COUNT_PADDED_FMT
        final int NUM_WIDTH = NUM_WIDTH_PADDED; 
        // list returns null when the directory cannot be read, which leaves the maximum at 0.
        for(int i = 0;
            filenames != null && i < filenames.length; i++)
        {
            String id = null;
            // Splitting on non-digits leaves only digit runs. The first run of eight or more
            // digits in a name is taken as its id, the form produced by the padded {1}.
            String[] pieces = filenames[i].split("\\D");
            for (String num : pieces) {
                if(num.length() >= NUM_WIDTH && num.matches("[\\d]{8,}")) {
                    logger.trace("found possible next-ID: " + num + ", file=" + filenames[i]);
                    id = num;
                    break;
                }
            }

            if(id != null) {
                try {
                    // Runs too large for an int, such as eleven digits, throw here and that file
                    // is skipped.
                    int parsedFileId = Integer.parseInt(id, 10);
                    if (parsedFileId > maximumFileId) {
                        maximumFileId = parsedFileId;
                    }
                }
                catch(NumberFormatException e) {
                    logger.trace("Can not find unique counter ID in filename to determine next rollover filename: " + filenames[i] + ", " + e);
                }
            }
        }   
        //NOTE: don't want a file name collision with an existing ID in dir	
        uniqueFileId = maximumFileId + 1;
    }
    
    /** the pattern before applying the substitution parameters. */
    private String getRolloverFileFormatPattern() {
        return rolloverFileFormatPattern;
    }
    
    /** the MessageFormat created from the pattern. */
    private MessageFormat getRolloverFileFormat() {
        return rolloverFileFormat;
    }
    
    /**
     * Sets up the provided filename pattern for use as the filename
     * for all rolled over files.  The default pattern inserts
     * a zero-padded incremental ID into the active filename.
     * @param fnamePattern The name pattern for all rollover filenames.
     */
    private void setRolloverFileFormat(String fnamePattern) {
        
        // With no pattern, {1} is inserted before the first dot of the active file name, so
        // out.txt becomes out-{1}.txt. A name without a dot gets "{1}-" prefixed instead.
        if(fnamePattern == null || (fnamePattern = fnamePattern.trim()).length() == 0) {
            // the current file was already set by the constructor
            fnamePattern = getCurrentFile().getName().replaceFirst("\\.", "-{1}.");
            if(!fnamePattern.contains("{1}")) {
                // default to a very simplified naming convention for the pattern
                fnamePattern = "{1}-" + getCurrentFile().getName();
            }
            logger.debug("Rollover pattern unset; setting default pattern: " + fnamePattern);
        }
        
        try {
            rolloverFileFormatPattern = fnamePattern;
            // MessageFormat rejects malformed braces with IllegalArgumentException, which becomes
            // a ConfigException so a bad pattern fails construction.
            rolloverFileFormat = new MessageFormat(fnamePattern);
            if(logger.isTraceEnabled()) {
                logger.trace("setRolloverFileFormat='" + fnamePattern + "'");
            }
        }
        catch(IllegalArgumentException e) {
            throw new ConfigException("Illegal rollover pattern provided for output filename, \"" + fnamePattern + "\": " + e, e);
        }
        return;
    }
    
    /**
     * Sets the time interval to sleep between checks for rollover operations.
     * @param checkIntervalStr The period to sleep; the default period is used if null or empty.
     */
    public final void setCheckRolloverPeriod(String checkIntervalStr) {
        if (logger.isDebugEnabled()) {
            logger.debug("setCheckRolloverPeriod(string)='" + checkIntervalStr + "'");
        }
        long ms;
        if(checkIntervalStr == null || (checkIntervalStr = checkIntervalStr.trim()).length() == 0) {
            ms = DEFAULT_ROLLOVER_CHECK_PERIOD;
        } else {
            ms = Convert.parseTime(checkIntervalStr, Units.TIME.ms);
        }
        setCheckRolloverPeriod(ms);
    }
    
    /**
     * Returns the time between checks for rollover operations in ms.
     * @return the time between checks for rollover operations in ms.  
     */
    public long getCheckRolloverPeriod() {
        return rolloverPeriod;
    }
    
    /**
     * Sets the time interval to sleep between checks for rollover operations.
     * @param checkInterval The period to sleep in ms.
     */
    public final void setCheckRolloverPeriod(long checkInterval) {
        if (logger.isDebugEnabled()) {
            logger.debug("setCheckRolloverPeriod(int)='" + checkInterval + "'");
        }
        // Only read when the timer is scheduled, so a change takes effect at the next
        // startTimerTask.
        rolloverPeriod = checkInterval;
    }

    private void startTimerTask() {

        logger.debug("Starting timerTask with rollover-check period (ms): " + getCheckRolloverPeriod() );

        // if there is an existing timer, cancel it; we have a new one ready to go
        if(timer != null) {
            // Cancelling discards the old schedule so only one task keeps checking the file.
            timer.cancel();
        }

        // create and start the rollover timer task
        timer = new Timer(true);        
        timer.schedule(new RolloverTask(), 0, getCheckRolloverPeriod());
    }
    
    /**
     * Encapsulates the logic for doing rollover check of files.
     */
    private final class RolloverTask extends TimerTask {
        @Override
        public void run() {
            // Check and roll happen in one step here, unlike the external path where
            // doRolloverCheck and doRollover are separate calls.
            boolean timeToRoll = doRolloverCheck();
            if(timeToRoll) {    
                logger.debug("doRolloverCheck returned true.... performing rollover");
                doRollover(true);
            } else if(logger.isDebugEnabled()) {
                logger.debug("doRolloverCheck returned false.... not time to rollover yet");
            }
        }        
    }

    /**
     * Returns the active file being written to.
     * @return the active file being written to.
     */
    public File getCurrentFile() {
        return currentActiveFile;
    }

    /**
     * Returns the directory of the active file being written to.
     * @return the directory of the active file being written to.
     */
    public File getCurrentDirectory() {
        return currentActiveDirectory;
    }
    
    /**
     * Sets the active file to write to.
     * @param filename The name of the active file; must not be null or empty.
     */
    private final void setCurrentFile(String filename) {
        if(filename == null || (filename = filename.trim()).length() == 0) {
            throw new ConfigException("Filename for RollingWriter must be specified.");
        }
        // Made absolute so getParentFile returns a directory even for a bare name such as out.txt.
        File file = new File(filename).getAbsoluteFile();
        setCurrentFile(file);
    }
    
    private final void setCurrentFile(File file) {
        if(file.isDirectory()) {
            throw new ConfigException("The specified active filename can not be written to: filename already exists and is a directory.");
        }
        File fileParentDir = file.getParentFile();
        if(fileParentDir == null) {
            String msg = "Cannot access the active file's parent directory: " + file;
            logger.error(msg);
            throw new ConfigException(msg);
        }

        // make directory path for the parent dir if needed
        if(! fileParentDir.mkdirs() && !fileParentDir.exists()) {
            logger.warn("Cannot create output file's parent directory " + fileParentDir);
        }

        if(logger.isTraceEnabled()) {
            String action = (file.equals(currentActiveFile) && fileParentDir.equals(currentActiveDirectory)) ? "initializing" : "updating";
            logger.trace(action + " current active file/dir to: file=" + file.getName() + ", was: " + currentActiveFile);
            logger.trace(action + " current active file/dir to:  dir=" + fileParentDir.getName() + ", was: " + currentActiveDirectory);
        }
        currentActiveFile = file;
        // A flag set before the active file is assigned is applied here; deleteOnExit() applies it
        // to an already assigned file.
        if (deleteOnExit) {
            //NOTE: This will ensure the working/active file will be removed when this process exits.
            currentActiveFile.deleteOnExit();
        }

        currentActiveDirectory = fileParentDir;
    }
    
    
    /**
     * Delete the current working file when the JVM exits.
     */
    protected void deleteOnExit() {
        deleteOnExit = true;
        if (currentActiveFile != null) {
            currentActiveFile.deleteOnExit();
        }
    }
    
    /**
     * Returns the directory where output files are stored (not including the active one).
     * @return The storage directory where output file are stored (not including the active one).
     */
    public File getRolloverDirectory() {
        return rolloverDirectory;
    }

    /**
     * Sets the directory where output files are stored (not including the active one).
     * @param dirName The storage directory where output file are stored (not including the active one).
     * @throws ConfigException if a fatal error occurs since rollovers cannot occur reliably.
     */
    private void setRolloverDirectory(String dirName) {
        File dir = null;
        // A blank name is treated like no name, and the directory falls back to the active file's
        // parent.
        if(dirName == null || (dirName = dirName.trim()).length() <= 0) {
            // might be null, but it will be set up later via the filename
        }
        else {
            dir = new File(dirName);
        }
        
        setRolloverDirectory(dir);
    }
    
    /**
     * Sets the directory where output files are stored (not including the active one).
     * @param dir The storage directory where output file are stored (not including the active one).
     */
    private void setRolloverDirectory(File dir) {

        // if none set, will use the parent of the current active filename, if possible
        if(dir == null) {
            dir = getCurrentDirectory();
            if(dir == null) {
                throw new ConfigException("Path for storing rolled files must be set.");
            }
        }
        
        // A missing directory is accepted here and created below; only an existing non-directory
        // is rejected.
        if(dir.exists() && !dir.isDirectory()) {
            throw new ConfigException("Path for storing rolled files exists, but not a directory: '" + dir + "'");
        } else {
            if(logger.isTraceEnabled()) {
                logger.trace("setRolloverDirectory='" + dir + "'");
            }
        }
        
        rolloverDirectory = dir;

        // Finally, try making the rollover directory
        if ( ! rolloverDirectory.exists() ) {
            // A failed mkdirs is only logged. The probe write below is what decides whether the
            // directory is usable.
            boolean couldCreate = rolloverDirectory.mkdirs();
            if(! couldCreate) {
                logger.warn("Could not create directory path: " + rolloverDirectory);
            }
        }

        // Attempt writing a test temp file to be able to tell if the directory
        // can be written to or not, fail immediately if not.
        try {
            // The probe name carries the current millis to avoid clashing with an existing file.
            // Any failure to write it aborts configuration with ConfigException.
            String tmpFilename = "tmp-deleteme-" + (new Date().getTime()) + ".txt";
            File tmpFile = new File(rolloverDirectory, tmpFilename);
            PrintWriter tmpW = new PrintWriter(new FileWriter(tmpFile));
            tmpW.println("date: " + new Date());
            tmpW.close();
            boolean isDeleted = tmpFile.delete();
            if(!isDeleted) {
                logger.warn("Could not delete temp file: " + " " + tmpFile.getAbsolutePath());
            }
        }
        catch(Exception e) {
            String msg = "Could not write to rollover directory: " + " " + rolloverDirectory;
            logger.warn(msg);
            throw new ConfigException(msg);
        }
        return;
    }
    
    /**
     * Opens the active file for writing to.
     * @throws IOException
     */
    private void openWriter() throws IOException {

        if (logger.isTraceEnabled()) {
            logger.trace("begin openWriter()");
        }

        // Same lock order as close and doRolloverInternal: gate first, then PRINTERS_SEMAPHORE.
        synchronized(WRITER_CHANGE_GATE) {
            // first block until all writers have finished writing so we don't
            // accidentally close the file while writing to it
            synchronized(PRINTERS_SEMAPHORE) {

                // wait until our writers are finished
                while (printerCount != 0) {
                    try {
                        // waiting for changes to the PRINTERS_SEMAPHORE object,
                        // which occurs during changes to the work counter, etc.,
                        // NOT during close signals or removing of lock via the gate
                        PRINTERS_SEMAPHORE.wait();
                    }
                    catch(InterruptedException e) {
                        logger.debug("Interrupted while attempting to configure writer: " + e, e);
                        reportError("Interrupted while attempting to configure writer", e, true);
                        throw new IllegalStateException("Interrupted while attempting to configure writer");
                    }
                }

                // now we can clean up and re-init with a new file
                if (writer != tempWriter) {

                    // close any previously open writer, then open the active file
                    close(writer, "closing the active open file");
                    // This branch is skipped after close has set writer to tempWriter, so a closed
                    // writer is not reopened. Mode "rwd" writes each content update synchronously
                    // to storage.
                    RandomAccessFile newFileOut = new RandomAccessFile(currentActiveFile, "rwd");

                    // always rely on the true length of the file, as we may be appending, and
                    // we can't write anywhere but at the end of the file -- seek beyond results
                    // in a sparse file
                    FileChannel channel = newFileOut.getChannel();
                    long initialChannelSize = channel.size();
                    // The channel shares this file pointer, so seeking to the end makes the writer
                    // append to existing content rather than overwrite it.
                    newFileOut.seek(initialChannelSize);

                    // The encoder buffers chars, which is why write flushes after every call.
                    Writer newFileWriter = Channels.newWriter(newFileOut.getChannel(), "UTF-8");

                    // assign our private member variables
                    getFileTimestamp().resetAndSaveTimestamp();
                    fileOut = newFileOut;
                    writer = newFileWriter;

                }
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("end openWriter()");
        }

        return;
    }
    
    /**
     * The FileTimestamp holding the current file's creation timestamp
     * from the OS; may not work on some platforms.
     * @return The FileTimestamp holding the current file's creation timestamp
     * from the OS; may not work on some platforms.
     */
    protected FileTimestamp getFileTimestamp() {
        // Created lazily from the active file's directory and name, so setCurrentFile must have
        // run first.
        if(creationTime == null) {
            creationTime = new FileTimestamp(getCurrentDirectory(), getCurrentFile().getName());
        }
        return creationTime;
    }

    /**
     * Close this writer.  Any writes after this method has been called will
     * not be sent to the file(s) specified.
     */
    @Override
    public void close() {

        logger.debug("begin close()");

        synchronized(WRITER_CHANGE_GATE) {
            synchronized (PRINTERS_SEMAPHORE) {

                // wait until our writers are finished
                while (printerCount != 0) {
                    try {
                        // waiting for changes to the PRINTERS_SEMAPHORE object,
                        // which occurs during changes to the work counter, etc.,
                        // NOT during close signals or removing of lock via the gate
                        PRINTERS_SEMAPHORE.wait();
                    }
                    catch(InterruptedException e) {
                        logger.debug("Interrupted while attempting to close writer: " + e, e);
                        reportError("Interrupted while attempting to close writer", e, true);
                        throw new IllegalStateException("Interrupted while attempting to close writer");
                    }
                }

                // switch out the current writer so no other thread
                // can attempt to write to the file
                writer = tempWriter;
            }

            logger.debug("cancelling timer: " + timer);
            if(timer != null) {
                timer.cancel();
            }

            // close all the file streams to be sure, if possible
            close(writer, "closing RolloverWriter");
            // writer is already tempWriter here, so the first close does not touch the file.
            // Closing fileOut releases the file and its channel.
            close(fileOut, "closing RolloverWriter's file");
        }

        logger.debug("end close()");

        return;
    }

    /**
     * Close failures are reported but not rethrown, so one failing stream does not stop the rest
     * of a close.
     */
    private void close(Closeable closeable, String msg) {
        logger.debug("begin closing writer: " + msg);
        if(closeable != null) {
            try {
                logger.debug("closing... " + msg);
                closeable.close();
            }
            catch(IOException e) {
                logger.debug("IOException while closing (msg='" + msg +"'): " + e, e);
                reportError("Error: " + msg, e, true);
            }
        }
        logger.debug("end closing writer: " + msg);
    }

    /**
     * Without a reporter the error is only logged at warn level.
     */
    private void reportError(String description, Exception e, boolean printExceptionType) {
        if(errorReporter != null) {
            errorReporter.error(description, e, printExceptionType);
        } else {
            logger.warn("(error in rolling writer, reporter=null): \"" + description + "\", exception=" + (e != null ? e.getLocalizedMessage(): e));
        }
    }

    /**
     * Flush the current contents being written out.
     */
    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    /**
     * Writes the given array of characters at the given offset and length.
     * @param cbuf The buffer of chars to write.
     * @param off The starting offset.
     * @param len The number of chars to write.
     */
    @Override
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        // wait until the writer has been established and assigned to a member variable
        synchronized(WRITER_CHANGE_GATE) {
            // sneak in a "wait" on the gate, then allow the gate to be opened
            // immediately so we don't hold things up unless already using on
        }
        // Registering as a printer makes the writer-swapping code wait for this call to finish.
        // The counter is released in finally, so an exception still wakes any waiter.
        synchronized (PRINTERS_SEMAPHORE) {
            printerCount++;
        }

        try {
            writer.write(cbuf, off, len);
            // Flushing on every call pushes encoded bytes to the channel, so the size that
            // doRolloverInternal copies includes every completed write. bytesProcessed then counts
            // chars, not UTF-8 bytes, so multi-byte text grows the file faster than the count.
            writer.flush();

            // NOTE: This method does NOT check for rollover or do the rollover itself --
            // that is up to a caller or the timer task

            synchronized (PRINTERS_SEMAPHORE) {
                bytesProcessed += len;
            }
        }
        finally {

            synchronized (PRINTERS_SEMAPHORE) {
                printerCount--;
                if(printerCount == 0) {
                    // there are no more writers for now, so allow anything
                    // else to happen where that might be waiting
                    PRINTERS_SEMAPHORE.notifyAll();
                }
            }
        }
        return;
    }

    /**
     * Return the total number of bytes written since opening the active file.
     * @return Number of bytes written so far on the active file.
     */
    public long getByteCount() {
        return bytesProcessed;
    }
    
    /**
     * Returns true if the currently active output file has exceeded a defined limit
     * and should be rolled over.
     * @return True if the currently active output file has exceeded a defined limit
     * and should be rolled over.
     */
    public boolean doRolloverCheck()
    {
        synchronized(rollCheck) {
            if(logger.isDebugEnabled()) {
                logger.debug("doRolloverCheck");
            }

            // Once set, the flag latches until a rollover succeeds, so the strategies are not
            // asked again in between.
            if(isTimeToRoll) {
                return true;
            }

            // get the time that the file was created
            long creationTimeMS = getFileTimestamp().getCreateTime();
            Date creationDate = new Date(creationTimeMS);

            boolean doRolloverNow = false;

            // check all our rollover strategies again to see if any
            // of them say we should rollover the active file
            for (RolloverStrategy strat : strategyList) {
                // Holds because the loop breaks on the first true answer.
                assert !doRolloverNow;
                // Strategies are asked in list order and the first true answer wins. The byte
                // argument is the char count kept by write.
                doRolloverNow = strat.rolloverNow(creationDate, bytesProcessed);
                if (logger.isDebugEnabled()) {
                    logger.debug((strat.getClass().getName()) + ": " + "time for rollover? " + doRolloverNow + ", date=" + creationDate + ", bytesProcessed=" + bytesProcessed);
                }
                if (doRolloverNow) {
                    // the rollover itself is done by a later call to doRollover
                    isTimeToRoll = true;
                    break;
                }
            }
            return isTimeToRoll;
        }
    }

    public boolean isTimeToRoll() {
        boolean b = false;
        synchronized(rollCheck) {
            b = isTimeToRoll;
        }
        return b;
    }

    /**
     * Performs a rollover operation on the current write stream, if a
     * previous rollover check found it was time to roll.
     * This resets the number of bytes processed for the active file.
     * 
     * @return <code>true</code> if the file was actually rolled over,
     *         <code>false</code> otherwise.
     */
    public synchronized boolean doRollover()
    {
        boolean b = false;
        synchronized(rollCheck) {
            // Rolls only when a prior check set the flag; returns false otherwise.
            if(isTimeToRoll) {
                //force the write
                b = doRollover(true);
            }
        }
        return b;
    }
    
    /**
     * Performs a rollover operation on the current write stream.
     * This resets the number of bytes processed for the active file.
     * @param forceOp Indicates if we should force a rollover operation
     * now, whether we "ought to" or not.  <code>true</code> will force the command,
     * <code>false</code> only rolls if a previous rollover check found it was time.
     * @return <code>true</code> if the file was actually rolled over,
     *         <code>false</code> otherwise.
     */
    public synchronized boolean doRollover(boolean forceOp) {
        if(logger.isTraceEnabled()) {
            logger.trace("doRollover? force=" + forceOp);
        }
        boolean ret = false;
        synchronized(rollCheck) {
            // On failure isTimeToRoll stays set, so the next check reports true again and the roll
            // is retried. IO failures leave as the unchecked ConfigException.
            if(forceOp || isTimeToRoll) {
                try {
                    doRolloverInternal();
                    ret = true;
                    isTimeToRoll = false;
                }
                catch(FileNotFoundException fnf) {
                    logger.error("Rolling file not found, " + fnf.getLocalizedMessage());
                    throw new ConfigException(fnf);
                }
                catch(IOException ioe) {
                    logger.error("IO Exception writing to rolling file, " + ioe, ioe);
                    throw new ConfigException("IO Exception writing to rolling file, " + ioe, ioe);
                }
            }
        }
        return ret;
    }

    /**
     * Rolls in three steps. First, tempWriter is swapped in once no write is running. Next, the
     * active file is copied to a new rolled file and emptied. Last, a writer on the emptied file
     * is swapped in and what tempWriter collected is replayed. Writes during the copy therefore
     * block only briefly and land in memory.
     */
    private void doRolloverInternal()
    throws FileNotFoundException, IOException
    {
        if(logger.isTraceEnabled()) {
            logger.trace("doRolloverInternal");
        }

        // get our open file channel
        FileChannel activeFileChannel = fileOut.getChannel();

        synchronized(WRITER_CHANGE_GATE) {

            // wait until our writers are finished
            synchronized(PRINTERS_SEMAPHORE) {
                while(printerCount > 0) {
                    try {
                        // waiting for changes to the PRINTERS_SEMAPHORE object,
                        // which occurs during changes to the printer work counter
                        if(logger.isTraceEnabled()) {
                            logger.trace("doRolloverInternal, waiting.....");
                        }
                        PRINTERS_SEMAPHORE.wait();
                    }
                    catch(InterruptedException e) {
                        if(logger.isTraceEnabled()) {
                            logger.trace("doRolloverInternal, Interrupted while attempting to configure writer, " + e, e);
                        }
                        throw new IllegalStateException("Interrupted while attempting to configure writer");
                    }
                }

                // buffer all writes in the temp writer while the active file is rolled
                if(logger.isTraceEnabled()) {
                    logger.trace("doRolloverInternal, switch over from tempWriter to writer");
                }
                writer = tempWriter;
            }
        }

        // Post-increment, so this roll uses the current id and the next roll gets the following
        // one.
        int fileIdNum = uniqueFileId++;
        Date date = new Date();
        Date time = date;
        String rolloverFileName;
        // create the schema for the name of the file
        String tmpPattern = this.getRolloverFileFormat().format(FILE_FMT);
        // Example: with pattern out-{1}.txt and id 42, tmpPattern is out-%1$08d.txt and the name
        // is out-00000042.txt.
        rolloverFileName = String.format(tmpPattern, fileIdNum, date, time);
        if(logger.isDebugEnabled()) {
            logger.debug("new output rollover filename: '" + rolloverFileName + "'");
        }
        // An existing file of the same name is truncated and overwritten, so a pattern whose
        // result does not change between rolls keeps only the latest copy.
        File rolloverFile = new File(rolloverDirectory, rolloverFileName);

        // create the new rolled file
        FileOutputStream rolloverOut = new FileOutputStream(rolloverFile, false);

        // Used for performance analysis only
        long timeCheck = 0;
        if(logger.isDebugEnabled()) {
            timeCheck = System.nanoTime();
        }

        // copy the active file's contents into the rolled file
        FileChannel rolloverChannel = rolloverOut.getChannel();
        long activeFileChannelSize = activeFileChannel.size();
        if(logger.isDebugEnabled()) {
            logger.debug("transfering bytes from active file to rolled file: " + activeFileChannelSize);
        }
        // Copies from position 0 regardless of the channel position, so the whole active file goes
        // into the rolled file.
        activeFileChannel.transferTo(0, activeFileChannel.size(), rolloverChannel);

        close(rolloverOut, "closing the rollover file");

        if(logger.isDebugEnabled()) {
            timeCheck = (System.nanoTime() - timeCheck);
            logger.debug("time spent rolling over file: " + Convert.formatElapsedTimeNano(timeCheck)+ " =>  to file: " + rolloverFileName);
        }

        // start writing at beginning of the active file, discarding the contents
        // that were just copied to the rolled file
        activeFileChannel.truncate(0);
        // truncate already moves a position past the new size back to 0; the seek makes the write
        // position explicit.
        fileOut.seek(0);

        // The old file writer is not closed, because closing a Channels writer closes the channel,
        // which this new writer reuses.
        Writer newFileWriter = Channels.newWriter(activeFileChannel, "UTF-8");
        getFileTimestamp().resetAndSaveTimestamp();

        synchronized(WRITER_CHANGE_GATE) {
            synchronized(PRINTERS_SEMAPHORE) {

                while (printerCount != 0) {
                    try {
                        // waiting for changes to the PRINTERS_SEMAPHORE object,
                        // which occurs during changes to the work counter, etc.,
                        // NOT during close signals or removing of lock via the gate
                        PRINTERS_SEMAPHORE.wait();
                    }
                    catch(InterruptedException e) {
                        reportError("Interrupted while attempting to rollover writer", e, true);
                        throw new IllegalStateException("Interrupted while attempting to rollover writer");
                    }
                }

                // Buffered chars are written before the semaphore is released, so they land ahead
                // of any write that arrives after the swap.
                writer = newFileWriter;

                // write the chars buffered during the rollover into the emptied
                // active file and clear the buffer
                StringBuffer tempBuffer = tempWriter.getBuffer();
                // The new count starts at the number of replayed chars rather than zero.
                bytesProcessed = tempBuffer.length();
                newFileWriter.write(tempBuffer.toString());
                newFileWriter.flush();
                if(logger.isDebugEnabled()) {
                    logger.debug("transfering buffered chars to newly emptied active file: " + bytesProcessed);
                }
                tempBuffer.setLength(0);
            }
        }
   }

	/**
	 * Return the list of rollover strategies.
	 * 
	 * @return The list of rollover strategies.
	 */
	public List<RolloverStrategy> getStrategy() {
		return strategyList;
	}
}
