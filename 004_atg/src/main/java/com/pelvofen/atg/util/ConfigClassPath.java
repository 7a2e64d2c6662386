/*
 * Extends the class path at run time, either by collecting file URLs into a caller's list or by
 * adding them to the running class loaders. The list helpers turn each path-list entry into a file
 * URL, either directly or for each .jar file in a listed folder, and they log bad entries rather
 * than throw. The system helpers all go through addSystemURL. It calls the protected addURL of a
 * URLClassLoader system loader by reflection, or else adds the URL to a ConfigClassLoader set as
 * the current thread's context class loader. addToClassPath splits a mixed list and picks a helper
 * for each entry.
 */
package com.pelvofen.atg.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigClassPath
{
   private static final Logger logger = LoggerFactory.getLogger( ConfigClassPath.class );

   // Use this method to dynamically adjust the classpath of an unknown classloader
   //
   static void addFileToList( List<URL> classpathUrls, String file ) {
    try
    {
        // toURI before toURL escapes characters such as spaces; any failure is logged and the
        // entry skipped, so the list only gains valid URLs.
        classpathUrls.add( new File(file).toURI().toURL() );
        logger.trace( "Adding file to list: " + file );
    }
    catch ( Exception e )
    {
        logger.error( "Exception adding the file to the classpath: " + file, e );
    }

   }

   static void addJarsInFoldersToList( List<URL> classpathUrls, String pathlist ) {
      File folder;
      File[] files;
      List<String> tmpPaths;
      int i;

      logger.trace( "Adding paths to existing list of URLs: " + pathlist );
      tmpPaths = Convert.stringToArray( pathlist );
      for ( String path : tmpPaths )
      {
         folder = new File( path );

         logger.trace( "Adding path (to be added to classpath): " + path );
         files = folder.listFiles();
         if ( files == null ) continue; // not a readable directory
         for ( i = 0; i < files.length; i++ )
         {
            // The suffix test is case-sensitive and does not descend into subfolders, so "a.JAR"
            // or "sub/b.jar" are not added.
            if ( files[i].getName().endsWith( ".jar" ) )
            {
               addFileToList( classpathUrls, files[i].getAbsolutePath() );
            }
         }
      }
   }


   static void addPathToList( List<URL> classpathUrls, String pathlist ) {
      List<String> paths;

      logger.debug( "Adding pathlist to classpath: " + pathlist );
      paths = Convert.stringToArray( pathlist );

      for ( String path : paths )
      {

                  addFileToList( classpathUrls, path );
      }
   }


   /**
    * Signature used to look up URLClassLoader.addURL(URL) by reflection in addSystemURL.
    */
   private static final Class[] parameters = new Class[]{URL.class};

  /** Loader that takes the added URLs where the system class loader is no URLClassLoader. */
  private static class ConfigClassLoader extends URLClassLoader {
    /**
     * Starts with no URLs and delegates to the previous context loader, so classes visible before
     * stay visible.
     */
    ConfigClassLoader(ClassLoader parent) { super(new URL[0], parent); }
    /**
     * Made public so addSystemURL, which is outside the subclass, can call URLClassLoader's
     * protected addURL.
     */
    @Override public void addURL(URL url) { super.addURL(url); }
  }

  public static void addSystemURL(URL url)throws IOException {

    // From Java 9 on the system class loader is no URLClassLoader: the URL then goes to a loader
    // installed as this thread's context class loader, from which classes and config are loaded.
    if (!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader)) {
      Thread t = Thread.currentThread();
      ClassLoader ctx = t.getContextClassLoader();
      // Reusing an installed ConfigClassLoader makes repeated calls add to one loader instead of
      // nesting a new loader per URL.
      ConfigClassLoader loader = ctx instanceof ConfigClassLoader ? (ConfigClassLoader) ctx : new ConfigClassLoader(ctx);
      logger.debug(" ...adding to classpath: url=\"" + url + "\"");
      loader.addURL(url);
      t.setContextClassLoader(loader);
      return;
    }
    // On Java 8 and earlier the URL is added to the system class loader itself.
    URLClassLoader sysloader = (URLClassLoader ) ClassLoader.getSystemClassLoader();
    final Class sysclass = URLClassLoader.class;
    try {
      // setAccessible is needed because addURL is protected; any Throwable from lookup, access or
      // the call itself reaches the caller as an IOException.
      Method method =  sysclass.getDeclaredMethod("addURL", parameters);
      method.setAccessible(true);
      logger.debug(" ...adding to classpath: url=\"" + url + "\"");
      method.invoke(sysloader, url);
    } catch (Throwable t) {
      throw new IOException("Could not add URL to system classloader: "  + t.getLocalizedMessage(), t);
    }
  }

   public static void addFileToSystemClassPath( String strfile ) throws IOException {
    try
    {
        logger.trace( "Attempt create a file to the classpath, from the string: '" + strfile + "'" );
        File f = new File( strfile );
        logger.trace( "Attempt to add the file to the classpath: '" + f.getAbsolutePath() + "'" );
        URL u = f.toURI().toURL();
        // Any exception here, including the IOException from addSystemURL, is caught below and
        // only logged.
        addSystemURL( u );
        logger.trace( "Added file/dir to classpath: " + strfile + " (as URL="+u+")" );
    }
    catch ( Exception e )
    {
        logger.error( "Exception while adding file to classpath: " + strfile, e );
    }

  }

   public static void addJarsInFoldersToSystemClassPath( String pathlist ) throws IOException {
      File folder;
      File[] files;
      List<String> tmpPaths;
      int i;

      logger.trace( "Adding files in pathlist folders to classpath: " + pathlist );
      tmpPaths = Convert.stringToArray( pathlist );
      for ( String path : tmpPaths )
      {
         folder = new File( path );
         // A missing folder ends the whole list with an IOException, and folders handled earlier
         // stay added; a path that exists but is no directory gets null from listFiles and is
         // skipped.
         if(!folder.exists()) {
            String msg = "Classpath directory does not exist: '" + path + "'";
            logger.warn( msg );
            throw new IOException(msg);
         }

         logger.debug( "Adding path to classpath: " + path );
         files = folder.listFiles();
         if (files == null) { //avoid NPE; do not complain; just continue.
         } else {
           for ( i = 0; i < files.length; i++ )
           {
            if ( files[i].getName().endsWith( ".jar" ) )
            {
               logger.trace( "Attempt to get absolute path of file: ("+(i+1)+" of "+files.length+") '" + files[i] + "'" );
               try {
                  addFileToSystemClassPath( files[i].getAbsolutePath() );
               } catch (IOException ioe) {
                  logger.warn("Unable to get absolute path for file: " + files[i] + ". " +  ioe.getLocalizedMessage());
                  throw ioe;
               }
            }
          }
        }
      }
   }


   public static void addFilesAndFoldersToSystemClassPath( String pathlist ) throws IOException {
      List<String> paths;

      logger.debug( "Adding pathlist to classpath: " + pathlist );
      paths = Convert.stringToArray( pathlist );

      for ( String path : paths )
      {

                  addFileToSystemClassPath( path );
      }
   }

   public static void addToClassPath( String pathlist ) throws IOException {
      String delim;

      logger.debug( "=== Add to classpath: \"" + pathlist+"\"" );
      delim = "[" + System.getProperty("path.separator") + ",]";
      List<String> tmpPaths = Convert.stringToArray(pathlist, delim);
      for (String path : tmpPaths)
      {
      if ( path.endsWith( "*" ) ) {
         String dir = path.substring( 0, path.length() - 1 );
         logger.trace( "Begin adding all jars in folder to classpath: " + dir );
         addJarsInFoldersToSystemClassPath( dir );
         logger.trace( "Added to classpath: " + dir );
      } else {
         logger.trace( "Begin adding to classpath: " + path );
         addFileToSystemClassPath( path );
         logger.trace( "Added to classpath: " + path );
      }
      }
   }

}
