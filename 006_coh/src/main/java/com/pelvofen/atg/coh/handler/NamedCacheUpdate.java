package com.pelvofen.atg.coh.handler;

import com.pelvofen.atg.cache.handler.CacheUpdate;
import com.pelvofen.atg.datasource.adapt.Col;
import com.pelvofen.atg.datasource.adapt.Op;
import com.pelvofen.atg.datasource.adapt.Tx;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CacheUpdate that keeps each table's rows in the named cache called after the table's full name.
 * The key is the key column values joined by '|' (all columns for a table without key), the value
 * a map of column name to value. A delete removes the row; any other operation puts it, merged
 * into the cached row. Set it with gg.handler.&lt;name&gt;.update=&lt;this class&gt;.
 */
public class NamedCacheUpdate implements CacheUpdate {
	private static final Logger logger = LoggerFactory.getLogger(NamedCacheUpdate.class);

	@Override
	@SuppressWarnings("unchecked")
	public void update(Tx currentTx, Op op) {
		NamedCache cache = CacheFactory.getCache(op.getTableName().getFullName());
		boolean allCols = op.getTableMeta().getNumKeyColumns() == 0;
		List<String> keyValues = new ArrayList<>();
		HashMap<String, String> row = new HashMap<>();
		for (Col c : op) {
			if (allCols || c.getMeta().isKeyCol())
				keyValues.add(c.hasAfterValue() ? c.getAfterValue() : c.getBeforeValue());
			if (c.hasAfterValue())
				row.put(c.getName(), c.getAfterValue());
		}
		String key = String.join("|", keyValues);
		if (op.getOpType().isDelete()) {
			cache.remove(key);
		} else {
			HashMap<String, String> cached = (HashMap<String, String>) cache.get(key);
			if (cached != null) {
				cached.putAll(row);
				row = cached;
			}
			cache.put(key, row);
		}
		if (logger.isDebugEnabled())
			logger.debug(op.getOpType() + " " + cache + " key=" + key + " => " + row);
	}
}
