package com.pelvofen.atg.cache.handler;

import com.pelvofen.atg.datasource.adapt.Op;
import com.pelvofen.atg.datasource.adapt.Tx;

/**
 * Interface that defines the behavior of the Cache update process. Implementing classes received both
 * Tx and Op, so they have full control on of this data. Of course, they must use this data with care
 * to avoid high processing load in the adaptor.
 *
 */
public interface CacheUpdate {
	/**
	 * Called once per operation, synchronously from the handler, so any exception it throws
	 * propagates out of the handler's event method.
	 */
	public void update(Tx currentTx, Op currentOp);
}
