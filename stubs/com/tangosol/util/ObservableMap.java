package com.tangosol.util;

import java.util.Map;

/**
 * Stand-in for the cache server's observable map interface; this project only uses it as a map.
 */
@SuppressWarnings("rawtypes")
public interface ObservableMap extends Map {
}
