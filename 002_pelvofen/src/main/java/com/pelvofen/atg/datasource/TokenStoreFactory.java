package com.pelvofen.atg.datasource;

import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to the data source token store, where tokens are
 * key-value pairs.  Tokens are kept as 'all tokens', user tokens and
 * GoldenGate tokens; in addition, 'environment' values are stored per type.
 * <p/>
 * If the OS environment value GGS_TOKENS is set to 'userexit', the
 * user-exit token store is used; otherwise a map based store is used.
 */
public class TokenStoreFactory
{
    private static final Logger logger = LoggerFactory.getLogger(TokenStoreFactory.class);

    /** initial capacity of the token maps; maps are resized as needed */
    final static int DEFAULT_INITIAL_CAPACITY =
        Integer.parseInt(System.getProperty("gg.tokenStoreFactory.initialCapacity", "2"));

    /** specifies whether token storage should be done by user-exit
      * or by maps internal to data-source.
      */
    public static final String GGS_TOKENS_ENV = "GGS_TOKENS";

    /** Single TokenStore instance for all DataSources */
    private static final TokenStore store =
        "userexit".equals(System.getenv(GGS_TOKENS_ENV)) ?
        (TokenStore) Util.newInstance("com.pelvofen.atg.datasource.UserExitTokenStore")
        : new MapTokenStore();

    /** Do not allow this class to be instantiated. */
    private TokenStoreFactory()
    {
        ;
    }

    /**
     * @return current TokenStore in use for all DataSources.
     */
    static public TokenStore getTokenStore()
    {
        // Returns the one shared store chosen when the class is initialized. GGS_TOKENS is read
        // only once, so changing the environment later has no effect.
        return store;
    }

    /**
     * @return NEW TokenStore using provided map to populate contents.
     */
    static public TokenStore getTokenStore(final Map<?,?> defaultTokens)
    {
        // Always builds a map store, even when GGS_TOKENS selects the user-exit store. The result
        // is a separate store, not the shared one.
        MapTokenStore m = new MapTokenStore();
        for (Map.Entry<?,?> e : defaultTokens.entrySet())
        {
            // Entries go only into the 'all tokens' map, not the user or GoldenGate maps. Keys and
            // values are converted with toString, so a null key or value throws
            // NullPointerException.
            m.setToken(e.getKey().toString(), e.getValue().toString());
        }
        return m;
    }

    /**
     * This is the default TokenStore implementation which stores data in
     * a series of maps allowing access to 'all tokens', user-provided
     * tokens, GoldenGate tokens and 'env' values.
     * <p/>
     * This can be overridden by setting OS GGS_TOKENS environment value to
     * 'userexit'; any other values will result in the default being used.
     */
    protected static class MapTokenStore
        implements TokenStore
    {
        /** Map used to keep track of ALL tokens. */
        private final HashMap<String, DsToken> allTokens =
            new HashMap<String, DsToken>(DEFAULT_INITIAL_CAPACITY);

        /** Map used to keep track of user-provided tokens. */
        private final HashMap<String, DsToken> userTokens =
            new HashMap<String, DsToken>(DEFAULT_INITIAL_CAPACITY);

        /** Map used to keep track of GoldenGate tokens. */
        private final HashMap<String, DsToken> ggTokens =
            new HashMap<String, DsToken>(DEFAULT_INITIAL_CAPACITY);

        /** Map used to keep track of environment values.
         *  The top-level map key is the 'type', whereas the inner map stores key-value pairs.
         */
        private final HashMap<String, HashMap<String, String>> env =
            new HashMap<String,HashMap<String, String>>(DEFAULT_INITIAL_CAPACITY);

        /** Create an empty map based TokenStore. */
        public MapTokenStore()
        {
            ;
        }

        public TokenStore newStore()
        {
            // The new store starts empty; no tokens or env values are copied from this one.
            return new MapTokenStore();
        }

        public String toString()
        {
            // Counts only 'all tokens'. User and GoldenGate tokens appear here because setToken
            // also puts them in that map.
            String s = "TokenStore[" + getTokens().size() + " entries] ("
                + Convert.mapToString(getTokens()) + ")";
            String e = " Env[";
            // Skips the separator before the first type, giving " Env[type=a ..., type=b ...]"; an
            // empty env gives " Env[]".
            boolean first = true;
            for (Map.Entry<String,HashMap<String, String>> entry : env.entrySet())
            {
                e = e + (first ? "" : ", ") + "type=" + entry.getKey() + " " +
                    Convert.mapToString(entry.getValue());
                first = false;
            }
            e = e + "]";
            return s + e;
        }

        protected DsToken getToken(final Map<String, DsToken> m, final String key)
        {
            // Returns null for an absent key. The trace guard avoids building the message when
            // trace logging is off.
            DsToken ret = m.get(key);
            if (logger.isTraceEnabled())
            {
                logger.trace("retrieve token for key='" + key + "', value='" + ret + "'");
            }
            return ret;
        }

        //
        // TokenStore methods for getting a token
        //

        /**
         * @see com.pelvofen.atg.datasource.TokenStore#getToken
         */
        public DsToken getToken(final String key)
        {
            return getToken(allTokens, key);
        }

        /**
         * @see com.pelvofen.atg.datasource.TokenStore#getTokenKeys
         */
        public Set<String> getTokenKeys()
        {
            // This is the live key set of the 'all tokens' map, so later sets show through it.
            // Removing a key here removes it only from 'all tokens', not from the user or
            // GoldenGate map.
            return allTokens.keySet();
        }

        /**
         * @see com.pelvofen.atg.datasource.TokenStore#getUserToken
         */
        public DsToken getUserToken(final String key)
        {
            return getToken(userTokens, key);
        }

        /**
         * @see com.pelvofen.atg.datasource.TokenStore#getGGToken
         */
        public DsToken getGGToken(final String key)
        {
            return getToken(ggTokens, key);
        }

        //
        // TokenStore methods for setting a token
        //

        /**
         * @see com.pelvofen.atg.datasource.TokenStore#setToken
         */
        public final void setToken(final String key, final String value)
        {
            // Plain tokens go only into 'all tokens'; setToken skips the second put for that map.
            setToken(allTokens, key, new DsToken(key, value));
        }

        protected final void setToken(final String key, final DsToken value)
        {
            setToken(allTokens, key, value);
        }

        /**
         * @see com.pelvofen.atg.datasource.TokenStore#setUserToken
         */
        public final void setUserToken(final String key, final String value)
        {
            setToken(userTokens, key, new DsToken(key, value));
        }

        /**
         * @see com.pelvofen.atg.datasource.TokenStore#setGGToken
         */
        public final void setGGToken(final String key, final String value)
        {
            setToken(ggTokens, key, new DsToken(key, value));
        }

        /** Stores the token in the given map and always in the map of all tokens. */
        protected final void setToken(final Map<String, DsToken> m, final String key, final DsToken value)
        {
            // Every user or GoldenGate token also lands in 'all tokens', so getToken sees it. A
            // later plain setToken with the same key replaces only the 'all tokens' entry, and the
            // maps then hold different values.
            allTokens.put(key, value);
            // The identity check stops 'all tokens' from being written twice.
            if (m != allTokens)
            {
                m.put(key, value);
            }
        }

        /**
         * @see com.pelvofen.atg.datasource.TokenStore#setEnv
         */
        public void setEnv(String type, String name, String value)
        {
            HashMap<String, String> mapForType = env.get(type);
            // Each type's inner map is created on its first value. A null type or name is accepted
            // as a HashMap key.
            if (mapForType == null)
            {
                mapForType = new HashMap<String, String>();
                env.put(type, mapForType);
            }
            // Replaces any earlier value for the same type and name; the old value is used only
            // for trace output.
            String oldValue = mapForType.put(name, value);
            if (logger.isTraceEnabled())
            {
                logger.trace("setting env value, type='" + type + "', map=" +
                    (mapForType != null ? mapForType.size() + " entries" : "none") + ", value='" + value +
                    (oldValue != null ? "', old value='" + oldValue + "'" : "'"));
            }
        }

        /**
         * @see com.pelvofen.atg.datasource.TokenStore#getEnv
         */
        public String getEnv(final String type, final String name)
        {
            // Returns null when the type or the name was never set, or when null was stored as the
            // value.
            final Map<String, String> m = env.get(type);
            String ret = null;
            if (m != null)
            {
                ret = m.get(name);
            }
            if (logger.isTraceEnabled())
            {
                logger.trace("getting cached map for env type='" + type + "', name='" + name + "', map=" +
                    (m != null ? m.size() + " entries" : "none") + ", value='" + ret + "'");
            }
            return ret;
        }

        /**
         * @return all tokens of this token store
         */
        public Map<String,DsToken> getTokens()
        {
            // These getters return the live internal maps, not copies. Writing to them directly
            // does not keep 'all tokens' in step with the user and GoldenGate maps.
            return this.allTokens;
        }

        /**
         * @return all user tokens of this token store
         */
        public Map<String, DsToken> getUserTokens()
        {
            return this.userTokens;
        }

        /**
         * @return all GoldenGate tokens of this token store
         */
        public Map<String,DsToken> getGGTokens()
        {
            return this.ggTokens;
        }
    }
}
