/*
 * Holds one immutable key/value token with a three-way status that tells a valid value, a null
 * value and an unset token apart. The constructor turns a null key or value into "" and forces
 * VALUE_NULL for a null value, so getKey and getValue never return null and the status alone
 * separates a null token from an empty one. Equality needs the same class, status, key and value;
 * ordering sorts by key, then value, then status.
 */
package com.pelvofen.atg.datasource;

import com.pelvofen.atg.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsToken implements Comparable{
    private static final Logger logger = LoggerFactory.getLogger(DsToken.class);
    private final String key;
    private final String value;
    
    // 3 states - HAS_VALUE => valid token
    //          - VALUE_NULL => null token
    //          - UNSET => unset
    private final TokenStatus stat;
    
    protected enum TokenStatus{
        UNSET, HAS_VALUE, VALUE_NULL
    }
    
    public DsToken(final String key, final String val){
        this( key, val, TokenStatus.HAS_VALUE);
    }
    
    /**
     * The fields are assigned before the null check on isSet, so a null isSet throws
     * IllegalArgumentException even when val is null.
     */
    protected DsToken(final String key, final String val, TokenStatus isSet){
        // A null val overrides isSet, e.g. ("k", null, HAS_VALUE) ends with status VALUE_NULL and
        // value "".
        this.stat = val==null ? TokenStatus.VALUE_NULL : isSet;
        this.key = key==null ? "" : key;
        this.value = val==null ? "" : val;
        
        if( logger.isDebugEnabled() )
            logger.debug("create token, key='" + key + "' (" + this.key + "), value=" + val + " (" + this.value + "), isSet=" + isSet + " (" + this.stat + ")" + ((key==null || val==null ) ? " (converted nulls to \"\")" : "") );
        
        if( isSet==null )
            throw new IllegalArgumentException("Valid values for DsToken status : " + Convert.arrayToString(TokenStatus.values()) );
    }
    
    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
    
    /**
     * False for both VALUE_NULL and UNSET.
     */
    public boolean isSet(){
        return this.stat==TokenStatus.HAS_VALUE;
    }
    
    /**
     * Null and empty-string values both print as "".
     */
    @Override
    public String toString(){
        return this.value;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + (this.key != null ? this.key.hashCode() : 0);
        hash = 31 * hash + (this.value != null ? this.value.hashCode() : 0);
        hash = 31 * hash + this.stat.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DsToken other = (DsToken) obj;
        if (this.stat != other.stat) {
            return false;
        }
        if ((this.key == null) ? (other.key != null) : !this.key.equals(other.key)) {
            return false;
        }
        if ((this.value == null) ? (other.value != null) : !this.value.equals(other.value)) {
            return false;
        }
        return true;
    }

    /**
     * Status order is VALUE_NULL, then UNSET, then HAS_VALUE: ("a", null) sorts before ("a", "")
     * because both values are stored as "" and only the status differs. A null or non-DsToken
     * argument throws.
     */
    @Override
    public int compareTo(Object obj){
        if (this == obj) {
            return 0;
        }
        final DsToken other = (DsToken) obj;
        
        int c = key.compareTo(other.key);
        if( c==0 ) c = value.compareTo(other.value);
        if( c==0 ){
            if( this.stat==other.stat )
                c = 0;
            else if( stat==TokenStatus.VALUE_NULL )
                c = -1;
            else if( stat==TokenStatus.UNSET ){
                c = other.stat==TokenStatus.HAS_VALUE ? -1 : 1;
            }
            else
                c = 1;
        }

        return c;
    }
}
