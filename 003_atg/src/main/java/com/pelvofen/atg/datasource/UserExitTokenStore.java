/*
 * Resolves tokens and environment values through the user exit callback only when the inherited
 * map store has no entry, then stores each result back into that store. The token path checks the
 * superclass map, calls UECallback.getTokenValue on a miss, wraps the result in a DsToken and
 * stores it with setToken. The environment path works the same way, but swaps a null result for
 * the ENV_UNSET marker before storing it and turns the marker back into null on a later read.
 */
package com.pelvofen.atg.datasource;

import com.pelvofen.atg.userexit.callback.UECallback;
import com.pelvofen.atg.util.Convert;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token store that resolves tokens and environment values through the user
 * exit callback and caches the results.
 */
public class UserExitTokenStore extends TokenStoreFactory.MapTokenStore {
	// ========================================================================
	// member variables
	// ========================================================================
	final private static Logger logger = 
		LoggerFactory.getLogger(UserExitTokenStore.class);
	// ========================================================================
	final private static boolean isDebugEnabled= 
						logger.isDebugEnabled();
	/**
	 * Trace logging needs debug to be enabled as well. Both flags are read once when the class
	 * loads, so later changes to the log level are not picked up.
	 */
	final private static boolean isTraceEnabled= 
						isDebugEnabled && logger.isTraceEnabled();
	// ========================================================================
	// default constructor
	// ========================================================================
	public UserExitTokenStore() {
		if (isTraceEnabled) {
			logger.trace("creating a new, empty "
					+ UserExitTokenStore.class.getSimpleName());
		}
	}
	
	// ========================================================================
	// public member functions
	// ========================================================================
	@Override
	public String toString() {
		return "UserExit-" + super.toString();
	}

	public DsToken getToken(String key) {
		// Delegates to the overriding lookup below with the inherited token map, so public lookups
		// also reach the callback.
		return getToken(getTokens(), key);
	}

	@Override
	protected DsToken getToken(Map<String, DsToken> m, String key) {
		DsToken ret = super.getToken(m, key);
		if (ret != null) {
			return ret;
		}
		
		// Holds the start time, then the elapsed nanoseconds. It is only set while trace is
		// enabled.
		long tmpS=0;
		
		if (isTraceEnabled) {
			logger.trace("looking up token (JNI) for key='" + key + "'");
			tmpS= System.nanoTime();
		}
		
		final String val= UECallback.getTokenValue(key);
		// A null callback result still yields a token with UNSET status, and that token is stored
		// and returned like any other.
		final DsToken tkn = val != null ?
					new DsToken(key, val, DsToken.TokenStatus.HAS_VALUE)
				:	new DsToken(key, val, DsToken.TokenStatus.UNSET);
		
		if (isTraceEnabled) {
			tmpS= System.nanoTime()-tmpS;
			logger.trace("returned token (JNI) for key=" + key
					+ ", returned value='" + tkn
					+ "' (isSet=" + tkn.isSet() + "). "
					+ "Lookup duration: " + Convert.toMillis(tmpS) 
					+ "ms (=" + tmpS + "ns). Caching token...");
		}
		
		super.setToken(key, tkn);
		return tkn;
	}

	/**
	 * marker for a <code>null</code> string as non can not be stored in a map.
	 */
	final protected static String ENV_UNSET= " (_UNSET_) ";

	/**
	 * marker for an unresolved token as <code>null</code> string as non can
	 * not be stored in a map.
	 */
	final protected static DsToken TKN_UNSET= 
			new DsToken("", "", DsToken.TokenStatus.UNSET);	
	
	@Override
	public String getEnv(String type, String name) {
		String ret= super.getEnv(type, name);
		
		if (ret != null) {
			// A stored ENV_UNSET means an earlier callback returned null, so the caller gets null
			// again without a new callback.
			ret= ret.equals(ENV_UNSET) ? null : ret;
			
			if (isDebugEnabled) {
				logger.debug("looked-up cached getenv for "
						+ "type='" + type + "', "
						+ "name='" + name + "', "
						+ "value='" + ret + "' (cached)");
			}
			
			return ret;
		}

		if (isTraceEnabled) {
			logger.trace("looking up new getenv for "
					+ "type='" + type + "', "
					+ "name='" + name + "'...");
		}
		ret= UECallback.getEnvValue(type, name);
		if (isDebugEnabled) {
			logger.debug("lookup getenv result for "
					+ "type='" + type + "', "
					+ "name='" + name + "', "
					+ "value='" + ret + "'");
		}

		// A stored null would look like a miss to the check above, so the marker is stored
		// instead.
		if (ret == null) {
			super.setEnv(type, name, ENV_UNSET);
		}
		else {
			super.setEnv(type, name, ret);
		}
		
		return ret;
	}
	
	/**
	 * Returns a new instance, not this one.
	 */
	public TokenStore newStore() {
		return new UserExitTokenStore();
	}
}
