package com.pelvofen.atg.trail.metadata;

import com.pelvofen.atg.trail.metadata.dialects.DefaultDialect;
import com.pelvofen.atg.trail.metadata.dialects.OracleDialect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides access to available {@link SQLDialect SQLDialects}.  Dialects can be registered directly through the list
 * returned by {@link #getDialects()}.  Consumers should always call {@link #getDialects()} to obtain a list of available dialects.
 * <p>
 * For convenience, the DialectManager is able to retrieve a specific dialect by calling {@link #getDialect(String)}.
 * If no registered dialect matches the given name, the default dialect is returned.
 * To avoid issues with hard coded strings, it is recommended to use the value returned from {@link SQLDialect#getName()} as the 
 * dialect name.
 * <p>
 * The default dialect, that can be used to create ASCII values for any database, always exists and a caller need not register
 * a default dialect.
 * <p>
 * A sample dialect is provided as an example, and can be found by retrieving the "Oracle" dialect from the DialectManager.
 * <pre>
 *   DialectManager.getDialect("Oracle");
 * </pre>
 * <p>
 * Registering a new SQL DB's Dialect is then a matter of registering the new dialect:
 * <p>
 * <pre>
 *   List dialects = DialectManager.getDialects();
 *   SQLDialect newDialect = new MyDatabaseDialect();
 *   dialects.add(newDialect);
 * </pre>
 * 
 */

public class DialectManager {
    /**
     * This is the live list returned by getDialects(). Callers register a dialect by adding to it
     * directly, so getDialect() sees anything added later.
     */
    private List _dialects = new ArrayList();
    private DialectManager() {
        // Oracle is the only dialect registered up front. The default dialect is held separately
        // and never appears in this list.
        _dialects.add(new OracleDialect());
    }
    private static DialectManager instance = new DialectManager();
    private static SQLDialect _default = new DefaultDialect();
    /**
     * Returns a list of all available dialects
     * 
     * @return A list containing the available SQL dialects
     */
    public static List getDialects() {
        return instance._dialects;
    }
    /**
     * Returns a dialect for the given name
     *  
     * @param name The name of the dialect to return
     * @return The SQLDialect with the specified name, or the default dialect if no match is found
     */
    public static SQLDialect getDialect(String name) {
        // Dialects are scanned in registration order and the first exact, case-sensitive name
        // match wins. A dialect added later with an existing name is never returned here.
        Iterator it = instance._dialects.iterator();
        while (it.hasNext()) {
            SQLDialect dialect = (SQLDialect) it.next();
            // A null name never matches, so getDialect(null) always falls through to the default
            // dialect.
            if (name != null && name.equals(dialect.getName())) {
                return dialect;
            }
        }
        return _default;
    }
    
}
