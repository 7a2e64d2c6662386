package com.pelvofen.atg.util;

/**
 * Enumerations for units of memory size and time units.
 */
public class Units {



    /**
     * Keep units in order of size. Must declare units in order of size starting with the
     * smallest.
     */
    public enum SIZE {

        /**
         * GB is 1073741824, which still fits in an int. A larger unit would overflow the int
         * factor.
         */
        B(1),
        KB(1024),
        MB(1024 * 1024),
        GB(1024 * 1024 * 1024);
        final int factor;
        final String shortUnit;

        SIZE(int f) {
            factor = f;
            // Only the first letter is kept, so "K" and "KB" both find KB.
            shortUnit = name().substring(0, 1);
        }

        public String suffix() {
            return shortUnit;
        }

        public String longSuffix() {
            return name();
        }

        long toBytes(long val) {
            // Long arithmetic, e.g. 3 GB gives 3221225472.
            return val * factor;
        }

        /**
         * utility function to return the character part (i.e. units).
         * @param s
         * @return the unit part of the string
         */
        public static SIZE getUnitPart(String s) {
            // Strips the first run of spaces, digits and spaces: "512 MB" gives "MB". A decimal
            // such as "1.5GB" leaves ".5GB", which findUnit rejects.
            String unitStr = s.replaceFirst(" *[0-9]* *", "");
            SIZE t = findUnit(unitStr);
            return t;
        }

        /**
         * utility function to return the numeric part of a string.
         * @param s
         * @return the number part of the string
         */
        public static long getNumberPart(String s) {
            // Removes only letters and spaces: "512 MB" gives "512". Any other character makes
            // parseLong throw NumberFormatException.
            String num = s.replaceAll("[a-zA-Z ]", "");
            long n = Long.parseLong(num);
            return n;
        }

        /**
         * @param s is either the single letter abbreviation or its full name, in any case.
         * @return the unit if found by either name or the first letter, B if s is null or blank
         */
        public static SIZE findUnit(String s) {
            SIZE ret = B;
            if (s != null) {
                s = s.trim().toUpperCase();
                if (s.length() > 0) {
                    boolean found = false;
                    for (SIZE u : SIZE.values()) {
                        if (u.suffix().equals(s)
                                || u.longSuffix().equals(s)) {
                            ret = u;
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        throw new ConfigException("Unable to parse unit of size: '" + s + "'");
                }
            }
            return ret;
        }

        @Override
        public String toString() {
            return suffix();
        }
    }

    /**
     * Keep units in order of size. Must declare units in order of size starting with the
     * smallest. Use -1 to indicate a non-standard to millis conversion.
     */
    public enum TIME {

        /**
         * A factor of -1 makes toMillis use Convert.toMillis instead of multiplying.
         */
        ns(-1, "ns", new String[]{"ns", "nanos?", "nanoseconds?"}),
        ms(1, "ms", new String[]{"ms", "millis?", "milliseconds?"}),
        tenths(100, "tenths", new String[]{"tenth", "tenths?", "tenths? of a second"}),
        second(1000, "s", new String[]{"s", "secs?", "seconds?"}),
        minute(1000 * 60, "m", new String[]{"m", "mins?", "minutes?"}),
        hour(1000 * 60 * 60, "h", new String[]{"h", "hrs?", "hours?"}),
        /**
         * A day is 86400000 ms, which fits in an int.
         */
        day(1000 * 60 * 60 * 24, "d", new String[]{"d", "days?"}),;
        private final int factor;
        private final String shortUnit;
        private final String[] unitNames;

        TIME(int f, String shortName, String[] validInputs) {
            factor = f;
            shortUnit = shortName;
            unitNames = validInputs;
        }

        public String suffix() {
            return shortUnit;
        }

        //assume anything lesser matching the units happens first.
        public boolean isValid(String s) {
            // The names are regular expressions matched against the whole trimmed, lowercased
            // text. So "secs" matches second, "m" matches minute and "ms" matches ms.
            if (s == null || s.length() == 0) {
                return false;
            }
            s = s.trim().toLowerCase();
            for (String u : this.unitNames) {
                if (s.matches(u))
                    return true;
            }
            return false;
        }

        public String fullName() {
            return name();
        }

        public long toMillis(long val) {
            // A long multiply, e.g. minute.toMillis(5) gives 300000.
            return factor > 0 ? factor * val : Convert.toMillis(val);
        }

        /**
         * utility function to return the character part (i.e. units).
         * @param s
         * @param defaultUnit the unit used when s has no unit part
         * @return the unit part of the string
         */
        public static TIME getUnitPart(String s, TIME defaultUnit) {
            // A number with no unit, such as "10", leaves "" and so gets defaultUnit.
            String unitStr = s.replaceFirst(" *[0-9]* *", "");
            TIME t = findUnit(unitStr, defaultUnit);
            return t;
        }

        /**
         * utility function to return the character part (i.e. units).
         * @param s
         * @return the unit part of the string
         */
        public static TIME getUnitPart(String s) {
            return getUnitPart(s, TIME.ms);
        }
        
        /**
         * utility function to return the numeric part of a string.
         * @param s
         * @return the number part of the string
         */
        public static int getNumberPart(String s) {
            // "30 seconds" gives 30. A value above Integer.MAX_VALUE throws NumberFormatException.
            String num = s.replaceAll("[a-zA-Z ]", "");
            int n = Integer.parseInt(num);
            return n;
        }

        /**
         * @param s is either the abbreviation or its full name, in any case.
         * @return the unit if found, ms if s is null or blank
         */
        public static TIME findUnit(String s) {
            return findUnit(s, TIME.ms);
        }
        
        /**
         * Null or blank gives defaultUnit. Text no unit matches throws ConfigException. The first
         * match in declaration order wins.
         */
        public static TIME findUnit(String s, TIME defaultUnit) {
            if (s == null) {
                return defaultUnit;
            } else {                
                if (s.trim().length() == 0) {
                    return defaultUnit;
                }
                TIME ret = null;
                for (final TIME unit : TIME.values()) {
                    if (unit.isValid(s)) {
                        ret = unit;
                        break;
                    }
                }
                if (ret == null)
                    throw new ConfigException("Could not parse unit of time: '" + s + "'");            
                return ret;
            }
        }

        @Override
        public String toString() {
            return suffix();
        }
    }

}
