package com.alrarix.bbt.bar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides methods to parse texts / attributes in manifest
 */
public class BARManifestParser {

    /**
     * Wraps parsed manifest entries; a value is a String for a key seen once, or a List of Strings
     * for a key that repeats.
     */
    public static class BarManifestAttributes {
        private Map<String, Object> map;

        public BarManifestAttributes() {
            map = new HashMap<String, Object>();
        }

        /**
         * The given map is kept as is, not copied, so later changes to it show through here.
         */
        public BarManifestAttributes(Map<String, Object> manifestEntries) {
            map = manifestEntries;
        }

        Map<String, Object> getMap() {
            return map;
        }

        /**
         * Retrieves the value of the specified attribute
         * 
         * @param name - the name of the attribute
         * @return the value or null if there is no such attribute 
         */
        public String getAttribute(String name) {
            // Throws ClassCastException when the key occurred more than once, because the stored
            // value is then a List.
            return (String) map.get(name);
        }

        /**
         * Retrieves the value of the specified attribute given its index
         * 
         * @param name - the name of the attribute
         * @param n - the index of the attribute of interest
         */
        public String getAttribute(String name, int n) {
            Object o = map.get(name);
            if (o == null) {
                return null;
            }
            // A key seen once only has index 0; any other index is treated as out of range.
            if (o instanceof String) {
                if (n == 0) {
                    return (String) o;
                }
                throw new ArrayIndexOutOfBoundsException(n);
            }
            @SuppressWarnings("unchecked")
            List<String> list = (List<String>) o;
            return list.get(n);
        }

        /**
         * Retrieves all values of the specified attribute without ignoring duplicates
         * 
         * @param name - the name of the attribute
         * @return the values or empty list if the attribute do not exists
         */
        public List<String> getAttributeMultiEntry(String name) {
            // Splits one comma-separated value; a repeated key holds a List whose entries are
            // each split in turn.
            Object value = map.get(name);
            if (value instanceof List<?>) {
                List<String> all = new ArrayList<String>();
                for (Object entry : (List<?>) value) {
                    all.addAll(splitMultiEntry((String) entry));
                }
                return all;
            }

            List<String> results = splitMultiEntry((String) value);

            return results;
        }
    }

    public static final String BAR_FILE_EXTENSION = ".bar";

    /**
     * The delimiter which is used for specifying multi-entry of BAR manifest
     */
    public static final String MULTI_ENTRY_DELIMITER = ","; //$NON-NLS-1$

    /**
     * Returns an empty list for null; each part is trimmed, so "a, b" gives [a, b].
     */
    public static List<String> splitMultiEntry(String attributeValue) {
        List<String> results = new ArrayList<String>();

        if (attributeValue != null) {
            // String.split drops trailing empty parts, so "a,b," gives two entries, while "" gives
            // one empty entry.
            String[] values = attributeValue.split(MULTI_ENTRY_DELIMITER);

            for (String value : values) {
                results.add(value.trim());
            }
        }

        return results;
    }


    public static Date parseManifestDate(String d) throws ParseException {
        if ((d == null) || (d.trim().length() == 0)) {
            throw new ParseException("Empty date provided", 0); //$NON-NLS-1$
        }

        // The appended "UTC" fills the trailing zone field, so "2011-01-01T10:00:00Z" is read as
        // UTC time.
        SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z"); //$NON-NLS-1$
        return oldDateFormat.parse(d + "UTC"); //$NON-NLS-1$
    }

    /**
     * Parse text BARs Manifest by resolving keys and their values
     * 
     * @param textManifest
     * @return the parsed manifest attributes
     */
    public static BarManifestAttributes parseManifestText(String textManifest) {
        Map<String, Object> manifestEntries = new HashMap<String, Object>();

        // Accepts LF, CRLF and bare CR line endings.
        String outputLines[] = textManifest.split("\r?\n|\r"); //$NON-NLS-1$

        for (String line : outputLines) {
            // Only the first ": " splits a line, so the value may contain more colons; lines
            // without ": " are skipped.
            String[] keyValue = line.split(": ", 2); //$NON-NLS-1$

            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                // The value is not trimmed, unlike the key.
                String value = keyValue[1];
                if (!manifestEntries.containsKey(key)) {
                    manifestEntries.put(key, value);
                } else {
                    Object old = manifestEntries.get(key);

                    // A second occurrence turns the String into a list; later occurrences append,
                    // keeping file order.
                    if (old instanceof String) {
                        ArrayList<String> arr = new ArrayList<String>();
                        arr.add((String) old);
                        arr.add(value);
                        manifestEntries.put(key, arr);
                    } else if (old instanceof ArrayList<?>) {
                        ArrayList<?> arr = (ArrayList<?>) old;
                        @SuppressWarnings("unchecked")
                        ArrayList<String> strings = (ArrayList<String>) arr;
                        strings.add(value);
                    }
                }
            }
        }

        return new BarManifestAttributes(manifestEntries);
    }
}
