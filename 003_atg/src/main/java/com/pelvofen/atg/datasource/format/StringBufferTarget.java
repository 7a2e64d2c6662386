package com.pelvofen.atg.datasource.format;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  * An abstract class for working with a StringBuffer as an underlying buffer for a FormattedTarget.
  */
public abstract class StringBufferTarget implements FormattedTarget {
    private final static Logger logger = LoggerFactory.getLogger(StringBufferTarget.class);

    private final PrintWriter writer;
    private final StringWriter dataBuffer;
    private StringBuffer currentBuf = null;
    private String currentMsg = null;


    private static final int SZ_10KB = 10*1024;

    /**
     * If the largest message is more than this factor bigger than the smallest one,
     * the working buffer is trimmed to save memory.
     */
    private static final int XFACTOR = 10;

    private int maxMsgSz = -1;
    private int minMsgSz = Integer.MAX_VALUE;
    private int defaultInitialMsgSize = 100;
    /**
     * numMsgSent counts successful sends only. totalCount also counts failed and repeated
     * attempts.
     */
    private int numMsgSent;
    private int totalCount; // number of delivery attempts
    private long bytesSent = 0;
    private long bytesProcessed = 0;
    private boolean trimEnabled = false;

    private boolean disabled = false;

    public StringBufferTarget() {
        this.dataBuffer = new StringWriter(defaultInitialMsgSize);
        this.writer = new PrintWriter( new BufferedWriter(dataBuffer));
    }

    abstract public boolean send( String message) throws Exception;


    public int getTotalSent() {
        return this.getNumMsgSent();
    }
    public int getTotalCount() {
        return totalCount;
    }

    @Override
    /**
     * Deliver the current set of messages.
     *
     * @return true if the message was able to be sent.
     */
    public synchronized boolean deliver() throws Exception {

        // Update the currentMsg buffer if it is null;
        // If currentMsg is not null then is has NOT been sent; it is still being processed.
        if (currentMsg == null) {
            writer.flush();
            currentBuf = dataBuffer.getBuffer();

            currentMsg = currentBuf.toString();
        }

        // Length, byte totals and min/max size are updated before sending. As a result
        // bytesProcessed and the size range also include retries and failures, while bytesSent
        // counts successes only.
        int msgLength = currentMsg.length();
        bytesProcessed += msgLength;
        totalCount++;
        maxMsgSz = Math.max( maxMsgSz, msgLength);
        minMsgSz = Math.min( minMsgSz, msgLength);

        boolean statusOk = false;
        try {
            statusOk = send(currentMsg);
        }
        catch( Exception e) {
            // The send failed; pass the exception on to the caller.
            throw e;
        }
        finally {
            // The buffer is cleared only after a successful send. That clearing is what lets the
            // next deliver take a fresh message.
            if (statusOk) {
                numMsgSent++;
                bytesSent += msgLength;

                // Reset the buffer so it can be reused for the next message.
                currentBuf.setLength(0);

                // Look to see if we need to "trim" the buffer.  This should make it more memory efficient.
                if (this.trimEnabled) {
                    // Trimming needs both conditions. Example: max 20000 and min 1500 gives 1500 <
                    // 20000/10 = 2000, so the buffer is trimmed. With min 2500 it is not.
                    if (maxMsgSz > SZ_10KB &&
                            minMsgSz < maxMsgSz / XFACTOR) {
                        trimBuffer();
                    }
                }
                // Clearing both fields makes the next deliver flush the writer and read a new
                // message.
                currentBuf = null;
                currentMsg = null;
            }
            else {
                // On failure, or when send throws, only a summary is logged. Messages of 200
                // characters or fewer are logged whole.
                String summary = "";
                if (msgLength <= 200) {
                    summary = currentMsg;
                } else {
                    // Longer messages keep the first 150 and the last 45 characters. Example: a
                    // 1000-character message logs characters 0-149 and 955-999.
                    int headerIndex = 150;
                    int tailIndex  = msgLength-45;
                    String header = currentMsg.substring(0,headerIndex);
                    String middle = "]...[";
                    String trailer = currentMsg.substring(tailIndex);
                    summary = header+middle+trailer;
                }
                logger.info("Message not able to be processed: length="+ msgLength+", summary=["+summary+"]");

            }
        }
        return statusOk;
    }

    private void trimBuffer() {
        currentBuf.trimToSize();
        if (logger.isDebugEnabled()) logger.debug("trim buffer: largest msg exceeded 10kb && is "+
                XFACTOR+"x smallest msg: smallest msg="+minMsgSz+"; largest msg="+maxMsgSz);
    }

    @Override
    public PrintWriter getWriter() {
        return this.writer;
    }

    @Override
    public void close() {
        writer.close();
    }

    /**
     * Get the number of messages sent to "target"
     * @return the number of msgs sent.
     */
    public int getNumMsgSent() {
        return numMsgSent;
    }

    /**
     * Get the number of bytes sent to "target"
     * @return the number of bytes sent.
     */
    public long getBytesSent() {
        return bytesSent;
    }

    /**
     * Get the number of bytes processed.
     * @return the number of bytes processed.
     */
    public long getBytesProcessed() {
        return bytesProcessed;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean b) {
        this.disabled = b;
    }
}
