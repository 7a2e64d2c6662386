package com.pelvofen.atg.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


/**
 * String and other conversions (CamelCase, etc.).
 */
public class Convert {
  private static final Logger logger = LoggerFactory.getLogger(Convert.class);

  private Convert() {
  }

  //Translation
  // The following are messages that may need translation
  private static final String MSG_CAMELCASE_OPTIONS_OMIT_BADCHAR_AND_REPLACE_BADCHAR_MUTUALLY_EXCLUSIVE
          = "Convert to CamelCase: options OMIT_BADCHAR and REPLACE_BADCHAR are mutually exclusive. Ignoring REPLACE_BADCHAR, using OMIT_BADCHAR.";
  private static final String MSG_CAMELCASE_OPTIONS_OMIT_BADCHAR_AND_REPLACE_BADCHAR_MUTUALLY_EXCLUSIVE_1s
          = "Convert to CamelCase: options OMIT_BADCHAR and REPLACE_BADCHAR are mutually exclusive. Ignoring REPLACE_BADCHAR=\"%s\", using OMIT_BADCHAR.";
  private static final String MSG_UNABLE_TO_PARSE_MAPPING_STRING_1s
          = "Unable to parse mapping string, \"%s\".  Expected syntax: \"key(value, value, ...), key(...), ...\".";
  private static final String MSG_UNABLE_TO_SORT_ELEMENTS_NOT_COMPARABLE_1s
          = "Unable to sort elements of the list; the elememts are not comparable. Element type: %s";

  //Selects the base64 encoder:
  //  -Dcom.pelvofen.atg.base64=sun = use the JDK MIME encoder (adds line separators)
  //  -Dcom.pelvofen.atg.base64 = use default commons.codec.binary.Base64
  public final static boolean useSunEncoder =
          System.getProperty("com.pelvofen.atg.base64", "default").equalsIgnoreCase("sun");

  //This flags that the outputted base64 stream from commons-codec should contain line breaks.
  //  Default is no.
  public final static boolean useChunkedEncoder =
          System.getProperty("com.pelvofen.atg.base64.chunk", "false").equalsIgnoreCase("true");
  /**
   * Both flags above are read once, when the class loads, so setting the system properties later
   * has no effect. This separator goes to the unchunked encoder, where a line length of 0 means it
   * is never inserted.
   */
  final protected static byte[] CHUNK_SEPARATOR = {'\r', '\n'};

  static {
    if (logger.isDebugEnabled())
      logger.debug("Using base64 encoder:  "
              + (useSunEncoder ? java.util.Base64.Encoder.class.getName() : Base64.class.getName())
              + " [chunk output? " + useChunkedEncoder + "]");
  }

  /**
   * Safely cast a long value into an Int, ensuring it is not greater than a specified
   * maximum value for consideration.  Any value exceeding the specified valid_max value
   * gets an auto-exception.
   *
   * @param val  The long value to safely cast
   * @param valid_max The maximum valid value.
   * @param msg_1d_2d  The log message, accepting 2 int format tags for the value received, the maximum permissible.
   *
   * @return  Returns the long value as an int, cast, if valid.
   * @throws ConfigException if the value exceeds the maximum permissible values.  Resulting value cannot
   *  exceed Integer.MAX_VALUE.
   */
  public static int castToInt(long val, int valid_max, String msg_1d_2d) {
    int exceededMax = 0;  //ok because we guarantee if we get to an exception, it's fully set

    boolean doThrow = false;
    // Checked first, so a val above valid_max always reports valid_max as the limit. Example:
    // castToInt(5000, 4096, null) throws "Given value (5000) exceeds the maximum allowable value
    // (4096)." Negative values pass unless they are below Integer.MIN_VALUE.
    if (val > valid_max) {
      exceededMax = valid_max;
      doThrow = true;
    } else if(val > Integer.MAX_VALUE) {
      exceededMax = Integer.MAX_VALUE;
      doThrow = true;
    } else if(val < Integer.MIN_VALUE) {
      exceededMax = Integer.MIN_VALUE;
      doThrow = true;
    }
    if(doThrow) {
      // A custom message must take two %d arguments in this order: the value received, then the
      // limit.
      String rawMsg = ( msg_1d_2d != null ? msg_1d_2d
              : "Given value (%1$d) exceeds the maximum allowable value (%2$d).");
      String fmtMsg = String.format(rawMsg, val, exceededMax);
      throw new ConfigException(fmtMsg);
    }
    return (int) val;
  }

  public static String getSummary(String str, int maxLen) {
    String summary;
    // str must be non-null and maxLen non-negative, or substring throws.
    int msgLen = str.length();
    if (msgLen <= maxLen)
      summary = str;
    else {
      // Example: length 25 and maxLen 10 give headerSz 8 and tailSz 2, so the summary is 8 + 5 + 2
      // = 15 characters. The "[...]" marker is not counted against maxLen.
      int headerSz = (int) ((double) maxLen * .8);  // take roughly 80% of the msg (remaining is for trailer msg)
      int tailSz = maxLen - headerSz;
      String header = str.substring(0, headerSz);
      String middle = "[...]";
      String trailer = str.substring(msgLen - tailSz);
      summary = header + middle + trailer;
    }
    if (logger.isTraceEnabled())
      logger.trace("Message summary(" + maxLen + "): length=" + msgLen + ", summary=" + summary);
    return summary;
  }

  // interface to support converting an array to a string.
  public static String arrayToString(Object[] args) {
    String ret = "";
    String sep = "";
    // Elements must be non-null because toString is called on each. An empty array yields "".
    for (Object str : args) {
      ret += sep + str.toString();
      sep = ", ";
    }
    return ret;
  }

  // interface to support converting a Collection to a string.
  public static String listToString(Collection<?> args) {
    return listToString(args, ", ");
  }

  // interface to support converting a Collection to a string.
  public static String listToString(Collection<?> args, String separator) {
    String ret = "";
    String sep = "";
    // Elements must be non-null because toString is called on each. An empty collection yields "".
    for (Object str : args) {
      ret += sep + str.toString();
      sep = separator;
    }
    return ret;
  }

  /**
   * Splits on a regular expression, trims each piece and drops empty ones. Null input yields an
   * empty list. Example with the default delimiter: "a, b;;c " gives [a, b, c].
   */
  public static ArrayList<String> stringToArray(String strList, String regExpDelim) {
    ArrayList<String> list = new ArrayList<String>();
    if (strList != null) {
      String[] values = strList.split(regExpDelim);
      for (int i = 0; i < values.length; i++) {
        String s = values[i].trim();
        if (s.length() > 0)
          list.add(s);
      }
    }
    return list;
  }

  public static ArrayList<String> stringToArray(String strList) {
    String regExpDelim = "[,;]";
    return stringToArray(strList, regExpDelim);
  }

  /**
   * Map the string into a Map of String keys to sorted sets of String values.
   * The string must be of the form "key(value, value, ...), key(value, value, ...), ...".
   *
   * @param mapStr The map string representation to parse
   * @param map    The instance of the Map object into which to store values.
   *
   * @return map  The original map instance, populated with values from the given string.
   */
  public static Map stringToMap(String mapStr, Map map) {
    return stringToMap(mapStr, map,
            Util.StringFactory.getInstance(), Util.StringFactory.getInstance());
  }

  // interface to support converting a Map to a string.
  public static String mapToString(Map<?, ?> map) {
    return mapToString(map, ", ");
  }

  // interface to support converting a Map to a string.
  public static String mapToString(Map<?, ?> map, String separator) {
    String ret = "";
    String sep = "";
    for (Map.Entry<?, ?> e : map.entrySet()) {
      // Keys and values are joined by string concatenation, so nulls print as "null".
      ret += sep + (e.getKey()) + "=" + e.getValue();
      sep = separator;
    }
    return ret;
  }

  /**
   * Map the string into a key-to-SortedSet object based on the specified delimiter.
   *
   * @param mapStr The map string representation, of the form "key(value, value, ...), key(value,value, ...), ...".
   * @param map    The instance of the Map object into which to store values.
   * @param keyClass Factory used to create the keys
   * @param valueClass Factory used to create the values; created values must be Comparable
   * @return map The original map instance, populated with values from the given string.
   * @throws ConfigException if the string cannot be parsed or a value is not comparable
   */
  //requires creation of <K, V> types so although not used for most data currently, made more general here
  public static <K, V> Map stringToMap(String mapStr, Map map, Util.Factory<K> keyClass, Util.Factory<V> valueClass){
    // The whole string is validated first, so the splits below only ever see flat key(values)
    // groups with no nested or unbalanced parentheses. Example: "t1(c1, c2), t2()" matches.
    String tab = "[^()]+";          //everything not "()"
    String cols = "[^()]*";         //everything not "()", commas included, as in "column1, blob_col1, timestamp_col2"
    String re = tab+"\\("+cols+"\\)";      //form "tab(col, col, col...)

    //Allows any number of entries
    re += "(," + re + ")*";

    Pattern pattern = Pattern.compile(re);
    Matcher matcher = pattern.matcher(mapStr);
    boolean matchFound = matcher.matches();

    if (!matchFound) {
      String errMsg = String.format(
              MSG_UNABLE_TO_PARSE_MAPPING_STRING_1s,
              mapStr);
      logger.warn(errMsg);
      throw new ConfigException(errMsg);
    }

    //Now tokenize and parse
    String[] tkns = mapStr.split("\\)");
    if (logger.isTraceEnabled())
      logger.trace("tokenize: rexexp=" + re + ", String=\"" + mapStr + "\"");

    // Splitting on ")" leaves the separating comma on the next key. For example, "t1(c1, c2),
    // t2()" gives ["t1(c1, c2", ", t2("]; Java's split drops the trailing empty token.
    for (String tkn : tkns) {
      if (logger.isTraceEnabled())
        logger.trace("token: \"" + tkn + "\", ");
      // "t2(" splits to just ["t2"] because trailing empty strings are dropped, so empty
      // parentheses give the key an empty set.
      String[] entry = tkn.split("\\(");
      // Removes every ';', ',' and space, including ones inside the key, so ", t 2" becomes "t2".
      String ctorArg = entry[0].replaceAll("[;, ]", "");
      K key = keyClass.create(ctorArg, String.class);
      // Ensure this map contains a list that we can append data to
      SortedSet<V> list = (SortedSet<V>)map.get(key);
      // A key repeated in the string, or already present in the map, adds to the same set. Any
      // existing value under that key must be a SortedSet, or the cast above fails.
      if (list == null) {
        if (logger.isTraceEnabled())
          logger.trace("creating a new list for key " + key);
        list = new TreeSet<V>();
        map.put(key, list);
      }
      if(logger.isTraceEnabled())
        logger.trace("mapEntry(len="+entry.length+"): \""+key+ "\" => adding values. Existing list: " + listToString(list));

      if ((entry.length == 1) || (entry.length == 2)) {
        if (entry.length == 2) {
          // process the list of values, if there are any
          String[] cEntry = entry[1].split("[;,]");
          for (String val : cEntry) {
            // Adjacent separators, as in "c1,,c2", hand an empty string to valueClass.
            String valCtorArg = val.replaceAll("[;, ]", "");
            V value = valueClass.create(valCtorArg, String.class);
            // TreeSet needs Comparable elements. Checking here reports the element type in a
            // ConfigException instead of failing inside add. A null value also fails this test.
            if(!(value instanceof Comparable)) {
              String msg = String.format(MSG_UNABLE_TO_SORT_ELEMENTS_NOT_COMPARABLE_1s,
                      ( value == null ? "(null)" : value.getClass().getName() ));
              logger.warn(msg);
              throw new ConfigException(msg);
            }
            // Duplicates are ignored by the set; added is then false.
            boolean added = list.add( value );
            if(logger.isTraceEnabled())
              logger.trace(String.format(" key='%s', value='%s' (added? %s) new list: %s", key, value, added, listToString(list)));
          } //for
        } //if
      } else {
        String errMsg = String.format(
                MSG_UNABLE_TO_PARSE_MAPPING_STRING_1s,
                mapStr);
        logger.warn(errMsg);
        throw new ConfigException(errMsg);
      } //else
      if(logger.isTraceEnabled())
        logger.trace(" values for key='" + key + "', length=" + list.size());
    }  //for (String tkn : tkns)
    return map;
  } //stringToMap


  /**
   * Converts a string to CamelCase using the OMIT_BADCHAR option. It tokenizes on
   * whitespace and punctuation. The converted string is returned.
   */
  public static String toCamelCase(String s) {
    return toCamelCase(s, Convert.OMIT_BADCHAR);
  }

  /** List the values of the given array to string, for use in logging */
  private static String toString(int[] array, int max) {
    String ret = null;
    // max must not exceed array.length. A max of 0 or less gives "[]".
    for(int i=0; i < max; i++) {
      if(ret == null)
        ret = "[" + Integer.toString(array[i]);
      else
        ret += ", " + Integer.toString(array[i]);
    }
    return ret == null ? "[]" : ret + "]";
  }

  /*
  * Bitwise options controlling the transformation of a string to CamelCase.
  * Adding new options requires updating the code that checks for them.
  * */

  //bitwise options
  public final static int LOWER_FIRST       = 1 << 0;     //first word starts with a lower-case letter
  /*
   * Option indicating that bad characters should be replaced by the 'replaceChar' character
   * (which uses the replace string value passed to it);
   */
  public final static int REPLACE_BADCHAR  = 1 << 1;
  /**
   * Each option is a distinct bit, so options combine with |. Among the var-args of toCamelCase,
   * only single-option Integers are recognised; a combined value such as NORMALIZE | LOWER_FIRST
   * matches no case and is ignored.
   */
  public final static int OMIT_BADCHAR     = 1 << 2;     //mutually exclusive with REPLACE_BADCHAR
  public final static int NORMALIZE        = 1 << 3;     //lower-cases capital letters following the first of a word

  /**
   * Encodes the specified array of bytes using base64, returning the result as a UTF-8 string.
   *
   * System property option:
   * -Dcom.pelvofen.atg.base64
   *    default = use commons.codec.binary.Base64
   * -Dcom.pelvofen.atg.base64=sun = use the JDK MIME encoder (adds line separators)
   *
   * When using commons.codec, line breaks in the output can be requested via:
   *
   * -Dcom.pelvofen.atg.base64.chunk (default is false, no line breaks added)
   * -Dcom.pelvofen.atg.base64.chunk=true | false to override
   *
   * @param bytes an array to encode
   * @return a base64-encoded string of the given data
   */
  public static String base64encode(byte[] bytes) {
    String base64_result = null;  //interpreted as UTF-8
    if (useSunEncoder) {
      base64_result = java.util.Base64.getMimeEncoder().encodeToString(bytes);
    } else {
      // Base64(false) uses the library's default 76-character lines with CRLF separators.
      Base64 b64 = useChunkedEncoder
              ? new Base64(false) //chunked output, not url-safe
              : new Base64(0, CHUNK_SEPARATOR, false);  //line length 0 = no chunking, not url-safe
      byte[] tmpB = b64.encode(bytes);
      // Base64 output is ASCII, so reading it as UTF-8 loses nothing.
      base64_result = StringUtils.newStringUtf8(tmpB);
    }
    return base64_result;
  }

  /**
   * Converts a string to CamelCase. The string is split on whitespace and punctuation,
   * and each word is further split where an upper-case letter starts a new sub-word.
   *
   * @param s  The string to transform.
   * @param options  Bitwise combination of LOWER_FIRST, REPLACE_BADCHAR, OMIT_BADCHAR and NORMALIZE.
   * LOWER_FIRST lower-cases the whole first word.
   * NORMALIZE lower-cases all but the first letter of each word.
   * @param moreOptions Additional Integer options, or a String whose first character is taken as the replacement character
   * @return The converted string, or null if no words were found
   */
  public static String toCamelCase(String s, int options, Object... moreOptions) {
    // Bitmask options are applied first, then var-args in order, so a later var-arg overrides the
    // bitmask. For example, OMIT_BADCHAR in options followed by a REPLACE_BADCHAR var-arg leaves
    // replaceBadChar true.
    boolean lowerFirst = false;
    boolean replaceBadChar = false;
    boolean normalize = false;
    char replaceChar_default = "_".charAt(0);
    char replaceChar = replaceChar_default;  //default, in case not set

    //First process options provided via bitwise code flagged via bitwise option
    if ((options & LOWER_FIRST) > 0) {
      lowerFirst = true;
      if(logger.isTraceEnabled())
        logger.trace("setting lowerFirst=true, using bitwise option");
    }
    if ((options & NORMALIZE) > 0) {
      normalize = true;
      if(logger.isTraceEnabled())
        logger.trace("setting normalize=true, using bitwise option");
    }
    if ((options & REPLACE_BADCHAR) > 0) {
      replaceBadChar = true;
      if(logger.isTraceEnabled())
        logger.trace("setting replaceBadChar=true, using bitwise option");
    }
    // When both bits are set, OMIT_BADCHAR wins.
    if ((options & OMIT_BADCHAR) > 0) {
      if(replaceBadChar)
        logger.warn(MSG_CAMELCASE_OPTIONS_OMIT_BADCHAR_AND_REPLACE_BADCHAR_MUTUALLY_EXCLUSIVE);
      replaceBadChar = false;
      if(logger.isTraceEnabled())
        logger.trace("setting replaceBadChar=true, using bitwise option");
    }
    //Now process optional var args: Integer values are options, a String sets the replaceChar.
    // Example:
    // int options = Convert.NORMALIZE | Convert.LOWER_FIRST; String c = "~";
    // Convert.toCamelCase(c, options, "?")
    for (Object o : moreOptions) {
      if(o instanceof Integer) {
        Integer lookupVal = (Integer)o;
        switch(lookupVal) {
          case LOWER_FIRST:
            lowerFirst = true;
            if(logger.isTraceEnabled())
              logger.trace("setting lowerFirst=true, using var-arg option");
            break;
          case REPLACE_BADCHAR:
            replaceBadChar = true;
            if(logger.isTraceEnabled())
              logger.trace("setting replaceBadChar=true, using var-arg option");
            break;
          case OMIT_BADCHAR:
            replaceBadChar = false;
            if(logger.isTraceEnabled())
              logger.trace("setting omitChar (replaceBadChar=false), using var-arg option");
            break;
          case NORMALIZE:
            normalize = true;
            if(logger.isTraceEnabled())
              logger.trace("setting normalize=true), using var-arg option");
            break;
        } //switch
      } else if(o instanceof String) {
        // A String var-arg must be non-empty or charAt throws, and only its first character is
        // kept. The warning checks only the options seen so far, so placing the String before a
        // REPLACE_BADCHAR var-arg still warns.
        replaceChar = ((String)o).charAt(0);
        if(!replaceBadChar)
          logger.warn(String.format(
                  MSG_CAMELCASE_OPTIONS_OMIT_BADCHAR_AND_REPLACE_BADCHAR_MUTUALLY_EXCLUSIVE_1s,
                  replaceChar));
      }//if
    } //for

    /*
    * This works as follows:
    *   1. Use split to split the string on anything that looks like whitespace or punctuation
    *   2. For each word, split further at upper-case letters that start a new sub-word and add each part to a list
    *   3. Concatenate the parts, upper-casing the first letter of each
    */
    String[] words = s.split("[\\p{Punct}\\p{Space}]", replaceBadChar ? -1 : 0);
    // \p{Punct} and \p{Space} match ASCII characters only here, so non-ASCII letters and symbols
    // stay inside words.
    ArrayList<String> wordList = new ArrayList<String>();

    int wordCount = 0;
    int at = 0;
    if(logger.isTraceEnabled())
      logger.trace("string='" + s + "'");
    for (String w : words) {
      // With REPLACE_BADCHAR, the bad character before each word but the first is kept as replaceChar.
      if (at++ > 0 && replaceBadChar)
        wordList.add(String.valueOf(replaceChar));
      if (w.length() == 0) {     //in case regexp delimters in tokenize generate empty strings
        logger.trace("skipping zero-length 'word'...");
      } else {
        wordCount++;
        int maxSubWords=0;
        // At most length - 2 split points are possible, so this array never overflows.
        int[] wordOffsets = new int[w.length()];
        char[] chrArray = w.toCharArray();
        boolean nextCharLower=false, prevCharLower=false;
        if(logger.isTraceEnabled())
          logger.trace("   word["+wordCount+"]='" + w + "'");
        // Starts at 1 and stops before the last character, so neither the first nor the last
        // character ever starts a sub-word.
        for(int i=1; i < (chrArray.length-1); i++) {
          boolean charUpper = Character.isUpperCase(chrArray[i]);
          char nextChar = (i == (chrArray.length-1) ? '-' : chrArray[i+1]);
          nextCharLower = i == (chrArray.length-1) ? false : Character.isLowerCase(nextChar);
          // A capital starts a sub-word when the next character is lower-case, or, from index 2
          // on, when the previous one is not upper-case (digits count as not upper-case). Example:
          // "parseXMLFile" splits at 5 and 8 into "parse", "XML" and "File".
          if( charUpper && (nextCharLower || prevCharLower) ) {
            wordOffsets[maxSubWords] = i;
            if(logger.isTraceEnabled()) {
              int beginWord = (maxSubWords < 1 ? 0 : wordOffsets[(maxSubWords-1)]);
              int endWord = wordOffsets[maxSubWords];
            }
            maxSubWords++;
          }
          prevCharLower = !charUpper;
        }
        //parse and add individual words to the list
        int begin=0, end=0;
        String tmp = "";
        // maxSubWords split points yield maxSubWords + 1 parts, the last running to the end of the
        // word.
        for(int i=0; i <= maxSubWords; i++) {
          end = (i == maxSubWords ? chrArray.length : wordOffsets[i]);
          tmp = w.substring(begin, end);
          if(logger.isTraceEnabled())
            logger.trace("  ["+i+"] {"+begin+", "+end+"}=> "+tmp);
          wordList.add(tmp);
          begin=end;
        }
      } //else
    } //for
    //Now interate through list and construct return string for camelCasing
    String ret=null;
    // Results for "parseXMLFile": default "ParseXMLFile", NORMALIZE "ParseXmlFile", LOWER_FIRST
    // "parseXMLFile". Input that is empty or only delimiters, such as "--", adds no parts and
    // leaves ret null.
    for(String x: wordList) {
      //skip empty parts
      if( x.length() == 0 ) {
        logger.trace("in list, skipping");
        continue;
      }
      if(ret == null) {
        // LOWER_FIRST takes precedence over NORMALIZE and lower-cases the whole first part.
        if(lowerFirst)
          ret = x.toLowerCase();
        else if(normalize)
          ret = x.substring(0,1).toUpperCase()
            + x.substring(1).toLowerCase();
        else
          ret = x.substring(0,1).toUpperCase()
                + x.substring(1);
      } else {
        if(normalize)
          ret += x.substring(0,1).toUpperCase()
                  + x.substring(1).toLowerCase();
        else
          ret += x.substring(0,1).toUpperCase()
                + x.substring(1);
      }
    } //for
    return ret;
  }

  /**
   * Converts a string to CamelCase. It tokenizes on whitespace and punctuation and
   * upper-cases the first character of each word.
   *
   * @param s  The string to transform.
   * @param options  Bitwise combination of LOWER_FIRST, REPLACE_BADCHAR, OMIT_BADCHAR and NORMALIZE.
   * LOWER_FIRST lower-cases the first character of the first word.
   * NORMALIZE lower-cases a capital letter that follows another capital letter.
   * @param moreOptions Additional Integer options, or a String whose first character is taken as the replacement character
   * @return The string
   */
  static String toCamelCase2( String s, int options, Object... moreOptions ) {
    // Unlike toCamelCase, words are not split at inner capitals, and the result is "" rather than
    // null when there are no words. Example with NORMALIZE: "HTTP_server" gives "HttpServer".
    boolean lowerFirst = false;
    boolean replaceBadChar = false;
    boolean normalize = false;
    char replaceChar_default = "_".charAt(0);
    char replaceChar = replaceChar_default;  //default, in case not set

        //First process options provided via bitwise code flagged via bitwise option
    if( (options & LOWER_FIRST) > 0 ) {
      lowerFirst = true;
      logger.trace("setting lowerFirst=true, using bitwise option");
    }
    if( (options & NORMALIZE) > 0 ) {
      normalize = true;
      logger.trace("setting normalize=true, using bitwise option");
    }
    if( (options & REPLACE_BADCHAR) > 0 ) {
      replaceBadChar = true;
      logger.trace("setting replaceBadChar=true, using bitwise option");
    }
    if( (options & OMIT_BADCHAR) > 0 ) {
       if(replaceBadChar)
          logger.warn( MSG_CAMELCASE_OPTIONS_OMIT_BADCHAR_AND_REPLACE_BADCHAR_MUTUALLY_EXCLUSIVE );
       replaceBadChar = false;
      logger.trace("setting replaceBadChar=true, using bitwise option");
     }
    // Now process optional var args: Integer values are options, a String sets the replaceChar.
    for( Object o : moreOptions ) {
      if( o instanceof Integer ) {
        Integer lookupVal=(Integer)o;
        switch(lookupVal) {
          case LOWER_FIRST:
            lowerFirst = true;
            logger.trace("setting lowerFirst=true, using var-arg option");
            break;
          case REPLACE_BADCHAR:
            replaceBadChar = true;
            logger.trace("setting replaceBadChar=true, using var-arg option");
            break;
          case OMIT_BADCHAR:
            replaceBadChar = false;
            logger.trace("setting omitChar (replaceBadChar=false), using var-arg option");
            break;
          case NORMALIZE:
            normalize = true;
            logger.trace("setting normalize=true), using var-arg option");
            break;
          default:
        }
      } else if( o instanceof String ) {
         replaceChar = ((String)o).charAt(0);
         if( !replaceBadChar )
            logger.warn( String.format(
               MSG_CAMELCASE_OPTIONS_OMIT_BADCHAR_AND_REPLACE_BADCHAR_MUTUALLY_EXCLUSIVE_1s,
               replaceChar) );
       }//if
    } //for
    /*
    * This works as follows:
    *   1. Use split to split the string on anything that looks like whitespace or punctuation
    *   2. For each resulting string in that array result, check for mixed cases and normalize
    *   3. return converted string
    */
    String[] words = s.split("[\\p{Punct}\\p{Space}]", replaceBadChar ? -1 : 0);

    String ret = "";
    int wordNum = 0;
    for( int w = 0; w < words.length; w++ ) {
        boolean wordDone = false;
        boolean lastCharIsUpper=false;
        String tmpS = words[w];
        char[] word = tmpS.toCharArray();
        // Counts only non-empty words, so leading delimiters do not stop LOWER_FIRST from applying
        // to the first real word.
        if (word.length > 0 ) wordNum++;
        for( int c = 0; c < word.length && !wordDone; c++ ) {
          char ch = word[c];
          boolean charIsUpper = Character.isUpperCase(ch);
          if(c == 0) { //always upper-case 1st char, unless lowerFirst flag is set
            lastCharIsUpper = true;  //the first char is treated as a capital for the normalization check below
            //if lowerfirst flag set, enforce flag if in first word
            if(wordNum == 1 && lowerFirst)
              word[c] = Character.toLowerCase(ch);
            else
              word[c] = Character.toUpperCase(ch);
          } else if(normalize && lastCharIsUpper && charIsUpper) {
            //conditions for normalization are met, normalize next char to lowercase
            word[c] = Character.toLowerCase(ch);
          }
          // Tracks the original case, so under NORMALIZE a run of capitals is lowered after its
          // first letter.
          lastCharIsUpper = charIsUpper;
        } //for
        // With REPLACE_BADCHAR, the bad character before each word but the first is kept as replaceChar.
        ret += (w > 0 && replaceBadChar ? String.valueOf(replaceChar) : "") + new String(word);
    } //for
    if( logger.isTraceEnabled() ) {
        String test = arrayToString( words );
      logger.trace("convert to camelcase: " + s + " => " + ret+", tokens: "+test);
    }
    return ret;
  }
  
  /**
   * Converts a string-fied file size value [with units] to a numeric file size in bytes.
   * <p/>
   * The size part (including units) should conform to the patterns defined in Units.SIZE.
   * The units part should be any units defined in Units.SIZE.
   *
   * @param fileSizeStr  The string to convert to a file size with units optionally suffixed.
   * @return filesize as long
   * @throws ConfigException if the given string cannot be converted to a file size.
   */
  public static long parseFileSize(String fileSizeStr) throws ConfigException {
    long num = Units.SIZE.getNumberPart(fileSizeStr);
    Units.SIZE unit = Units.SIZE.getUnitPart(fileSizeStr);
    long numbytes = unit.toBytes(num);
    return numbytes;
  }

  /**
   * Converts a string-fied time value [with units] to milliseconds.
   * <p/>
   * The time part (including units) should conform to the patterns defined in Units.TIME.
   * The units part should be any units defined in Units.TIME.
   * <p/>
   *
   * @param timeStr  The string to convert to a time value with units optionally suffixed.
   * @return ms as computed from the provide string, less units.
   * @throws ConfigException if the given string cannot be converted to a time value.
   */
  public static long parseTime(String timeStr) throws ConfigException {
    long num = Units.TIME.getNumberPart(timeStr);
    Units.TIME unit = Units.TIME.getUnitPart(timeStr);
    long ms = unit.toMillis(num);
    return ms;
  }

  /**
   * Converts a string-fied time value [with units] to milliseconds.
   * <p/>
   * The time part (including units) should conform to the patterns defined in Units.TIME.
   * The units part should be any units defined in Units.TIME.
   * <p/>
   *
   * @param timeStr  The string to convert to a time value with units optionally suffixed.
   * @param defaultUnits The units to use when the string has none.
   * @return ms as computed from the provide string, less units.
   * @throws ConfigException if the given string cannot be converted to a time value.
   */
  public static long parseTime(String timeStr, Units.TIME defaultUnits) throws ConfigException {
    long num = Units.TIME.getNumberPart(timeStr);
    Units.TIME unit = Units.TIME.getUnitPart(timeStr,defaultUnits);
    long ms = unit.toMillis(num);
    return ms;
  }
  
  /**
   * Given nanosecond value, convert to milliseconds & return
   * @param nano
   * @return The number of milliseconds from {@param nano}.  If {@param nano} &lt 1000000, the
   * returned value is 0.  If {@param nano} equals 1000000, the return value is 1.  Otherwise,
   * the value is {@param nano}/1000000 (no rounding).
   */
  public static final long toMillis(long nano) {
    // Negative values also give 0. Example: 2,500,000 ns gives 2 ms, with the remainder truncated.
    return nano < 1000000 ? 0 : nano == 1000000 ? 1 : nano/1000000;
  }

  /**
   * Formats the given duration in 'h:mm:ss.sss [total ~ m, ~s, ms]' format for readability.
   *
   * @param duration The millisecond value to format.
   * @return Returns a formatted string of the given duration.
   */
  public static String formatElapsedTime(long duration) {
    // Passing 0 as beginTime formats duration itself.
    return formatElapsedTime( duration, 0L );
  }

  /**
   * Formats the given {@code long nanoTime} value as a string-fied elapsed time value.
   *  Adjusts the value as per {@code Convert.toMillis} before calling.
   *
   * @param laterTime duration as a result of some other call to {@code System.nanoTime}
   * @param beginTime duration computed prior by calling {@code System.nanoTime}
   * @return The elapsed time as a string, subtracting the beginTime value from laterTime
   * and converting result to a formatted string via a delegate call to {code formatElapsedTime}.
   *
   * @see formatElapsedTime(long duration)
   */
  public static String formatElapsedTimeNano(long laterTime, long beginTime) {
    // The difference is taken in nanoseconds before conversion, since nanoTime values only mean
    // something as differences. A negative difference becomes 0 through toMillis.
    return formatElapsedTime(Convert.toMillis(laterTime - beginTime));
  }

  /**
   * Formats the given {@code long nanoTime} value as a string-fied elapsed time value.
   *  Adjusts the value as per {@code Convert.toMillis} before calling.
   *  
   * @param duration The duration result model as per result by calling {@code System.nanoTime}
   * @return Returns a formatted string representing the elapsed time value of {@param duration},
   *  converting the raw value first to millis via Convert.toMillis(duration).  
   * 
   * @see Convert.toMillis(long nano)
   */
  public static String formatElapsedTimeNano(long duration) {
    return formatElapsedTime(Convert.toMillis(duration));
  }

  /**
   * Formats the given duration in 'h:mm:ss.sss [total ~ m, ~s, ms]' format for readability.
   *
   * @param laterTime millisecond value captured some time after beginTime
   * @param beginTime millisecond value captured some time before laterTime
   * @return Returns a formatted string of the given duration.
   */
  public static String formatElapsedTime(long laterTime, long beginTime) {
    // Negative spans are clamped to 0.
    long duration = Math.max(0, (laterTime - beginTime));
    long sec = (duration > 999 ? (duration / 1000) : 0);
    long min = ( sec > 59 ? (sec/60) : 0 );
    long hr = ( min > 59 ? (min/60) : 0 );
    long day = ( hr > 23 ? (hr/24) : 0 );
    long yr = ( day > 364 ? (day/365) : 0 );
    // Example: 90,061,001 ms gives sec 90061, min 1501, hr 25, day 1 and millis 1, formatted as "1
    // day 1:01:01.001 [total = 90061 sec = 1501 min = 25 hr ]".
    long millis = duration - (sec * 1000);

    long mod_sec = (sec > 0 ? sec % 60 : 0);
    long mod_min = (min > 0 ? min % 60 : 0);
    // Days are shown modulo 365, so whole years do not appear in the output.
    long mod_day = (day > 0 ? day % 365 : 0);
    long mod_hr = (hr > 0 ? hr % 24 : 0);
    //report with #:##:##.### and if appropriate, #day/days, then totals in ms/sec/min/hr
    String timeStamp = (  mod_day == 0 ? "" : (mod_day == 1 ? mod_day+" day " : mod_day+" days ")  );
    timeStamp += String.format( "%d:%02d:%02d.%03d", mod_hr, mod_min, mod_sec, millis);
    // Under one second only the ms total is shown; for example, 250 gives "0:00:00.250 [total =
    // 250 ms ]".
    timeStamp += " [total " + (sec == 0 ? "= " + duration + " ms " : "")
          + (sec > 0 ? "= " + sec + " sec " : "")
          + (min > 0 ? "= " + min + " min " : "")
          + (hr > 0 ? "= " + hr + " hr " : "")
          + "]";
    return timeStamp;
  }
} //class
