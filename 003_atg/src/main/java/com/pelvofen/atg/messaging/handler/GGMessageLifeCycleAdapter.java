package com.pelvofen.atg.messaging.handler;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.adapt.Op;
import com.pelvofen.atg.datasource.adapt.Tx;
import com.pelvofen.atg.datasource.meta.DsMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a boiler plate adapter for all implementations of GGMessageLifeCycleListener
 * interface.
 *
 * This may be useful in some cases where there is a need for a
 * GGMessageLifeCycleListener that only hooks into some of the life cycle
 * events. Developers may extend this class and only implement the callbacks or
 * functions they choose to for their handler extensions.
 */
public class GGMessageLifeCycleAdapter<M> implements GGMessageLifeCycleListener<M> {

	private static final Logger logger = LoggerFactory.getLogger(GGMessageLifeCycleAdapter.class);

	@Override
	public void init(DsConfiguration conf, DsMetaData metaData) {
		// Each callback only logs its own name at debug level. A subclass can override just the
		// events it needs and inherit the rest as no-ops.
		if(logger.isDebugEnabled()) {
			logger.debug("called: init(DsConfiguration conf, DsMetaData metaData)");
		}
	}

	@Override
	public void preDeliver(GGMessage<M> m, Tx currentTx, Op currentOp, DsMetaData metaData) {
		if(logger.isDebugEnabled()) {
			logger.debug("called: preDeliver(GGMessage m)");
		}
	}

	@Override
	public void postDeliver(GGMessage<M> m, Tx currentTx, Op currentOp, DsMetaData metaData) {
		if(logger.isDebugEnabled()) {
			logger.debug("called: postDeliver(GGMessage m)");
		}
	}

	@Override
	public void destroy() {
		if(logger.isDebugEnabled()) {
			logger.debug("called: destroy()");
		}
	}

}
