package com.dorrobex.socketserverclient.socket.helper;

import java.nio.charset.Charset;

/**
 * Converts between strings and bytes in a named charset.
 */
public class CharsetUtil {

    /**
     * An unknown or malformed charset name throws an unchecked exception here.
     */
    public static byte[] stringToData(String string, String charsetName) {
        return string.getBytes(Charset.forName(charsetName));
    }

    public static String dataToString(byte[] data, String charsetName) {
        return new String(data, Charset.forName(charsetName));
    }
}
