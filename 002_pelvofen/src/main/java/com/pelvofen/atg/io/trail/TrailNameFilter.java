package com.pelvofen.atg.io.trail;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Include files following the correct pattern: e.g. "aa000001" etc.
 *
 */
public class TrailNameFilter implements FilenameFilter {

   private Pattern pattern;  // prefix followed by digits, 8 characters in total, e.g. aa000001
   private final String prefix;

    public TrailNameFilter(String prefix) {
        this.prefix = prefix;
        int prefixLen = prefix.length();
        // The digits fill the name up to 8 characters: prefix "aa" gives "aa\d{6}", which matches
        // "AA000001" since case is ignored. The prefix goes into the regex unquoted.
        int remaining = 8-prefixLen;
        String regex = prefix + "\\d{"+remaining+"}";
        pattern = Pattern.compile(regex,
        Pattern.CASE_INSENSITIVE);
    }

    @Override
    public final boolean accept(File dirdat, String fname) {
        boolean b = pattern.matcher(fname).matches();
        return b;
    }

    public String getPattern() {
        return pattern.toString();
    }

    @Override
    public String toString() {
        return prefix;
    }
}
