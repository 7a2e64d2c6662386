package com.pelvofen.atg.trail.tao;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of one transaction, in the order they were read.
 */
public class Transaction
{
    private final List _records = new ArrayList();

    public void addRecord(Record rec)
    {
        _records.add(rec);
    }

    public List getRecords()
    {
        return _records;
    }
}
