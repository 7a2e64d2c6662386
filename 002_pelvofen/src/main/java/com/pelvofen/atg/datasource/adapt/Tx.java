package com.pelvofen.atg.datasource.adapt;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.GGTranID;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;

import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the adapter for {@link DsTransaction} that contains
 * an Iterable interface for all operations in the transaction, making
 * each {@link DsOperation} an Op (see {@link Op}).
 *
 * <p>In addition the TableMetaData can be attained for Java native
 * functionality, such as expressing SQL (note: in assuming the
 * source transactions originate from RDBMS) to apply a transaction
 * to a target database (in the case of a single RDBMS target table,
 * assuming transactions do not contain operations for multiple
 * tables).
 * </p>
 */

public class Tx implements Iterable<Op>, DsAdapter<DsTransaction> {

    private static final Logger logger = LoggerFactory.getLogger(Tx.class);

    /**
     * Transaction instance from the source handler, provided to {@link DataSourceListener#transactionCommit(DsEvent, DsTransaction)}.
     */
    private final DsTransaction tx;

    /**
     * Data Source meta-data for the event, optionally provided with
     * the transaction.
     * This value might be {@code null} if it wasn't provided.
     */
    private final DsMetaData meta;

    /**
     * This is the optionally provided configuration. If not
     * null, then the operations returned by {@link #iterator()}
     * will contains more detailed information, such as a
     * formatted value.
     */
    private final DsConfiguration conf;



    /**
     * Constructor requires a {@link DsTransaction} instance, and a {@link DsMetaData} object.
     *
     * @param transaction The transaction instance being adapted
     * @param metaData Data Source meta-data
     */
    private Tx(DsTransaction transaction, DsMetaData metaData) {
        // Operations iterated from a Tx built this way get a null configuration, passed on to
        // every Op and Col.
        this(transaction, metaData, (DsConfiguration)null);
    }

    /**
     * Constructor requires a {@link DsTransaction} instance, and a
     * {@link DsMetaData} object.
     *
     * @param transaction The transaction instance being adapted
     * @param metaData Data Source meta-data
     * @param config Configuration meta-data, used for viewing the data
     *  in a formatted way
     */
    public Tx(DsTransaction transaction,
              DsMetaData metaData,
              DsConfiguration config) {
        // Nothing is checked here. Every accessor dereferences tx, so a null transaction fails on
        // first use.
        tx = transaction;
        meta = metaData;
        conf = config;
    }
    
    
    /**
     * Gets the DsTransaction object that is being adapted
     * @return the transaction
     */
    public DsTransaction getTransaction() {
        return tx;
    }


    /**
     * Get the number of operations in the transaction.
     * @see DsTransaction#size()
     * @return Number of operations in the transaction
     */
    public final int getNumOps() {
        // Counts the operations held in this transaction object, the same value as size() and
        // getSize().
        return tx.size();
    }


    /**
     * Get the total number of operations in the transaction.
     * @see DsTransaction#getTotalOps()
     * @return Total number of operations for the transaction
     */
    public final int getTotalOps() {
        // Read separately from the transaction. It is not derived from size().
        return tx.getTotalOps();
    }


    /**
     * Get the number of operations in the transaction.
     * Same as {@link #getNumOps()}
     * @return Number of operations in the transaction
     */
    public final int size() {
        return tx.size();
    }


    /**
     * Get the number of operations in the transaction.
     * Same as {@link #getNumOps()}
     * @return Number of operations in the transaction
     */
    public final int getSize() {
        return tx.size();
    }


    /**
     * Get the timestamp (commit time) of the transaction.
     * @return transaction timestamp
     */
    public String getTimestamp() {
        return tx.getTimestampAsString();
    }
    
    
    /**
     * Get the transaction commit (end) time.
     * @return end time
     * @see DsTransaction#getTimestampAsString()
     */
    public String getEndTime() {
        // Identical to getTimestamp(). The commit timestamp is the end time.
        return tx.getTimestampAsString();
    }
    
    
    /**
     * Get the start time of the transaction.
     * @return transaction start time
     * @see DsTransaction#getStartTxTimeAsString()
     */
    public String getStartTime() {
        return tx.getStartTxTimeAsString();
    }

    /**
     * Get the read time of the transaction.
     * @return transaction read time
     * @see DsTransaction#getReadTimeAsString()
     */
    public String getReadTime() {
        return tx.getReadTimeAsString();
    }


    /**
     * Get the transaction ID for the transaction. 
     * @see DsTransaction#getTranID()
     * @return transaction ID.  Note that the transaction ID is expressed in a 
     * source database native spec.
     *  
     */
    public final GGTranID getXid() {
        return tx.getTranID();
    }


    /**
     * Get the transaction ID for the transaction. 
     * @see DsTransaction#getTranID()
     * @return transaction ID.  Note that the transaction ID is expressed in a 
     * source database native spec.
     *  
     */
    public final GGTranID getTranID() {
        return tx.getTranID();
    }


    /**
     * Get the transaction ID and position, which is the same as the transaction ID.
     * @see DsTransaction#getTranID()
     * @return transaction ID and position.  
     *  
     */
    public final GGTranID getPosition() {
        // The transaction ID doubles as the position, so this returns the same object as
        // getTranID().
        return tx.getTranID();
    }


    /**
     * Get the RBA number of the transaction ID ({@code long} value).
     * @see GGTranID#getRBA()
     * @return numeric RBA from the transaction ID.
     *  
     */
    public final long getRBA() {
        // Both RBA and seqno come from the transaction ID, not from any operation's position.
        return tx.getTranID().getRBA();
    }


    /**
     * Get the sequence number (seqno) of the transaction ID ({@code long} value).
     * @see GGTranID#getSeqNo()
     * @return numeric seqno from the transaction ID.
     *  
     */
    public final long getSeqno() {
        return tx.getTranID().getSeqNo();
    }


    /**
     * Get just the position String (without the transaction ID). The 
     * start position is extracted either from the first operation in 
     * the transaction, or from the transaction ID if it does not 
     * contain any operations. 
     *
     * @return A String representing the starting position of the 
     * transaction.
     */
	public final String getStartPos() {
		// With no operations the result is the transaction ID's string form, so the format differs
		// from an operation position. An operation position may itself be null.
		String start = tx.size() > 0 ? tx.getOperations().get(0).getPosition() : tx.getTranID().toString();
		return start;
	}


    /**
     * Get just the position String (without the transaction ID). The
     * end position is extracted either from the last operation in 
     * the transaction, or from the transaction ID (if it does not 
     * contain any operations.
     *
     * @return A String representing the ending position of the 
     * transaction.
     */
	public final String getEndPos() {
		// Last index is size()-1, so with 3 operations the position of operation 2 is used. The
		// size check keeps an empty transaction from calling get(-1).
		String end = tx.size() > 0 ? tx.getOperations().get(tx.size()-1).getPosition() : tx.getTranID().toString();
		return end;
	}


    /**
     * Gets the {@link DsMetaData} for the transaction.
     * @return Data Source metadata.
     */
    public final DsMetaData getMeta() {
        return meta;
    }
    

    /**
     * Get the {@link com.pelvofen.atg.datasource.DsOperation} elements 
     * for the operation.
     *
     * @return A {@code List} of the {@code DsOperation} elements for the 
     * transaction
     */
    public final List<DsOperation> getOperations() {
        return tx.getOperations();
    }


    /**
     * Returns an iterator for the {@link Op} objects
     * in the transaction, or an empty iterator if there
     * are no operations in the transaction.
     *
     * <p>This method is used to implement the {@code Iterable}
     * interface, which allows for loops such as the
     * following:
     * <pre>{@code
     *      for (Op op : tx) {
     *         ... do something with op
     *      }
     * }</pre></p>
     *
     * @return An iterator over the operations in the transaction.
     */
    public ListIterator<Op> iterator() {

        if (logger.isTraceEnabled()) {
            logger.trace("create iterator for Op(" + this + ")");
        }

        // Get the operations from the transaction
        List<DsOperation> ops = getOperations();

        // Wrap the iterator for operations (as raw DsOperation objects) in one that
        // instantiates the wrapper Op objects.
        ListAdapterIterator<DsOperation, Op> iter
                = new ListAdapterIterator<DsOperation, Op>(ops, meta, conf) {

            // Wrap operation, meta-data, name, and optional config in individual 'Op' objects
            @Override
            protected Op get(int index) {
                @SuppressWarnings("unchecked")
                DsOperation operation = list.get(index);

                // Iteration needs non-null data source metadata, because each operation's table
                // metadata is fetched from it.
                DsMetaData dsMeta = (DsMetaData) meta;

                // Table metadata is looked up per operation by its own table name, so operations
                // on different tables get their own metadata.
                TableMetaData tblMeta = dsMeta.getTableMetaData(operation.getTableName());
                // The same configuration is handed to every Op and from there to each of its
                // columns.
                Op op = new Op(operation, tblMeta, conf);

                return op;
            }

        };

        return iter;
    }
    

    
    /**
     * Compares two transactions for equality
     * 
     * <p>Two transactions are equal if the wrapped transactions compare equal.</p>
     *
     * @param obj The Object (hopefully a DsAdapter) to compare
     * against.
     * @return {@code true} if the object being compared is
     * a DsAdapter and the adaptee compares equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Tx)) {
            return false;
        }
        DsTransaction otherTx = ((Tx) obj).tx;

        // Only the wrapped transaction decides equality. Metadata and configuration are ignored,
        // matching hashCode().
        return this.tx.equals(otherTx);
    }
    
    /**
     * @see DsAdapter#hashCode()
     */
    public int hashCode() {
        return tx.hashCode();
    }

    /**
     * @see DsAdapter#toString()
     */
    public String toString() {
        return tx.toString();
    }


    /**
     * @see com.pelvofen.atg.datasource.adapt.DsAdapter#getData()
     */
    public DsTransaction getData() {
        // Same instance as getTransaction(). This is the DsAdapter accessor.
        return tx;
    }

}
