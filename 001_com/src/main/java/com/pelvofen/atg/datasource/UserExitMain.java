/*
 * Static entry point that starts the data source from Spring context files. main builds a
 * DataSourceLauncher from its arguments, or from the default context when there are none, and
 * keeps the launcher and its data source in static fields for getDataSource and shutdown. If
 * startup throws a RuntimeException, the message is shortened with filterExceptionMessage and the
 * filtered stack text is appended. The result is then logged, printed to stderr and rethrown as a
 * GGException.
 */
package com.pelvofen.atg.datasource;

import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.GGException;
import com.pelvofen.atg.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  *userexit* "main" class that starts our data-source
 */
public class UserExitMain {

    private static final Logger logger = LoggerFactory.getLogger(UserExitMain.class);
    /**
     * Stays null until main has got the data source from the launcher.
     */
    private static UserExitDataSource dataSource;
    private static DataSourceLauncher launcher;

    /**
     * The single classpath context resource used when main receives no arguments.
     */
    public static final String[] defaultContext = {
        "/com/pelvofen/atg/datasource/DataSource-context.xml",
    };

    static {
        // Runs at class load; a RuntimeException here is reported and rethrown, which makes class
        // initialization fail.
        try {
            logger.debug("Initialize logging");
        } catch (RuntimeException e) {
            System.err.println("Error initializing Java application logging: " + e);
            e.printStackTrace();
            logger.error("Error initializing Java application logging: " + e, e);
            throw e;
        }

        logger.debug("UserExitMain default context: " + Convert.arrayToString(defaultContext));

    }

    private UserExitMain() {
        // prevent instantiation -- static only.
    }

    /**
     * allow access to data-source.
     * @return data source
     */
    public static UserExitDataSource getDataSource() {
        return dataSource;
    }

    /**
     * Needs main to have set launcher first, otherwise the call fails with a NullPointerException.
     */
    public static void shutdown() {
        launcher.shutdown();
    }

    /**
     * Strips the wrapper text so the user sees the underlying cause. Each pattern removes only its
     * first match. Example: "...BeanCreationException: ... DataSourceFactory.getDataSource() threw
     * exception; nested exception is com.pelvofen.atg.util.ConfigException: bad value" becomes
     * ": bad value".
     */
    protected static String filterExceptionMessage(String msg) {
        logger.debug("Exception (full string, len=" + msg.length() + ") => " + msg);
        // The greedy ".*" cuts up to the last "DataSourceFactory.getDataSource" on the same line,
        // because "." does not match line terminators; the "..." are regex dots that match the
        // three characters before "threw".
        msg =
            msg.replaceFirst("org.springframework.beans.factory.BeanCreationException.*DataSourceFactory.getDataSource... *threw exception;* *",
                             "");
        logger.trace("Exception (trimmed string, len=" + msg.length() + ") => " + msg);
        // Anchored at the start, so it applies only when the previous step left this phrase at the
        // front.
        msg = msg.replaceFirst("^ *nested exception is *", "");
        logger.trace("Exception (trimmed further, len=" + msg.length() + ") => " + msg);
        // Removes a leading run of non-whitespace that starts with the project package, typically
        // a fully qualified exception class name.
        msg = msg.replaceFirst("^com.pelvofen[\\S]*", "");
        logger.debug("Exception (trimmed, len=" + msg.length() + ") => " + msg);
        return msg;
    }

    // UserExit Main method
    // runs a Data-Source
    public static void main(String[] args) {

        try {
            logger.info("Starting Java user-exit");
            logger.debug("Starting main: " + UserExitMain.class + ", with arguments: " + Convert.arrayToString(args));
            // Any arguments replace the default entirely; each one is treated as a context file.
            String[] contextFiles = args.length < 1 ? UserExitMain.defaultContext : args;
            launcher = new DataSourceLauncher(contextFiles);
            // A data source of another type raises ClassCastException, which is handled by the
            // same catch below.
            dataSource = (UserExitDataSource) launcher.getDataSource();

        } catch (RuntimeException e) {
            String to_str = null;
            to_str = e.toString();
            logger.debug("Trim exception: " + to_str);
            // Short strings, and strings ending in "null", are not filtered; they get a generic
            // prefix instead, so the output never shrinks to nothing.
            if(to_str.length() < 5 || to_str.endsWith("null")) {
                to_str = "An exception has occurred: " + to_str;
                logger.debug("to short to trim, return: " + to_str);
            } else {
                to_str = filterExceptionMessage(to_str);
            }
            to_str += "\n";
            String stack =
                Util.getStackTraceWithCause(e, null, "org.springframework");
            // The stack text goes through the same patterns, so the Spring wrapper prefix is also
            // stripped from it.
            stack = filterExceptionMessage(stack);
            logger.debug("Stack trace: " + stack);
            to_str += stack;

            logger.error(to_str, e);
            System.err.println(to_str);
            e.printStackTrace();
            // Callers of main, such as SampleDataDriver.runQuickTest, therefore see a GGException
            // that carries the filtered text.
            throw new GGException(to_str, e);

        }
    }

}
