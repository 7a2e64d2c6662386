package com.pelvofen.atg.datasource;

/**
 * A plugin implements this interface (directly or indirectly) to participate in sending
 * back checkpoint and other messages to the GoldenGate Java Module.
 *
 */
public interface GGConfig {
    /** Method used to notify the GoldenGate module that a checkpoint occurred within the plug-in.
     * @param seqNo the data source sequence number
     * @param RBA the data source RBA
     * @param confirmCkpt does the plug-in want the GG module to log checkpoint confirmation message?
     * @return a status code for the checkpoint request
     */
    int setCheckpoint(long seqNo, long RBA, boolean confirmCkpt);

    /** Method to set a property in GoldenGate Java Module.
     * @param key property name to set
     * @param value property value 
     */
    void setProperty(String key, String value);
}
