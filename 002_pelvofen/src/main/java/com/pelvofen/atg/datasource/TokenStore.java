/*
 * Declares a store of DsToken values keyed by strings, in general, user and GG groups, each
 * readable by key or as a whole map.
 */
package com.pelvofen.atg.datasource;

import java.util.Map;
import java.util.Set;

public interface TokenStore {

    DsToken getToken(String key);

    void setToken(String key, String value);

    DsToken getUserToken(String key);
    
    void setUserToken(String key, String value);

    DsToken getGGToken(String key);

    void setGGToken(String key, String value);
    
    Set<String> getTokenKeys();

    /**
     * Environment values are addressed by an os string and a key together.
     */
    void setEnv(String os, String key, String value);

    String getEnv(String os, String key);

    Map<String, DsToken> getTokens();

    Map<String,DsToken> getUserTokens();

    Map<String,DsToken> getGGTokens();

    TokenStore newStore();

}
