// Stand-in for the AQ JMS driver's oracle.jms.AQjmsFactory (not served by any registry):
// hands the connection on to an ActiveMQ broker at the URL given, so AQConnectionFactory can run locally.
package oracle.jms;

import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

/** Connection factories for the queues at a URL (here: an ActiveMQ broker URL). */
public class AQjmsFactory {

    /**
     * @param url broker URL, e.g. tcp://localhost:61616
     * @param info driver settings; "user" and "password" are passed on when set
     */
    public static ConnectionFactory getConnectionFactory(String url, Properties info) throws JMSException {
        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory(url);
        if (info != null) {
            cf.setUserName(info.getProperty("user"));
            cf.setPassword(info.getProperty("password"));
        }
        return cf;
    }
}
