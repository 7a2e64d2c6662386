package com.pelvofen.atg.cache.handler;

import com.pelvofen.atg.datasource.adapt.Op;
import com.pelvofen.atg.datasource.adapt.Tx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default "plug", doing nothing but log operations, if the logging level is INFO (or ALL). 
 * Better use some other implementation, to avoid log overhead when using in a production deployment.
 *
 */
public class CacheUpdateAdapter implements CacheUpdate {

	private static final Logger logger = LoggerFactory.getLogger(CacheUpdateAdapter.class);
	
	public void update(Tx currentTransaction, Op currentOperation) {
		// The message is concatenated on every call, even with INFO disabled, which costs work for
		// each operation.
		logger.info("Update cache with tx: "+currentTransaction+" / operation: "+currentOperation);
	}

}
