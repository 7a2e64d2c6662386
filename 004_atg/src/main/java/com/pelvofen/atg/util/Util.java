package com.pelvofen.atg.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to handle potentially common tasks.
 */
public class Util {
  /** The class-level Logger */
  private static final Logger logger = LoggerFactory.getLogger(Util.class);

  /** Message format for system property not found */
  private static final String MSG_UNABLE_TO_GET_SYSTEM_PROPERTY_1s_2s = "Unable to get the system property for key: '%s'. Using the default value: %s";

  /** Message format for LoadClass Exception */
  private static final String MSG_UNABLE_TO_CREATE_OBJECT_1s = "Unable to create object of class \"%s\".";

  /** Message format for Class not found exception */
  private static final String MSG_CLASS_NOT_FOUND_1s = "Class not found: \"%s\".";

  /** Message format for SecurityException */
  private static final String MSG_NO_PERMISSION_TO_CREATE_OBJECT_1s = "No permission to create object: \"%s\".";

  /** Message format for failure to construct an object with arguments */
  private static final String MSG_UNABLE_TO_CREATE_OBJECT_WITH_ARGS_1s_2s = "Unable to create object of class \"%s\", with arguments ( %s ).";

  /** Determine whether running on a 'unix' system, from some OS property */
  public static final boolean is_Unix;
  static {
    // A missing os.name defaults to "unix". Anything not starting with "Windows" counts as Unix.
    is_Unix = !getSystemProperty("os.name", "unix").startsWith("Windows");
  }

  /**
   * Not instantiable; only static methods are provided.
   */
  private Util() {
  }

  /**
   * Gets a stack trace up to a specified depth for the current thread, limited to GG packages
   * and excluding the package of {@link Config}.
   *
   * @param depth maximum number of stack frames to return; 0 (zero) permit all
   * @return a printable formatted stack trace
   */
  public static String getStackTrace(int depth) {
    // Config is used unqualified without an import, so it lives in this package. Excluding its
    // package also drops Util's own frames from the trace.
    String myPackage = Config.class.getPackage().getName();
    return getStackTrace(depth, "com.pelvofen.", myPackage);
  }

  /**
   * Gets a complete stack trace up to a specified depth, ignoring references to specific strings.
   *
   * @param depth maximum number of stack frames to return; 0 (zero) permit all
   * @return a printable formatted stack trace
   */
  public static String getStackTrace(int depth, String includePkg, String excludePkg) {
    // The first frame of a new Exception is this method itself. It is kept only if the package
    // filters let it through.
    StackTraceElement[] stack = new Exception().getStackTrace();
    StringBuilder s = new StringBuilder();

    int tmpCount = 0;
    for (StackTraceElement frame : stack) {
      String cName = frame.getClassName();
      // A null includePkg or excludePkg turns that filter off. Exclusion is a substring test, so
      // subpackages of excludePkg are dropped as well.
      if ((includePkg == null || cName.startsWith(includePkg)) && (excludePkg == null || !cName.contains(excludePkg)))
      {
        s.append(" ==>").append(frame.toString()).append("\n");
        // break after we've printed the depth-ith entries?
        if ((depth > 0) && (++tmpCount >= depth)) {
          break;
        }
      }
    }
    return s.toString();
  }

  public static String getStackTraceWithCause(Throwable t, String includePkg, String excludePkg) {
    StringWriter s = new StringWriter();
    PrintWriter w = new PrintWriter(s);

    w.println(t);
    StackTraceElement[] trace = t.getStackTrace();
    for (int i = 0; i < trace.length; i++) {
      String elem = trace[i].toString();
      // The filter tests the frame's full toString rather than just the class name. Frames of
      // causes are printed unfiltered by printStackTraceAsCause.
      if ((includePkg == null || elem.startsWith(includePkg)) && (excludePkg == null || !elem.contains(excludePkg))) {
        w.println("\tat " + trace[i]);
      }
    }

    Throwable ourCause = t.getCause();
    if (ourCause != null) {
      printStackTraceAsCause(w, trace, ourCause);
    }

    return s.toString();
  }

  /**
   * Prints a cause in the same layout as Throwable.printStackTrace. Trailing frames shared with
   * the enclosing trace are collapsed into "... n more".
   */
  private static void printStackTraceAsCause(PrintWriter s, StackTraceElement[] causedTrace, Throwable t) {
    // Compute number of frames in common between this and caused
    StackTraceElement[] trace = t.getStackTrace();
    int m = trace.length - 1;
    int n = causedTrace.length - 1;
    while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
      m--;
      n--;
    }
    // Example: a cause with 10 frames whose last 5 equal the enclosing trace's last 5 ends with
    // m=4. Frames 0..4 are printed, then "... 5 more".
    int framesInCommon = trace.length - 1 - m;

    s.println("Caused by: " + t);
    for (int i = 0; i <= m; i++) {
      s.println("\tat " + trace[i]);
    }
    if (framesInCommon != 0) {
      s.println("\t... " + framesInCommon + " more");
    }

    // Recurse if we have a cause
    Throwable ourCause = t.getCause();
    if (ourCause != null) {
      // Compares against this cause's unfiltered trace, so each level is collapsed relative to the
      // one that wrapped it.
      printStackTraceAsCause(s, trace, ourCause);
    }
  }

  /**
   * Gets a stack trace (all levels) for the current thread, limited to GG packages
   * and excluding the package of {@link Config}.
   *
   * @return a printable formatted stack trace
   */
  public static String getStackTrace() {
    return getStackTrace(0);
  }

  /**
   * Reads the caller's method name from the stack trace
   */
  private static class StackTrace {

    /**
     * Determines which method called is asking.
     *
     *QUESTIONS: Does reflection save any speed?
     *
     * TODO: Is there a way to do this with a simple array instead of exceptions?
     *
     * @param depth 0 (zero) returns the caller of this function.  1 (one) returns the caller's caller.
     * @return String caller's name, otherwise, null
     */
    public static String getMethodName(int depth)
    {
      try {
        // depth + 1 skips this method's own frame. The public Util.getMethodName adds one more to
        // skip itself.
        StackTraceElement element = new Throwable().getStackTrace()[depth + 1];
        return element.getMethodName();
      } catch (Exception e) {
        e.printStackTrace();
      }

      return null;
    }
  }

  /**
   * Determines which method called is asking.
   *
   * @param depth 0 (zero) returns the caller of this function.  1 (one) returns the caller's caller.
   * @return String caller's name, otherwise, null
   */
  public static String getMethodName(int depth) {
    return StackTrace.getMethodName(depth+1);
  }

  public static Throwable getCause(Throwable exception) {
    return getCause(exception, true);
  }

  public static Throwable getCause(Throwable exception, boolean deep) {
    Throwable rootCause = null;
    {
      if (exception == null) {
        rootCause = null;
      } else if (exception.getCause() == null) {
        rootCause = exception;
      } else {
        rootCause = exception.getCause();
        // rootCause follows the chain to its end, the cause that has no cause of its own.
        for ( ; (rootCause.getCause() != null) && (rootCause != rootCause.getCause()); rootCause = rootCause.getCause()) {
          ; // repeat loop until rootCause has no further cause
        }
      }

      if (deep) {
        Throwable tmp = getDeepCause(rootCause);
        rootCause = (tmp == null ? rootCause : tmp);
        // When getRootCause led somewhere new, its own getCause chain is resolved too. This lets
        // the two mechanisms alternate until neither goes deeper.
        if (rootCause != tmp && tmp != null) {
          rootCause = getCause(tmp, true);
        }
      }
    }

    return rootCause;
  }

  public static Throwable getDeepCause(Throwable rootCause) {
    Throwable tstCause = rootCause;
    boolean done = false;
    // Each pass calls getRootCause on the previous result. The walk stops when a call returns null
    // or the first reflective failure sets done.
    for ( ; tstCause != null && !done; ) {
      Exception problem = null;
      {
        try {
          // Try to get a root cause, in the case that this exception implements getRootCause

          // create arguments to method, in this case it's none!
          Object[] nil = null;
          // create parameter types, in this case it's none!
          Class<?>[] no_args = new Class[0];
          // get the Method object
          Method m = rootCause.getClass().getMethod("getRootCause", no_args);
          m.setAccessible(true);
          // call the method with the given arguments
          tstCause = (Throwable)m.invoke(rootCause, nil);
          if (tstCause != null) {
            rootCause = tstCause;
          }
        } catch (IllegalAccessException ex) {
          problem = ex;
        } catch (IllegalArgumentException ex) {
          problem = ex;
        } catch (InvocationTargetException ex) {
          problem = ex;
        } catch (NoSuchMethodException ex) {
          problem = ex;
        } catch (SecurityException ex) {
          problem = ex;
        } finally {
          done = (problem != null);
          if (problem != null && logger.isTraceEnabled()) {
            logger.trace("Can't get deeper root cause: " + problem.getLocalizedMessage() + " (" + problem + ")");
          }
        }

      }
    }

    return rootCause;
  }

  public static String getSystemClasspath() {
    String ret = null;
    int numUrls = -1;
    try {
      // The class path the system class loader reads (java.class.path), entry by entry.
      String[] urls = System.getProperty("java.class.path").split(File.pathSeparator);
      numUrls = urls.length;
      for (int i = 0; i < urls.length; i++) {
        String u = urls[i];
        logger.trace("system classpath: [" + i + "]: " + u);
        // Example: entries a and b give "a,b".
        ret = (ret == null ? u : ret + "," + u);
      }
    }
    catch (Exception ex) {
      logger.warn("Unable to get system classpath: " + ex.getMessage() + " =>" + ex);
    }
    logger.trace("getSystemClasspath: [" + numUrls + "]: return: \"" + ret + "\"");
    return (ret == null ? "" : ret);
  }

  public static String getSystemProperty(String key) {
    return getSystemProperty(key, null);
  }

  public static String getSystemProperty(String key, String defaultVal) {
    String ret = null;
    try {
      // A null or empty key, or a denied property read, throws. The warning is logged and
      // defaultVal is returned instead.
      ret = System.getProperty(key, defaultVal);
      logger.debug("getSystemProperty '" + key + "'='" + ret + "' (defaults to '" + defaultVal + "')");
    }
    catch (Exception e) {
      logger.warn(String.format(MSG_UNABLE_TO_GET_SYSTEM_PROPERTY_1s_2s, key, defaultVal == null ? "(null)" : defaultVal));
      ret = defaultVal;
    }
    return ret;
  }

  public static boolean isUnix() {
    return is_Unix;
  }

  /**
   * A factory can create an object of type 'T', with specified argument(s).
   */
  public static abstract class Factory<T> {
    public abstract T create(Object ... args);
  }

  protected static class StringFactory extends Factory<String> {
    static final StringFactory instance = new StringFactory();

    public static StringFactory getInstance() {
      return instance;
    }

    /**
     * Creates a string from the first argument.
     *
     * @param args array, where args[0] supplies the string
     * @return args[0] as a string, or an empty string if there are no arguments
     */
    public String create(Object ... args) {
      // A null first argument throws NullPointerException; only a missing argument yields "".
      return (args != null && args.length > 0 ? args[0].toString() : "");
    }
  }

  protected static class ObjectFactory extends Factory<Object> {
    private final static ObjectFactory instance = new ObjectFactory();

    public static ObjectFactory getInstance() {
      return instance;
    }

    /**
     * Creates an instance of a given class and given arguments (where number of arguments equals number of constructor types).
     *
     * @param args array, where arg[0] is the class; and remaining args defined as (impl, type)
     * @return a newly created object
     */
    public Object create(Object ... args) {
      // args[0] must be a Class. The remaining arguments are constructor values and their types.
      if ((args == null || args.length == 0) || !(args[0] instanceof Class<?>)) {
        throw new ConfigException("Unable to instantiate object, " + Convert.arrayToString(args));
      }

      Class<?> c = (Class<?>)args[0];
      Object ret = null;
      if (args.length == 1) {
        ret = Util.newInstance(c.getName());
      } else {
        List<Object> objs = new ArrayList<Object>();
        List<Class<?>> types = new ArrayList<Class<?>>();
        for (int i = 1; i < args.length; i++) {
          objs.add(args[i]);
          // Arguments after the class come in (value, type) pairs. An odd count makes args[++i]
          // run past the end. Example: create(Foo.class, "x", String.class) calls new Foo("x").
          Class<?> clazz = (Class<?>)args[++i];
          types.add(clazz);
        }

        ret = Util.newInstance(c.getName(), objs.toArray(new Object[0]), types.toArray(new Class[0]));
      }
      return ret;
    }
  }

  /**
   * Loads a given class.
   *
   * @param className
   */
  public static Class loadClass(String className) throws ConfigException {
    Class clazz = null;
    String errmsg = null;
    try {
      // Uses the thread's context class loader. If that loader is null, the NullPointerException
      // is wrapped by the generic catch.
      clazz = getClassLoader().loadClass(className);
    }
    catch (ClassNotFoundException e) {
      errmsg = String.format(MSG_CLASS_NOT_FOUND_1s, className) + " " + e.getLocalizedMessage();
      throw new ConfigException(errmsg, e);
    }
    catch (Exception e) {
      errmsg = String.format(MSG_UNABLE_TO_CREATE_OBJECT_1s, className) + " " + e.getLocalizedMessage();
      throw new ConfigException(errmsg, e);
    }
    finally {
      // finally runs before the exception leaves, so each failure is logged once here. errmsg is
      // null only on success.
      if (errmsg != null) {
        logger.warn(errmsg);
      } else {
        assert(clazz != null) : "class must exist, " + className;
        if (logger.isTraceEnabled()) {
          logger.trace("loaded class, \"" + className + "\"");
        }
      }
    }
    return clazz;
  }

  /**
   * Creates an instance of a given class.
   *
   * @param className
   */
  public static Object newInstance(String className) throws ConfigException {
    Object obj = null;
    String errmsg = null;
    try {
      Class<?> clazz = getClassLoader().loadClass(className);
      // Needs an accessible no-argument constructor. Any failure, including one thrown by that
      // constructor, becomes a ConfigException.
      obj = clazz.newInstance();
    }
    catch (ClassNotFoundException e) {
      errmsg = String.format(MSG_CLASS_NOT_FOUND_1s, className) + " " + e.getLocalizedMessage();
      throw new ConfigException(errmsg, e);
    }
    catch (Exception e) {
      errmsg = String.format(MSG_UNABLE_TO_CREATE_OBJECT_1s, className) + " " + e.getLocalizedMessage();
      throw new ConfigException(errmsg, e);
    }
    finally {
      if (errmsg != null) {
        logger.warn(errmsg);
      } else {
        assert(obj != null) : "object must exist, " + className;
        if (logger.isTraceEnabled()) {
          logger.trace("created newInstance of class, \"" + className + "\"");
        }
      }
    }

    return obj;
  }

  /**
   * Creates an instance of a given class (and the given argument/constructor types).
   *
   * @param className
   * @param args
   * @param types
   */
  public static Object newInstance(String className, Object[] args, Class<?>[] types) throws ConfigException {
    Object obj = null;
    final class Problem {
      final String msg;
      final Exception ex;

      Problem(Exception e, String m) {
        ex = e;
        msg = m;
      }
    }
    ;
    Problem p = null;
    try {
      Class<?> clazz = getClassLoader().loadClass(className);
      // getConstructor finds only public constructors whose declared parameter types match
      // exactly. For example, int.class and Integer.class are not interchangeable.
      Constructor<?> ctor = clazz.getConstructor(types);
      obj = ctor.newInstance(args);
    } catch (ClassNotFoundException ex) {
      // Thrown in the lookup part of our code, loadClass
      p = new Problem(ex, "The class was not found in the classpath.");
    }
    catch (NoSuchMethodException ex) {
      // Thrown when getConstructor is failed
      p = new Problem(ex, "There is class does not have a constructor matching the given arguments.");
    }
    catch (SecurityException ex) {
      // unlikely to be thrown, but who knows ?
      p = new Problem(ex, "The application does not have permission to create the object.");
    }
    catch (InstantiationException ex) {
      // Thrown when it's an abstract class, etc.
      p = new Problem(ex, "Unable to instantiate object.");
    }
    catch (IllegalAccessException ex) {
      // Thrown when you don't have permission to access
      // a member (field, method, etc.)
      p = new Problem(ex, "The application does not have permission to construct the object with the given arguments.");
    }
    catch (IllegalArgumentException ex) {
      // Thrown when the arguments don't match the constructor
      p = new Problem(ex, "Invalid arguments used to construct the object.");
    }
    catch (InvocationTargetException ex) {
      // Thrown when exception was thrown by called method's/ctor's code
      p = new Problem(ex, "Unable to invoke method while constructing object.");
    }
    catch (Exception ex) {
      // Any other failure
      p = new Problem(ex, "");
    }
    finally {
      // Every failure is recorded in p rather than thrown from its catch. The single throw here
      // logs and wraps all of them the same way.
      if (p != null) {
        String msg = (p.msg.length() > 0 ? " " + p.msg : p.msg);
        msg += " " + String.format(MSG_UNABLE_TO_CREATE_OBJECT_WITH_ARGS_1s_2s, className, Convert.arrayToString(args));
        msg += " " + (p.ex.getLocalizedMessage() != null ? p.ex.getLocalizedMessage() : p.ex);
        logger.error(msg, p.ex); // include the stack trace
        throw new ConfigException(msg, p.ex);
      }
    }

    if (logger.isTraceEnabled()) {
      logger.trace("created newInstance of class, '" + className + "', with args: " + Convert.arrayToString(args));
    }

    return obj;
  }

  /**
   * Gets the context class loader for the current thread.
   *
   * @return the context class loader
   */
  private static ClassLoader getClassLoader() {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    return classLoader;
  }

  /**
   * Loads file from the file system.
   *
   * @param fname
   * @throws GGException
   */
  public static File loadFile(String fname) throws GGException {
    File f = new File(fname);
    try {
      // The canonical path is resolved before the existence check. A path that cannot be resolved
      // fails as "Unable to load file" even when the file is missing.
      String path = f.getCanonicalPath();
      logger.debug("loaded file: {}", path);
      if (!f.exists()) {
        throw new GGException("File does not exist: \"" + fname + "\".");
      }
      return f;
    }
    catch (IOException e) {
      throw new GGException("Unable to load file: \"" + fname + "\".", e);
    }
  }

  /**
   * Loads file from file system and classpath, in the order given by tryFileFirst
   *
   * @param fname
   * @param tryFileFirst
   *  - true to try file system first
   *  - false to try classpath first
   * @throws GGException
   */
  public static File loadFileResource(String fname, boolean tryFileFirst) throws GGException {
    // origException keeps the first failure. A second-attempt failure is recorded only when the
    // first attempt threw nothing.
    File f = null;
    Exception origException = null;

    // Try first, according to parameter tryFileFirst
    try {
      logger.debug("(first attempt) try to load file from {}: {}", (tryFileFirst ? "file system" : "classpath"), fname);
      f = (tryFileFirst ? Util.loadFile(fname) : Util.loadFileResource(fname));
      logger.debug("(first attempt) loading file (as {} resource), returned: {}", (tryFileFirst ? "file" : "classpath"), f);
    }
    catch (GGException e) {
      logger.debug("(first attempt) loading file, returned exception: {}", e.toString());
      origException = e;
    }
    finally {
      // Try the other source, if the first attempt found nothing
      try {
        // Runs in finally, so the other source is tried whether the first attempt threw or
        // returned a missing file.
        if (f == null || !f.exists()) {
          logger.debug("(second attempt) try again, load file as {} resource", (tryFileFirst ? "classpath" : "file"));
          f = (tryFileFirst ? Util.loadFileResource(fname) : Util.loadFile(fname));
        }
        logger.debug("(second attempt) loading file (as {} resource), returned: {}", (tryFileFirst ? "classpath" : "file"), f);
      }
      catch (GGException ex) {
        logger.debug("(second attempt) loading file, returned exception: {}", ex.toString());
        if (origException == null)
        {
          origException = ex;
        }
      }
      finally {
        // Throwing here replaces any pending exception from the first attempt. The failure is
        // reported with origException as cause when one exists.
        if (f == null || !f.exists()) {
          logger.warn("Unable to load file: {} => {}",
              fname,
              (origException != null ? origException.toString() : "File does not exist."));
          if (origException != null) {
            throw new GGException("File not found: " + fname, origException);
          }
          throw new GGException("File not found: " + fname);
        }
      }
    }

    if (f == null || !f.exists()) {
      throw new GGException("Unable to load file: \"" + fname + "\"");
    }
    return f;
  }

  /**
   * Loads file as a classpath resource.
   *
   * @param fname
   * @throws GGException
   */
  public static File loadFileResource(String fname) throws GGException {
    logger.debug("load file as classpath resource: " + fname);
    File file = null;
    String path = null;
    Exception e = null;
    String err = null;

    // A name without a leading "/" is resolved relative to this class's package,
    // com/pelvofen/atg/util. The retry below resolves it from the classpath root instead. Names
    // starting with "./" are not retried.
    URL url = Util.class.getResource(fname);
    if (url == null) {
      logger.debug("unable to load file as classpath resource: " + fname);
      err = "Resource not found, \"" + fname + "\"";
      // err is already set for the first miss. It is cleared below only if the retry finds a URL.
      if (!fname.startsWith("/") && !fname.startsWith("./")) {
        logger.debug("retry, prefixing with / => /" + fname);
        url = Util.class.getResource("/" + fname);
        logger.debug("result? url=" + url);
      }
    }

    try {
      if (url == null) {
        err = "Resource not found, \"" + fname + "\"";
      } else {
        err = null;
        if (logger.isDebugEnabled()) {
          logger.debug("converting URL to URI for file; URL: " + url);
        }
        URI uri = url.toURI();
        if (logger.isDebugEnabled()) {
          logger.debug("converted  URL to URI for file; URI: " + uri);
        }
        // new File(URI) accepts only "file:" URIs, so a resource found inside a jar throws
        // IllegalArgumentException here. That lands in the generic catch as "Unable to load
        // resource".
        file = new File(uri);
        if (logger.isDebugEnabled()) {
          logger.debug("URI for file:  " + file.getAbsolutePath());
        }
        path = file.getCanonicalPath();
      }
    }
    catch (URISyntaxException ex) {
      err = "Unable to load file with given URI \"" + fname + "\"";
      e = ex;
    }
    catch (IOException ex) {
      err = "Unable to read file, \"" + fname + "\"";
      e = ex;
    }
    catch (Exception ex) {
      err = "Unable to load resource, \"" + fname + "\"";
      e = ex;
    }
    finally {
      // Either a caught exception or a missing resource ends here with a GGException. file is
      // returned only when both are absent.
      if (e != null || err != null) {
        err += (path != null ? " path=" + path : "");
        // Only show URL if its different; sometimes, the given file
        // name is the canonical path.  (The canonical path is also
        // an URL. Backtrace would show this, so ignore it.)
        err += ((url != null && !url.toString().equals(path)) ? " URL=" + url : "");
        err += (e != null ? " " + e.getLocalizedMessage() : ".");
        if (e != null) {
          logger.warn(err, e);
          throw new GGException(err, e);
        } else {
          logger.warn(err);
          throw new GGException(err);
        }
      }
    }

    return file;
  }

  /**
   * Loads the contents of a file, from the classpath.
   *
   * @param resource local file or classpath resource
   * @return String contents of resource, otherwise, throws Exception
   * @throws GGException on failure to load resource file
   */
  public static String loadResourceAsString(String resource) throws GGException {
    try {
      File file = loadFileResource(resource);
      // Reads with the platform default encoding. Only IOException is wrapped; a GGException from
      // the lookup propagates unchanged.
      String file_asStr = FileUtils.readFileToString(file);
      return file_asStr;
    }
    catch (IOException e) {
      String msg = "Unable to load file: \"" + resource + "\". " + e.getLocalizedMessage();
      logger.warn(msg);
      throw new ConfigException(msg, e);
    }
  }

  /**
   * The caller owns the returned Reader and must close it. A null charset falls back to
   * FileReader, which uses the platform default encoding.
   */
  private static Reader loadResourceAsReaderInternal(String resource, Charset charSet) throws GGException {
    Reader reader = null;
    Exception ex = null;
    String err = null;
    try {
      File file = loadFileResource(resource);
      reader =
          (charSet != null ?
              new InputStreamReader(new FileInputStream(file), charSet) :
              new FileReader(file));
    } catch (UnsupportedCharsetException e) {
      err = new StringBuilder()
          .append("Charset name \"")
          .append(charSet)
          .append("\" not valid for file \"")
          .append(resource) .append("\".  ")
          .append("No support for charset \"")
          .append(charSet)
          .append("\" is available on this platform for this JVM.  ")
          .append(e.getMessage()) .toString();
      ex = e;
    } catch (IllegalCharsetNameException e) {
      err = "Charset name \"" + charSet + "\" not valid for file \"" + resource + "\". " + e.getMessage();
      ex = e;
    } catch (IllegalArgumentException e) {
      err = "Unable to load file: \"" + resource + "\" with charset \"" + charSet + "\". " + e.getMessage();
      ex = e;
    } catch (FileNotFoundException e) {
      err = "Unable to load file: \"" + resource + "\". " + e.getMessage();
      ex = e;
    }  catch (GGException e) {
      // err stays null for a failed lookup, so it is not logged twice. loadFileResource has
      // already warned, and the rethrown GGException carries a null message with the original as
      // cause.
      ex = e;
    } finally {
      if (err != null) {
        logger.warn(err, ex);
      }
      if (ex != null || reader == null) {
        throw new GGException(err, ex);
      }
    }
    return reader;
  }

  /**
   * Loads the contents of a file, from the classpath, and returns the Reader containing that file.
   *
   * @param resource local file or classpath resource
   * @return Reader contents of resource
   * @throws GGException the File not found, Charset invalid, or Unable to load as class resource
   */
  public static Reader loadResourceAsReader(String resource) throws GGException {
    return loadResourceAsReaderInternal(resource, null);
  }

  /**
   * Loads the contents of a file, from the classpath, and returns the Reader containing that file.
   *
   * @param resource local file or classpath resource
   * @param c the character set used to read the file
   * @return Reader contents of resource
   * @throws GGException the File not found, Charset invalid, or Unable to load as class resource
   */
  public static Reader loadResourceAsReader(String resource, Charset c) throws GGException {
    return loadResourceAsReaderInternal(resource, c);
  }

  /**
   * Loads the contents of a file, from the classpath, and returns the Reader containing that file.
   *
   * @param resource local file or classpath resource
   * @param charSetName name of the character set used to read the file
   * @return Reader contents of resource
   * @throws GGException the File not found, Charset invalid, or Unable to load as class resource
   */
  public static Reader loadResourceAsReader(String resource, String charSetName) throws GGException {
    // Charset.forName runs before the internal method. An illegal or unsupported name therefore
    // reaches the caller as the charset exception itself, not as a GGException.
    return loadResourceAsReaderInternal(resource, charSetName == null ? null : Charset.forName(charSetName));
  }

  public static void writeFile(File f, String content) throws IOException {
    logger.debug("writing file (length={}): {}", content.length(), f);

    // Truncates an existing file and writes with the platform default encoding. A null content
    // fails at the length call above.
    PrintWriter pw = new PrintWriter(new FileWriter(f));
    BufferedReader in = new BufferedReader(new StringReader(content));
    String s;
    // Content is rewritten line by line. Line terminators become the platform separator, and a
    // separator is always appended after the last line. Example: "a\r\nb" is written as "a",
    // separator, "b", separator.
    while ((s = in.readLine()) != null) {
      pw.println(s);
    }
    pw.close();
    if (pw.checkError()) {
      throw new IOException("Unable to write file: " + f);
    }
  }

  public static Properties getPropertiesFromString( String p)
  {
    //TODO: check p for null, empty, etc.

    StringReader strReader = new StringReader( p);
    Config c = new Config( strReader);
    return c.getProperties();
  }
} // Util
