/*
 * Command-line producer that parses options and settles on a message body taken from a -m
 * argument, a -f file or the properties. It looks up the connection factory and destination
 * through JNDI and sends the requested number of text messages. A body containing %d, %d and %s in
 * that order is a template, filled before each send with the message number, the total and the
 * current date. Options fill static state that the send loop and the timing summary read. The
 * summary is printed after the connection closes.
 */
package com.pelvofen.atg.messaging.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Send (produce) supplied number of JMS messages.
 *
 */
public class MsgSend {
  public static final String defaultPropFile = "msg.properties";  
  
  private static boolean  verbose          = false;
  private static int      numMsgTotal      = 1;
  private static int      numMsgCount      = 0;
  /**
   * Body used when neither a file nor the gg.jms.msg property gives one. It matches the template
   * pattern, so message 3 of 100 becomes Test message #3 of #100, sent: followed by the date.
   */
  private static final String DEFAULT_MSG  = "Test message #%d of #%d, sent: %s";
  /**
   * Set once the body is chosen; it is true only when the body has %d, %d and %s in that order.
   */
  private static boolean  isFormattedMsg   = false;
  private static long     printInterval    = 0L;
  private static long     appStart         = System.nanoTime();
  private static long     firstMsgStart    = 0L;
  
  public static final String EOL = System.getProperty("line.separator");
  private static String USAGE_MSG =
     " Usage: java " + MsgSend.class.getName() + " [-f {file}] [-n {num}] [-m {msg}] [-p {file}]" + EOL +
     "  A properties file is used to construct and send JMS messages." + EOL +
     "  The message to send is given as a property, file, or argument. Options:" + EOL +
     "  Options:" + EOL + 
     "    -n num   -  number of messages to send (default=1)" + EOL +
     "    -i num   -  print message count at given interval" + EOL +
     "    -f file  -  file contents as message body" + EOL +
     "    -m 'msg' -  message body" + EOL +
     "    -p file  -  properties file (default='" + defaultPropFile + "')" + EOL +
     "    -v       -  verbose, print message before sending" + EOL +
     "    -h       -  print a help message and exit";
  
  /**
   * Chooses the body by fixed precedence: the given file, else the file named by gg.jms.msg.file,
   * else the inline gg.jms.msg value, else DEFAULT_MSG. A normal return is therefore never null.
   */
  public static String getMsg(Properties p, File fileInput) throws IOException {
    String fileName = (fileInput != null) ? fileInput.getPath() : p.getProperty("gg.jms.msg.file");
    String msgStrProp = p.getProperty("gg.jms.msg");
    String msgText = null;    

    if (fileName != null) {
      System.out.println("Loading msg from file: \"" + fileName+ "\"");
      msgText = read(new File(fileName));
    }
    else if (msgStrProp != null) {
      System.out.println("Loading msg from property: gg.jms.msg=[" + msgStrProp + "]");
      msgText = msgStrProp;
    }
    else {
      System.out.println("No message text specified; using default: [" + DEFAULT_MSG + "]");
      msgText = DEFAULT_MSG;
    }
    return msgText;
  }
  
  /**
   * Joins the file's lines, each followed by \n, so every line ending becomes \n. A nonempty
   * file's text ends with one, and an empty file gives an empty string.
   */
  public static String read(File fileName) throws IOException, FileNotFoundException {
    System.out.println("Loading msg from file: [" + fileName + "]");
    BufferedReader in = new BufferedReader(new FileReader(fileName));
    StringBuilder buf = new StringBuilder(200);
    String s = in.readLine();
    
    while (s != null) {
        buf.append(s).append("\n");
        s = in.readLine();
    }
    s = buf.toString();
    in.close();
    return s;
 }
      
  /**
   * Closing the connection also closes its session and producer; a failed close is only printed,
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
   * Returns whole seconds rounded down, but never below 1, so the rate division is defined; for
   * example, 400 ms returns 1.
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
    TextMessage   msg            = null;
    String        msgStr         = null;
    File          msgFile        = null;
    MessageProducer  sender      = null;
    
    try {
      // Body options overwrite msgStr in argument order, so the last of -m, -f and -p wins. -p
      // passes any earlier -f file to getMsg, and that file then takes priority over the
      // properties.
      for (int arg = 0; arg < args.length; arg++) {
        String opt = args[arg];
        
        if ("-h".equals(opt)) {
          System.out.println(USAGE_MSG);
          return;
        }
        else if ("-n".equals(opt)) {
          numMsgTotal = Integer.valueOf(args[++arg]);
          if (numMsgTotal <= 0) { 
            numMsgTotal = -1; 
            if (printInterval == 0L) printInterval = 10000L; 
          }
          else {
            // Unless -i came earlier, the interval is 10 to the power of (digit count minus 2),
            // but at least 10. So 50 messages print every 10th and 12345 print every 1000th.
            if (printInterval == 0L) 
              printInterval = (long) Math.pow(10, Math.max(1, new BigDecimal(numMsgTotal).precision()-2));
          }
        }
        else if ("-i".equals(opt)) {
          printInterval = Integer.valueOf(args[++arg]).intValue();
        }
        else if ("-v".equals(opt)) {
          verbose = true;
          System.out.println("verbose enabled...");
        } 
        else if ("-p".equals(opt)) {
          props = new Properties();
          try (FileReader propReader = new FileReader(new File(args[++arg]))) { props.load(propReader); }
          msgStr = MsgSend.getMsg(props, msgFile);  // always reload 
        } 
        else if ("-f".equals(opt)) {
          msgFile = new File(args[++arg]);
          // The file is read at once and kept in msgFile, so a later -p still prefers it to the
          // properties.
          msgStr = read(msgFile);  // always reload 
        } 
        else if ("-m".equals(opt)) {
          msgStr = args[++arg];
        }
        else {
          System.out.println("** Unknown argument: '" + opt + "'" );
          return;
        }
      }
      
      // If no properties file supplied, try loading from default and get 
      // JMS message according to properties.
      if (props == null) {
        System.out.println("Using default properties file: " + defaultPropFile);
        props = new Properties();
        try (FileReader propReader = new FileReader(new File(defaultPropFile))) { props.load(propReader); }
        // The default properties supply the body only when no option has set one already.
        if (msgStr == null) msgStr = MsgSend.getMsg(props, msgFile);
      }

      // If neither a msg nor msg properties specified, use default/test message
      if (msgStr == null) msgStr = "Test message (%d / %d / %s)";      

      // A formatted message gets the message number, total and send date
      // filled in before each send.
      isFormattedMsg = msgStr.matches(".*%d.*%d.*%s.*");
      System.out.print("Using as message body");
      if (isFormattedMsg) System.out.print(" (formatted before sent)");
      System.out.println(":  [" + msgStr + "]");
      
      // Falls back to the built-in JNDI names when the properties lack these keys.
      connectionFactoryName = props.getProperty("gg.jms.connectionFactory", connectionFactoryName);
      destName = props.getProperty("gg.jms.destination",  destName);

      // Create JNDI API context, connection factory and connection
      jndiContext       = new InitialContext(props);
      connectionFactory = (ConnectionFactory) jndiContext.lookup(connectionFactoryName);
      dest              = (Destination) jndiContext.lookup(destName);
      connection        = connectionFactory.createConnection();
      session           = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      sender            = session.createProducer(dest);
      // One TextMessage is created and reused; its text is replaced before each send.
      msg               = session.createTextMessage();
      // Reset here so the startup figure leaves out option parsing and JNDI lookups; a failure
      // before this line leaves the class-load time in place.
      appStart          = System.nanoTime();
      
      for (int i = 1; i <= numMsgTotal; i++) {
        // Values fill the template in order: message number, total, then the current Date in its
        // toString form.
        String m = isFormattedMsg ? String.format(msgStr, i, numMsgTotal, new Date()) : msgStr;
        msg.setText(m);
        
        // Taken just before the first send, so the per-message rate covers the sends only.
        if (i == 1) firstMsgStart = System.nanoTime();
        
        // The line is printed before the send. Verbose mode prints every message with its text;
        // otherwise only the first ten, the last and each multiple of the interval are printed.
        if (verbose || (i <= 10) || (i == numMsgTotal) || (printInterval != 0L && (i % printInterval) == 0L)) {
          System.out.println("Sending message [" + i + (!verbose ? "]" : ("] => [" + m + "]")));
        }
        sender.send(msg);
        // Counted only after send returns, so a JMSException ends the loop with the number of
        // messages actually sent.
        numMsgCount++;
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
      close(connection);
    }
    
    // The summary runs after the close, even when setup or sending failed. Once sending has begun,
    // the first-message figure replaces the startup figure.
    long elapsedSecs = printElapsedTime(appStart, "from app startup");
    if (firstMsgStart > 0L) {
      elapsedSecs = printElapsedTime(firstMsgStart, "from first message");
    }
    // Integer rate: for example, 2500 messages in 3 seconds prints 833msg/sec.
    System.out.println("Sent " + numMsgCount + " msg/" + elapsedSecs + 
         " seconds => " + (numMsgCount/elapsedSecs) + "msg/sec");
  }
}
