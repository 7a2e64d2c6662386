package com.pelvofen.atg.datasource.adapt;

import com.pelvofen.atg.datasource.DsColumn;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsRecord;
import com.pelvofen.atg.datasource.DsToken;
import com.pelvofen.atg.datasource.TxState;
import com.pelvofen.atg.datasource.meta.ColumnMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.datasource.meta.TableName;
import com.pelvofen.atg.util.Convert;

import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the adapter for {@link DsOperation} implements
 * an Iterable interface for all columns in the operation, making
 * each column an OOA object. By this, user handlers operating on
 * the transaction can have columns fully expressed as objects,
 * allowing columns to have methods for getting their value as
 * native Java datatypes, JDBC, or even text.
 *
 * <p>In addition an object is added ({@link TableMetaData}) which
 * can be used for providing additional behavior (for instance,
 * writing the to INSERT or UPDATE or other SQL for the record).
 * </p>
 */
public class Op implements Iterable<Col>, DsAdapter<DsOperation> {

    /**
     * Only the iterator and constructor trace/debug messages use this logger; they are guarded so
     * the string building is skipped when those levels are off.
     */
    private static final Logger logger = LoggerFactory.getLogger(Op.class);

	/**
	 * Operation instance from a transaction, provided to {@link DataSourceListener#operationAdded(DsEvent, DsTransaction, DsOperation)}.
	 */
    private final DsOperation op;

    /**
     * Table metadata for the source table, optionally provided with the operation.
     * This value might be {@code null} if it wasn't provided.
     */
    private final TableMetaData meta;

    /**
     * This is the optionally provided configuration. If not
     * null, then the columns returned by {@link #iterator()}
     * will contains more detailed information, such as a
     * formatted value.
     */
    private final DsConfiguration conf;



    /**
     * Constructor requires a {@link DsOperation} instance, and a
     * {@link TableMetaData} object.
     *
     * @param operation The operation instance being adapted
     * @param tableMeta The table metadata
     */
    private Op(DsOperation operation, TableMetaData tableMeta) {
        // Columns from an Op built this way get no configuration, so they carry no formatted
        // value.
        this(operation, tableMeta, (DsConfiguration)null);
    }


    /**
     * Constructor requires a {@link DsOperation} instance, and
     * a {@link TableMetaData} object. For columns returned
     * by {@link #iterator()}, the final optional argument
     * ({@link DsConfiguration}) will be used to create
     * {@code Col} objects with additional meta-information,
     * such as the proper formatted (string) value for the
     * column.
     *
     * @param operation The operation instance being adapted
     * @param tableMeta The table metadata
     * @param config Optional configuration, used for column-related
     * operations, such as providing the formatted (string) value.
     */
    public Op(DsOperation operation, TableMetaData tableMeta, DsConfiguration config) {
        // With trace enabled, tableMeta is dereferenced here, so it must be non-null whenever
        // trace logging is on.
        if (logger.isTraceEnabled()) {
            logger.trace("Create Op(" + operation + ") "
                         + tableMeta.getTableName()
                         + ": cols(" + tableMeta.getNumColumns() + ") / "
                         + "keycols ("+ tableMeta.getNumKeyColumns() + "): "
                         + Convert.listToString(tableMeta.getKeyColumns()));
        }
        // All three fields are final. The wrapper never changes which operation, metadata or
        // configuration it exposes.
        op = operation;
        meta = tableMeta;
        conf = config;
    }
    
    
    /**
     * Return the {@link DsOperation} instance.
     * @return the operation
     */
    public DsOperation getData() {
        // This is the DsAdapter accessor. It returns the same instance as getOperation().
        return op;
    }
    

    /**
     * Get the original {@link DsOperation} instance that
     * this class adapts.
     *
     * @return The wrapped {@code DsOperation} instance.
     */
    public DsOperation getOperation() {
        return op;
    }


    /**
     * Gets a Token from the {@code DsOperation}
     * @param key Key (name) for the token
     * @return token associated with the key, or null
     * if there is no token for the operation matching the key.
     */
    public DsToken getToken(String key) {
        return op.getToken(key);
    }
    
    /**
     * Gets an Env from the {@code DsOperation}
     * @param key Key (name) for the env
     * @return env value associated with the key, or null
     * if there is no Env for the operation matching the
     * key.
     */
    public String getEnv(String key,String alias) {
        return op.getEnv(key,alias);
    }
    
    /**
     * Judges if a defined Env is set.
     * @param key Key (name) for the Env
     * @return true if the Env is set
     * @return false if the Env is not set
     */
    public boolean isEnvSet(String key,String alias) {
    	// An env counts as set only when getEnv returns a non-null value for this key and alias.
    	return (op.getEnv(key,alias) != null);
    }

    /**
     * Return if the {@link DsOperation} is marked changed or not. 
     * @return boolean true if the {@link DsOperation} was changed, false otherwise (if the record was not changed or if changes are not applicable)
     * @see DsOperation#isChanged()
     */
    public boolean isChanged() {
        return op.isChanged();
    }

	/**
	 * @return Return number of columns in the operation.
	 */
	public final int getNumColumns() {
		return op.getNumColumns();
	}

    /**
     * Return the number of columns (or fields) in the operation. See
     * {@link DsOperation#getNumColumns()}
     *
     * @return Number of columns in the operation.
     */
    public final int size() {
        // Same value as getNumColumns(). Both read the column count of the wrapped operation.
        return op.getNumColumns();
    }


	/**
	 * Returns the current position from the operation.
	 * 
	 * @return A String value representing the position of the operation, may be
	 *         null when not set.
	 */
	public final String getPosition() {
		return op.getPosition();
	}


	public final long getRba() {
		// RBA part of this operation's own position. Tx.getRBA instead reads the transaction ID.
		return op.getPositionRba();
	}

	public final long getSeqno() {
		return op.getPositionSeqno();
	}
	
	public TxState getTxState() {
		return op.getTxState();
	}
	
	public String getSqlType() {
		return op.getSqlType();
	}


	/**
	 * Getter method to get the OpType for the source operation.
	 * 
	 * @return returns the OpType instance for the source operation.
	 */
 	public final DsOperation.OpType getOpType() {
		return op.getOperationType();	
	}

	/**
	 * Getter method to get the OpType (Operation Type) for the source operation.
	 * <p>
	 * For example, this is used by an adaptor to get the {@link DsOperation.OpType} when the listener operationAdded method is
         * invoked for the source operation.
	 * 
	 * @return returns the OpType instance for the source operation.
	 */
	public final DsOperation.OpType getOperationType() {
		// Same result as getOpType(). Both names are kept for callers using either one.
		return op.getOperationType();
	}

	/**
	 * Get the timestamp of the operation.
	 * @return operation timestamp
	 */
	public String getTimestamp() {
		return op.getTimestampAsString();
	}

    /**
     * Gets the {@link TableMetaData} for the operation.
     * @return Table meta-data for the operation.
     */
    public final TableMetaData getTableMeta() {
        // May be null when no table metadata was supplied.
        return meta;
    }


	/**
	 * Gets the TableName associated with this {@link DsOperation}.
	 * @return The TableName info for this DsOperation
	 */
	public final TableName getTableName() {
		// The name comes from the operation itself, not from the table metadata, so it is
		// available even when meta is null.
		return op.getTableName();
	}


    public final DsRecord getRecord() {
    	return op.getRecord();
    } 


	public final List<DsColumn> getColumns() {
		return op.getColumns();
	}

 	public final DsColumn getColumn(int index) {
		// Fetches the column list on every call. An index outside 0..size()-1 throws
		// IndexOutOfBoundsException.
		return op.getColumns().get(index);
	}


    /**
     * Returns an iterator for the {@link Col} objects
     * in the operation, or an empty iterator if there
     * are no columns in the operation.
     *
     * <p>This method is used to implement the {@code Iterable}
     * interface, which allows for loops such as the
     * following:
     * <pre>{@code
     *      for (Col col : op) {
     *         ... do something with col
     *      }
     * }</pre></p>
     *
     * @return An iterator over the columns in the operation.
     */
    public ListIterator<Col> iterator() {

        if (logger.isDebugEnabled()) {
            logger.debug("create iterator for Op(" + this + ")");
        }

        // Iteration starts at column 0. Each call to get builds a new Col, so Col objects are not
        // reused between calls.
        return new ListAdapterIterator<DsColumn, Col>(0, getColumns(), meta, conf) {

            // Wrap column, table meta-data, name, and optional config in individual 'Col' objects
            @Override
            protected Col get(int index) {

                @SuppressWarnings("unchecked")
                TableMetaData tblMeta = (TableMetaData) meta;

                DsColumn column = list.get(index);
                // Column metadata is looked up by the same index as the column. The table metadata
                // must be non-null, and its column order must match the operation's column order.
                ColumnMetaData colMeta = tblMeta.getColumnMetaData(index);
                // The configuration is passed through so each Col can produce its formatted value.
                // With a null configuration it cannot.
                Col col = new Col(column, colMeta, conf);

                return col;
            }

        };
    }

    
    /**
     * Compares two Operations for equality
     * 
     * <p>Two operations are equal if the wrapped operations compare equal.</p>
     * 
     * @see DsAdapter#equals(Object)
     * @param obj The adaptor to compare against. 
     */
    @Override
    public boolean equals(Object obj) {
        // Identity shortcut, so the wrapped operations are not compared at all.
        if (obj == this) {
            return true;
        }
        // instanceof is also false for null, so equals(null) returns false.
        if (!(obj instanceof Op)) {
            return false;
        }
        DsOperation otherOp = ((Op) obj).op;
        
        // Only the wrapped operation decides equality. Two Ops over the same operation with
        // different metadata or configuration compare equal.
        return this.op.equals(otherOp);
    }


    
    
    /**
     * @see DsAdapter#hashCode()
     */
    public int hashCode() {
        // Delegates to the wrapped operation, which keeps it consistent with equals.
        return this.op.hashCode();
    }
    
    

    /**
     * @see DsAdapter#toString()
     */
    public String toString() {
        return op.toString();
    }

}
