/*
 * Reads JMS settings from the inherited property set and converts them to typed values. It also
 * builds a JNDI InitialContext from the same properties on first request. Each getter re-reads its
 * property on every call, and only the InitialContext is cached.
 */
package com.pelvofen.atg.messaging;

import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.util.ConfigException;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSDataSourceConfig extends DataSourceConfig {
    private static final Logger logger = LoggerFactory.getLogger(JMSDataSourceConfig.class);
    private InitialContext initialContext;

    public JMSDataSourceConfig() {
        super();
    }

    public JMSDataSourceConfig(String configFileName) {
        super(configFileName);
    }

    /**
     * Built on the first call from all config properties and reused afterward. A NamingException
     * is logged and rethrown as a ConfigException, which leaves the field null, so the next call
     * tries again.
     */
    public InitialContext getInitialContext() {
        if(this.initialContext == null) {
            try {
                this.initialContext = new InitialContext(getProperties());
            }catch(NamingException e) {
                String msg ="Problem initializing InitialContext: " + e.getLocalizedMessage();
                logger.warn(msg);
                throw new ConfigException(msg, e);
            }
        }
        return this.initialContext;
    }

    public String getDestination(){
        return getProperty(PropertyOption.Prop.JMS_DESTINATION);
    }

    public String getUser(){
        return getProperty(PropertyOption.Prop.JMS_USER);
    }

    public String getPassword(){
        return getProperty(PropertyOption.Prop.JMS_PASSWORD);
    }

    public String getDurable(){
        return getProperty(PropertyOption.Prop.JMS_DURABLE);
    }

    public String getSessionMode(){
        // An unset mode defaults to client. Any other value must match a MsgSessionMode constant
        // name exactly, or valueOf throws IllegalArgumentException.
        String propValue = getProperty(PropertyOption.Prop.JMS_SESSION_MODE);
        logger.debug("getting session mode (str) from property file: " + propValue);
        String sessionMode = 
            (propValue == null ? PropertyOption.MsgSessionMode.client.toString() : PropertyOption.MsgSessionMode.valueOf(propValue).toString());
        if(logger.isDebugEnabled()) logger.debug("sessionMode (given: " + propValue + ") set to: " + sessionMode);
        return sessionMode;
    }

    public int getSessionModeVal(){
        String propValue = getProperty(PropertyOption.Prop.JMS_SESSION_MODE);
        logger.debug("getting session mode (int) from property file: " + propValue);        
        // Uses the same client default as getSessionMode, but resolves the name through getOption
        // and returns the mode's numeric value. JMSDataSource passes that value to its session
        // acknowledgement manager.
        PropertyOption.MsgSessionMode sessionMode = PropertyOption.MsgSessionMode.getOption(propValue == null ? "client" : propValue);
        int value =sessionMode.getValue();
        if(logger.isDebugEnabled()) logger.debug("sessionMode value=" + value + " (str=" + propValue + ", enum=" + sessionMode + ")");
        return value;
    }

    public boolean isQueue(){
        String queueOrTopic = getProperty(PropertyOption.Prop.JMS_QUEUE_OR_TOPIC);
        // How an unset or unrecognised value is classified is decided by MsgQueueOrTopic.isQueue.
        boolean queue = PropertyOption.MsgQueueOrTopic.isQueue(queueOrTopic);
        return queue;
    }

    public boolean isPersistent(){
        String persistent = getProperty(PropertyOption.Prop.JMS_PERSISTENT);
        // parseBoolean returns true only for "true" in any letter case; an unset property or any
        // other text gives false.
        boolean result = Boolean.parseBoolean(persistent);
        return result;
    }

    public int getPriority(){
        String priority = getProperty(PropertyOption.Prop.JMS_PRIORITY);
        // parseInt throws NumberFormatException when the property is unset or is not a decimal
        // integer; for example "4" gives 4, but "4.0" throws. The same holds for every int getter
        // below.
        int result = Integer.parseInt(priority);
        return result;
    }

    public int getTimeToLive(){
        String timeToLive = getProperty(PropertyOption.Prop.JMS_TIME_TO_LIVE);
        int result = Integer.parseInt(timeToLive);
        return result;
    }

    public int getRetryTimes(){
        String retryTimes = getProperty(PropertyOption.Prop.JMS_RETRY_TIMES);
        int result = Integer.parseInt(retryTimes);
        return result;
    }

    public int getRetryInitDelay(){
        String retryInitDelay = getProperty(PropertyOption.Prop.JMS_RETRY_INIT_DELAY);
        int result = Integer.parseInt(retryInitDelay);
        return result;
    }

    public int getRetryExpDelay(){
        String retryExpDelay = getProperty(PropertyOption.Prop.JMS_RETRY_EXP_DELAY);
        int result = Integer.parseInt(retryExpDelay);
        return result;
    }


    public String getConnectionFactoryName(){
        return getProperty(PropertyOption.Prop.JMS_CONNECTION_FACTORY_NAME);
    }

    public boolean getUseJndi(){
        String useJndi = getProperty(PropertyOption.Prop.JMS_USE_JNDI);
        // Follows the same rule as isPersistent: only "true", ignoring case, enables JNDI.
        boolean result = Boolean.parseBoolean(useJndi);
        return result;
    }

    public String getURL(){
        return getProperty(PropertyOption.Prop.JMS_URL);
    }

    public String getConnectionFactoryClass() {
        return getProperty(PropertyOption.Prop.JMS_CONNECTION_FACTORY_CLASS);
    }
}
