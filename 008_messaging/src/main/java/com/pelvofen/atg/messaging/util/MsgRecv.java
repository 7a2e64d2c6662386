/*
 * Command-line consumer that reads options, loads JNDI settings from a properties file, looks up a
 * connection factory and a destination, and blocks receiving messages until the requested count
 * arrives. Option parsing fills static counters and print settings before any connection exists.
 * The gg.jms.connectionFactory and gg.jms.destination keys in the file replace the built-in names.
 * Each message goes to MsgPrinter when the print rule matches. After the connection closes, the
 * elapsed time and an integer rate are printed.
 */
package com.pelvofen.atg.messaging.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Consume (receive) supplied number of JMS messages.
 */
public class MsgRecv {
  public static final String defaultPropFile = "msg.properties";

  /**
   * Process-wide run state: option parsing and the receive loop write it, and the closing summary
   * reads it.
   */
  private static boolean  verbose          = false;
  private static int      numMsgTotal      = 1;
  private static int      numMsgCount      = 0;
  private static long     printInterval    = 0L;
  /**
   * Holds the class-load time until it is reset just before the receive loop, so a failure during
   * setup reports time measured from class load.
   */
  private static long     appStart         = System.nanoTime();
  private static long     firstMsgStart    = 0L;
  
  public static final String EOL = System.getProperty("line.separator");
  private static String USAGE_MSG =
     " Usage: java " + MsgRecv.class.getName() + " [-n {num}] [-p {file}]" + EOL +
     "  A properties file is used to configure the JMS/JNDI configuration." + EOL +
     "  Options:" + EOL +
     "    -n num   -  number of messages to receive (default=1)" + EOL +
     "    -i num   -  print message count at given interval" + EOL +
     "    -p file  -  properties file (default='" + defaultPropFile + "')" + EOL +
     "    -v       -  verbose, print messages as they are received" + EOL +
     "    -h       -  print a help message and exit";
  
      
  /**
   * Closing the connection also closes its session and consumer; a failed close is only printed,
   * so the summary still runs.
   */
  public static void close(Connection c) {
    try {
      if (c != null) c.close();
    } catch (JMSException e) {
      System.out.println("(Ignore) Exception: " + e.toString());
    }
  }

  /**
   * Returns whole seconds rounded down, but at least 1 so the caller can divide by it. For
   * example, 2.7 s prints 2 seconds ( == 2700 ms) and returns 2, while 400 ms returns 1.
   */
  public static long printElapsedTime(long start, String msg) {
    long duration = System.nanoTime() - start;
    long secs = TimeUnit.NANOSECONDS.toSeconds(duration);
    long mils = TimeUnit.NANOSECONDS.toMillis(duration);
    System.out.println("Elapsed time " + msg + ": " + secs + " seconds ( == " + mils + " ms)");
    
    return (secs == 0L) ? 1L : secs;  // Protect div-by-zero through the ages...
  }
  

  public static void main(String[] args) {  
    Properties    props          = null;
    String        destName       = "sampleQueue";
    String        connectionFactoryName = "ConnectionFactory";          
    Context       jndiContext    = null;
    ConnectionFactory connectionFactory = null;
    Connection    connection     = null;
    Session       session        = null;
    Destination   dest           = null;
    Message       msg            = null;
    MessageConsumer recv         = null;
    
    try {
      // Options are read in order, and each option that takes a value consumes the next argument.
      // -h and unknown options return inside the try, so finally still closes the null connection
      // but no summary is printed.
      for (int arg = 0; arg < args.length; arg++) {
        String opt = args[arg];

        if ("-h".equals(opt)) {
          System.out.println(USAGE_MSG);
          return;
        }
        else if ("-n".equals(opt)) {
          numMsgTotal = Integer.valueOf(args[++arg]);
          // A count of zero or less means receive without limit; it is flagged as -1 and gets a
          // default print interval of 10000.
          if (numMsgTotal <= 0) { 
            numMsgTotal = -1; 
            if (printInterval == 0L) printInterval = 10000L; 
          }
          else {
            // Unless -i came earlier, the interval scales with the count: 10 to the power of
            // (digit count minus 2), but at least 10. For example, 50 gives 10 and 12345 gives
            // 1000; a later -i still replaces it.
            if (printInterval == 0L) 
              printInterval = (long) Math.pow(10, Math.max(1, new BigDecimal(numMsgTotal).precision()-2));          
          }
        }
        else if ("-i".equals(opt)) {
          printInterval = Integer.valueOf(args[++arg]).intValue();          
        } 
        else if ("-v".equals(opt)) {
          MsgRecv.verbose = true;
          System.out.println("verbose enabled...");
        } 
        else if ("-p".equals(opt)) {
          props = new Properties();
          try (FileReader reader = new FileReader(new File(args[++arg]))) { props.load(reader); }
        } 
        else {
          System.out.println("** Unknown argument: '" + opt + "'" );
          return;
        }
      }

      // If no properties file supplied, try loading from default
      if (props == null) {
        System.out.println("Using default properties file: " + defaultPropFile);
        props = new Properties();
        try (FileReader reader = new FileReader(new File(defaultPropFile))) { props.load(reader); }
      }

      connectionFactoryName = props.getProperty("gg.jms.connectionFactory", connectionFactoryName);
      destName = props.getProperty("gg.jms.destination",  destName);

      // Create JNDI API context, connection factory and connection
      jndiContext       = new InitialContext(props);
      connectionFactory = (ConnectionFactory) jndiContext.lookup(connectionFactoryName);
      dest              = (Destination) jndiContext.lookup(destName);
      connection        = connectionFactory.createConnection();
      // Non-transacted session; each received message is acknowledged automatically.
      session           = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      recv              = session.createConsumer(dest);
      // The consumer gets messages only after the connection is started.
      connection.start();
      
      System.out.println("Consuming from connection: " + connectionFactoryName + " => " + connection);
      System.out.println("Consuming from destination: " + destName + " => " + dest);
      System.out.println("Properties: : " + props);

      appStart = System.nanoTime();
      MsgPrinter printer = new MsgPrinter();
  	  for (int i = 1; ((numMsgTotal == -1) || (i <= numMsgTotal)); i++) {
        // Blocks with no timeout, so with an unlimited count the loop ends only when an exception
        // leaves the try.
        msg = recv.receive();
        numMsgCount++;
        
        // Taken after the first receive returns, so time spent waiting for the first message is
        // left out of the rate.
        if (i == 1) firstMsgStart = System.nanoTime();
        
        // Prints every message in verbose mode. Otherwise it prints the first ten, the last of a
        // fixed count and each multiple of the interval; with -1 as the total, the last-message
        // test never matches.
        if (verbose || (i <= 10) || (i == numMsgTotal) || ((printInterval != 0L) && ((i % printInterval) == 0L))) {
          printer.printMessage(msg, i, verbose);
        }
      }
    } catch (FileNotFoundException fnfe) {
      System.out.println("Can't find file: " + fnfe);      
    } catch (IOException ioe) {
      System.out.println("Can't read file: " + ioe);
    } catch (NumberFormatException nfe) {
      System.out.println("Unable to parse number of messages to send: " + nfe);
    } catch (NamingException e) {
      System.out.println("Could not create JNDI API context: " + e.toString());
    } catch (JMSException e) {
      System.out.println("JMS exception: " + e.toString());
    } finally {
      // Runs after normal completion, after a caught failure and after an early return alike.
      close(connection);
    }

    // When any message arrived, the first-message time replaces the startup figure as the divisor.
    long elapsedSecs = printElapsedTime(appStart, "from app startup");
    if (firstMsgStart > 0L) {
      elapsedSecs = printElapsedTime(firstMsgStart, "from first message");
    }
    
    // Integer division: for example, 2500 messages over 3 seconds shows 833 msg/sec.
    System.out.println("Received " + numMsgCount + " msg/" + elapsedSecs + 
         " seconds => " + (numMsgCount/elapsedSecs) + "msg/sec");
  }
}
