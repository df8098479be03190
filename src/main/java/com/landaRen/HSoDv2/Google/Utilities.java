/*
 * Form-encodes a value as UTF-8 for a key=value&key=value message, turning the checked
 * unsupported-charset exception into an unchecked one.
 */
package com.landaRen.HSoDv2.Google;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utilities {
    /**
     * HTML form encoding (application/x-www-form-urlencoded, UTF-8), so that quotes, '&' and '='
     * in the value cannot break the fields of a "key=value&key=value" message.
     */
    public static String HTMLEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
