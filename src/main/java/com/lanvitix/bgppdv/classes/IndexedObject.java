/*
 * Turns a pipe-delimited text reply into a field array. The constructor strips a leading
 * byte-order mark and keeps the cleaned text in RawData. It then splits that text according to
 * OBJECT_TYPE, and a COUNTERS reply must open with an "OK" field or it raises
 * IndexedObjectException.
 */
package com.lanvitix.bgppdv.classes;

import java.util.Arrays;

public class IndexedObject {
    public enum OBJECT_TYPE {
        LOGIN,
        COUNTERS,
    }

    public String RawData;

    public String[] Response;

    public IndexedObject(String utf8RawData, OBJECT_TYPE type) throws IndexedObjectException {

        byte[] utf8 = utf8RawData.getBytes();
        // A leading 0xEF byte marks a UTF-8 BOM; drop its three bytes
        if (utf8.length > 0 && utf8[0] == (byte)0xEF) {
            utf8 = Arrays.copyOfRange(utf8, 3, utf8.length);
            utf8RawData = new String(utf8);
        }

        // RawData holds the text after the mark is removed, so it matches the text that gets
        // split.
        RawData = utf8RawData;

        switch (type) {
            case LOGIN:
                Response = parseLogin(utf8RawData);
                break;
            case COUNTERS:
                Response = parseCounters(utf8RawData);
                break;
        }
    }

    private String[] parseLogin(String rawData) throws IndexedObjectException {
        return rawData.split("\\|");
    }

    private String[] parseCounters(String rawData) throws IndexedObjectException {
        String[] response = rawData.split("\\|");
        // For example, "OK|5|9" yields ["OK","5","9"]. "ERR|x" throws before anything is stored,
        // so construction fails and Response is never set.
        if (!"OK".equals(response[0]))
            throw new IndexedObjectException("Erro [1]");

        return response;
    }
}
