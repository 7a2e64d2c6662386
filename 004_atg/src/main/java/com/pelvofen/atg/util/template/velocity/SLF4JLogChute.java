package com.pelvofen.atg.util.template.velocity;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Velocity LogChute that sends the engine's log messages to SLF4J. The logger name is read from
 * the engine property {@value #LOGGER_NAME_KEY}, falling back to this class's name.
 */
public class SLF4JLogChute implements LogChute {

    /** Engine property naming the SLF4J logger. */
    public static final String LOGGER_NAME_KEY = "runtime.log.logsystem.slf4j.logger";

    private Logger log = LoggerFactory.getLogger(SLF4JLogChute.class);

    @Override
    public void init(RuntimeServices rs) throws Exception {
        String name = rs.getString(LOGGER_NAME_KEY);
        if (name != null && name.trim().length() > 0) {
            log = LoggerFactory.getLogger(name.trim());
        }
    }

    @Override
    public void log(int level, String message) {
        log(level, message, null);
    }

    @Override
    public void log(int level, String message, Throwable t) {
        switch (level) {
            case TRACE_ID: log.trace(message, t); break;
            case DEBUG_ID: log.debug(message, t); break;
            case INFO_ID:  log.info(message, t);  break;
            case WARN_ID:  log.warn(message, t);  break;
            default:       log.error(message, t); break;
        }
    }

    @Override
    public boolean isLevelEnabled(int level) {
        switch (level) {
            case TRACE_ID: return log.isTraceEnabled();
            case DEBUG_ID: return log.isDebugEnabled();
            case INFO_ID:  return log.isInfoEnabled();
            case WARN_ID:  return log.isWarnEnabled();
            default:       return log.isErrorEnabled();
        }
    }
}
