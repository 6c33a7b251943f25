package com.aldatec.iso;

public class Utilities {

    /** Puts each field of the message into the slot of its number, printing nothing. */
    public static void logISOMsgMute(ISO8583 iso, String[] fields) {
        // Slot i gets field i, or null when it is absent. Fields at or past fields.length are not
        // read.
        for (int i = 0; i < fields.length; i++) {
            fields[i] = iso.msg.getString(i);
        }
    }
}
